/*
 * Builds the draw order of blood particle indices for one of three passes, filtered by pass and
 * view and sorted back to front by squared camera distance. Settled particles outside the air pass
 * also get a face and plane key. Coplanar ones end up in layer order: by a pure surface sort when
 * all share one plane, or by reordering them inside the slots the depth sort gave them. Depth and
 * surface orders are cached and reused, or repaired by insertion sort, while the simulation, the
 * collected set and the camera change little. index reads the result of the last collect.
 */
package com.galvevo.extragore.particle.render.state;

import com.galvevo.extragore.particle.ParticleBlood;

import java.util.Arrays;

public final class BloodRenderOrder {
    public static final int GROUND = 0;
    public static final int AIR = 1;
    public static final int WATER = 2;

    /**
     * compare modes: DEPTH orders by distance, SURFACE by face, plane and layer.
     */
    private static final int DEPTH = 0;
    private static final int SURFACE = 1;

    /**
     * Result of the last collect; only the first count entries are valid.
     */
    private final int[] order;
    /**
     * Surface indices in collection order, later sorted in place.
     */
    private final int[] members;
    /**
     * Plane-group number per surface index, used by the merge at the end of collect.
     */
    private final int[] groups;
    /**
     * Next position in members for each plane group during the merge.
     */
    private final int[] cursors;
    /**
     * Squared camera distance per particle index.
     */
    private final double[] distance;
    /**
     * Surface offset per index, the third surface sort key.
     */
    private final double[] layer;
    /**
     * Particle id per index: the last tie-break in both modes and the check that cached orders
     * still match.
     */
    private final long[] identity;
    /**
     * Model plane id, or height rounded to 1e-5, per surface index.
     */
    private final long[] plane;
    /**
     * -1 for non-surfaces, otherwise the code from surfacePlane.
     */
    private final byte[] face;
    /**
     * An index was collected by the current call only when its mark equals depthEpoch, so marks
     * need no clearing between calls.
     */
    private final int[] depthMembership;
    /**
     * One cache per pass, indexed by the pass constant.
     */
    private final DepthOrder[] depthOrders;
    private int depthEpoch;
    /**
     * Cache of the last surface sort, allocated on first use.
     */
    private int[] surfaceOrder, surfaceMembers;
    private long[] surfaceIdentity;
    private ParticleBlood surfaceSimulation;
    private int surfaceCount = -1;
    private long surfaceRefreshRevision;

    public BloodRenderOrder(int capacity) {
        if (capacity < 1 || capacity > 66561) {
            throw new IllegalArgumentException("Invalid render order capacity");
        }
        order = new int[capacity];
        members = new int[capacity];
        groups = new int[capacity];
        cursors = new int[capacity];
        distance = new double[capacity];
        layer = new double[capacity];
        identity = new long[capacity];
        plane = new long[capacity];
        face = new byte[capacity];
        depthMembership = new int[capacity];
        depthOrders = new DepthOrder[] {
                new DepthOrder(capacity), new DepthOrder(capacity), new DepthOrder(capacity)
        };
    }

    public int index(int position) {
        return order[position];
    }

    /**
     * Settled ceiling particles with a tail still go to the air pass.
     */
    public static boolean hangingCeilingTail(ParticleBlood simulation, int index) {
        return simulation.ceiling(index) && simulation.ceilingTailLength(index) > 1e-6;
    }

    /**
     * Last depth order of one pass, with the ids and the simulation, count, refresh revision and
     * camera it was made for; count -1 marks it empty.
     */
    private static final class DepthOrder {
        private final int[] order;
        private final long[] identity;
        private ParticleBlood simulation;
        private int count = -1;
        private long refreshRevision;
        private double x, y, z;

        private DepthOrder(int capacity) {
            order = new int[capacity];
            identity = new long[capacity];
        }
    }

    /**
     * Invalidates every cache but keeps the arrays.
     */
    public void clear() {
        for (DepthOrder previous : depthOrders) {
            previous.simulation = null;
            previous.count = -1;
        }
        surfaceSimulation = null;
        surfaceCount = -1;
    }

    /**
     * Overloads default to no alpha or visibility filter, no cached water flags, air false and
     * geometry true.
     */
    public int collect(ParticleBlood simulation, int pass, boolean underwater, double cameraX,
            double cameraY, double cameraZ, float partialTick) {
        return collect(simulation, pass, underwater, cameraX, cameraY, cameraZ, partialTick, null, null);
    }

    public int collect(ParticleBlood simulation, int pass, boolean underwater, double cameraX,
            double cameraY, double cameraZ, float partialTick, float[] alpha, boolean[] visible) {
        return collect(simulation, pass, underwater, cameraX, cameraY, cameraZ, partialTick, alpha, visible,
                null, false);
    }

