/*
 * Builds the draw order for one blood render pass, filling order with particle indices that index
 * reads back. collect filters particles into the pass and records squared camera distance; for
 * settled surfaces it also records a face code, a quantized plane key and a layer offset, then
 * sorts. Depth sorting runs farthest first, and surfaces sharing a plane are then redistributed
 * into the slots their plane holds, in layer order. The air pass and the all-coplanar surface case
 * keep their previous result and reuse it while the collected particles are unchanged.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.particle.ParticleBlood;

import java.util.Arrays;

/**
 * Reusable depth order for the blood render passes.
 */
public final class BloodRenderOrder {
    /**
     * Settled particles outside of the water pass.
     */
    public static final int GROUND = 0;
    /**
     * Airborne particles and hanging ceiling tails, ordered back to front.
     */
    public static final int AIR = 1;
    /**
     * Particles submerged in water while the camera is not underwater.
     */
    public static final int WATER = 2;
    /**
     * Comparison modes for compare: DEPTH orders by distance, SURFACE by face, plane and layer.
     */
    private static final int DEPTH = 0;
    private static final int SURFACE = 1;

    /**
     * order is the result; members lists settled surface particles; groups and cursors map each
     * surface to its plane group and to the next free position in that group.
     */
    private final int[] order;
    private final int[] members;
    private final int[] groups;
    private final int[] cursors;
    /**
     * Per-particle keys, indexed by particle slot rather than by position, filled by collect for
     * the particles in the current pass.
     */
    private final double[] distance;
    private final double[] layer;
    private final long[] identity;
    private final long[] plane;
    private final byte[] face;
    /**
     * Air pass memory: the previous order and ids plus the camera position and count they were
     * built for. airMembership[i] equals airEpoch only when slot i was collected in the current
     * air pass, which avoids clearing the array each frame.
     */
    private final int[] previousAirOrder;
    private final int[] airMembership;
    private final long[] previousAirIdentity;
    private ParticleBlood previousAirSimulation;
    private int previousAirCount = -1;
    private int airEpoch;
    private double previousAirCameraX;
    private double previousAirCameraY;
    private double previousAirCameraZ;
    /**
     * Coplanar surface memory, allocated the first time the all-coplanar case sorts.
     */
    private int[] coplanarOrder;
    private int[] coplanarMembers;
    private long[] coplanarIdentity;
    private ParticleBlood coplanarSimulation;
    private int coplanarCount = -1;

    public BloodRenderOrder(int capacity) {
        if (capacity < 1 || capacity > 66561) throw new IllegalArgumentException("Invalid render order capacity");
        order = new int[capacity];
        members = new int[capacity];
        groups = new int[capacity];
        cursors = new int[capacity];
        distance = new double[capacity];
        layer = new double[capacity];
        identity = new long[capacity];
        plane = new long[capacity];
        face = new byte[capacity];
        previousAirOrder = new int[capacity];
        previousAirIdentity = new long[capacity];
        airMembership = new int[capacity];
    }

    /**
     * Particle index at a draw position, meaningful for positions below the count the latest
     * collect returned.
     */
    public int index(int position) {
        return order[position];
    }

    /**
     * A ceiling particle counts as a hanging tail only when its tail is longer than 1e-6; those
     * are drawn in the air pass even though settled.
     */
    public static boolean hangingCeilingTail(ParticleBlood simulation, int i) {
        return simulation.ceiling(i) && simulation.ceilingTailLength(i) > 1.0e-6D;
    }

