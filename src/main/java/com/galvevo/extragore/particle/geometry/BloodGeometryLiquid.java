/*
 * Stores, for each particle slot, a footprint of rectangular liquid-surface patches and answers
 * height queries over them. All patches live in shared parallel arrays. Each tick starts with
 * beginTick. After that, each slot is either rebuilt with beginParticle, then addFlat or addCell
 * calls, then endParticle, or, when the tick preserved the last buffers, copied forward by retain.
 * Only one slot may be open between beginParticle and endParticle at a time. Patch coordinates are
 * stored as float offsets from a per-slot origin, and every reader adds that origin back.
 */
package com.galvevo.extragore.particle.geometry;

import java.util.Arrays;

public final class BloodGeometryLiquid {
    private static final float TOP_INSET = 0.001F;
    /**
     * Tolerance for calling two corner heights level in usesAlternate.
     */
    private static final float ALIGNED_EPSILON = 0.011F;
    public static final int MAX_SIDE = 64;
    public static final int MAX_CELLS = 64 * 64;
    /**
     * Each patch takes ten consecutive floats in values, at the field offsets below, so entry n
     * starts at n * STRIDE.
     */
    private static final int STRIDE = 10;
    private static final int MIN_X = 0;
    private static final int MAX_X = 1;
    private static final int MIN_Z = 2;
    private static final int MAX_Z = 3;
    private static final int CELL_X = 4;
    private static final int CELL_Z = 5;
    private static final int H00 = 6;
    private static final int H01 = 7;
    private static final int H11 = 8;
    private static final int H10 = 9;
    /**
     * offsets[i] is the first entry of slot i in values and kinds, and counts[i] is how many
     * consecutive entries it owns; the previous arrays hold the same data for the last preserved
     * tick.
     */
    private int[] offsets;
    private int[] counts;
    private int[] previousOffsets;
    private int[] previousCounts;
    private long[] revisions;
    private long[] previousRevisions;
    /**
     * Never reset, not even by clear(), so each beginParticle gets a revision larger than any
     * before it; revision 0 marks a slot with no footprint.
     */
    private long sequence;
    private final double[] originX;
    private final double[] originY;
    private final double[] originZ;
    private final double[] centerX;
    private final double[] centerZ;
    private final double[] halfSize;
    private final double[] supportMinX;
    private final double[] supportMaxX;
    private final double[] supportMinZ;
    private final double[] supportMaxZ;
    private final int initialCapacity;
    private final int maxEntries;
    private float[] values;
    private float[] previousValues;
    // Patch kind per entry: 0 = flat, 1 = cell, 2 = cell with alternate diagonal
    private byte[] kinds;
    private byte[] previousKinds;
    /**
     * used counts the entries written this tick; current is the slot between beginParticle and
     * endParticle, or -1 when none is open.
     */
    private int used;
    private int current = -1;

    public BloodGeometryLiquid(int capacity) {
        // The per-slot arrays are sized exactly to capacity, so every index must be below it; the
        // patch buffers start with room for at least 64 entries.
        if (capacity < 1 || capacity > 66561) throw new IllegalArgumentException("Invalid liquid capacity");
        offsets = new int[capacity];
        counts = new int[capacity];
        revisions = new long[capacity];
        originX = new double[capacity];
        originY = new double[capacity];
        originZ = new double[capacity];
        centerX = new double[capacity];
        centerZ = new double[capacity];
        halfSize = new double[capacity];
        supportMinX = new double[capacity];
        supportMaxX = new double[capacity];
        supportMinZ = new double[capacity];
        supportMaxZ = new double[capacity];
        initialCapacity = Math.max(64, capacity);
        // The cap of 214748363 keeps maxEntries * STRIDE = 2147483630 within an int array length;
        // capacity 100 gives 409600.
        maxEntries = (int)Math.min(capacity * (long)MAX_CELLS, 214748363L);
        values = new float[initialCapacity * STRIDE];
        kinds = new byte[initialCapacity];
    }

    public void beginTick() {
        beginTick(false);
    }

