/*
 * Turns client-visible health changes of living entities into blood events. A local swing stores
 * an estimate in ATTACKS, and a damage packet from the local player's attack takes it. Damage
 * packets pass a captured context to TRACKER, as do health metadata, the local player's health and
 * entity event 3. At each client tick END, TRACKER flushes through emit to BloodParticleHandler,
 * stale swings expire and the counter advances. Most entry points go through current(), so a
 * change of level clears both trackers first.
 */
package com.galvevo.extragore.event;

import com.galvevo.extragore.mixin.damage.LivingEntityHealthAccessor;
import com.galvevo.extragore.particle.BloodParticleHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Converts client-visible health movement into blood events. */
@Mod.EventBusSubscriber(modid = "extragore", value = Dist.CLIENT)
public final class BloodClientDamage {
    /**
     * Up to 4096 entities are tracked for health, and up to 128 pending swings are kept.
     */
    private static final BloodDamageTracker<BloodDamageContext.Snapshot>
            TRACKER = new BloodDamageTracker<>(4096);
    private static final BloodAttackTracker ATTACKS = new BloodAttackTracker(128);
    private static ClientLevel level;
    /**
     * Counts client ticks in the current level and serves as the clock for both trackers; it
     * returns to 0 with each reset.
     */
    private static long tick;
    private static long emittedEvents;
    private static BloodDamageEvent lastEvent;

    private BloodClientDamage() {}

    /** Runs the estimate and capture helpers once for a client-side player. */
    public static void prepare(Player player) {
        // Does nothing unless the player's level has its f_46443_ flag set; the captured snapshot
        // is discarded.
        if (player == null || !player.m_9236_().f_46443_) return;
        BloodAttackStrength.prepare();
        BloodDamageContext.capture(player, player.m_269291_()
                .m_269075_(player), 0f);
    }

    private static ClientLevel current() {
        ClientLevel next = Minecraft.m_91087_().f_91073_;
        // Any change, including to or from null, clears all tracked state before the new level is
        // stored.
        if (next != level) {
            reset();
            level = next;
        }
        return level;
    }

    public static void attack(Player attacker, Entity entity) {
        ClientLevel world = current();
        // Records only the local player's swings at a living target in the same current level, and
        // only while the target's m_6084_() is true.
        if (world == null || attacker != Minecraft.m_91087_().f_91074_
                || attacker.m_9236_() != world
                || attacker.m_5833_()
                || !(entity instanceof LivingEntity target)
                || target.m_9236_() != world
                || !target.m_6084_()) return;
        ATTACKS.record(target.m_19879_(), target,
                BloodAttackStrength.estimate(attacker, target), tick);
    }

    @SubscribeEvent
    public static void attacked(AttackEntityEvent event) {
        attack(event.getEntity(), event.getTarget());
    }

    public static void damage(ClientboundDamageEventPacket packet) {
        ClientLevel world = current();
        if (world == null || !(world.m_6815_(packet.f_268504_())
                instanceof LivingEntity target)) return;
        DamageSource source = packet.m_269591_(world);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        float attackStrength = 0f;
        // An estimate is taken only for a DamageTypes.f_268464_ source whose m_7639_ and m_7640_
        // are both the local player. Any other damage discards the pending swing, so it cannot
        // attach to a later hit.
        if (player != null && source.m_276093_(DamageTypes.f_268464_)
                && source.m_7639_() == player && source.m_7640_() == player) {
            attackStrength = ATTACKS.take(target.m_19879_(), target, tick);
        } else {
            ATTACKS.remove(target.m_19879_(), target);
        }
        BloodDamageContext.Snapshot context = BloodDamageContext.capture(
                target, source, attackStrength);
        if (context != null) {
            TRACKER.damage(target.m_19879_(), target, target.m_21223_(),
                    target.m_21233_(), context, tick);
        }
    }

    public static void metadata(ClientboundSetEntityDataPacket packet) {
        ClientLevel world = current();
        if (world == null || !(world.m_6815_(packet.f_133143_())
                instanceof LivingEntity target)) return;
        // Acts on the first health entry only, and reads target.m_21223_() rather than the entry's
        // own value.
        int healthId = LivingEntityHealthAccessor.healthAccessor().m_135015_();
        for (SynchedEntityData.DataValue<?> item : packet.f_133144_()) {
            if (item.f_252469_() == healthId) {
                health(target, target.m_21223_());
                return;
            }
        }
    }

    /** Feeds the local player's current health to the tracker. */
    public static void playerHealth() {
        ClientLevel world = current();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (world != null && player != null && player.m_9236_() == world) {
            health(player, player.m_21223_());
        }
    }

    public static void entityEvent(ClientboundEntityEventPacket packet) {
        // Events other than 3 return before current() is called.
        if (packet.m_132102_() != 3) return;
        ClientLevel world = current();
        if (!(world != null && packet.m_132094_(world) instanceof LivingEntity target)) {
            return;
        }
        // The death is recorded with a snapshot captured without a source, as fallback also
        // builds.
        BloodDamageContext.Snapshot fallback = BloodDamageContext.capture(target, null, 0f);
        if (fallback != null) {
            TRACKER.death(target.m_19879_(), target, target.m_21223_(),
                    target.m_21233_(), fallback, tick);
        }
    }

    private static void health(LivingEntity target, float health) {
        TRACKER.health(target.m_19879_(), target, health, target.m_21233_(),
                tick, BloodClientDamage::fallback);
    }

    private static BloodDamageContext.Snapshot fallback(LivingEntity target) {
        return BloodDamageContext.capture(target, null, 0f);
    }

    private static void emit(BloodDamageContext.Snapshot snapshot,
            float pre, float post, float max) {
        // Nothing is emitted once the level is cleared, and a null event from create is neither
        // counted nor delivered.
        if (snapshot == null || level == null) return;
        BloodDamageEvent event = snapshot.create(pre, post, max, level.f_46441_.m_188505_());
        if (event == null) return;
        lastEvent = event;
        emittedEvents++;
        BloodParticleHandler.receive(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.ClientTickEvent event) {
        // Skipped while Minecraft.m_91087_().m_91104_() is true, so the counter does not advance
        // then.
        if (event.phase != TickEvent.Phase.END || current() == null
                || Minecraft.m_91087_().m_91104_()) return;
        // Flush and expiry both use this tick's value before the counter advances.
        TRACKER.flush(tick, BloodClientDamage::emit);
        ATTACKS.expire(tick);
        tick++;
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Checks the stored level without calling current(), so removals from another level are
        // ignored; the tracker is handed emit for the removed entry.
        if (level == null || entity.m_9236_() != level) return;
        ATTACKS.remove(entity.m_19879_(), entity);
        TRACKER.remove(entity.m_19879_(), entity, BloodClientDamage::emit);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() == level) reset();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * Clears both trackers and all counters, so nothing carries across levels or sessions.
     */
    private static void reset() {
        TRACKER.clear();
        ATTACKS.clear();
        level = null;
        emittedEvents = 0;
        tick = 0;
        lastEvent = null;
    }

    public static BloodDamageEvent lastEvent() {
        return lastEvent;
    }

    public static long emittedEvents() {
        return emittedEvents;
    }
}
