/*
 * Shared math and per-level cache bookkeeping for merging liquid blood particles.
 * isAmalgamationAllowed gates merging on the water setting, the policy and the style, and the calc
 * helpers turn particle scale and multiplier into area, radius, merge range and transferable
 * amount. Static level, tick and enabled-state fields decide when BloodAmalgamationWater's cache
 * is cleared: on a toggle of the water setting, on any change of level or tick, or when the
 * tracked level unloads. LongObjectCache is the hash map those caches are built on.
 */
package com.galvevo.extragore.particle.common.amalgamation;

import com.galvevo.extragore.json.BloodAmalgamationPolicy;
import com.galvevo.extragore.json.BloodStyle;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.common.BloodParticleHandler;
import com.galvevo.extragore.particle.common.MathUtil;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared amalgamation math and fast per-level bookkeeping.
 */
@OnlyIn(Dist.CLIENT)
public final class BloodAmalgamationFluid {

    static final float CELL = 0.30F;
    static final float DIST = 1.15F;
    static final float TARGET = 0.98F;
    /**
     * Upper bound on a particle's amalgamation multiplier; clampMultiplier and the remaining room
     * in calculateFullWaterTransfer both use it.
     */
    public static final float MAX_MUL = 4.0F;

    public static final int MERGE_TICKS = 15;
    public static final int TARGET_COOLDOWN = 9;
    public static final float ALPHA_POW = 0.12F;
    public static final float DONOR_PULL = 0.94F;
    public static final float DONOR_SPIN_RAD = 0.24F;
    public static final float RECEIVE_SCALE_PULSE = 0.12F;
    public static final float RECEIVE_ALPHA_PULSE = 0.10F;
    public static final float RECEIVE_ROT_PULSE = 0.055F;
    public static final float WATER_RECEIVE_PULSE_ATTACK = 0.24F;
    public static final float WATER_RECEIVE_PULSE_RELEASE = 0.16F;

    static final float MIN_CELL = 0.05F;
    static final float GIVE_EPS = 1.0e-6F;
    static final float REMAIN_EPS = 0.001F;

    /**
     * Level and tick the water cache was last filled for; Long.MIN_VALUE with a null level means
     * no cache is current.
     */
    private static Level level = null;
    private static long tick = Long.MIN_VALUE;
    /**
     * Stays false until the first isEnabled call, so that call always resets state even though
     * lastEnabled already starts at the current setting.
     */
    private static boolean enabledStateKnown = false;
    private static boolean lastEnabled = BloodAmalgamation.isWaterEnabled();

    private BloodAmalgamationFluid() {}

    /**
     * On the first call and whenever the water setting flips, this forgets the tracked level and
     * tick and clears the water cache, so entries built under the other setting are not reused.
     */
    private static boolean isEnabled() {
        boolean now = BloodAmalgamation.isWaterEnabled();
        if (!enabledStateKnown || now != lastEnabled) {
            enabledStateKnown = true;
            lastEnabled = now;
            level = null;
            tick = Long.MIN_VALUE;
            BloodAmalgamationWater.clearCache();
        }
        return now;
    }

    public static boolean isAmalgamationAllowed(@Nullable BloodAmalgamationPolicy policy,
                                                @Nullable BloodStyle style) {
        // A null policy is treated as BOTH, so only the water setting and the style can block
        // merging.
        BloodAmalgamationPolicy resolvedPolicy = policy != null ? policy : BloodAmalgamationPolicy.BOTH;
        return isEnabled()
            && resolvedPolicy.allowLiquid()
            && ParticleBlood.isLightLikeFluid(style);
    }

    public static float calculateDonorPull(float mergeProgress) {
        return DONOR_PULL * MathUtil.smoothstep01(mergeProgress);
    }

    public static float clampMultiplier(float multiplier) {
        return MathUtil.clamp(multiplier, 1.0F, MAX_MUL);
    }

    /**
     * The sign comes from the key's lowest bit, so a given particle always turns the same way. The
     * donor arc sin(pi·p) is 0 at the start and end and peaks at p = 0.5: with no pulse that gives
     * ±0.24 rad.
     */
    public static float calculateSpin(int stableKey, float mergeProgress, float receivePulse) {
        float sign = (stableKey & 1) == 0 ? -1.0F : 1.0F;
        float donorArc = (float) Math.sin(Math.PI * MathUtil.clamp01(mergeProgress));
        return sign * (DONOR_SPIN_RAD * donorArc + RECEIVE_ROT_PULSE * receivePulse);
    }