    public int collect(ParticleBlood simulation, int pass, boolean underwater, double cameraX,
            double cameraY, double cameraZ, float partialTick, float[] alpha, boolean[] visible,
            boolean[] cachedWater, boolean air) {
        return collect(simulation, pass, underwater, cameraX, cameraY, cameraZ, partialTick, alpha, visible,
                cachedWater, air, true);
    }

    public int collect(ParticleBlood simulation, int pass, boolean underwater, double cameraX,
            double cameraY, double cameraZ, float partialTick, float[] alpha, boolean[] visible,
            boolean[] cachedWater, boolean air, boolean geometry) {
        if (simulation.size() > order.length) {
            throw new IllegalArgumentException("Simulation exceeds render order capacity");
        }
        if (pass < 0 || pass > WATER) {
            throw new IllegalArgumentException("Unknown blood render pass");
        }
        if (pass == AIR && ((alpha != null && alpha.length < simulation.size())
                || (visible != null && visible.length < simulation.size()))) {
            throw new IllegalArgumentException("Air visibility arrays do not cover the simulation");
        }
        // On wrap all marks reset to 0 and the epoch restarts at 1, so no stale mark can equal it.
        if (++depthEpoch == Integer.MAX_VALUE) {
            Arrays.fill(depthMembership, 0);
            depthEpoch = 1;
        }
        int count = 0;
        int surfaceCount = 0;
        boolean singlePlane = true;
        int firstSurface = -1;
        for (int index = 0; index < simulation.size(); index++) {
            // An underwater view keeps only fluid-1 particles.
            if (underwater && simulation.fluid(index) != 1) continue;
            // The negated test also drops NaN alpha.
            if (pass == AIR && alpha != null && !(alpha[index] > 0.001f)) continue;
            if (pass == AIR && visible != null && !visible[index]) continue;
            // Particles below a fluid-1 surface count as water unless the view is underwater.
            // cachedWater overrides this, and the air flag clears it for the ground and air
            // passes.
            boolean underwaterAir = !underwater && simulation.fluid(index) == 1
                    && !simulation.fluidSurface(index);
            if (cachedWater != null) underwaterAir = cachedWater[index];
            if (pass != WATER && air) underwaterAir = false;
            // WATER takes only water particles, GROUND the settled rest, and AIR the unsettled
            // rest plus hanging ceiling tails.
            boolean eligible = pass == WATER ? underwaterAir : !underwaterAir
                    && (pass == GROUND ? simulation.settled(index)
                    : !simulation.settled(index) || hangingCeilingTail(simulation, index));
            if (!eligible) continue;
            // Without geometry the filtered indices return in index order, with no keys or
            // sorting.
            if (!geometry) {
                order[count++] = index;
                continue;
            }
            identity[index] = simulation.particleId(index);
            // Non-surfaces stay at -1; surfacePlane writes a code of 0 or more, which the merge
            // below tests.
            face[index] = -1;
            // singlePlane stays true only while each surface matches the first one's face and
            // plane.
            if (pass != AIR && simulation.settled(index)) {
                surfacePlane(simulation, index);
                layer[index] = simulation.surfaceOffset(index);
                members[surfaceCount++] = index;
                if (firstSurface < 0) firstSurface = index;
                else if (!samePlane(firstSurface, index)) singlePlane = false;
            }
            // Settled particles use their current position, except a fluid surface that was a
            // surface last time, which is interpolated like moving particles.
            boolean fixedSurface = simulation.settled(index);
            boolean previousWaterSurface = simulation.fluidSurface(index) && simulation.fluid(index) == 1
                    && simulation.previousFluidSurface(index);
            double x = fixedSurface && !previousWaterSurface ? simulation.x(index)
                    : interpolate(simulation.previousX(index), simulation.x(index), partialTick);
            // Walls use the midpoint of top and bottom, settled particles their surface height,
            // and moving ones the interpolated height.
            double y = simulation.wall(index) ? (simulation.wallTopY(index) + simulation.wallBottomY(index)) * 0.5
                    : fixedSurface ? simulation.surfaceY(index)
                    : interpolate(simulation.previousY(index), simulation.y(index), partialTick);
            // In the air pass the point moves down by half the ceiling tail, or up by half the
            // falling length, before distance is taken.
            if (pass == AIR) {
                if (simulation.ceiling(index)) y -= simulation.ceilingTailLength(index) * 0.5;
                else y += simulation.ceilingFallingLength(index) * 0.5;
            }
            double z = fixedSurface && !previousWaterSurface ? simulation.z(index)
                    : interpolate(simulation.previousZ(index), simulation.z(index), partialTick);
            double dx = x - cameraX;
            double dy = y - cameraY;
            double dz = z - cameraZ;
            // Squared distance is enough for ordering, so no square root is taken.
            distance[index] = dx * dx + dy * dy + dz * dz;
            order[count++] = index;
            depthMembership[index] = depthEpoch;
        }
        if (!geometry) return count;
        // Air particles never get a face code, so depth order alone is final.
        if (pass == AIR) {
            sortDepth(simulation, pass, count, cameraX, cameraY, cameraZ);
            return count;
        }
        if (count < 2) return count;

        // Here order and members hold the same indices, so the surface sort alone sets the result.
        if (surfaceCount == count && singlePlane) {
            sortSurfaces(simulation, count, order);
            return count;
        }

        sortDepth(simulation, pass, count, cameraX, cameraY, cameraZ);

        if (surfaceCount < 2) return count;
        sortSurfaces(simulation, surfaceCount, members);
        // Consecutive sorted surfaces sharing face and plane form a group whose first position
        // goes into cursors. Sorted [A, C, D] on planes p1, p1, p2 give groups 0, 0, 1 and cursors
        // 0, 2.
        int group = -1;
        for (int position = 0; position < surfaceCount; position++) {
            int index = members[position];
            if (position == 0 || !samePlane(members[position - 1], index)) cursors[++group] = position;
            groups[index] = group;
        }
        // Each surface slot in the depth order takes the next member of its own group, so a plane
        // keeps its depth slots while its members follow layer order. Depth order [A, B, C], with
        // A and C on one plane and C sorting first, becomes [C, B, A].
        for (int position = 0; position < count; position++) {
            int index = order[position];
            if (face[index] >= 0) order[position] = members[cursors[groups[index]]++];
        }
        return count;
    }

