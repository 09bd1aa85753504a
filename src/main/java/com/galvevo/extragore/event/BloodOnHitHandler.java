/*
 * Turns damage on living entities near the client's view into blood particle bursts. Damage
 * arrives either as packets through handleSyncedDamage or from a per-tick scan that infers hits
 * from health drops and queues each for one tick, so a packet handled in between can cancel it. A
 * local player's swing leaves an AttackContext, and the next hit on that target uses it for
 * direction and damage estimate. spawnBloodAtEntity resolves count and scale, picks a directional
 * spray, a whole-body splash or a fall splash, and emits the particles. Six maps keyed by entity
 * id hold the state; onClientTick ages them and clearAllTracking empties them.
 */
package com.galvevo.extragore.event;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.pack.BloodDamageKind;
import com.galvevo.extragore.pack.PacketBloodDamage;
import com.galvevo.extragore.particle.ClientSprites;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.ParticleBloodFactory;
import com.galvevo.extragore.particle.common.MathUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The single INSTANCE owns every tracking map, so the static packet entry point, the event methods
 * and the tick loop all read and write the same state. The maps are plain HashMaps with no
 * locking, so these paths share them without any synchronization.
 */
@OnlyIn(Dist.CLIENT)
public final class BloodOnHitHandler {

    private static final BloodOnHitHandler INSTANCE = new BloodOnHitHandler();

    /**
     * Countdown lengths in client ticks. tickCountdownMap decrements before each scan and removes
     * an entry when it reaches zero. A RECENT_SYNC_TICKS entry of 4 is therefore still present for
     * the next three scans and gone by the fourth, and a RECENT_BLOOD_SPAWN_TICKS entry of 2
     * blocks one scan. RECENT_DAMAGE_SCALE_TICKS works out to 40 ticks.
     */
    private static final int RECENT_SYNC_TICKS = 4;
    private static final int RECENT_BLOOD_SPAWN_TICKS = 2;
    /**
     * A snapshot is dropped after more than 20 consecutive scans that do not see its entity. A
     * delayed fallback spawn waits one tick. An attack context lasts up to 8 client ticks if no
     * hit uses it.
     */
    private static final int SNAPSHOT_STALE_TICKS = 20;
    private static final int DEFAULT_FALLBACK_DELAY_TICKS = 1;
    private static final int PLAYER_ATTACK_CONTEXT_TICKS = 8;
    private static final int RECENT_DAMAGE_SCALE_TICKS = RECENT_SYNC_TICKS * 10;
    /**
     * This is 48 squared, 2304. scanFallbackDamage and spawnBloodAtEntity compare it with
     * target.m_20280_(viewEntity) and skip entities past the limit. When there is no view entity,
     * no distance check is made.
     */
    private static final double MAX_SPAWN_DISTANCE_SQ = 48.0 * 48.0;
    private static final float MIN_RUNTIME_PARTICLE_SCALE = 0.03F;
    /**
     * There are two damage gates. A synced packet needs realized damage strictly above 1.0E-4. The
     * fallback paths need at least 0.5, and DAMAGE_GATE_EPSILON absorbs float error: 0.4999 passes
     * (0.4999 + 0.0001 >= 0.5), while 0.4998 does not.
     */
    private static final float MIN_SYNCED_REALIZED_DAMAGE_FOR_BLOOD = 1.0E-4F;
    private static final float MIN_REALIZED_DAMAGE_FOR_BLOOD = 0.5F;
    private static final float DAMAGE_GATE_EPSILON = 1.0E-4F;
    private static final float DEFAULT_PLAYER_ATTACK_DAMAGE = 1.0F;

    private static final double SPAWN_XZ_MIN = 0.02;
    /**
     * These place particles in createStillParticle. The horizontal radius is 22% of width or
     * depth, the vertical band runs from 34% to 82% of height, and impact-like hits shrink the
     * radius by a further factor of 0.84. SPAWN_INSIDE_EPS is the margin passed to every
     * clampInside call in this class.
     */
    private static final double SPAWN_XZ_FRAC = 0.22;
    private static final double SPAWN_Y_MIN_FRAC = 0.34;
    private static final double SPAWN_Y_MAX_FRAC = 0.82;
    private static final double IMPACT_SPAWN_XZ_TIGHTEN = 0.84;
    private static final double SPAWN_INSIDE_EPS = 1.0E-3;

    /**
     * Surface insets and the single-impact vertical band, as fractions of box height. The band
     * runs from 8% to 42%, so fall splashes start on the lower body. buildSingleImpactSplashBurst
     * raises the top to 72% for a contact patch whose normal is mostly horizontal.
     */
    private static final double DEFAULT_GENERALIZED_SURFACE_INSET = 0.02;
    private static final double DEFAULT_SINGLE_IMPACT_SURFACE_INSET = 0.02;
    private static final double DEFAULT_SINGLE_IMPACT_BAND_MIN_FRAC = 0.08;
    private static final double DEFAULT_SINGLE_IMPACT_BAND_MAX_FRAC = 0.42;
    /**
     * Axis unit vectors. They serve as face normals for sampled surface points and as fallbacks
     * when a direction normalizes to nothing. Here NORTH is +Z and SOUTH is -Z, and the face
     * samplers pair them with the max-Z and min-Z faces.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);
    private static final Vec3 EAST = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 WEST = new Vec3(-1.0, 0.0, 0.0);
    private static final Vec3 NORTH = new Vec3(0.0, 0.0, 1.0);
    private static final Vec3 SOUTH = new Vec3(0.0, 0.0, -1.0);
    /**
     * About 2.39996 radians. Particle angles step by this amount while the ring radius grows with
     * the square root of the index. Together these give the sunflower pattern, which spreads
     * points evenly over a disk without clustering.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
    /**
     * These are the fallbacks passed to MathUtil.clampFinite for the motion config values. Force
     * and both cone ranges end up in [0, MOTION_SETTING_MAX], and health-curve percents in [0,
     * 500]. BASE_SPRAY_RESPONSE_BLEND of 0.5 takes the midpoint of each min/max range; for
     * example, impact speed is lerp(0.035, 0.105, 0.5) = 0.07.
     */
    private static final double DEFAULT_MOTION_FORCE = 3.0;
    private static final double DEFAULT_MOTION_CONE = 3.0;
    private static final double DEFAULT_MOTION_Y_CONE = 2.0;
    private static final double MOTION_SETTING_MAX = 5.0;
    private static final double MOTION_PERCENT_MAX = 500.0;
    private static final double BASE_SPRAY_RESPONSE_BLEND = 0.5;

    /**
     * Default health-response curve. Its control points sit at 30%, 55% and 80% of max health. At
     * those points force is scaled to 140%, 100% and 70%, the horizontal cone to 130/100/75%, and
     * the vertical cone to 135/100/75%, so weakened targets spray harder and wider.
     */
    private static final double DEFAULT_MOTION_HEALTH_HIGH_HEALTH_FRAC = 0.80;
    private static final double DEFAULT_MOTION_HEALTH_MID_HEALTH_FRAC = 0.55;
    private static final double DEFAULT_MOTION_HEALTH_LOW_HEALTH_FRAC = 0.30;

    private static final double DEFAULT_MOTION_FORCE_AT_HIGH_PERCENT = 70.0;
    private static final double DEFAULT_MOTION_FORCE_AT_MID_PERCENT = 100.0;
    private static final double DEFAULT_MOTION_FORCE_AT_LOW_PERCENT = 140.0;

    private static final double DEFAULT_MOTION_CONE_AT_HIGH_PERCENT = 75.0;
    private static final double DEFAULT_MOTION_CONE_AT_MID_PERCENT = 100.0;
    private static final double DEFAULT_MOTION_CONE_AT_LOW_PERCENT = 130.0;

    private static final double DEFAULT_MOTION_Y_CONE_AT_HIGH_PERCENT = 75.0;
    private static final double DEFAULT_MOTION_Y_CONE_AT_MID_PERCENT = 100.0;
    private static final double DEFAULT_MOTION_Y_CONE_AT_LOW_PERCENT = 135.0;

    /**
     * MOTION_CURVE_EPSILON is the smallest gap kept between curve control points.
     * FINAL_HIT_HEALTH_EPSILON is the post-hit health at or below which a hit counts as final.
     */
    private static final double MOTION_CURVE_EPSILON = 1.0E-4;
    private static final float FINAL_HIT_HEALTH_EPSILON = 1.0E-4F;

    /**
     * Ranges for the directional spray. Impact-like hits use the IMPACT_* values and other hits
     * use the PASSIVE_* values, which buildGeneralizedSplashBurst also reuses. Cone amount is BASE
     * + PER_CONFIG times the cone setting, so a cone of 3 gives 0.050 + 0.285 = 0.335 for impact.
     */
    private static final double IMPACT_SPEED_MIN = 0.035;
    private static final double IMPACT_SPEED_MAX = 0.105;
    private static final double PASSIVE_SPEED_MIN = 0.012;
    private static final double PASSIVE_SPEED_MAX = 0.040;
    private static final double IMPACT_UPWARD_MIN = 0.020;
    private static final double IMPACT_UPWARD_MAX = 0.075;
    private static final double PASSIVE_UPWARD_MIN = 0.008;
    private static final double PASSIVE_UPWARD_MAX = 0.028;
    private static final double IMPACT_CONE_BASE = 0.050;
    private static final double IMPACT_CONE_PER_CONFIG = 0.095;
    private static final double PASSIVE_CONE_BASE = 0.030;
    private static final double PASSIVE_CONE_PER_CONFIG = 0.045;
    private static final double IMPACT_SWIRL = 0.105;
    private static final double PASSIVE_SWIRL = 0.045;

    /**
     * Counterparts of the spray ranges for the single-impact fall splash. Its vertical scatter is
     * further scaled by the vertical cone setting and by force in buildSingleImpactSplashBurst.
     */
    private static final double SINGLE_IMPACT_SPEED_MIN = 0.022;
    private static final double SINGLE_IMPACT_SPEED_MAX = 0.080;
    private static final double SINGLE_IMPACT_CONE_BASE = 0.036;
    private static final double SINGLE_IMPACT_CONE_PER_CONFIG = 0.070;
    private static final double SINGLE_IMPACT_UPWARD_MIN = 0.016;
    private static final double SINGLE_IMPACT_UPWARD_MAX = 0.058;
    private static final double SINGLE_IMPACT_VERTICAL_SCATTER = 0.0045;
    private static final double SINGLE_IMPACT_SWIRL = 0.065;

    /**
     * Source motion is carried at 3.5% of its speed, capped at 0.08, before force and per-model
     * factors are applied. Wound disk radii are clamped to [0.025, 0.18].
     */
    private static final double SOURCE_MOTION_CARRY = 0.035;
    private static final double SOURCE_MOTION_CARRY_MAX = 0.080;
    private static final double WOUND_DISK_MIN = 0.025;
    private static final double WOUND_DISK_MAX = 0.180;

    /**
     * Hit height bands as fractions of box height. Band 0 lies below one third and is centred at
     * 1/6. Band 1 lies below two thirds and is centred at 1/2. Band 2 lies above that and is
     * centred at 5/6.
     */
    private static final double HIT_Y_BAND_LOW_CENTER_FRAC = 1.0 / 6.0;
    private static final double HIT_Y_BAND_MID_CENTER_FRAC = 0.5;
    private static final double HIT_Y_BAND_HIGH_CENTER_FRAC = 5.0 / 6.0;
    private static final double HIT_Y_BAND_LOW_THRESHOLD_FRAC = 1.0 / 3.0;
    private static final double HIT_Y_BAND_HIGH_THRESHOLD_FRAC = 2.0 / 3.0;

    /**
     * Holds the attack contexts recorded by onAttackEntity, keyed by target entity id. The next
     * synced or inferred hit on that target consumes its entry, and onClientTick ages out the
     * rest.
     */
    private final Map<Integer, AttackContext> pendingPlayerAttacks = new HashMap<>();
    /**
     * Holds the last observed health and movement of each entity. These feed the health-drop
     * inference and the fall and wall heuristics.
     */
    private final Map<Integer, ClientDamageSnapshot> clientDamageSnapshots = new HashMap<>();
    /**
     * Marks entities that received a synced packet in the last few ticks. While an entry is
     * present, fallback inference and delayed spawns for that entity are suppressed.
     */
    private final Map<Integer, Integer> recentSyncedDamage = new HashMap<>();
    /**
     * Marks entities that just spawned blood. This also suppresses fallback inference, so one hit
     * is not shown twice.
     */
    private final Map<Integer, Integer> recentBloodSpawns = new HashMap<>();
    /**
     * Remembers the damage amount of recent non-final hits, so a killing blow scales at least as
     * large as the hits before it.
     */
    private final Map<Integer, DamageScaleMemory> recentDamageScaleAmounts = new HashMap<>();
    /**
     * Holds inferred hits waiting one tick. There is at most one per entity, because a new put
     * replaces the old entry.
     */
    private final Map<Integer, DelayedFallbackSpawn> delayedFallbackSpawns = new HashMap<>();

    private BloodOnHitHandler() {
    }

    public static BloodOnHitHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Static entry point for received damage packets. All the work happens on the singleton's
     * shared maps.
     */
    public static void handleSyncedDamage(@Nonnull PacketBloodDamage message) {
        INSTANCE.handleSyncedDamage0(message);
    }

    /**
     * Returns FALL when the snapshot suggests a fall or wall hit. Otherwise it returns IMPACT if
     * the local player recently swung at this target, and UNKNOWN if not. Every caller treats
     * UNKNOWN as no inferred blood.
     */
    @Nonnull
    private BloodDamageKind inferFallbackDamageKind(@Nonnull LivingEntity target, boolean hasPendingAttackContext) {
        ClientDamageSnapshot snapshot = clientDamageSnapshots.get(target.m_19879_());
        if (didLikelyTakeFallDamage(target, snapshot)) {
            return BloodDamageKind.FALL;
        }
        return hasPendingAttackContext ? BloodDamageKind.IMPACT : BloodDamageKind.UNKNOWN;
    }

    /**
     * Three cases count as fall or wall damage, all judged against the stored snapshot state.
     * First: lastOnGround was false and m_20096_() is now true, after a fall distance above 2.5 or
     * downward motion below -0.45. Second: a stored fall distance above 2.5 with m_20096_() or
     * f_19863_ now set. Third: m_20096_() is false while f_19862_ is set, and the snapshot was
     * colliding horizontally or moving down faster than 0.08. Without a snapshot the result is
     * false.
     */
    private static boolean didLikelyTakeFallDamage(@Nonnull LivingEntity target, @Nullable ClientDamageSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        boolean landedAfterFall = !snapshot.lastOnGround && target.m_20096_()
                && (snapshot.lastFallDistance > 2.5F || snapshot.lastMotionY < -0.45);
        boolean carriedFallDistance = snapshot.lastFallDistance > 2.5F && (target.m_20096_() || target.f_19863_);
        boolean wallImpact = !target.m_20096_() && target.f_19862_
                && (snapshot.lastCollidedHorizontally || snapshot.lastMotionY < -0.08);
        return landedAfterFall || carriedFallDistance || wallImpact;
    }

    /**
     * Records an attack context only for the local player's own swings. mc.f_91074_ must exist and
     * be the attacker, and the attacker's level must report f_46443_. A target that is dead or
     * blocked loses any pending context instead.
     */
    @SubscribeEvent
    public void onAttackEntity(@Nonnull AttackEntityEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Player attacker = event.getEntity();

        if (mc.f_91074_ == null) {
            return;
        }
        if (attacker != mc.f_91074_) {
            return;
        }
        if (!attacker.m_9236_().f_46443_) {
            return;
        }

        if (event.getTarget() instanceof LivingEntity target) {
            if (!target.m_6084_() || isBloodTargetBlocked(target)) {
                pendingPlayerAttacks.remove(target.m_19879_());
                return;
            }

            // put replaces any earlier context for this target. Repeated swings therefore restart
            // the 8-tick window and keep only the latest direction and damage estimate.
            pendingPlayerAttacks.put(
                    target.m_19879_(),
                    new AttackContext(
                            createAttackDirectionalContext(attacker, target),
                            estimatePlayerAttackDamage(attacker)
                    )
            );
        }
    }

    /**
     * Runs once per tick, at END, and the order of steps matters. Countdowns shrink first, so a
     * window closes before the scan looks at it. Delayed spawns queued by the previous tick's scan
     * fire before this tick's scan queues new ones. A spawn queued now waits until the next tick,
     * which gives a packet handled in between the chance to cancel it through noteSyncedDamage.
     */
    @SubscribeEvent
    public void onClientTick(@Nonnull TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level, no entity id means anything, so all tracking is dropped.
        if (level == null) {
            clearAllTracking();
            return;
        }

        tickCountdownMap(recentSyncedDamage);
        tickCountdownMap(recentBloodSpawns);
        tickDamageScaleMemory();
        processDelayedFallbackSpawns(mc);
        scanFallbackDamage(mc);

        // An attack context expires after 8 ticks, or at once when its target is gone, dead or
        // blocked. A hit that consumes the context removes it earlier.
        Iterator<Map.Entry<Integer, AttackContext>> attackIterator = pendingPlayerAttacks.entrySet().iterator();
        while (attackIterator.hasNext()) {
            Map.Entry<Integer, AttackContext> entry = attackIterator.next();
            Entity entity = level.m_6815_(entry.getKey());

            if (!(entity instanceof LivingEntity) || !entity.m_6084_() || isBloodTargetBlocked((LivingEntity) entity)) {
                attackIterator.remove();
                continue;
            }

            AttackContext attackContext = entry.getValue();
            attackContext.ticksRemaining--;
            if (attackContext.ticksRemaining <= 0) {
                attackIterator.remove();
            }
        }
    }