    /**
     * With preserve, the current and previous buffers are swapped so last tick's patches stay
     * readable for retain. Without it, the previous counts are zeroed so retain and covers ignore
     * old data, but the previous arrays stay allocated.
     */
    public void beginTick(boolean preserve) {
        if (preserve) {
            if (previousValues == null) {
                previousValues = new float[initialCapacity * STRIDE];
                previousKinds = new byte[initialCapacity];
                // The previous patch buffers start at initialCapacity; ensureCapacity grows them
                // once they become current.
                previousOffsets = new int[offsets.length];
                previousCounts = new int[counts.length];
                previousRevisions = new long[revisions.length];
            }
            float[] values = previousValues;
            previousValues = this.values;
            this.values = values;
            byte[] kinds = previousKinds;
            previousKinds = this.kinds;
            this.kinds = kinds;
            int[] offsets = previousOffsets;
            previousOffsets = this.offsets;
            this.offsets = offsets;
            int[] counts = previousCounts;
            previousCounts = this.counts;
            this.counts = counts;
            long[] revisions = previousRevisions;
            previousRevisions = this.revisions;
            this.revisions = revisions;
        } else if (previousCounts != null) Arrays.fill(previousCounts, 0);
        used = 0;
        current = -1;
        // Offsets are left stale, since a count of 0 means they are never read.
        Arrays.fill(counts, 0);
        Arrays.fill(revisions, 0L);
    }

    /**
     * Returns true at once if the slot already has patches this tick. Otherwise it appends the
     * slot's block from last tick to the current buffers and keeps its revision, so consumers see
     * it unchanged. Returns false when there is nothing to carry over.
     */
    public boolean retain(int index) {
        if (current >= 0) throw new IllegalStateException("Previous liquid footprint is unfinished");
        if (counts[index] > 0) return true;
        if (previousCounts == null || previousCounts[index] == 0) return false;
        int count = previousCounts[index];
        // Written as a subtraction so that used + count cannot overflow an int.
        if (count > maxEntries - used) throw new IllegalStateException("Liquid footprint exceeds supported spread");
        ensureCapacity(used + count);
        System.arraycopy(previousValues, previousOffsets[index] * STRIDE, values, used * STRIDE, count * STRIDE);
        System.arraycopy(previousKinds, previousOffsets[index], kinds, used, count);
        offsets[index] = used;
        counts[index] = count;
        revisions[index] = previousRevisions[index];
        used += count;
        return true;
    }

    public void beginParticle(int index, double x, double baseY, double z) {
        beginParticle(index, x, baseY, z, Double.NaN);
    }

    /**
     * The four-argument overload passes NaN, which makes the support bounds NaN, so covers stays
     * false for the slot until supportBounds sets real values.
     */
    public void beginParticle(int index, double x, double baseY, double z, double half) {
        if (current >= 0) throw new IllegalStateException("Previous liquid footprint is unfinished");
        current = index;
        revisions[index] = ++sequence;
        offsets[index] = used;
        counts[index] = 0;
        // Zeroed so that covers and retain never fall back to last tick's patches for a slot being
        // rebuilt now.
        if (previousCounts != null) previousCounts[index] = 0;
        originX[index] = Math.floor(x);
        originY[index] = baseY;
        originZ[index] = Math.floor(z);
        centerX[index] = x;
        centerZ[index] = z;
        halfSize[index] = half;
        supportBounds(index, x - half, x + half, z - half, z + half);
    }

    public void supportBounds(int index, double minX, double maxX, double minZ, double maxZ) {
        supportMinX[index] = minX;
        supportMaxX[index] = maxX;
        supportMinZ[index] = minZ;
        supportMaxZ[index] = maxZ;
    }

    /**
     * True when the slot has patches in either buffer and the query rectangle lies inside its
     * support bounds, edges included: support 0..2 with query 0..2 passes, while query 0..2.1
     * fails.
     */
    public boolean covers(int index, double minX, double maxX, double minZ, double maxZ) {
        return (counts[index] > 0 || previousCounts != null && previousCounts[index] > 0)
                && minX >= supportMinX[index] && maxX <= supportMaxX[index]
                && minZ >= supportMinZ[index] && maxZ <= supportMaxZ[index];
    }

    public void addFlat(int index, double minX, double maxX, double minZ, double maxZ, double height) {
        // A flat patch uses minX and minZ as its cell corner and repeats one height four times, so
        // heightAt can return h00 directly.
        add(index, true, false, minX, minZ, minX, maxX, minZ, maxZ, height, height, height, height);
    }

    public void addCell(int index, double cellMinX, double cellMinZ, double minX, double maxX,
            double minZ, double maxZ, double h00, double h01, double h11, double h10) {
        addCell(index, cellMinX, cellMinZ, minX, maxX, minZ, maxZ, h00, h01, h11, h10, false);
    }

    public void addCell(int index, double cellMinX, double cellMinZ, double minX, double maxX,
            double minZ, double maxZ, double h00, double h01, double h11, double h10, boolean alternateDiagonal) {
        add(index, false, alternateDiagonal, cellMinX, cellMinZ, minX, maxX, minZ, maxZ, h00, h01, h11, h10);
    }

