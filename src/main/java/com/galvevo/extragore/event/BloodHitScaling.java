/*
 * Turns a hit on an entity into blood-particle parameters on the client. resolve places the entity
 * in a size tier by its largest bounding-box dimension, then multiplies the configured particle
 * count and scale range by a per-tier factor and by percentages read off a health curve and a
 * damage curve. resolveSprayDamageAdditions reads three further damage curves as signed additions
 * to spray force and cone ranges. Both entry points go through settings, which rebuilds every
 * factor and curve from ModConfigurationClient whenever its configuration revision changes and
 * caches them in one volatile snapshot. Curves are three-point cubic Hermite curves held flat
 * beyond their outer points.
 */
package com.galvevo.extragore.event;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.particle.common.MathUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Never instantiated; its only state is the cached Prepared snapshot, so every method is static.
 */
@OnlyIn(Dist.CLIENT)
public final class BloodHitScaling
{
    /**
     * Inclusive upper bounds on the largest bounding-box dimension for the SMALL and MEDIUM tiers;
     * anything above 2.0 is LARGE.
     */
    private static final double SMALL_MAX_DIMENSION = 1.0D;
    private static final double MEDIUM_MAX_DIMENSION = 2.0D;

    /**
     * Per-tier percentages passed as fallbacks to sanitizeConfiguredPercent; settings divides by
     * 100, so 85 becomes a 0.85 factor.
     */
    private static final float DEFAULT_SMALL_SCALE_PERCENT = 85.0F;
    private static final float DEFAULT_MEDIUM_SCALE_PERCENT = 100.0F;
    private static final float DEFAULT_LARGE_SCALE_PERCENT = 130.0F;
    private static final float DEFAULT_SMALL_COUNT_PERCENT = 80.0F;
    private static final float DEFAULT_MEDIUM_COUNT_PERCENT = 100.0F;
    private static final float DEFAULT_LARGE_COUNT_PERCENT = 120.0F;

    /**
     * Splash speed factors carried by each SizeProfile constant; this class only stores them.
     */
    private static final float SMALL_SPEED_MULTIPLIER = 0.8F;
    private static final float MEDIUM_SPEED_MULTIPLIER = 1.0F;
    private static final float LARGE_SPEED_MULTIPLIER = 1.2F;

    /**
     * Fallback health fractions (post-hit health over max health) that place the low, mid and high
     * points of both health curves.
     */
    private static final float DEFAULT_HEALTH_HIGH_FRACTION = 1.0F;
    private static final float DEFAULT_HEALTH_MID_FRACTION = 0.5F;
    private static final float DEFAULT_HEALTH_LOW_FRACTION = 0.2F;

    /**
     * Fallback percentages at those points: at the defaults a full-health target gets 75% size and
     * 55% count, one at a fifth of its health gets 130% and 180%.
     */
    private static final float DEFAULT_HEALTH_SIZE_AT_HIGH_PERCENT = 75.0F;
    private static final float DEFAULT_HEALTH_SIZE_AT_MID_PERCENT = 95.0F;
    private static final float DEFAULT_HEALTH_SIZE_AT_LOW_PERCENT = 130.0F;
    private static final float DEFAULT_HEALTH_COUNT_AT_HIGH_PERCENT = 55.0F;
    private static final float DEFAULT_HEALTH_COUNT_AT_MID_PERCENT = 100.0F;
    private static final float DEFAULT_HEALTH_COUNT_AT_LOW_PERCENT = 180.0F;

    /**
     * Fallback damage anchors for the particle size and count curves; the spray curves use the
     * separate, lower anchors below.
     */
    private static final float DEFAULT_PARTICLE_DAMAGE_HIGH_AMOUNT = 7.0F;
    private static final float DEFAULT_PARTICLE_DAMAGE_MEDIUM_AMOUNT = 4.0F;
    private static final float DEFAULT_PARTICLE_DAMAGE_LOW_AMOUNT = 1.0F;
    private static final float DEFAULT_SPRAY_DAMAGE_HIGH_AMOUNT = 5.5F;
    private static final float DEFAULT_SPRAY_DAMAGE_MEDIUM_AMOUNT = 3.0F;
    private static final float DEFAULT_SPRAY_DAMAGE_LOW_AMOUNT = 0.5F;
    /**
     * Fallback percentages at the particle damage anchors; with the default anchors a 4-damage hit
     * keeps 100% size but only 50% count.
     */
    private static final float DEFAULT_DAMAGE_SIZE_AT_HIGH_PERCENT = 120.0F;
    private static final float DEFAULT_DAMAGE_SIZE_AT_MEDIUM_PERCENT = 100.0F;
    private static final float DEFAULT_DAMAGE_SIZE_AT_LOW_PERCENT = 80.0F;
    private static final float DEFAULT_DAMAGE_COUNT_AT_HIGH_PERCENT = 90.0F;
    private static final float DEFAULT_DAMAGE_COUNT_AT_MEDIUM_PERCENT = 50.0F;
    private static final float DEFAULT_DAMAGE_COUNT_AT_LOW_PERCENT = 15.0F;