    /**
     * Clears everything when an unloading level reports m_5776_(). This way entity ids from one
     * level are not matched against entities in the next.
     */
    @SubscribeEvent
    public void onLevelUnload(@Nonnull LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            clearAllTracking();
        }
    }

    /**
     * Handles one damage packet. It resolves the entity in the current level, clearing its
     * tracking if the entity is missing, not living or blocked. It then builds a corrected damage
     * context, records the hit, consumes the pending attack context, and spawns blood unless
     * realized damage is at most 1.0E-4 or the kind is disabled.
     */
    private void handleSyncedDamage0(@Nonnull PacketBloodDamage message) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            clearTrackingForEntity(message.getEntityId());
            return;
        }

        Entity entity = level.m_6815_(message.getEntityId());
        if (!(entity instanceof LivingEntity)) {
            clearTrackingForEntity(message.getEntityId());
            return;
        }

        LivingEntity target = (LivingEntity) entity;
        if (isBloodTargetBlocked(target)) {
            clearTrackingForEntity(message.getEntityId());
            return;
        }
        // noteSyncedDamage runs before the damage and kind checks. So even a packet that spawns
        // nothing still opens the suppression window, cancels a queued fallback spawn and resets
        // the snapshot to the post-hit health.
        HitDamageContext hitDamage = buildSyncedDamageContext(target, message);
        boolean finalHit = isFinalHitForSplash(hitDamage);
        noteSyncedDamage(target, resolvePostHitHealthForScaling(target, hitDamage, finalHit));

        // The attack context is removed here whatever happens next, so one swing is matched to at
        // most one packet.
        AttackContext attackContext = pendingPlayerAttacks.remove(message.getEntityId());
        if (!hasEnoughSyncedRealizedDamageForBlood(hitDamage)) {
            return;
        }
        if (shouldSkipBloodForKind(message.getKind())) {
            return;
        }
        // A look direction that is missing from the packet, or has no length, yields null here.
        // spawnBloodAtEntity then falls back to the attack context's direction.
        DirectionalContext directionalContext = createDirectionalContext(
                message.getSourcePos(),
                message.getSourceLookDir(),
                message.getSourceMotion(),
                message.getHitYBand()
        );
        spawnBloodAtEntity(target, attackContext, directionalContext, hitDamage, message.getKind());
        // Opens a two-tick window in which the scan will not infer this same hit again.
        noteBloodSpawn(message.getEntityId());
    }

    private boolean isBloodTargetBlocked(@Nonnull LivingEntity target) {
        return ModConfigurationClient.isBloodTargetBlocked(target);
    }

    /**
     * Fires the delayed fallback spawns. An entry is dropped without blood if its entity is gone,
     * not living or blocked, or if a packet or blood spawn for it was noted after it was queued. A
     * dead entity is spawned at once as a final hit. Otherwise the entry waits out its countdown
     * and spawns with its stored damage, provided that damage still clears the 0.5 gate and its
     * kind is enabled.
     */
    private void processDelayedFallbackSpawns(@Nonnull Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        if (level == null || delayedFallbackSpawns.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<Integer, DelayedFallbackSpawn>> spawnIterator = delayedFallbackSpawns.entrySet().iterator();
        while (spawnIterator.hasNext()) {
            Map.Entry<Integer, DelayedFallbackSpawn> entry = spawnIterator.next();
            int entityId = entry.getKey();
            DelayedFallbackSpawn delayed = entry.getValue();
            Entity entity = level.m_6815_(entityId);

            if (!(entity instanceof LivingEntity)) {
                spawnIterator.remove();
                continue;
            }

            LivingEntity target = (LivingEntity) entity;
            if (isBloodTargetBlocked(target)) {
                spawnIterator.remove();
                continue;
            }
            // A packet or spawn noted after queuing already accounts for this hit.
            if (recentSyncedDamage.containsKey(entityId) || recentBloodSpawns.containsKey(entityId)) {
                spawnIterator.remove();
                continue;
            }
            // The entity died during the delay, so the stored hit is rewritten as a final one and
            // the splash uses final-hit scaling.
            if (!entity.m_6084_()) {
                spawnIterator.remove();
                if (shouldSkipBloodForKind(delayed.kind)) {
                    continue;
                }
                HitDamageContext finalDamage = forceFinalHitDamage(delayed.hitDamage);
                if (hasEnoughRealizedDamageForBlood(finalDamage)) {
                    spawnBloodAtEntity(target, delayed.attackContext, null, finalDamage, delayed.kind);
                    noteBloodSpawn(entityId);
                }
                continue;
            }

            delayed.ticksRemaining--;
            if (delayed.ticksRemaining > 0) {
                continue;
            }

            spawnIterator.remove();

            if (shouldSkipBloodForKind(delayed.kind)) {
                continue;
            }
            if (hasEnoughRealizedDamageForBlood(delayed.hitDamage)) {
                spawnBloodAtEntity(target, delayed.attackContext, null, delayed.hitDamage, delayed.kind);
                noteBloodSpawn(entityId);
            }
        }
    }

    // Infers damage from client-visible health drops for hits that were not reported by a synced packet.
    private void scanFallbackDamage(@Nonnull Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }

        // Only entities within the spawn distance of the view entity are processed. Farther ones
        // are not added to seenEntityIds, so their snapshots age out after 20 ticks.
        Entity viewEntity = mc.m_91288_();
        Set<Integer> seenEntityIds = new HashSet<>();

        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof LivingEntity)) {
                continue;
            }
            LivingEntity target = (LivingEntity) entity;

            if (viewEntity != null && target.m_20280_(viewEntity) > MAX_SPAWN_DISTANCE_SQ) {
                continue;
            }

            int entityId = target.m_19879_();
            if (isBloodTargetBlocked(target)) {
                clearTrackingForEntity(entityId);
                continue;
            }

            // Dead entities go to handleFallbackDeathDamage and are not marked as seen, so their
            // snapshots also age out eventually.
            if (!entity.m_6084_()) {
                handleFallbackDeathDamage(target, entityId);
                continue;
            }

            seenEntityIds.add(entityId);

            // Max health is floored at 1 so later health fractions do not divide by zero, and
            // current health is clamped into [0, maxHealth].
            float maxHealth = Math.max(1.0F, target.m_21233_());
            float health = MathUtil.clamp(target.m_21223_(), 0.0F, maxHealth);

            ClientDamageSnapshot snapshot = clientDamageSnapshots.get(entityId);
            // The first sighting only records a baseline; an entity does not bleed on the scan
            // that first sees it.
            if (snapshot == null) {
                clientDamageSnapshots.put(entityId, new ClientDamageSnapshot(target, health));
                continue;
            }

            // Example: lastHealth 20 and health 19.6 give 0.4, below the 0.5 gate, so nothing is
            // queued; health 19.5 gives 0.5 and passes. Healing gives 0 through the max.
            float inferredDamage = Math.max(0.0F, snapshot.lastHealth - health);
            boolean healthDropped = inferredDamage + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD;
            boolean recentPacket = recentSyncedDamage.containsKey(entityId);
            boolean recentSpawn = recentBloodSpawns.containsKey(entityId);

            boolean hasPendingAttackContext = pendingPlayerAttacks.containsKey(entityId);
            BloodDamageKind fallbackKind = inferFallbackDamageKind(target, hasPendingAttackContext);

            // An inferred hit also needs f_20916_ above zero, no recent packet or blood spawn, and
            // a known kind: fall, wall or a pending player attack. Drops of kind UNKNOWN are
            // ignored but still update the baseline below.
            if (healthDropped && target.f_20916_ > 0 && !recentPacket && !recentSpawn
                    && fallbackKind != BloodDamageKind.UNKNOWN) {
                HitDamageContext hitDamage = new HitDamageContext(snapshot.lastHealth, health, maxHealth, inferredDamage);
                AttackContext attackContext = pendingPlayerAttacks.remove(entityId);
                delayedFallbackSpawns.put(
                        entityId,
                        new DelayedFallbackSpawn(hitDamage, attackContext, fallbackKind)
                );
            }

            // The baseline is refreshed on every scan, whether or not a hit was queued, so each
            // health drop is counted once.
            snapshot.lastHealth = health;
            snapshot.missingTicks = 0;
            snapshot.captureState(target);
        }

        // Snapshots of entities not seen in this scan count a missing tick, and are removed once
        // the count passes 20.
        Iterator<Map.Entry<Integer, ClientDamageSnapshot>> snapshotIterator = clientDamageSnapshots.entrySet().iterator();
        while (snapshotIterator.hasNext()) {
            Map.Entry<Integer, ClientDamageSnapshot> entry = snapshotIterator.next();
            if (seenEntityIds.contains(entry.getKey())) {
                continue;
            }

            ClientDamageSnapshot snapshot = entry.getValue();
            snapshot.missingTicks++;
            if (snapshot.missingTicks > SNAPSHOT_STALE_TICKS) {
                snapshotIterator.remove();
            }
        }
    }

    /**
     * Handles a death seen by the scan: the whole remaining health becomes the damage of a final
     * hit. Every exit after the first check sets lastHealth to 0. So while the body stays in the
     * level, later scans stop at the first check instead of queuing again.
     */
    private void handleFallbackDeathDamage(@Nonnull LivingEntity target, int entityId) {
        ClientDamageSnapshot snapshot = clientDamageSnapshots.get(entityId);
        if (snapshot == null || snapshot.lastHealth <= DAMAGE_GATE_EPSILON) {
            return;
        }

        // A packet or blood spawn already covered this death, so only the baseline is zeroed.
        if (recentSyncedDamage.containsKey(entityId) || recentBloodSpawns.containsKey(entityId)) {
            snapshot.lastHealth = 0.0F;
            snapshot.missingTicks = 0;
            return;
        }

        boolean hasPendingAttackContext = pendingPlayerAttacks.containsKey(entityId);
        BloodDamageKind fallbackKind = inferFallbackDamageKind(target, hasPendingAttackContext);
        if (fallbackKind == BloodDamageKind.UNKNOWN) {
            snapshot.lastHealth = 0.0F;
            snapshot.missingTicks = 0;
            return;
        }
        if (shouldSkipBloodForKind(fallbackKind)) {
            snapshot.lastHealth = 0.0F;
            snapshot.missingTicks = 0;
            return;
        }

        float maxHealth = Math.max(1.0F, target.m_21233_());
        float previousHealth = MathUtil.clamp(snapshot.lastHealth, 0.0F, maxHealth);
        // Example: a lastHealth of 0.3 is below the 0.5 gate, so there is no splash. A lastHealth
        // of 6 queues a final hit with pre 6, post 0 and incoming 6.
        if (previousHealth + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD) {
            snapshot.lastHealth = 0.0F;
            snapshot.missingTicks = 0;
            snapshot.captureState(target);
            return;
        }

        AttackContext attackContext = pendingPlayerAttacks.remove(entityId);
        HitDamageContext finalDamage = new HitDamageContext(previousHealth, 0.0F, maxHealth, previousHealth);
        delayedFallbackSpawns.put(entityId, new DelayedFallbackSpawn(finalDamage, attackContext, fallbackKind));

        snapshot.lastHealth = 0.0F;
        snapshot.missingTicks = 0;
        snapshot.captureState(target);
    }

    /**
     * Spawns one burst for a resolved hit. It rejects blocked targets, targets from another level
     * and targets past the distance limit. It then asks BloodHitScaling for count, size and scale,
     * where null means nothing is spawned. Next it updates the damage-scale memory, picks one
     * spray model, builds that model's burst once, and creates particleCount particles from it.
     */
    private void spawnBloodAtEntity(
            @Nonnull LivingEntity target,
            @Nullable AttackContext attackContext,
            @Nullable DirectionalContext syncedDirectionalContext,
            @Nonnull HitDamageContext hitDamage,
            @Nonnull BloodDamageKind damageKind
    ) {
        if (isBloodTargetBlocked(target)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;

        if (target.m_9236_() != level) {
            return;
        }

        Entity viewEntity = mc.m_91288_();
        if (viewEntity != null && target.m_20280_(viewEntity) > MAX_SPAWN_DISTANCE_SQ) {
            return;
        }

        BloodEntityConfig.Values config = BloodEntityConfig.getValues(target);
        boolean finalHit = isFinalHitForSplash(hitDamage);
        float postHealthForScaling = resolvePostHitHealthForScaling(target, hitDamage, finalHit);
        float damageAmountForScaling = resolveDamageAmountForScaling(target, attackContext, hitDamage, finalHit);
        BloodHitScaling.Resolved resolved = BloodHitScaling.resolve(
                target,
                config,
                postHealthForScaling,
                hitDamage.maxHealth,
                damageAmountForScaling
        );
        if (resolved == null) {
            return;
        }
        AABB bb = getEntityBounds(target);
        ClientDamageSnapshot snapshot = clientDamageSnapshots.get(target.m_19879_());
        RandomSource random = level.f_46441_;
        BloodHitScaling.SprayDamageAdditions sprayDamage = BloodHitScaling.resolveSprayDamageAdditions(damageAmountForScaling);
        // Impact-like covers IMPACT and EXPLOSION, plus UNKNOWN when a player attack context
        // exists. It selects the stronger IMPACT_* spray values and rules out the generalized
        // splash.
        boolean impactLike = damageKind == BloodDamageKind.IMPACT
                || damageKind == BloodDamageKind.EXPLOSION
                || (attackContext != null && isPotentialImpactDamageKind(damageKind));
        // Example: a countExact of 3.5 rounds to 4, while 0.4 rounds to 0 and returns without
        // spawning. This check comes before the memory update, so a zero-particle hit is not
        // remembered.
        int particleCount = (int) Math.round(resolved.countExact());

        if (particleCount <= 0) {
            return;
        }

        ScaleRange scaleRange = buildScaleRange(resolved);

        // A final hit clears the memory. Any other hit stores its scaling damage, raised to the
        // swing estimate when there is one. rememberDamageScaleAmount ignores amounts below 0.5.
        if (finalHit) {
            recentDamageScaleAmounts.remove(target.m_19879_());
        } else {
            rememberDamageScaleAmount(target.m_19879_(), resolveDamageMemoryAmount(attackContext, damageAmountForScaling));
        }

        // A direction carried by the packet takes precedence over the one recorded at swing time.
        DirectionalContext directionalContext = syncedDirectionalContext != null ? syncedDirectionalContext
                : attackContext != null ? attackContext.directional : null;

        // Exactly one model runs. FALL uses the single-impact splash. FIRE, DROWNING, SUFFOCATION,
        // CACTUS, EFFECTS, LIGHTNING and VOID use the generalized splash unless the hit is
        // impact-like. Everything else, including UNKNOWN, uses the directional spray, and only
        // the chosen model's burst is non-null.
        boolean singleImpactSplash = shouldUseSingleImpactSplashControl(damageKind);
        boolean generalizedSplash = !singleImpactSplash && shouldUseGeneralizedSplashControl(damageKind, impactLike);
        SprayBurst sprayBurst = !generalizedSplash && !singleImpactSplash
                ? buildSprayBurst(
                target,
                bb,
                resolved.sizeProfile(),
                sprayDamage,
                impactLike,
                damageKind,
                hitDamage,
                postHealthForScaling,
                finalHit,
                directionalContext,
                random
        )
                : null;
        GeneralizedSprayBurst generalizedBurst = generalizedSplash
                ? buildGeneralizedSplashBurst(
                target,
                resolved.sizeProfile(),
                sprayDamage,
                hitDamage,
                postHealthForScaling,
                finalHit,
                random
        )
                : null;
        SingleImpactSprayBurst singleImpactBurst = singleImpactSplash
                ? buildSingleImpactSplashBurst(
                target,
                resolved.sizeProfile(),
                sprayDamage,
                hitDamage,
                postHealthForScaling,
                finalHit,
                directionalContext,
                snapshot,
                random
        )
                : null;

        for (int i = 0; i < particleCount; i++) {
            // The value drawn from m_188503_(4) selects both the particle variant and the group
            // sprite passed with it.
            int textureVariant = random.m_188503_(4);
            ParticleSpec particle = generalizedSplash
                    ? createGeneralizedMovingParticle(
                    bb,
                    generalizedBurst,
                    i,
                    particleCount,
                    random
            )
                    : singleImpactSplash
                    ? createSingleImpactMovingParticle(
                    bb,
                    singleImpactBurst,
                    i,
                    particleCount,
                    random
            )
                    : createMovingParticle(
                    bb,
                    resolved.sizeProfile(),
                    impactLike,
                    sprayBurst,
                    i,
                    particleCount,
                    random
            );

            addBloodParticle(
                    mc,
                    level,
                    particle,
                    textureVariant,
                    ClientSprites.getGroupSprite(config.groupId(), textureVariant),
                    config,
                    scaleRange
            );
        }
    }

    /**
     * Creates a motionless particle at a random point in the central part of the box. Horizontally
     * the point lies within 22% of width or depth around the centre, scaled by 0.90, 1.00 or 1.12
     * for size and by 0.84 more for impact-like hits. Vertically it lies between 34% and 82% of
     * the height. Example: width 0.6 at MEDIUM gives a radius of 0.132, or about 0.111 when
     * impact-like. Sides shorter than 0.15 count as 0.15.
     */
    @Nonnull
    private static ParticleSpec createStillParticle(@Nonnull AABB bb, @Nonnull BloodHitScaling.SizeProfile sizeProfile, boolean impactLike, @Nonnull RandomSource random) {
        double width = Math.max(0.15, bb.f_82291_ - bb.f_82288_);
        double height = Math.max(0.15, bb.f_82292_ - bb.f_82289_);
        double depth = Math.max(0.15, bb.f_82293_ - bb.f_82290_);
        Vec3 center = getBoxCenter(bb);

        double sizeSpreadMultiplier = switch (sizeProfile) {
            case SMALL -> 0.90D;
            case MEDIUM -> 1.00D;
            case LARGE -> 1.12D;
        };

        double xRadius = Math.max(0.02, width * SPAWN_XZ_FRAC * sizeSpreadMultiplier);
        double zRadius = Math.max(0.02, depth * SPAWN_XZ_FRAC * sizeSpreadMultiplier);

        if (impactLike) {
            xRadius *= IMPACT_SPAWN_XZ_TIGHTEN;
            zRadius *= IMPACT_SPAWN_XZ_TIGHTEN;
        }

        double yMin = bb.f_82289_ + height * SPAWN_Y_MIN_FRAC;
        double yMax = bb.f_82289_ + height * SPAWN_Y_MAX_FRAC;

        double x = center.f_82479_ + MathUtil.randomSigned(random) * xRadius;
        double y = MathUtil.randomBetween(random, yMin, yMax);
        double z = center.f_82481_ + MathUtil.randomSigned(random) * zRadius;

        Vec3 spawnPosition = MathUtil.clampInside(
                new Vec3(x, y, z),
                bb,
                SPAWN_INSIDE_EPS
        );

        return new ParticleSpec(
                spawnPosition.f_82479_,
                spawnPosition.f_82480_,
                spawnPosition.f_82481_,
                0.0,
                0.0,
                0.0
        );
    }

    /**
     * Places particle i of n on the wound disk and gives it a velocity from the burst. ring =
     * sqrt((i + 0.5) / n) grows outward; for n = 4 it is 0.35, 0.61, 0.79 and 0.94, so rings of
     * equal area each get one particle.
     */
    @Nonnull
    private static ParticleSpec createMovingParticle(
            @Nonnull AABB bb,
            @Nonnull BloodHitScaling.SizeProfile sizeProfile,
            boolean impactLike,
            @Nonnull SprayBurst spray,
            int particleIndex,
            int particleCount,
            @Nonnull RandomSource random
    ) {
        // Only SprayBurst.still() has neither flag set, and it falls back to a random interior
        // point.
        if (!spray.hasMotion && !spray.hasWoundPoint) {
            return createStillParticle(bb, sizeProfile, impactLike, random);
        }

        // Particles are spread over a wound disk in a golden-angle spiral.
        double count = Math.max(1, particleCount);
        double ring = Math.sqrt((particleIndex + 0.5) / count);
        double angle = spray.phase + particleIndex * GOLDEN_ANGLE;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);

        // The disk radius runs from 25% of woundDiskRadius near the centre up to the full radius
        // at the rim.
        double diskRadius = spray.woundDiskRadius * (0.25 + ring * 0.75);
        Vec3 diskOffset = spray.tangentA.m_82490_(cos * diskRadius).m_82549_(spray.tangentB.m_82490_(sin * diskRadius));
        Vec3 spawnPosition = MathUtil.clampInside(
                spray.woundPoint.m_82549_(diskOffset),
                bb,
                SPAWN_INSIDE_EPS
        );

        if (!spray.hasMotion) {
            return new ParticleSpec(
                    spawnPosition.f_82479_,
                    spawnPosition.f_82480_,
                    spawnPosition.f_82481_,
                    0.0,
                    0.0,
                    0.0
            );
        }

        // pulse varies between 0.94 and 1.06 with the angle. Speed falls from 1.05 times the base
        // near the centre toward 0.79 at ring 1, so inner drops fly fastest. Cone spread, by
        // contrast, grows toward the rim.
        double pulse = 0.94 + 0.12 * (0.5 + 0.5 * Math.sin(angle * 1.618 + spray.phase));
        double speed = spray.baseSpeed * (1.05 - 0.26 * ring) * pulse;
        double spread = spray.coneAmount * ring;

        Vec3 radialFan = spray.tangentA.m_82490_(cos).m_82549_(spray.tangentB.m_82490_(sin));
        Vec3 travelDirection = MathUtil.normalizeOrFallback(
                spray.direction.m_82549_(radialFan.m_82490_(spread)),
                spray.direction,
                NORTH
        );
        Vec3 curl = spray.tangentA.m_82490_(-sin).m_82549_(spray.tangentB.m_82490_(cos));
        double verticalWave = Math.sin(angle * 0.73 + spray.phase * 0.31);
        // The upward kick shrinks to 80% at the rim and gains a signed vertical scatter that
        // follows a sine of the angle.
        double upward = spray.upwardKick * (1.0 - 0.20 * ring) + spray.verticalScatter * verticalWave;

        Vec3 velocity = travelDirection.m_82490_(speed);
        // The swirl weight rises from 0.35 to 1.35 with ring. Carried source motion is weighted
        // 1.0 at the centre, falling to 0.65 at the rim.
        velocity = velocity.m_82549_(curl.m_82490_(speed * spray.swirlAmount * (0.35 + ring)));
        velocity = velocity.m_82549_(UP.m_82490_(upward));
        velocity = velocity.m_82549_(spray.carryMotion.m_82490_(0.65 + 0.35 * (1.0 - ring)));

        return new ParticleSpec(
                spawnPosition.f_82479_,
                spawnPosition.f_82480_,
                spawnPosition.f_82481_,
                velocity.f_82479_,
                velocity.f_82480_,
                velocity.f_82481_
        );
    }

    /**
     * The generalized whole-body splash serves non-impact kinds that have no clear contact point;
     * impact-like hits never use it.
     */
    private static boolean shouldUseGeneralizedSplashControl(@Nonnull BloodDamageKind damageKind, boolean impactLike) {
        if (impactLike) {
            return false;
        }
        return switch (damageKind) {
            case FIRE, DROWNING, SUFFOCATION, CACTUS, EFFECTS, LIGHTNING, VOID -> true;
            case FALL, IMPACT, EXPLOSION, UNKNOWN -> false;
        };
    }

    private static boolean shouldUseSingleImpactSplashControl(@Nonnull BloodDamageKind damageKind) {
        return damageKind == BloodDamageKind.FALL;
    }

    /**
     * Unlike the directional spray, each particle here samples its own vertical slice and surface
     * point. In CONTACT_PATCH mode faces are chosen by weight along the contact normal; in
     * LOWER_RING mode one of the four side faces is chosen within the band. The particle then
     * lands on a patch around that point, whose radius grows with ring and is jittered between
     * 0.84 and 1.18.
     */
    @Nonnull
    private static ParticleSpec createSingleImpactMovingParticle(
            @Nonnull AABB bb,
            @Nonnull SingleImpactSprayBurst spray,
            int particleIndex,
            int particleCount,
            @Nonnull RandomSource random
    ) {
        VerticalBandSlice band = resolveVerticalSurfaceBand(
                spray.bandMinYFrac,
                spray.bandMaxYFrac,
                spray.useVerticalHitZones,
                spray.verticalZoneHalfSpanMul,
                random
        );
        SurfaceSample surface = spray.mode == SingleImpactSplashMode.CONTACT_PATCH
                ? sampleDirectionalSurfacePoint(
                bb,
                spray.contactNormal,
                band.minFrac,
                band.maxFrac,
                spray.surfaceInset,
                random
        )
                : sampleLowerBandSurfacePoint(
                bb,
                band.minFrac,
                band.maxFrac,
                spray.surfaceInset,
                random
        );

        TangentBasis basis = buildTangentBasis(surface.normal);
        double count = Math.max(1, particleCount);
        double ring = Math.sqrt((particleIndex + 0.5) / count);
        double angle = spray.phase + particleIndex * GOLDEN_ANGLE + MathUtil.randomSigned(random) * 0.42;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double patchRadius = spray.patchRadius
                * (0.18 + 0.82 * ring)
                * MathUtil.lerpClamped(0.84, 1.18, random.m_188500_());
        Vec3 diskOffset = basis.tangentA.m_82490_(cos * patchRadius).m_82549_(basis.tangentB.m_82490_(sin * patchRadius));
        Vec3 spawnPosition = MathUtil.clampInside(surface.point.m_82549_(diskOffset), bb, SPAWN_INSIDE_EPS);

        if (!spray.hasMotion) {
            return new ParticleSpec(spawnPosition.f_82479_, spawnPosition.f_82480_, spawnPosition.f_82481_, 0.0, 0.0, 0.0);
        }

        // Travel direction starts at the face normal. In CONTACT_PATCH mode it is tilted 35%
        // toward the contact normal; in LOWER_RING mode it blends in 44% of the horizontal outward
        // direction from the box centre. It then takes 22% to 40% of the patch-radial direction,
        // depending on ring. Each blend falls back to the unblended direction if the result
        // normalizes to nothing.
        Vec3 localRadial = MathUtil.normalizeOrNull(diskOffset);
        Vec3 baseNormal = spray.mode == SingleImpactSplashMode.CONTACT_PATCH && spray.contactNormal != null
                ? MathUtil.normalizeOrFallback(surface.normal.m_82490_(0.65).m_82549_(spray.contactNormal.m_82490_(0.35)), surface.normal, NORTH)
                : surface.normal;

        Vec3 center = getBoxCenter(bb);
        Vec3 centerOut = MathUtil.normalizeOrNull(new Vec3(
                spawnPosition.f_82479_ - center.f_82479_,
                0.0,
                spawnPosition.f_82481_ - center.f_82481_
        ));

        Vec3 baseDirection = baseNormal;
        if (spray.mode == SingleImpactSplashMode.LOWER_RING && centerOut != null) {
            baseDirection = MathUtil.normalizeOrFallback(baseDirection.m_82490_(0.56).m_82549_(centerOut.m_82490_(0.44)), baseDirection, NORTH);
        }
        if (localRadial != null) {
            baseDirection = MathUtil.normalizeOrFallback(
                    baseDirection.m_82490_(0.78).m_82549_(localRadial.m_82490_(0.22 + 0.18 * ring)),
                    baseDirection,
                    NORTH
            );
        }

        Vec3 fan = basis.tangentA.m_82490_(cos).m_82549_(basis.tangentB.m_82490_(sin));
        Vec3 curl = basis.tangentA.m_82490_(-sin).m_82549_(basis.tangentB.m_82490_(cos));
        // Spread grows from 20% to 100% of coneAmount with ring and is jittered between 0.78 and
        // 1.24. The upward kick is jittered between 0.74 and 1.20, plus a signed scatter.
        double spread = spray.coneAmount * (0.20 + 0.80 * ring) * MathUtil.lerpClamped(0.78, 1.24, random.m_188500_());
        double upward = spray.upwardKick * MathUtil.lerpClamped(0.74, 1.20, random.m_188500_())
                + MathUtil.randomSigned(random) * spray.verticalScatter;
        Vec3 travelDirection = MathUtil.normalizeOrFallback(
                baseDirection.m_82549_(fan.m_82490_(spread)).m_82549_(UP.m_82490_(upward)),
                baseDirection,
                NORTH
        );

        // pulse lies between 0.90 and 1.06. Speed also shrinks to 85% at the rim and is jittered
        // between 0.84 and 1.18. Swirl, a small push along the patch radial, and 60% to 100% of
        // the carry motion are added last.
        double pulse = 0.90 + 0.16 * (0.5 + 0.5 * Math.sin(angle * 1.41 + spray.phase));
        double speed = spray.baseSpeed * (1.05 - 0.20 * ring) * pulse * MathUtil.lerpClamped(0.84, 1.18, random.m_188500_());
        Vec3 velocity = travelDirection.m_82490_(speed);
        velocity = velocity.m_82549_(curl.m_82490_(speed * spray.swirlAmount * (0.32 + 0.68 * random.m_188500_())));
        if (localRadial != null) {
            velocity = velocity.m_82549_(localRadial.m_82490_(speed * 0.10 * MathUtil.lerpClamped(0.25, 1.0, random.m_188500_())));
        }
        velocity = velocity.m_82549_(spray.carryMotion.m_82490_(MathUtil.lerpClamped(0.60, 1.0, random.m_188500_())));

        return new ParticleSpec(
                spawnPosition.f_82479_,
                spawnPosition.f_82480_,
                spawnPosition.f_82481_,
                velocity.f_82479_,
                velocity.f_82480_,
                velocity.f_82481_
        );
    }

    /**
     * Fixes the per-hit parameters of a fall splash. If a directional context has a usable look
     * direction, the contact normal is that direction reversed and the mode is CONTACT_PATCH.
     * Without a context, a likely wall impact uses the normal from resolveWallImpactNormal.
     * Otherwise particles ring the lower body. A force at or below 1.0E-6 yields a still burst
     * that keeps the placement fields.
     */
    @Nonnull
    private static SingleImpactSprayBurst buildSingleImpactSplashBurst(
            @Nonnull LivingEntity target,
            @Nonnull BloodHitScaling.SizeProfile sizeProfile,
            @Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage,
            @Nonnull HitDamageContext hitDamage,
            float postHealthForScaling,
            boolean finalHit,
            @Nullable DirectionalContext directionalContext,
            @Nullable ClientDamageSnapshot snapshot,
            @Nonnull RandomSource random
    ) {
        SprayMotionSettings motionSettings = resolveSprayMotionSettings(
                sprayDamage,
                postHealthForScaling,
                hitDamage.maxHealth,
                finalHit
        );
        double force = motionSettings.force;
        double coneRange = motionSettings.coneRange;
        double verticalConeRange = motionSettings.verticalConeRange;
        double surfaceInset = DEFAULT_SINGLE_IMPACT_SURFACE_INSET;
        double bandMinFrac = DEFAULT_SINGLE_IMPACT_BAND_MIN_FRAC;
        double bandMaxFrac = DEFAULT_SINGLE_IMPACT_BAND_MAX_FRAC;
        SingleImpactSplashMode mode = SingleImpactSplashMode.LOWER_RING;
        Vec3 contactNormal = null;

        if (directionalContext != null) {
            Vec3 incoming = MathUtil.normalizeOrNull(directionalContext.sourceLookDir);
            if (incoming != null) {
                contactNormal = MathUtil.normalizeOrFallback(incoming.m_82490_(-1.0), UP, NORTH);
                mode = SingleImpactSplashMode.CONTACT_PATCH;
            }
        } else if (isLikelyWallImpact(target, snapshot)) {
            contactNormal = resolveWallImpactNormal(target, snapshot);
            if (contactNormal != null) {
                mode = SingleImpactSplashMode.CONTACT_PATCH;
            }
        }

        // A contact normal with |y| below 0.35 faces mostly sideways. For such a normal the band
        // top moves from 42% to 72% of box height, so side contacts can reach the upper body.
        if (mode == SingleImpactSplashMode.CONTACT_PATCH && Math.abs(contactNormal.f_82480_) < 0.35) {
            bandMaxFrac = 0.72;
        }

        boolean useVerticalHitZones = motionSettings.useVerticalHitZones;
        // The vertical zone width eases from 0.18 to 0.34 of the band in LOWER_RING mode, or from
        // 0.20 to 0.38 in CONTACT_PATCH mode, as the vertical cone setting rises toward 5.
        double verticalZoneHalfSpanMultiplier = computeVerticalZoneHalfSpanMultiplier(
                verticalConeRange,
                mode == SingleImpactSplashMode.LOWER_RING ? 0.18 : 0.20,
                mode == SingleImpactSplashMode.LOWER_RING ? 0.34 : 0.38
        );
        AABB bb = getEntityBounds(target);
        double patchRadius = computeSurfacePatchRadius(
                bb,
                sizeProfile,
                mode == SingleImpactSplashMode.LOWER_RING ? 0.16 : 0.125,
                coneRange,
                0.026,
                0.23
        );
        double phase = MathUtil.randomBetween(random, 0.0, Math.PI * 2.0);

        if (force <= 1.0E-6) {
            return SingleImpactSprayBurst.still(
                    mode,
                    surfaceInset,
                    bandMinFrac,
                    bandMaxFrac,
                    contactNormal,
                    useVerticalHitZones,
                    verticalZoneHalfSpanMultiplier,
                    patchRadius,
                    phase
            );
        }

        // Worked numbers at force 3, cone 3 and vertical cone 2: baseSpeed = 0.051 × 3 = 0.153
        // before the size multiplier. coneAmount = 0.036 + 0.070 × 3 = 0.246. upwardKick = 0.037 ×
        // 3 × (0.20 + 0.44) ≈ 0.071.
        double baseSpeed = MathUtil.lerpClamped(
                SINGLE_IMPACT_SPEED_MIN,
                SINGLE_IMPACT_SPEED_MAX,
                BASE_SPRAY_RESPONSE_BLEND
        ) * force * sizeProfile.splashSpeedMultiplier;
        double coneAmount = SINGLE_IMPACT_CONE_BASE + SINGLE_IMPACT_CONE_PER_CONFIG * coneRange;
        double upwardKick = MathUtil.lerpClamped(
                SINGLE_IMPACT_UPWARD_MIN,
                SINGLE_IMPACT_UPWARD_MAX,
                BASE_SPRAY_RESPONSE_BLEND
        ) * force * (0.20 + verticalConeRange * 0.22);
        // Force is floored at 0.35 here, so weak hits still scatter vertically. At force 3 and
        // vertical cone 2 this gives 0.0045 × 2 × 3 × 1.25 ≈ 0.034.
        double verticalScatter = SINGLE_IMPACT_VERTICAL_SCATTER * verticalConeRange * Math.max(0.35, force) * 1.25;
        double swirlAmount = SINGLE_IMPACT_SWIRL * (0.90 + coneRange * 0.16);

        // In LOWER_RING mode the upward kick is at least 0.020 per unit of force.
        if (mode == SingleImpactSplashMode.LOWER_RING) {
            upwardKick = Math.max(upwardKick, 0.020 * force);
        }

        return new SingleImpactSprayBurst(
                true,
                mode,
                resolveSingleImpactCarryMotion(target, snapshot, force),
                surfaceInset,
                bandMinFrac,
                bandMaxFrac,
                contactNormal,
                useVerticalHitZones,
                verticalZoneHalfSpanMultiplier,
                patchRadius,
                baseSpeed,
                coneAmount,
                upwardKick,
                verticalScatter,
                swirlAmount,
                phase
        );
    }

    /**
     * True only when m_20096_() is false and the target is colliding horizontally, either now
     * through f_19862_ or in the last snapshot.
     */
    private static boolean isLikelyWallImpact(@Nonnull LivingEntity target, @Nullable ClientDamageSnapshot snapshot) {
        if (target.m_20096_()) {
            return false;
        }
        if (target.f_19862_) {
            return true;
        }
        return snapshot != null && snapshot.lastCollidedHorizontally;
    }

    /**
     * Picks a wall normal from the current horizontal motion. If that is absent it uses the
     * snapshot's last horizontal motion, and if that is also absent the body facing: f_20883_, or
     * m_146908_() when f_20883_ is exactly 0, converted to (-sin, 0, cos).
     */
    @Nullable
    private static Vec3 resolveWallImpactNormal(@Nonnull LivingEntity target, @Nullable ClientDamageSnapshot snapshot) {
        Vec3 horizontalMotion = MathUtil.normalizeOrNull(new Vec3(target.m_20184_().f_82479_, 0.0, target.m_20184_().f_82481_));
        if (horizontalMotion != null) {
            return horizontalMotion;
        }

        if (snapshot != null) {
            horizontalMotion = MathUtil.normalizeOrNull(new Vec3(snapshot.lastMotionX, 0.0, snapshot.lastMotionZ));
            if (horizontalMotion != null) {
                return horizontalMotion;
            }
        }

        // Falls back to the body facing direction.
        double yawRadians = Math.toRadians(target.f_20883_ != 0.0F ? target.f_20883_ : target.m_146908_());
        return MathUtil.normalizeOrNull(new Vec3(
                -Math.sin(yawRadians),
                0.0,
                Math.cos(yawRadians)
        ));
    }

    /**
     * Computes the horizontal carry for fall splashes from current horizontal motion, or from the
     * snapshot's when the current motion is near zero. The carry is 3.5% of that speed, capped at
     * 0.08, times force and 0.45. Example: speed 0.3 at force 3 gives 0.0105 × 3 × 0.45 ≈ 0.0142.
     */
    @Nonnull
    private static Vec3 resolveSingleImpactCarryMotion(@Nonnull LivingEntity target, @Nullable ClientDamageSnapshot snapshot, double force) {
        Vec3 motion = new Vec3(target.m_20184_().f_82479_, 0.0, target.m_20184_().f_82481_);
        if (motion.m_82556_() <= 1.0E-6 && snapshot != null) {
            motion = new Vec3(snapshot.lastMotionX, 0.0, snapshot.lastMotionZ);
        }

        Vec3 motionDirection = MathUtil.normalizeOrNull(motion);
        if (motionDirection == null) {
            return new Vec3(0.0, 0.0, 0.0);
        }

        double motionSpeed = Math.sqrt(motion.m_82556_());
        double carrySpeed = Math.min(SOURCE_MOTION_CARRY_MAX, motionSpeed * SOURCE_MOTION_CARRY) * force * 0.45;
        return motionDirection.m_82490_(carrySpeed);
    }

    /**
     * Each particle picks a vertical slice of the full height and a surface point on any face, as
     * weighted by sampleRandomSurfacePoint, then jitters onto a patch around it. Its outward
     * direction mixes the face normal with the direction from the box centre. That direction's
     * vertical part is cut to 45%, so the push stays mostly horizontal.
     */
    @Nonnull
    private static ParticleSpec createGeneralizedMovingParticle(
            @Nonnull AABB bb,
            @Nonnull GeneralizedSprayBurst spray,
            int particleIndex,
            int particleCount,
            @Nonnull RandomSource random
    ) {
        VerticalBandSlice band = resolveVerticalSurfaceBand(
                0.0,
                1.0,
                spray.useVerticalHitZones,
                spray.verticalZoneHalfSpanMul,
                random
        );
        SurfaceSample surface = sampleRandomSurfacePoint(
                bb,
                spray.surfaceInset,
                band.minFrac,
                band.maxFrac,
                random
        );
        TangentBasis basis = buildTangentBasis(surface.normal);
        double count = Math.max(1, particleCount);
        double ring = Math.sqrt((particleIndex + 0.5) / count);
        double angle = spray.phase + particleIndex * GOLDEN_ANGLE + MathUtil.randomSigned(random) * 0.55;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double patchRadius = spray.patchRadius
                * (0.16 + 0.84 * ring)
                * MathUtil.lerpClamped(0.80, 1.22, random.m_188500_());
        Vec3 diskOffset = basis.tangentA.m_82490_(cos * patchRadius).m_82549_(basis.tangentB.m_82490_(sin * patchRadius));
        Vec3 spawnPosition = MathUtil.clampInside(surface.point.m_82549_(diskOffset), bb, SPAWN_INSIDE_EPS);

        if (!spray.hasMotion) {
            return new ParticleSpec(spawnPosition.f_82479_, spawnPosition.f_82480_, spawnPosition.f_82481_, 0.0, 0.0, 0.0);
        }

        Vec3 localRadial = MathUtil.normalizeOrNull(diskOffset);
        Vec3 center = getBoxCenter(bb);
        Vec3 shellOut = MathUtil.normalizeOrNull(new Vec3(
                spawnPosition.f_82479_ - center.f_82479_,
                (spawnPosition.f_82480_ - center.f_82480_) * 0.45,
                spawnPosition.f_82481_ - center.f_82481_
        ));
        Vec3 baseDirection = surface.normal;
        if (shellOut != null) {
            baseDirection = MathUtil.normalizeOrFallback(
                    baseDirection.m_82490_(0.64).m_82549_(shellOut.m_82490_(0.36)),
                    baseDirection,
                    NORTH
            );
        }
        if (localRadial != null) {
            baseDirection = MathUtil.normalizeOrFallback(
                    baseDirection.m_82490_(0.80).m_82549_(localRadial.m_82490_(0.20 + 0.16 * ring)),
                    baseDirection,
                    NORTH
            );
        }

        Vec3 fan = basis.tangentA.m_82490_(cos).m_82549_(basis.tangentB.m_82490_(sin));
        Vec3 curl = basis.tangentA.m_82490_(-sin).m_82549_(basis.tangentB.m_82490_(cos));
        double spread = spray.coneAmount * (0.18 + 0.82 * ring) * MathUtil.lerpClamped(0.76, 1.28, random.m_188500_());
        double upward = spray.upwardKick * MathUtil.lerpClamped(0.58, 1.18, random.m_188500_())
                + MathUtil.randomSigned(random) * spray.verticalScatter;
        Vec3 travelDirection = MathUtil.normalizeOrFallback(
                baseDirection.m_82549_(fan.m_82490_(spread)).m_82549_(UP.m_82490_(upward)),
                baseDirection,
                NORTH
        );

        // pulse lies between 0.88 and 1.08, and speed shrinks toward 84% at the rim with a jitter
        // between 0.80 and 1.22. The radial push is 8% of speed, compared with 10% in the
        // single-impact splash.
        double pulse = 0.88 + 0.20 * (0.5 + 0.5 * Math.sin(angle * 1.47 + spray.phase));
        double speed = spray.baseSpeed * (1.08 - 0.24 * ring) * pulse * MathUtil.lerpClamped(0.80, 1.22, random.m_188500_());
        Vec3 velocity = travelDirection.m_82490_(speed);
        velocity = velocity.m_82549_(curl.m_82490_(speed * spray.swirlAmount * (0.30 + 0.70 * random.m_188500_())));
        if (localRadial != null) {
            velocity = velocity.m_82549_(localRadial.m_82490_(speed * 0.08 * MathUtil.lerpClamped(0.20, 1.0, random.m_188500_())));
        }
        velocity = velocity.m_82549_(spray.carryMotion.m_82490_(MathUtil.lerpClamped(0.60, 1.0, random.m_188500_())));

        return new ParticleSpec(
                spawnPosition.f_82479_,
                spawnPosition.f_82480_,
                spawnPosition.f_82481_,
                velocity.f_82479_,
                velocity.f_82480_,
                velocity.f_82481_
        );
    }

    /**
     * Uses the passive ranges: baseSpeed = 0.026 × force × size multiplier, coneAmount = 0.030 +
     * 0.045 × cone, and upwardKick = 0.018 × force × (0.12 + 0.16 × vertical cone). At force 3,
     * cone 3 and vertical cone 2 these give 0.078, 0.165 and about 0.024. A force at or below
     * 1.0E-6 gives a still burst.
     */
    @Nonnull
    private static GeneralizedSprayBurst buildGeneralizedSplashBurst(
            @Nonnull LivingEntity target,
            @Nonnull BloodHitScaling.SizeProfile sizeProfile,
            @Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage,
            @Nonnull HitDamageContext hitDamage,
            float postHealthForScaling,
            boolean finalHit,
            @Nonnull RandomSource random
    ) {
        SprayMotionSettings motionSettings = resolveSprayMotionSettings(
                sprayDamage,
                postHealthForScaling,
                hitDamage.maxHealth,
                finalHit
        );
        double force = motionSettings.force;
        double coneRange = motionSettings.coneRange;
        double verticalConeRange = motionSettings.verticalConeRange;
        double surfaceInset = DEFAULT_GENERALIZED_SURFACE_INSET;
        boolean useVerticalHitZones = motionSettings.useVerticalHitZones;
        double verticalZoneHalfSpanMultiplier = computeVerticalZoneHalfSpanMultiplier(verticalConeRange, 0.18, 0.32);
        AABB bb = getEntityBounds(target);
        double patchRadius = computeSurfacePatchRadius(
                bb,
                sizeProfile,
                0.145,
                coneRange,
                0.028,
                0.250
        );
        double phase = MathUtil.randomBetween(random, 0.0, Math.PI * 2.0);

        if (force <= 1.0E-6) {
            return GeneralizedSprayBurst.still(
                    surfaceInset,
                    useVerticalHitZones,
                    verticalZoneHalfSpanMultiplier,
                    patchRadius,
                    phase
            );
        }

        double baseSpeed = MathUtil.lerpClamped(PASSIVE_SPEED_MIN, PASSIVE_SPEED_MAX, BASE_SPRAY_RESPONSE_BLEND)
                * force
                * sizeProfile.splashSpeedMultiplier;
        double coneAmount = PASSIVE_CONE_BASE + PASSIVE_CONE_PER_CONFIG * coneRange;
        double upwardKick = MathUtil.lerpClamped(PASSIVE_UPWARD_MIN, PASSIVE_UPWARD_MAX, BASE_SPRAY_RESPONSE_BLEND)
                * force
                * (0.12 + verticalConeRange * 0.16);
        // At force 3 and vertical cone 2 this is (0.0044 + 0.0112) × 3 ≈ 0.047.
        double verticalScatter = (0.0044 + 0.005600000000000001 * verticalConeRange) * Math.max(0.35, force);
        double swirlAmount = PASSIVE_SWIRL * (0.90 + coneRange * 0.15);

        return new GeneralizedSprayBurst(
                true,
                resolveGeneralizedCarryMotion(target, force),
                surfaceInset,
                useVerticalHitZones,
                verticalZoneHalfSpanMultiplier,
                patchRadius,
                baseSpeed,
                coneAmount,
                upwardKick,
                verticalScatter,
                swirlAmount,
                phase
        );
    }

    /**
     * Unlike the fall-splash carry, this keeps the vertical part of the motion and scales by 0.55.
     * Example: speed 0.2 at force 3 gives min(0.08, 0.007) × 3 × 0.55 ≈ 0.0116.
     */
    @Nonnull
    private static Vec3 resolveGeneralizedCarryMotion(@Nonnull LivingEntity target, double force) {
        Vec3 motion = getEntityMotion(target);
        Vec3 motionDirection = MathUtil.normalizeOrNull(motion);
        if (motionDirection == null) {
            return new Vec3(0.0, 0.0, 0.0);
        }

        double motionSpeed = Math.sqrt(motion.m_82556_());
        double carrySpeed = Math.min(SOURCE_MOTION_CARRY_MAX, motionSpeed * SOURCE_MOTION_CARRY) * force * 0.55;
        return motionDirection.m_82490_(carrySpeed);
    }

    // Picks a face weighted by its area within the band; top and bottom weights depend on the band's height.
    @Nonnull
    private static SurfaceSample sampleRandomSurfacePoint(
            @Nonnull AABB bb,
            double surfaceInset,
            double bandMinFraction,
            double bandMaxFraction,
            @Nonnull RandomSource random
    ) {
        double width = Math.max(0.15, bb.f_82291_ - bb.f_82288_);
        double height = Math.max(0.15, bb.f_82292_ - bb.f_82289_);
        double depth = Math.max(0.15, bb.f_82293_ - bb.f_82290_);
        double yMin = bb.f_82289_ + height * MathUtil.clamp01(bandMinFraction);
        double yMax = bb.f_82289_ + height * MathUtil.clamp01(bandMaxFraction);
        // An empty or inverted band is widened upward by at least 0.04 or 10% of the height,
        // without passing the top of the box.
        if (yMax <= yMin) {
            yMax = Math.min(bb.f_82292_, yMin + Math.max(0.04, height * 0.10));
        }
        double bandHeight = Math.max(0.04, yMax - yMin);
        double sideYZArea = bandHeight * depth;
        double sideXYArea = bandHeight * width;
        double centerFraction = MathUtil.clamp01((bandMinFraction + bandMaxFraction) * 0.5);
        // Top and bottom weights depend on where the band sits. A centred band (0.5) gives each
        // 0.61 of the footprint. A band at 0.7–1.0 (centre 0.85) gives the top 0.883 and the
        // bottom 0.337, so upper slices favour the top face.
        double topArea = width * depth * (0.22 + 0.78 * centerFraction);
        double bottomArea = width * depth * (0.22 + 0.78 * (1.0 - centerFraction));
        double selectedArea = random.m_188500_() * (2.0 * sideYZArea + 2.0 * sideXYArea + topArea + bottomArea);

        // Subtracting the weights in a fixed order walks the cumulative distribution: west, east,
        // bottom and top, then the remainder split between south and north.
        if ((selectedArea -= sideYZArea) < 0.0) {
            return sampleWestFacePoint(bb, yMin, yMax, surfaceInset, random);
        }
        if ((selectedArea -= sideYZArea) < 0.0) {
            return sampleEastFacePoint(bb, yMin, yMax, surfaceInset, random);
        }
        if ((selectedArea -= bottomArea) < 0.0) {
            return sampleBottomFacePoint(bb, surfaceInset, random);
        }
        if ((selectedArea -= topArea) < 0.0) {
            return sampleTopFacePoint(bb, surfaceInset, random);
        }
        if (selectedArea < sideXYArea) {
            return sampleSouthFacePoint(bb, yMin, yMax, surfaceInset, random);
        }
        return sampleNorthFacePoint(bb, yMin, yMax, surfaceInset, random);
    }

    /**
     * Narrows a base band to a slice around a random hit zone, but only when vertical hit zones
     * are on and the band is wider than 0.10. The slice centre is the zone's centre, jittered by
     * ±10% of the span. Its half-width is the multiplier jittered between 0.85 and 1.15, clamped
     * to [0.12, 0.45] of the span. Example: band 0–1, middle zone, multiplier 0.18 gives a
     * half-width of 0.153 to 0.207, centred between 0.4 and 0.6.
     */
    @Nonnull
    private static VerticalBandSlice resolveVerticalSurfaceBand(
            double baseMinFraction,
            double baseMaxFraction,
            boolean useVerticalHitZones,
            double zoneHalfSpanMultiplier,
            @Nonnull RandomSource random
    ) {
        double min = MathUtil.clamp01(Math.min(baseMinFraction, baseMaxFraction));
        double max = MathUtil.clamp(Math.max(baseMinFraction, baseMaxFraction), min, 1.0);

        if (!useVerticalHitZones || (max - min) <= 0.10) {
            return new VerticalBandSlice(min, max);
        }

        double span = max - min;
        byte band = sampleRandomHitYBand(random);
        double center = min + span * getHitYBandCenterFraction(band);
        center += span * MathUtil.randomSigned(random) * 0.10;
        center = MathUtil.clamp(center, min, max);

        double half = span * MathUtil.clamp(
                zoneHalfSpanMultiplier * MathUtil.lerpClamped(0.85, 1.15, random.m_188500_()),
                0.12,
                0.45
        );
        // A slice as wide as the band would change nothing, so the whole band is returned.
        if (half * 2.0 >= span) {
            return new VerticalBandSlice(min, max);
        }

        double sliceMin = MathUtil.clamp(center - half, min, max);
        double sliceMax = MathUtil.clamp(center + half, sliceMin, max);
        // Clamping at the band edges can shrink the slice. In that case it is regrown around the
        // centre to at least max(0.05, 22% of the span), and never beyond the span.
        double minSliceSpan = Math.min(span, Math.max(0.05, span * 0.22));
        if (sliceMax - sliceMin < minSliceSpan) {
            double adjustHalf = minSliceSpan * 0.5;
            sliceMin = MathUtil.clamp(center - adjustHalf, min, max);
            sliceMax = MathUtil.clamp(center + adjustHalf, sliceMin, max);
        }

        return new VerticalBandSlice(sliceMin, sliceMax);
    }

    /**
     * Chooses the low, middle and high zones with probabilities 0.30, 0.40 and 0.30.
     */
    private static byte sampleRandomHitYBand(@Nonnull RandomSource random) {
        double selectedBand = random.m_188500_();
        if (selectedBand < 0.30) {
            return 0;
        }
        if (selectedBand < 0.70) {
            return 1;
        }
        return 2;
    }

    /**
     * Scales the vertical cone setting to [0, 1] against MOTION_SETTING_MAX, eases it with
     * smoothstep01, and uses the result to interpolate between the base and max multipliers.
     */
    private static double computeVerticalZoneHalfSpanMultiplier(
            double verticalConeRange,
            double baseMultiplier,
            double maxMultiplier
    ) {
        double normalized = MathUtil.clamp01(verticalConeRange / MOTION_SETTING_MAX);
        return MathUtil.lerpClamped(baseMultiplier, maxMultiplier, MathUtil.smoothstep01(normalized));
    }

    /**
     * Derives the patch radius from the smallest box side (at least 0.15), the caller's base
     * multiplier, the size profile's splashRadiusMultiplier and a factor of 0.90–1.20 from the
     * cone setting, then clamps it to the caller's range. Example: smallest side 0.6, base 0.145,
     * radius multiplier 1 and cone 3 give 0.6 × 0.145 × 1.08 ≈ 0.094.
     */
    private static double computeSurfacePatchRadius(
            @Nonnull AABB bb,
            @Nonnull BloodHitScaling.SizeProfile sizeProfile,
            double baseMultiplier,
            double coneRange,
            double minRadius,
            double maxRadius
    ) {
        double width = Math.max(0.15, bb.f_82291_ - bb.f_82288_);
        double height = Math.max(0.15, bb.f_82292_ - bb.f_82289_);
        double depth = Math.max(0.15, bb.f_82293_ - bb.f_82290_);
        double minSide = Math.min(height, Math.min(width, depth));
        double coneNormalized = MathUtil.clamp01(coneRange / MOTION_SETTING_MAX);
        double radius = minSide
                * baseMultiplier
                * sizeProfile.splashRadiusMultiplier
                * MathUtil.lerpClamped(0.90, 1.20, coneNormalized);
        return MathUtil.clamp(radius, minRadius, maxRadius);
    }

    /**
     * Samples only the four side faces, each weighted by its area inside the band. The 0.0001
     * floors keep the total weight above zero.
     */
    @Nonnull
    private static SurfaceSample sampleLowerBandSurfacePoint(
            @Nonnull AABB bb,
            double bandMinFrac,
            double bandMaxFrac,
            double surfaceInset,
            @Nonnull RandomSource rand
    ) {
        double height = Math.max(0.15, bb.f_82292_ - bb.f_82289_);
        double depth = Math.max(0.15, bb.f_82293_ - bb.f_82290_);
        double width = Math.max(0.15, bb.f_82291_ - bb.f_82288_);
        double yMin = bb.f_82289_ + height * MathUtil.clamp01(bandMinFrac);
        double yMax = bb.f_82289_ + height * MathUtil.clamp01(bandMaxFrac);

        if (yMax <= yMin) {
            yMax = Math.min(bb.f_82292_, yMin + Math.max(0.04, height * 0.10));
        }

        double yzArea = Math.max(0.0001, (yMax - yMin) * depth);
        double xzArea = Math.max(0.0001, (yMax - yMin) * width);
        double pick = rand.m_188500_() * (2.0 * yzArea + 2.0 * xzArea);

        if ((pick -= yzArea) < 0.0) {
            return sampleWestFacePoint(bb, yMin, yMax, surfaceInset, rand);
        }
        if ((pick -= yzArea) < 0.0) {
            return sampleEastFacePoint(bb, yMin, yMax, surfaceInset, rand);
        }
        if (pick < xzArea) {
            return sampleSouthFacePoint(bb, yMin, yMax, surfaceInset, rand);
        }
        return sampleNorthFacePoint(bb, yMin, yMax, surfaceInset, rand);
    }

    // Picks a face with probability proportional to how much the contact normal points along it.
    @Nonnull
    private static SurfaceSample sampleDirectionalSurfacePoint(
            @Nonnull AABB bb,
            @Nullable Vec3 contactNormal,
            double bandMinFrac,
            double bandMaxFrac,
            double surfaceInset,
            @Nonnull RandomSource rand
    ) {
        Vec3 normal = MathUtil.normalizeOrFallback(contactNormal, UP, NORTH);
        double eastWeight = Math.max(0.0, normal.f_82479_);
        double westWeight = Math.max(0.0, -normal.f_82479_);
        double upWeight = Math.max(0.0, normal.f_82480_);
        double downWeight = Math.max(0.0, -normal.f_82480_);
        double northWeight = Math.max(0.0, normal.f_82481_);
        double southWeight = Math.max(0.0, -normal.f_82481_);
        double total = eastWeight + westWeight + upWeight + downWeight + northWeight + southWeight;
        // Only a zero normal has no positive component on any axis, and it is sent to the
        // lower-band sampler instead.
        if (total <= 1.0E-6) {
            return sampleLowerBandSurfacePoint(bb, bandMinFrac, bandMaxFrac, surfaceInset, rand);
        }

        double height = Math.max(0.15, bb.f_82292_ - bb.f_82289_);
        double yMin = bb.f_82289_ + height * MathUtil.clamp01(bandMinFrac);
        double yMax = bb.f_82289_ + height * MathUtil.clamp01(bandMaxFrac);
        if (yMax <= yMin) {
            yMax = Math.min(bb.f_82292_, yMin + Math.max(0.04, height * 0.10));
        }

        // Example: normal (0.6, 0, 0.8) gives an east weight of 0.6 and a north weight of 0.8. The
        // east face is then chosen 43% of the time and the north face 57%. Top and bottom picks
        // ignore the band.
        double pick = rand.m_188500_() * total;
        if ((pick -= westWeight) < 0.0) {
            return sampleWestFacePoint(bb, yMin, yMax, surfaceInset, rand);
        }
        if ((pick -= eastWeight) < 0.0) {
            return sampleEastFacePoint(bb, yMin, yMax, surfaceInset, rand);
        }
        if ((pick -= downWeight) < 0.0) {
            return sampleBottomFacePoint(bb, surfaceInset, rand);
        }
        if ((pick -= upWeight) < 0.0) {
            return sampleTopFacePoint(bb, surfaceInset, rand);
        }
        if (pick < southWeight) {
            return sampleSouthFacePoint(bb, yMin, yMax, surfaceInset, rand);
        }
        return sampleNorthFacePoint(bb, yMin, yMax, surfaceInset, rand);
    }

    /**
     * Each face sampler pins one coordinate to its face, moved inward by the inset, and draws the
     * other two at random. Side faces draw y from the band; the top and bottom faces ignore it.
     * The point is clamped into the box and paired with the face's axis normal.
     */
    @Nonnull
    private static SurfaceSample sampleWestFacePoint(@Nonnull AABB bb, double yMin, double yMax, double surfaceInset, @Nonnull RandomSource rand) {
        return new SurfaceSample(MathUtil.clampInside(
                new Vec3(
                        resolveSurfaceCoordinate(bb.f_82288_, bb.f_82291_, surfaceInset, false),
                        MathUtil.randomBetween(rand, yMin, yMax),
                        randomSurfaceAxisCoordinate(bb.f_82290_, bb.f_82293_, surfaceInset, rand)
                ),
                bb,
                SPAWN_INSIDE_EPS
        ), WEST);
    }

    @Nonnull
    private static SurfaceSample sampleEastFacePoint(@Nonnull AABB bb, double yMin, double yMax, double surfaceInset, @Nonnull RandomSource rand) {
        return new SurfaceSample(MathUtil.clampInside(
                new Vec3(
                        resolveSurfaceCoordinate(bb.f_82288_, bb.f_82291_, surfaceInset, true),
                        MathUtil.randomBetween(rand, yMin, yMax),
                        randomSurfaceAxisCoordinate(bb.f_82290_, bb.f_82293_, surfaceInset, rand)
                ),
                bb,
                SPAWN_INSIDE_EPS
        ), EAST);
    }

    @Nonnull
    private static SurfaceSample sampleSouthFacePoint(@Nonnull AABB bb, double yMin, double yMax, double surfaceInset, @Nonnull RandomSource rand) {
        return new SurfaceSample(MathUtil.clampInside(
                new Vec3(
                        randomSurfaceAxisCoordinate(bb.f_82288_, bb.f_82291_, surfaceInset, rand),
                        MathUtil.randomBetween(rand, yMin, yMax),
                        resolveSurfaceCoordinate(bb.f_82290_, bb.f_82293_, surfaceInset, false)
                ),
                bb,
                SPAWN_INSIDE_EPS
        ), SOUTH);
    }

    @Nonnull
    private static SurfaceSample sampleNorthFacePoint(@Nonnull AABB bb, double yMin, double yMax, double surfaceInset, @Nonnull RandomSource rand) {
        return new SurfaceSample(MathUtil.clampInside(
                new Vec3(
                        randomSurfaceAxisCoordinate(bb.f_82288_, bb.f_82291_, surfaceInset, rand),
                        MathUtil.randomBetween(rand, yMin, yMax),
                        resolveSurfaceCoordinate(bb.f_82290_, bb.f_82293_, surfaceInset, true)
                ),
                bb,
                SPAWN_INSIDE_EPS
        ), NORTH);
    }

    @Nonnull
    private static SurfaceSample sampleTopFacePoint(@Nonnull AABB bb, double surfaceInset, @Nonnull RandomSource rand) {
        return new SurfaceSample(MathUtil.clampInside(
                new Vec3(
                        randomSurfaceAxisCoordinate(bb.f_82288_, bb.f_82291_, surfaceInset, rand),
                        resolveSurfaceCoordinate(bb.f_82289_, bb.f_82292_, surfaceInset, true),
                        randomSurfaceAxisCoordinate(bb.f_82290_, bb.f_82293_, surfaceInset, rand)
                ),
                bb,
                SPAWN_INSIDE_EPS
        ), UP);
    }

    @Nonnull
    private static SurfaceSample sampleBottomFacePoint(@Nonnull AABB bb, double surfaceInset, @Nonnull RandomSource rand) {
        return new SurfaceSample(MathUtil.clampInside(
                new Vec3(
                        randomSurfaceAxisCoordinate(bb.f_82288_, bb.f_82291_, surfaceInset, rand),
                        resolveSurfaceCoordinate(bb.f_82289_, bb.f_82292_, surfaceInset, false),
                        randomSurfaceAxisCoordinate(bb.f_82290_, bb.f_82293_, surfaceInset, rand)
                ),
                bb,
                SPAWN_INSIDE_EPS
        ), DOWN);
    }

    /**
     * The inset is capped at half the extent minus SPAWN_INSIDE_EPS, so the range stays non-empty,
     * and a zero-width axis returns its midpoint. Example: an extent of 0.03 caps a 0.02 inset to
     * 0.014, leaving a range of 0.002.
     */
    private static double randomSurfaceAxisCoordinate(double min, double max, double surfaceInset, @Nonnull RandomSource rand) {
        double safeInset = Math.max(0.0, Math.min(surfaceInset, (max - min) * 0.5 - SPAWN_INSIDE_EPS));
        double low = min + safeInset;
        double high = max - safeInset;
        if (high <= low) {
            return (min + max) * 0.5;
        }
        return MathUtil.randomBetween(rand, low, high);
    }

    /**
     * Returns the face coordinate using the same capped inset: on the max side for a positive
     * face, on the min side otherwise.
     */
    private static double resolveSurfaceCoordinate(double min, double max, double surfaceInset, boolean positiveFace) {
        double safeInset = Math.max(0.0, Math.min(surfaceInset, (max - min) * 0.5 - SPAWN_INSIDE_EPS));
        return positiveFace ? max - safeInset : min + safeInset;
    }

    /**
     * Describes a directional spray from one wound point. Force and cone ranges come from config,
     * damage and health. The direction comes from the source, or from a random fallback, and is
     * softened vertically, with a tangent basis built for the disk. A still burst is returned when
     * there is neither force nor a known vertical hit zone. A zone without force keeps a wound
     * point with hasMotion false, so particles sit on the disk.
     */
    @Nonnull
    private static SprayBurst buildSprayBurst(
            @Nonnull LivingEntity target,
            @Nonnull AABB bb,
            @Nonnull BloodHitScaling.SizeProfile sizeProfile,
            @Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage,
            boolean impactLike,
            @Nonnull BloodDamageKind damageKind,
            @Nonnull HitDamageContext hitDamage,
            float postHealthForScaling,
            boolean finalHit,
            @Nullable DirectionalContext directional,
            @Nonnull RandomSource rand
    ) {
        SprayMotionSettings motionSettings = resolveSprayMotionSettings(
                sprayDamage,
                postHealthForScaling,
                hitDamage.maxHealth,
                finalHit
        );
        double force = motionSettings.force;
        // Without a directional context the band is -1, which counts as unknown.
        byte hitYBand = directional != null ? directional.hitYBand : (byte) -1;
        boolean hasVerticalHitZone = motionSettings.useVerticalHitZones && isKnownHitYBand(hitYBand);

        if (force <= 1.0E-6 && !hasVerticalHitZone) {
            return SprayBurst.still();
        }

        Vec3 center = getBoxCenter(bb);
        Vec3 rawDirection = resolveSprayDirection(target, center, directional, damageKind, rand);
        Vec3 direction = softenVertical(rawDirection);
        TangentBasis basis = buildTangentBasis(direction);

        boolean hasDirectionalSource = directional != null;

        // With a known source the wound sits on the side facing the attacker, otherwise on the spray side.
        double surfaceRadius = getBoxSurfaceRadius(bb, direction);
        Vec3 woundPoint = hasDirectionalSource
                ? center.m_82546_(direction.m_82490_(surfaceRadius * 0.96))
                : center.m_82549_(direction.m_82490_(surfaceRadius * 0.72));
        woundPoint = MathUtil.clampInside(woundPoint, bb, SPAWN_INSIDE_EPS);
        // A known hit band moves only the wound point's height, to the band centre. For a box 1.8
        // tall, band 2 places it 1.5 above the bottom.
        if (hasVerticalHitZone) {
            woundPoint = applyHitYBandToWoundPoint(woundPoint, bb, hitYBand);
        }

        double woundDiskRadius = computeWoundDiskRadius(bb, sizeProfile, impactLike);

        double coneCfg = motionSettings.coneRange;
        double yConeCfg = motionSettings.verticalConeRange;

        // Worked numbers for an impact-like hit at force 3, cone 3 and vertical cone 2: baseSpeed
        // 0.07 × 3 = 0.21 before the size multiplier, coneAmount 0.050 + 0.285 = 0.335, upwardKick
        // 0.0475 × 3 × 0.75 ≈ 0.107, verticalScatter 0.0065 × 2 × 3 = 0.039, and swirlAmount 0.105
        // × 1.15 ≈ 0.121.
        double speedMin = impactLike ? IMPACT_SPEED_MIN : PASSIVE_SPEED_MIN;
        double speedMax = impactLike ? IMPACT_SPEED_MAX : PASSIVE_SPEED_MAX;
        double baseSpeed = MathUtil.lerpClamped(
                speedMin,
                speedMax,
                BASE_SPRAY_RESPONSE_BLEND
        ) * force * sizeProfile.splashSpeedMultiplier;
        double coneAmount = impactLike
                ? IMPACT_CONE_BASE + IMPACT_CONE_PER_CONFIG * coneCfg
                : PASSIVE_CONE_BASE + PASSIVE_CONE_PER_CONFIG * coneCfg;
        double upwardMin = impactLike ? IMPACT_UPWARD_MIN : PASSIVE_UPWARD_MIN;
        double upwardMax = impactLike ? IMPACT_UPWARD_MAX : PASSIVE_UPWARD_MAX;
        double upwardKick = MathUtil.lerpClamped(upwardMin, upwardMax, BASE_SPRAY_RESPONSE_BLEND)
                * force
                * (0.25 + yConeCfg * 0.25);
        double verticalScatter = (impactLike ? 0.0065 : 0.0030) * yConeCfg * force;
        double swirlAmount = (impactLike ? IMPACT_SWIRL : PASSIVE_SWIRL) * (0.70 + coneCfg * 0.15);

        Vec3 carryMotion = resolveCarryMotion(directional, force, impactLike);

        // hasWoundPoint is true for every burst built here. hasMotion is false only when force is
        // at most 1.0E-6, the case in which a known hit zone alone kept the burst.
        return new SprayBurst(
                true,
                force > 1.0E-6,
                woundPoint,
                direction,
                basis.tangentA,
                basis.tangentB,
                carryMotion,
                woundDiskRadius,
                coneAmount,
                baseSpeed,
                upwardKick,
                verticalScatter,
                swirlAmount,
                MathUtil.randomBetween(rand, 0.0, Math.PI * 2.0)
        );
    }

    /**
     * The disk radius is 10.5% of the smallest side for impact-like hits and 13.5% otherwise,
     * scaled by 0.80, 1.00 or 1.22 for size and clamped to [0.025, 0.18]. Example: smallest side
     * 0.6, MEDIUM, impact-like gives 0.063.
     */
    private static double computeWoundDiskRadius(@Nonnull AABB bb, @Nonnull BloodHitScaling.SizeProfile sizeProfile, boolean impactLike) {
        double width = Math.max(0.15, bb.f_82291_ - bb.f_82288_);
        double height = Math.max(0.15, bb.f_82292_ - bb.f_82289_);
        double depth = Math.max(0.15, bb.f_82293_ - bb.f_82290_);
        double minSide = Math.min(height, Math.min(width, depth));

        double sizeDiskMultiplier = switch (sizeProfile) {
            case SMALL -> 0.80D;
            case MEDIUM -> 1.00D;
            case LARGE -> 1.22D;
        };

        return MathUtil.clamp(
                minSide * (impactLike ? 0.105 : 0.135) * sizeDiskMultiplier,
                WOUND_DISK_MIN,
                WOUND_DISK_MAX
        );
    }

    /**
     * Builds the direction of a local player's swing. The source is the player's position with
     * m_20188_() as its height. The hit band comes from casting the player's look vector into the
     * target box. The stored look points from the source to the box centre, or is the player's
     * look when those two points coincide.
     */
    @Nullable
    private static DirectionalContext createAttackDirectionalContext(@Nonnull Player player, @Nonnull LivingEntity target) {
        Vec3 sourcePos = new Vec3(player.m_20185_(), player.m_20188_(), player.m_20189_());
        AABB bb = getEntityBounds(target);
        Vec3 targetCenter = getBoxCenter(bb);
        Vec3 playerLook = MathUtil.normalizeOrNull(player.m_20154_());
        byte hitYBand = resolveVerticalHitYBand(bb, sourcePos, playerLook);
        Vec3 look = MathUtil.normalizeOrNull(targetCenter.m_82546_(sourcePos));
        if (look == null) {
            look = playerLook;
        }
        return createDirectionalContext(sourcePos, look, getEntityMotion(player), hitYBand);
    }

    /**
     * Returns null when the look direction is missing or has no length. Missing motion becomes the
     * zero vector, so later code reads sourceMotion without a null check.
     */
    @Nullable
    private static DirectionalContext createDirectionalContext(
            @Nullable Vec3 sourcePos,
            @Nullable Vec3 sourceLookDir,
            @Nullable Vec3 sourceMotion,
            byte hitYBand
    ) {
        Vec3 look = MathUtil.normalizeOrNull(sourceLookDir);
        if (look == null) {
            return null;
        }

        Vec3 motion = sourceMotion != null ? sourceMotion : new Vec3(0.0, 0.0, 0.0);
        return new DirectionalContext(sourcePos, look, motion, hitYBand);
    }

    /**
     * With a directional context, the look direction is used, flipped when its m_82526_ with the
     * source-to-target direction is below -0.15, so the spray still travels through the target.
     * Without a context, a random horizontal heading is chosen with a vertical component between
     * -0.08 and 0.18 (fixed at 0.28 for FALL). It is biased 35% against the target's horizontal
     * motion when that motion's m_82556_() exceeds 0.006.
     */
    @Nonnull
    private static Vec3 resolveSprayDirection(
            @Nonnull LivingEntity target,
            @Nonnull Vec3 targetCenter,
            @Nullable DirectionalContext directional,
            @Nonnull BloodDamageKind damageKind,
            @Nonnull RandomSource rand
    ) {
        if (directional != null) {
            Vec3 look = directional.sourceLookDir;
            if (directional.sourcePos != null) {
                Vec3 sourceToTarget = MathUtil.normalizeOrNull(targetCenter.m_82546_(directional.sourcePos));
                if (sourceToTarget != null && look.m_82526_(sourceToTarget) < -0.15) {
                    look = look.m_82490_(-1.0);
                }
            }

            return look;
        }

        Vec3 motion = getEntityMotion(target);
        Vec3 horizontalMotion = MathUtil.normalizeOrNull(new Vec3(motion.f_82479_, 0.0, motion.f_82481_));
        double angle = MathUtil.randomBetween(rand, 0.0, Math.PI * 2.0);
        double y = (damageKind == BloodDamageKind.FALL) ? 0.28 : MathUtil.randomBetween(rand, -0.08, 0.18);
        Vec3 radial = MathUtil.normalizeOrFallback(
                new Vec3(Math.cos(angle), y, Math.sin(angle)),
                NORTH,
                NORTH
        );

        if (horizontalMotion != null && motion.m_82556_() > 0.006) {
            return MathUtil.normalizeOrFallback(
                    radial.m_82490_(0.65).m_82549_(horizontalMotion.m_82490_(-0.35)),
                    radial,
                    NORTH
            );
        }

        return radial;
    }

    /**
     * Scales y to 55% before renormalizing: (0.6, 0.8, 0) becomes about (0.81, 0.59, 0). If the
     * result has no length, the direction is returned unchanged.
     */
    @Nonnull
    private static Vec3 softenVertical(@Nonnull Vec3 direction) {
        Vec3 softened = MathUtil.normalizeOrNull(new Vec3(direction.f_82479_, direction.f_82480_ * 0.55, direction.f_82481_));
        return softened != null ? softened : direction;
    }

    /**
     * Carries attacker motion into the spray at 3.5% of its speed, capped at 0.08, times force,
     * and times a further 0.35 for non-impact hits. The result is zero without a context or with
     * negligible motion.
     */
    @Nonnull
    private static Vec3 resolveCarryMotion(@Nullable DirectionalContext directional, double force, boolean impactLike) {
        if (directional == null || directional.sourceMotion.m_82556_() <= 1.0E-6) {
            return new Vec3(0.0, 0.0, 0.0);
        }

        Vec3 motionDir = MathUtil.normalizeOrNull(directional.sourceMotion);
        if (motionDir == null) {
            return new Vec3(0.0, 0.0, 0.0);
        }

        double motionSpeed = Math.sqrt(directional.sourceMotion.m_82556_());
        double carrySpeed = Math.min(SOURCE_MOTION_CARRY_MAX, motionSpeed * SOURCE_MOTION_CARRY)
                * force
                * (impactLike ? 1.0 : 0.35);

        return motionDir.m_82490_(carrySpeed);
    }

    /**
     * tangentA comes from direction.m_82537_(UP), or from m_82537_ with EAST when that normalizes
     * to null, or is NORTH as a last resort. tangentB comes from direction.m_82537_(tangentA), or
     * is UP. Every spray model lays out its disks and fans with this pair.
     */
    @Nonnull
    private static TangentBasis buildTangentBasis(@Nonnull Vec3 direction) {
        Vec3 tangentA = MathUtil.normalizeOrNull(direction.m_82537_(UP));
        if (tangentA == null) {
            tangentA = MathUtil.normalizeOrNull(direction.m_82537_(EAST));
        }
        if (tangentA == null) {
            tangentA = NORTH;
        }

        Vec3 tangentB = MathUtil.normalizeOrNull(direction.m_82537_(tangentA));
        if (tangentB == null) {
            tangentB = UP;
        }

        return new TangentBasis(tangentA, tangentB);
    }

    // Distance from the box center to its surface along the given direction.
    private static double getBoxSurfaceRadius(@Nonnull AABB bb, @Nonnull Vec3 direction) {
        // Example: half-extents 0.3, 0.9 and 0.3 with direction (0.6, 0, 0.8) give min(0.3/0.6,
        // 0.3/0.8) = 0.375, the distance to the max-Z face; along (1, 0, 0) the distance is 0.3.
        // Half-extents are floored at 0.0001.
        double halfX = Math.max(0.0001, (bb.f_82291_ - bb.f_82288_) * 0.5);
        double halfY = Math.max(0.0001, (bb.f_82292_ - bb.f_82289_) * 0.5);
        double halfZ = Math.max(0.0001, (bb.f_82293_ - bb.f_82290_) * 0.5);

        double radius = Double.POSITIVE_INFINITY;

        if (Math.abs(direction.f_82479_) > 1.0E-6) {
            radius = Math.min(radius, halfX / Math.abs(direction.f_82479_));
        }
        if (Math.abs(direction.f_82480_) > 1.0E-6) {
            radius = Math.min(radius, halfY / Math.abs(direction.f_82480_));
        }
        if (Math.abs(direction.f_82481_) > 1.0E-6) {
            radius = Math.min(radius, halfZ / Math.abs(direction.f_82481_));
        }

        // The radius stays infinite only when all three components are at most 1.0E-6; the
        // smallest half-extent is used then.
        if (!Double.isFinite(radius)) {
            return Math.max(0.05, Math.min(halfX, Math.min(halfY, halfZ)));
        }

        // The result is kept between 0.05 and the half-diagonal of the box.
        double maxSafeRadius = Math.max(0.05, Math.sqrt(
                MathUtil.square(halfX) + MathUtil.square(halfY) + MathUtil.square(halfZ)
        ));
        return MathUtil.clamp(radius, 0.05, maxSafeRadius);
    }

    private static boolean isKnownHitYBand(byte hitYBand) {
        return hitYBand >= 0 && hitYBand <= 2;
    }

    @Nonnull
    private static Vec3 applyHitYBandToWoundPoint(@Nonnull Vec3 woundPoint, @Nonnull AABB bb, byte hitYBand) {
        double height = Math.max(0.15, bb.f_82292_ - bb.f_82289_);
        double y = bb.f_82289_ + height * getHitYBandCenterFraction(hitYBand);
        return MathUtil.clampInside(new Vec3(woundPoint.f_82479_, y, woundPoint.f_82481_), bb, SPAWN_INSIDE_EPS);
    }

    /**
     * Band -1, or any other unknown value, maps to the middle centre.
     */
    private static double getHitYBandCenterFraction(byte hitYBand) {
        return switch (hitYBand) {
            case 0 -> HIT_Y_BAND_LOW_CENTER_FRAC;
            case 2 -> HIT_Y_BAND_HIGH_CENTER_FRAC;
            default -> HIT_Y_BAND_MID_CENTER_FRAC;
        };
    }

    /**
     * Returns -1 when the ray misses the box or has no origin or direction.
     */
    private static byte resolveVerticalHitYBand(
            @Nonnull AABB bb,
            @Nullable Vec3 sourcePos,
            @Nullable Vec3 sourceLookDir
    ) {
        Vec3 impact = findRayBoxIntersection(sourcePos, sourceLookDir, bb);
        return impact != null ? yToHitYBand(bb, impact.f_82480_) : -1;
    }

    // Slab-method ray/box intersection; returns the entry point or null when the ray misses.
    @Nullable
    private static Vec3 findRayBoxIntersection(@Nullable Vec3 origin, @Nullable Vec3 direction, @Nonnull AABB bb) {
        if (origin == null) {
            return null;
        }

        Vec3 dir = MathUtil.normalizeOrNull(direction);
        if (dir == null) {
            return null;
        }

        // An origin already inside the box counts as the impact point.
        if (isInsideBox(origin, bb)) {
            return origin;
        }

        // The interval starts at t = 0, so intersections behind the origin are ignored. After all
        // three axes, interval[0] is the entry distance along the normalized direction.
        double[] interval = new double[] {0.0D, Double.POSITIVE_INFINITY};
        if (missesRayAxis(origin.f_82479_, dir.f_82479_, bb.f_82288_, bb.f_82291_, interval)) {
            return null;
        }
        if (missesRayAxis(origin.f_82480_, dir.f_82480_, bb.f_82289_, bb.f_82292_, interval)) {
            return null;
        }
        if (missesRayAxis(origin.f_82481_, dir.f_82481_, bb.f_82290_, bb.f_82293_, interval)) {
            return null;
        }

        double t = interval[0];
        if (!Double.isFinite(t)) {
            return null;
        }

        return new Vec3(
                origin.f_82479_ + dir.f_82479_ * t,
                origin.f_82480_ + dir.f_82480_ * t,
                origin.f_82481_ + dir.f_82481_ * t
        );
    }

    /**
     * Clips the interval to one slab. A direction component within 1.0E-8 of zero is treated as
     * parallel, and it misses only if the origin lies outside the slab. Example: origin x 0,
     * direction 1 and slab 2–3 narrow t to the range 2 to 3.
     */
    private static boolean missesRayAxis(
            double origin,
            double direction,
            double min,
            double max,
            @Nonnull double[] interval
    ) {
        if (Math.abs(direction) <= 1.0E-8) {
            return origin < min || origin > max;
        }

        double t0 = (min - origin) / direction;
        double t1 = (max - origin) / direction;
        if (t0 > t1) {
            double swap = t0;
            t0 = t1;
            t1 = swap;
        }

        interval[0] = Math.max(interval[0], t0);
        interval[1] = Math.min(interval[1], t1);
        return interval[1] < interval[0];
    }

    private static boolean isInsideBox(@Nonnull Vec3 pos, @Nonnull AABB bb) {
        return pos.f_82479_ >= bb.f_82288_
                && pos.f_82479_ <= bb.f_82291_
                && pos.f_82480_ >= bb.f_82289_
                && pos.f_82480_ <= bb.f_82292_
                && pos.f_82481_ >= bb.f_82290_
                && pos.f_82481_ <= bb.f_82293_;
    }

    /**
     * Example: a box from 0 to 1.8 with y 1.5 gives fraction 0.83, band 2; y 0.5 gives 0.28, band
     * 0. Heights below 1.0E-6 are floored to avoid dividing by zero.
     */
    private static byte yToHitYBand(@Nonnull AABB bb, double y) {
        double height = Math.max(1.0E-6, bb.f_82292_ - bb.f_82289_);
        double fraction = MathUtil.clamp01((y - bb.f_82289_) / height);
        if (fraction < HIT_Y_BAND_LOW_THRESHOLD_FRAC) {
            return 0;
        }
        if (fraction < HIT_Y_BAND_HIGH_THRESHOLD_FRAC) {
            return 1;
        }
        return 2;
    }

    @Nonnull
    private static Vec3 getEntityMotion(@Nonnull Entity entity) {
        return entity.m_20184_();
    }

    /**
     * Corrects packet damage against client state. A packet with post-health at or below 1.0E-4 is
     * treated as final and repaired. One with realized damage above 1.0E-4 is kept as is. One
     * without realized damage becomes final if the client already sees the target dead or at zero
     * health, and otherwise takes the client's post-health when that is lower.
     */
    @Nonnull
    private HitDamageContext buildSyncedDamageContext(@Nonnull LivingEntity target, @Nonnull PacketBloodDamage message) {
        HitDamageContext packetDamage = new HitDamageContext(
                message.getPreHealth(),
                message.getPostHealth(),
                message.getMaxHealth(),
                message.getIncomingDamage()
        );

        if (packetDamage.postHealth <= FINAL_HIT_HEALTH_EPSILON) {
            return repairFinalSyncedDamage(target, packetDamage);
        }
        if (hasEnoughSyncedRealizedDamageForBlood(packetDamage)) {
            return packetDamage;
        }
        if (isTargetDeadOrZeroHealth(target)) {
            return repairFinalSyncedDamage(target, packetDamage);
        }

        return withObservedPostHealth(target, packetDamage);
    }

    /**
     * Rebuilds the pre-health of a lethal packet. It tries the snapshot's last health, then the
     * packet's pre-health, then the incoming damage, moving on while the candidate is below 0.5.
     * An incoming damage of at least 0.5 that is smaller than the candidate then replaces it.
     * Example: snapshot 20 and incoming 6 give pre 6, post 0. Snapshot 0.2, packet pre 0 and
     * incoming 0.3 give pre 0.3, which still passes the synced gate.
     */
    @Nonnull
    private HitDamageContext repairFinalSyncedDamage(
            @Nonnull LivingEntity target,
            @Nonnull HitDamageContext packetDamage
    ) {
        float maxHealth = packetDamage.maxHealth;
        float incomingDamage = packetDamage.incomingDamageTaken;
        float bestPreHealth = 0.0F;

        ClientDamageSnapshot snapshot = clientDamageSnapshots.get(target.m_19879_());
        if (snapshot != null) {
            bestPreHealth = MathUtil.clamp(snapshot.lastHealth, 0.0F, maxHealth);
        }

        if (bestPreHealth + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD) {
            bestPreHealth = packetDamage.preHealth;
        }
        if (bestPreHealth + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD) {
            bestPreHealth = MathUtil.clamp(incomingDamage, 0.0F, maxHealth);
        }

        if (incomingDamage + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD
                && bestPreHealth > incomingDamage + DAMAGE_GATE_EPSILON) {
            bestPreHealth = MathUtil.clamp(incomingDamage, 0.0F, maxHealth);
        }

        float repairedIncoming = Math.max(incomingDamage, bestPreHealth);
        return new HitDamageContext(bestPreHealth, 0.0F, maxHealth, repairedIncoming);
    }

    /**
     * True when m_6084_() is false, f_20919_ is positive, or the clamped health is at most 1.0E-4.
     */
    private static boolean isTargetDeadOrZeroHealth(@Nonnull LivingEntity target) {
        if (!target.m_6084_() || target.f_20919_ > 0) {
            return true;
        }

        float maxHealth = Math.max(1.0F, target.m_21233_());
        return MathUtil.clamp(target.m_21223_(), 0.0F, maxHealth) <= FINAL_HIT_HEALTH_EPSILON;
    }

    /**
     * Example: a packet with pre 14 and post 14 (no realized damage), while the client already
     * shows 12, becomes pre 14, post 12, realized 2. A higher client health is ignored, because
     * the minimum is taken.
     */
    @Nonnull
    private static HitDamageContext withObservedPostHealth(
            @Nonnull LivingEntity target,
            @Nonnull HitDamageContext hitDamage
    ) {
        float targetMaxHealth = Math.max(1.0F, target.m_21233_());
        float currentTargetHealth = MathUtil.clamp(target.m_21223_(), 0.0F, targetMaxHealth);
        float observedPostHealth = Math.min(hitDamage.postHealth, currentTargetHealth);
        if (Math.abs(observedPostHealth - hitDamage.postHealth) <= FINAL_HIT_HEALTH_EPSILON) {
            return hitDamage;
        }

        return new HitDamageContext(
                hitDamage.preHealth,
                observedPostHealth,
                hitDamage.maxHealth,
                hitDamage.incomingDamageTaken
        );
    }

    private static boolean hasEnoughRealizedDamageForBlood(@Nonnull HitDamageContext hitDamage) {
        return hitDamage.realizedDamageTaken + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD;
    }

    private static boolean hasEnoughSyncedRealizedDamageForBlood(@Nonnull HitDamageContext hitDamage) {
        return hitDamage.realizedDamageTaken > MIN_SYNCED_REALIZED_DAMAGE_FOR_BLOOD;
    }

    private static boolean isFinalHitForSplash(@Nonnull HitDamageContext hitDamage) {
        return hitDamage.postHealth <= FINAL_HIT_HEALTH_EPSILON;
    }

    /**
     * Rewrites a hit as lethal: post becomes 0 and pre is at least 1.0E-4. When incoming damage
     * clears the 0.5 gate but is below pre, pre drops to incoming. Examples: pre 8 with incoming 3
     * gives pre 3 and realized 3; pre 5 with incoming 0 gives pre 5, with incoming raised to 5.
     */
    @Nonnull
    private static HitDamageContext forceFinalHitDamage(@Nonnull HitDamageContext hitDamage) {
        float preHealth = Math.max(hitDamage.preHealth, MIN_SYNCED_REALIZED_DAMAGE_FOR_BLOOD);
        float incomingDamage = hitDamage.incomingDamageTaken;
        if (incomingDamage + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD
                && preHealth > incomingDamage + DAMAGE_GATE_EPSILON) {
            preHealth = incomingDamage;
        }
        incomingDamage = Math.max(incomingDamage, preHealth);
        return new HitDamageContext(preHealth, 0.0F, hitDamage.maxHealth, incomingDamage);
    }

    /**
     * Returns 0 for a final hit. If the client already shows zero health but the packet does not,
     * the packet value is kept. Otherwise the lower of the packet and client health fractions is
     * applied to the packet's max health; packet 10/20 and client 8/20 give 8. A fraction at or
     * below 1.0E-4 gives 0.
     */
    private static float resolvePostHitHealthForScaling(
            @Nonnull LivingEntity target,
            @Nonnull HitDamageContext hitDamage,
            boolean finalHit
    ) {
        float maxHealth = hitDamage.maxHealth;
        if (finalHit) {
            return 0.0F;
        }

        float packetPostHealth = hitDamage.postHealth;
        float targetMaxHealth = Math.max(1.0F, target.m_21233_());
        float currentTargetHealth = MathUtil.clamp(target.m_21223_(), 0.0F, targetMaxHealth);

        double packetFraction = packetPostHealth / maxHealth;

        if (currentTargetHealth <= FINAL_HIT_HEALTH_EPSILON && packetPostHealth > FINAL_HIT_HEALTH_EPSILON) {
            return packetPostHealth;
        }

        double currentFraction = currentTargetHealth / targetMaxHealth;
        double healthFraction = Math.min(packetFraction, currentFraction);
        if (healthFraction <= FINAL_HIT_HEALTH_EPSILON) {
            return 0.0F;
        }

        return MathUtil.clamp((float) (healthFraction * maxHealth), 0.0F, maxHealth);
    }

    private static double sanitizeMotionSetting(double value, double fallback) {
        return MathUtil.clampFinite(value, fallback, 0.0, MOTION_SETTING_MAX);
    }

    @Nonnull
    private static SprayMotionSettings resolveSprayMotionSettings(
            @Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage,
            float postHealthForScaling,
            float maxHealth,
            boolean finalHit
    ) {
        MotionHealthMultipliers healthMotion = resolveMotionHealthMultipliers(postHealthForScaling, maxHealth, finalHit);
        // Each value is (config + damage addition) × health multiplier, clamped to [0, 5].
        // Example: force 3 plus an addition of 0.5 at multiplier 1.4 gives 4.9; at multiplier 1.5
        // it would be 5.25, which clamps to 5.
        double force = sanitizeMotionSetting(ModConfigurationClient.HIT_SPRAY_FORCE.get(), DEFAULT_MOTION_FORCE);
        force = MathUtil.clamp(
                (force + sprayDamage.forceAddition()) * healthMotion.forceMultiplier,
                0.0,
                MOTION_SETTING_MAX
        );
        double coneRange = sanitizeMotionSetting(ModConfigurationClient.HIT_SPRAY_CONE_RANGE.get(), DEFAULT_MOTION_CONE);
        coneRange = MathUtil.clamp(
                (coneRange + sprayDamage.coneRangeAddition()) * healthMotion.coneRangeMultiplier,
                0.0,
                MOTION_SETTING_MAX
        );
        double verticalConeRange = sanitizeMotionSetting(ModConfigurationClient.HIT_SPRAY_Y_CONE_RANGE.get(), DEFAULT_MOTION_Y_CONE);
        verticalConeRange = MathUtil.clamp(
                (verticalConeRange + sprayDamage.yConeRangeAddition()) * healthMotion.yConeRangeMultiplier,
                0.0,
                MOTION_SETTING_MAX
        );
        return new SprayMotionSettings(
                force,
                coneRange,
                verticalConeRange,
                ModConfigurationClient.HIT_SPRAY_ENABLE_VERTICAL_HIT_ZONES.get()
        );
    }

    /**
     * All multipliers are 1 when health scaling is off. A final hit uses the low-health
     * percentages outright. Otherwise each multiplier is the curve percent at post-health over
     * max-health, divided by 100; for example, 140% at or below the low point becomes 1.4.
     */
    @Nonnull
    private static MotionHealthMultipliers resolveMotionHealthMultipliers(float postHealth, float maxHealth, boolean finalHit) {
        if (!ModConfigurationClient.HIT_HEALTH_MOTION_SCALING_ENABLED.get()) {
            return MotionHealthMultipliers.IDENTITY;
        }

        MotionHealthCurve curve = resolveMotionHealthCurve();
        if (finalHit) {
            return new MotionHealthMultipliers(
                    curve.forceAtLowPercent / 100.0,
                    curve.coneRangeAtLowPercent / 100.0,
                    curve.yConeRangeAtLowPercent / 100.0
            );
        }

        double healthFrac = computeMotionHealthFraction(postHealth, maxHealth);
        return new MotionHealthMultipliers(
                evaluateMotionHealthPercent(
                        healthFrac,
                        curve.lowHealthFrac,
                        curve.midHealthFrac,
                        curve.highHealthFrac,
                        curve.forceAtLowPercent,
                        curve.forceAtMidPercent,
                        curve.forceAtHighPercent
                ) / 100.0,
                evaluateMotionHealthPercent(
                        healthFrac,
                        curve.lowHealthFrac,
                        curve.midHealthFrac,
                        curve.highHealthFrac,
                        curve.coneRangeAtLowPercent,
                        curve.coneRangeAtMidPercent,
                        curve.coneRangeAtHighPercent
                ) / 100.0,
                evaluateMotionHealthPercent(
                        healthFrac,
                        curve.lowHealthFrac,
                        curve.midHealthFrac,
                        curve.highHealthFrac,
                        curve.yConeRangeAtLowPercent,
                        curve.yConeRangeAtMidPercent,
                        curve.yConeRangeAtHighPercent
                ) / 100.0
        );
    }

    /**
     * Reads the three health fractions and nine percents from config, each clamped to its range
     * with the default as fallback. It then orders the fractions and keeps them at least
     * MOTION_CURVE_EPSILON apart.
     */
    @Nonnull
    private static MotionHealthCurve resolveMotionHealthCurve() {
        double high = sanitizeMotionFraction(
                ModConfigurationClient.HIT_HEALTH_MOTION_HIGH_HEALTH_FRACTION.get(),
                DEFAULT_MOTION_HEALTH_HIGH_HEALTH_FRAC
        );
        double mid = sanitizeMotionFraction(
                ModConfigurationClient.HIT_HEALTH_MOTION_MID_HEALTH_FRACTION.get(),
                DEFAULT_MOTION_HEALTH_MID_HEALTH_FRAC
        );
        double low = sanitizeMotionFraction(
                ModConfigurationClient.HIT_HEALTH_MOTION_LOW_HEALTH_FRACTION.get(),
                DEFAULT_MOTION_HEALTH_LOW_HEALTH_FRAC
        );

        // Sort so that low <= mid <= high.
        if (high < mid) {
            double swap = high;
            high = mid;
            mid = swap;
        }
        if (mid < low) {
            double swap = mid;
            mid = low;
            low = swap;
        }
        if (high < mid) {
            double swap = high;
            high = mid;
            mid = swap;
        }

        // Nearly equal fractions are spread to a minimal width. Example: all three at 0.5 become
        // low 0.5, mid 0.5001 and high 0.5002; all three at 1.0 become 0.9998, 0.9999 and 1.0.
        if (high - low < 2.0 * MOTION_CURVE_EPSILON) {
            high = Math.min(1.0, Math.max(high, low + 2.0 * MOTION_CURVE_EPSILON));
            low = Math.max(0.0, high - 2.0 * MOTION_CURVE_EPSILON);
            mid = low + (high - low) * 0.5;
        } else {
            // Mid stays at least MOTION_CURVE_EPSILON away from both ends, so neither Hermite
            // segment has zero width.
            mid = MathUtil.clamp(mid, low + MOTION_CURVE_EPSILON, high - MOTION_CURVE_EPSILON);
        }

        return new MotionHealthCurve(
                low,
                mid,
                high,
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_FORCE_LOW_PERCENT.get(),
                        DEFAULT_MOTION_FORCE_AT_LOW_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_FORCE_MID_PERCENT.get(),
                        DEFAULT_MOTION_FORCE_AT_MID_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_FORCE_HIGH_PERCENT.get(),
                        DEFAULT_MOTION_FORCE_AT_HIGH_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_CONE_RANGE_LOW_PERCENT.get(),
                        DEFAULT_MOTION_CONE_AT_LOW_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_CONE_RANGE_MID_PERCENT.get(),
                        DEFAULT_MOTION_CONE_AT_MID_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_CONE_RANGE_HIGH_PERCENT.get(),
                        DEFAULT_MOTION_CONE_AT_HIGH_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_Y_CONE_RANGE_LOW_PERCENT.get(),
                        DEFAULT_MOTION_Y_CONE_AT_LOW_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_Y_CONE_RANGE_MID_PERCENT.get(),
                        DEFAULT_MOTION_Y_CONE_AT_MID_PERCENT
                ),
                sanitizeMotionPercent(
                        ModConfigurationClient.HIT_HEALTH_MOTION_Y_CONE_RANGE_HIGH_PERCENT.get(),
                        DEFAULT_MOTION_Y_CONE_AT_HIGH_PERCENT
                )
        );
    }

    // Monotone cubic interpolation through the low/mid/high control points, linear when points nearly coincide.
    private static double evaluateMotionHealthPercent(
            double healthFrac,
            double lowHealthFrac,
            double midHealthFrac,
            double highHealthFrac,
            double percentAtLow,
            double percentAtMid,
            double percentAtHigh
    ) {
        healthFrac = MathUtil.clamp01(healthFrac);

        // Outside the control points the curve is flat. Default force example: health fraction 0.2
        // gives 140%, and 0.9 gives 70%.
        if (healthFrac <= lowHealthFrac) {
            return percentAtLow;
        }
        if (healthFrac >= highHealthFrac) {
            return percentAtHigh;
        }

        if ((midHealthFrac - lowHealthFrac) < MOTION_CURVE_EPSILON
                || (highHealthFrac - midHealthFrac) < MOTION_CURVE_EPSILON) {
            if (healthFrac <= midHealthFrac) {
                return MathUtil.lerpClamped(
                        percentAtLow,
                        percentAtMid,
                        MathUtil.inverseLerpClamped(lowHealthFrac, midHealthFrac, healthFrac, MOTION_CURVE_EPSILON)
                );
            }
            return MathUtil.lerpClamped(
                    percentAtMid,
                    percentAtHigh,
                    MathUtil.inverseLerpClamped(midHealthFrac, highHealthFrac, healthFrac, MOTION_CURVE_EPSILON)
            );
        }

        // The slopes of the two intervals feed shape-preserving tangents, as in PCHIP. For the
        // default force curve, h0 = h1 = 0.25 and the slopes are (100 − 140)/0.25 = −160 and (70 −
        // 100)/0.25 = −120.
        double h0 = midHealthFrac - lowHealthFrac;
        double h1 = highHealthFrac - midHealthFrac;
        double delta0 = (percentAtMid - percentAtLow) / h0;
        double delta1 = (percentAtHigh - percentAtMid) / h1;
        double m0 = computeMotionEndpointTangent(h0, h1, delta0, delta1);
        double m1 = computeMotionInteriorTangent(h0, h1, delta0, delta1);
        double m2 = computeMotionEndpointTangent(h1, h0, delta1, delta0);

        if (healthFrac <= midHealthFrac) {
            return hermiteMotionSegment(
                    lowHealthFrac,
                    midHealthFrac,
                    percentAtLow,
                    percentAtMid,
                    m0,
                    m1,
                    healthFrac
            );
        }

        return hermiteMotionSegment(
                midHealthFrac,
                highHealthFrac,
                percentAtMid,
                percentAtHigh,
                m1,
                m2,
                healthFrac
        );
    }

    /**
     * Three-point endpoint slope. It is reset to 0 when it opposes this interval's slope, and
     * capped at three times that slope when the two slopes differ in sign, which keeps the segment
     * monotone. For the default force curve it gives −180 at the low end and −100 at the high end.
     */
    private static double computeMotionEndpointTangent(double hThis, double hOther, double deltaThis, double deltaOther) {
        double tangent = (((2.0 * hThis) + hOther) * deltaThis - hThis * deltaOther) / Math.max(0.0001, hThis + hOther);
        if (deltaThis == 0.0 || MathUtil.hasOppositeSign(tangent, deltaThis)) {
            return 0.0;
        }
        if (MathUtil.hasOppositeSign(deltaThis, deltaOther) && Math.abs(tangent) > Math.abs(3.0 * deltaThis)) {
            return 3.0 * deltaThis;
        }
        return tangent;
    }

    /**
     * Weighted harmonic mean of the two slopes. It is zero when either slope is zero or the slopes
     * differ in sign. The default force curve gives about −137.1 at mid.
     */
    private static double computeMotionInteriorTangent(double h0, double h1, double delta0, double delta1) {
        if (delta0 == 0.0 || delta1 == 0.0 || MathUtil.hasOppositeSign(delta0, delta1)) {
            return 0.0;
        }

        double w0 = (2.0 * h1) + h0;
        double w1 = h1 + (2.0 * h0);
        return (w0 + w1) / ((w0 / delta0) + (w1 / delta1));
    }

    /**
     * Cubic Hermite basis on t in [0, 1], with tangents scaled by the interval width and the
     * result clamped to the endpoint values. Example: at t = 0.5 on the default low segment (140
     * to 100, tangents −180 and −137.1, width 0.25), the result is about 118.7%, which corresponds
     * to health fraction 0.425.
     */
    private static double hermiteMotionSegment(
            double x0,
            double x1,
            double y0,
            double y1,
            double m0,
            double m1,
            double x
    ) {
        double h = Math.max(0.0001, x1 - x0);
        double t = MathUtil.inverseLerpClamped(x0, x1, x, MOTION_CURVE_EPSILON);
        double t2 = t * t;
        double t3 = t2 * t;
        double h00 = 2.0 * t3 - 3.0 * t2 + 1.0;
        double h10 = t3 - 2.0 * t2 + t;
        double h01 = -2.0 * t3 + 3.0 * t2;
        double h11 = t3 - t2;
        double value = h00 * y0 + h10 * h * m0 + h01 * y1 + h11 * h * m1;
        return MathUtil.clamp(value, Math.min(y0, y1), Math.max(y0, y1));
    }

    /**
     * Every caller passes a HitDamageContext maxHealth, which is floored at 1, so this division
     * never has a zero divisor.
     */
    private static double computeMotionHealthFraction(float postHealth, float maxHealth) {
        return MathUtil.clamp01(postHealth / maxHealth);
    }

    private static double sanitizeMotionFraction(double value, double fallback) {
        return MathUtil.clampFinite(value, fallback, 0.0, 1.0);
    }

    private static double sanitizeMotionPercent(double value, double fallback) {
        return MathUtil.clampFinite(value, fallback, 0.0, MOTION_PERCENT_MAX);
    }

    /**
     * The factory may return null, in which case nothing is added. Otherwise exact motion is set
     * after creation, the group sprite replaces the default one when present, and the particle is
     * handed to mc.f_91061_ through m_107344_.
     */
    private static void addBloodParticle(
            @Nonnull Minecraft mc,
            @Nonnull ClientLevel level,
            @Nonnull ParticleSpec p,
            int variant,
            @Nullable TextureAtlasSprite groupTexture,
            @Nonnull BloodEntityConfig.Values values,
            @Nonnull ScaleRange scaleRange
    ) {
        ParticleBlood blood = ParticleBloodFactory.createParticle(
                level,
                p.x, p.y, p.z,
                p.vx, p.vy, p.vz,
                variant,
                values,
                scaleRange.min, scaleRange.max
        );

        if (blood == null) {
            return;
        }

        blood.setExactMotion(p.vx, p.vy, p.vz);
        if (groupTexture != null) {
            blood.setParticleSprite(groupTexture);
        }
        mc.f_91061_.m_107344_(blood);
    }

    /**
     * The scaling damage is the larger of realized and incoming damage. For a final hit it is also
     * raised to the remembered amount and the swing estimate. If it is still under 0.5, it is
     * raised to the pre-hit health.
     */
    private float resolveDamageAmountForScaling(
            @Nonnull LivingEntity target,
            @Nullable AttackContext attackCtx,
            @Nonnull HitDamageContext hitDamage,
            boolean finalHit
    ) {
        float amount = Math.max(hitDamage.impactDamageTaken, hitDamage.incomingDamageTaken);

        if (finalHit) {
            DamageScaleMemory memory = recentDamageScaleAmounts.get(target.m_19879_());
            if (memory != null) {
                amount = Math.max(amount, memory.damageAmount);
            }
            if (attackCtx != null) {
                amount = Math.max(amount, attackCtx.estimatedAttackDamage);
            }
            if (amount + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD) {
                amount = Math.max(amount, hitDamage.preHealth);
            }
        }

        return amount;
    }

    private static float resolveDamageMemoryAmount(
            @Nullable AttackContext attackCtx,
            float damageAmountForScaling
    ) {
        float amount = damageAmountForScaling;
        if (attackCtx != null) {
            amount = Math.max(amount, attackCtx.estimatedAttackDamage);
        }
        return amount;
    }

    /**
     * Amounts under 0.5 are ignored. An existing entry is overwritten and its 40-tick lifetime
     * restarts.
     */
    private void rememberDamageScaleAmount(int entityId, float damageAmount) {
        if (damageAmount + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD) {
            return;
        }

        DamageScaleMemory memory = recentDamageScaleAmounts.get(entityId);
        if (memory == null) {
            recentDamageScaleAmounts.put(entityId, new DamageScaleMemory(damageAmount));
            return;
        }

        memory.damageAmount = damageAmount;
        memory.ticksRemaining = RECENT_DAMAGE_SCALE_TICKS;
    }

    private void tickDamageScaleMemory() {
        Iterator<Map.Entry<Integer, DamageScaleMemory>> it = recentDamageScaleAmounts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, DamageScaleMemory> entry = it.next();
            DamageScaleMemory memory = entry.getValue();

            memory.ticksRemaining--;
            if (memory.ticksRemaining <= 0) {
                it.remove();
            }
        }
    }

    /**
     * Returns the player's Attributes.f_22281_ value read through m_22135_(), floored at 1.0. A
     * missing attribute, a non-finite value or any RuntimeException yields 1.0.
     */
    private static float estimatePlayerAttackDamage(@Nonnull Player player) {
        try {
            AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
            if (attackDamage == null) {
                return DEFAULT_PLAYER_ATTACK_DAMAGE;
            }

            double value = attackDamage.m_22135_();
            if (!Double.isFinite(value)) {
                return DEFAULT_PLAYER_ATTACK_DAMAGE;
            }

            return Math.max(DEFAULT_PLAYER_ATTACK_DAMAGE, (float) value);
        } catch (RuntimeException ignored) {
            return DEFAULT_PLAYER_ATTACK_DAMAGE;
        }
    }

    /**
     * The exact scale is kept only when particle size reduction is disabled in config and the
     * resolved range has no width.
     */
    private static boolean shouldKeepExactResolvedScale(@Nonnull BloodHitScaling.Resolved resolved) {
        return !ModConfigurationClient.PARTICLE_SIZE_REDUCTION_ENABLED.get()
                && Math.abs(resolved.scaleMax() - resolved.scaleMin()) <= 1.0E-6F;
    }

    /**
     * Example: a resolved range of 0.02–0.10 gives 0.03–0.10, and 0.12–0.08 gives 0.12–0.12.
     */
    @Nonnull
    private static ScaleRange buildScaleRange(@Nonnull BloodHitScaling.Resolved resolved) {
        if (shouldKeepExactResolvedScale(resolved)) {
            float exact = Math.max(MIN_RUNTIME_PARTICLE_SCALE, resolved.scaleMin());
            return new ScaleRange(exact, exact);
        }

        float min = Math.max(MIN_RUNTIME_PARTICLE_SCALE, resolved.scaleMin());
        float max = Math.max(min, resolved.scaleMax());
        return new ScaleRange(min, max);
    }

    @Nonnull
    private static AABB getEntityBounds(@Nonnull LivingEntity target) {
        return target.m_20191_();
    }

    private static boolean shouldSkipBloodForKind(@Nonnull BloodDamageKind kind) {
        return ModConfigurationClient.isBloodDamageKindDisabled(kind);
    }

    /**
     * UNKNOWN counts as a potential impact, so when a player attack context exists an unclassified
     * hit sprays like a melee impact.
     */
    private static boolean isPotentialImpactDamageKind(@Nonnull BloodDamageKind kind) {
        return switch (kind) {
            case IMPACT, EXPLOSION, UNKNOWN -> true;
            case FALL, FIRE, DROWNING, SUFFOCATION, CACTUS, EFFECTS, LIGHTNING, VOID -> false;
        };
    }

    /**
     * Records a synced hit. It opens the 4-tick suppression window and cancels any queued fallback
     * spawn for the entity. It also sets the snapshot baseline to the clamped post-hit health, so
     * the scan does not count this drop again after the window closes.
     */
    private void noteSyncedDamage(@Nonnull LivingEntity target, float postHealth) {
        int entityId = target.m_19879_();
        recentSyncedDamage.put(entityId, RECENT_SYNC_TICKS);
        delayedFallbackSpawns.remove(entityId);

        float maxHealth = Math.max(1.0F, target.m_21233_());
        float clampedPost = MathUtil.clamp(postHealth, 0.0F, maxHealth);

        ClientDamageSnapshot snapshot = clientDamageSnapshots.get(entityId);
        if (snapshot == null) {
            clientDamageSnapshots.put(entityId, new ClientDamageSnapshot(target, clampedPost));
        } else {
            snapshot.lastHealth = clampedPost;
            snapshot.missingTicks = 0;
            snapshot.captureState(target);
        }
    }

    private void noteBloodSpawn(int entityId) {
        recentBloodSpawns.put(entityId, RECENT_BLOOD_SPAWN_TICKS);
    }

    /**
     * Forgets one entity across all six maps. Used when the entity is gone, not living or blocked.
     */
    private void clearTrackingForEntity(int entityId) {
        pendingPlayerAttacks.remove(entityId);
        clientDamageSnapshots.remove(entityId);
        recentSyncedDamage.remove(entityId);
        recentBloodSpawns.remove(entityId);
        recentDamageScaleAmounts.remove(entityId);
        delayedFallbackSpawns.remove(entityId);
    }

    /**
     * Empties all six maps. Called when there is no level and when a client level unloads.
     */
    private void clearAllTracking() {
        pendingPlayerAttacks.clear();
        clientDamageSnapshots.clear();
        recentSyncedDamage.clear();
        recentBloodSpawns.clear();
        recentDamageScaleAmounts.clear();
        delayedFallbackSpawns.clear();
    }

    /**
     * Decrements every countdown and removes the entries that reach zero. A value of 1 disappears
     * on the first tick, while 4 survives three ticks.
     */
    private static void tickCountdownMap(@Nonnull Map<Integer, Integer> map) {
        Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            int next = entry.getValue() - 1;
            if (next <= 0) {
                it.remove();
            } else {
                entry.setValue(next);
            }
        }
    }

    @Nonnull
    private static Vec3 getBoxCenter(@Nonnull AABB bb) {
        return new Vec3(
                (bb.f_82288_ + bb.f_82291_) * 0.5,
                (bb.f_82289_ + bb.f_82292_) * 0.5,
                (bb.f_82290_ + bb.f_82293_) * 0.5
        );
    }

    /**
     * Holds the per-entity baseline taken at the last scan or synced hit. lastHealth is what the
     * next drop is measured against, and missingTicks counts scans in which the entity was not
     * seen. The movement fields feed the fall, wall and carry estimates.
     */
    private static final class ClientDamageSnapshot {
        private float lastHealth;
        private int missingTicks;
        private float lastFallDistance;
        private double lastMotionX;
        private double lastMotionY;
        private double lastMotionZ;
        private boolean lastOnGround;
        private boolean lastCollidedHorizontally;

        private ClientDamageSnapshot(@Nonnull LivingEntity target, float lastHealth) {
            this.lastHealth = lastHealth;
            captureState(target);
        }

        /**
         * Fall distance is floored at 0. The motion, m_20096_() and f_19862_ values are read back
         * by the fall and wall heuristics and by the fall-splash fallbacks.
         */
        private void captureState(@Nonnull LivingEntity target) {
            lastFallDistance = Math.max(0.0F, target.f_19789_);
            lastMotionX = target.m_20184_().f_82479_;
            lastMotionY = target.m_20184_().f_82480_;
            lastMotionZ = target.m_20184_().f_82481_;
            lastOnGround = target.m_20096_();
            lastCollidedHorizontally = target.f_19862_;
        }
    }

    /**
     * One inferred hit waiting to be shown. ticksRemaining starts at 1, so
     * processDelayedFallbackSpawns spawns it on the tick after it was queued.
     */
    private static final class DelayedFallbackSpawn {
        private final HitDamageContext hitDamage;
        @Nullable
        private final AttackContext attackContext;
        private final BloodDamageKind kind;
        private int ticksRemaining = DEFAULT_FALLBACK_DELAY_TICKS;

        private DelayedFallbackSpawn(@Nonnull HitDamageContext hitDamage, @Nullable AttackContext attackContext, @Nonnull BloodDamageKind kind) {
            this.hitDamage = hitDamage;
            this.attackContext = attackContext;
            this.kind = kind;
        }
    }

    /**
     * One player swing at one target. It holds a direction (null when the look had no length), the
     * estimated damage, and an 8-tick lifetime counted down in onClientTick.
     */
    private static final class AttackContext {
        private int ticksRemaining = PLAYER_ATTACK_CONTEXT_TICKS;
        @Nullable
        private final DirectionalContext directional;
        private final float estimatedAttackDamage;

        private AttackContext(@Nullable DirectionalContext directional, float estimatedAttackDamage) {
            this.directional = directional;
            this.estimatedAttackDamage = estimatedAttackDamage;
        }
    }

    /**
     * Holds the damage of the target's last non-final hit and the ticks until it expires.
     */
    private static final class DamageScaleMemory {
        private float damageAmount;
        private int ticksRemaining;

        private DamageScaleMemory(float damageAmount) {
            this.damageAmount = damageAmount;
            this.ticksRemaining = RECENT_DAMAGE_SCALE_TICKS;
        }
    }

    /**
     * Where a hit came from: an optional source position, a normalized look direction, the source
     * motion (non-null as built by createDirectionalContext), and a hit band.
     */
    private record DirectionalContext(
            @Nullable Vec3 sourcePos,
            @Nonnull Vec3 sourceLookDir,
            @Nonnull Vec3 sourceMotion,
            byte hitYBand
    ) {
        /**
         * Any band outside 0–2 is stored as -1, so readers can rely on isKnownHitYBand.
         */
        private DirectionalContext {
            hitYBand = isKnownHitYBand(hitYBand) ? hitYBand : (byte) -1;
        }
    }

    /**
     * Clamped view of one hit. maxHealth is floored at 1, and pre and post health are clamped into
     * [0, maxHealth]. Realized damage is pre minus post, never negative, and incoming damage is
     * floored at 0; impactDamageTaken mirrors realized damage. Example: pre 25, post -3 and max 20
     * give pre 20, post 0, realized 20.
     */
    private static final class HitDamageContext {
        private final float preHealth;
        private final float postHealth;
        private final float maxHealth;
        private final float realizedDamageTaken;
        private final float incomingDamageTaken;
        private final float impactDamageTaken;

        private HitDamageContext(float preHealth, float postHealth, float maxHealth, float incomingDamageTaken) {
            this.maxHealth = normalizeHitMaxHealth(maxHealth);
            this.preHealth = normalizeHitHealth(preHealth, maxHealth);
            this.postHealth = normalizeHitHealth(postHealth, maxHealth);
            this.realizedDamageTaken = calculateRealizedHitDamage(preHealth, postHealth, maxHealth);
            this.incomingDamageTaken = Math.max(0.0F, incomingDamageTaken);
            this.impactDamageTaken = this.realizedDamageTaken;
        }

        private static float normalizeHitMaxHealth(float maxHealth) {
            return Math.max(1.0F, maxHealth);
        }

        private static float normalizeHitHealth(float health, float maxHealth) {
            return MathUtil.clamp(health, 0.0F, normalizeHitMaxHealth(maxHealth));
        }

        private static float calculateRealizedHitDamage(float preHealth, float postHealth, float maxHealth) {
            return Math.max(
                    0.0F,
                    normalizeHitHealth(preHealth, maxHealth) - normalizeHitHealth(postHealth, maxHealth)
            );
        }
    }

    /**
     * Directional spray parameters shared by all particles of one hit: a wound point with a disk
     * in the tangent plane, the travel direction, and the speed, cone, upward, scatter and swirl
     * factors.
     */
    private static final class SprayBurst {
        private final boolean hasWoundPoint;
        private final boolean hasMotion;
        @Nonnull
        private final Vec3 woundPoint;
        @Nonnull
        private final Vec3 direction;
        @Nonnull
        private final Vec3 tangentA;
        @Nonnull
        private final Vec3 tangentB;
        @Nonnull
        private final Vec3 carryMotion;
        private final double woundDiskRadius;
        private final double coneAmount;
        private final double baseSpeed;
        private final double upwardKick;
        private final double verticalScatter;
        private final double swirlAmount;
        private final double phase;

        private SprayBurst(
                boolean hasWoundPoint,
                boolean hasMotion,
                @Nonnull Vec3 woundPoint,
                @Nonnull Vec3 direction,
                @Nonnull Vec3 tangentA,
                @Nonnull Vec3 tangentB,
                @Nonnull Vec3 carryMotion,
                double woundDiskRadius,
                double coneAmount,
                double baseSpeed,
                double upwardKick,
                double verticalScatter,
                double swirlAmount,
                double phase
        ) {
            this.hasWoundPoint = hasWoundPoint;
            this.hasMotion = hasMotion;
            this.woundPoint = woundPoint;
            this.direction = direction;
            this.tangentA = tangentA;
            this.tangentB = tangentB;
            this.carryMotion = carryMotion;
            this.woundDiskRadius = woundDiskRadius;
            this.coneAmount = coneAmount;
            this.baseSpeed = baseSpeed;
            this.upwardKick = upwardKick;
            this.verticalScatter = verticalScatter;
            this.swirlAmount = swirlAmount;
            this.phase = phase;
        }

        /**
         * Has no wound point and no motion; createMovingParticle turns it into still interior
         * particles.
         */
        @Nonnull
        private static SprayBurst still() {
            return new SprayBurst(
                    false,
                    false,
                    new Vec3(0.0, 0.0, 0.0),
                    NORTH,
                    EAST,
                    UP,
                    new Vec3(0.0, 0.0, 0.0),
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
        }
    }

    /**
     * LOWER_RING spreads a fall splash over the side faces within the lower band. CONTACT_PATCH
     * favours the faces that point along a known contact normal.
     */
    private enum SingleImpactSplashMode {
        LOWER_RING,
        CONTACT_PATCH
    }

    /**
     * Per-hit fall-splash parameters. When hasMotion is false, only the placement fields are read.
     */
    private static final class SingleImpactSprayBurst {
        private final boolean hasMotion;
        @Nonnull
        private final SingleImpactSplashMode mode;
        @Nonnull
        private final Vec3 carryMotion;
        private final double surfaceInset;
        private final double bandMinYFrac;
        private final double bandMaxYFrac;
        @Nullable
        private final Vec3 contactNormal;
        private final boolean useVerticalHitZones;
        private final double verticalZoneHalfSpanMul;
        private final double patchRadius;
        private final double baseSpeed;
        private final double coneAmount;
        private final double upwardKick;
        private final double verticalScatter;
        private final double swirlAmount;
        private final double phase;

        private SingleImpactSprayBurst(
                boolean hasMotion,
                @Nonnull SingleImpactSplashMode mode,
                @Nonnull Vec3 carryMotion,
                double surfaceInset,
                double bandMinYFrac,
                double bandMaxYFrac,
                @Nullable Vec3 contactNormal,
                boolean useVerticalHitZones,
                double verticalZoneHalfSpanMul,
                double patchRadius,
                double baseSpeed,
                double coneAmount,
                double upwardKick,
                double verticalScatter,
                double swirlAmount,
                double phase
        ) {
            this.hasMotion = hasMotion;
            this.mode = mode;
            this.carryMotion = carryMotion;
            this.surfaceInset = surfaceInset;
            this.bandMinYFrac = bandMinYFrac;
            this.bandMaxYFrac = bandMaxYFrac;
            this.contactNormal = contactNormal;
            this.useVerticalHitZones = useVerticalHitZones;
            this.verticalZoneHalfSpanMul = verticalZoneHalfSpanMul;
            this.patchRadius = patchRadius;
            this.baseSpeed = baseSpeed;
            this.coneAmount = coneAmount;
            this.upwardKick = upwardKick;
            this.verticalScatter = verticalScatter;
            this.swirlAmount = swirlAmount;
            this.phase = phase;
        }

        @Nonnull
        private static SingleImpactSprayBurst still(
                @Nonnull SingleImpactSplashMode mode,
                double surfaceInset,
                double bandMinYFrac,
                double bandMaxYFrac,
                @Nullable Vec3 contactNormal,
                boolean useVerticalHitZones,
                double verticalZoneHalfSpanMul,
                double patchRadius,
                double phase
        ) {
            return new SingleImpactSprayBurst(
                    false,
                    mode,
                    new Vec3(0.0, 0.0, 0.0),
                    surfaceInset,
                    bandMinYFrac,
                    bandMaxYFrac,
                    contactNormal,
                    useVerticalHitZones,
                    verticalZoneHalfSpanMul,
                    patchRadius,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    phase
            );
        }
    }

    /**
     * Per-hit parameters for the whole-body splash. The placement fields are used even when
     * hasMotion is false.
     */
    private static final class GeneralizedSprayBurst {
        private final boolean hasMotion;
        @Nonnull
        private final Vec3 carryMotion;
        private final double surfaceInset;
        private final boolean useVerticalHitZones;
        private final double verticalZoneHalfSpanMul;
        private final double patchRadius;
        private final double baseSpeed;
        private final double coneAmount;
        private final double upwardKick;
        private final double verticalScatter;
        private final double swirlAmount;
        private final double phase;

        private GeneralizedSprayBurst(
                boolean hasMotion,
                @Nonnull Vec3 carryMotion,
                double surfaceInset,
                boolean useVerticalHitZones,
                double verticalZoneHalfSpanMul,
                double patchRadius,
                double baseSpeed,
                double coneAmount,
                double upwardKick,
                double verticalScatter,
                double swirlAmount,
                double phase
        ) {
            this.hasMotion = hasMotion;
            this.carryMotion = carryMotion;
            this.surfaceInset = surfaceInset;
            this.useVerticalHitZones = useVerticalHitZones;
            this.verticalZoneHalfSpanMul = verticalZoneHalfSpanMul;
            this.patchRadius = patchRadius;
            this.baseSpeed = baseSpeed;
            this.coneAmount = coneAmount;
            this.upwardKick = upwardKick;
            this.verticalScatter = verticalScatter;
            this.swirlAmount = swirlAmount;
            this.phase = phase;
        }

        @Nonnull
        private static GeneralizedSprayBurst still(
                double surfaceInset,
                boolean useVerticalHitZones,
                double verticalZoneHalfSpanMul,
                double patchRadius,
                double phase
        ) {
            return new GeneralizedSprayBurst(
                    false,
                    new Vec3(0.0, 0.0, 0.0),
                    surfaceInset,
                    useVerticalHitZones,
                    verticalZoneHalfSpanMul,
                    patchRadius,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    phase
            );
        }
    }

    /**
     * A sub-band given as fractions of box height, with minFrac <= maxFrac as produced by
     * resolveVerticalSurfaceBand.
     */
    private static final class VerticalBandSlice {
        private final double minFrac;
        private final double maxFrac;

        private VerticalBandSlice(double minFrac, double maxFrac) {
            this.minFrac = minFrac;
            this.maxFrac = maxFrac;
        }
    }

    /**
     * A point on or just inside a box face, together with that face's axis normal.
     */
    private static final class SurfaceSample {
        @Nonnull
        private final Vec3 point;
        @Nonnull
        private final Vec3 normal;

        private SurfaceSample(@Nonnull Vec3 point, @Nonnull Vec3 normal) {
            this.point = point;
            this.normal = normal;
        }
    }

    /**
     * The two directions built by buildTangentBasis, used to lay particles out on disks and to add
     * fan and curl motion.
     */
    private static final class TangentBasis {
        @Nonnull
        private final Vec3 tangentA;
        @Nonnull
        private final Vec3 tangentB;

        private TangentBasis(@Nonnull Vec3 tangentA, @Nonnull Vec3 tangentB) {
            this.tangentA = tangentA;
            this.tangentB = tangentB;
        }
    }

    /**
     * Sorted control fractions (low < mid < high) and the percent each motion quantity takes at
     * them, as produced by resolveMotionHealthCurve.
     */
    private static final class MotionHealthCurve {
        private final double lowHealthFrac;
        private final double midHealthFrac;
        private final double highHealthFrac;
        private final double forceAtLowPercent;
        private final double forceAtMidPercent;
        private final double forceAtHighPercent;
        private final double coneRangeAtLowPercent;
        private final double coneRangeAtMidPercent;
        private final double coneRangeAtHighPercent;
        private final double yConeRangeAtLowPercent;
        private final double yConeRangeAtMidPercent;
        private final double yConeRangeAtHighPercent;

        private MotionHealthCurve(
                double lowHealthFrac,
                double midHealthFrac,
                double highHealthFrac,
                double forceAtLowPercent,
                double forceAtMidPercent,
                double forceAtHighPercent,
                double coneRangeAtLowPercent,
                double coneRangeAtMidPercent,
                double coneRangeAtHighPercent,
                double yConeRangeAtLowPercent,
                double yConeRangeAtMidPercent,
                double yConeRangeAtHighPercent
        ) {
            this.lowHealthFrac = lowHealthFrac;
            this.midHealthFrac = midHealthFrac;
            this.highHealthFrac = highHealthFrac;
            this.forceAtLowPercent = forceAtLowPercent;
            this.forceAtMidPercent = forceAtMidPercent;
            this.forceAtHighPercent = forceAtHighPercent;
            this.coneRangeAtLowPercent = coneRangeAtLowPercent;
            this.coneRangeAtMidPercent = coneRangeAtMidPercent;
            this.coneRangeAtHighPercent = coneRangeAtHighPercent;
            this.yConeRangeAtLowPercent = yConeRangeAtLowPercent;
            this.yConeRangeAtMidPercent = yConeRangeAtMidPercent;
            this.yConeRangeAtHighPercent = yConeRangeAtHighPercent;
        }
    }

    /**
     * Final force and cone ranges, each already within [0, 5], plus the config flag for vertical
     * hit zones.
     */
    private static final class SprayMotionSettings {
        private final double force;
        private final double coneRange;
        private final double verticalConeRange;
        private final boolean useVerticalHitZones;

        private SprayMotionSettings(
                double force,
                double coneRange,
                double verticalConeRange,
                boolean useVerticalHitZones
        ) {
            this.force = force;
            this.coneRange = coneRange;
            this.verticalConeRange = verticalConeRange;
            this.useVerticalHitZones = useVerticalHitZones;
        }
    }

    private static final class MotionHealthMultipliers {
        /**
         * Used when health-based motion scaling is off, so config values plus damage additions are
         * not scaled further.
         */
        private static final MotionHealthMultipliers IDENTITY = new MotionHealthMultipliers(1.0, 1.0, 1.0);

        private final double forceMultiplier;
        private final double coneRangeMultiplier;
        private final double yConeRangeMultiplier;

        private MotionHealthMultipliers(
                double forceMultiplier,
                double coneRangeMultiplier,
                double yConeRangeMultiplier
        ) {
            this.forceMultiplier = forceMultiplier;
            this.coneRangeMultiplier = coneRangeMultiplier;
            this.yConeRangeMultiplier = yConeRangeMultiplier;
        }
    }

    /**
     * Particle scale bounds passed to the factory; min is at least 0.03 and max is at least min.
     */
    private static final class ScaleRange {
        private final float min;
        private final float max;

        private ScaleRange(float min, float max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Spawn position and initial velocity of one particle; still particles have zero velocity.
     */
    private static final class ParticleSpec {
        private final double x;
        private final double y;
        private final double z;
        private final double vx;
        private final double vy;
        private final double vz;

        private ParticleSpec(double x, double y, double z, double vx, double vy, double vz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
        }
    }
}
