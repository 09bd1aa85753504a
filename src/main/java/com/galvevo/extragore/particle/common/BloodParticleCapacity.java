/*
 * Client-side bookkeeping that caps how many blood particles (ParticleBlood, BloodWater,
 * BloodLava) exist at once, keeping them in registration order. When the number of active entries
 * exceeds a budget set below the hard limit, the oldest eligible entries are marked retiring and
 * fade out over RETIRE_FADE_TICKS before they are expired; entries confirmed offscreen can be
 * expired at once. Callers drive it by calling beginClientTick and beginRenderFrame, reporting
 * visibility with recordVisibility during the frame, and calling enforceBudget, because offscreen
 * status counts only for the current render frame. It also keeps a per-particle distance LOD fade
 * that steps on each client tick and is interpolated by partial ticks. All state is static and
 * shared by every caller.
 */
package com.galvevo.extragore.particle.common;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.state.liquid.lava.BloodLava;
import com.galvevo.extragore.particle.state.liquid.water.BloodWater;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class BloodParticleCapacity {
  private static final int INITIAL_CAPACITY = 600;
  /**
   * The retiring reserve is particleLimit / RETIRING_RESERVE_DIVISOR, clamped to these bounds and
   * to at most particleLimit - 1; see getActiveParticleBudget.
   */
  private static final int MIN_RETIRING_RESERVE = 20;
  private static final int MAX_RETIRING_RESERVE = 100;
  private static final int RETIRING_RESERVE_DIVISOR = 6;
  /**
   * ParticleBlood ages this many units per client tick, so its retirement lifetime is scaled by
   * it.
   */
  private static final int FREE_PARTICLE_AGE_PER_CLIENT_TICK = 5;
  public static final int RETIRE_FADE_TICKS = 10;
  private static final float DISTANCE_LOD_FADE_STEP = 0.1F;
  private static final float DISTANCE_LOD_FADE_EPS = 0.001F;
  /**
   * Marks an entry with no visibility report since it was created or since the frame counter
   * wrapped.
   */
  private static final long UNKNOWN_FRAME = Long.MIN_VALUE;

  /**
   * Keyed by identity, so distinct particle objects never share an entry even if they compare
   * equal.
   */
  private static final IdentityHashMap<Object, Entry> ENTRIES = new IdentityHashMap<>();
  /**
   * Iteration order is registration order, oldest first, so every retire or reclaim scan picks the
   * oldest eligible entry; each entry also lives in ENTRIES under its particle.
   */
  private static final LinkedHashSet<Entry> FIFO_ENTRIES = new LinkedHashSet<>(INITIAL_CAPACITY);
  private static long clientTick;
  private static long renderFrame;
  /**
   * Number of entries in FIFO_ENTRIES that are not retiring; every add, removal and
   * beginRetirement adjusts it.
   */
  private static int activeCount;
  /**
   * Remembers the last failed preflight, so repeated checks in the same tick and frame under the
   * same limit return false without rescanning.
   */
  private static long failedPreflightClientTick = Long.MIN_VALUE;
  private static long failedPreflightRenderFrame = Long.MIN_VALUE;
  private static int failedPreflightParticleLimit = -1;

  private BloodParticleCapacity() {
  }

  /**
   * Preflight check before creating a particle; when at the limit it may expire finished or
   * offscreen entries to make room.
   */
  public static boolean hasRoomForNewParticle() {
    int particleLimit = getParticleLimit();
    if (FIFO_ENTRIES.size() < particleLimit) {
      return true;
    }
    // Slots freed since the failure are still caught by the size check above; only the full rescan
    // is skipped.
    if (failedPreflightClientTick == clientTick
        && failedPreflightRenderFrame == renderFrame
        && failedPreflightParticleLimit == particleLimit) {
      return false;
    }

    boolean roomAvailable = reclaimRegistrationSlot(particleLimit);
    if (!roomAvailable) {
      failedPreflightClientTick = clientTick;
      failedPreflightRenderFrame = renderFrame;
      failedPreflightParticleLimit = particleLimit;
    }
    return roomAvailable;
  }

  /**
   * Returns true when the particle is tracked afterwards, including when it was already
   * registered; unsupported types are refused.
   */
  public static boolean register(Object particle) {
    if (isUnsupportedParticle(particle)) {
      return false;
    }
    if (ENTRIES.containsKey(particle)) {
      return true;
    }

    // Retires over-budget active entries first, then frees a slot by expiring a finished or
    // offscreen entry if the hard limit is reached.
    retireActiveParticlesToBudget(getActiveParticleBudget());
    if (!reclaimRegistrationSlot(getParticleLimit())) {
      return false;
    }

    // The new entry is appended, so it becomes the newest and the last to be retired.
    Entry entry = new Entry(particle, getParticleWorld(particle));
    ENTRIES.put(particle, entry);
    FIFO_ENTRIES.add(entry);
    activeCount++;
    // The new active entry may push activeCount over budget, which starts the oldest eligible
    // entry fading.
    retireActiveParticlesToBudget(getActiveParticleBudget());
    return true;
  }

  /**
   * Moves the tracking entry, with its queue position, retirement and visibility state, from
   * previous to replacement.
   */
  public static void replace(Object previous, Object replacement) {
    if (previous == replacement) {
      register(replacement);
      return;
    }

    Entry previousEntry = ENTRIES.remove(previous);
    if (previousEntry == null) {
      // A replacement that cannot be registered is expired so that it does not live on untracked.
      if (!register(replacement)) {
        expireParticle(replacement);
      }
      return;
    }

    // Drops any separate entry the replacement already had, so only one entry refers to it.
    Entry replacementEntry = ENTRIES.remove(replacement);
    if (replacementEntry != null && replacementEntry != previousEntry) {
      removeEntry(replacementEntry);
    }

    // An unsupported replacement leaves both particles untracked.
    if (isUnsupportedParticle(replacement)) {
      removeEntry(previousEntry);
      return;
    }

    previousEntry.particle = replacement;
    previousEntry.world = getParticleWorld(replacement);
    ENTRIES.put(replacement, previousEntry);
    // A replacement taking over a retiring entry needs enough lifetime to finish the fade.
    if (previousEntry.retiring) {
      ensureRetirementLifetime(replacement);
    }
  }

  public static void unregister(Object particle) {
    Entry entry = ENTRIES.remove(particle);
    if (entry != null) {
      removeEntry(entry);
    }
  }

  /**
   * Must run once per client tick before advanceRetirement calls; on wrap, stored advance ticks
   * are reset so old values cannot equal new tick numbers and block advancement.
   */
  public static void beginClientTick() {
    if (clientTick == Long.MAX_VALUE) {
      clientTick = 0L;
      for (Entry entry : FIFO_ENTRIES) {
        entry.lastRetirementAdvanceTick = Long.MIN_VALUE;
      }
    } else {
      clientTick++;
    }
    advanceDistanceLodFades();
  }

  /**
   * Fade moves by 0.1 per tick toward 1 or 0, so a full fade in or out takes ten ticks; the old
   * value is kept for partial-tick interpolation.
   */
  private static void advanceDistanceLodFades() {
    for (Entry entry : FIFO_ENTRIES) {
      if (!entry.distanceLodInitialized) {
        continue;
      }
      entry.previousDistanceLodFade = entry.distanceLodFade;
      if (entry.distanceLodVisible) {
        entry.distanceLodFade =
            Math.min(1.0F, entry.distanceLodFade + DISTANCE_LOD_FADE_STEP);
      } else {
        entry.distanceLodFade =
            Math.max(0.0F, entry.distanceLodFade - DISTANCE_LOD_FADE_STEP);
      }
    }
  }

  /**
   * Counts at most one fade step per entry per client tick, however often it is called, saturating
   * at Integer.MAX_VALUE.
   */
  public static void advanceRetirement(Object particle) {
    Entry entry = ENTRIES.get(particle);
    if (entry == null || !entry.retiring || entry.lastRetirementAdvanceTick == clientTick) {
      return;
    }
    entry.lastRetirementAdvanceTick = clientTick;
    if (entry.retirementElapsedTicks < Integer.MAX_VALUE) {
      entry.retirementElapsedTicks++;
    }
  }

  /**
   * On wrap, visibility is reset to unknown and visible so stale frame numbers cannot match and
   * falsely confirm an entry offscreen.
   */
  public static void beginRenderFrame() {
    if (renderFrame == Long.MAX_VALUE) {
      renderFrame = 0L;
      for (Entry entry : FIFO_ENTRIES) {
        entry.visibilityFrame = UNKNOWN_FRAME;
        entry.visible = true;
      }
    } else {
      renderFrame++;
    }
  }

  /**
   * The first report in a frame overwrites the flag; later reports OR into it, so an entry is
   * offscreen only if every report that frame said invisible.
   */
  public static void recordVisibility(Object particle, boolean visible) {
    Entry entry = ENTRIES.get(particle);
    if (entry == null) {
      return;
    }
    if (entry.visibilityFrame != renderFrame) {
      entry.visibilityFrame = renderFrame;
      entry.visible = visible;
    } else {
      entry.visible |= visible;
    }
  }

  public static void enforceBudget() {
    enforceBudgetInternal();
  }

  /**
   * Oldest first, expires unseen active entries until within budget, since they need no fade, then
   * retires the rest of the excess.
   */
  private static void enforceBudgetInternal() {
    int activeParticleBudget = getActiveParticleBudget();
    if (activeCount > activeParticleBudget) {
      Iterator<Entry> iterator = FIFO_ENTRIES.iterator();
      while (iterator.hasNext() && activeCount > activeParticleBudget) {
        Entry entry = iterator.next();
        if (!entry.retiring
            && isAmalgamationTransferInactive(entry.particle)
            && isConfirmedOffscreenThisFrame(entry)) {
          expireEntry(iterator, entry);
        }
      }
    }

    retireActiveParticlesToBudget(activeParticleBudget);

    // Retiring entries go once their fade is done, or sooner if nobody can see them.
    Iterator<Entry> iterator = FIFO_ENTRIES.iterator();
    while (iterator.hasNext()) {
      Entry entry = iterator.next();
      if (entry.retiring
          && (isConfirmedOffscreenThisFrame(entry) || entry.retirementElapsedTicks >= RETIRE_FADE_TICKS)) {
        expireEntry(iterator, entry);
      }
    }

    // At or above the hard limit, expires further offscreen active entries until the total falls
    // to the active budget, which frees room equal to the retiring reserve.
    if (FIFO_ENTRIES.size() >= getParticleLimit()) {
      Iterator<Entry> sizeIterator = FIFO_ENTRIES.iterator();
      while (sizeIterator.hasNext() && FIFO_ENTRIES.size() > activeParticleBudget) {
        Entry entry = sizeIterator.next();
        if (!entry.retiring
            && isAmalgamationTransferInactive(entry.particle)
            && isConfirmedOffscreenThisFrame(entry)) {
          expireEntry(sizeIterator, entry);
        }
      }
    }
  }

  /**
   * Prefers the oldest finished fade, then the oldest entry confirmed offscreen this frame; fails
   * when neither exists.
   */
  private static boolean reclaimRegistrationSlot(int particleLimit) {
    while (FIFO_ENTRIES.size() >= particleLimit) {
      Entry reusableEntry = findOldestCompletedRetirement();
      if (reusableEntry == null) {
        reusableEntry = findOldestCurrentFrameOffscreenEntry();
      }
      if (reusableEntry == null) {
        return false;
      }
      // Each expiry shrinks FIFO_ENTRIES, so the loop ends once below the limit or when no
      // candidate is left.
      expireEntry(reusableEntry);
    }
    return true;
  }

  /**
   * BloodWater entries with an active amalgamation transfer are skipped, so activeCount can stay
   * above budget if too many of them are transferring.
   */
  private static void retireActiveParticlesToBudget(int activeParticleBudget) {
    if (activeCount <= activeParticleBudget) {
      return;
    }
    for (Entry entry : FIFO_ENTRIES) {
      if (!entry.retiring && isAmalgamationTransferInactive(entry.particle)) {
        beginRetirement(entry);
        if (activeCount <= activeParticleBudget) {
          return;
        }
      }
    }
  }

  /**
   * Per-tick alpha for a retiring particle: the cap is startAlpha * (1 - smoothstep01(elapsed /
   * 10)), and the result never exceeds the last value returned, so alpha only falls even if the
   * particle's own alpha rises.
   */
  public static float applyRetirementFade(Object particle, float alpha) {
    float clampedAlpha = finiteAlpha(alpha);
    Entry entry = ENTRIES.get(particle);
    if (entry == null || !entry.retiring) {
      return clampedAlpha;
    }
    // For example, 5 elapsed ticks give progress 0.5.
    float progress = entry.retirementElapsedTicks / (float) RETIRE_FADE_TICKS;
    float fadeMultiplier = 1.0F - MathUtil.smoothstep01(progress);
    float fadeCeiling = entry.retirementStartAlpha * fadeMultiplier;
    float fadedAlpha = Math.min(clampedAlpha, fadeCeiling);
    fadedAlpha = Math.min(fadedAlpha, entry.retirementLastAlpha);
    entry.retirementLastAlpha = MathUtil.clamp01(fadedAlpha);
    return entry.retirementLastAlpha;
  }

  /**
   * Same cap as applyRetirementFade with partial ticks added for smooth frames; it does not update
   * retirementLastAlpha, so it can be called every frame without changing state.
   */
  public static float applyRetirementRenderFade(
      Object particle,
      float alpha,
      float partialTicks) {
    float clampedAlpha = finiteAlpha(alpha);
    Entry entry = ENTRIES.get(particle);
    if (entry == null || !entry.retiring) {
      return clampedAlpha;
    }

    float renderPartialTicks = Float.isFinite(partialTicks) ? MathUtil.clamp01(partialTicks) : 0.0F;
    float renderProgress = (entry.retirementElapsedTicks + renderPartialTicks) / (float) RETIRE_FADE_TICKS;
    float renderMultiplier = 1.0F - MathUtil.smoothstep01(renderProgress);
    float renderCeiling = entry.retirementStartAlpha * renderMultiplier;
    return Math.min(clampedAlpha, MathUtil.clamp01(renderCeiling));
  }

  /**
   * A particle that leaves LOD range keeps drawing until its fade multiplier drops to the epsilon;
   * an untracked invisible particle is skipped at once.
   */
  public static boolean shouldSkipDistanceLod(
      Object particle,
      boolean visible,
      float partialTicks) {
    Entry entry = updateDistanceLodVisibility(particle, visible, partialTicks);
    return !visible && (entry == null || distanceLodRenderMultiplier(entry, partialTicks) <= DISTANCE_LOD_FADE_EPS);
  }

  public static void keepDistanceLodVisible(Object particle, float partialTicks) {
    updateDistanceLodVisibility(particle, true, partialTicks);
  }

  /**
   * First use snaps the fade to fully on or off; on a visibility flip, both fade values freeze at
   * the interpolated value shown this frame so the fade continues from what was drawn instead of
   * jumping.
   */
  private static Entry updateDistanceLodVisibility(
      Object particle,
      boolean visible,
      float partialTicks) {
    Entry entry = ENTRIES.get(particle);
    if (entry == null) {
      return null;
    }
    if (!entry.distanceLodInitialized) {
      entry.distanceLodInitialized = true;
      entry.distanceLodVisible = visible;
      entry.distanceLodFade = visible ? 1.0F : 0.0F;
      entry.previousDistanceLodFade = entry.distanceLodFade;
    } else if (entry.distanceLodVisible != visible) {
      float interpolatedFade = distanceLodInterpolatedFade(entry, partialTicks);
      entry.previousDistanceLodFade = interpolatedFade;
      entry.distanceLodFade = interpolatedFade;
      entry.distanceLodVisible = visible;
    }
    return entry;
  }

  public static float applyDistanceLodRenderFade(
      Object particle,
      float alpha,
      float partialTicks) {
    float clampedAlpha = finiteAlpha(alpha);
    Entry entry = ENTRIES.get(particle);
    if (entry == null || !entry.distanceLodInitialized) {
      return clampedAlpha;
    }
    return MathUtil.clamp01(clampedAlpha * distanceLodRenderMultiplier(entry, partialTicks));
  }

  private static float distanceLodRenderMultiplier(Entry entry, float partialTicks) {
    return MathUtil.smoothstep01(distanceLodInterpolatedFade(entry, partialTicks));
  }

  /**
   * Linear blend by partial ticks; previous 0.4, current 0.5 and partial 0.5 give 0.45; non-finite
   * partial ticks count as 0.
   */
  private static float distanceLodInterpolatedFade(Entry entry, float partialTicks) {
    float renderPartialTicks = Float.isFinite(partialTicks) ? MathUtil.clamp01(partialTicks) : 0.0F;
    return MathUtil.clamp01(entry.previousDistanceLodFade
        + (entry.distanceLodFade - entry.previousDistanceLodFade) * renderPartialTicks);
  }

  public static boolean isRetirementFadeComplete(Object particle) {
    Entry entry = ENTRIES.get(particle);
    return entry != null
        && entry.retiring
        && entry.retirementElapsedTicks >= RETIRE_FADE_TICKS;
  }

  public static boolean isRetiring(Object particle) {
    Entry entry = ENTRIES.get(particle);
    return entry != null && entry.retiring;
  }

  /**
   * Drops entries whose world is the same object as the given one, without expiring their
   * particles.
   */
  public static void clearWorld(World world) {
    Iterator<Entry> iterator = FIFO_ENTRIES.iterator();
    while (iterator.hasNext()) {
      Entry entry = iterator.next();
      if (entry.world == world) {
        iterator.remove();
        ENTRIES.remove(entry.particle);
        if (!entry.retiring) {
          activeCount--;
        }
      }
    }
  }

  /**
   * Never below the configured limit, and higher when more entries exist than a lowered limit
   * allows.
   */
  public static int getRenderPopulationBudget() {
    return Math.max(getParticleLimit(), FIFO_ENTRIES.size());
  }

  private static int getParticleLimit() {
    return ModConfigurationClient.getBloodParticleLimit();
  }

  /**
   * Limit 600 gives 600 / 6 = 100, kept at 100 by both bounds, so the budget is 500; limit 60
   * gives 10, raised to 20, so the budget is 40; limit 1 caps the reserve at 0, giving a budget of
   * 1.
   */
  private static int getActiveParticleBudget() {
    int particleLimit = getParticleLimit();
    int retiringReserve = Math.max(MIN_RETIRING_RESERVE, particleLimit / RETIRING_RESERVE_DIVISOR);
    retiringReserve = Math.min(MAX_RETIRING_RESERVE, retiringReserve);
    retiringReserve = Math.min(particleLimit - 1, retiringReserve);
    return particleLimit - retiringReserve;
  }

  private static Entry findOldestCompletedRetirement() {
    for (Entry entry : FIFO_ENTRIES) {
      if (entry.retiring && entry.retirementElapsedTicks >= RETIRE_FADE_TICKS) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Retiring entries are accepted even when their transfer is active; active entries must have no
   * active transfer.
   */
  private static Entry findOldestCurrentFrameOffscreenEntry() {
    for (Entry entry : FIFO_ENTRIES) {
      if (!entry.retiring && !isAmalgamationTransferInactive(entry.particle)) {
        continue;
      }
      if (isConfirmedOffscreenThisFrame(entry)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Requires an invisible report in the current render frame; entries never reported or reported
   * in an earlier frame count as visible.
   */
  private static boolean isConfirmedOffscreenThisFrame(Entry entry) {
    return !entry.visible && entry.visibilityFrame != UNKNOWN_FRAME && entry.visibilityFrame == renderFrame;
  }

  /**
   * Captures the current alpha as the fade cap and lengthens the particle's life to cover the
   * fade; retiring entries no longer count as active.
   */
  private static void beginRetirement(Entry entry) {
    if (entry.retiring) {
      return;
    }
    entry.retiring = true;
    entry.retirementElapsedTicks = 0;
    entry.lastRetirementAdvanceTick = clientTick;
    entry.retirementStartAlpha = finiteAlpha(getParticleAlpha(entry.particle));
    entry.retirementLastAlpha = entry.retirementStartAlpha;
    ensureRetirementLifetime(entry.particle);
    activeCount--;
  }

  private static void ensureRetirementLifetime(Object particle) {
    if (particle instanceof ParticleBlood) {
      ParticleBlood freeParticle = (ParticleBlood) particle;
      // 10 fade ticks times 5 age units per tick, plus 2, gives 52 age units of remaining life.
      int remainingTicks = RETIRE_FADE_TICKS * FREE_PARTICLE_AGE_PER_CLIENT_TICK + 2;
      freeParticle.func_187114_a(maximumAgeWithRemainingLifetime(
          freeParticle.getAge(),
          freeParticle.getMaxAge(),
          remainingTicks));
    } else if (particle instanceof BloodWater) {
      ((BloodWater) particle).ensureRemainingLifetime(RETIRE_FADE_TICKS + 2);
    } else if (particle instanceof BloodLava) {
      ((BloodLava) particle).ensureRemainingLifetime(RETIRE_FADE_TICKS + 2);
    }
  }

  /**
   * Never lowers the maximum age; the long sum cannot overflow, a negative age counts as 0, and at
   * least one tick remains. Age 100, maximum 120 and 52 remaining give 152.
   */
  private static int maximumAgeWithRemainingLifetime(
      int age,
      int currentMaximumAge,
      int remainingTicks) {
    long requiredMaximumAge = (long) Math.max(0, age) + Math.max(1, remainingTicks);
    int safeRequiredMaximumAge = requiredMaximumAge > Integer.MAX_VALUE
        ? Integer.MAX_VALUE
        : (int) requiredMaximumAge;
    return Math.max(currentMaximumAge, safeRequiredMaximumAge);
  }

  /**
   * Decrements only if the entry was actually removed and was active, so removing an entry twice
   * does not miscount.
   */
  private static void removeEntry(Entry entry) {
    if (FIFO_ENTRIES.remove(entry) && !entry.retiring) {
      activeCount--;
    }
  }

  /**
   * NaN and negative infinity become 0 and positive infinity becomes 1; finite values are clamped
   * to 0..1.
   */
  private static float finiteAlpha(float alpha) {
    if (Float.isNaN(alpha)) {
      return 0.0F;
    }
    if (alpha == Float.POSITIVE_INFINITY) {
      return 1.0F;
    }
    if (alpha == Float.NEGATIVE_INFINITY) {
      return 0.0F;
    }
    return MathUtil.clamp01(alpha);
  }

  private static void expireEntry(Entry entry) {
    Object particle = entry.particle;
    unregister(particle);
    expireParticle(particle);
  }

  /**
   * Removes through the iterator so callers can expire entries while looping over FIFO_ENTRIES.
   */
  private static void expireEntry(Iterator<Entry> iterator, Entry entry) {
    Object particle = entry.particle;
    iterator.remove();
    ENTRIES.remove(particle);
    if (!entry.retiring) {
      activeCount--;
    }
    expireParticle(particle);
  }

  private static void expireParticle(Object particle) {
    if (particle instanceof ParticleBlood) {
      ((ParticleBlood) particle).func_187112_i();
    } else if (particle instanceof BloodWater) {
      ((BloodWater) particle).expireAndUntrack();
    } else if (particle instanceof BloodLava) {
      ((BloodLava) particle).expireAndUntrack();
    }
  }

  private static boolean isUnsupportedParticle(Object particle) {
    return !(particle instanceof ParticleBlood)
        && !(particle instanceof BloodWater)
        && !(particle instanceof BloodLava);
  }

  private static World getParticleWorld(Object particle) {
    if (particle instanceof ParticleBlood) {
      return ((ParticleBlood) particle).getParticleWorld();
    }
    if (particle instanceof BloodWater) {
      return ((BloodWater) particle).getParticleWorld();
    }
    if (particle instanceof BloodLava) {
      return ((BloodLava) particle).getParticleWorld();
    }
    return null;
  }

  private static float getParticleAlpha(Object particle) {
    if (particle instanceof ParticleBlood) {
      return ((ParticleBlood) particle).getAlpha();
    }
    if (particle instanceof BloodWater) {
      return ((BloodWater) particle).getParticleAlpha();
    }
    if (particle instanceof BloodLava) {
      return ((BloodLava) particle).getParticleAlpha();
    }
    return 0.0F;
  }

  /**
   * Only BloodWater can report an active transfer; every other type counts as inactive.
   */
  private static boolean isAmalgamationTransferInactive(Object particle) {
    if (particle instanceof BloodWater) {
      return ((BloodWater) particle).isAmalgamationTransferInactive();
    }
    return true;
  }

  /**
   * Defaults mark a new entry as visible with an unknown frame, so it is never confirmed offscreen
   * before a report, and its LOD fade starts fully on.
   */
  private static final class Entry {
    private Object particle;
    private World world;
    private long visibilityFrame = UNKNOWN_FRAME;
    private boolean visible = true;
    private boolean retiring;
    private int retirementElapsedTicks;
    private long lastRetirementAdvanceTick = Long.MIN_VALUE;
    private float retirementStartAlpha = 1.0F;
    private float retirementLastAlpha = 1.0F;
    private boolean distanceLodInitialized;
    private boolean distanceLodVisible = true;
    private float previousDistanceLodFade = 1.0F;
    private float distanceLodFade = 1.0F;

    private Entry(Object particle, World world) {
      this.particle = particle;
      this.world = world;
    }
  }
}
