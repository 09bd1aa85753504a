package com.galvevo.extragore.events;

import com.galvevo.extragore.ModConfiguration;
import com.galvevo.extragore.ParticleConfiguration;
import com.galvevo.extragore.packet.BloodDataPacket;
import com.galvevo.extragore.packet.PacketHandler;
import com.galvevo.extragore.util.CollisionMode;
import com.galvevo.extragore.util.EntityConfig;
import com.galvevo.extragore.util.EntitySizeUtil;
import com.galvevo.extragore.util.ParticleVariant;
import com.galvevo.extragore.util.WeightMode;

import java.awt.Color;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * event called when an entity is hurt.
 */
@Mod.EventBusSubscriber
public class EntityHurtEvent {

    // Handle entity damage event
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();

        // Skip client side and burning entities
        if (entity == null || entity.f_19853_.f_46443_ || entity.m_6060_()) {
            return;
        }

        // Skip Enderman and Blaze that takes damage from water
        if (entity.m_20069_() && entityTakesWaterDamage(entity)) {
            return;
        }

        float damage = event.getAmount();
        // The cast holds because client-side levels returned above, so only the server reaches
        // here.
        ServerLevel serverLevel = (ServerLevel) entity.f_19853_;

        // Retrieve particle color, collision mode, and weight mode from configuration
        Color particleColor = ParticleConfiguration.getColorForEntity(entity);  // Get entity-specific color
        CollisionMode collisionMode = ParticleConfiguration.getControlModeForEntity(entity);  // Get entity-specific collision mode
        WeightMode weightMode = ParticleConfiguration.getWeightModeForEntity(entity);  // Get entity-specific weight mode

        // Determine particle type based on config
        int particleType = "V1".equals(ParticleVariant.getParticleVariant()) ? 1 : 2;
        // This holds the whole packed ARGB value of the configured color, not only the red
        // channel.
        int red = particleColor.getRGB();

        // Get entity size category
        EntitySizeUtil.SizeInfo sizeInfo = EntitySizeUtil.getSizeInfo(entity);

        EntityConfig config = getDynamicEntityConfig(sizeInfo, entity, damage);

        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        double width = entity.m_20205_();
        // Particles spawn only in the lower 80% of the entity's height.
        double height = (double) entity.m_20206_() * 0.8;