    /**
     * Fallback signed additions for spray force, cone range and vertical cone range at the spray
     * anchors; a weak hit can lower force by 0.5.
     */
    private static final float DEFAULT_DAMAGE_SPRAY_FORCE_ADDITION_AT_LOW = -0.5F;
    private static final float DEFAULT_DAMAGE_SPRAY_FORCE_ADDITION_AT_MEDIUM = 0.25F;
    private static final float DEFAULT_DAMAGE_SPRAY_FORCE_ADDITION_AT_HIGH = 0.6F;
    private static final float DEFAULT_DAMAGE_SPRAY_CONE_ADDITION_AT_LOW = 0.0F;
    private static final float DEFAULT_DAMAGE_SPRAY_CONE_ADDITION_AT_MEDIUM = 0.1F;
    private static final float DEFAULT_DAMAGE_SPRAY_CONE_ADDITION_AT_HIGH = 0.3F;
    private static final float DEFAULT_DAMAGE_SPRAY_Y_CONE_ADDITION_AT_LOW = 0.0F;
    private static final float DEFAULT_DAMAGE_SPRAY_Y_CONE_ADDITION_AT_MEDIUM = 0.1F;
    private static final float DEFAULT_DAMAGE_SPRAY_Y_CONE_ADDITION_AT_HIGH = 0.3F;

    /**
     * Minimum gap kept between sorted damage anchors, and the degenerate-span threshold handed to
     * damage curves.
     */
    private static final float DAMAGE_AMOUNT_EPSILON = 0.001F;

    /**
     * Scale below which particles count as invisible: resolve drops a hit whose whole range is
     * smaller and lifts a smaller minimum up to it.
     */
    private static final float MIN_VISIBLE_PARTICLE_SCALE = 0.03F;

    /**
     * Minimum gap between health-curve points, and the span guard passed to
     * MathUtil.inverseLerpClamped.
     */
    private static final float CURVE_EPSILON = 0.0001F;
    /**
     * Upper bound passed to clampFinite for every configured percentage.
     */
    private static final float PERCENT_MAX = 500.0F;
    /**
     * Symmetric bound, plus or minus 10, passed to clampFinite for spray additions.
     */
    private static final float SIGNED_ADDITION_LIMIT = 10.0F;

    /**
     * Size tier chosen by getSizeProfile; its ordinal indexes the sizeScale and sizeCount arrays,
     * so the constant order must stay SMALL, MEDIUM, LARGE to match how settings fills them.
     */
    public enum SizeProfile
    {
        SMALL(SMALL_SPEED_MULTIPLIER),
        MEDIUM(MEDIUM_SPEED_MULTIPLIER),
        LARGE(LARGE_SPEED_MULTIPLIER);

        public final float splashSpeedMultiplier;

        SizeProfile(float splashSpeedMultiplier)
        {
            this.splashSpeedMultiplier = splashSpeedMultiplier;
        }
    }

    /**
     * Result of resolve: countExact is left fractional (for example 5.5), and scaleMin is already
     * at or above MIN_VISIBLE_PARTICLE_SCALE.
     */
    public record Resolved(SizeProfile sizeProfile, double countExact, float scaleMin, float scaleMax)
    {
    }

    /**
     * Signed offsets to spray force and cone ranges derived from hit damage.
     */
    public record SprayDamageAdditions(double forceAddition, double coneRangeAddition, double yConeRangeAddition)
    {
        /**
         * Shared all-zero result returned when hit damage scaling is off or every curve yields
         * exactly zero, so those calls allocate nothing.
         */
        private static final SprayDamageAdditions IDENTITY = new SprayDamageAdditions(0.0D, 0.0D, 0.0D);
    }

    /**
     * Snapshot of every factor derived from the client configuration, tagged with the revision it
     * was built from; a null curve means its feature flag was off, and multiplier then treats it
     * as 100%.
     */
    private record Prepared(
            long revision,
            float[] sizeScale,
            float[] sizeCount,
            @Nullable Curve healthScale,
            @Nullable Curve healthCount,
            @Nullable Curve damageScale,
            @Nullable Curve damageCount,
            @Nullable Curve force,
            @Nullable Curve cone,
            @Nullable Curve vertical)
    {
    }