    /**
     * Sorts the count surface indices already in destination (order when all are surfaces, members
     * otherwise) and records the result for reuse.
     */
    private void sortSurfaces(ParticleBlood simulation, int count, int[] destination) {
        // The cached order is reused only for the same simulation, count, refresh revision,
        // members and ids, and only if it is still sorted under the current keys.
        boolean reusable = surfaceSimulation == simulation && surfaceCount == count
                && surfaceRefreshRevision == simulation.surfaceRefreshRevision();
        for (int position = 0; reusable && position < count; position++) {
            int index = members[position];
            reusable = surfaceMembers[position] == index && surfaceIdentity[position] == identity[index];
        }
        for (int position = 1; reusable && position < count; position++) {
            reusable = compare(surfaceOrder[position - 1], surfaceOrder[position], SURFACE) <= 0;
        }
        if (reusable) {
            System.arraycopy(surfaceOrder, 0, destination, 0, count);
            return;
        }
        if (surfaceOrder == null) {
            surfaceOrder = new int[order.length];
            surfaceMembers = new int[order.length];
            surfaceIdentity = new long[order.length];
        }
        System.arraycopy(members, 0, surfaceMembers, 0, count);
        for (int position = 0; position < count; position++) {
            surfaceIdentity[position] = identity[members[position]];
        }
        sort(destination, 0, count - 1, SURFACE);
        System.arraycopy(destination, 0, surfaceOrder, 0, count);
        surfaceSimulation = simulation;
        surfaceRefreshRevision = simulation.surfaceRefreshRevision();
        surfaceCount = count;
    }

    private void sortDepth(ParticleBlood simulation, int pass, int count, double cameraX,
            double cameraY, double cameraZ) {
        // Each pass keeps its own cache, so passes do not overwrite each other's order.
        DepthOrder previous = depthOrders[pass];
        // Reuse needs the same simulation, count and refresh revision, a camera within 1.0 on each
        // axis, and every cached index collected in this call with an unchanged id.
        boolean reusable = previous.simulation == simulation && previous.count == count
                && previous.refreshRevision == simulation.surfaceRefreshRevision()
                && Math.abs(cameraX - previous.x) <= 1.0
                && Math.abs(cameraY - previous.y) <= 1.0
                && Math.abs(cameraZ - previous.z) <= 1.0;
        for (int position = 0; reusable && position < count; position++) {
            int index = previous.order[position];
            reusable = depthMembership[index] == depthEpoch
                    && identity[index] == previous.identity[position];
        }
        if (!reusable) {
            if (count > 1) {
                sort(order, 0, count - 1, DEPTH);
            }
            saveDepth(previous, simulation, count, cameraX, cameraY, cameraZ);
            return;
        }
        // Insertion sort on the previous order; falls back to a full sort once too many shifts are needed.
        System.arraycopy(previous.order, 0, order, 0, count);
        // The limit is 4 × count shifts over the whole pass, for example 40 for 10 particles.
        int movementBudget = 0;
        for (int position = 1; position < count; position++) {
            int index = order[position];
            int slot = position - 1;
            while (slot >= 0 && compare(order[slot], index, DEPTH) > 0) {
                order[slot + 1] = order[slot--];
                if (++movementBudget >= count * 4) {
                    // The held index goes back into the gap so the array is a full permutation
                    // before quicksort runs.
                    order[slot + 1] = index;
                    sort(order, 0, count - 1, DEPTH);
                    saveDepth(previous, simulation, count, cameraX, cameraY, cameraZ);
                    return;
                }
            }
            order[slot + 1] = index;
        }
        saveDepth(previous, simulation, count, cameraX, cameraY, cameraZ);
    }

