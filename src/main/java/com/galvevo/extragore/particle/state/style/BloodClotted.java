/*
 * Keeps a clotting state for each particle slot, so that blood which stays at rest slowly shrinks,
 * darkens and pulls its wall extension in. Three parallel arrays share the slot index. tick must
 * run on each update: it records when rest began, waits out a delay, then eases the clot amount
 * from 0 to 1. The size, wall and color methods read that amount, and copy and clear move or reset
 * all three arrays together.
 */
package com.galvevo.extragore.particle.state.style;

import java.util.Arrays;

public final class BloodClotted {
    private static final int CLOT_DELAY_TICKS = 40;
    private static final int CLOT_MIN_TICKS = 80;
    private static final int CLOT_VISCOSITY_TICKS = 40;
    private static final float CLOT_CONTRACTION = 0.14f;
    private static final float CLOT_DARKENING = 0.18f;
    private static final float WALL_PULL_DELAY = 4f;
    private static final float WALL_PULL_DELAY_VARIATION = 6f;
    private static final float WALL_PULL_TICKS = 14f;
    private static final float WALL_PULL_TICKS_VARIATION = 12f;
    private static final float WALL_EARLY_CONTRACTION = 0.10f;
    private static final float WALL_LATE_CONTRACTION = 0.16f;
    private static final float WALL_CONTRACTION_VARIATION = 0.08f;

    /**
     * Age at which the slot began resting, or -1 when it is not resting.
     */
    private final int[] restStart;
    private final float[] clot;
    /**
     * Half size taken from naturalHalf during the delay and again on the first clotting tick, so
     * that the size stays fixed while clotting.
     */
    private final float[] capturedHalf;

    public BloodClotted(int capacity) {
        if (capacity < 1 || capacity > 66_561) {
            throw new IllegalArgumentException("Invalid CLOTTED capacity");
        }
        this.restStart = new int[capacity];
        this.clot = new float[capacity];
        this.capturedHalf = new float[capacity];
        // New int arrays start at 0, which would look like a rest that began at age 0, so every
        // slot is set to -1 here.
        clear();
    }

    public void tick(int slot, int age, boolean resting, float naturalHalf, float viscosity) {
        if (!resting) {
            // Leaving rest wipes the slot, so the next rest starts the delay over.
            if (restStart[slot] >= 0) clear(slot);
            return;
        }
        int current = Math.max(0, age);
        if (restStart[slot] < 0) restStart[slot] = current;
        // Subtracting in long cannot overflow, and an age that moves backwards clamps to 0
        // rather than going negative.
        long pinnedFor = Math.max(0L, (long) current - restStart[slot]);
        // While the delay lasts, the clot amount stays at 0 and the stored size keeps following
        // naturalHalf. For example, if rest starts at age 100, nothing clots up to age 140.
        if (pinnedFor <= CLOT_DELAY_TICKS) {
            clot[slot] = 0f;
            capturedHalf[slot] = source(naturalHalf);
            return;
        }
        if (clot[slot] == 0f) capturedHalf[slot] = source(naturalHalf);
        // With viscosity 0.5 the duration is 80 + 20 = 100 ticks. At pinnedFor 90, raw is 0.5, and
        // smoothstep gives a clot amount of 0.5.
        float duration = CLOT_MIN_TICKS + CLOT_VISCOSITY_TICKS * unit(viscosity);
        float raw = Math.min(1f, (pinnedFor - CLOT_DELAY_TICKS) / duration);
        // smoothstep easing of the clotting progress
        clot[slot] = raw * raw * (3f - 2f * raw);
    }

    public float halfSize(int slot, float naturalHalf, boolean shrinking) {
        float amount = clot[slot];
        if (amount == 0f) return source(naturalHalf);
        // When not shrinking, the size stays at the stored value. When shrinking, it blends toward
        // 86% of that value as the clot amount grows. Stored 1.0, natural 1.0 and amount 0.5 give
        // 0.5 + 0.43 = 0.93.
        if (!shrinking) return capturedHalf[slot];
        float selectedHalf = capturedHalf[slot] * 0.860f;
        return amount >= 1f ? selectedHalf : source(naturalHalf) * (1f - amount) + selectedHalf * amount;
    }

    public float clot(int slot) {
        return clot[slot];
    }

    public float wallExtension(int slot, float naturalExtension) {
        float extension = Float.isFinite(naturalExtension) ? Math.max(0f, naturalExtension) : 0f;
        // A full clot cuts the extension by 14%, so 10 becomes 8.6.
        return extension * (1f - CLOT_CONTRACTION * clot[slot]);
    }

    public float wallTailExtension(int slot, float fullExtension, int ticksOnWall, float seed) {
        if (!Float.isFinite(fullExtension) || fullExtension <= 0f) return 0f;
        // Seeds from 0.75 to 1.25 map to a strength of 0 to 1, and a non-finite seed counts as
        // 0.5.
        float strength = Float.isFinite(seed) ? Math.max(0f, Math.min(1f, (seed - 0.75f) * 2f)) : 0.5f;
        float delay = WALL_PULL_DELAY + WALL_PULL_DELAY_VARIATION * strength;
        float ticks = WALL_PULL_TICKS + WALL_PULL_TICKS_VARIATION * strength;
        float age = ticksOnWall - delay;
        // With strength 0, the delay is 4 and the span is 14. At 11 ticks on the wall, age is 7,
        // giving 0.5 both before and after easing, so the result is full × (1 − 0.05 − 0.16 ×
        // clot).
        float eased = age <= 0f ? 0f : age >= ticks ? 1f : age / ticks;
        eased = eased * eased * (3f - 2f * eased);
        float early = WALL_EARLY_CONTRACTION + WALL_CONTRACTION_VARIATION * strength;
        float late = WALL_LATE_CONTRACTION + WALL_CONTRACTION_VARIATION * strength;
        return fullExtension * (1f - early * eased - late * clot[slot]);
    }

    public int color(int slot, int opaque) {
        float amount = clot[slot];
        if (amount == 0f) return opaque;
        // Only RGB darkens, by up to 18%, while the alpha byte is kept. At clot 1, a red of 200
        // becomes 164.
        float darkening = 1f - CLOT_DARKENING * amount;
        int red = Math.round(((opaque >> 16) & 0xff) * darkening);
        int green = Math.round(((opaque >> 8) & 0xff) * darkening);
        int blue = Math.round((opaque & 0xff) * darkening);
        return (opaque & 0xff000000) | (red << 16) | (green << 8) | blue;
    }

    public void copy(int from, int to) {
        restStart[to] = restStart[from];
        clot[to] = clot[from];
        capturedHalf[to] = capturedHalf[from];
    }

    public void clear(int slot) {
        restStart[slot] = -1;
        clot[slot] = 0f;
        capturedHalf[slot] = 0f;
    }

    public void clear() {
        Arrays.fill(restStart, -1);
        Arrays.fill(clot, 0f);
        Arrays.fill(capturedHalf, 0f);
    }

    private static float source(float value) {
        // Non-finite or non-positive sizes are replaced by a small positive floor.
        return Float.isFinite(value) && value > 0f ? value : 0.0001f;
    }

    private static float unit(float value) {
        // Clamps the value to the range 0 to 1, and non-finite input becomes 0.
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }
}