    /**
     * Cubic Hermite curve through three support points. Tangents are zeroed where the slopes
     * change sign and each segment is clamped to its value range, which prevents overshoot
     * between configured support points.
     */
    private record Curve(
            float lowPoint,
            float middlePoint,
            float highPoint,
            float lowValue,
            float middleValue,
            float highValue,
            float epsilon,
            float lowTangent,
            float middleTangent,
            float highTangent)
    {
        /**
         * Builds the curve with its tangents once, so value does no slope work per call. Tangents
         * are computed only when both spans reach epsilon; otherwise they stay zero and value
         * falls back to linear pieces. The high end passes its own span and slope first, mirroring
         * the low end's formula.
         */
        static Curve prepare(
                float lowPoint,
                float middlePoint,
                float highPoint,
                float lowValue,
                float middleValue,
                float highValue,
                float epsilon)
        {
            float lowerSpan = middlePoint - lowPoint;
            float upperSpan = highPoint - middlePoint;

            float lowTangent = 0.0F;
            float middleTangent = 0.0F;
            float highTangent = 0.0F;

            if (lowerSpan >= epsilon && upperSpan >= epsilon)
            {
                float lowerSlope = (middleValue - lowValue) / lowerSpan;
                float upperSlope = (highValue - middleValue) / upperSpan;

                lowTangent = computeEndpointTangent(lowerSpan, upperSpan, lowerSlope, upperSlope);
                middleTangent = computeInteriorTangent(lowerSpan, upperSpan, lowerSlope, upperSlope);
                highTangent = computeEndpointTangent(upperSpan, lowerSpan, upperSlope, lowerSlope);
            }

            return new Curve(
                    lowPoint, middlePoint, highPoint,
                    lowValue, middleValue, highValue,
                    epsilon,
                    lowTangent, middleTangent, highTangent);
        }

        /**
         * Returns the end values outside [lowPoint, highPoint], so the curve is flat beyond its
         * outer points; inside, the middle point itself belongs to the lower segment.
         */
        float value(float point)
        {
            if (point <= lowPoint)
            {
                return lowValue;
            }

            if (point >= highPoint)
            {
                return highValue;
            }

            // Degenerate spans fall back to piecewise-linear interpolation.
            if ((middlePoint - lowPoint) < epsilon || (highPoint - middlePoint) < epsilon)
            {
                return point <= middlePoint
                        ? MathUtil.lerpClamped(lowValue, middleValue,
                        MathUtil.inverseLerpClamped(lowPoint, middlePoint, point, CURVE_EPSILON))
                        : MathUtil.lerpClamped(middleValue, highValue,
                        MathUtil.inverseLerpClamped(middlePoint, highPoint, point, CURVE_EPSILON));
            }

            // Both segments share middleTangent, so the slope stays continuous across the middle
            // point.
            return point <= middlePoint
                    ? hermiteSegment(lowPoint, middlePoint, lowValue, middleValue, lowTangent, middleTangent, point)
                    : hermiteSegment(middlePoint, highPoint, middleValue, highValue, middleTangent, highTangent, point);
        }
    }

    /**
     * Volatile so a snapshot built on one thread is fully visible to others; concurrent rebuilds
     * after a revision change each publish a complete snapshot and the last write stays.
     */
    private static volatile Prepared prepared;

    private BloodHitScaling()
    {
    }

    /**
     * Returns null when nothing visible should spawn: a non-positive base count, a product count
     * at or below 1e-6, or a scaled range whose maximum is under 0.03. Example with fallback
     * values: a 0.6 by 1.8 by 0.6 entity is MEDIUM (count factor 1.0); full health gives 55% and a
     * 4-damage hit gives 50%, so a base count of 20 yields 20 × 1.0 × 0.55 × 0.5 = 5.5.
     */
    public static @Nullable Resolved resolve(
            double width, double height, double depth,
            @Nonnull BloodEntityConfig.Values config,
            float postHitHealth, float maxHealth, float realizedDamageTaken)
    {
        SizeProfile profile = getSizeProfile(width, height, depth);

        int baseCount = BloodEntityConfig.sanitizeParticleCount(config.count(), BloodEntityConfig.getDefaultParticleCount());
        if (baseCount <= 0)
        {
            return null;
        }

        // Read the snapshot once so every factor below comes from the same revision.
        Prepared p = settings();
        float health = computeHealthFraction(postHitHealth, maxHealth);
        float damage = sanitizeDamageAmount(realizedDamageTaken);

        // Count and size use independent curves over the same health and damage inputs, so each
        // can be tuned without moving the other.
        double countExact = baseCount
                * p.sizeCount[profile.ordinal()]
                * multiplier(p.healthCount, health)
                * multiplier(p.damageCount, damage);
        if (countExact <= 1.0E-6D)
        {
            return null;
        }

        // Example: a MEDIUM entity at full health hit for 4 gets 1.0 × 0.75 × 1.0 = 0.75, so a 0.2
        // to 0.4 base range is scaled to 0.15 to 0.3 before sanitizing.
        float sizeMultiplier = p.sizeScale[profile.ordinal()]
                * multiplier(p.healthScale, health)
                * multiplier(p.damageScale, damage);
        // The base range is sanitized before scaling and the scaled range again, since scaling
        // moves both ends.
        MathUtil.FloatRange base = BloodEntityConfig.sanitizeScaleRange(config.scaleMin(), config.scaleMax());
        MathUtil.FloatRange scale = BloodEntityConfig.sanitizeScaleRange(
                base.min() * sizeMultiplier,
                base.max() * sizeMultiplier);

        if (scale.max() < MIN_VISIBLE_PARTICLE_SCALE)
        {
            return null;
        }

        // Only the lower end is raised: a range of 0.01 to 0.2 becomes 0.03 to 0.2 with its top
        // kept.
        if (scale.min() < MIN_VISIBLE_PARTICLE_SCALE)
        {
            scale = BloodEntityConfig.sanitizeScaleRange(MIN_VISIBLE_PARTICLE_SCALE, scale.max());
        }

        return new Resolved(profile, countExact, scale.min(), scale.max());
    }

