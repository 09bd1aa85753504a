/*
 * Scans a box of at most 192 blocks, collects the positions and models of the blocks that have
 * quads, and caches the result in a 64-slot table keyed by a hash of the box. prepare either
 * reuses a matching plan or rebuilds one, and on success makes that plan current. count, model, x,
 * y and z read from the current plan by index, so they may only be called after prepare returned
 * true. clear empties every plan and resets the counters.
 */
package com.galvevo.extragore.particle.surface;

import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.galvevo.extragore.particle.model.SurfaceLookup;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Caches the non-empty block models found in a small ground volume, keyed by its bounds. */
final class BloodGroundNeighborhood {
    /**
     * Power of two, so the hash can be masked down to a slot.
     */
    private static final int PLAN_LIMIT = 64;
    private static final int CELL_LIMIT = 192;

    private final SurfaceLookup lookup;
    private final Plan[] plans = new Plan[PLAN_LIMIT];
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    /**
     * The plan chosen by the last successful prepare; it is null after a failed prepare or after
     * clear.
     */
    private Plan current;
    private long hits;
    private long builds;

    BloodGroundNeighborhood(SurfaceLookup lookup) {
        this.lookup = lookup;
    }

    void clear() {
        for (Plan plan : plans) {
            if (plan != null) {
                plan.clear();
            }
        }
        current = null;
        builds = 0;
        hits = 0;
    }

    boolean prepare(int firstX, int lastX, int firstY, int lastY, int firstZ, int lastZ) {
        current = null;
        int columns = lastX - firstX + 1;
        int rows = lastZ - firstZ + 1;
        long volume = (long) columns * rows * (lastY - firstY + 1);
        // Rejects inverted bounds and boxes over CELL_LIMIT cells: 4 by 4 by 12 is 192 and passes,
        // while 4 by 4 by 13 is 208 and fails. The long product keeps huge ranges from wrapping
        // around to a small value.
        if (columns < 1 || rows < 1 || lastY < firstY
                || volume < 1 || volume > CELL_LIMIT) {
            return false;
        }
        int hash = firstX * 0x9e3779b9 ^ lastX * 0x85ebca6b ^ firstY * 0xc2b2ae35
                ^ lastY * 0x27d4eb2f ^ firstZ * 0x165667b1 ^ lastZ;
        hash = (hash ^ (hash >>> 16)) * 0x7feb352d;
        // Different boxes can collide on a slot, so a hit compares every bound and also needs the
        // lookup to accept the stored dependencies.
        int slot = (hash ^ (hash >>> 15)) & PLAN_LIMIT - 1;
        Plan plan = plans[slot];
        if (plan != null && plan.present
                && plan.firstX == firstX && plan.lastX == lastX
                && plan.firstY == firstY && plan.lastY == lastY
                && plan.firstZ == firstZ && plan.lastZ == lastZ
                && lookup.reuseDependencies(plan.dependencies)) {
            hits++;
            current = plan;
            return true;
        }
        // A present plan is replaced by a new object rather than cleared in place. A plan left
        // unfinished by an earlier failure is cleared and reused.
        if (plan == null || plan.present) {
            plans[slot] = plan = new Plan(lookup);
        } else {
            plan.clear();
        }
        plan.firstX = firstX;
        plan.lastX = lastX;
        plan.firstY = firstY;
        plan.lastY = lastY;
        plan.firstZ = firstZ;
        plan.lastZ = lastZ;
        plan.dependencies.begin(firstX, lastX, firstY, lastY, firstZ, lastZ);
        for (int y = firstY; y <= lastY; y++) {
            for (int z = firstZ; z <= lastZ; z++) {
                for (int x = firstX; x <= lastX; x++) {
                    position.m_122178_(x, y, z);
                    BlockState state = lookup.stateIfLoaded(position);
                    // An unloaded block ends the scan, leaving the plan not present, so the next
                    // attempt in this slot clears it.
                    if (state == null) {
                        return false;
                    }
                    // States for which m_60795_ is true get no model, and a model that is not
                    // rawComplete aborts the build.
                    BloodGeometryModel model = state.m_60795_() ? null : lookup.getForTick(position, state);
                    if (model != null && !model.rawComplete()) {
                        return false;
                    }
                    // Every cell joins the dependencies, but only models with quads are listed, so
                    // count never exceeds CELL_LIMIT.
                    plan.dependencies.add(position, state, model);
                    if (model != null && model.quadCount() != 0) {
                        int at = plan.count++;
                        plan.models[at] = model;
                        plan.x[at] = x;
                        plan.y[at] = y;
                        plan.z[at] = z;
                    }
                }
            }
        }
        if (!plan.dependencies.finish()) {
            return false;
        }
        // The plan is marked present before the reuse check, so a plan the lookup refuses now
        // stays cached and can still hit on a later prepare.
        plan.present = true;
        builds++;
        if (!lookup.reuseDependencies(plan.dependencies)) {
            return false;
        }
        current = plan;
        return true;
    }

    int count() {
        return current.count;
    }

    BloodGeometryModel model(int index) {
        return current.models[index];
    }

    int x(int index) {
        return current.x[index];
    }

    int y(int index) {
        return current.y[index];
    }

    int z(int index) {
        return current.z[index];
    }

    private static final class Plan {
        final SurfaceLookup.DependencyGroup dependencies;
        final BloodGeometryModel[] models = new BloodGeometryModel[CELL_LIMIT];
        final int[] x = new int[CELL_LIMIT];
        final int[] y = new int[CELL_LIMIT];
        final int[] z = new int[CELL_LIMIT];
        int firstX;
        int lastX;
        int firstY;
        int lastY;
        int firstZ;
        int lastZ;
        int count;
        boolean present;

        Plan(SurfaceLookup lookup) {
            dependencies = new SurfaceLookup.DependencyGroup(lookup, CELL_LIMIT);
        }

        void clear() {
            dependencies.clear();
            // Only the first count slots can hold models, so clearing them keeps every slot past
            // count null.
            Arrays.fill(models, 0, count, null);
            count = 0;
            present = false;
        }
    }
}