    private void add(int index, boolean flat, boolean alternateDiagonal, double cellMinX, double cellMinZ, double minX, double maxX,
            double minZ, double maxZ, double h00, double h01, double h11, double h10) {
        if (current != index) throw new IllegalStateException("Liquid footprint was not begun");
        // Empty or inverted rectangles are dropped without being counted.
        if (maxX <= minX || maxZ <= minZ) return;
        // Caps each slot at MAX_CELLS patches and the whole tick at maxEntries, checked before any
        // growth.
        if (counts[index] >= MAX_CELLS || used >= maxEntries) throw new IllegalStateException("Liquid footprint exceeds supported spread");
        ensureCapacity(used + 1);
        int p = used * STRIDE;
        // Subtracting the origin in double before the cast keeps float precision at large world
        // coordinates.
        values[p+MIN_X] = (float)(minX - originX[index]);
        values[p+MAX_X] = (float)(maxX - originX[index]);
        values[p+MIN_Z] = (float)(minZ - originZ[index]);
        values[p+MAX_Z] = (float)(maxZ - originZ[index]);
        values[p+CELL_X] = (float)(cellMinX - originX[index]);
        values[p+CELL_Z] = (float)(cellMinZ - originZ[index]);
        values[p+H00] = (float)(h00 - originY[index]);
        values[p+H01] = (float)(h01 - originY[index]);
        values[p+H11] = (float)(h11 - originY[index]);
        values[p+H10] = (float)(h10 - originY[index]);
        kinds[used++] = (byte)(flat ? 0 : alternateDiagonal ? 2 : 1);
        counts[index]++;
    }

    /**
     * Doubles the buffers, capped at maxEntries: at length 64 a need of 65 grows them to 128.
     * Callers check that required never exceeds maxEntries, so the cap never falls below it. Only
     * the current buffers grow.
     */
    private void ensureCapacity(int required) {
        if (required <= kinds.length) return;
        int next = (int)Math.min(maxEntries, Math.max(required, kinds.length * 2L));
        values = Arrays.copyOf(values, next * STRIDE);
        kinds = Arrays.copyOf(kinds, next);
    }

    /**
     * Closes the open slot; its patches stay, but further add calls for it throw.
     */
    public void endParticle(int index) {
        if (current != index) throw new IllegalStateException("Mismatched liquid footprint");
        current = -1;
    }

    public double centerX(int index) {
        return centerX[index];
    }

    public double centerZ(int index) {
        return centerZ[index];
    }

    public double halfSize(int index) {
        return halfSize[index];
    }

    public long revision(int index) {
        return revisions[index];
    }

    public int count(int index) {
        return counts[index];
    }

    /**
     * patch counts from 0 within the slot and must stay below count(index); it is not
     * range-checked here.
     */
    public boolean flat(int index, int patch) {
        return kinds[offsets[index] + patch] == 0;
    }

    public boolean alternateDiagonal(int index, int patch) {
        return kinds[offsets[index] + patch] == 2;
    }

    /**
     * Reports the size of the current buffers only, not the preserved ones.
     */
    public int allocatedEntries() {
        return kinds.length;
    }

    public int usedEntries() {
        return used;
    }

    public int maxEntries() {
        return maxEntries;
    }

    private double value(int index, int patch, int field) {
        return values[(offsets[index] + patch) * STRIDE + field];
    }

    public double minX(int i, int p) { return originX[i] + value(i, p, MIN_X); }
    public double maxX(int i, int p) { return originX[i] + value(i, p, MAX_X); }
    public double minZ(int i, int p) { return originZ[i] + value(i, p, MIN_Z); }
    public double maxZ(int i, int p) { return originZ[i] + value(i, p, MAX_Z); }
    public double cellMinX(int i, int p) { return originX[i] + value(i, p, CELL_X); }
    public double cellMinZ(int i, int p) { return originZ[i] + value(i, p, CELL_Z); }
    public double h00(int i, int p) { return originY[i] + value(i, p, H00); }
    public double h01(int i, int p) { return originY[i] + value(i, p, H01); }
    public double h11(int i, int p) { return originY[i] + value(i, p, H11); }
    public double h10(int i, int p) { return originY[i] + value(i, p, H10); }
    public double diagonalOffset(int i, int p) {
        return diagonalOffset(cellMinX(i, p), cellMinZ(i, p), alternateDiagonal(i, p));
    }

    /**
     * u and v are the point's position inside the unit cell from cellMinX and cellMinZ, clamped to
     * [0,1], so points outside the cell get edge heights. For example, x 2.5 with cell corner 2
     * gives u 0.5.
     */
    public double heightAt(int i, int p, double x, double z) {
        double a = value(i, p, H00);
        if (flat(i, p)) return originY[i] + a;
        double u = Math.max(0, Math.min(1, x - originX[i] - value(i, p, CELL_X)));
        double v = Math.max(0, Math.min(1, z - originZ[i] - value(i, p, CELL_Z)));
        return originY[i] + height(a, value(i, p, H01), value(i, p, H11), value(i, p, H10), u, v, alternateDiagonal(i, p));
    }