    /**
     * Collects visible particles and orders one pass in place.
     */
    public int collect(ParticleBlood simulation, int pass, boolean submergedCamera,
                       double cameraX, double cameraY, double cameraZ,
                       float partialTicks, float[] alpha, boolean[] visible) {
        if (simulation.size() > order.length) throw new IllegalArgumentException("Simulation exceeds render order capacity");
        if (pass < GROUND || pass > WATER) throw new IllegalArgumentException("Unknown blood render pass");
        // The epoch advances once per air pass; when it reaches Integer.MAX_VALUE, membership is
        // cleared and numbering restarts at 1 so old marks cannot match.
        if (pass == AIR && ++airEpoch == Integer.MAX_VALUE) {
            Arrays.fill(airMembership, 0);
            airEpoch = 1;
        }
        int length = 0, surfaces = 0;
        boolean firstPlane = true;
        int firstSurface = -1;
        for (int i = 0; i < simulation.size(); i++) {
            // The air pass drops faded particles, including NaN alpha because the test is negated,
            // and those marked invisible.
            if (pass == AIR && ((alpha != null && !(alpha[i] > 0.001F)) || (visible != null && !visible[i]))) continue;
            // Particles in fluid 1 that are not on the fluid surface go only to the WATER pass
            // while the camera is not submerged; otherwise they stay in their regular pass.
            boolean submergedSurface = !submergedCamera && simulation.fluid(i) == 1
                    && !simulation.fluidSurface(i);
            // GROUND keeps settled particles; AIR keeps unsettled ones plus settled hanging tails.
            if (pass == WATER ? !submergedSurface : (submergedSurface || (pass == GROUND ? !simulation.settled(i)
                    : simulation.settled(i) && !hangingCeilingTail(simulation, i)))) continue;
            identity[i] = simulation.particleId(i);
            // face -1 marks a particle as not a surface, so the regrouping step leaves its slot
            // alone.
            face[i] = -1;
            // Only settled particles outside the air pass get plane keys; firstPlane stays true
            // only while every surface matches the first one's face and plane.
            if (pass != AIR && simulation.settled(i)) {
                surfacePlane(simulation, i);
                layer[i] = simulation.surfaceOffset(i);
                members[surfaces++] = i;
                if (firstSurface < 0) firstSurface = i;
                else if (!samePlane(firstSurface, i)) firstPlane = false;
            }
            // Settled particles use their current position and surface height, walls their
            // vertical midpoint, and moving ones their interpolated position.
            boolean ownedPose = simulation.settled(i);
            double px = ownedPose ? simulation.x(i) : interpolate(simulation.previousX(i), simulation.x(i), partialTicks);
            double py = simulation.wall(i)
                    ? (simulation.wallTopY(i) + simulation.wallBottomY(i)) * 0.5D
                    : (ownedPose ? simulation.surfaceY(i)
                    : interpolate(simulation.previousY(i), simulation.y(i), partialTicks));
            // In the air pass the depth point moves to the middle of the tail or strand: down half
            // a ceiling tail, up half a falling length.
            if (pass == AIR) {
                py = simulation.ceiling(i) ? py - simulation.ceilingTailLength(i) * 0.5D
                        : py + simulation.ceilingFallingLength(i) * 0.5D;
            }
            double pz = ownedPose ? simulation.z(i) : interpolate(simulation.previousZ(i), simulation.z(i), partialTicks);
            double dx = px - cameraX, dy = py - cameraY, dz = pz - cameraZ;
            // Squared distance suffices because it is only compared.
            distance[i] = dx * dx + dy * dy + dz * dz;
            order[length++] = i;
            if (pass == AIR) airMembership[i] = airEpoch;
        }
        if (pass == AIR) {
            sortAir(simulation, length, cameraX, cameraY, cameraZ);
            return length;
        }
        if (length < 2) return length;
        // When every entry is a surface on one plane, depth cannot change the result, and the
        // stored coplanar order may be reused.
        if (surfaces == length && firstPlane) {
            sortCoplanar(simulation, length);
            return length;
        }
        // Depth sort first; surfaces are then sorted by plane and layer and grouped, with
        // cursors[g] set to the first position of group g in members.
        sort(order, 0, length - 1, DEPTH);
        if (surfaces < 2) return length;
        sort(members, 0, surfaces - 1, SURFACE);
        int group = -1;
        for (int position = 0; position < surfaces; position++) {
            int i = members[position];
            if (position == 0 || !samePlane(members[position - 1], i)) cursors[++group] = position;
            groups[i] = group;
        }
        // Each surface slot in depth order takes the next surface of its plane group, so a plane
        // keeps its depth slots while its decals draw in layer order: depth order A (plane P,
        // layer 0.02), B (not a surface), C (plane P, layer 0.01) becomes C, B, A.
        for (int position = 0; position < length; position++) {
            int i = order[position];
            if (face[i] >= 0) order[position] = members[cursors[groups[i]]++];
        }
        return length;
    }