    /**
     * Bounds are inclusive: a largest dimension of exactly 1.0 is SMALL and 2.0 is MEDIUM;
     * negative dimensions are floored to 0 and so land in SMALL.
     */
    @Nonnull
    private static SizeProfile getSizeProfile(double width, double height, double depth)
    {
        // Classify by the largest bounding-box dimension.
        double maxDimension = Math.max(0.0D, Math.max(height, Math.max(width, depth)));
        if (maxDimension <= SMALL_MAX_DIMENSION)
        {
            return SizeProfile.SMALL;
        }
        if (maxDimension <= MEDIUM_MAX_DIMENSION)
        {
            return SizeProfile.MEDIUM;
        }
        return SizeProfile.LARGE;
    }

    /**
     * Returns the cached snapshot while the configuration revision is unchanged, otherwise
     * rebuilds every array and curve from current values and publishes it. Both public entry
     * points call it on every use, so after the first build the usual cost is one revision read
     * and one comparison.
     */
    private static Prepared settings()
    {
        long revision = ModConfigurationClient.configurationRevision();
        Prepared p = prepared;
        if (p != null && p.revision == revision)
        {
            return p;
        }

        // Order follows SizeProfile ordinals: SMALL, MEDIUM, LARGE. Percentages become factors
        // here, e.g. 130 becomes 1.3.
        float[] sizeScale = {
                sanitizeConfiguredPercent(
                        ModConfigurationClient.PARTICLE_SIZE_SMALL_PERCENT.get(),
                        DEFAULT_SMALL_SCALE_PERCENT) / 100.0F,
                sanitizeConfiguredPercent(
                        ModConfigurationClient.PARTICLE_SIZE_MEDIUM_PERCENT.get(),
                        DEFAULT_MEDIUM_SCALE_PERCENT) / 100.0F,
                sanitizeConfiguredPercent(
                        ModConfigurationClient.PARTICLE_SIZE_LARGE_PERCENT.get(),
                        DEFAULT_LARGE_SCALE_PERCENT) / 100.0F
        };

        float[] sizeCount = {
                sanitizeConfiguredPercent(
                        ModConfigurationClient.PARTICLE_COUNT_SMALL_PERCENT.get(),
                        DEFAULT_SMALL_COUNT_PERCENT) / 100.0F,
                sanitizeConfiguredPercent(
                        ModConfigurationClient.PARTICLE_COUNT_MEDIUM_PERCENT.get(),
                        DEFAULT_MEDIUM_COUNT_PERCENT) / 100.0F,
                sanitizeConfiguredPercent(
                        ModConfigurationClient.PARTICLE_COUNT_LARGE_PERCENT.get(),
                        DEFAULT_LARGE_COUNT_PERCENT) / 100.0F
        };

        // Each curve is built only when its flag is on; a null curve leaves its multiplier at 1.
        // The health size and count curves take the same configured points but separate
        // percentages.
        Curve healthScale = ModConfigurationClient.PARTICLE_SIZE_REDUCTION_ENABLED.get()
                ? resolveHealthPercentCurve(
                ModConfigurationClient.PARTICLE_SIZE_AT_LOW_HEALTH_PERCENT.get(),
                ModConfigurationClient.PARTICLE_SIZE_AT_MID_HEALTH_PERCENT.get(),
                ModConfigurationClient.PARTICLE_SIZE_AT_HIGH_HEALTH_PERCENT.get(),
                DEFAULT_HEALTH_SIZE_AT_LOW_PERCENT,
                DEFAULT_HEALTH_SIZE_AT_MID_PERCENT,
                DEFAULT_HEALTH_SIZE_AT_HIGH_PERCENT)
                : null;

        Curve healthCount = ModConfigurationClient.PARTICLE_COUNT_REDUCTION_ENABLED.get()
                ? resolveHealthPercentCurve(
                ModConfigurationClient.PARTICLE_COUNT_AT_LOW_HEALTH_PERCENT.get(),
                ModConfigurationClient.PARTICLE_COUNT_AT_MID_HEALTH_PERCENT.get(),
                ModConfigurationClient.PARTICLE_COUNT_AT_HIGH_HEALTH_PERCENT.get(),
                DEFAULT_HEALTH_COUNT_AT_LOW_PERCENT,
                DEFAULT_HEALTH_COUNT_AT_MID_PERCENT,
                DEFAULT_HEALTH_COUNT_AT_HIGH_PERCENT)
                : null;

        // The damage size and count curves hang on one flag and share the particle damage anchors.
        Curve damageScale = ModConfigurationClient.PARTICLE_DAMAGE_SCALING_ENABLED.get()
                ? resolveDamagePercentCurve(
                ModConfigurationClient.PARTICLE_DAMAGE_LOW_AMOUNT.get(),
                ModConfigurationClient.PARTICLE_DAMAGE_MEDIUM_AMOUNT.get(),
                ModConfigurationClient.PARTICLE_DAMAGE_HIGH_AMOUNT.get(),
                ModConfigurationClient.PARTICLE_SIZE_AT_LOW_DAMAGE_PERCENT.get(),
                ModConfigurationClient.PARTICLE_SIZE_AT_MEDIUM_DAMAGE_PERCENT.get(),
                ModConfigurationClient.PARTICLE_SIZE_AT_HIGH_DAMAGE_PERCENT.get(),
                DEFAULT_DAMAGE_SIZE_AT_LOW_PERCENT,
                DEFAULT_DAMAGE_SIZE_AT_MEDIUM_PERCENT,
                DEFAULT_DAMAGE_SIZE_AT_HIGH_PERCENT)
                : null;

        Curve damageCount = ModConfigurationClient.PARTICLE_DAMAGE_SCALING_ENABLED.get()
                ? resolveDamagePercentCurve(
                ModConfigurationClient.PARTICLE_DAMAGE_LOW_AMOUNT.get(),
                ModConfigurationClient.PARTICLE_DAMAGE_MEDIUM_AMOUNT.get(),
                ModConfigurationClient.PARTICLE_DAMAGE_HIGH_AMOUNT.get(),
                ModConfigurationClient.PARTICLE_COUNT_AT_LOW_DAMAGE_PERCENT.get(),
                ModConfigurationClient.PARTICLE_COUNT_AT_MEDIUM_DAMAGE_PERCENT.get(),
                ModConfigurationClient.PARTICLE_COUNT_AT_HIGH_DAMAGE_PERCENT.get(),
                DEFAULT_DAMAGE_COUNT_AT_LOW_PERCENT,
                DEFAULT_DAMAGE_COUNT_AT_MEDIUM_PERCENT,
                DEFAULT_DAMAGE_COUNT_AT_HIGH_PERCENT)
                : null;

        // The three spray curves share the hit damage anchors and flag, differing only in their
        // additions and fallbacks.
        Curve force = ModConfigurationClient.HIT_DAMAGE_SCALING_ENABLED.get()
                ? resolveDamageAdditionCurve(
                ModConfigurationClient.HIT_DAMAGE_LOW_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_MEDIUM_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_HIGH_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_FORCE_ADDITION_LOW.get(),
                ModConfigurationClient.HIT_DAMAGE_FORCE_ADDITION_MEDIUM.get(),
                ModConfigurationClient.HIT_DAMAGE_FORCE_ADDITION_HIGH.get(),
                DEFAULT_DAMAGE_SPRAY_FORCE_ADDITION_AT_LOW,
                DEFAULT_DAMAGE_SPRAY_FORCE_ADDITION_AT_MEDIUM,
                DEFAULT_DAMAGE_SPRAY_FORCE_ADDITION_AT_HIGH)
                : null;

        Curve cone = ModConfigurationClient.HIT_DAMAGE_SCALING_ENABLED.get()
                ? resolveDamageAdditionCurve(
                ModConfigurationClient.HIT_DAMAGE_LOW_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_MEDIUM_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_HIGH_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_CONE_RANGE_ADDITION_LOW.get(),
                ModConfigurationClient.HIT_DAMAGE_CONE_RANGE_ADDITION_MEDIUM.get(),
                ModConfigurationClient.HIT_DAMAGE_CONE_RANGE_ADDITION_HIGH.get(),
                DEFAULT_DAMAGE_SPRAY_CONE_ADDITION_AT_LOW,
                DEFAULT_DAMAGE_SPRAY_CONE_ADDITION_AT_MEDIUM,
                DEFAULT_DAMAGE_SPRAY_CONE_ADDITION_AT_HIGH)
                : null;

        Curve vertical = ModConfigurationClient.HIT_DAMAGE_SCALING_ENABLED.get()
                ? resolveDamageAdditionCurve(
                ModConfigurationClient.HIT_DAMAGE_LOW_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_MEDIUM_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_HIGH_AMOUNT.get(),
                ModConfigurationClient.HIT_DAMAGE_Y_CONE_RANGE_ADDITION_LOW.get(),
                ModConfigurationClient.HIT_DAMAGE_Y_CONE_RANGE_ADDITION_MEDIUM.get(),
                ModConfigurationClient.HIT_DAMAGE_Y_CONE_RANGE_ADDITION_HIGH.get(),
                DEFAULT_DAMAGE_SPRAY_Y_CONE_ADDITION_AT_LOW,
                DEFAULT_DAMAGE_SPRAY_Y_CONE_ADDITION_AT_MEDIUM,
                DEFAULT_DAMAGE_SPRAY_Y_CONE_ADDITION_AT_HIGH)
                : null;

        // Assigns field and local together so this call returns exactly the snapshot it built,
        // even if another thread replaces the field afterwards.
        prepared = p = new Prepared(revision, sizeScale, sizeCount,
                healthScale, healthCount, damageScale, damageCount,
                force, cone, vertical);
        return p;
    }

