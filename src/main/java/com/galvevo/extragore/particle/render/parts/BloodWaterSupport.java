/*
 * Keeps, for each slot, a cached bounding box and a copy of the liquid geometry's patch values. It
 * also keeps a revision number that changes when the copy differs, the box grows or the occupant
 * changes, so callers can tell when derived water-surface data must be rebuilt. prepare must run
 * first: it decides whether the previous position can be used for blur, grows the slot's quantized
 * box and stores the positions the accessors return. clip then intersects that box with one patch,
 * and x and z read the vertices from the fields the last clip wrote. retainPopulation and clear
 * drop entries and keep heapBytes in step with the arrays held.
 */
package com.galvevo.extragore.particle.render.parts;

import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;

import java.util.Arrays;

public final class BloodWaterSupport {
    /**
     * Values stored per patch in Entry.values: four bounds, two cell origins, four corner heights
     * and a diagonal code.
     */
    private static final int PATCH_VALUES = 11;
    /**
     * Bounds are widened by MARGIN and snapped outward to multiples of 1/GRID; see
     * quantizedMinimum.
     */
    private static final double GRID = 4.0;
    private static final double MARGIN = 0.125;
    private final Entry[] entries;
    private final BloodSurfaceRendering polygon = new BloodSurfaceRendering();
    /**
     * Counter shared by all entries, so revisions are unique across slots; an entry whose revision
     * is still 0 has never been given one.
     */
    private long sequence;
    /**
     * Bytes held by all Entry.values arrays, counted as 8 per double.
     */
    private long supportBytes;
    /**
     * One past the highest slot prepared since the last retainPopulation or clear.
     */
    private int population;
    /**
     * Entry of the last successful prepare; null after a rejected call, so clip then returns 0 and
     * revision returns 0.
     */
    private Entry prepared;
    /**
     * When blur is not possible, prepare sets the previous values equal to the current ones.
     */
    private double previousX, previousZ, previousHalf, currentX, currentZ, currentHalf;
    /**
     * Clip rectangle and split flag from the last clip call, read by x and z.
     */
    private double left, right, near, far;
    private boolean diagonal;

    public BloodWaterSupport(int capacity) {
        if (capacity < 1 || capacity > 66561) {
            throw new IllegalArgumentException("Invalid water support capacity");
        }
        entries = new Entry[capacity];
    }

