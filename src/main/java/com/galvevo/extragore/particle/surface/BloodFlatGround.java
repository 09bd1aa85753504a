/*
 * Decides whether a rectangular floor footprint can be treated as flat ground and caches the
 * answer, with the surface dependencies it rests on, in a 128-slot table keyed by a hash of the
 * footprint bounds. The caller calls begin first. When begin returns false, the caller passes each
 * block of the footprint, grown by one cell on every side and three layers tall, through record,
 * then calls finish to store the plan. The bounds, the chosen slot and the collecting and
 * completeFloor flags are shared between these calls, so the calls for two footprints must not
 * interleave. emit then writes top quads clipped to each cell of the footprint.
 */
package com.galvevo.extragore.particle.surface;

import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.galvevo.extragore.particle.model.SurfaceLookup;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Caches dependency plans for flat floor footprints made of full cubes with open space above. */
final class BloodFlatGround {
    /**
     * Power of two, so begin can pick a slot by masking the hash with PLAN_LIMIT - 1.
     */
    private static final int PLAN_LIMIT = 128;
    /**
     * Upper bound on the cells in one scratch volume; fits checks footprints against it.
     */
    private static final int CELL_LIMIT = 192;
    private static final int MODEL_LIMIT = 64;
    private final SurfaceLookup lookup;
    private final Plan[] plans = new Plan[PLAN_LIMIT];
    private final SurfaceLookup.DependencyGroup scratch;
    /**
     * models and cubes form a 64-slot direct-mapped cache of exactCube results, indexed by a hash
     * of each model's identity.
     */
    private final BloodGeometryModel[] models = new BloodGeometryModel[MODEL_LIMIT];
    private final boolean[] cubes = new boolean[MODEL_LIMIT];
    private int firstX;
    private int lastX;
    private int firstZ;
    private int lastZ;
    private int floorY;
    /**
     * Set by begin and read by finish, so finish stores the plan for the bounds of the latest
     * begin.
     */
    private int planSlot;
    /**
     * True only after a missed begin, until finish runs or record aborts; record ignores blocks
     * otherwise.
     */
    private boolean collecting;
    private boolean completeFloor;
    private long hits;
    private long builds;

    BloodFlatGround(SurfaceLookup lookup) {
        this.lookup = lookup;
        scratch = new SurfaceLookup.DependencyGroup(lookup, CELL_LIMIT);
        for (int i = 0; i < plans.length; i++) {
            plans[i] = new Plan(new SurfaceLookup.DependencyGroup(lookup, CELL_LIMIT));
        }
    }

    void clear() {
        scratch.clear();
        for (Plan plan : plans) {
            plan.dependencies.clear();
            plan.present = false;
        }
        Arrays.fill(models, null);
        completeFloor = false;
        collecting = false;
        builds = 0;
        hits = 0;
    }

    boolean begin(int firstX, int lastX, int floorY, int firstZ, int lastZ) {
        this.firstX = firstX;
        this.lastX = lastX;
        this.firstZ = firstZ;
        this.lastZ = lastZ;
        this.floorY = floorY;
        int hash = firstX * 0x9e3779b9 ^ lastX * 0x85ebca6b ^ floorY * 0xc2b2ae35
                ^ firstZ * 0x27d4eb2f ^ lastZ * 0x165667b1;
        hash = (hash ^ (hash >>> 16)) * 0x7feb352d;
        // Different footprints can land on the same slot, so a hit must also compare every bound.
        planSlot = (hash ^ (hash >>> 15)) & PLAN_LIMIT - 1;
        Plan plan = plans[planSlot];
        // A hit also needs the lookup to accept the stored dependencies; otherwise the plan is
        // rebuilt from scratch.
        if (plan.present && plan.firstX == firstX && plan.lastX == lastX && plan.floorY == floorY
                && plan.firstZ == firstZ && plan.lastZ == lastZ
                && lookup.reuseDependencies(plan.dependencies)) {
            collecting = false;
            completeFloor = plan.completeFloor;
            hits++;
            return true;
        }
        // The scratch volume spans one extra cell around the footprint and floorY through floorY +
        // 2, the same size that fits checks.
        scratch.begin(firstX - 1, lastX + 1, floorY, floorY + 2, firstZ - 1, lastZ + 1);
        // Starts true; record clears it when a floor block is empty or is not an exact unit cube.
        completeFloor = true;
        collecting = true;
        return false;
    }

    boolean completeFloor() {
        return completeFloor;
    }

    static boolean fits(int firstX, int lastX, int firstZ, int lastZ) {
        // Counts the grown volume: a 6 by 6 footprint gives 8 * 8 * 3 = 192 cells and fits, while
        // 7 by 6 gives 9 * 8 * 3 = 216 and does not.
        return (long) (lastX - firstX + 3) * (lastZ - firstZ + 3) * 3L <= CELL_LIMIT;
    }

