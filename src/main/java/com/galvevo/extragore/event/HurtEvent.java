/*
 * Spawns blood particles on the client around living entities near the local player. At the start
 * of each client tick it filters entities by the blacklist and the player/mob toggles, then
 * applies a random and state check. For each entity that passes, it derives a particle size and
 * count from the health fraction and the size category. Size and color reach the particle
 * providers through ProviderFactory's thread-locals, which are set just before emitting and
 * cleared right after, so the particles must be created inside spawnParticles on the same thread.
 */
package com.galvevo.extragore.event;

import com.galvevo.extragore.ModConfiguration;
import com.galvevo.extragore.particle.ProviderFactory;
import com.galvevo.extragore.util.BloodParticleVariant;
import com.galvevo.extragore.util.EntitySizeUtil;
import com.galvevo.extragore.util.ParticleColorManager;
import com.galvevo.extragore.util.ParticleVariantManager;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class HurtEvent {

    /**
     * One shared Random supplies the spawn chance, the scale pick, the position offsets and the
     * velocities.
     */
    private static final Random random = new Random();
    /**
     * Keyed by entity type id, so the first entity of a type fixes the color for all later
     * entities of that type.
     */
    private static final Map<String, Color> colorCache = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; handling only START keeps particles from
        // spawning twice per tick.
        if (event.phase != TickEvent.Phase.START) return;

        ClientLevel world = Minecraft.m_91087_().f_91073_;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        // Both are null until a world is loaded, and no scan can run without them.
        if (world == null || player == null) return;

        List<? extends String> blacklistedEntityIds = ModConfiguration.BLACKLISTED_ENTITY_IDS.get();

        for (LivingEntity entity : world.m_45976_(LivingEntity.class, player.m_20191_().m_82400_(100.0))) {
            String entityId = EntityType.m_20613_(entity.m_6095_()).toString();

            if (blacklistedEntityIds.contains(entityId)) continue;

            boolean isPlayer = entity instanceof Player;

            // When BOTH is true the ONLY_* toggles are never consulted.
            if (ModConfiguration.BOTH.get()) {
                if (shouldSpawnParticles(entity)) {
                    spawnBloodParticles(entity);
                }
                continue;
            }

            // With BOTH false, a player passes only if ONLY_PLAYER is true and any other entity
            // only if ONLY_MOBS is true, so both false spawns nothing.
            if (isPlayer && !ModConfiguration.ONLY_PLAYER.get() || !isPlayer && !ModConfiguration.ONLY_MOBS.get()) continue;

            if (!shouldSpawnParticles(entity)) continue;

            spawnBloodParticles(entity);
        }
    }

    private static boolean shouldSpawnParticles(LivingEntity entity) {
        // The test runs every tick while f_20916_ is positive, and nextFloat below 0.7 passes, so
        // about 70% of those ticks emit particles.
        if (entity.f_20916_ <= 0 || random.nextFloat() >= 0.7) return false;
        if (entity.m_6060_() || entity.m_20077_()) return false;
        // EnderMan and Blaze in water are excluded.
        if (entity.m_20069_() && entityTakesWaterDamage(entity)) return false;
        // For a player, a non-positive m_36324_().m_38702_() skips spawning.
        if (entity instanceof Player player && player.m_36324_().m_38702_() <= 0) return false;
        if (entity.m_20146_() <= 0) return false;
        return true;
    }

    private static boolean entityTakesWaterDamage(LivingEntity entity) {
        return entity instanceof EnderMan || entity instanceof Blaze;
    }

    private static void spawnBloodParticles(LivingEntity entity) {
        float healthPercentage = entity.m_21223_() / entity.m_21233_();

        EntitySizeUtil.SizeInfo sizeInfo = EntitySizeUtil.getSizeInfo(entity);
        int max = ModConfiguration.MAX_PARTICLE_COUNT.get();
        int min = ModConfiguration.MIN_PARTICLE_COUNT.get();

        float baseScale, maxScale;
        switch (sizeInfo.category) {
            case SMALL -> {
                baseScale = ModConfiguration.SMALL_SCALE.get().floatValue();
                maxScale = baseScale * ModConfiguration.SMALL_AMPLIFIER.get().floatValue();
            }
            case LARGE -> {
                baseScale = ModConfiguration.LARGE_SCALE.get().floatValue();
                maxScale = baseScale * ModConfiguration.LARGE_AMPLIFIER.get().floatValue();
            }
            default -> {
                baseScale = ModConfiguration.NORMAL_SCALE.get().floatValue();
                maxScale = baseScale * ModConfiguration.NORMAL_AMPLIFIER.get().floatValue();
            }
        }

        // Uniform pick in [baseScale, maxScale); for normal entities with defaults that is 0.06 up
        // to 0.18.
        float baseScaleModifier = baseScale + random.nextFloat() * (maxScale - baseScale);

        String currentParticleVariant = ModConfiguration.BLOOD_PARTICLE_VARIANT.get().getParticleVariant();

        // The "V3" variant is shrunk to 70% of the picked size.
        if ("V3".equals(currentParticleVariant)) {
            float reduceScaleFactor = 0.7f;
            baseScaleModifier *= reduceScaleFactor;
        }

        float scaleModifier;
        // The factor is 0.1 at full health, 1.0 at 50% and 1.4 at 0%, so particles grow sharply as
        // health drops toward half and slowly after that.
        if (healthPercentage >= 0.5f) {
            scaleModifier = baseScaleModifier * (1.0f - (healthPercentage - 0.5f) * 1.8f);
        } else {
            scaleModifier = baseScaleModifier * (1.0f + (0.5f - healthPercentage) * 0.8f);
        }

        float adjustedScale = scaleModifier;
        // With max 5 and min 1: full health gives 5 - 5 = 0, raised to 1; 50% gives 5 - (int)2.5 =
        // 3; 0% gives 5.
        int particleCount = Math.max(min, max - (int)(healthPercentage * max));

        String entityId = EntityType.m_20613_(entity.m_6095_()).toString();
        // computeIfAbsent calls ParticleColorManager only for a type id not yet cached.
        Color particleColor = colorCache.computeIfAbsent(entityId, id -> ParticleColorManager.getColorForEntity(entity));

        spawnParticles(entity, adjustedScale, particleColor, particleCount);
    }

    private static void spawnParticles(LivingEntity entity, float adjustedScale, Color particleColor, int particleCount) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;

        // Both values must be set before the m_7106_ calls below, since the providers read them
        // while the particles are created.
        ProviderFactory.particleScaleThreadLocal.set(adjustedScale);
        ProviderFactory.particleColorThreadLocal.set(particleColor);

        ParticleOptions particleVariant = ParticleVariantManager.getBloodParticleVariant();

        double spread = ModConfiguration.SPREAD.get();

        for (int i = 0; i < particleCount; i++) {
            // The x and z offsets are centered across m_20205_, and the y offset runs from 0 up to
            // m_20206_ above m_20186_.
            double xOffset = (random.nextDouble() - 0.5) * entity.m_20205_();
            double yOffset = random.nextDouble() * entity.m_20206_();
            double zOffset = (random.nextDouble() - 0.5) * entity.m_20205_();

            double xVelocity = (random.nextDouble() - 0.5) * spread;
            // The vertical velocity is never negative, so particles start level or moving upward.
            double yVelocity = (random.nextDouble()) * spread;
            double zVelocity = (random.nextDouble() - 0.5) * spread;

            world.m_7106_(particleVariant,
                    entity.m_20185_() + xOffset, entity.m_20186_() + yOffset, entity.m_20189_() + zOffset,
                    xVelocity, yVelocity, zVelocity);
        }

        // Cleared so that particles spawned later by other code on this thread do not pick up this
        // entity's scale and color.
        ProviderFactory.particleScaleThreadLocal.remove();
        ProviderFactory.particleColorThreadLocal.remove();
    }
}