    /**
     * Turns a curve's percentage into a factor, e.g. 180 becomes 1.8; a null curve contributes 1.
     */
    private static float multiplier(@Nullable Curve curve, float point)
    {
        return curve == null ? 1.0F : curve.value(point) / 100.0F;
    }

    /**
     * Unlike resolve, returns raw curve values rather than percentages: with fallback values a
     * 3-damage hit sits on the middle anchor and adds 0.25 force, 0.1 cone and 0.1 vertical cone,
     * while 0.5 or less gives -0.5, 0 and 0.
     */
    @Nonnull
    public static SprayDamageAdditions resolveSprayDamageAdditions(float damageAmount)
    {
        Prepared p = settings();
        if (p.force == null)
        {
            return SprayDamageAdditions.IDENTITY;
        }

        float damage = sanitizeDamageAmount(damageAmount);

        float force = p.force.value(damage);
        float cone = p.cone.value(damage);
        float vertical = p.vertical.value(damage);
        // Exact zero test; tiny nonzero additions still produce a new record.
        if (force == 0.0F && cone == 0.0F && vertical == 0.0F)
        {
            return SprayDamageAdditions.IDENTITY;
        }

        return new SprayDamageAdditions(force, cone, vertical);
    }

    /**
     * Builds a curve whose points are health fractions and whose values are percentages. The
     * fractions are read from configuration here rather than passed in, so the size and count
     * health curves use the same configured points; percentages pair by position, lowPercent at
     * the lowest fraction.
     */
    @Nonnull
    private static Curve resolveHealthPercentCurve(double lowPercent, double midPercent, double highPercent,
                                                   float defaultLowPercent, float defaultMidPercent, float defaultHighPercent)
    {
        float high = sanitizeConfiguredFraction(
                ModConfigurationClient.PARTICLE_LIFE_HIGH_HEALTH_FRACTION.get(),
                DEFAULT_HEALTH_HIGH_FRACTION);
        float mid = sanitizeConfiguredFraction(
                ModConfigurationClient.PARTICLE_LIFE_MID_HEALTH_FRACTION.get(),
                DEFAULT_HEALTH_MID_FRACTION);
        float low = sanitizeConfiguredFraction(
                ModConfigurationClient.PARTICLE_LIFE_LOW_HEALTH_FRACTION.get(),
                DEFAULT_HEALTH_LOW_FRACTION);

        // Three compare-and-swaps sort the fractions ascending in any configured order: high 0.2,
        // mid 0.5, low 1.0 ends as low 0.2, mid 0.5, high 1.0. The percentages are not swapped, so
        // they stay tied to the low, mid and high positions.
        if (high < mid)
        {
            float swap = high;
            high = mid;
            mid = swap;
        }
        if (mid < low)
        {
            float swap = mid;
            mid = low;
            low = swap;
        }
        if (high < mid)
        {
            float swap = high;
            high = mid;
            mid = swap;
        }

        // Nearly coincident points are spread to 2 × CURVE_EPSILON inside [0, 1]: all three at 1.0
        // become 0.9998, 0.9999 and 1.0. Otherwise mid is held at least CURVE_EPSILON from each
        // end, so both spans are wide enough for the Hermite path in value.
        float health01Range = high - low;
        if (health01Range < CURVE_EPSILON * 2.0F)
        {
            high = Math.min(1.0F, Math.max(high, low + CURVE_EPSILON * 2.0F));
            low = Math.max(0.0F, high - CURVE_EPSILON * 2.0F);
            mid = low + (high - low) * 0.5F;
        }
        else
        {
            mid = MathUtil.clamp(mid, low + CURVE_EPSILON, high - CURVE_EPSILON);
        }

        // Percentages are sanitized after the points are settled and play no part in their order.
        float atHigh = sanitizeConfiguredPercent(highPercent, defaultHighPercent);
        float atMid = sanitizeConfiguredPercent(midPercent, defaultMidPercent);
        float atLow = sanitizeConfiguredPercent(lowPercent, defaultLowPercent);

        return Curve.prepare(low, mid, high, atLow, atMid, atHigh, CURVE_EPSILON);
    }