    /**
     * After this, the two slots share one patch range through the same offset; no patch data is
     * duplicated.
     */
    public void copy(int from, int to) {
        offsets[to] = offsets[from];
        counts[to] = counts[from];
        revisions[to] = revisions[from];
        if (previousCounts != null) {
            previousOffsets[to] = previousOffsets[from];
            previousCounts[to] = previousCounts[from];
            previousRevisions[to] = previousRevisions[from];
        }
        originX[to] = originX[from];
        originY[to] = originY[from];
        originZ[to] = originZ[from];
        centerX[to] = centerX[from];
        centerZ[to] = centerZ[from];
        halfSize[to] = halfSize[from];
        supportMinX[to] = supportMinX[from];
        supportMaxX[to] = supportMaxX[from];
        supportMinZ[to] = supportMinZ[from];
        supportMaxZ[to] = supportMaxZ[from];
    }

    /**
     * The slot's patches remain in the buffers but can no longer be reached, and beginTick reuses
     * their space.
     */
    public void clear(int index) {
        counts[index] = 0;
        revisions[index] = 0;
        if (previousCounts != null) previousCounts[index] = 0;
    }

    /**
     * Shrinks the buffers back to their initial size and drops the previous buffers, so the next
     * preserving beginTick allocates them again.
     */
    public void clear() {
        beginTick(false);
        if (kinds.length != initialCapacity) {
            values = new float[initialCapacity * STRIDE];
            kinds = new byte[initialCapacity];
        }
        previousValues = null;
        previousKinds = null;
        previousOffsets = null;
        previousCounts = null;
        previousRevisions = null;
    }

    /**
     * Returns true when the cell should be split along the h10–h01 diagonal. Example: corners
     * 64.5, 64.5, 64.5 and 65 for h00, h01, h11 and h10 give origin 64. The ne corner is then
     * 0.499 above the others, so it lies above both nw and se, and the result is true.
     */
    public static boolean usesAlternate(double h00, double h01, double h11, double h10, boolean alternateRenderer) {
        if (!alternateRenderer
                || !Double.isFinite(h00)
                || !Double.isFinite(h01)
                || !Double.isFinite(h11)
                || !Double.isFinite(h10)) return false;
        // Measuring from the floor of the lowest corner keeps the relative heights small, so the
        // float casts stay precise.
        double origin = Math.floor(Math.min(Math.min(h00, h01), Math.min(h11, h10)));
        float nw = (float)(h00 - origin) - TOP_INSET;
        float sw = (float)(h01 - origin) - TOP_INSET;
        float se = (float)(h11 - origin) - TOP_INSET;
        float ne = (float)(h10 - origin) - TOP_INSET;
        // True if all four corners are level within ALIGNED_EPSILON, or if the ne or sw corner
        // lies strictly above or below both the nw and se corners.
        return aligned(ne, nw) && aligned(nw, se) && aligned(se, sw) && aligned(sw, ne)
                || ne > nw && ne > se || ne < nw && ne < se || sw > nw && sw > se || sw < nw && sw < se;
    }

    private static boolean aligned(float a, float b) {
        return Math.abs(a - b) <= ALIGNED_EPSILON;
    }

    /**
     * Splits the unit cell into two triangles and interpolates on the plane of the one that holds
     * (u, v). The default split runs from h00 to h11, and alternate runs from h10 to h01. Example
     * with default split, h00 0, h10 1, h11 2, u 0.5 and v 0.25: u >= v, so the result is 0 + 0.5
     * * 1 + 0.25 * 1 = 0.75.
     */
    public static double height(double h00, double h01, double h11, double h10, double u, double v, boolean alternate) {
        u = Math.max(0, Math.min(1, u));
        v = Math.max(0, Math.min(1, v));
        if (alternate) {
            return u + v <= 1 ? h00 + u * (h10 - h00) + v * (h01 - h00)
                    : h11 + (1 - u) * (h01 - h11) + (1 - v) * (h10 - h11);
        }
        return u >= v ? h00 + u * (h10 - h00) + v * (h11 - h10)
                : h00 + v * (h01 - h00) + u * (h11 - h01);
    }

    /**
     * Gives x − z, or x + z for alternate, which is constant along the cell's split diagonal. Cell
     * (3,5) gives −2 on its default diagonal from (3,5) to (4,6), and 9 on its alternate diagonal
     * from (4,5) to (3,6).
     */
    public static double diagonalOffset(double cellX, double cellZ, boolean alternate) {
        return alternate ? cellX + cellZ + 1.0 : cellX - cellZ;
    }
}
