/*
 * Tracks per-slot horizontal drift for blood floating on water, in parallel arrays indexed by
 * particle slot. A slot goes from untracked (stage 0) to TRACKING when remember stores a capped
 * heading while the flow moves, to READY when arrive turns that heading into a randomly deflected
 * impulse once the flow is still, and to CONSUMED when apply adds the impulse to the caller's
 * velocity arrays. surface runs these steps each tick, and spreading reports whether an age falls
 * inside the window that ends at mergeAfter. copy and clear keep slots in step when the owner
 * moves or frees particles.
 */
package com.galvevo.extragore.particle.state.liquid;

import com.galvevo.extragore.particle.common.MathUtil;

import java.util.Arrays;

public final class BloodWaterDrift {
    // Stage 0 means no drift is tracked.
    private static final byte TRACKING = 1;
    private static final byte READY = 2;
    private static final byte CONSUMED = 3;

    /**
     * x and z hold the capped heading while tracking and the impulse once ready.
     */
    private final float[] x;
    private final float[] z;
    private final byte[] stage;
    // Age at which the current spreading window ends.
    private final int[] mergeAfter;

    public BloodWaterDrift(int capacity) {
        x = new float[capacity];
        z = new float[capacity];
        stage = new byte[capacity];
        mergeAfter = new int[capacity];
    }

    /** Starts tracking with age zero. */
    public void remember(int index, double vx, double vz, double fx, double fy,
            double fz) {
        remember(index, vx, vz, fx, fy, fz, 0);
    }

    /** Starts tracking the heading in moving water, falling back to the flow direction. */
    public void remember(int index, double vx, double vz, double fx, double fy,
            double fz, int age) {
        // Clearing first means every early return below leaves the slot untracked.
        clear(index);
        if (!finiteFlow(fx, fy, fz)) {
            return;
        }
        if (still(fx, fy, fz)) {
            return;
        }
        // A near-zero velocity borrows the flow's x and z as the heading; an overflowing velocity
        // gives up instead.
        if (!moving(vx, vz)) {
            if (!Double.isFinite(vx * vx + vz * vz) || !moving(fx, fz)) {
                return;
            }
            vx = fx;
            vz = fz;
        }
        if (heading(index, vx, vz)) {
            stage[index] = TRACKING;
            // The spreading window then covers ages age through age + 79.
            mergeAfter[index] = age + BloodWater.ARRIVAL_WAIT_TICKS;
        }
    }

    /** Turns the tracked heading into a randomly deflected arrival impulse. */
    public void arrive(int index, double vx, double vz, long seed, int age,
            double fx, double fy, double fz) {
        if (stage[index] != TRACKING) {
            return;
        }
        if (!Double.isFinite(vx * vx + vz * vz) || !finiteFlow(fx, fy, fz)) {
            clear(index);
            return;
        }
        if (!moving(vx, vz)) {
            // Fall back to the heading stored while tracking.
            vx = x[index];
            vz = z[index];
        }
        if (!moving(vx, vz)) {
            clear(index);
            return;
        }
        double speed = Math.sqrt(vx * vx + vz * vz);
        double uy = MathUtil.unit(seed, age, 229L);
        // The unit sample is scaled into a sideways slope by ARRIVAL_SIDE_VARIATION.
        double slope = (uy * 2.0 - 1.0) * BloodWater.ARRIVAL_SIDE_VARIATION;
        // Example: speed 0.1 gives 0.16, raised to 0.20; speed 0.2 gives 0.32, cut to 0.24.
        double carried = Math.max(BloodWater.ARRIVAL_MIN_SPEED,
                Math.min(BloodWater.ARRIVAL_MAX_SPEED, speed * BloodWater.ARRIVAL_CARRY));
        double us = MathUtil.unit(seed, age, 233L);
        // The multiplier runs from 0.08 when us is 0 to 1 when us is 1; squaring us favours weak
        // impulses.
        carried *= BloodWater.ARRIVAL_STRENGTH_MIN + (1.0 - BloodWater.ARRIVAL_STRENGTH_MIN) * us * us;
        double norm = Math.sqrt(1.0 + slope * slope);
        double factor = carried / (speed * norm);
        // Adds slope times the perpendicular to the heading; the vector then has length speed *
        // norm, so factor scales it to exactly carried. With slope 0 the direction is unchanged.
        float nx = (float) ((vx - vz * slope) * factor);
        float nz = (float) ((vz + vx * slope) * factor);
        x[index] = nx;
        z[index] = nz;
        stage[index] = READY;
        mergeAfter[index] = age + BloodWater.ARRIVAL_WAIT_TICKS;
    }