    /**
     * Damage curve for particle size or count: anchors fall back to 1, 4 and 7 damage and values
     * are percentages bounded by PERCENT_MAX.
     */
    @Nonnull
    private static Curve resolveDamagePercentCurve(double lowAnchor, double midAnchor, double highAnchor,
                                                   double lowPercent, double midPercent, double highPercent,
                                                   float defaultLowPercent, float defaultMidPercent, float defaultHighPercent)
    {
        return resolveDamageCurveWithSanitizedValues(
                lowAnchor, midAnchor, highAnchor,
                DEFAULT_PARTICLE_DAMAGE_LOW_AMOUNT,
                DEFAULT_PARTICLE_DAMAGE_MEDIUM_AMOUNT,
                DEFAULT_PARTICLE_DAMAGE_HIGH_AMOUNT,
                sanitizeConfiguredPercent(lowPercent, defaultLowPercent),
                sanitizeConfiguredPercent(midPercent, defaultMidPercent),
                sanitizeConfiguredPercent(highPercent, defaultHighPercent));
    }

    /**
     * Damage curve for spray additions: anchors fall back to 0.5, 3 and 5.5 damage and values are
     * signed additions bounded by SIGNED_ADDITION_LIMIT.
     */
    @Nonnull
    private static Curve resolveDamageAdditionCurve(double lowAnchor, double midAnchor, double highAnchor,
                                                    double lowAddition, double midAddition, double highAddition,
                                                    float defaultLowAddition, float defaultMidAddition, float defaultHighAddition)
    {
        return resolveDamageCurveWithSanitizedValues(
                lowAnchor, midAnchor, highAnchor,
                DEFAULT_SPRAY_DAMAGE_LOW_AMOUNT,
                DEFAULT_SPRAY_DAMAGE_MEDIUM_AMOUNT,
                DEFAULT_SPRAY_DAMAGE_HIGH_AMOUNT,
                sanitizeSignedAddition(lowAddition, defaultLowAddition),
                sanitizeSignedAddition(midAddition, defaultMidAddition),
                sanitizeSignedAddition(highAddition, defaultHighAddition));
    }

