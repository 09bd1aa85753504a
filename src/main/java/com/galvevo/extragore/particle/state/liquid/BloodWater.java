package com.galvevo.extragore.particle.state.liquid;

/**
 * Presentation and transport rules for blood that lands in water.
 *
 * <p>Covers lifetime, sinking and rising, flow drift, size, surface height,
 * contact alpha, tint and density. The particle itself owns integration and
 * rendering.
 */
public final class BloodWater {
    public static final float WATER_ALPHA_CAP = 0.70f;
    public static final float WATER_LIFE_FACTOR_TOTAL = 0.70f;
    // Surface size and the spread multiplier applied to the expansion target.
    public static final float WATER_BASE_SCALE_MUL = 1.50f;
    public static final float WATER_SPREAD_CONFIG_DOUBLE = 2.0f;

    // Ticks spent sinking before buoyancy takes over.
    public static final int SINK_TICKS = 10;
    public static final double SINK_ACCEL = 0.0042;
    public static final double MAX_SINK_SPEED = 0.045;
    public static final double BUOYANCY_ACCEL = 0.010;
    public static final double MAX_RISE_SPEED = 0.1;

    public static final double HEAVY_SINK_ACCEL = 0.010;
    public static final double HEAVY_MAX_SINK_SPEED = 0.10;
    public static final double DRAG_IN_WATER = 0.86;

    // Ticks after entry during which the birth drag blends into the water drag.
    public static final int BIRTH_MOTION_TICKS = 12;
    private static final double BIRTH_DRAG = 0.96;
    // Conversion of water flow into horizontal velocity.
    public static final double FLOW_ACCEL = 0.014;

    public static final double WATER_CONTACT_Y_EPS = 0.02;

    public static final double EXIT_WATER_FALL_Y = -0.01;

    // Arrival drift timing, speeds and sideways variation.
    public static final int ARRIVAL_WAIT_TICKS = 80;
    public static final int ARRIVAL_MERGE_DELAY = 24;
    public static final double ARRIVAL_MIN_SPEED = 0.20;
    public static final double ARRIVAL_STRENGTH_MIN = 0.08;
    public static final double ARRIVAL_CARRY = 1.60;
    public static final double ARRIVAL_MAX_SPEED = 0.24;
    public static final double ARRIVAL_SIDE_VARIATION = 1.25;
    public static final double SURFACE_Y_PUSH = 0.00035;
    // Contact fade-in length and starting alpha.
    public static final int CONTACT_TICKS = 4;
    public static final float CONTACT_ALPHA = 0.18f;
    private static final double CONTACT_LEAD = 0.10;

    private BloodWater() {}

    /** Stage length as a fraction of the source lifetime, with a per-kind minimum. */
    public static int stageTicks(int sourceLifetime, boolean heavyStage) {
        // Per-kind floors apply: 40 ticks for heavy, 74 for light. Lifetime 100 gives 70, so a
        // light stage still gets 74.
        return Math.max(heavyStage ? 40 : 74,
                (int) Math.ceil(sourceLifetime
                        * (double) WATER_LIFE_FACTOR_TOTAL));
    }

    /**
     * Vertical velocity in water: heavy particles keep sinking, others sink for
     * {@link #SINK_TICKS} ticks and then rise with buoyancy.
     */
    public static double verticalMotion(double vy, int stageTick, boolean heavyStage) {
        if (heavyStage) {
            // The velocity is clamped before drag, so a heavy particle falls at most 0.10 × 0.86 =
            // 0.086 per tick.
            return Math.max(-HEAVY_MAX_SINK_SPEED, vy - HEAVY_SINK_ACCEL)
                    * DRAG_IN_WATER;
        }
        // The check is inclusive of SINK_TICKS. During sinking any upward velocity is discarded
        // first.
        if (stageTick <= SINK_TICKS) {
            double n = Math.max(-MAX_SINK_SPEED, Math.min(0.0, vy) - SINK_ACCEL);
            return n * DRAG_IN_WATER;
        }
        // The rise is capped before drag, so the effective upward limit is 0.086 per tick.
        double p = Math.min(MAX_RISE_SPEED, vy + BUOYANCY_ACCEL);
        return p * DRAG_IN_WATER;
    }

    /** Current-carried horizontal advection with water drag. */
    public static double horizontalMotion(double vx, double flow) {
        return (vx + flow * FLOW_ACCEL) * DRAG_IN_WATER;
    }

    /** Drag that eases from the birth drag to the water drag over the birth window. */
    public static double birthDrag(int ageTicks) {
        // Local is 1 at age 1 or less and 0 at age 12 or more. The drag is therefore 0.86 at age 1
        // or less and 0.96 at age 12 or more, with the smoothstep midpoint at age 6.5.
        double local = Math.max(0.0, Math.min(1.0,
                (BIRTH_MOTION_TICKS - ageTicks)
                        / (double) (BIRTH_MOTION_TICKS - 1)));
        local = local * local * (3.0 - 2.0 * local);
        return BIRTH_DRAG + (DRAG_IN_WATER - BIRTH_DRAG) * local;
    }

    /**
     * Vertical velocity during the birth window, blending the launch motion into
     * the ordinary vertical motion over the last ticks.
     */
    public static double birthVerticalMotion(double vy, int stageTick, int ageTicks) {
        double launch = vy * birthDrag(ageTicks);
        // Up to age 1 this equals the ordinary light vertical motion. From age 5 onward it is the
        // pure launch motion, and ages 2 to 4 blend the two.
        double local = Math.max(0.0, Math.min(1.0,
                (5 - ageTicks) / 4.0));
        local = local * local * (3.0 - 2.0 * local);
        return launch + (verticalMotion(vy, stageTick, false) - launch) * local;
    }

