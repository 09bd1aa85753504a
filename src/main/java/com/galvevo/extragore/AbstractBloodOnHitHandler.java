/*
 * Turns damage on living entities into client-side blood particle bursts, fed either by synced
 * damage messages passed to handleSyncedDamage0 or by health drops that a per-tick scan of the
 * client world notices. Per-entity maps keyed by entity id tie the two paths together: the local
 * player's swings leave a short-lived attack context, messages and spawns start countdowns that
 * mute the scan, and scan hits wait one tick in a queue where a late message can cancel them.
 * Every accepted hit ends in spawnBloodAtEntity, which scales the burst and picks one of three
 * spray shapes by damage kind.
 */
package com.galvevo.extragore;

import com.galvevo.extragore.json.BloodAmalgamationPolicy;
import com.galvevo.extragore.json.BloodBrightnessMode;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.json.BloodStyle;
import com.galvevo.extragore.pack.BloodDamageKind;
import com.galvevo.extragore.pack.PacketBloodDamage;
import com.galvevo.extragore.particle.ClientSprites;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.ParticleBloodFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-only base handler whose annotated methods run on the event bus, while handleSyncedDamage0
 * is the protected entry point for synced damage. Subclasses only supply handlesTargetType. All
 * state lives in the instance maps below and is reset wholesale when the client world goes away.
 */
@SideOnly(Side.CLIENT)
public abstract class AbstractBloodOnHitHandler {
  /**
   * One shared factory builds every blood particle; addBloodParticle feeds it a packed int
   * argument array.
   */
  private static final IParticleFactory BLOOD_FACTORY = new ParticleBloodFactory();

  /**
   * Countdown lengths in client ticks. A synced message mutes the fallback scan for
   * RECENT_SYNC_TICKS, a spawn mutes repeats for RECENT_BLOOD_SPAWN_TICKS, snapshots unseen for
   * more than SNAPSHOT_STALE_TICKS are dropped, swings live PLAYER_ATTACK_CONTEXT_TICKS and a
   * non-final hit's damage is kept RECENT_DAMAGE_SCALE_TICKS. Example: a sync noted between ticks
   * is counted down to 3, 2 and 1 before the next three scans and is gone before the fourth.
   */
  private static final int RECENT_SYNC_TICKS = 4;
  private static final int RECENT_BLOOD_SPAWN_TICKS = 2;
  private static final int SNAPSHOT_STALE_TICKS = 20;
  private static final int DEFAULT_FALLBACK_DELAY_TICKS = 1;
  private static final int PLAYER_ATTACK_CONTEXT_TICKS = 8;
  private static final int RECENT_DAMAGE_SCALE_TICKS = 40;

  /**
   * Blood is spawned and health tracked only for entities within 48 blocks of the view entity,
   * compared in squared distance (2304) so no square root is needed.
   */
  private static final double MAX_SPAWN_DISTANCE_SQ = 48.0 * 48.0;
  private static final float MIN_RUNTIME_PARTICLE_SCALE = 0.03F;
  /**
   * Hits realizing less than half a health point produce no blood; DAMAGE_GATE_EPSILON lets values
   * just under 0.5 from float rounding still pass, e.g. 0.49995 + 0.0001 >= 0.5.
   */
  private static final float MIN_REALIZED_DAMAGE_FOR_BLOOD = 0.5F;
  private static final float DAMAGE_GATE_EPSILON = 1.0E-4F;
  private static final float DEFAULT_PLAYER_ATTACK_DAMAGE = 1.0F;

  /**
   * Still-particle placement: horizontal spread is 22% of box width or depth (at least 0.02),
   * height falls between 34% and 82% of the box, and impact-like hits shrink the horizontal spread
   * to 84%.
   */
  private static final double SPAWN_XZ_MIN = 0.02;
  private static final double SPAWN_XZ_FRAC = 0.22;
  private static final double SPAWN_Y_MIN_FRAC = 0.34;
  private static final double SPAWN_Y_MAX_FRAC = 0.82;
  private static final double IMPACT_SPAWN_XZ_TIGHTEN = 0.84;
  /**
   * Keeps clamped points a hair inside the bounding box and is the minimum margin left when
   * surface insets shrink on thin boxes.
   */
  private static final double SPAWN_INSIDE_EPS = 0.001;

  /**
   * Surface spray samples sit 0.02 inside the face; falls sample between 8% and 42% of the box
   * height unless a mostly horizontal contact normal raises the upper bound.
   */
  private static final double DEFAULT_GENERALIZED_SURFACE_INSET = 0.02;
  private static final double DEFAULT_SINGLE_IMPACT_SURFACE_INSET = 0.02;
  private static final double DEFAULT_SINGLE_IMPACT_BAND_MIN_FRAC = 0.08;
  private static final double DEFAULT_SINGLE_IMPACT_BAND_MAX_FRAC = 0.42;

  /**
   * Axis unit vectors used as face normals and fallbacks. The face samplers pair WEST and EAST
   * with the min and max x faces, SOUTH and NORTH with the min and max z faces.
   */
  private static final Vec3d UP = new Vec3d(0.0, 1.0, 0.0);
  private static final Vec3d DOWN = new Vec3d(0.0, -1.0, 0.0);
  private static final Vec3d EAST = new Vec3d(1.0, 0.0, 0.0);
  private static final Vec3d WEST = new Vec3d(-1.0, 0.0, 0.0);
  private static final Vec3d NORTH = new Vec3d(0.0, 0.0, 1.0);
  private static final Vec3d SOUTH = new Vec3d(0.0, 0.0, -1.0);

  /**
   * The golden angle, about 2.39996 radians; stepping each particle by it spreads particles evenly
   * around a disk without visible spokes.
   */
  private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

  /**
   * Spray motion settings share a 0 to 5 scale (MOTION_SETTING_MAX) and health-curve percentages
   * are clamped to 0 to 500 (MOTION_PERCENT_MAX).
   */
  private static final double DEFAULT_MOTION_FORCE = 3.0;
  private static final double DEFAULT_MOTION_CONE = 3.0;
  private static final double DEFAULT_MOTION_Y_CONE = 2.0;
  private static final double MOTION_SETTING_MAX = 5.0;
  private static final double MOTION_PERCENT_MAX = 500.0;
  private static final double BASE_SPRAY_RESPONSE_BLEND = 0.5;

  /**
   * Default health-motion curve: at 80% health and above the spray runs at 70% force, 75% cone and
   * 75% vertical cone; at 55% at 100% of each; at 30% and below it rises to 140%, 130% and 135%.
   * Weaker targets therefore spray harder and wider.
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
  private static final double MOTION_CURVE_EPSILON = 1.0E-4;

  /**
   * Health at or below this counts as zero, which makes a hit final.
   */
  private static final float FINAL_HIT_HEALTH_EPSILON = 1.0E-4F;

  /**
   * Speed, upward kick, cone and swirl ranges for the directional spray, with separate impact and
   * passive sets; the builders use the midpoint of each min and max, e.g. impact speed (0.035 +
   * 0.105) / 2 = 0.07 before force scaling.
   */
  private static final double IMPACT_SPEED_MIN = 0.035;
  private static final double IMPACT_SPEED_MAX = 0.105;
  private static final double PASSIVE_SPEED_MIN = 0.012;
  private static final double PASSIVE_SPEED_MAX = 0.04;

  private static final double IMPACT_UPWARD_MIN = 0.02;
  private static final double IMPACT_UPWARD_MAX = 0.075;
  private static final double PASSIVE_UPWARD_MIN = 0.008;
  private static final double PASSIVE_UPWARD_MAX = 0.028;

  private static final double IMPACT_CONE_BASE = 0.05;
  private static final double IMPACT_CONE_PER_CONFIG = 0.095;
  private static final double PASSIVE_CONE_BASE = 0.03;
  private static final double PASSIVE_CONE_PER_CONFIG = 0.045;

  private static final double IMPACT_SWIRL = 0.105;
  private static final double PASSIVE_SWIRL = 0.045;

  /**
   * Fall splash tuning; its midpoint speed is 0.051 and midpoint upward kick 0.037 before force
   * scaling.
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
   * Carried motion is 3.5% of the source's speed, capped at 0.08 before force and per-mode
   * factors.
   */
  private static final double SOURCE_MOTION_CARRY = 0.035;
  private static final double SOURCE_MOTION_CARRY_MAX = 0.08;

  /**
   * Limits for the directional spray's wound disk radius.
   */
  private static final double WOUND_DISK_MIN = 0.025;
  private static final double WOUND_DISK_MAX = 0.18;

  /**
   * Vertical hit bands split the box height into thirds at 1/3 and 2/3, with band centers at 1/6,
   * 1/2 and 5/6 of the height.
   */
  private static final double HIT_Y_BAND_LOW_CENTER_FRAC = 1.0D / 6.0D;
  private static final double HIT_Y_BAND_MID_CENTER_FRAC = 0.5D;
  private static final double HIT_Y_BAND_HIGH_CENTER_FRAC = 5.0D / 6.0D;
  private static final double HIT_Y_BAND_LOW_THRESHOLD_FRAC = 1.0D / 3.0D;
  private static final double HIT_Y_BAND_HIGH_THRESHOLD_FRAC = 2.0D / 3.0D;

  /**
   * Per-entity state keyed by entity id. pendingPlayerAttacks holds the local player's recent
   * swings; clientDamageSnapshots hold last seen health and movement for fallback inference;
   * recentSyncedDamage and recentBloodSpawns are tick countdowns whose presence mutes the scan;
   * recentDamageScaleAmounts keeps the last non-final hit's damage so a killing blow can be scaled
   * by it; delayedFallbackSpawns holds scan hits waiting one tick for a possible synced message.
   */
  private final Map<Integer, AttackContext> pendingPlayerAttacks = new HashMap<>();
  private final Map<Integer, ClientDamageSnapshot> clientDamageSnapshots = new HashMap<>();
  private final Map<Integer, Integer> recentSyncedDamage = new HashMap<>();
  private final Map<Integer, Integer> recentBloodSpawns = new HashMap<>();
  private final Map<Integer, DamageScaleMemory> recentDamageScaleAmounts = new HashMap<>();
  private final Map<Integer, DelayedFallbackSpawn> delayedFallbackSpawns = new HashMap<>();

  protected AbstractBloodOnHitHandler() {}

  /**
   * A false result makes isBloodTargetBlocked report the target as blocked, which stops blood and
   * drops tracking at each place that check is made.
   */
  protected abstract boolean handlesTargetType(@Nonnull EntityLivingBase target);

  /**
   * Guesses a kind when no synced message explains a health drop: a fall or wall heuristic wins,
   * otherwise a pending player swing implies IMPACT. UNKNOWN tells callers to skip the fallback
   * spawn.
   */
  @Nonnull
  private BloodDamageKind inferFallbackDamageKind(@Nonnull EntityLivingBase target, boolean hasPendingAttackContext) {
    ClientDamageSnapshot snapshot = this.clientDamageSnapshots.get(target.func_145782_y());
    if (didLikelyTakeFallDamage(target, snapshot))
      return BloodDamageKind.FALL;
    return hasPendingAttackContext ? BloodDamageKind.IMPACT : BloodDamageKind.UNKNOWN;
  }

  /**
   * Judges a fall or wall hit by comparing the stored previous-tick state with the target now.
   * With no snapshot there is no history, so the answer is false.
   */
  private static boolean didLikelyTakeFallDamage(@Nonnull EntityLivingBase target, @Nullable ClientDamageSnapshot snapshot) {
    if (snapshot == null)
      return false;

    // Landing: the snapshot was not on the ground (lastOnGround is captured from field_70122_E)
    // and now is, after more than 2.5 blocks of fall distance or a downward speed beyond 0.45.
    // Example: lastOnGround false, now grounded, lastFallDistance 3.1 gives true.
    boolean landedAfterFall = !snapshot.lastOnGround && target.field_70122_E && (snapshot.lastFallDistance > 2.5F || snapshot.lastMotionY < -0.45);
    // A stored fall distance above 2.5 while grounded or with field_70124_G set also counts, even
    // if the snapshot was already grounded.
    boolean carriedFallDistance = snapshot.lastFallDistance > 2.5F && (target.field_70122_E || target.field_70124_G);
    // Wall hit: still airborne but colliding horizontally now, having either collided last tick
    // too or been falling faster than 0.08.
    boolean wallImpact = !target.field_70122_E && target.field_70123_F && (snapshot.lastCollidedHorizontally || snapshot.lastMotionY < -0.08);
    return landedAfterFall || carriedFallDistance || wallImpact;
  }

  /**
   * Records the local player's melee swing so a later health drop or synced message gets a
   * direction and an estimated damage. Swings by other players, swings in a world without
   * field_72995_K set and non-living targets are ignored.
   */
  @SubscribeEvent
  public final void onAttackEntity(@Nonnull AttackEntityEvent event) {
    Minecraft minecraft = Minecraft.func_71410_x();
    EntityPlayer player = event.getEntityPlayer();
    if (minecraft.field_71439_g == null)
      return;
    if (player != minecraft.field_71439_g) {
      return;
    }
    if (!player.field_70170_p.field_72995_K)
      return;
    if (!(event.getTarget() instanceof EntityLivingBase))
      return;

    EntityLivingBase target = (EntityLivingBase)event.getTarget();
    // A blocked or removed target must not keep an old context, or a later hit could pick up a
    // stale direction.
    if (target.field_70128_L || isBloodTargetBlocked(target)) {
      this.pendingPlayerAttacks.remove(target.func_145782_y());
      return;
    }

    // A new swing replaces any earlier context for the same target and restarts its 8-tick
    // lifetime.
    this.pendingPlayerAttacks.put(
      target.func_145782_y(), new AttackContext(createAttackDirectionalContext(player, target), estimatePlayerAttackDamage(player))
    );
  }

  /**
   * Per-tick upkeep, run at END phase only so each tick's work happens once.
   */
  @SubscribeEvent
  public final void onClientTick(@Nonnull TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END)
      return;

    Minecraft minecraft = Minecraft.func_71410_x();
    // Without a client world every stored id is meaningless, so all maps are cleared.
    if (minecraft.field_71441_e == null) {
      clearAllTracking();
      return;
    }

    // Order matters: countdowns expire first so the scan sees current mute state, and queued
    // spawns run before the scan, so a fallback queued by this tick's scan waits until the next
    // tick and can still be cancelled by a synced message arriving in between.
    tickCountdownMap(this.recentSyncedDamage);
    tickCountdownMap(this.recentBloodSpawns);
    tickDamageScaleMemory();
    processDelayedFallbackSpawns(minecraft);
    scanFallbackDamage(minecraft);