    /**
     * Shared tail of both damage builders: sanitizes anchors, sorts them, spreads them and
     * prepares the curve. Unlike the health case there is no ceiling of 1, so a collapsed span
     * only grows upward: anchors all at 5 become 5, 5.001 and 5.002.
     */
    @Nonnull
    private static Curve resolveDamageCurveWithSanitizedValues(
            double lowAnchor,
            double midAnchor,
            double highAnchor,
            float defaultLowAnchor,
            float defaultMidAnchor,
            float defaultHighAnchor,
            float atLow,
            float atMid,
            float atHigh)
    {
        float low = sanitizeDamageTierAmount(lowAnchor, defaultLowAnchor);
        float mid = sanitizeDamageTierAmount(midAnchor, defaultMidAnchor);
        float high = sanitizeDamageTierAmount(highAnchor, defaultHighAnchor);

        // This swap order (mid/low, high/mid, mid/low) also fully sorts three values: low 7, mid
        // 4, high 1 ends as 1, 4, 7.
        if (mid < low)
        {
            float swap = mid;
            mid = low;
            low = swap;
        }
        if (high < mid)
        {
            float swap = high;
            high = mid;
            mid = swap;
        }
        if (mid < low)
        {
            float swap = mid;
            mid = low;
            low = swap;
        }

        float span = high - low;
        if (span < DAMAGE_AMOUNT_EPSILON * 2.0F)
        {
            high = Math.max(high, low + DAMAGE_AMOUNT_EPSILON * 2.0F);
            mid = low + (high - low) * 0.5F;
        }
        else
        {
            mid = MathUtil.clamp(mid, low + DAMAGE_AMOUNT_EPSILON, high - DAMAGE_AMOUNT_EPSILON);
        }

        return Curve.prepare(low, mid, high, atLow, atMid, atHigh, DAMAGE_AMOUNT_EPSILON);
    }