    /**
     * Surface half-size for floating blood, optionally growing toward the spread
     * target; sinking or submerged blood keeps the inherited size.
     */
    public static float halfSize(float h, boolean heavyStage, boolean surface,
            boolean arrivalExpansion, float spread,
            int expansionAge, int liveTicks) {
        if (heavyStage || !surface) {
            return h;
        }
        h *= WATER_BASE_SCALE_MUL;
        // The target is at least 1, so spreading never shrinks below the base surface size. A
        // radius of 2 gives a target of 4.
        float target = Math.max(1.0f, spread * WATER_SPREAD_CONFIG_DOUBLE);
        float u = arrivalExpansion
                ? Math.min(1.0f, expansionAge / (float) Math.max(1, liveTicks))
                : 1.0f;
        // Ease-out curve: u = 0.5 becomes 0.75. Without arrival expansion the full target applies
        // at once.
        u = u * (2.0f - u);
        return h * (1.0f + (target - 1.0f) * u);
    }

    /** Height of the rendered surface, pushed slightly above or below the water top. */
    public static double surfaceHeight(double waterTop, double wetness,
            boolean submerged) {
        double push = SURFACE_Y_PUSH;
        // Submerged surfaces sit below the top by twice the wetness plus the push. Otherwise the
        // surface sits just above the top.
        return submerged ? waterTop - 2.0 * wetness - push : waterTop + push;
    }

    /** Distance over which the surface transition happens, clamped to [0.3, 0.5]. */
    public static double transitionDistance(float half) {
        double radius = Float.isFinite(half) ? Math.max(0.0f, half) : 0.0;
        // Negative or non-finite half counts as 0. Half 0.05 gives 0.2, which clamps to 0.3, and
        // half 0.3 gives 0.7, which clamps to 0.5.
        return Math.max(0.3,
                Math.min(0.5,
                        2.0 * radius + 0.1));
    }

    /** Eased 0 far from the surface, 1 at the surface; 0 for non-finite input. */
    public static float transitionProgress(double y, double surfaceY, float half) {
        if (!Double.isFinite(y) || !Double.isFinite(surfaceY)
                || !Float.isFinite(half)) {
            return 0.0f;
        }
        double distance = transitionDistance(half);
        // The denominator is at least 0.2, so there is no division by zero. u reaches 1 within 0.1
        // of the surface.
        double u = Math.max(0.0, Math.min(1.0,
                (distance - Math.abs(surfaceY - y))
                        / (distance - 0.1)));
        return (float) (u * u * (3.0 - 2.0 * u));
    }

    /** Alpha while approaching the surface. */
    public static float approachAlpha(double y, double surfaceY, float half) {
        return CONTACT_ALPHA
                + (1.0f - CONTACT_ALPHA) * (1.0f - transitionProgress(y, surfaceY, half));
    }

    /** Contact fade-in; non-finite age yields full alpha. */
    public static float contactAlpha(float age) {
        if (!Float.isFinite(age)) {
            return 1.0f;
        }
        // Age 2 gives u = 0.5, which eases to 0.5 and yields an alpha of 0.59. Age 0 starts at
        // CONTACT_ALPHA.
        float u = Math.max(0.0f, Math.min(1.0f, age / CONTACT_TICKS));
        u = u * u * (3.0f - 2.0f * u);
        return CONTACT_ALPHA + (1.0f - CONTACT_ALPHA) * u;
    }

    /** Blends the colour toward the water colour; white water leaves it unchanged. */
    public static int tint(int inherited, int waterAverage) {
        // Only RGB bits are compared, and both branches drop the alpha byte of the input.
        if ((waterAverage & 0xFFFFFF) == 0xFFFFFF) {
            return inherited & 0xFFFFFF;
        }
        float ir = ((inherited >>> 16) & 0xFF) / 255.0f;
        float ig = ((inherited >>> 8) & 0xFF) / 255.0f;
        float ib = (inherited & 0xFF) / 255.0f;
        float lum = Math.max(ir, Math.max(ig, ib));
        int r = channel(ir, ((waterAverage >>> 16) & 0xFF) / 255.0f, lum, 0.54f);
        int g = channel(ig, ((waterAverage >>> 8) & 0xFF) / 255.0f, lum, 0.48f);
        int b = channel(ib, (waterAverage & 0xFF) / 255.0f, lum, 0.48f);
        return (r << 16) | (g << 8) | b;
    }

    /** Maps alpha to a denser, saturating opacity curve. */
    public static float density(float alpha) {
        alpha = Math.max(0.0f, Math.min(1.0f, alpha));
        // The result is 0 at 0 and 1 at 1, and stays at most 1. Alpha 0.5 becomes about 0.895 here
        // and about 0.92 after the boost.
        alpha = 1.0f - (float) Math.pow(1.0f - alpha, 3.25);
        return Math.min(1.0f, alpha + alpha * (1.0f - alpha) * 0.28f * (0.35f + 0.65f * alpha));
    }

    private static int channel(float source, float material, float luminance, float keep) {
        // Darkened is at least source × keep and at most 1, so the rounded channel stays in
        // 0..255.
        float darkened = Math.max(source * keep, material * luminance);
        // Moves 52% toward the darkened value. Pure red with no water red, full luminance and keep
        // 0.54 gives 0.54, so the channel becomes 0.76, which rounds to 194.
        return Math.round(255.0f * (source + (darkened - source) * 0.52f));
    }
}