    // Swings age out after their tick budget, or at once when the target is gone, removed or
    // blocked; removal goes through the iterator to avoid concurrent modification.
    Iterator<java.util.Map.Entry<Integer, AttackContext>> attackIterator = this.pendingPlayerAttacks.entrySet().iterator();
    while (attackIterator.hasNext()) {
      java.util.Map.Entry<Integer, AttackContext> entry = attackIterator.next();
      Entity entity = minecraft.field_71441_e.func_73045_a(entry.getKey().intValue());
      if (!(entity instanceof EntityLivingBase) || entity.field_70128_L || isBloodTargetBlocked((EntityLivingBase)entity)) {
        attackIterator.remove();
        continue;
      }

      AttackContext attackContext = entry.getValue();
      attackContext.ticksRemaining--;
      if (attackContext.ticksRemaining <= 0)
        attackIterator.remove();
    }
  }

  /**
   * Clears tracking only when the unloading world has field_72995_K set.
   */
  @SubscribeEvent
  public final void onWorldUnload(@Nonnull WorldEvent.Unload event) {
    if (event.getWorld().field_72995_K)
      clearAllTracking();
  }

  /**
   * Entry point for a synced damage message. It rebuilds consistent pre and post health, drops
   * hits under half a point, records the sync so the fallback path stands down, consumes the
   * matching swing, then spawns blood unless the kind is disabled or the target bled within the
   * last couple of ticks. A final hit bypasses that repeat check so a kill is not swallowed by an
   * earlier burst.
   */
  protected final void handleSyncedDamage0(@Nonnull PacketBloodDamage message) {
    Minecraft minecraft = Minecraft.func_71410_x();
    // Without a world the entity cannot be resolved, so its tracking is dropped rather than left
    // behind.
    if (minecraft.field_71441_e == null) {
      clearTrackingForEntity(message.getEntityId());
      return;
    }
    Entity entity = minecraft.field_71441_e.func_73045_a(message.getEntityId());
    if (!(entity instanceof EntityLivingBase)) {
      clearTrackingForEntity(message.getEntityId());
      return;
    }

    EntityLivingBase target = (EntityLivingBase)entity;
    if (isBloodTargetBlocked(target)) {
      clearTrackingForEntity(message.getEntityId());
      return;
    }

    HitDamageContext hitDamage = buildSyncedDamageContext(target, message);
    // Finality is judged before the damage gate so the same value drives health scaling and the
    // repeat-spawn bypass below.
    boolean finalHit = isFinalHitForSplash(hitDamage);
    if (!hasEnoughRealizedDamageForBlood(hitDamage))
      return;

    // Noted before the kind check, so even a disabled kind still cancels any queued fallback spawn
    // and mutes the scan; otherwise the scan could spawn blood for a hit the message already
    // reported.
    noteSyncedDamage(target, resolvePostHitHealthForScaling(target, hitDamage, finalHit));

    // The swing is consumed even when no blood follows, so it cannot be reused for a later hit.
    AttackContext attackContext = this.pendingPlayerAttacks.remove(message.getEntityId());
    if (shouldSkipBloodForKind(message.getKind()))
      return;
    if (this.recentBloodSpawns.containsKey(message.getEntityId()) && !finalHit)
      return;

    // If the message carries no usable look vector this is null and spawnBloodAtEntity falls back
    // to the swing's own directional context.
    DirectionalContext directionalContext = createDirectionalContext(message.getSourcePos(), message.getSourceLookDir(), message.getSourceMotion(), message.getHitYBand());
    spawnBloodAtEntity(target, attackContext, directionalContext, hitDamage, message.getKind());
    noteBloodSpawn(message.getEntityId());
  }

  /**
   * Blocked when the subclass does not handle the type or the client configuration blocks this
   * target.
   */
  private boolean isBloodTargetBlocked(@Nonnull EntityLivingBase target) {
    return !handlesTargetType(target) || ModConfigurationClient.isBloodTargetBlocked(target);
  }

  /**
   * Runs queued fallback spawns. An entry is dropped when its entity vanished or is blocked, or a
   * synced message or another spawn arrived meanwhile. If field_70128_L became set during the
   * wait, blood spawns at once as a forced final hit; otherwise the countdown runs out and the
   * queued hit spawns as recorded.
   */
  private void processDelayedFallbackSpawns(@Nonnull Minecraft minecraft) {
    World world = minecraft.field_71441_e;
    if (this.delayedFallbackSpawns.isEmpty())
      return;

    Iterator<java.util.Map.Entry<Integer, DelayedFallbackSpawn>> spawnIterator = this.delayedFallbackSpawns.entrySet().iterator();
    while (spawnIterator.hasNext()) {
      java.util.Map.Entry<Integer, DelayedFallbackSpawn> entry = spawnIterator.next();
      int entityId = entry.getKey().intValue();
      DelayedFallbackSpawn delayed = entry.getValue();

      Entity entity = world.func_73045_a(entityId);
      if (!(entity instanceof EntityLivingBase)) {
        spawnIterator.remove();
        continue;
      }

      EntityLivingBase target = (EntityLivingBase)entity;
      if (isBloodTargetBlocked(target)) {
        spawnIterator.remove();
        continue;
      }

      // A synced message or a spawn since queuing means this hit is already covered.
      if (this.recentSyncedDamage.containsKey(Integer.valueOf(entityId)) || this.recentBloodSpawns.containsKey(Integer.valueOf(entityId))) {
        spawnIterator.remove();
        continue;
      }

      if (entity.field_70128_L) {
        spawnIterator.remove();
        if (!shouldSkipBloodForKind(delayed.kind)) {
          // The queued damage is rewritten to end at zero health; e.g. queued 12 to 7 with 5
          // incoming becomes 5 to 0 with 5 incoming.
          HitDamageContext finalDamage = forceFinalHitDamage(delayed.hitDamage);
          if (hasEnoughRealizedDamageForBlood(finalDamage)) {
            spawnBloodAtEntity(target, delayed.attackContext, null, finalDamage, delayed.kind);
            noteBloodSpawn(entityId);
          }
        }
        continue;
      }

      // DEFAULT_FALLBACK_DELAY_TICKS is 1, so the first decrement reaches zero and the spawn
      // happens one tick after queuing.
      delayed.ticksRemaining--;
      if (delayed.ticksRemaining > 0)
        continue;

      spawnIterator.remove();
      if (shouldSkipBloodForKind(delayed.kind) || !hasEnoughRealizedDamageForBlood(delayed.hitDamage))
        continue;

      spawnBloodAtEntity(target, delayed.attackContext, null, delayed.hitDamage, delayed.kind);
      noteBloodSpawn(entityId);
    }
  }

  /**
   * Fallback detector: walks each entity in world.field_72996_f within range, compares current
   * health with its snapshot and queues a delayed spawn when health fell at least half a point,
   * field_70737_aN is positive, nothing synced or spawned recently and a kind can be inferred.
   * Snapshots of entities not seen for over 20 ticks, including out-of-range and removed ones, are
   * discarded.
   */
  private void scanFallbackDamage(@Nonnull Minecraft minecraft) {
    World world = minecraft.field_71441_e;
    Entity viewEntity = minecraft.func_175606_aa();
    Set<Integer> seenEntityIds = new HashSet<>();

    for (Entity entity : world.field_72996_f) {
      if (!(entity instanceof EntityLivingBase))
        continue;

      EntityLivingBase target = (EntityLivingBase)entity;
      // Out-of-range entities are skipped without refreshing their snapshot, so they age toward
      // removal; with no view entity every entity is scanned.
      if (viewEntity != null && target.func_70068_e(viewEntity) > MAX_SPAWN_DISTANCE_SQ)
        continue;

      int entityId = target.func_145782_y();
      if (isBloodTargetBlocked(target)) {
        clearTrackingForEntity(entityId);
        continue;
      }

      // A removed entity gets one chance at a killing-blow spawn and is not marked seen, so its
      // snapshot expires later.
      if (entity.field_70128_L) {
        handleFallbackDeathDamage(target, entityId);
        continue;
      }

      seenEntityIds.add(Integer.valueOf(entityId));

      // Max health is floored at 1 and health clamped into range so the difference below stays
      // within bounds.
      float maxHealth = Math.max(1.0F, target.func_110138_aP());
      float health = MathHelper.func_76131_a(target.func_110143_aJ(), 0.0F, maxHealth);
      ClientDamageSnapshot snapshot = this.clientDamageSnapshots.get(Integer.valueOf(entityId));

      // A first sighting only records a baseline; no damage can be inferred yet.
      if (snapshot == null) {
        this.clientDamageSnapshots.put(Integer.valueOf(entityId), new ClientDamageSnapshot(target, health));
        continue;
      }

      // Example: lastHealth 20 and health 14 give 6 inferred damage, which clears the 0.5 gate.
      float inferredDamage = Math.max(0.0F, snapshot.lastHealth - health);
      boolean healthDropped = (inferredDamage + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD);
      boolean recentPacket = this.recentSyncedDamage.containsKey(Integer.valueOf(entityId));
      boolean recentSpawn = this.recentBloodSpawns.containsKey(Integer.valueOf(entityId));
      boolean hasPendingAttackContext = this.pendingPlayerAttacks.containsKey(Integer.valueOf(entityId));
      BloodDamageKind fallbackKind = inferFallbackDamageKind(target, hasPendingAttackContext);

      // UNKNOWN means neither a fall nor a recent swing explains the drop, so nothing is queued. A
      // queued entry replaces any earlier one for the entity.
      if (healthDropped && target.field_70737_aN > 0 && !recentPacket && !recentSpawn && fallbackKind != BloodDamageKind.UNKNOWN) {
        HitDamageContext hitDamage = new HitDamageContext(snapshot.lastHealth, health, maxHealth, inferredDamage);
        AttackContext attackContext = this.pendingPlayerAttacks.remove(Integer.valueOf(entityId));
        this.delayedFallbackSpawns.put(Integer.valueOf(entityId), new DelayedFallbackSpawn(hitDamage, attackContext, fallbackKind));
      }

      // Refreshed whether or not a spawn was queued, so the next tick measures only new damage.
      snapshot.lastHealth = health;
      snapshot.missingTicks = 0;
      snapshot.captureState(target);
    }

    // Age snapshots of entities not seen this tick; seen ones had missingTicks reset above.
    Iterator<java.util.Map.Entry<Integer, ClientDamageSnapshot>> snapshotIterator = this.clientDamageSnapshots.entrySet().iterator();
    while (snapshotIterator.hasNext()) {
      java.util.Map.Entry<Integer, ClientDamageSnapshot> entry = snapshotIterator.next();
      if (!seenEntityIds.contains(entry.getKey())) {
        ClientDamageSnapshot snapshot = entry.getValue();
        snapshot.missingTicks++;
        if (snapshot.missingTicks > SNAPSHOT_STALE_TICKS)
          snapshotIterator.remove();
      }
    }
  }

  /**
   * Handles an entity already removed while its snapshot still shows health. Every branch past the
   * first check sets lastHealth to zero, so later ticks return at that check and the kill is
   * queued at most once. The queued hit runs from the last known health down to zero.
   */
  private void handleFallbackDeathDamage(@Nonnull EntityLivingBase target, int entityId) {
    ClientDamageSnapshot snapshot = this.clientDamageSnapshots.get(Integer.valueOf(entityId));
    if (snapshot == null || snapshot.lastHealth <= FINAL_HIT_HEALTH_EPSILON)
      return;
    // A synced message or spawn already covered this death.
    if (this.recentSyncedDamage.containsKey(Integer.valueOf(entityId)) || this.recentBloodSpawns.containsKey(Integer.valueOf(entityId))) {
      snapshot.lastHealth = 0.0F;
      snapshot.missingTicks = 0;
      return;
    }

    boolean hasPendingAttackContext = this.pendingPlayerAttacks.containsKey(Integer.valueOf(entityId));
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

    float maxHealth = Math.max(1.0F, target.func_110138_aP());
    float previousHealth = clampF(snapshot.lastHealth, maxHealth);
    // Less than half a point left means the kill itself cannot pass the blood gate.
    if (previousHealth + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD) {
      snapshot.lastHealth = 0.0F;
      snapshot.missingTicks = 0;
      snapshot.captureState(target);
      return;
    }

    AttackContext attackContext = this.pendingPlayerAttacks.remove(Integer.valueOf(entityId));
    // Incoming damage equals the remaining health; e.g. lastHealth 3 of max 20 queues 3 to 0 with
    // 3 incoming.
    HitDamageContext finalDamage = new HitDamageContext(previousHealth, 0.0F, maxHealth, previousHealth);
    this.delayedFallbackSpawns.put(Integer.valueOf(entityId), new DelayedFallbackSpawn(finalDamage, attackContext, fallbackKind));

    snapshot.lastHealth = 0.0F;
    snapshot.missingTicks = 0;
    snapshot.captureState(target);
  }

  /**
   * Builds and emits one burst. After distance, world and damage gates it resolves scaling from
   * configuration, post-hit health and damage, then picks one shape: falls use the single-impact
   * splash, the kinds listed in shouldUseGeneralizedSplashControl use the all-over surface splash
   * when not impact-like, and the rest use the directional wound spray. Burst parameters are
   * computed once; each particle then gets its own position, velocity and one of four texture
   * variants.
   */
  private void spawnBloodAtEntity(@Nonnull EntityLivingBase target, @Nullable AttackContext attackContext, @Nullable DirectionalContext syncedDirectionalContext, @Nonnull HitDamageContext hitDamage, @Nonnull BloodDamageKind damageKind) {
    if (isBloodTargetBlocked(target))
      return;

    // Particles are handed to minecraft.field_71452_i in addBloodParticle, so a null value ends
    // the call here.
    Minecraft minecraft = Minecraft.func_71410_x();
    if (minecraft.field_71452_i == null)
      return;

    World world = target.field_70170_p;
    if (!world.field_72995_K)
      return;

    Entity viewEntity = minecraft.func_175606_aa();
    if (viewEntity != null && target.func_70068_e(viewEntity) > MAX_SPAWN_DISTANCE_SQ)
      return;
    if (!hasEnoughRealizedDamageForBlood(hitDamage))
      return;

    BloodEntityConfig.Values config = BloodEntityConfig.getValues(target);
    boolean finalHit = isFinalHitForSplash(hitDamage);
    float postHealthForScaling = resolvePostHitHealthForScaling(target, hitDamage, finalHit);
    // Damage for scaling is read before the memory is cleared or updated below, so a killing blow
    // can still use the previous hit's damage.
    float damageAmountForScaling = resolveDamageAmountForScaling(target, attackContext, hitDamage, finalHit);
    // A null result from BloodHitScaling.resolve means no burst for this target.
    BloodHitScaling.Resolved resolved = BloodHitScaling.resolve(target, config, postHealthForScaling, hitDamage.maxHealth, damageAmountForScaling);
    if (resolved == null)
      return;

    AxisAlignedBB boundingBox = getEntityBoundingBox(target);
    ClientDamageSnapshot snapshot = this.clientDamageSnapshots.get(target.func_145782_y());
    Random random = world.field_73012_v;
    BloodHitScaling.SprayDamageAdditions sprayDamage = BloodHitScaling.resolveSprayDamageAdditions(damageAmountForScaling);
    // Impact-like means IMPACT or EXPLOSION, or any kind outside the passive list when the local
    // player's swing preceded it; it tightens still-particle spread and selects the faster impact
    // tuning.
    boolean impactLike = (damageKind == BloodDamageKind.IMPACT || damageKind == BloodDamageKind.EXPLOSION || (attackContext != null && isPotentialImpactDamageKind(damageKind)));
    // Fractional counts are rounded, e.g. 3.5 gives 4; zero or fewer means no blood.
    int particleCount = (int)Math.round(resolved.countExact);
    if (particleCount <= 0)
      return;

    ScaleBits scaleBits = buildScaleBits(resolved);

    // A kill ends the memory; a non-final hit stores the larger of its scaling damage and the
    // swing's estimated damage for 40 ticks.
    if (finalHit) {
      this.recentDamageScaleAmounts.remove(Integer.valueOf(target.func_145782_y()));
    } else {
      rememberDamageScaleAmount(target.func_145782_y(), resolveDamageMemoryAmount(attackContext, damageAmountForScaling));
    }
    int rgbColor = config.rgb;
    BloodStyle style = config.style;
    BloodAmalgamationPolicy amalgamationPolicy = config.amalgamation;
    BloodBrightnessMode brightness = config.brightness;
    // Floats travel to the particle factory as raw int bits inside its int argument array.
    int dripChanceBits = Float.floatToRawIntBits(config.dripChance);
    int viscosityBits = Float.floatToRawIntBits(config.viscosity);

    // A direction from the synced message takes precedence over the one recorded with the player's
    // swing.
    DirectionalContext directionalContext = (syncedDirectionalContext != null) ? syncedDirectionalContext : ((attackContext != null) ? attackContext.directional : null);
    boolean singleImpactSplash = shouldUseSingleImpactSplashControl(damageKind);
    boolean generalizedSplash = (!singleImpactSplash && shouldUseGeneralizedSplashControl(damageKind, impactLike));
    // Only the burst for the chosen mode is built; the others stay null and the loop never reads
    // them.
    SprayBurst sprayBurst = (generalizedSplash || singleImpactSplash) ? null : buildSprayBurst(target, boundingBox, resolved.sizeProfile, sprayDamage, impactLike, damageKind, hitDamage, postHealthForScaling, finalHit, directionalContext, random);
    GeneralizedSprayBurst generalizedBurst = generalizedSplash ? buildGeneralizedSplashBurst(target, resolved.sizeProfile, sprayDamage, hitDamage, postHealthForScaling, finalHit, random) : null;
    SingleImpactSprayBurst singleImpactBurst = singleImpactSplash ? buildSingleImpactSplashBurst(target, resolved.sizeProfile, sprayDamage, hitDamage, postHealthForScaling, finalHit, directionalContext, snapshot, random) : null;

    for (int particleIndex = 0; particleIndex < particleCount; particleIndex++) {
      // Each particle draws one of four texture variants, used both as a factory argument and to
      // pick the group sprite.
      int textureVariant = random.nextInt(4);
      ParticleSpec particle = generalizedSplash ? createGeneralizedMovingParticle(boundingBox, generalizedBurst, particleIndex, particleCount, random) : (singleImpactSplash ? createSingleImpactMovingParticle(boundingBox, singleImpactBurst, particleIndex, particleCount, random) : createMovingParticle(boundingBox, resolved.sizeProfile, impactLike, sprayBurst, particleIndex, particleCount, random));
      addBloodParticle(minecraft, world, particle, textureVariant, ClientSprites.getGroupSprite(config.groupId, textureVariant), rgbColor, style, amalgamationPolicy, brightness, scaleBits, config.lifeMin, config.lifeMax, dripChanceBits, viscosityBits);
    }
  }

  /**
   * Places a motionless particle at random in the middle of the box: within 22% of width and depth
   * around the center (times 0.90 for SMALL, 1.12 for LARGE, then 0.84 when impact-like) and
   * between 34% and 82% of the height. Example for a 0.6 by 1.8 box, non-impact, other profile: x
   * within ±0.132 of center, y from 0.612 to 1.476 above the bottom.
   */
  @Nonnull
  private static ParticleSpec createStillParticle(@Nonnull AxisAlignedBB boundingBox, @Nonnull BloodHitScaling.SizeProfile sizeProfile, boolean impactLike, @Nonnull Random random) {
    // Sides are floored at 0.15 so tiny boxes still get a visible spread.
    double width = Math.max(0.15, boundingBox.field_72336_d - boundingBox.field_72340_a);
    double height = Math.max(0.15, boundingBox.field_72337_e - boundingBox.field_72338_b);
    double depth = Math.max(0.15, boundingBox.field_72334_f - boundingBox.field_72339_c);
    Vec3d center = getBoxCenter(boundingBox);

    double sizeSpreadMultiplier;
    switch (sizeProfile) {
      case SMALL:
        sizeSpreadMultiplier = 0.90;
        break;
      case LARGE:
        sizeSpreadMultiplier = 1.12;
        break;
      default:
        sizeSpreadMultiplier = 1.0;
        break;
    }
    double xRadius = Math.max(SPAWN_XZ_MIN, width * SPAWN_XZ_FRAC * sizeSpreadMultiplier);
    double zRadius = Math.max(SPAWN_XZ_MIN, depth * SPAWN_XZ_FRAC * sizeSpreadMultiplier);
    if (impactLike) {
      xRadius *= IMPACT_SPAWN_XZ_TIGHTEN;
      zRadius *= IMPACT_SPAWN_XZ_TIGHTEN;
    }
    double yMin = boundingBox.field_72338_b + height * SPAWN_Y_MIN_FRAC;
    double yMax = boundingBox.field_72338_b + height * SPAWN_Y_MAX_FRAC;

    double x = center.field_72450_a + randSigned(random) * xRadius;
    double y = randRange(random, yMin, yMax);
    double z = center.field_72449_c + randSigned(random) * zRadius;

    Vec3d spawnPosition = clampInsideBox(new Vec3d(x, y, z), boundingBox);
    return new ParticleSpec(spawnPosition.field_72450_a, spawnPosition.field_72448_b, spawnPosition.field_72449_c, 0.0, 0.0, 0.0);
  }

  /**
   * Directional wound spray for one particle. Particle i sits on a sunflower spiral: ring =
   * sqrt((i + 0.5) / n) grows toward 1 while the angle advances by the golden angle, so particles
   * fill the wound disk evenly. Example with n = 4: rings are about 0.354, 0.612, 0.791 and 0.935.
   * Inner particles travel faster and straighter; outer ones fan wider and swirl more.
   */
  @Nonnull
  private static ParticleSpec createMovingParticle(@Nonnull AxisAlignedBB boundingBox, @Nonnull BloodHitScaling.SizeProfile sizeProfile, boolean impactLike, @Nonnull SprayBurst spray, int particleIndex, int particleCount, @Nonnull Random random) {
    // A burst with neither wound point nor motion carries no geometry, so the particle falls back
    // to random placement.
    if (!spray.hasMotion && !spray.hasWoundPoint) {
      return createStillParticle(boundingBox, sizeProfile, impactLike, random);
    }

    double count = Math.max(1, particleCount);
    double ring = Math.sqrt((particleIndex + 0.5) / count);
    double angle = spray.phase + particleIndex * GOLDEN_ANGLE;
    double sin = Math.sin(angle);
    double cos = Math.cos(angle);
    // The disk radius never drops below a quarter of the wound radius, keeping the center from
    // bunching; e.g. ring 0.354 gives about 0.516 of it.
    double diskRadius = spray.woundDiskRadius * (0.25 + ring * 0.75);
    Vec3d spawnPos = addVec(spray.woundPoint, addVec(spray.tangentA.func_186678_a(cos * diskRadius), spray.tangentB.func_186678_a(sin * diskRadius)));
    spawnPos = clampInsideBox(spawnPos, boundingBox);

    // A wound point without motion happens when force is zero but a vertical hit band is known;
    // particles still mark the wound but stay put.
    if (!spray.hasMotion) {
      return new ParticleSpec(spawnPos.field_72450_a, spawnPos.field_72448_b, spawnPos.field_72449_c, 0.0, 0.0, 0.0);
    }

    // pulse varies between 0.94 and 1.06 along the spiral, and the ring factor lowers speed from
    // 1.05 at the center to 0.79 at the rim.
    double pulse = 0.94 + 0.12 * (0.5 + 0.5 * Math.sin(angle * 1.618 + spray.phase));
    double speed = spray.baseSpeed * (1.05 - 0.26 * ring) * pulse;
    double spread = spray.coneAmount * ring;
    Vec3d radialFan = addVec(spray.tangentA.func_186678_a(cos), spray.tangentB.func_186678_a(sin));
    // The fan is added to the spray direction and renormalized; if the sum cancels out, the unbent
    // direction is used.
    Vec3d travelDirection = normalizeOrDefault(addVec(spray.direction, radialFan.func_186678_a(spread)), spray.direction);
    // curl is the fan direction turned a quarter turn within the tangent plane, producing swirl
    // around the spray axis.
    Vec3d curl = addVec(spray.tangentA.func_186678_a(-sin), spray.tangentB.func_186678_a(cos));
    double verticalWave = Math.sin(angle * 0.73 + spray.phase * 0.31);
    double upward = spray.upwardKick * (1.0 - 0.20 * ring) + spray.verticalScatter * verticalWave;

    Vec3d velocity = travelDirection.func_186678_a(speed);
    velocity = addVec(velocity, curl.func_186678_a(speed * spray.swirlAmount * (0.35 + ring)));
    velocity = addVec(velocity, UP.func_186678_a(upward));
    // Carried source motion is weighted 1.0 at the center down to 0.65 at the rim.
    velocity = addVec(velocity, spray.carryMotion.func_186678_a(0.65 + 0.35 * (1.0 - ring)));
    return new ParticleSpec(spawnPos.field_72450_a, spawnPos.field_72448_b, spawnPos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
  }

  /**
   * Environmental kinds use the all-over surface splash unless the hit is impact-like.
   */
  private static boolean shouldUseGeneralizedSplashControl(@Nonnull BloodDamageKind damageKind, boolean impactLike) {
    if (impactLike)
      return false;
    switch (damageKind) {
      case DROWNING:
      case FIRE:
      case CACTUS:
      case SUFFOCATION:
      case EFFECTS:
      case LIGHTNING:
      case VOID:
        return true;
      default:
        return false;
    }
  }

  /**
   * Only falls use the single-impact splash.
   */
  private static boolean shouldUseSingleImpactSplashControl(@Nonnull BloodDamageKind damageKind) {
    return damageKind == BloodDamageKind.FALL;
  }

  /**
   * Fall splash for one particle. Each particle picks its own vertical slice and surface point,
   * then offsets along the face on a jittered golden-angle spiral, so the burst is a loose patch
   * rather than one disk. LOWER_RING samples the four sides of the lower band; CONTACT_PATCH
   * samples faces turned toward the contact normal.
   */
  @Nonnull
  private static ParticleSpec createSingleImpactMovingParticle(@Nonnull AxisAlignedBB boundingBox, @Nonnull SingleImpactSprayBurst spray, int particleIndex, int particleCount, @Nonnull Random random) {
    VerticalBandSlice band = resolveVerticalSurfaceBand(spray.bandMinYFrac, spray.bandMaxYFrac, spray.useVerticalHitZones, spray.verticalZoneHalfSpanMul, random);
    SurfaceSample surface = spray.mode == SingleImpactSplashMode.CONTACT_PATCH ? sampleDirectionalSurfacePoint(boundingBox, spray.contactNormal, band.minFrac, band.maxFrac, spray.surfaceInset, random) : sampleLowerBandSurfacePoint(boundingBox, band.minFrac, band.maxFrac, spray.surfaceInset, random);
    TangentBasis basis = buildTangentBasis(surface.normal);

    double count = Math.max(1, particleCount);
    double ring = Math.sqrt((particleIndex + 0.5) / count);
    // Random jitter of up to ±0.42 radians breaks the spiral's regularity.
    double angle = spray.phase + particleIndex * GOLDEN_ANGLE + randSigned(random) * 0.42;
    double sin = Math.sin(angle);
    double cos = Math.cos(angle);
    // Patch offset runs from 18% of the radius at the center to 100% at the rim, then varies
    // randomly between 0.84 and 1.18 times that.
    double patchRadius = spray.patchRadius * (0.18 + 0.82 * ring) * lerp(0.84, 1.18, random.nextDouble());
    Vec3d diskOffset = addVec(basis.tangentA.func_186678_a(cos * patchRadius), basis.tangentB.func_186678_a(sin * patchRadius));
    Vec3d spawnPosition = clampInsideBox(addVec(surface.point, diskOffset), boundingBox);

    if (!spray.hasMotion) {
      return new ParticleSpec(spawnPosition.field_72450_a, spawnPosition.field_72448_b, spawnPosition.field_72449_c, 0.0, 0.0, 0.0);
    }

    Vec3d localRadial = normalizeOrNull(diskOffset);
    // On a contact patch the face normal is blended 65/35 with the contact normal so particles
    // lean toward the struck side.
    Vec3d baseNormal = (spray.mode == SingleImpactSplashMode.CONTACT_PATCH && spray.contactNormal != null) ? normalizeOrDefault(addVec(surface.normal.func_186678_a(0.65), spray.contactNormal.func_186678_a(0.35)), surface.normal) : surface.normal;
    Vec3d center = getBoxCenter(boundingBox);
    Vec3d centerOut = normalizeOrNull(new Vec3d(spawnPosition.field_72450_a - center.field_72450_a, 0.0, spawnPosition.field_72449_c - center.field_72449_c));
    Vec3d baseDirection = baseNormal;
    // On the lower ring the direction is also pulled 44% outward from the box's vertical axis,
    // fanning drops away from the body horizontally.
    if (spray.mode == SingleImpactSplashMode.LOWER_RING && centerOut != null) {
      baseDirection = normalizeOrDefault(addVec(baseDirection.func_186678_a(0.56), centerOut.func_186678_a(0.44)), baseDirection);
    }
    if (localRadial != null) {
      // Pushing along the patch's own radial spreads drops outward from their spawn spot, weighted
      // 0.22 at the center up to 0.40 at the rim.
      baseDirection = normalizeOrDefault(addVec(baseDirection.func_186678_a(0.78), localRadial.func_186678_a(0.22 + 0.18 * ring)), baseDirection);
    }

    Vec3d fan = addVec(basis.tangentA.func_186678_a(cos), basis.tangentB.func_186678_a(sin));
    Vec3d curl = addVec(basis.tangentA.func_186678_a(-sin), basis.tangentB.func_186678_a(cos));
    double spread = spray.coneAmount * (0.20 + 0.80 * ring) * lerp(0.78, 1.24, random.nextDouble());
    double upward = spray.upwardKick * lerp(0.74, 1.20, random.nextDouble()) + randSigned(random) * spray.verticalScatter;
    // UP is added before normalizing, so the upward kick bends the direction rather than only
    // adding speed.
    Vec3d travelDirection = normalizeOrDefault(addVec(addVec(baseDirection, fan.func_186678_a(spread)), UP.func_186678_a(upward)), baseDirection);
    double pulse = 0.90 + 0.16 * (0.5 + 0.5 * Math.sin(angle * 1.41 + spray.phase));
    double speed = spray.baseSpeed * (1.05 - 0.20 * ring) * pulse * lerp(0.84, 1.18, random.nextDouble());

    Vec3d velocity = travelDirection.func_186678_a(speed);
    velocity = addVec(velocity, curl.func_186678_a(speed * spray.swirlAmount * (0.32 + 0.68 * random.nextDouble())));
    if (localRadial != null) {
      velocity = addVec(velocity, localRadial.func_186678_a(speed * 0.10 * lerp(0.25, 1.0, random.nextDouble())));
    }
    velocity = addVec(velocity, spray.carryMotion.func_186678_a(lerp(0.60, 1.0, random.nextDouble())));
    return new ParticleSpec(spawnPosition.field_72450_a, spawnPosition.field_72448_b, spawnPosition.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
  }

  /**
   * Prepares the fall splash. With a direction from a message or swing, the contact normal points
   * back toward the source and a CONTACT_PATCH is used; otherwise a likely wall hit uses the
   * horizontal travel direction as the normal; otherwise blood rings the lower sides. Zero force
   * gives a still burst that keeps placement. Example at force 3, cone 3, vertical cone 2 and
   * speed multiplier m: base speed 0.153m, cone 0.246, upward kick 0.071.
   */
  @Nonnull
  private static SingleImpactSprayBurst buildSingleImpactSplashBurst(@Nonnull EntityLivingBase target, @Nonnull BloodHitScaling.SizeProfile sizeProfile, @Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage, @Nonnull HitDamageContext hitDamage, float postHealthForScaling, boolean finalHit, @Nullable DirectionalContext directionalContext, @Nullable ClientDamageSnapshot snapshot, @Nonnull Random random) {
    SprayMotionSettings motionSettings = resolveSprayMotionSettings(sprayDamage, postHealthForScaling, hitDamage.maxHealth, finalHit);
    double force = motionSettings.force;
    double coneRange = motionSettings.coneRange;
    double verticalConeRange = motionSettings.verticalConeRange;
    double surfaceInset = DEFAULT_SINGLE_IMPACT_SURFACE_INSET;
    double bandMinFrac = DEFAULT_SINGLE_IMPACT_BAND_MIN_FRAC;
    double bandMaxFrac = DEFAULT_SINGLE_IMPACT_BAND_MAX_FRAC;
    SingleImpactSplashMode mode = SingleImpactSplashMode.LOWER_RING;
    Vec3d contactNormal = null;

    if (directionalContext != null) {
      Vec3d incoming = normalizeOrNull(directionalContext.sourceLookDir);
      if (incoming != null) {
        contactNormal = normalizeOrDefault(incoming.func_186678_a(-1.0), UP);
        mode = SingleImpactSplashMode.CONTACT_PATCH;
      }
    } else if (isLikelyWallImpact(target, snapshot)) {
      contactNormal = resolveWallImpactNormal(target, snapshot);
      if (contactNormal != null) {
        mode = SingleImpactSplashMode.CONTACT_PATCH;
      }
    }

    // A mostly horizontal contact normal (|y| under 0.35) marks a side hit, so the band reaches up
    // to 72% of the height instead of 42%.
    if (mode == SingleImpactSplashMode.CONTACT_PATCH && Math.abs(contactNormal.field_72448_b) < 0.35) {
      bandMaxFrac = 0.72;
    }
    boolean useVerticalHitZones = motionSettings.useVerticalHitZones;
    // Half-span multipliers run 0.18 to 0.34 for the lower ring and 0.20 to 0.38 for a contact
    // patch, chosen by vertical cone range.
    double verticalZoneHalfSpanMultiplier = computeVerticalZoneHalfSpanMultiplier(verticalConeRange, (mode == SingleImpactSplashMode.LOWER_RING) ? 0.18 : 0.20, (mode == SingleImpactSplashMode.LOWER_RING) ? 0.34 : 0.38);

    AxisAlignedBB boundingBox = getEntityBoundingBox(target);
    double patchRadius = computeSurfacePatchRadius(boundingBox, sizeProfile, (mode == SingleImpactSplashMode.LOWER_RING) ? 0.16 : 0.125, coneRange, 0.026, 0.23);
    double phase = random.nextDouble() * Math.PI * 2.0;

    if (force <= 1.0E-6) {
      return SingleImpactSprayBurst.still(mode, surfaceInset, bandMinFrac, bandMaxFrac, contactNormal, useVerticalHitZones, verticalZoneHalfSpanMultiplier, patchRadius, phase);
    }

    double baseSpeed = lerp(SINGLE_IMPACT_SPEED_MIN, SINGLE_IMPACT_SPEED_MAX, 0.5) * force * sizeProfile.splashSpeedMultiplier;
    double coneAmount = SINGLE_IMPACT_CONE_BASE + SINGLE_IMPACT_CONE_PER_CONFIG * coneRange;
    double upwardKick = lerp(SINGLE_IMPACT_UPWARD_MIN, SINGLE_IMPACT_UPWARD_MAX, 0.5) * force * (0.20 + verticalConeRange * 0.22);
    double verticalScatter = SINGLE_IMPACT_VERTICAL_SCATTER * verticalConeRange * Math.max(0.35, force) * 1.25;
    double swirlAmount = SINGLE_IMPACT_SWIRL * (0.90 + coneRange * 0.16);
    if (mode == SingleImpactSplashMode.LOWER_RING) {
      // The lower ring keeps at least 0.02 upward kick per unit of force, e.g. 0.06 at force 3.
      upwardKick = Math.max(upwardKick, 0.02 * force);
    }
    Vec3d carryMotion = resolveSingleImpactCarryMotion(target, snapshot, force);
    return new SingleImpactSprayBurst(true, mode, carryMotion, surfaceInset, bandMinFrac, bandMaxFrac, contactNormal, useVerticalHitZones, verticalZoneHalfSpanMultiplier, patchRadius, baseSpeed, coneAmount, upwardKick, verticalScatter, swirlAmount, phase);
  }

  /**
   * A wall hit requires being airborne and colliding horizontally now, or having done so last tick
   * per the snapshot.
   */
  private static boolean isLikelyWallImpact(@Nonnull EntityLivingBase target, @Nullable ClientDamageSnapshot snapshot) {
    if (target.field_70122_E) {
      return false;
    }
    if (target.field_70123_F) {
      return true;
    }
    return (snapshot != null && snapshot.lastCollidedHorizontally);
  }

  /**
   * Chooses the normal for a wall-hit patch: current horizontal motion, else the snapshot's
   * horizontal motion, else a facing angle.
   */
  @Nullable
  private static Vec3d resolveWallImpactNormal(@Nonnull EntityLivingBase target, @Nullable ClientDamageSnapshot snapshot) {
    Vec3d horizontalMotion = normalizeOrNull(new Vec3d(target.field_70159_w, 0.0, target.field_70179_y));
    if (horizontalMotion != null) {
      return horizontalMotion;
    }
    if (snapshot != null) {
      horizontalMotion = normalizeOrNull(new Vec3d(snapshot.lastMotionX, 0.0, snapshot.lastMotionZ));
      if (horizontalMotion != null) {
        return horizontalMotion;
      }
    }
    // The angle in degrees comes from field_70761_aq, or field_70177_z when that is exactly zero,
    // and is turned into the unit vector (-sin, 0, cos).
    double yawRadians = Math.toRadians((target.field_70761_aq != 0.0F) ? target.field_70761_aq : target.field_70177_z);
    return normalizeOrNull(new Vec3d(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians)));
  }

  /**
   * Horizontal carry for the fall splash, taken from the snapshot when the target has already
   * stopped. Example: speed 0.5 and force 3 give min(0.08, 0.0175) × 3 × 0.45 ≈ 0.0236.
   */
  @Nonnull
  private static Vec3d resolveSingleImpactCarryMotion(@Nonnull EntityLivingBase target, @Nullable ClientDamageSnapshot snapshot, double force) {
    Vec3d motion = new Vec3d(target.field_70159_w, 0.0, target.field_70179_y);
    if (motion.func_189985_c() <= 1.0E-6 && snapshot != null) {
      motion = new Vec3d(snapshot.lastMotionX, 0.0, snapshot.lastMotionZ);
    }
    Vec3d motionDirection = normalizeOrNull(motion);
    if (motionDirection == null) {
      return new Vec3d(0.0, 0.0, 0.0);
    }
    double motionSpeed = Math.sqrt(motion.func_189985_c());
    double carrySpeed = Math.min(SOURCE_MOTION_CARRY_MAX, motionSpeed * SOURCE_MOTION_CARRY) * force * 0.45;
    return motionDirection.func_186678_a(carrySpeed);
  }

  /**
   * Passive splash for one particle: a random point on any of the six faces within a random
   * vertical slice, a jittered spiral offset on that face, and a direction mixing the face normal
   * with an outward push from the box center. The center offset's vertical part is scaled by 0.45,
   * so tall boxes push mostly sideways.
   */
  @Nonnull
  private static ParticleSpec createGeneralizedMovingParticle(@Nonnull AxisAlignedBB boundingBox, @Nonnull GeneralizedSprayBurst spray, int particleIndex, int particleCount, @Nonnull Random random) {
    // The slice starts from the whole height, 0 to 1.
    VerticalBandSlice band = resolveVerticalSurfaceBand(0.0, 1.0, spray.useVerticalHitZones, spray.verticalZoneHalfSpanMul, random);
    SurfaceSample surface = sampleRandomSurfacePoint(boundingBox, spray.surfaceInset, band.minFrac, band.maxFrac, random);
    TangentBasis basis = buildTangentBasis(surface.normal);

    double count = Math.max(1, particleCount);
    double ring = Math.sqrt((particleIndex + 0.5) / count);
    // Jitter of up to ±0.55 radians, wider than in the fall splash.
    double angle = spray.phase + particleIndex * GOLDEN_ANGLE + randSigned(random) * 0.55;
    double sin = Math.sin(angle);
    double cos = Math.cos(angle);
    double patchRadius = spray.patchRadius * (0.16 + 0.84 * ring) * lerp(0.80, 1.22, random.nextDouble());
    Vec3d diskOffset = addVec(basis.tangentA.func_186678_a(cos * patchRadius), basis.tangentB.func_186678_a(sin * patchRadius));
    Vec3d spawnPosition = clampInsideBox(addVec(surface.point, diskOffset), boundingBox);

    if (!spray.hasMotion) {
      return new ParticleSpec(spawnPosition.field_72450_a, spawnPosition.field_72448_b, spawnPosition.field_72449_c, 0.0, 0.0, 0.0);
    }

    Vec3d localRadial = normalizeOrNull(diskOffset);
    Vec3d center = getBoxCenter(boundingBox);
    Vec3d shellOut = normalizeOrNull(new Vec3d(spawnPosition.field_72450_a - center.field_72450_a, (spawnPosition.field_72448_b - center.field_72448_b) * 0.45, spawnPosition.field_72449_c - center.field_72449_c));
    Vec3d baseDirection = surface.normal;

    if (shellOut != null) {
      // 64% face normal and 36% outward from the center, renormalized.
      baseDirection = normalizeOrDefault(addVec(baseDirection.func_186678_a(0.64), shellOut.func_186678_a(0.36)), baseDirection);
    }
    if (localRadial != null) {
      baseDirection = normalizeOrDefault(addVec(baseDirection.func_186678_a(0.80), localRadial.func_186678_a(0.20 + 0.16 * ring)), baseDirection);
    }

    Vec3d fan = addVec(basis.tangentA.func_186678_a(cos), basis.tangentB.func_186678_a(sin));
    Vec3d curl = addVec(basis.tangentA.func_186678_a(-sin), basis.tangentB.func_186678_a(cos));
    double spread = spray.coneAmount * (0.18 + 0.82 * ring) * lerp(0.76, 1.28, random.nextDouble());
    double upward = spray.upwardKick * lerp(0.58, 1.18, random.nextDouble()) + randSigned(random) * spray.verticalScatter;
    Vec3d travelDirection = normalizeOrDefault(addVec(addVec(baseDirection, fan.func_186678_a(spread)), UP.func_186678_a(upward)), baseDirection);
    double pulse = 0.88 + 0.20 * (0.5 + 0.5 * Math.sin(angle * 1.47 + spray.phase));
    double speed = spray.baseSpeed * (1.08 - 0.24 * ring) * pulse * lerp(0.80, 1.22, random.nextDouble());

    Vec3d velocity = travelDirection.func_186678_a(speed);
    velocity = addVec(velocity, curl.func_186678_a(speed * spray.swirlAmount * (0.30 + 0.70 * random.nextDouble())));
    if (localRadial != null) {
      velocity = addVec(velocity, localRadial.func_186678_a(speed * 0.08 * lerp(0.20, 1.0, random.nextDouble())));
    }
    velocity = addVec(velocity, spray.carryMotion.func_186678_a(lerp(0.60, 1.0, random.nextDouble())));
    return new ParticleSpec(spawnPosition.field_72450_a, spawnPosition.field_72448_b, spawnPosition.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
  }

  /**
   * Prepares the passive splash with the slower passive tuning. Example at force 3, cone 3,
   * vertical cone 2 and speed multiplier m: base speed 0.078m, cone 0.165, upward kick 0.0238,
   * vertical scatter 0.0468, swirl 0.061. Zero force gives a still burst that keeps placement.
   */
  @Nonnull
  private static GeneralizedSprayBurst buildGeneralizedSplashBurst(@Nonnull EntityLivingBase target, @Nonnull BloodHitScaling.SizeProfile sizeProfile, @Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage, @Nonnull HitDamageContext hitDamage, float postHealthForScaling, boolean finalHit, @Nonnull Random random) {
    SprayMotionSettings motionSettings = resolveSprayMotionSettings(sprayDamage, postHealthForScaling, hitDamage.maxHealth, finalHit);
    double force = motionSettings.force;
    double coneRange = motionSettings.coneRange;
    double verticalConeRange = motionSettings.verticalConeRange;
    double surfaceInset = DEFAULT_GENERALIZED_SURFACE_INSET;
    boolean useVerticalHitZones = motionSettings.useVerticalHitZones;
    double verticalZoneHalfSpanMultiplier = computeVerticalZoneHalfSpanMultiplier(verticalConeRange, 0.18, 0.32);

    AxisAlignedBB boundingBox = getEntityBoundingBox(target);
    double patchRadius = computeSurfacePatchRadius(boundingBox, sizeProfile, 0.145, coneRange, 0.028, 0.25);
    double phase = random.nextDouble() * Math.PI * 2.0;

    if (force <= 1.0E-6) {
      return GeneralizedSprayBurst.still(surfaceInset, useVerticalHitZones, verticalZoneHalfSpanMultiplier, patchRadius, phase);
    }

    double baseSpeed = lerp(PASSIVE_SPEED_MIN, PASSIVE_SPEED_MAX, 0.5) * force * sizeProfile.splashSpeedMultiplier;
    double coneAmount = PASSIVE_CONE_BASE + PASSIVE_CONE_PER_CONFIG * coneRange;
    double upwardKick = lerp(PASSIVE_UPWARD_MIN, PASSIVE_UPWARD_MAX, 0.5) * force * (0.12 + verticalConeRange * 0.16);
    double verticalScatter = (0.0044 + 0.005600000000000001 * verticalConeRange) * Math.max(0.35, force);
    double swirlAmount = PASSIVE_SWIRL * (0.90 + coneRange * 0.15);
    return new GeneralizedSprayBurst(true, resolveGeneralizedCarryMotion(target, force), surfaceInset, useVerticalHitZones, verticalZoneHalfSpanMultiplier, patchRadius, baseSpeed, coneAmount, upwardKick, verticalScatter, swirlAmount, phase);
  }

  /**
   * Carries the target's own full motion, vertical part included, at 55% of the capped carry
   * speed.
   */
  @Nonnull
  private static Vec3d resolveGeneralizedCarryMotion(@Nonnull EntityLivingBase target, double force) {
    Vec3d motion = getEntityMotion(target);
    Vec3d motionDirection = normalizeOrNull(motion);
    if (motionDirection == null) {
      return new Vec3d(0.0, 0.0, 0.0);
    }
    double motionSpeed = Math.sqrt(motion.func_189985_c());
    double carrySpeed = Math.min(SOURCE_MOTION_CARRY_MAX, motionSpeed * SOURCE_MOTION_CARRY) * force * 0.55;
    return motionDirection.func_186678_a(carrySpeed);
  }

  /**
   * Picks a surface point with each face chosen in proportion to a weight: side faces by their
   * area inside the vertical band, top and bottom by their area scaled up when the band sits high
   * or low. Example for a full 0 to 1 band on a 0.6 by 1.8 by 0.6 box: each side weighs 1.08, top
   * and bottom 0.36 × 0.61 ≈ 0.22 each.
   */
  @Nonnull
  private static SurfaceSample sampleRandomSurfacePoint(@Nonnull AxisAlignedBB boundingBox, double surfaceInset, double bandMinFraction, double bandMaxFraction, @Nonnull Random random) {
    double width = Math.max(0.15, boundingBox.field_72336_d - boundingBox.field_72340_a);
    double height = Math.max(0.15, boundingBox.field_72337_e - boundingBox.field_72338_b);
    double depth = Math.max(0.15, boundingBox.field_72334_f - boundingBox.field_72339_c);
    double yMin = boundingBox.field_72338_b + height * clamp(bandMinFraction, 0.0, 1.0);
    double yMax = boundingBox.field_72338_b + height * clamp(bandMaxFraction, 0.0, 1.0);
    // An empty or inverted band is widened to at least 0.04 or 10% of the height, capped at the
    // top of the box.
    if (yMax <= yMin) {
      yMax = Math.min(boundingBox.field_72337_e, yMin + Math.max(0.04, height * 0.10));
    }
    double bandHeight = Math.max(0.04, yMax - yMin);
    double sideYZArea = bandHeight * depth;
    double sideXYArea = bandHeight * width;
    double centerFraction = clamp((bandMinFraction + bandMaxFraction) * 0.5, 0.0, 1.0);
    double topArea = width * depth * (0.22 + 0.78 * centerFraction);
    double bottomArea = width * depth * (0.22 + 0.78 * (1.0 - centerFraction));
    // One uniform draw is walked through the weights in order: west, east, bottom, top, then south
    // and north share what remains.
    double selectedArea = random.nextDouble() * (sideYZArea * 2.0 + sideXYArea * 2.0 + topArea + bottomArea);
    if ((selectedArea -= sideYZArea) < 0.0) {
      return sampleWestFacePoint(boundingBox, yMin, yMax, surfaceInset, random);
    }
    if ((selectedArea -= sideYZArea) < 0.0) {
      return sampleEastFacePoint(boundingBox, yMin, yMax, surfaceInset, random);
    }
    if ((selectedArea -= bottomArea) < 0.0) {
      return sampleBottomFacePoint(boundingBox, surfaceInset, random);
    }
    if ((selectedArea -= topArea) < 0.0) {
      return sampleTopFacePoint(boundingBox, surfaceInset, random);
    }
    if (selectedArea < sideXYArea) {
      return sampleSouthFacePoint(boundingBox, yMin, yMax, surfaceInset, random);
    }
    return sampleNorthFacePoint(boundingBox, yMin, yMax, surfaceInset, random);
  }

  /**
   * Narrows a band to one random hit zone when zones are enabled and the band is wider than 0.10:
   * low, mid or high centered at 1/6, 1/2 or 5/6 of the band, jittered by up to ±10% of the span.
   * Example: band 0 to 1, mid zone, no jitter, half-span multiplier 0.25 and the middle of its
   * ±15% random factor give 0.25 to 0.75. A half-span covering the whole band returns the band
   * unchanged.
   */
  @Nonnull
  private static VerticalBandSlice resolveVerticalSurfaceBand(double baseMinFraction, double baseMaxFraction, boolean useVerticalHitZones, double zoneHalfSpanMultiplier, @Nonnull Random random) {
    double min = clamp(Math.min(baseMinFraction, baseMaxFraction), 0.0, 1.0);
    double max = clamp(Math.max(baseMinFraction, baseMaxFraction), min, 1.0);
    if (!useVerticalHitZones || (max - min <= 0.10)) {
      return new VerticalBandSlice(min, max);
    }

    double span = max - min;
    byte band = sampleRandomHitYBand(random);
    double center = min + span * getHitYBandCenterFraction(band);
    double jitter = span * randSigned(random) * 0.10;
    center = clamp(center + jitter, min, max);
    double half = span * clamp(zoneHalfSpanMultiplier * lerp(0.85, 1.15, random.nextDouble()), 0.12, 0.45);
    if (half * 2.0 >= span) {
      return new VerticalBandSlice(min, max);
    }

    double sliceMin = clamp(center - half, min, max);
    double sliceMax = clamp(center + half, sliceMin, max);
    // Slices are kept at least 22% of the span and 0.05 wide, but never wider than the band.
    double minSliceSpan = Math.min(span, Math.max(0.05, span * 0.22));
    if (sliceMax - sliceMin < minSliceSpan) {
      double adjustHalf = minSliceSpan * 0.5;
      sliceMin = clamp(center - adjustHalf, min, max);
      sliceMax = clamp(center + adjustHalf, sliceMin, max);
    }
    return new VerticalBandSlice(sliceMin, sliceMax);
  }

  /**
   * Returns band 0, 1 or 2 with 30%, 40% and 30% odds.
   */
  private static byte sampleRandomHitYBand(@Nonnull Random random) {
    double selectedBand = random.nextDouble();
    if (selectedBand < 0.30) {
      return 0;
    }
    if (selectedBand < 0.70) {
      return 1;
    }
    return 2;
  }

  /**
   * Maps vertical cone range 0 to 5 onto the given multiplier range through a smoothstep. Example:
   * range 2 gives t 0.4, smoothstep 0.352, and with 0.18 to 0.32 a multiplier of about 0.229.
   */
  private static double computeVerticalZoneHalfSpanMultiplier(double verticalConeRange, double baseMultiplier, double maxMultiplier) {
    double normalized = clamp(verticalConeRange / MOTION_SETTING_MAX, 0.0, 1.0);
    return lerp(baseMultiplier, maxMultiplier, smooth01(normalized));
  }

  /**
   * Scales with the smallest box side, a mode factor, the size profile's splash radius and 0.9 to
   * 1.2 by cone range, then clamps. Example: smallest side 0.6, factor 0.145, cone 3 and radius
   * multiplier m give 0.6 × 0.145 × 1.08 × m ≈ 0.094m, kept within 0.028 to 0.25.
   */
  private static double computeSurfacePatchRadius(@Nonnull AxisAlignedBB boundingBox, @Nonnull BloodHitScaling.SizeProfile sizeProfile, double baseMultiplier, double coneRange, double minRadius, double maxRadius) {
    double width = Math.max(0.15, boundingBox.field_72336_d - boundingBox.field_72340_a);
    double height = Math.max(0.15, boundingBox.field_72337_e - boundingBox.field_72338_b);
    double depth = Math.max(0.15, boundingBox.field_72334_f - boundingBox.field_72339_c);
    double minSide = Math.min(height, Math.min(width, depth));
    double coneNormalized = clamp(coneRange / MOTION_SETTING_MAX, 0.0, 1.0);
    double radius = minSide * baseMultiplier * sizeProfile.splashRadiusMultiplier * lerp(0.90, 1.20, coneNormalized);
    return clamp(radius, minRadius, maxRadius);
  }

  /**
   * Samples only the four side faces within the band, each weighted by its band area; the 0.0001
   * floors keep the total positive.
   */
  @Nonnull
  private static SurfaceSample sampleLowerBandSurfacePoint(@Nonnull AxisAlignedBB bb, double bandMinFrac, double bandMaxFrac, double surfaceInset, @Nonnull Random rand) {
    double height = Math.max(0.15, bb.field_72337_e - bb.field_72338_b);
    double depth = Math.max(0.15, bb.field_72334_f - bb.field_72339_c);
    double width = Math.max(0.15, bb.field_72336_d - bb.field_72340_a);
    double yMin = bb.field_72338_b + height * clamp(bandMinFrac, 0.0, 1.0);
    double yMax = bb.field_72338_b + height * clamp(bandMaxFrac, 0.0, 1.0);
    if (yMax <= yMin) {
      yMax = Math.min(bb.field_72337_e, yMin + Math.max(0.04, height * 0.10));
    }

    double yzArea = Math.max(0.0001, (yMax - yMin) * depth);
    double xzArea = Math.max(0.0001, (yMax - yMin) * width);
    double pick = rand.nextDouble() * (yzArea * 2.0 + xzArea * 2.0);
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

  /**
   * Samples a face turned toward the contact normal: each face's chance is the normal's positive
   * component along that face's axis. Example: normal (0.6, 0, -0.8) gives east 0.6 and south 0.8,
   * so about 43% east and 57% south. A null normal is treated as UP.
   */
  @Nonnull
  private static SurfaceSample sampleDirectionalSurfacePoint(@Nonnull AxisAlignedBB bb, @Nullable Vec3d contactNormal, double bandMinFrac, double bandMaxFrac, double surfaceInset, @Nonnull Random rand) {
    Vec3d normal = normalizeOrDefault(contactNormal, UP);
    double eastWeight = Math.max(0.0, normal.field_72450_a);
    double westWeight = Math.max(0.0, -normal.field_72450_a);
    double upWeight = Math.max(0.0, normal.field_72448_b);
    double downWeight = Math.max(0.0, -normal.field_72448_b);
    double northWeight = Math.max(0.0, normal.field_72449_c);
    double southWeight = Math.max(0.0, -normal.field_72449_c);
    double total = eastWeight + westWeight + upWeight + downWeight + northWeight + southWeight;
    if (total <= 1.0E-6) {
      return sampleLowerBandSurfacePoint(bb, bandMinFrac, bandMaxFrac, surfaceInset, rand);
    }

    double height = Math.max(0.15, bb.field_72337_e - bb.field_72338_b);
    double yMin = bb.field_72338_b + height * clamp(bandMinFrac, 0.0, 1.0);
    double yMax = bb.field_72338_b + height * clamp(bandMaxFrac, 0.0, 1.0);
    if (yMax <= yMin) {
      yMax = Math.min(bb.field_72337_e, yMin + Math.max(0.04, height * 0.10));
    }

    double pick = rand.nextDouble() * total;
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
   * Each face sampler puts the fixed axis surfaceInset inside the face, draws the other two
   * coordinates within the band or inset face, clamps into the box and pairs the point with that
   * face's outward normal.
   */
  @Nonnull
  private static SurfaceSample sampleWestFacePoint(@Nonnull AxisAlignedBB bb, double yMin, double yMax, double surfaceInset, @Nonnull Random rand) {
    return new SurfaceSample(clampInsideBox(new Vec3d(resolveSurfaceCoordinate(bb.field_72340_a, bb.field_72336_d, surfaceInset, false), randRange(rand, yMin, yMax), randomSurfaceAxisCoordinate(bb.field_72339_c, bb.field_72334_f, surfaceInset, rand)), bb), WEST);
  }

  @Nonnull
  private static SurfaceSample sampleEastFacePoint(@Nonnull AxisAlignedBB bb, double yMin, double yMax, double surfaceInset, @Nonnull Random rand) {
    return new SurfaceSample(clampInsideBox(new Vec3d(resolveSurfaceCoordinate(bb.field_72340_a, bb.field_72336_d, surfaceInset, true), randRange(rand, yMin, yMax), randomSurfaceAxisCoordinate(bb.field_72339_c, bb.field_72334_f, surfaceInset, rand)), bb), EAST);
  }

  @Nonnull
  private static SurfaceSample sampleSouthFacePoint(@Nonnull AxisAlignedBB bb, double yMin, double yMax, double surfaceInset, @Nonnull Random rand) {
    return new SurfaceSample(clampInsideBox(new Vec3d(randomSurfaceAxisCoordinate(bb.field_72340_a, bb.field_72336_d, surfaceInset, rand), randRange(rand, yMin, yMax), resolveSurfaceCoordinate(bb.field_72339_c, bb.field_72334_f, surfaceInset, false)), bb), SOUTH);
  }

  @Nonnull
  private static SurfaceSample sampleNorthFacePoint(@Nonnull AxisAlignedBB bb, double yMin, double yMax, double surfaceInset, @Nonnull Random rand) {
    return new SurfaceSample(clampInsideBox(new Vec3d(randomSurfaceAxisCoordinate(bb.field_72340_a, bb.field_72336_d, surfaceInset, rand), randRange(rand, yMin, yMax), resolveSurfaceCoordinate(bb.field_72339_c, bb.field_72334_f, surfaceInset, true)), bb), NORTH);
  }

  @Nonnull
  private static SurfaceSample sampleTopFacePoint(@Nonnull AxisAlignedBB bb, double surfaceInset, @Nonnull Random rand) {
    return new SurfaceSample(clampInsideBox(new Vec3d(randomSurfaceAxisCoordinate(bb.field_72340_a, bb.field_72336_d, surfaceInset, rand), resolveSurfaceCoordinate(bb.field_72338_b, bb.field_72337_e, surfaceInset, true), randomSurfaceAxisCoordinate(bb.field_72339_c, bb.field_72334_f, surfaceInset, rand)), bb), UP);
  }

  @Nonnull
  private static SurfaceSample sampleBottomFacePoint(@Nonnull AxisAlignedBB bb, double surfaceInset, @Nonnull Random rand) {
    return new SurfaceSample(clampInsideBox(new Vec3d(randomSurfaceAxisCoordinate(bb.field_72340_a, bb.field_72336_d, surfaceInset, rand), resolveSurfaceCoordinate(bb.field_72338_b, bb.field_72337_e, surfaceInset, false), randomSurfaceAxisCoordinate(bb.field_72339_c, bb.field_72334_f, surfaceInset, rand)), bb), DOWN);
  }

  /**
   * Random coordinate along one face axis, kept surfaceInset from the edges. The inset shrinks on
   * thin boxes: a 0.03 wide side allows at most 0.014. If no range remains, the middle is
   * returned.
   */
  private static double randomSurfaceAxisCoordinate(double min, double max, double surfaceInset, @Nonnull Random rand) {
    double safeInset = Math.max(0.0, Math.min(surfaceInset, (max - min) * 0.5 - SPAWN_INSIDE_EPS));
    double low = min + safeInset;
    double high = max - safeInset;
    if (high <= low) {
      return (min + max) * 0.5;
    }
    return randRange(rand, low, high);
  }

  /**
   * Face plane coordinate moved inward by the same shrunken inset; positiveFace picks the max
   * side.
   */
  private static double resolveSurfaceCoordinate(double min, double max, double surfaceInset, boolean positiveFace) {
    double safeInset = Math.max(0.0, Math.min(surfaceInset, (max - min) * 0.5 - SPAWN_INSIDE_EPS));
    return positiveFace ? (max - safeInset) : (min + safeInset);
  }

  /**
   * Prepares the directional wound spray. The wound point lies on the box surface along the spray
   * axis: on the side facing the source when a direction is known (center minus 96% of the surface
   * radius), else 72% outward along a random direction. A known hit band then moves it to that
   * band's height. Zero force with no band gives a fully still burst; with a band it keeps the
   * wound point without motion. Example impact values at force 3, cone 3, vertical cone 2: base
   * speed 0.21m, cone 0.335, upward kick 0.107, swirl 0.121.
   */
  @Nonnull
  private static SprayBurst buildSprayBurst(@Nonnull EntityLivingBase target, @Nonnull AxisAlignedBB bb, @Nonnull BloodHitScaling.SizeProfile sizeProfile, @Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage, boolean impactLike, @Nonnull BloodDamageKind damageKind, @Nonnull HitDamageContext hitDamage, float postHealthForScaling, boolean finalHit, @Nullable DirectionalContext directional, @Nonnull Random rand) {
    SprayMotionSettings motionSettings = resolveSprayMotionSettings(sprayDamage, postHealthForScaling, hitDamage.maxHealth, finalHit);
    double force = motionSettings.force;
    // -1 marks the band as unknown when no direction is present.
    byte hitYBand = (directional != null) ? directional.hitYBand : -1;
    boolean hasVerticalHitZone = (motionSettings.useVerticalHitZones && isKnownHitYBand(hitYBand));

    if (force <= 1.0E-6 && !hasVerticalHitZone) {
      return SprayBurst.still();
    }

    Vec3d center = getBoxCenter(bb);
    Vec3d rawDirection = resolveSprayDirection(target, center, directional, damageKind, rand);
    // Vertical components are damped so the wound point and spray stay mostly on the sides.
    Vec3d direction = softenVertical(rawDirection);
    TangentBasis basis = buildTangentBasis(direction);
    boolean hasDirectionalSource = (directional != null);
    double surfaceRadius = getBoxSurfaceRadius(bb, direction);
    Vec3d woundPoint = hasDirectionalSource ? center.func_178788_d(direction.func_186678_a(surfaceRadius * 0.96)) : addVec(center, direction.func_186678_a(surfaceRadius * 0.72));
    woundPoint = clampInsideBox(woundPoint, bb);
    if (hasVerticalHitZone) {
      woundPoint = applyHitYBandToWoundPoint(woundPoint, bb, hitYBand);
    }
    double woundDiskRadius = computeWoundDiskRadius(bb, sizeProfile, impactLike);

    double coneCfg = motionSettings.coneRange;
    double yConeCfg = motionSettings.verticalConeRange;
    double speedMin = impactLike ? IMPACT_SPEED_MIN : PASSIVE_SPEED_MIN;
    double speedMax = impactLike ? IMPACT_SPEED_MAX : PASSIVE_SPEED_MAX;
    double baseSpeed = lerp(speedMin, speedMax, 0.5) * force * sizeProfile.splashSpeedMultiplier;

    double coneAmount = impactLike ? (IMPACT_CONE_BASE + IMPACT_CONE_PER_CONFIG * coneCfg) : (PASSIVE_CONE_BASE + PASSIVE_CONE_PER_CONFIG * coneCfg);
    double upwardMin = impactLike ? IMPACT_UPWARD_MIN : PASSIVE_UPWARD_MIN;
    double upwardMax = impactLike ? IMPACT_UPWARD_MAX : PASSIVE_UPWARD_MAX;
    double upwardKick = lerp(upwardMin, upwardMax, 0.5) * force * (0.25 + yConeCfg * 0.25);
    double verticalScatter = (impactLike ? 0.0065 : 0.003) * yConeCfg * force;
    double swirlAmount = (impactLike ? IMPACT_SWIRL : PASSIVE_SWIRL) * (0.70 + coneCfg * 0.15);

    Vec3d carryMotion = resolveCarryMotion(directional, force, impactLike);
    return new SprayBurst(true, force > 1.0E-6, woundPoint, direction, basis.tangentA, basis.tangentB, carryMotion, woundDiskRadius, coneAmount, baseSpeed, upwardKick, verticalScatter, swirlAmount, rand.nextDouble() * Math.PI * 2.0);
  }

  /**
   * Wound disk radius is 10.5% (impact) or 13.5% of the smallest box side, times 0.80 for SMALL or
   * 1.22 for LARGE, clamped to 0.025 to 0.18. Example: smallest side 0.6, impact, other profile:
   * 0.063.
   */
  private static double computeWoundDiskRadius(@Nonnull AxisAlignedBB bb, @Nonnull BloodHitScaling.SizeProfile sizeProfile, boolean impactLike) {
    double width = Math.max(0.15, bb.field_72336_d - bb.field_72340_a);
    double height = Math.max(0.15, bb.field_72337_e - bb.field_72338_b);
    double depth = Math.max(0.15, bb.field_72334_f - bb.field_72339_c);
    double minSide = Math.min(height, Math.min(width, depth));
    double sizeDiskMultiplier;
    switch (sizeProfile) {
      case SMALL:
        sizeDiskMultiplier = 0.80;
        break;
      case LARGE:
        sizeDiskMultiplier = 1.22;
        break;
      default:
        sizeDiskMultiplier = 1.0;
        break;
    }
    return clamp(minSide * (impactLike ? 0.105 : 0.135) * sizeDiskMultiplier, WOUND_DISK_MIN, WOUND_DISK_MAX);
  }

  /**
   * Direction of a player's swing: from the player's position raised by func_70047_e() toward the
   * target box center, with the look vector as fallback when the two points coincide. The hit band
   * instead comes from where the look ray enters the box, so it follows where the player aims
   * rather than the box center.
   */
  @Nullable
  private static DirectionalContext createAttackDirectionalContext(@Nonnull EntityPlayer player, @Nonnull EntityLivingBase target) {
    Vec3d sourcePos = new Vec3d(player.field_70165_t, player.field_70163_u + player.func_70047_e(), player.field_70161_v);
    AxisAlignedBB bb = getEntityBoundingBox(target);
    Vec3d targetCenter = getBoxCenter(bb);
    Vec3d playerLook = normalizeOrNull(player.func_70040_Z());
    byte hitYBand = resolveVerticalHitYBand(bb, sourcePos, playerLook);
    Vec3d look = normalizeOrNull(targetCenter.func_178788_d(sourcePos));
    if (look == null)
      look = playerLook;
    return createDirectionalContext(sourcePos, look, getEntityMotion(player), hitYBand);
  }

  /**
   * Returns null when the look vector is missing or zero-length; a missing motion becomes zero.
   */
  @Nullable
  private static DirectionalContext createDirectionalContext(@Nullable Vec3d sourcePos, @Nullable Vec3d sourceLookDir, @Nullable Vec3d sourceMotion, byte hitYBand) {
    Vec3d look = normalizeOrNull(sourceLookDir);
    if (look == null)
      return null;
    Vec3d motion = (sourceMotion != null) ? sourceMotion : new Vec3d(0.0, 0.0, 0.0);
    return new DirectionalContext(sourcePos, look, motion, hitYBand);
  }

  /**
   * Chooses the spray axis. With a source, the look direction is used, flipped when it points away
   * from the target (dot below -0.15). Without one, a random mostly horizontal direction is used,
   * tilted 0.28 upward for falls or -0.08 to 0.18 otherwise, and biased 35% against the target's
   * horizontal movement once its squared speed exceeds 0.006, about 0.077 per tick.
   */
  @Nonnull
  private static Vec3d resolveSprayDirection(@Nonnull EntityLivingBase target, @Nonnull Vec3d targetCenter, @Nullable DirectionalContext directional, @Nonnull BloodDamageKind damageKind, @Nonnull Random rand) {
    if (directional != null) {
      Vec3d look = directional.sourceLookDir;
      if (directional.sourcePos != null) {
        Vec3d sourceToTarget = normalizeOrNull(targetCenter.func_178788_d(directional.sourcePos));
        if (sourceToTarget != null && dot(look, sourceToTarget) < -0.15)
          look = look.func_186678_a(-1.0);
      }
      return look;
    }

    Vec3d motion = getEntityMotion(target);
    Vec3d horizontalMotion = normalizeOrNull(new Vec3d(motion.field_72450_a, 0.0, motion.field_72449_c));
    double angle = rand.nextDouble() * Math.PI * 2.0;
    double y = (damageKind == BloodDamageKind.FALL) ? 0.28 : randRange(rand, -0.08, 0.18);
    Vec3d radial = normalizeOrDefault(new Vec3d(Math.cos(angle), y, Math.sin(angle)), NORTH);
    if (horizontalMotion != null && motion.func_189985_c() > 0.006) {
      return normalizeOrDefault(addVec(radial.func_186678_a(0.65), horizontalMotion.func_186678_a(-0.35)), radial);
    }
    return radial;
  }

  /**
   * Scales y by 0.55 and renormalizes; e.g. (0.6, 0.8, 0) becomes about (0.81, 0.59, 0). A purely
   * vertical vector stays vertical.
   */
  @Nonnull
  private static Vec3d softenVertical(@Nonnull Vec3d direction) {
    Vec3d softened = normalizeOrNull(new Vec3d(direction.field_72450_a, direction.field_72448_b * 0.55, direction.field_72449_c));
    return (softened != null) ? softened : direction;
  }

  /**
   * Carries the source's motion into the spray: full carry for impact-like hits, 35% otherwise,
   * capped before force scaling.
   */
  @Nonnull
  private static Vec3d resolveCarryMotion(@Nullable DirectionalContext directional, double force, boolean impactLike) {
    if (directional == null || directional.sourceMotion.func_189985_c() <= 1.0E-6) {
      return new Vec3d(0.0, 0.0, 0.0);
    }
    Vec3d motionDir = normalizeOrNull(directional.sourceMotion);
    if (motionDir == null) {
      return new Vec3d(0.0, 0.0, 0.0);
    }
    double motionSpeed = Math.sqrt(directional.sourceMotion.func_189985_c());
    double carrySpeed = Math.min(SOURCE_MOTION_CARRY_MAX, motionSpeed * SOURCE_MOTION_CARRY) * force * (impactLike ? 1.0 : 0.35);
    return motionDir.func_186678_a(carrySpeed);
  }

  /**
   * Builds two unit vectors perpendicular to the direction. The cross product with UP vanishes for
   * vertical directions, so EAST is tried next; e.g. direction UP yields tangentA (0, 0, -1).
   */
  @Nonnull
  private static TangentBasis buildTangentBasis(@Nonnull Vec3d direction) {
    Vec3d tangentA = normalizeOrNull(cross(direction, UP));
    if (tangentA == null) {
      tangentA = normalizeOrNull(cross(direction, EAST));
    }
    if (tangentA == null) {
      tangentA = NORTH;
    }
    Vec3d tangentB = normalizeOrNull(cross(direction, tangentA));
    if (tangentB == null) {
      tangentB = UP;
    }
    return new TangentBasis(tangentA, tangentB);
  }

  /**
   * Distance from the box center to its surface along the direction: the smallest half-extent
   * divided by the matching direction component. Example: a 0.6 by 1.8 by 0.6 box and direction
   * (0.6, 0.8, 0) give min(0.5, 1.125) = 0.5. The result stays between 0.05 and the half-diagonal.
   */
  private static double getBoxSurfaceRadius(@Nonnull AxisAlignedBB bb, @Nonnull Vec3d direction) {
    double halfX = Math.max(0.0001, (bb.field_72336_d - bb.field_72340_a) * 0.5);
    double halfY = Math.max(0.0001, (bb.field_72337_e - bb.field_72338_b) * 0.5);
    double halfZ = Math.max(0.0001, (bb.field_72334_f - bb.field_72339_c) * 0.5);
    double radius = Double.POSITIVE_INFINITY;
    if (Math.abs(direction.field_72450_a) > 1.0E-6)
      radius = Math.min(radius, halfX / Math.abs(direction.field_72450_a));
    if (Math.abs(direction.field_72448_b) > 1.0E-6)
      radius = Math.min(radius, halfY / Math.abs(direction.field_72448_b));
    if (Math.abs(direction.field_72449_c) > 1.0E-6)
      radius = Math.min(radius, halfZ / Math.abs(direction.field_72449_c));
    if (Double.isInfinite(radius) || Double.isNaN(radius)) {
      return Math.max(0.05, Math.min(halfX, Math.min(halfY, halfZ)));
    }
    double maxSafeRadius = Math.max(0.05, Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ));
    return clamp(radius, 0.05, maxSafeRadius);
  }

  /**
   * Bands 0 to 2 are valid; anything else, such as -1, is unknown.
   */
  private static boolean isKnownHitYBand(byte hitYBand) {
    return (hitYBand >= 0 && hitYBand <= 2);
  }

  /**
   * Only the height changes; x and z of the wound point are kept.
   */
  @Nonnull
  private static Vec3d applyHitYBandToWoundPoint(@Nonnull Vec3d woundPoint, @Nonnull AxisAlignedBB bb, byte hitYBand) {
    double height = Math.max(0.15, bb.field_72337_e - bb.field_72338_b);
    double y = bb.field_72338_b + height * getHitYBandCenterFraction(hitYBand);
    return clampInsideBox(new Vec3d(woundPoint.field_72450_a, y, woundPoint.field_72449_c), bb);
  }

  /**
   * Unknown bands map to the middle.
   */
  private static double getHitYBandCenterFraction(byte hitYBand) {
    switch (hitYBand) {
      case 0:
        return HIT_Y_BAND_LOW_CENTER_FRAC;
      case 2:
        return HIT_Y_BAND_HIGH_CENTER_FRAC;
      default:
        return HIT_Y_BAND_MID_CENTER_FRAC;
    }
  }

  /**
   * Returns -1 when the ray misses the box or either input is missing.
   */
  private static byte resolveVerticalHitYBand(@Nonnull AxisAlignedBB bb, @Nullable Vec3d sourcePos, @Nullable Vec3d sourceLookDir) {
    Vec3d impact = findRayBoxIntersection(sourcePos, sourceLookDir, bb);
    return (impact != null) ? yToHitYBand(bb, impact.field_72448_b) : -1;
  }

  /**
   * Slab test for where a ray first meets the box. The interval starts at t = 0, so boxes behind
   * the origin are missed; an origin already inside returns itself.
   */
  @Nullable
  private static Vec3d findRayBoxIntersection(@Nullable Vec3d origin, @Nullable Vec3d direction, @Nonnull AxisAlignedBB bb) {
    if (origin == null)
      return null;
    Vec3d dir = normalizeOrNull(direction);
    if (dir == null)
      return null;
    if (isInsideBox(origin, bb))
      return origin;

    double[] interval = { 0.0, Double.POSITIVE_INFINITY };
    if (missesRayAxis(origin.field_72450_a, dir.field_72450_a, bb.field_72340_a, bb.field_72336_d, interval))
      return null;
    if (missesRayAxis(origin.field_72448_b, dir.field_72448_b, bb.field_72338_b, bb.field_72337_e, interval))
      return null;
    if (missesRayAxis(origin.field_72449_c, dir.field_72449_c, bb.field_72339_c, bb.field_72334_f, interval))
      return null;

    double t = interval[0];
    if (Double.isNaN(t) || Double.isInfinite(t))
      return null;
    return new Vec3d(origin.field_72450_a + dir.field_72450_a * t, origin.field_72448_b + dir.field_72448_b * t, origin.field_72449_c + dir.field_72449_c * t);
  }

  /**
   * Narrows the shared near and far interval by one axis slab and reports a miss once it becomes
   * empty. A near-zero direction cannot cross the slab, so it misses only if the origin lies
   * outside it.
   */
  private static boolean missesRayAxis(double origin, double direction, double min, double max, @Nonnull double[] interval) {
    if (Math.abs(direction) <= 1.0E-8)
      return (origin < min || origin > max);

    double t0 = (min - origin) / direction;
    double t1 = (max - origin) / direction;
    if (t0 > t1) {
      double swap = t0;
      t0 = t1;
      t1 = swap;
    }
    interval[0] = Math.max(interval[0], t0);
    interval[1] = Math.min(interval[1], t1);
    return (interval[1] < interval[0]);
  }

  /**
   * Bounds are inclusive, so a point on a face counts as inside.
   */
  private static boolean isInsideBox(@Nonnull Vec3d pos, @Nonnull AxisAlignedBB bb) {
    return (pos.field_72450_a >= bb.field_72340_a && pos.field_72450_a <= bb.field_72336_d && pos.field_72448_b >= bb.field_72338_b && pos.field_72448_b <= bb.field_72337_e && pos.field_72449_c >= bb.field_72339_c && pos.field_72449_c <= bb.field_72334_f);
  }

  /**
   * Example: box height 1.8 and y 1.0 above the bottom give fraction 0.556, band 1.
   */
  private static byte yToHitYBand(@Nonnull AxisAlignedBB bb, double y) {
    double height = Math.max(1.0E-6, bb.field_72337_e - bb.field_72338_b);
    double fraction = clamp((y - bb.field_72338_b) / height, 0.0, 1.0);
    if (fraction < HIT_Y_BAND_LOW_THRESHOLD_FRAC)
      return 0;
    if (fraction < HIT_Y_BAND_HIGH_THRESHOLD_FRAC)
      return 1;
    return 2;
  }

  /**
   * Full motion vector, vertical part included.
   */
  @Nonnull
  private static Vec3d getEntityMotion(@Nonnull Entity entity) {
    return new Vec3d(entity.field_70159_w, entity.field_70181_x, entity.field_70179_y);
  }

  /**
   * Returns null for null, near-zero, NaN or infinite vectors rather than dividing by a tiny
   * length.
   */
  @Nullable
  private static Vec3d normalizeOrNull(@Nullable Vec3d vec) {
    if (vec == null)
      return null;

    double lenSq = vec.func_189985_c();
    if (lenSq <= 1.0E-8 || Double.isNaN(lenSq) || Double.isInfinite(lenSq))
      return null;
    return vec.func_186678_a(1.0 / Math.sqrt(lenSq));
  }

  /**
   * Never returns null: it falls back to the normalized fallback, then to NORTH.
   */
  @Nonnull
  private static Vec3d normalizeOrDefault(@Nullable Vec3d vec, @Nonnull Vec3d fallback) {
    Vec3d normalized = normalizeOrNull(vec);
    if (normalized != null)
      return normalized;
    normalized = normalizeOrNull(fallback);
    return (normalized != null) ? normalized : NORTH;
  }

  @Nonnull
  private static Vec3d addVec(@Nonnull Vec3d a, @Nonnull Vec3d b) {
    return new Vec3d(a.field_72450_a + b.field_72450_a, a.field_72448_b + b.field_72448_b, a.field_72449_c + b.field_72449_c);
  }

  @Nonnull
  private static Vec3d cross(@Nonnull Vec3d a, @Nonnull Vec3d b) {
    return new Vec3d(a.field_72448_b * b.field_72449_c - a.field_72449_c * b.field_72448_b, a.field_72449_c * b.field_72450_a - a.field_72450_a * b.field_72449_c, a.field_72450_a * b.field_72448_b - a.field_72448_b * b.field_72450_a);
  }

  private static double dot(@Nonnull Vec3d a, @Nonnull Vec3d b) {
    return a.field_72450_a * b.field_72450_a + a.field_72448_b * b.field_72448_b + a.field_72449_c * b.field_72449_c;
  }

  /**
   * Repairs the message's health values. A zero post-health becomes a final hit; enough realized
   * damage is used as is; a target already dead or at zero also becomes a final hit; otherwise the
   * lower of message and current health is used. Example: message 10 to 9.8 with the target now at
   * 7 gives 10 to 7, three points realized.
   */
  @Nonnull
  private HitDamageContext buildSyncedDamageContext(@Nonnull EntityLivingBase target, @Nonnull PacketBloodDamage message) {
    HitDamageContext packetDamage = new HitDamageContext(message.getPreHealth(), message.getPostHealth(), message.getMaxHealth(), message.getIncomingDamage());
    if (packetDamage.postHealth <= FINAL_HIT_HEALTH_EPSILON)
      return repairFinalSyncedDamage(target, packetDamage);
    if (hasEnoughRealizedDamageForBlood(packetDamage))
      return packetDamage;
    if (isTargetDeadOrZeroHealth(target))
      return repairFinalSyncedDamage(target, packetDamage);
    return withObservedPostHealth(target, packetDamage);
  }

  /**
   * Rebuilds a killing blow whose pre-health may be missing, preferring the snapshot's last
   * health, then the message's pre-health, then incoming damage. If incoming damage is at least
   * 0.5 and below that health, it becomes the pre-health. Example: snapshot 6 and incoming 4 give
   * 4 to 0 with 4 incoming; incoming 0 gives 6 to 0 with 6 incoming.
   */
  @Nonnull
  private HitDamageContext repairFinalSyncedDamage(@Nonnull EntityLivingBase target, @Nonnull HitDamageContext packetDamage) {
    float repairedPreHealth;
    float maxHealth = packetDamage.maxHealth;
    float incomingDamage = packetDamage.incomingDamageTaken;
    float bestPreHealth = 0.0F;

    ClientDamageSnapshot snapshot = this.clientDamageSnapshots.get(target.func_145782_y());
    if (snapshot != null)
      bestPreHealth = clampF(snapshot.lastHealth, maxHealth);
    if (bestPreHealth + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD)
      bestPreHealth = packetDamage.preHealth;
    if (bestPreHealth + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD)
      bestPreHealth = clampF(incomingDamage, maxHealth);
    if (incomingDamage + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD && bestPreHealth > incomingDamage + DAMAGE_GATE_EPSILON) {
      repairedPreHealth = clampF(incomingDamage, maxHealth);
    } else {
      repairedPreHealth = bestPreHealth;
    }
    float repairedIncoming = Math.max(incomingDamage, repairedPreHealth);
    return new HitDamageContext(repairedPreHealth, 0.0F, maxHealth, repairedIncoming);
  }

  /**
   * Dead means field_70128_L set, field_70725_aQ positive or clamped health at zero.
   */
  private static boolean isTargetDeadOrZeroHealth(@Nonnull EntityLivingBase target) {
    if (target.field_70128_L || target.field_70725_aQ > 0)
      return true;
    float maxHealth = Math.max(1.0F, target.func_110138_aP());
    float currentTargetHealth = MathHelper.func_76131_a(target.func_110143_aJ(), 0.0F, maxHealth);
    return (currentTargetHealth <= FINAL_HIT_HEALTH_EPSILON);
  }

  /**
   * Post-health can only move down to the observed health, never up; differences within the
   * epsilon keep the original object.
   */
  @Nonnull
  private static HitDamageContext withObservedPostHealth(@Nonnull EntityLivingBase target, @Nonnull HitDamageContext hitDamage) {
    float targetMaxHealth = Math.max(1.0F, target.func_110138_aP());
    float currentTargetHealth = MathHelper.func_76131_a(target.func_110143_aJ(), 0.0F, targetMaxHealth);
    float observedPostHealth = Math.min(hitDamage.postHealth, currentTargetHealth);
    if (Math.abs(observedPostHealth - hitDamage.postHealth) <= FINAL_HIT_HEALTH_EPSILON)
      return hitDamage;
    return new HitDamageContext(hitDamage.preHealth, observedPostHealth, hitDamage.maxHealth, hitDamage.incomingDamageTaken);
  }

  /**
   * The same 0.5 gate with the rounding tolerance.
   */
  private static boolean hasEnoughRealizedDamageForBlood(@Nonnull HitDamageContext hitDamage) {
    return (hitDamage.realizedDamageTaken + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD);
  }

  private static boolean isFinalHitForSplash(@Nonnull HitDamageContext hitDamage) {
    return (hitDamage.postHealth <= FINAL_HIT_HEALTH_EPSILON);
  }

  /**
   * Turns a queued hit into a killing blow: post-health 0, pre-health at least the epsilon, and
   * incoming damage used as pre-health when it is at least 0.5 and smaller.
   */
  @Nonnull
  private static HitDamageContext forceFinalHitDamage(@Nonnull HitDamageContext hitDamage) {
    float preHealth = Math.max(hitDamage.preHealth, FINAL_HIT_HEALTH_EPSILON);
    float incomingDamage = hitDamage.incomingDamageTaken;
    if (incomingDamage + DAMAGE_GATE_EPSILON >= MIN_REALIZED_DAMAGE_FOR_BLOOD && preHealth > incomingDamage + DAMAGE_GATE_EPSILON) {
      preHealth = incomingDamage;
    }
    incomingDamage = Math.max(incomingDamage, preHealth);
    return new HitDamageContext(preHealth, 0.0F, hitDamage.maxHealth, incomingDamage);
  }

  /**
   * Health fed to scaling. Final hits use 0. If the target already reads zero but the message does
   * not, the message value wins. Otherwise the lower of the two health fractions is applied to the
   * message's max health. Example: message 10 of 20 and target 6 of 20 give 0.3 × 20 = 6.
   */
  private static float resolvePostHitHealthForScaling(@Nonnull EntityLivingBase target, @Nonnull HitDamageContext hitDamage, boolean finalHit) {
    float maxHealth = hitDamage.maxHealth;
    if (finalHit)
      return 0.0F;

    float packetPostHealth = hitDamage.postHealth;
    float targetMaxHealth = Math.max(1.0F, target.func_110138_aP());
    float currentTargetHealth = MathHelper.func_76131_a(target.func_110143_aJ(), 0.0F, targetMaxHealth);
    double packetFraction = packetPostHealth / maxHealth;
    if (currentTargetHealth <= FINAL_HIT_HEALTH_EPSILON && packetPostHealth > FINAL_HIT_HEALTH_EPSILON)
      return packetPostHealth;
    double currentFraction = currentTargetHealth / targetMaxHealth;
    double healthFraction = Math.min(packetFraction, currentFraction);
    if (healthFraction <= FINAL_HIT_HEALTH_EPSILON)
      return 0.0F;
    return clampF((float)(healthFraction * maxHealth), maxHealth);
  }

  /**
   * NaN or infinite settings take the fallback; all are clamped to 0 to 5.
   */
  private static double sanitizeMotionSetting(double value, double fallback) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      value = fallback;
    }
    return clamp(value, 0.0, MOTION_SETTING_MAX);
  }

  /**
   * Each setting is the configured base plus the damage-based addition, times the health
   * multiplier, clamped to 0 to 5. Example: force 3 plus 0.5 times 1.4 gives 4.9; times 1.6 it
   * would clamp at 5.
   */
  @Nonnull
  private static SprayMotionSettings resolveSprayMotionSettings(@Nonnull BloodHitScaling.SprayDamageAdditions sprayDamage, float postHealthForScaling, float maxHealth, boolean finalHit) {
    ModConfigurationClient.HitDispersionSettings config = ModConfigurationClient.hitDispersion;
    MotionHealthMultipliers healthMotion = resolveMotionHealthMultipliers(config, postHealthForScaling, maxHealth, finalHit);
    double force = sanitizeMotionSetting(config.spray.force, 3.0);
    force = clamp((force + sprayDamage.forceAddition) * healthMotion.forceMultiplier, 0.0, MOTION_SETTING_MAX);
    double coneRange = sanitizeMotionSetting(config.spray.coneRange, 3.0);
    coneRange = clamp((coneRange + sprayDamage.coneRangeAddition) * healthMotion.coneRangeMultiplier, 0.0, MOTION_SETTING_MAX);
    double verticalConeRange = sanitizeMotionSetting(config.spray.yConeRange, 2.0);
    verticalConeRange = clamp((verticalConeRange + sprayDamage.yConeRangeAddition) * healthMotion.yConeRangeMultiplier, 0.0, MOTION_SETTING_MAX);
    return new SprayMotionSettings(force, coneRange, verticalConeRange, config.spray.enableVerticalHitZones);
  }

  /**
   * Multipliers are 1 when health scaling is off and the low-health percentages on a final hit;
   * otherwise force, cone and vertical cone are each read off their curve at the post-hit health
   * fraction.
   */
  @Nonnull
  private static MotionHealthMultipliers resolveMotionHealthMultipliers(@Nonnull ModConfigurationClient.HitDispersionSettings cfg, float postHealth, float maxHealth, boolean finalHit) {
    if (!cfg.healthMotion.enableHealthMotionScaling)
      return MotionHealthMultipliers.IDENTITY;

    MotionHealthCurve curve = resolveMotionHealthCurve(cfg);
    if (finalHit) {
      return new MotionHealthMultipliers(curve.forceAtLowPercent / 100.0, curve.coneRangeAtLowPercent / 100.0, curve.yConeRangeAtLowPercent / 100.0);
    }

    double healthFrac = computeMotionHealthFraction(postHealth, maxHealth);
    return new MotionHealthMultipliers(evaluateMotionHealthPercent(healthFrac, curve.lowHealthFrac, curve.midHealthFrac, curve.highHealthFrac, curve.forceAtLowPercent, curve.forceAtMidPercent, curve.forceAtHighPercent) / 100.0, evaluateMotionHealthPercent(healthFrac, curve.lowHealthFrac, curve.midHealthFrac, curve.highHealthFrac, curve.coneRangeAtLowPercent, curve.coneRangeAtMidPercent, curve.coneRangeAtHighPercent) / 100.0, evaluateMotionHealthPercent(healthFrac, curve.lowHealthFrac, curve.midHealthFrac, curve.highHealthFrac, curve.yConeRangeAtLowPercent, curve.yConeRangeAtMidPercent, curve.yConeRangeAtHighPercent) / 100.0);
  }

  /**
   * Builds the curve from configuration, using defaults for NaN or infinite values and clamping
   * fractions to 0 to 1.
   */
  @Nonnull
  private static MotionHealthCurve resolveMotionHealthCurve(@Nonnull ModConfigurationClient.HitDispersionSettings cfg) {
    double high = sanitizeMotionFraction(cfg.healthMotion.highHealthFraction, DEFAULT_MOTION_HEALTH_HIGH_HEALTH_FRAC);
    double mid = sanitizeMotionFraction(cfg.healthMotion.midHealthFraction, DEFAULT_MOTION_HEALTH_MID_HEALTH_FRAC);
    double low = sanitizeMotionFraction(cfg.healthMotion.lowHealthFraction, DEFAULT_MOTION_HEALTH_LOW_HEALTH_FRAC);

    // Sort the three fractions so that low <= mid <= high.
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

    // Collapsed thresholds are spread to a 0.0002 span with mid centered, e.g. all three at 0.5
    // become 0.5, 0.5001 and 0.5002; otherwise mid is kept 0.0001 inside the range so neither
    // segment has zero width.
    if (high - low < 0.0002) {
      high = Math.min(1.0, Math.max(high, low + 0.0002));
      low = Math.max(0.0, high - 0.0002);
      mid = low + (high - low) * 0.5;
    } else {
      mid = clamp(mid, low + 1.0E-4, high - 1.0E-4);
    }

    return new MotionHealthCurve(low, mid, high, sanitizeMotionPercent(cfg.healthMotion.forceAtLowPercent, DEFAULT_MOTION_FORCE_AT_LOW_PERCENT), sanitizeMotionPercent(cfg.healthMotion.forceAtMidPercent, DEFAULT_MOTION_FORCE_AT_MID_PERCENT), sanitizeMotionPercent(cfg.healthMotion.forceAtHighPercent, DEFAULT_MOTION_FORCE_AT_HIGH_PERCENT), sanitizeMotionPercent(cfg.healthMotion.coneRangeAtLowPercent, DEFAULT_MOTION_CONE_AT_LOW_PERCENT), sanitizeMotionPercent(cfg.healthMotion.coneRangeAtMidPercent, DEFAULT_MOTION_CONE_AT_MID_PERCENT), sanitizeMotionPercent(cfg.healthMotion.coneRangeAtHighPercent, DEFAULT_MOTION_CONE_AT_HIGH_PERCENT), sanitizeMotionPercent(cfg.healthMotion.yConeRangeAtLowPercent, DEFAULT_MOTION_Y_CONE_AT_LOW_PERCENT), sanitizeMotionPercent(cfg.healthMotion.yConeRangeAtMidPercent, DEFAULT_MOTION_Y_CONE_AT_MID_PERCENT), sanitizeMotionPercent(cfg.healthMotion.yConeRangeAtHighPercent, DEFAULT_MOTION_Y_CONE_AT_HIGH_PERCENT));
  }

  // Monotone piecewise cubic interpolation through the low/mid/high points; falls back to linear when segments degenerate.
  private static double evaluateMotionHealthPercent(double healthFrac, double lowHealthFrac, double midHealthFrac, double highHealthFrac, double percentAtLow, double percentAtMid, double percentAtHigh) {
    // Example with default thresholds 0.30, 0.55, 0.80 and force 140, 100, 70: fraction 0.2 gives
    // 140, 0.9 gives 70 and 0.55 gives 100, with cubic values between.
    healthFrac = clamp(healthFrac, 0.0, 1.0);
    if (healthFrac <= lowHealthFrac)
      return percentAtLow;
    if (healthFrac >= highHealthFrac)
      return percentAtHigh;
    if (midHealthFrac - lowHealthFrac < 1.0E-4 || highHealthFrac - midHealthFrac < 1.0E-4) {
      if (healthFrac <= midHealthFrac) {
        return lerp(percentAtLow, percentAtMid, inverseLerp(lowHealthFrac, midHealthFrac, healthFrac));
      }
      return lerp(percentAtMid, percentAtHigh, inverseLerp(midHealthFrac, highHealthFrac, healthFrac));
    }
    double h0 = midHealthFrac - lowHealthFrac;
    double h1 = highHealthFrac - midHealthFrac;
    double delta0 = (percentAtMid - percentAtLow) / h0;
    double delta1 = (percentAtHigh - percentAtMid) / h1;

    // For the default force curve the slopes are -160 and -120, giving end tangents -180 and -100
    // and an interior tangent of about -137.
    double m0 = computeMotionEndpointTangent(h0, h1, delta0, delta1);
    double m1 = computeMotionInteriorTangent(h0, h1, delta0, delta1);
    double m2 = computeMotionEndpointTangent(h1, h0, delta1, delta0);

    if (healthFrac <= midHealthFrac) {
      return hermiteMotionSegment(lowHealthFrac, midHealthFrac, percentAtLow, percentAtMid, m0, m1, healthFrac);
    }
    return hermiteMotionSegment(midHealthFrac, highHealthFrac, percentAtMid, percentAtHigh, m1, m2, healthFrac);
  }

  /**
   * Three-point end tangent, zeroed when it opposes its segment's slope and limited to three times
   * that slope when the two slopes change sign, which keeps the cubic from overshooting.
   */
  private static double computeMotionEndpointTangent(double hThis, double hOther, double deltaThis, double deltaOther) {
    double tangent = ((2.0 * hThis + hOther) * deltaThis - hThis * deltaOther) / Math.max(1.0E-4, hThis + hOther);
    if (deltaThis == 0.0 || hasOppositeSign(tangent, deltaThis)) {
      return 0.0;
    }
    if (hasOppositeSign(deltaThis, deltaOther) && Math.abs(tangent) > Math.abs(3.0 * deltaThis)) {
      tangent = 3.0 * deltaThis;
    }
    return tangent;
  }

  /**
   * Weighted harmonic mean of the two slopes, or zero at a flat segment or a turning point so the
   * curve has no bump there.
   */
  private static double computeMotionInteriorTangent(double h0, double h1, double delta0, double delta1) {
    if (delta0 == 0.0 || delta1 == 0.0 || hasOppositeSign(delta0, delta1)) {
      return 0.0;
    }
    double w0 = 2.0 * h1 + h0;
    double w1 = h1 + 2.0 * h0;
    return (w0 + w1) / (w0 / delta0 + w1 / delta1);
  }

  /**
   * Cubic Hermite segment in t from 0 to 1 with tangents scaled by the segment width, clamped to
   * the segment's endpoint values.
   */
  private static double hermiteMotionSegment(double x0, double x1, double y0, double y1, double m0, double m1, double x) {
    double h = Math.max(1.0E-4, x1 - x0);
    double t = inverseLerp(x0, x1, x);
    double t2 = t * t;
    double t3 = t2 * t;
    double h00 = 2.0 * t3 - 3.0 * t2 + 1.0;
    double h10 = t3 - 2.0 * t2 + t;
    double h01 = -2.0 * t3 + 3.0 * t2;
    double h11 = t3 - t2;
    double value = h00 * y0 + h10 * h * m0 + h01 * y1 + h11 * h * m1;
    return clamp(value, Math.min(y0, y1), Math.max(y0, y1));
  }

  private static boolean hasOppositeSign(double a, double b) {
    return (a < 0.0 && b > 0.0) || (a > 0.0 && b < 0.0);
  }

  /**
   * Returns 0 instead of dividing when the ends are under 0.0001 apart.
   */
  private static double inverseLerp(double a, double b, double value) {
    if (Math.abs(b - a) < 1.0E-4)
      return 0.0;
    return clamp((value - a) / (b - a), 0.0, 1.0);
  }

  /**
   * The ratio is clamped to 0 to 1; HitDamageContext floors max health at 1, so that source never
   * divides by zero.
   */
  private static double computeMotionHealthFraction(float postHealth, float maxHealth) {
    return clamp(postHealth / maxHealth, 0.0, 1.0);
  }

  private static double sanitizeMotionFraction(double value, double fallback) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      value = fallback;
    }
    return clamp(value, 0.0, 1.0);
  }

  private static double sanitizeMotionPercent(double value, double fallback) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      value = fallback;
    }
    return clamp(value, 0.0, MOTION_PERCENT_MAX);
  }

  /**
   * Emits one particle. The int arguments carry, in order, texture variant, color, style,
   * amalgamation and brightness codes, scale min and max bits, life range, and the drip and
   * viscosity bits. Blood particles get the computed velocity applied again through setExactMotion
   * and the group sprite when one exists, before the particle is added.
   */
  private static void addBloodParticle(@Nonnull Minecraft minecraft, @Nonnull World world, @Nonnull ParticleSpec particleSpec, int textureVariant, @Nullable TextureAtlasSprite groupTexture, int rgbColor, @Nonnull BloodStyle style, @Nonnull BloodAmalgamationPolicy amalgamationPolicy, @Nonnull BloodBrightnessMode brightnessMode, @Nonnull ScaleBits scaleBits, int lifeMin, int lifeMax, int dripChanceBits, int viscosityBits) {
    Particle particle = BLOOD_FACTORY.func_178902_a(2000, world, particleSpec.x, particleSpec.y, particleSpec.z, particleSpec.vx, particleSpec.vy, particleSpec.vz, new int[] { textureVariant, rgbColor, style.toArg(), amalgamationPolicy.toArg(), brightnessMode.toArg(), scaleBits.minBits, scaleBits.maxBits, lifeMin, lifeMax, dripChanceBits, viscosityBits });
    if (particle == null)
      return;

    if (particle instanceof ParticleBlood) {
      ParticleBlood blood = (ParticleBlood)particle;
      blood.setExactMotion(particleSpec.vx, particleSpec.vy, particleSpec.vz);
      if (groupTexture != null) {
        blood.func_187117_a(groupTexture);
      }
    }
    minecraft.field_71452_i.func_78873_a(particle);
  }

  /**
   * Damage for scaling is the larger of realized and incoming damage. A final hit also considers
   * the previous hit's remembered damage and the swing estimate, and if still under 0.5 uses
   * pre-health. Example: a kill realizing 2 after an 8-point hit scales as 8.
   */
  private float resolveDamageAmountForScaling(@Nonnull EntityLivingBase target, @Nullable AttackContext attackCtx, @Nonnull HitDamageContext hitDamage, boolean finalHit) {
    float amount = Math.max(hitDamage.impactDamageTaken, hitDamage.incomingDamageTaken);
    if (finalHit) {
      DamageScaleMemory memory = this.recentDamageScaleAmounts.get(target.func_145782_y());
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

  /**
   * Keeps the larger of the scaling damage and the swing estimate.
   */
  private static float resolveDamageMemoryAmount(@Nullable AttackContext attackCtx, float damageAmountForScaling) {
    float amount = damageAmountForScaling;
    if (attackCtx != null) {
      amount = Math.max(amount, attackCtx.estimatedAttackDamage);
    }
    return amount;
  }

  /**
   * Stores damage only when at least 0.5; an existing entry is overwritten and its 40-tick timer
   * restarted.
   */
  private void rememberDamageScaleAmount(int entityId, float damageAmount) {
    if (damageAmount + DAMAGE_GATE_EPSILON < MIN_REALIZED_DAMAGE_FOR_BLOOD) {
      return;
    }
    DamageScaleMemory memory = this.recentDamageScaleAmounts.get(Integer.valueOf(entityId));
    if (memory == null) {
      this.recentDamageScaleAmounts.put(Integer.valueOf(entityId), new DamageScaleMemory(damageAmount));
      return;
    }
    memory.damageAmount = damageAmount;
    memory.ticksRemaining = RECENT_DAMAGE_SCALE_TICKS;
  }

  /**
   * Entries expire once their countdown reaches zero, 40 ticks after the last store.
   */
  private void tickDamageScaleMemory() {
    Iterator<java.util.Map.Entry<Integer, DamageScaleMemory>> it = this.recentDamageScaleAmounts.entrySet().iterator();
    while (it.hasNext()) {
      java.util.Map.Entry<Integer, DamageScaleMemory> entry = it.next();
      DamageScaleMemory memory = entry.getValue();
      memory.ticksRemaining--;
      if (memory.ticksRemaining <= 0) {
        it.remove();
      }
    }
  }

  /**
   * Reads the attack damage attribute with a floor of 1, and uses 1 for NaN, infinity or any
   * runtime exception from the lookup.
   */
  private static float estimatePlayerAttackDamage(@Nonnull EntityPlayer player) {
    try {
      IAttributeInstance attackDamage = player.func_110148_a(SharedMonsterAttributes.field_111264_e);
      double value = attackDamage.func_111126_e();
      if (Double.isNaN(value) || Double.isInfinite(value)) {
        return DEFAULT_PLAYER_ATTACK_DAMAGE;
      }
      return Math.max(DEFAULT_PLAYER_ATTACK_DAMAGE, (float)value);
    } catch (RuntimeException ignored) {
      return DEFAULT_PLAYER_ATTACK_DAMAGE;
    }
  }

  /**
   * Exact scale applies when size reduction is off and resolved min and max agree within 1e-6.
   */
  private static boolean shouldKeepExactResolvedScale(@Nonnull BloodHitScaling.Resolved resolved) {
    return (!ModConfigurationClient.particleSettings.size.enableSizeReduction
            && Math.abs(resolved.scaleMax - resolved.scaleMin) <= 1.0E-6F);
  }

  /**
   * Packs scales as raw float bits; min is at least 0.03 and max never below min. Example:
   * resolved 0.01 to 0.02 becomes 0.03 to 0.03.
   */
  @Nonnull
  private static ScaleBits buildScaleBits(@Nonnull BloodHitScaling.Resolved resolved) {
    if (shouldKeepExactResolvedScale(resolved)) {
      float exact = Math.max(MIN_RUNTIME_PARTICLE_SCALE, resolved.scaleMin);
      int exactBits = Float.floatToRawIntBits(exact);
      return new ScaleBits(exactBits, exactBits);
    }
    float min = Math.max(MIN_RUNTIME_PARTICLE_SCALE, resolved.scaleMin);
    float max = Math.max(min, resolved.scaleMax);
    return new ScaleBits(Float.floatToRawIntBits(min), Float.floatToRawIntBits(max));
  }

  @Nonnull
  private static AxisAlignedBB getEntityBoundingBox(@Nonnull EntityLivingBase target) {
    return target.func_174813_aQ();
  }

  private static boolean shouldSkipBloodForKind(@Nonnull BloodDamageKind kind) {
    return ModConfigurationClient.isBloodDamageKindDisabled(kind);
  }

  /**
   * Environmental kinds and falls are never impact-like even after a swing; every other kind can
   * be.
   */
  private static boolean isPotentialImpactDamageKind(@Nonnull BloodDamageKind kind) {
    switch (kind) {
      case DROWNING:
      case FIRE:
      case CACTUS:
      case SUFFOCATION:
      case EFFECTS:
      case LIGHTNING:
      case VOID:
      case FALL:
        return false;
      default:
        return true;
    }
  }

  /**
   * Marks a synced hit: mutes the scan for 4 ticks, cancels any queued fallback spawn and moves
   * the snapshot to the post-hit health, so the next scan does not count the same drop again.
   */
  private void noteSyncedDamage(@Nonnull EntityLivingBase target, float postHealth) {
    int entityId = target.func_145782_y();
    this.recentSyncedDamage.put(Integer.valueOf(entityId), Integer.valueOf(RECENT_SYNC_TICKS));
    this.delayedFallbackSpawns.remove(Integer.valueOf(entityId));

    float maxHealth = Math.max(1.0F, target.func_110138_aP());
    float clampedPost = MathHelper.func_76131_a(postHealth, 0.0F, maxHealth);
    ClientDamageSnapshot snapshot = this.clientDamageSnapshots.get(Integer.valueOf(entityId));
    if (snapshot == null) {
      this.clientDamageSnapshots.put(Integer.valueOf(entityId), new ClientDamageSnapshot(target, clampedPost));
    } else {
      snapshot.lastHealth = clampedPost;
      snapshot.missingTicks = 0;
      snapshot.captureState(target);
    }
  }

  /**
   * Mutes repeat spawns and the scan for this entity for 2 ticks.
   */
  private void noteBloodSpawn(int entityId) {
    this.recentBloodSpawns.put(Integer.valueOf(entityId), Integer.valueOf(RECENT_BLOOD_SPAWN_TICKS));
  }

  /**
   * Drops every piece of state for one entity across all six maps.
   */
  private void clearTrackingForEntity(int entityId) {
    this.pendingPlayerAttacks.remove(Integer.valueOf(entityId));
    this.clientDamageSnapshots.remove(Integer.valueOf(entityId));
    this.recentSyncedDamage.remove(Integer.valueOf(entityId));
    this.recentBloodSpawns.remove(Integer.valueOf(entityId));
    this.recentDamageScaleAmounts.remove(Integer.valueOf(entityId));
    this.delayedFallbackSpawns.remove(Integer.valueOf(entityId));
  }

  /**
   * Empties all six maps; called when the client world is missing or unloading.
   */
  private void clearAllTracking() {
    this.pendingPlayerAttacks.clear();
    this.clientDamageSnapshots.clear();
    this.recentSyncedDamage.clear();
    this.recentBloodSpawns.clear();
    this.recentDamageScaleAmounts.clear();
    this.delayedFallbackSpawns.clear();
  }

  /**
   * Decrements each countdown and removes it on reaching zero; e.g. 2 stays as 1 for one tick,
   * then goes.
   */
  private static void tickCountdownMap(@Nonnull Map<Integer, Integer> map) {
    Iterator<java.util.Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
    while (it.hasNext()) {
      java.util.Map.Entry<Integer, Integer> entry = it.next();
      int next = entry.getValue().intValue() - 1;
      if (next <= 0) {
        it.remove();
        continue;
      }
      entry.setValue(Integer.valueOf(next));
    }
  }

  @Nonnull
  private static Vec3d getBoxCenter(@Nonnull AxisAlignedBB bb) {
    return new Vec3d((bb.field_72340_a + bb.field_72336_d) * 0.5, (bb.field_72338_b + bb.field_72337_e) * 0.5, (bb.field_72339_c + bb.field_72334_f) * 0.5);
  }

  /**
   * Clamps into the box minus a tiny inset of at most 0.001, or 49% of a side for very thin boxes,
   * so points never sit exactly on a face.
   */
  @Nonnull
  private static Vec3d clampInsideBox(@Nonnull Vec3d pos, @Nonnull AxisAlignedBB bb) {
    double insetX = Math.min(SPAWN_INSIDE_EPS, Math.max(0.0, (bb.field_72336_d - bb.field_72340_a) * 0.49));
    double insetY = Math.min(SPAWN_INSIDE_EPS, Math.max(0.0, (bb.field_72337_e - bb.field_72338_b) * 0.49));
    double insetZ = Math.min(SPAWN_INSIDE_EPS, Math.max(0.0, (bb.field_72334_f - bb.field_72339_c) * 0.49));
    return new Vec3d(clamp(pos.field_72450_a, bb.field_72340_a + insetX, bb.field_72336_d - insetX), clamp(pos.field_72448_b, bb.field_72338_b + insetY, bb.field_72337_e - insetY), clamp(pos.field_72449_c, bb.field_72339_c + insetZ, bb.field_72334_f - insetZ));
  }

  /**
   * Returns min when the range is empty or inverted.
   */
  private static double randRange(@Nonnull Random rand, double min, double max) {
    if (max <= min)
      return min;
    return min + rand.nextDouble() * (max - min);
  }

  /**
   * Uniform value from -1 up to but not including 1.
   */
  private static double randSigned(@Nonnull Random rand) {
    return rand.nextDouble() * 2.0 - 1.0;
  }

  /**
   * Smoothstep 3t² - 2t³ on clamped t; e.g. 0.25 gives 0.156.
   */
  private static double smooth01(double t) {
    t = clamp(t, 0.0, 1.0);
    return t * t * (3.0 - 2.0 * t);
  }

  /**
   * t is clamped, so results never leave the a to b range.
   */
  private static double lerp(double a, double b, double t) {
    return a + (b - a) * clamp(t, 0.0, 1.0);
  }

  private static double clamp(double value, double min, double max) {
    return MathHelper.func_151237_a(value, min, max);
  }

  /**
   * Clamps to 0 through max.
   */
  private static float clampF(float value, float max) {
    return MathHelper.func_76131_a(value, 0.0F, max);
  }

  /**
   * LOWER_RING spreads blood around the lower sides of the box; CONTACT_PATCH concentrates it on
   * faces turned toward a contact normal.
   */
  private enum SingleImpactSplashMode {
    LOWER_RING, CONTACT_PATCH
  }

  /**
   * Multipliers for force, cone and vertical cone; IDENTITY leaves settings unchanged.
   */
  private static final class MotionHealthMultipliers {
    private static final MotionHealthMultipliers IDENTITY = new MotionHealthMultipliers(1.0, 1.0, 1.0);
    private final double forceMultiplier;
    private final double coneRangeMultiplier;
    private final double yConeRangeMultiplier;

    private MotionHealthMultipliers(double forceMultiplier, double coneRangeMultiplier, double yConeRangeMultiplier) {
      this.forceMultiplier = forceMultiplier;
      this.coneRangeMultiplier = coneRangeMultiplier;
      this.yConeRangeMultiplier = yConeRangeMultiplier;
    }
  }

  /**
   * Sorted health thresholds plus the percentage at each for force, cone and vertical cone.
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

    private MotionHealthCurve(double lowHealthFrac, double midHealthFrac, double highHealthFrac, double forceAtLowPercent, double forceAtMidPercent, double forceAtHighPercent, double coneRangeAtLowPercent, double coneRangeAtMidPercent, double coneRangeAtHighPercent, double yConeRangeAtLowPercent, double yConeRangeAtMidPercent, double yConeRangeAtHighPercent) {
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
   * Final 0 to 5 spray settings for one hit, plus whether vertical hit zones apply.
   */
  private static final class SprayMotionSettings {
    private final double force;
    private final double coneRange;
    private final double verticalConeRange;
    private final boolean useVerticalHitZones;

    private SprayMotionSettings(double force, double coneRange, double verticalConeRange, boolean useVerticalHitZones) {
      this.force = force;
      this.coneRange = coneRange;
      this.verticalConeRange = verticalConeRange;
      this.useVerticalHitZones = useVerticalHitZones;
    }
  }

  /**
   * The local player's recent swing: direction, estimated damage and a countdown decremented by
   * onClientTick.
   */
  private static final class AttackContext {
    private int ticksRemaining;
    @Nullable
    private final AbstractBloodOnHitHandler.DirectionalContext directional;
    private final float estimatedAttackDamage;

    private AttackContext(@Nullable AbstractBloodOnHitHandler.DirectionalContext directional, float estimatedAttackDamage) {
      this.ticksRemaining = PLAYER_ATTACK_CONTEXT_TICKS;
      this.directional = directional;
      this.estimatedAttackDamage = estimatedAttackDamage;
    }
  }

  /**
   * Where a hit came from. sourcePos may be null, sourceLookDir is normalized by
   * createDirectionalContext, and the constructor turns any band outside 0 to 2 into -1.
   */
  private static final class DirectionalContext {
    @Nullable
    private final Vec3d sourcePos;
    @Nonnull
    private final Vec3d sourceLookDir;
    @Nonnull
    private final Vec3d sourceMotion;
    private final byte hitYBand;

    private DirectionalContext(@Nullable Vec3d sourcePos, @Nonnull Vec3d sourceLookDir, @Nonnull Vec3d sourceMotion, byte hitYBand) {
      this.sourcePos = sourcePos;
      this.sourceLookDir = sourceLookDir;
      this.sourceMotion = sourceMotion;
      this.hitYBand = isKnownHitYBand(hitYBand) ? hitYBand : -1;
    }
  }

  /**
   * Two unit vectors across a direction, built by buildTangentBasis.
   */
  private static final class TangentBasis {
    @Nonnull
    private final Vec3d tangentA;
    @Nonnull
    private final Vec3d tangentB;

    private TangentBasis(@Nonnull Vec3d tangentA, @Nonnull Vec3d tangentB) {
      this.tangentA = tangentA;
      this.tangentB = tangentB;
    }
  }

  /**
   * Directional spray parameters shared by every particle of one burst. hasWoundPoint false means
   * the burst carries no geometry; still() fills placeholder vectors for that case.
   */
  private static final class SprayBurst {
    private final boolean hasWoundPoint;

    private final boolean hasMotion;
    @Nonnull
    private final Vec3d woundPoint;
    @Nonnull
    private final Vec3d direction;
    @Nonnull
    private final Vec3d tangentA;
    @Nonnull
    private final Vec3d tangentB;
    @Nonnull
    private final Vec3d carryMotion;
    private final double woundDiskRadius;
    private final double coneAmount;
    private final double baseSpeed;
    private final double upwardKick;
    private final double verticalScatter;
    private final double swirlAmount;
    private final double phase;

    private SprayBurst(boolean hasWoundPoint, boolean hasMotion, @Nonnull Vec3d woundPoint, @Nonnull Vec3d direction, @Nonnull Vec3d tangentA, @Nonnull Vec3d tangentB, @Nonnull Vec3d carryMotion, double woundDiskRadius, double coneAmount, double baseSpeed, double upwardKick, double verticalScatter, double swirlAmount, double phase) {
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

    @Nonnull
    private static SprayBurst still() {
      return new SprayBurst(false, false, new Vec3d(0.0, 0.0, 0.0), AbstractBloodOnHitHandler.NORTH, AbstractBloodOnHitHandler.EAST, AbstractBloodOnHitHandler.UP, new Vec3d(0.0, 0.0, 0.0), 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }
  }

  /**
   * Fall splash parameters shared by every particle; still() keeps placement fields with zero
   * motion.
   */
  private static final class SingleImpactSprayBurst {
    private final boolean hasMotion;
    @Nonnull
    private final AbstractBloodOnHitHandler.SingleImpactSplashMode mode;
    @Nonnull
    private final Vec3d carryMotion;
    private final double surfaceInset;
    private final double bandMinYFrac;
    private final double bandMaxYFrac;
    @Nullable
    private final Vec3d contactNormal;
    private final boolean useVerticalHitZones;
    private final double verticalZoneHalfSpanMul;
    private final double patchRadius;
    private final double baseSpeed;
    private final double coneAmount;
    private final double upwardKick;
    private final double verticalScatter;
    private final double swirlAmount;
    private final double phase;

    private SingleImpactSprayBurst(boolean hasMotion, @Nonnull AbstractBloodOnHitHandler.SingleImpactSplashMode mode, @Nonnull Vec3d carryMotion, double surfaceInset, double bandMinYFrac, double bandMaxYFrac, @Nullable Vec3d contactNormal, boolean useVerticalHitZones, double verticalZoneHalfSpanMul, double patchRadius, double baseSpeed, double coneAmount, double upwardKick, double verticalScatter, double swirlAmount, double phase) {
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
    private static SingleImpactSprayBurst still(@Nonnull AbstractBloodOnHitHandler.SingleImpactSplashMode mode, double surfaceInset, double bandMinYFrac, double bandMaxYFrac, @Nullable Vec3d contactNormal, boolean useVerticalHitZones, double verticalZoneHalfSpanMul, double patchRadius, double phase) {
      return new SingleImpactSprayBurst(false, mode, new Vec3d(0.0, 0.0, 0.0), surfaceInset, bandMinYFrac, bandMaxYFrac, contactNormal, useVerticalHitZones, verticalZoneHalfSpanMul, patchRadius, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, phase);
    }
  }

  /**
   * Passive splash parameters shared by every particle; still() keeps placement fields with zero
   * motion.
   */
  private static final class GeneralizedSprayBurst {
    private final boolean hasMotion;
    @Nonnull
    private final Vec3d carryMotion;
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

    private GeneralizedSprayBurst(boolean hasMotion, @Nonnull Vec3d carryMotion, double surfaceInset, boolean useVerticalHitZones, double verticalZoneHalfSpanMul, double patchRadius, double baseSpeed, double coneAmount, double upwardKick, double verticalScatter, double swirlAmount, double phase) {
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
    private static GeneralizedSprayBurst still(double surfaceInset, boolean useVerticalHitZones, double verticalZoneHalfSpanMul, double patchRadius, double phase) {
      return new GeneralizedSprayBurst(false, new Vec3d(0.0, 0.0, 0.0), surfaceInset, useVerticalHitZones, verticalZoneHalfSpanMul, patchRadius, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, phase);
    }
  }

  /**
   * Vertical band given as fractions of box height.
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
   * Surface point paired with the outward normal of its face.
   */
  private static final class SurfaceSample {
    @Nonnull
    private final Vec3d point;
    @Nonnull
    private final Vec3d normal;

    private SurfaceSample(@Nonnull Vec3d point, @Nonnull Vec3d normal) {
      this.point = point;
      this.normal = normal;
    }
  }

  /**
   * Health values of one hit, clamped to 0 through max health with max at least 1. Realized damage
   * is pre minus post and never negative; impact damage equals it. Example: 10 to 4 of 20 realizes
   * 6.
   */
  private static final class HitDamageContext {
    private final float preHealth;
    private final float postHealth;
    private final float maxHealth;
    private final float realizedDamageTaken;
    private final float incomingDamageTaken;
    private final float impactDamageTaken;

    private HitDamageContext(float preHealth, float postHealth, float maxHealth, float incomingDamageTaken) {
      this.maxHealth = Math.max(1.0F, maxHealth);
      this.preHealth = AbstractBloodOnHitHandler.clampF(preHealth, this.maxHealth);
      this.postHealth = AbstractBloodOnHitHandler.clampF(postHealth, this.maxHealth);
      this.realizedDamageTaken = Math.max(0.0F, this.preHealth - this.postHealth);
      this.incomingDamageTaken = Math.max(0.0F, incomingDamageTaken);
      this.impactDamageTaken = this.realizedDamageTaken;
    }
  }

  /**
   * Previous-tick health and movement of an entity for fallback detection; missingTicks counts
   * consecutive scans without seeing it.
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

    private ClientDamageSnapshot(@Nonnull EntityLivingBase target, float lastHealth) {
      this.lastHealth = lastHealth;
      captureState(target);
    }

    private void captureState(@Nonnull EntityLivingBase target) {
      this.lastFallDistance = Math.max(0.0F, target.field_70143_R);
      this.lastMotionX = target.field_70159_w;
      this.lastMotionY = target.field_70181_x;
      this.lastMotionZ = target.field_70179_y;
      this.lastOnGround = target.field_70122_E;
      this.lastCollidedHorizontally = target.field_70123_F;
    }
  }

  /**
   * A scan hit waiting one tick; its damage, swing and kind are fixed when queued.
   */
  private static final class DelayedFallbackSpawn {
    private final AbstractBloodOnHitHandler.HitDamageContext hitDamage;
    @Nullable
    private final AbstractBloodOnHitHandler.AttackContext attackContext;
    private final BloodDamageKind kind;
    private int ticksRemaining;

    private DelayedFallbackSpawn(@Nonnull AbstractBloodOnHitHandler.HitDamageContext hitDamage, @Nullable AbstractBloodOnHitHandler.AttackContext attackContext, @Nonnull BloodDamageKind kind) {
      this.ticksRemaining = DEFAULT_FALLBACK_DELAY_TICKS;
      this.hitDamage = hitDamage;
      this.attackContext = attackContext;
      this.kind = kind;
    }
  }

  /**
   * Damage of a recent non-final hit and the ticks left before it is forgotten.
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
   * Particle scale min and max as raw float bits.
   */
  private static final class ScaleBits {
    private final int minBits;
    private final int maxBits;

    private ScaleBits(int minBits, int maxBits) {
      this.minBits = minBits;
      this.maxBits = maxBits;
    }
  }

  /**
   * Position and velocity of one particle.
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