    /**
     * Reuses the stored order when the same simulation yields the same members, with the same ids
     * in the same positions, and the stored order is still sorted under the current keys, since
     * layers may change while members stay. Otherwise it sorts, then stores the order, members and
     * ids.
     */
    private void sortCoplanar(ParticleBlood simulation, int count) {
        boolean reuse = coplanarSimulation == simulation && coplanarCount == count;
        for (int position = 0; reuse && position < count; position++) {
            int i = members[position];
            reuse = coplanarMembers[position] == i && coplanarIdentity[position] == identity[i];
        }
        for (int position = 1; reuse && position < count; position++) {
            reuse = compare(coplanarOrder[position - 1], coplanarOrder[position], SURFACE) <= 0;
        }
        if (reuse) {
            System.arraycopy(coplanarOrder, 0, order, 0, count);
            return;
        }
        sort(order, 0, count - 1, SURFACE);
        if (coplanarOrder == null) {
            coplanarOrder = new int[order.length];
            coplanarMembers = new int[order.length];
            coplanarIdentity = new long[order.length];
        }
        System.arraycopy(order, 0, coplanarOrder, 0, count);
        System.arraycopy(members, 0, coplanarMembers, 0, count);
        for (int position = 0; position < count; position++) coplanarIdentity[position] = identity[members[position]];
        coplanarSimulation = simulation;
        coplanarCount = count;
    }

    private void sortAir(ParticleBlood simulation, int count, double cameraX, double cameraY, double cameraZ) {
        // Reuse needs the same simulation and count, a camera move of at most one block on each
        // axis, and every previous entry collected this pass with the same id; with equal counts,
        // that means the same set of particles. The previous order is then nearly sorted, so
        // insertion sort repairs it.
        boolean reuse = previousAirSimulation == simulation && previousAirCount == count
                && Math.abs(cameraX - previousAirCameraX) <= 1.0D
                && Math.abs(cameraY - previousAirCameraY) <= 1.0D
                && Math.abs(cameraZ - previousAirCameraZ) <= 1.0D;
        for (int position = 0; reuse && position < count; position++) {
            int i = previousAirOrder[position];
            reuse = airMembership[i] == airEpoch && identity[i] == previousAirIdentity[position];
        }
        if (reuse) {
            System.arraycopy(previousAirOrder, 0, order, 0, count);
            int shifts = 0;
            // Insertion sort is capped at four shifts per entry, 40 for 10 particles; past that
            // the key is put back so order stays a permutation, and a full quicksort runs instead.
            int maximumShifts = count * 4;
            for (int position = 1; position < count; position++) {
                int key = order[position];
                int previous = position - 1;
                while (previous >= 0 && compare(order[previous], key, DEPTH) > 0) {
                    order[previous + 1] = order[previous--];
                    if (++shifts >= maximumShifts) {
                        order[previous + 1] = key;
                        sort(order, 0, count - 1, DEPTH);
                        saveAir(simulation, count, cameraX, cameraY, cameraZ);
                        return;
                    }
                }
                order[previous + 1] = key;
            }
        } else if (count > 1) {
            sort(order, 0, count - 1, DEPTH);
        }
        saveAir(simulation, count, cameraX, cameraY, cameraZ);
    }