    public boolean prepare(BloodGeometryLiquid geometry, int slot, long identity, double previousXValue, double previousZValue,
            double previousHalfValue, double currentXValue, double currentZValue, double currentHalfValue, boolean blurAvailable,
            float yaw) {
        // Cleared first so a rejected call leaves no stale entry behind for clip.
        prepared = null;
        if (currentHalfValue <= 0.0 || !Double.isFinite(currentHalfValue)
                || !Double.isFinite(currentXValue) || !Double.isFinite(currentZValue)
                || !Float.isFinite(yaw)
                || geometry.count(slot) == 0) {
            return false;
        }
        // Half-width along X or Z of a square of half size 1 rotated by yaw; yaw 0 gives 1, yaw
        // π/4 gives about 1.414.
        double extent = Math.abs(Math.cos(yaw)) + Math.abs(Math.sin(yaw));
        double previousExtent = previousHalfValue * extent;
        double currentExtent = currentHalfValue * extent;
        // Blur uses the previous position only when it is valid and the geometry covers the whole
        // box swept from previous to current.
        boolean polygonBlur = blurAvailable && previousHalfValue > 0.0 && Double.isFinite(previousHalfValue)
                && Double.isFinite(previousXValue) && Double.isFinite(previousZValue)
                && geometry.covers(slot, Math.min(previousXValue - previousExtent, currentXValue - currentExtent),
                Math.max(previousXValue + previousExtent, currentXValue + currentExtent),
                Math.min(previousZValue - previousExtent, currentZValue - currentExtent),
                Math.max(previousZValue + previousExtent, currentZValue + currentExtent));
        // Without blur the swept box shrinks to the current footprint alone.
        previousX = polygonBlur ? previousXValue : currentXValue;
        previousZ = polygonBlur ? previousZValue : currentZValue;
        previousHalf = polygonBlur ? previousHalfValue : currentHalfValue;
        currentX = currentXValue;
        currentZ = currentZValue;
        currentHalf = currentHalfValue;
        // Recomputed because previousHalf may now hold the current half size.
        previousExtent = previousHalf * extent;
        double minimumX = Math.min(previousX - previousExtent, currentX - currentExtent);
        double maximumX = Math.max(previousX + previousExtent, currentX + currentExtent);
        double minimumZ = Math.min(previousZ - previousExtent, currentZ - currentExtent);
        double maximumZ = Math.max(previousZ + previousExtent, currentZ + currentExtent);
        Entry entry = entries[slot];
        if (entry == null) {
            entries[slot] = entry = new Entry();
        }
        population = Math.max(population, slot + 1);
        // A new occupant identity, or an entry never given a revision, forces a full refresh.
        boolean refreshed = entry.identity != identity || entry.revision == 0;
        boolean support = refreshed;
        // The patch copy is compared only on refresh or when the geometry reports a new revision
        // for the slot.
        if (support || entry.geometryRevision != geometry.revision(slot)) {
            support |= !sameSupport(entry, geometry, slot, refreshed);
            entry.geometryRevision = geometry.revision(slot);
        }
        // The stored box only grows while the occupant stays the same. A min X of 1.3 becomes 1.0
        // and a max X of 2.1 becomes 2.25.
        if (refreshed || minimumX < entry.minX || maximumX > entry.maxX
                || minimumZ < entry.minZ || maximumZ > entry.maxZ) {
            entry.minX = quantizedMinimum(minimumX);
            entry.maxX = quantizedMaximum(maximumX);
            entry.minZ = quantizedMinimum(minimumZ);
            entry.maxZ = quantizedMaximum(maximumZ);
            support = true;
        }
        entry.identity = identity;
        if (support) {
            entry.revision = ++sequence;
        }
        prepared = entry;
        return true;
    }

    /**
     * Copies every patch of the slot into entry.values and reports whether the count and all
     * values matched the copy held before.
     */
    private boolean sameSupport(Entry entry, BloodGeometryLiquid geometry, int slot, boolean refreshed) {
        int count = geometry.count(slot);
        int valueCount = count * PATCH_VALUES;
        boolean same = entry.count == count && entry.values != null;
        int previous = entry.values == null ? 0 : entry.values.length;
        // Grows when too small, but shrinks only on refresh or when over four times the need. With
        // 22 values needed, an array of 66 is kept unless refreshed, and one of 110 is replaced.
        if (previous < valueCount || previous > valueCount && (refreshed || previous > valueCount * 4)) {
            entry.values = new double[valueCount];
            supportBytes += (valueCount - previous) * 8L;
            same = false;
        }
        for (int patch = 0; patch < count; patch++) {
            int offset = patch * PATCH_VALUES;
            same &= retain(entry.values, offset, geometry.minX(slot, patch));
            same &= retain(entry.values, offset + 1, geometry.maxX(slot, patch));
            same &= retain(entry.values, offset + 2, geometry.minZ(slot, patch));
            same &= retain(entry.values, offset + 3, geometry.maxZ(slot, patch));
            same &= retain(entry.values, offset + 4, geometry.cellMinX(slot, patch));
            same &= retain(entry.values, offset + 5, geometry.cellMinZ(slot, patch));
            same &= retain(entry.values, offset + 6, geometry.h00(slot, patch));
            same &= retain(entry.values, offset + 7, geometry.h01(slot, patch));
            same &= retain(entry.values, offset + 8, geometry.h11(slot, patch));
            same &= retain(entry.values, offset + 9, geometry.h10(slot, patch));
            // Encodes the split: 0 for flat, 2 for the alternate diagonal, 1 otherwise.
            same &= retain(entry.values, offset + 10, geometry.flat(slot, patch) ? 0.0 :
                    geometry.alternateDiagonal(slot, patch) ? 2.0 : 1.0);
        }
        entry.count = count;
        return same;
    }

    /**
     * The comparison uses ==, so a NaN value always counts as changed.
     */
    private static boolean retain(double[] values, int offset, double value) {
        boolean same = values[offset] == value;
        values[offset] = value;
        return same;
    }