    /**
     * One-sided three-point slope estimate at a curve end, then limited: zero when the segment's
     * own slope is flat or the estimate points against it, and capped at three times that slope
     * when the slopes on either side of the middle disagree in sign. With spans 1 and 1, slopes 2
     * and 2 give (3 × 2 − 2) / 2 = 2; slopes 1 and −10 give 6.5, capped to 3.
     */
    private static float computeEndpointTangent(float currentSpan, float adjacentSpan,
                                                float currentSlope, float adjacentSlope)
    {
        float tangent = (((2.0F * currentSpan) + adjacentSpan) * currentSlope
                - currentSpan * adjacentSlope) / (currentSpan + adjacentSpan);

        if (currentSlope == 0.0F || MathUtil.hasOppositeSign(tangent, currentSlope))
        {
            return 0.0F;
        }

        if (MathUtil.hasOppositeSign(currentSlope, adjacentSlope)
                && Math.abs(tangent) > Math.abs(3.0F * currentSlope))
        {
            return 3.0F * currentSlope;
        }

        return tangent;
    }

    /**
     * Zero at a peak, trough or flat side, which keeps the curve from overshooting the middle
     * value. Otherwise a span-weighted harmonic mean of the two slopes; with equal spans the
     * weights match, so slopes 1 and 3 give 2 / (1 + 1/3) = 1.5.
     */
    private static float computeInteriorTangent(float lowerSpan, float upperSpan,
                                                float lowerSlope, float upperSlope)
    {
        if (lowerSlope == 0.0F || upperSlope == 0.0F || MathUtil.hasOppositeSign(lowerSlope, upperSlope))
        {
            return 0.0F;
        }

        float lowerWeight = (2.0F * upperSpan) + lowerSpan;
        float upperWeight = upperSpan + (2.0F * lowerSpan);
        return (lowerWeight + upperWeight) / ((lowerWeight / lowerSlope) + (upperWeight / upperSlope));
    }

    /**
     * Evaluates the cubic Hermite polynomial on one segment with t normalized to [0, 1]; tangents
     * are per unit of point, so they are multiplied by span to match t. At t = 0.5 the four basis
     * weights are 0.5, 0.125, 0.5 and −0.125.
     */
    private static float hermiteSegment(float startPoint, float endPoint,
                                        float startValue, float endValue,
                                        float startTangent, float endTangent,
                                        float point)
    {
        float span = endPoint - startPoint;
        float t = MathUtil.inverseLerpClamped(startPoint, endPoint, point, CURVE_EPSILON);
        float t2 = t * t;
        float t3 = t2 * t;

        float startValueBasis = (2.0F * t3) - (3.0F * t2) + 1.0F;
        float startTangentBasis = t3 - (2.0F * t2) + t;
        float endValueBasis = (-2.0F * t3) + (3.0F * t2);
        float endTangentBasis = t3 - t2;

        float value = startValueBasis * startValue
                + startTangentBasis * span * startTangent
                + endValueBasis * endValue
                + endTangentBasis * span * endTangent;

        // A segment from 50 to 100 therefore never returns 101, however the tangents fall.
        return MathUtil.clamp(value, Math.min(startValue, endValue), Math.max(startValue, endValue));
    }

    /**
     * Max health is floored at 1 and health clamped into [0, max], so the result lies in [0, 1]:
     * 10 of 20 gives 0.5, while 3 of 0.5 gives 1.0 because the maximum becomes 1.
     */
    private static float computeHealthFraction(float health, float maxHealth)
    {
        maxHealth = Math.max(1.0F, maxHealth);
        health = MathUtil.clamp(health, 0.0F, maxHealth);
        return health / maxHealth;
    }

    /**
     * Both public methods pass damage through here, so count, scale and spray read the same
     * cleaned value.
     */
    private static float sanitizeDamageAmount(float value)
    {
        return MathUtil.nonNegativeFinite(value);
    }

    /**
     * Anchors are bounded to [0, Float.MAX_VALUE] via clampFinite, with the tier's own fallback.
     */
    private static float sanitizeDamageTierAmount(double value, float fallback)
    {
        return (float) MathUtil.clampFinite(value, fallback, 0.0D, Float.MAX_VALUE);
    }

    /**
     * Health points are bounded to [0, 1] via clampFinite, matching the range
     * computeHealthFraction returns.
     */
    private static float sanitizeConfiguredFraction(double value, float fallback)
    {
        return (float) MathUtil.clampFinite(value, fallback, 0.0D, 1.0D);
    }

    /**
     * Percentages are bounded to [0, PERCENT_MAX] via clampFinite, so a factor stays between 0 and
     * 5.
     */
    private static float sanitizeConfiguredPercent(double value, float fallback)
    {
        return (float) MathUtil.clampFinite(value, fallback, 0.0D, PERCENT_MAX);
    }

    /**
     * Additions are bounded to [−10, 10] via clampFinite; negative values are allowed so a weak
     * hit can shrink the spray.
     */
    private static float sanitizeSignedAddition(double value, float fallback)
    {
        return (float) MathUtil.clampFinite(value, fallback, -SIGNED_ADDITION_LIMIT, SIGNED_ADDITION_LIMIT);
    }
}