    /**
     * Stores the result with each position's id, so a slot taken over by another particle fails
     * the next reuse check.
     */
    private void saveAir(ParticleBlood simulation, int count, double cameraX, double cameraY, double cameraZ) {
        previousAirCameraX = cameraX;
        previousAirCameraY = cameraY;
        previousAirCameraZ = cameraZ;
        previousAirSimulation = simulation;
        previousAirCount = count;
        System.arraycopy(order, 0, previousAirOrder, 0, count);
        for (int position = 0; position < count; position++) previousAirIdentity[position] = identity[order[position]];
    }

    /**
     * Face codes: 0 floor, 7 ceiling, 3/4 and 5/6 for walls with a negative or positive X and Z
     * normal, 8 plus the fluid value for fluid surfaces. The physical height removes the per-decal
     * surfaceOffset, so decals stacked on one surface share a plane and differ only in layer.
     */
    private void surfacePlane(ParticleBlood simulation, int i) {
        double physical;
        if (simulation.fluidSurface(i)) {
            face[i] = (byte) (8 + simulation.fluid(i));
            physical = simulation.fluidBottomY(i);
        }
        else if (simulation.wall(i)) {
            double normal = simulation.wallNormalX(i) != 0.0D ? simulation.wallNormalX(i) : simulation.wallNormalZ(i);
            face[i] = (byte) (simulation.wallNormalX(i) != 0.0D
                    ? (normal < 0.0D ? 3 : 4) : (normal < 0.0D ? 5 : 6));
            physical = simulation.wallPlane(i) - normal * simulation.surfaceOffset(i);
        } else if (simulation.ceiling(i)) {
            face[i] = 7;
            physical = simulation.surfaceY(i) + simulation.surfaceOffset(i);
        } else {
            face[i] = 0;
            physical = simulation.surfaceY(i) - simulation.surfaceOffset(i);
        }
        // A nonzero model plane key replaces the height and raises the face code by 16, keeping
        // model keys apart from height keys; otherwise the height is quantized to 1e-5, so
        // 64.000012 gives 6400001.
        long model = simulation.fluidSurface(i) ? 0L : simulation.modelPlane(i);
        if (model != 0L) {
            face[i] += 16;
            plane[i] = model;
        } else {
            plane[i] = Math.round(physical * 100000.0D);
        }
    }

    private boolean samePlane(int first, int second) {
        return face[first] == face[second] && plane[first] == plane[second];
    }

    /**
     * Quicksort with Hoare partitioning around a middle pivot, recursing on both sides; compare's
     * id tiebreak gives a total order whenever ids differ, so the result does not depend on input
     * order.
     */
    private void sort(int[] indices, int low, int high, int mode) {
        int left = low, right = high;
        int pivot = indices[(low + high) >>> 1];
        while (left <= right) {
            while (compare(indices[left], pivot, mode) < 0) left++;
            while (compare(indices[right], pivot, mode) > 0) right--;
            if (left <= right) {
                int swap = indices[left];
                indices[left++] = indices[right];
                indices[right--] = swap;
            }
        }
        if (low < right) sort(indices, low, right, mode);
        if (left < high) sort(indices, left, high, mode);
    }

    /**
     * SURFACE orders by face, plane key and then layer; DEPTH puts larger distances first for
     * back-to-front drawing. Remaining ties fall to the particle id.
     */
    private int compare(int first, int second, int mode) {
        if (mode == SURFACE) {
            int orientation = Byte.compare(face[first], face[second]);
            if (orientation != 0) return orientation;
            int height = Long.compare(plane[first], plane[second]);
            if (height != 0) return height;
            int offset = Double.compare(layer[first], layer[second]);
            if (offset != 0) return offset;
        } else {
            int depth = Double.compare(distance[second], distance[first]);
            if (depth != 0) return depth;
        }
        return Long.compare(identity[first], identity[second]);
    }

    private static double interpolate(double previous, double current, float partialTicks) {
        return previous + (current - previous) * partialTicks;
    }
}