    /**
     * Cache entries therefore last only for one tick of one level; a null level leaves state
     * untouched.
     */
    static void prepareForLevelTick(@Nullable Level currentLevel) {
        if (currentLevel == null) {
            return;
        }
        long currentTick = BloodParticleHandler.BloodLevelUtil.safeLevelTick(currentLevel);
        if (currentLevel != level || currentTick != tick) {
            level = currentLevel;
            tick = currentTick;
            BloodAmalgamationWater.clearCache();
        }
    }

    /**
     * Does nothing unless the unloading level is the one currently tracked.
     */
    public static void clearCachesForLevel(@Nullable Level unloading) {
        if (unloading == null || level != unloading) {
            return;
        }
        level = null;
        tick = Long.MIN_VALUE;
        BloodAmalgamationWater.clearCache();
    }

    static boolean hasMatured(int age, int startAge) {
        // A negative start age means merging never began, so the particle is never mature.
        if (startAge < 0) {
            return false;
        }
        // This always evaluates to 6, so for example age 10 with start age 4 counts as matured.
        int requiredTicks = (int) Math.ceil(Math.max(0.0F, 6.0F));
        return age - startAge >= requiredTicks;
    }

    /**
     * The effective area is the scale squared times the multiplier, floored at 1: scale 0.5 with
     * multiplier 2 gives 0.5.
     */
    static double calculateArea(float surfaceScale, float amalgamationMultiplier) {
        double multiplier = Math.max(1.0F, amalgamationMultiplier);
        return (double) surfaceScale * surfaceScale * multiplier;
    }

    static double calculateRadius(float scale, float multiplier) {
        return scale * Math.sqrt(Math.max(1.0F, multiplier));
    }

    static double calculateMergeRange(double firstRadius, double secondRadius) {
        // For radii 0.5 and 0.3 this gives 0.092.
        return 0.115F * (firstRadius + secondRadius);
    }

    /**
     * Mixes layer and cell into a non-negative phase, so neighbouring cells scan on different
     * ticks and each cell scans once every requestedPeriod ticks. A zero period throws
     * ArithmeticException.
     */
    static boolean shouldSkipScanThisTick(int age, int layer, int cellX, int cellZ, int requestedPeriod) {
        int phaseHash = layer * 73428767;
        phaseHash ^= cellX * 91227153;
        phaseHash ^= cellZ * 4382897;
        phaseHash &= Integer.MAX_VALUE;
        return (age + phaseHash) % requestedPeriod != 0;
    }

    /**
     * Mixes layer and both cell coordinates into one 64-bit key with xor-then-multiply steps;
     * different triples can still collide.
     */
    static long createSpatialKey(int layer, int cellX, int cellZ) {
        long hash = 1469598103934665603L;
        hash ^= layer;
        hash *= 1099511628211L;
        hash ^= cellX;
        hash *= 1099511628211L;
        hash ^= cellZ;
        hash *= 1099511628211L;
        return hash;
    }

    /**
     * Returns the donor's area measured in units of the receiver's base area, or 0 when it would
     * not fit entirely. Example: receiver scale 0.5 at multiplier 1 and donor scale 0.5 at
     * multiplier 1 give raw 1.0 with room 3.0, so 1.0 is returned. With the receiver already at
     * 3.5 the room is 0.5 and the result is 0, because transfers are all-or-nothing.
     */
    static float calculateFullWaterTransfer(float receiverScale,
                                            float receiverCommittedMultiplier,
                                            float donorScale,
                                            float donorRepresentedMultiplier) {
        // The floor avoids dividing by zero when the receiver scale is 0.
        double receiverBaseSq = Math.max(1.0e-8, (double) receiverScale * receiverScale);
        double donorArea = calculateArea(donorScale, donorRepresentedMultiplier);
        double raw = donorArea / receiverBaseSq;
        if (!Double.isFinite(raw) || raw <= GIVE_EPS) {
            return 0.0F;
        }

        float remain = MAX_MUL - Math.max(1.0F, receiverCommittedMultiplier);
        if (remain <= REMAIN_EPS) {
            return 0.0F;
        }
        if (raw > remain + 1.0e-5) {
            return 0.0F;
        }

        return (float) Math.min(raw, remain);
    }

    /**
     * Thin wrapper over a fastutil long-keyed map, starting at capacity 256 with a 0.65 load
     * factor.
     */
    record LongObjectCache<T>(Long2ObjectOpenHashMap<T> values) {

        private static final float LOAD_FACTOR = 0.65F;

        LongObjectCache() {
            this(new Long2ObjectOpenHashMap<>(256, LOAD_FACTOR));
        }

        T get(long key) {
            return this.values.get(key);
        }

        void put(long key, T value) {
            // Putting null removes the key, so the map never stores null values and get returning
            // null means absent.
            if (value == null) {
                this.values.remove(key);
                return;
            }

            this.values.put(key, value);
        }

        void clear() {
            this.values.clear();
        }
    }
}
