package com.galvevo.extragore.particle.state.liquid;

/**
 * Pure transport and presentation rules for blood that lands in lava.
 *
 * <p>Covers lifetime, horizontal surface drift, size, surface fade and the
 * burned tint. The particle itself owns integration and rendering.
 */
public final class BloodLava {
    // Source alpha and lifetime scaling for blood that enters lava.
    public static final float LAVA_SOURCE_ALPHA_MUL = 0.90f;
    public static final float LAVA_ALPHA_CAP = 0.90f;
    public static final float LAVA_LIFE_FACTOR_LIGHT = 0.30f;
    public static final float LAVA_LIFE_FACTOR_HEAVY = 0.50f;
    // Size multiplier applied to light stages.
    public static final float LAVA_BASE_SCALE_MUL = 1.25f;

    // Surface size and horizontal drift along the lava current.
    public static final float SURFACE_SCALE_MUL = 1.40f;
    public static final double SURFACE_FLOW_SPEED_BASE = 0.0038;
    public static final double MAX_SURFACE_H_SPEED = 0.007;
    public static final double HEAVY_FLOW_SPEED_MUL = 0.45;
    public static final double HEAVY_MAX_SURFACE_H_SPEED = 0.0035;
    public static final double SURFACE_FLOW_STEER = 0.30;
    public static final double SURFACE_DRAG = 0.749;

    // Boiling pops on the lava surface.
    public static final double BOIL_POP_CHANCE_BASE = 0.014;
    public static final double BOIL_POP_UP = 0.07;
    public static final double HEAVY_BOIL_POP_CHANCE = 0.007;

    // Minimum ticks between boil pops.
    public static final int HEAVY_BOIL_POP_LOCKOUT_TICKS = 24;
    public static final int BOIL_POP_LOCKOUT_TICKS = 14;

    public static final float BOIL_BILLBOARD_ALPHA_MUL = 0.45f;

    // Submersion depths and the ticks a particle may stay below the kill depth.
    public static final double SUBMERGED_DEPTH_START = 0.12;
    public static final double SUBMERGED_DEPTH_KILL = 0.40;
    public static final int SUBMERGED_KILL_TICKS = 3;

    public static final float TINT_END_MUL = 0.15f;
    // Fraction of the stage that passes before the burned tint starts.
    public static final float BURN_DELAY_FRACTION = 0.08f;

    public static final float HALO_SCALE_MIN_MUL = 1.20f;
    public static final float HALO_SCALE_MAX_MUL = 1.30f;
    public static final float HALO_ALPHA = 0.60f;
    public static final float HALO_ROT_MIN_RAD = 0.30f;
    public static final float HALO_ROT_MAX_RAD = 0.65f;

    private BloodLava() {}

    /** Stage length as a fraction of the source lifetime, at least one tick. */
    public static int stageTicks(int sourceLifetime, boolean heavyStage) {
        float factor = heavyStage ? LAVA_LIFE_FACTOR_HEAVY : LAVA_LIFE_FACTOR_LIGHT;
        // Rounds up, then floors at one tick so a stage never has zero length. For example,
        // lifetime 20 gives 6 light or 10 heavy ticks, and lifetime 0 gives 1.
        return Math.max(1, (int) Math.ceil((double) sourceLifetime * factor));
    }

    /** Smooth steering toward, then drag decay around, a current velocity sample. */
    public static double horizontalMotion(double previous, double flow, boolean heavyStage) {
        double flowSpeed = SURFACE_FLOW_SPEED_BASE
                * (heavyStage ? HEAVY_FLOW_SPEED_MUL : 1.0);
        // Closes 30% of the gap to the flow target, then applies drag. For a constant light flow
        // of 1 this settles near 0.47 × 0.0038 ≈ 0.0018, so the cap only binds for strong flow or
        // a large carried-in velocity.
        double value = previous + (flow * flowSpeed - previous) * SURFACE_FLOW_STEER;
        value *= SURFACE_DRAG;
        double cap = heavyStage ? HEAVY_MAX_SURFACE_H_SPEED : MAX_SURFACE_H_SPEED;
        // The clamp is symmetric, so drift in either direction obeys the same limit.
        return Math.max(-cap, Math.min(cap, value));
    }

    /** Half-size; heavy stages keep the inherited size. */
    public static float halfSize(float heritedHalf, boolean heavyStage, boolean surface) {
        if (heavyStage) {
            return heritedHalf;
        }
        return heritedHalf
                * LAVA_BASE_SCALE_MUL
                * (surface ? SURFACE_SCALE_MUL : 1.0f);
    }

    /** Smoothstep fade from 1 to 0 over the surface duration. */
    public static float surfaceFade(int surfaceTicks, int total) {
        // Total is floored at 1 to avoid division by zero, and t is clamped so ticks past the
        // total hold the fade at 0.
        float t = Math.max(0.0f, Math.min(1.0f, surfaceTicks / (float) Math.max(1, total)));
        float eased = t * t * (3.0f - 2.0f * t);
        return 1.0f - eased;
    }

    /** Surface opacity; light stages fade quadratically. */
    public static float surfaceOpacity(int surfaceTicks, int total, boolean heavyStage) {
        float fade = surfaceFade(surfaceTicks, total);
        return heavyStage ? fade : fade * fade;
    }

    /** Surface half-size shrinking with the fade. */
    public static float surfaceHalfSize(float heritedHalf, boolean heavyStage,
            int surfaceTicks, int total) {
        float fade = surfaceFade(surfaceTicks, total);
        // Heavy stages shrink more slowly than they fade. A fade of 0.5 keeps about 0.57 of the
        // size.
        float size = heavyStage ? (float) Math.pow(fade, 0.80) : fade;
        return halfSize(heritedHalf, heavyStage, true) * size;
    }

    /** Darkens the colour toward a burned tint after the initial delay. */
    public static int burnedColor(int inherited, int age, int total) {
        float progress = Math.max(0.0f, Math.min(1.0f, age / (float) Math.max(1, total)));
        // Remaps progress so the tint starts after the delay. Progress 0.08 or less gives 0, and
        // 0.54 gives 0.5.
        progress = Math.max(0.0f, (progress - BURN_DELAY_FRACTION) / (1.0f - BURN_DELAY_FRACTION));
        float eased = progress * progress * (3.0f - 2.0f * progress);
        // The multiplier eases from 1 down to TINT_END_MUL, so channels only darken and stay
        // within 0..255.
        float mul = 1.0f + (TINT_END_MUL - 1.0f) * eased;

        int r = Math.round(((inherited >>> 16) & 0xFF) * mul);
        int g = Math.round(((inherited >>> 8) & 0xFF) * mul);
        int b = Math.round((inherited & 0xFF) * mul);
        // The input alpha byte is dropped, so the result is plain 24-bit RGB.
        return (r << 16) | (g << 8) | b;
    }
}