        // maxCount can be 0, for example after a hit that deals zero damage at full health, and
        // then no particles spawn.
        for (int i = 0; i < config.maxCount; i++) {
            // Per-particle jitter between 0.1 and 0.22, separate from the damage-based spread
            // factor already applied to the config.
            double spreadFactor = 0.1 + Math.random() * 0.12;
            double dx = entity.m_217043_().m_188583_() * (double) config.spread * spreadFactor;
            // ySpeed adds a fixed upward bias on top of the random vertical component.
            double dy = entity.m_217043_().m_188583_() * (double) config.spread * spreadFactor + (double) config.ySpeed;
            double dz = entity.m_217043_().m_188583_() * (double) config.spread * spreadFactor;

            // Copied per particle so a MAGIC roll never changes the mode for later particles.
            CollisionMode finalCollisionMode = collisionMode;  // Set the initial collision mode from config

            // If Magic Mode is active (MAGIC), some particles become ghost particles
            if (collisionMode == CollisionMode.MAGIC) {
                if (Math.random() < 0.3) {  // 30% chance for a particle to be non-interactive
                    finalCollisionMode = CollisionMode.NONE;
                }
            }

            spawnParticle(serverLevel, x, y, z, width, height, dx, dy, dz, red, config.maxScale, particleType, finalCollisionMode, weightMode);
        }
    }

    private static void spawnParticle(ServerLevel level, double x, double y, double z, double width, double height,
                                      double dx, double dy, double dz, int particleColor, float sizeScale, int particleType,
                                      CollisionMode collisionMode, WeightMode weightMode) {
        // Randomize the spawn position within entity bounds
        double x0 = (Math.random() - 0.5) * width;
        double y0 = Math.random() * height;
        double z0 = (Math.random() - 0.5) * width;

        // Calculate particle position in the world
        double particleX = x + x0;
        double particleY = y + y0;
        double particleZ = z + z0;

        float finalSizeScale = sizeScale;

        // In Magic Mode, reduce particle size
        if (collisionMode == CollisionMode.MAGIC) {
            // Only particles still in MAGIC shrink; those rolled to NONE keep full scale.
            finalSizeScale = sizeScale * 0.5F;  // Reduce the particle size by 50% in Magic Mode
        }

        // Create the blood packet with the collision mode and weight mode included
        BloodDataPacket packet = new BloodDataPacket(particleX, particleY, particleZ, dx, dy, dz, particleColor, finalSizeScale, particleType, collisionMode, weightMode);
        BlockPos pos = new BlockPos((int) particleX, (int) particleY, (int) particleZ);

        // Send the packet to nearby players
        PacketHandler.sendToNear(level, pos, packet);
    }

    /**
     * Dynamically adjusts the config based on the remaining health, size of the entity, and additional factors.
     */
    public static EntityConfig getDynamicEntityConfig(EntitySizeUtil.SizeInfo sizeInfo, LivingEntity entity, float damageAmount) {
        // Get static config for this entity size
        EntityConfig config = getValueForEntitySize(sizeInfo);

        // Calculate remaining health ratio after applying the damage amount
        float remainingHealth = Math.max(0, entity.m_21223_() - damageAmount); // Avoid negative health
        double healthPercentage = remainingHealth / entity.m_21233_();
        // Max 20, health 20 and damage 5 leave 15, so the percentage is 0.75 and the factor 0.25.
        // A base count of 40 then gives (int) 10 particles. A killing blow gives factor 1 and the
        // full count.
        double healthFactor = 1.0 - healthPercentage;  // Lower health = more severe effect

        // Damage relative to max health drives spread and vertical speed
        double damageRatio = damageAmount / entity.m_21233_();
        // The caps bound heavy hits: damage 80 on max 20 gives ratio 4, so spread 2 and speed 3.
        // Damage 10 gives 0.5 for both.
        double spreadFactor = Math.min(2.0, damageRatio);
        double speedFactor = Math.min(3.0, damageRatio);

        // Underwater: wider spread, much slower vertical speed
        if (entity.m_20069_()) {
            // Applied after the caps, so underwater spread can reach 6x the base and speed at most
            // 0.45x.
            spreadFactor *= 3.0;
            speedFactor *= 0.15;
        }

        // Adjust scale based on missing health
        float dynamicScale = config.maxScale * (float) healthFactor;

        // Adjust particle count based on missing health
        int dynamicCount = (int) (config.maxCount * healthFactor);

        // Adjust spread by damage and water effect
        float dynamicSpread = config.spread * (float) spreadFactor;

        // Adjust vertical speed (Y-speed) affected by damage and water
        float dynamicYSpeed = config.ySpeed * (float) speedFactor;

        // Argument order is scale, count, spread, ySpeed, matching the fields read in
        // onLivingDamage.
        return new EntityConfig(dynamicScale, dynamicCount, dynamicSpread, dynamicYSpeed);
    }

    /**
     * Retrieves the base configuration based on the entity size and configuration file.
     */
    public static EntityConfig getValueForEntitySize(EntitySizeUtil.SizeInfo sizeInfo) {
        // Vertical speed is fixed per size class rather than read from configuration. Config
        // Doubles are unboxed, then narrowed to float.
        return switch (sizeInfo.category()) {
            case SMALL -> new EntityConfig((float) (double) ModConfiguration.SMALL_SCALE.get(), ModConfiguration.SMALL_COUNT.get(),
                    (float) (double) ModConfiguration.SMALL_SPREAD.get(), 0.2f);
            case NORMAL -> new EntityConfig((float) (double) ModConfiguration.NORMAL_SCALE.get(), ModConfiguration.NORMAL_COUNT.get(),
                    (float) (double) ModConfiguration.NORMAL_SPREAD.get(), 0.25f);
            case LARGE -> new EntityConfig((float) (double) ModConfiguration.LARGE_SCALE.get(), ModConfiguration.LARGE_COUNT.get(),
                    (float) (double) ModConfiguration.LARGE_SPREAD.get(), 0.3f);
        };
    }

    /**
     * Only these two types skip bleeding while in water; other mobs still bleed there.
     */
    private static boolean entityTakesWaterDamage(LivingEntity entity) {
        return entity instanceof EnderMan || entity instanceof Blaze;
    }
}