    void record(BlockPos position, BlockState state, BloodGeometryModel model) {
        if (!collecting) {
            return;
        }
        boolean empty = model == null || model.quadCount() == 0;
        // On the floor layer (m_123342_ equal to floorY) a non-empty block must be a full cube,
        // and above it every block must be empty. Any other block abandons collecting for this
        // footprint, so finish then returns false.
        if (position.m_123342_() == floorY ? !empty && !model.fullCube() : !empty) {
            collecting = false;
            scratch.clear();
            return;
        }
        // A floor that is only partly solid still yields a plan, but with completeFloor false.
        if (position.m_123342_() == floorY && (empty || !exactCube(model))) {
            completeFloor = false;
        }
        scratch.add(position, state, model);
    }

    boolean finish() {
        // No plan is stored when collecting stopped or scratch.finish rejects the group.
        if (!collecting || !scratch.finish()) {
            return false;
        }
        collecting = false;
        Plan plan = plans[planSlot] = new Plan(new SurfaceLookup.DependencyGroup(lookup, CELL_LIMIT));
        plan.firstX = firstX;
        plan.lastX = lastX;
        plan.firstZ = firstZ;
        plan.lastZ = lastZ;
        plan.floorY = floorY;
        plan.completeFloor = completeFloor;
        plan.dependencies.copyFrom(scratch);
        plan.present = true;
        builds++;
        // Tells the caller whether the freshly stored dependencies can be used now, the same test
        // a later begin hit applies.
        return lookup.reuseDependencies(plan.dependencies);
    }

    boolean exactCube(BloodGeometryModel model) {
        int identity = System.identityHashCode(model);
        // Models that collide on a slot overwrite each other, so a miss only costs a
        // recomputation.
        int slot = (identity ^ (identity >>> 16)) & MODEL_LIMIT - 1;
        if (models[slot] == model) {
            return cubes[slot];
        }
        models[slot] = model;
        return cubes[slot] = unitCube(model);
    }

    private static boolean unitCube(BloodGeometryModel model) {
        if (!model.fullCube() || model.quadCount() != 6) {
            return false;
        }
        int faces = 0;
        for (int quad = 0; quad < 6; quad++) {
            int face = model.quadFace(quad);
            int corners = 0;
            int first = -1;
            if ((faces & 1 << face) != 0) {
                return false;
            }
            faces |= 1 << face;
            for (int vertex = 0; vertex < 4; vertex++) {
                float x = model.quadX(quad, vertex);
                float y = model.quadY(quad, vertex);
                float z = model.quadZ(quad, vertex);
                // p is the coordinate across the face, and t and s run along it: y with x and z
                // for faces 0 and 1, z with x and y for faces 2 and 3, and x with z and y for the
                // rest.
                float p = face < 2 ? y : face < 4 ? z : x;
                float t = face < 4 ? x : z;
                float s = face < 2 ? z : y;
                // Each vertex must lie on the face plane, at 0 for even faces and at 1 for odd
                // ones, with t and s each exactly 0 or 1.
                if (p != (face & 1) || (t != 0.0F && t != 1.0F)
                        || (s != 0.0F && s != 1.0F)) {
                    return false;
                }
                // corner numbers the square's corners 0 to 3. Vertex 2 must sit diagonally from
                // vertex 0, for example corner 0 (t 0, s 0) against corner 3 (t 1, s 1), and the
                // four vertices must cover all four corners (mask 15).
                int corner = (int) t + (int) s * 2;
                if (vertex == 0) {
                    first = corner;
                } else if (vertex == 2 && (first ^ corner) != 3) {
                    return false;
                }
                corners |= 1 << corner;
            }
            if (corners != 15) {
                return false;
            }
        }
        // Six distinct faces give mask 63 only when they are exactly faces 0 through 5.
        return faces == 63;
    }

    /**
     * Writes the stain for index as one TOP quad per footprint cell at height y, each quad being
     * the rectangle minX..maxX by minZ..maxZ clipped to that cell. For minX 2.3 and maxX 4.0, cell
     * 3 gets 3..4, while cell 4 clips to 4..4 and is skipped.
     */
    static void emit(int firstX, int lastX, int firstZ, int lastZ, double x, double y, double z,
            double half, double rotation, double minX, double maxX,
            double minZ, double maxZ, boolean sourceStamp, BloodGeometry out, int index) {
        out.begin(index, x, y, z);
        if (sourceStamp) {
            out.source(index, 1, x, z, half, half,
                    0, Math.cos(rotation), Math.sin(rotation));
        }
        for (int cellZ = firstZ; cellZ <= lastZ; cellZ++) {
            for (int cellX = firstX; cellX <= lastX; cellX++) {
                double lowX = Math.max(minX, cellX);
                double highX = Math.min(maxX, cellX + 1.0);
                double lowZ = Math.max(minZ, cellZ);
                double highZ = Math.min(maxZ, cellZ + 1.0);
                if (lowX < highX && lowZ < highZ) {
                    out.add(index, BloodGeometry.TOP, y, lowX, highX, lowZ, highZ);
                }
            }
        }
    }

    /**
     * Holds one footprint's bounds, its completeFloor result and its dependency group; present
     * marks the slot as filled.
     */
    private static final class Plan {
        final SurfaceLookup.DependencyGroup dependencies;
        int firstX;
        int lastX;
        int firstZ;
        int lastZ;
        int floorY;
        boolean present;
        boolean completeFloor;

        Plan(SurfaceLookup.DependencyGroup dependencies) {
            this.dependencies = dependencies;
        }
    }
}