    /**
     * Stores the order just produced, its per-position ids, and the camera and simulation state it
     * was built for.
     */
    private void saveDepth(DepthOrder previous, ParticleBlood simulation, int count,
            double cameraX, double cameraY, double cameraZ) {
        previous.x = cameraX;
        previous.y = cameraY;
        previous.z = cameraZ;
        previous.simulation = simulation;
        previous.refreshRevision = simulation.surfaceRefreshRevision();
        previous.count = count;
        System.arraycopy(order, 0, previous.order, 0, count);
        for (int position = 0; position < count; position++) {
            previous.identity[position] = identity[order[position]];
        }
    }

    /**
     * Face codes are 8 plus fluid for fluid surfaces (keyed on fluid bottom), 3 to 6 for walls by
     * axis and normal sign, 7 for ceilings and 0 for floors. 16 is added when a model plane id
     * replaces the height.
     */
    private void surfacePlane(ParticleBlood simulation, int index) {
        double y;
        if (simulation.fluidSurface(index)) {
            face[index] = (byte) (8 + simulation.fluid(index));
            y = simulation.fluidBottomY(index);
        } else if (simulation.wall(index)) {
            double normal = simulation.wallNormalX(index) != 0.0
                    ? simulation.wallNormalX(index) : simulation.wallNormalZ(index);
            face[index] = (byte) (simulation.wallNormalX(index) != 0.0
                    ? (normal < 0.0 ? 3 : 4) : (normal < 0.0 ? 5 : 6));
            // For walls the key coordinate is the wall plane moved against the normal by the
            // surface offset.
            y = simulation.wallPlane(index) - normal * simulation.surfaceOffset(index);
        } else if (simulation.ceiling(index)) {
            face[index] = 7;
            y = simulation.surfaceY(index) + simulation.surfaceOffset(index);
        } else {
            face[index] = 0;
            y = simulation.surfaceY(index) - simulation.surfaceOffset(index);
        }
        long modelPlane = simulation.fluidSurface(index) ? 0 : simulation.modelPlane(index);
        if (modelPlane != 0) {
            face[index] += 16;
            plane[index] = modelPlane;
        } else {
            // Rounding to 1e-5 lets equal planes compare equal as longs; 64.0625 gives 6406250.
            plane[index] = Math.round(y * 100_000.0);
        }
    }

    private boolean samePlane(int left, int right) {
        return face[left] == face[right] && plane[left] == plane[right];
    }

    /**
     * Hoare-style quicksort of indices[first..last] by compare in the given mode, recursing on
     * both sides.
     */
    private void sort(int[] indices, int first, int last, int mode) {
        int low = first, high = last;
        int pivot = indices[(low + high) >>> 1];
        while (low <= high) {
            while (compare(indices[low], pivot, mode) < 0) low++;
            while (compare(indices[high], pivot, mode) > 0) high--;
            if (low <= high) {
                int value = indices[low];
                indices[low++] = indices[high];
                indices[high--] = value;
            }
        }
        if (first < high) sort(indices, first, high, mode);
        if (low < last) sort(indices, low, last, mode);
    }

    /**
     * DEPTH puts larger distance first, so far particles come before near ones. SURFACE ascends by
     * face, plane, then layer, and both modes break ties by ascending id.
     */
    private int compare(int left, int right, int mode) {
        int value;
        if (mode == SURFACE) {
            if ((value = Byte.compare(face[left], face[right])) != 0) return value;
            if ((value = Long.compare(plane[left], plane[right])) != 0) return value;
            if ((value = Double.compare(layer[left], layer[right])) != 0) return value;
        } else if ((value = Double.compare(distance[right], distance[left])) != 0) {
            return value;
        }
        return Long.compare(identity[left], identity[right]);
    }

    /**
     * Linear blend; previous 1 and current 3 at ratio 0.25 give 1.5.
     */
    private static double interpolate(double previous, double current, float ratio) {
        return previous + (current - previous) * ratio;
    }
}