    /**
     * Advances the drift for a surface particle: starts tracking, follows the
     * heading while the water moves, and arrives and applies the impulse once
     * the water is still. Non-finite flow clears the slot.
     */
    public void surface(int index, long seed, int age, double fx,
            double fy, double fz, double[] vx, double[] vz) {
        // A consumed slot stays inert until it is cleared.
        if (stage[index] == CONSUMED) {
            return;
        }
        if (!finiteFlow(fx, fy, fz)) {
            clear(index);
            return;
        }
        // After remember the slot is at most TRACKING, so the apply below does nothing that tick;
        // only the arrive path can apply at once.
        if (stage[index] == 0) {
            remember(index, vx[index], vz[index], fx, fy, fz, age);
        } else if (stage[index] == TRACKING) {
            // While the water moves, the heading follows the current velocity, and the last
            // heading is kept if the particle has nearly stopped.
            if (!still(fx, fy, fz)) {
                if (moving(vx[index], vz[index])) {
                    heading(index, vx[index], vz[index]);
                }
                return;
            }
            arrive(index, vx[index], vz[index], seed, age, fx, fy, fz);
        }
        apply(index, fx, fy, fz, age, vx, vz);
    }

    /** Applies a ready impulse with age zero. */
    public void apply(int index, double fx, double fy, double fz,
            double[] vx, double[] vz) {
        apply(index, fx, fy, fz, 0, vx, vz);
    }

    /** Adds a ready impulse to the velocity once the water is still. */
    public void apply(int index, double fx, double fy, double fz,
            int age, double[] vx, double[] vz) {
        if (!finiteFlow(fx, fy, fz)) {
            clear(index);
            return;
        }
        if (stage[index] == READY && still(fx, fy, fz)) {
            vx[index] += x[index];
            vz[index] += z[index];
            stage[index] = CONSUMED;
            // The window switches to the shorter merge delay of 24 ticks from this age.
            mergeAfter[index] = age + BloodWater.ARRIVAL_MERGE_DELAY;
        }
    }

    /** Whether the age lies inside the current stage's window before {@code mergeAfter}. */
    public boolean spreading(int index, int age) {
        if (stage[index] == 0) {
            return false;
        }
        // The window length must match the offset that set mergeAfter for this stage.
        int window = stage[index] == CONSUMED ? BloodWater.ARRIVAL_MERGE_DELAY : BloodWater.ARRIVAL_WAIT_TICKS;
        return age >= mergeAfter[index] - window && age < mergeAfter[index];
    }

    private boolean heading(int index, double vx, double vz) {
        if (!moving(vx, vz)) {
            return false;
        }
        // Caps the heading length at ARRIVAL_MAX_SPEED; speed 0.48 gives gain 0.5.
        double gain = Math.min(1.0, BloodWater.ARRIVAL_MAX_SPEED
                / Math.sqrt(vx * vx + vz * vz));
        x[index] = (float) (vx * gain);
        z[index] = (float) (vz * gain);
        return true;
    }

    private static boolean moving(double x, double z) {
        double squared = x * x + z * z;
        // The threshold on the squared length means a speed above 1e-4.
        return Double.isFinite(squared) && squared > 1.0e-8;
    }

    private static boolean finiteFlow(double fx, double fy, double fz) {
        return Double.isFinite(fx) && Double.isFinite(fy) && Double.isFinite(fz);
    }

    private static boolean still(double fx, double fy, double fz) {
        // Still means the absolute flow components sum below 1e-6.
        return finiteFlow(fx, fy, fz) && Math.abs(fx) + Math.abs(fy) + Math.abs(fz)
                < 1.0e-6;
    }

    /**
     * Copies all four arrays so a moved particle keeps its stage and window.
     */
    public void copy(int from, int to) {
        x[to] = x[from];
        z[to] = z[from];
        stage[to] = stage[from];
        mergeAfter[to] = mergeAfter[from];
    }

    public void clear(int index) {
        x[index] = z[index] = 0.0f;
        stage[index] = 0;
        mergeAfter[index] = 0;
    }

    public void clear() {
        Arrays.fill(x, 0.0f);
        Arrays.fill(z, 0.0f);
        Arrays.fill(stage, (byte) 0);
        Arrays.fill(mergeAfter, 0);
    }
}