    /**
     * 1.3 gives (1.3 − 0.125) × 4 = 4.7, floored to 4, then divided by 4 to give 1.0.
     */
    private static double quantizedMinimum(double value) {
        return Math.floor((value - MARGIN) * GRID) / GRID;
    }

    /**
     * 2.1 gives (2.1 + 0.125) × 4 = 8.9, ceiled to 9, then divided by 4 to give 2.25.
     */
    private static double quantizedMaximum(double value) {
        return Math.ceil((value + MARGIN) * GRID) / GRID;
    }

    /**
     * Two triangles when the patch is not flat and h00 + h11 − h01 − h10 exceeds 1e-6 in size.
     * Corner heights 0, 0, 0 and 1 for h11 give 1, so the patch has 2 parts.
     */
    public int parts(BloodGeometryLiquid geometry, int slot, int patch) {
        return !geometry.flat(slot, patch)
                && Math.abs(geometry.h00(slot, patch) + geometry.h11(slot, patch)
                - geometry.h01(slot, patch) - geometry.h10(slot, patch)) > 1e-06 ? 2 : 1;
    }

    /**
     * Returns the vertex count: 0 when nothing is prepared or the overlap is empty, and 4 for an
     * unsplit patch. For a split patch it returns what the polygon clipper yields for part 0 or
     * the other triangle.
     */
    public int clip(BloodGeometryLiquid geometry, int slot, int patch, int part) {
        if (prepared == null) return 0;
        left = Math.max(prepared.minX, geometry.minX(slot, patch));
        right = Math.min(prepared.maxX, geometry.maxX(slot, patch));
        near = Math.max(prepared.minZ, geometry.minZ(slot, patch));
        far = Math.min(prepared.maxZ, geometry.maxZ(slot, patch));
        if (!(left < right && near < far)) return 0;
        diagonal = parts(geometry, slot, patch) == 2;
        return diagonal ? polygon.clip(left, right, near, far, geometry.diagonalOffset(slot, patch), part == 0,
                geometry.alternateDiagonal(slot, patch)) : 4;
    }

    /**
     * Vertices of an unsplit patch run (left, near), (left, far), (right, far), (right, near).
     */
    public double x(int vertex) {
        return diagonal ? polygon.x(vertex) : vertex < 2 ? left : right;
    }

    public double z(int vertex) {
        return diagonal ? polygon.z(vertex) : vertex == 0 || vertex == 3 ? near : far;
    }

    public long revision() { return prepared == null ? 0 : prepared.revision; }
    public double previousX() { return previousX; }
    public double previousZ() { return previousZ; }
    public double previousHalf() { return previousHalf; }
    public double currentX() { return currentX; }
    public double currentZ() { return currentZ; }
    public double currentHalf() { return currentHalf; }

    /**
     * Drops entries at or past activeCount and subtracts their arrays from supportBytes; prepared
     * is reset because it may be one of them.
     */
    public void retainPopulation(int activeCount) {
        if (activeCount < 0 || activeCount > entries.length) {
            throw new IllegalArgumentException("Invalid water support population");
        }
        if (activeCount < population) {
            prepared = null;
            for (int index = activeCount; index < population; index++) {
                Entry entry = entries[index];
                if (entry != null) {
                    supportBytes -= entry.values.length * 8L;
                    entries[index] = null;
                }
            }
        }
        population = activeCount;
    }

    /**
     * Adds the clipper's own arrays to the patch copies.
     */
    public long heapBytes() { return polygon.heapBytes() + supportBytes; }

    /**
     * sequence is kept, so revisions issued after clear stay distinct from earlier ones.
     */
    public void clear() {
        Arrays.fill(entries, null);
        prepared = null;
        supportBytes = 0;
        population = 0;
    }

    /**
     * Per-slot cache holding the occupant identity, last compared geometry revision, issued
     * revision, patch count, quantized box and patch value copy.
     */
    private static final class Entry {
        private long identity, geometryRevision, revision;
        private int count;
        private double minX, maxX, minZ, maxZ;
        private double[] values;
    }
}
