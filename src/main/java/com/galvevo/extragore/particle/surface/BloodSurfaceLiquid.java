/*
 * Builds the top-surface geometry of the fluid under one square blood particle by sampling the
 * block grid around it. The public `prepare` and `prepareSupport` methods funnel into one private
 * `prepare`, which sizes the grid and samples each block's fluid into per-cell arrays. If every
 * cell is the same flat level it emits one quad. Otherwise it flood-fills from the anchor's cell
 * through cells whose shared edges meet, then sends sloped cells to `addCell` one by one and
 * merges flat cells of equal height into rectangles for `addFlat`. Every call overwrites the
 * instance's grid state.
 */
package com.galvevo.extragore.particle.surface;

import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;
import com.galvevo.extragore.particle.motion.BloodCollision;

import java.util.Arrays;

public final class BloodSurfaceLiquid {

    /**
     * The grid is capped at 64 blocks per side, so every per-cell array holds 4096 entries and
     * every per-column array holds 64.
     */
    private static final int MAX_SIDE = 64;
    private static final int MAX_CELLS = MAX_SIDE * MAX_SIDE;
    /**
     * Tolerance used for bottom-level matches, for corner matches across shared edges and for the
     * cap on corner heights.
     */
    private static final double EDGE_EPSILON = 1.0E-5;

    /**
     * Scratch record that is cleared and refilled for each sampled block.
     */
    private final BloodCollision.Fluid sample = new BloodCollision.Fluid();
    /**
     * Corner heights per cell, indexed row * columns + column. `sharedEdge` pairs them as
     * x-then-z, so h10 is the corner at x+1, z.
     */
    private final double[] h00 = new double[MAX_CELLS];
    private final double[] h01 = new double[MAX_CELLS];
    private final double[] h11 = new double[MAX_CELLS];
    private final double[] h10 = new double[MAX_CELLS];
    /**
     * `valid` marks cells that match the anchor fluid; `selected` marks cells reached by the flood
     * fill from the anchor.
     */
    private final boolean[] valid = new boolean[MAX_CELLS];
    private final boolean[] selected = new boolean[MAX_CELLS];
    /**
     * Copied from the sample and passed unchanged to `addCell` for sloped cells.
     */
    private final boolean[] alternateDiagonal = new boolean[MAX_CELLS];
    /**
     * Breadth-first work list for `connect`; no cell is queued twice, so 4096 slots always
     * suffice.
     */
    private final int[] queue = new int[MAX_CELLS];
    /**
     * Indexed by a run's starting column; each holds the id of the flat run that begins there in
     * the previous or current row, or -1 if none.
     */
    private final int[] previousRuns = new int[MAX_SIDE];
    private final int[] currentRuns = new int[MAX_SIDE];
    /**
     * Extents of merged flat rectangles in grid cells (end exclusive). Values are at most 64, so
     * `short` holds them.
     */
    private final short[] runStartX = new short[MAX_CELLS];
    private final short[] runEndX = new short[MAX_CELLS];
    private final short[] runStartZ = new short[MAX_CELLS];
    private final short[] runEndZ = new short[MAX_CELLS];
    private final double[] runHeight = new double[MAX_CELLS];

    /**
     * World block coordinates of grid cell 0; together with the dimensions below they are set by
     * each `prepare` call.
     */
    private int firstX;
    private int firstZ;
    private int columns;
    private int rows;
    private int cells;

    /**
     * Returns `padding` only if the box grown by it still spans between 1 and 64 whole blocks on
     * each axis, otherwise 0. For example, minX 0.2, maxX 1.8 and padding 0.5 give ceil(2.3) -
     * floor(-0.3) = 3 - (-1) = 4 blocks, so 0.5 is returned.
     */
    public static float supportPadding(double minX, double maxX, double minZ, double maxZ, float padding) {
        if (padding <= 0.0F || !Float.isFinite(padding)
                || !Double.isFinite(minX) || !Double.isFinite(maxX)
                || !Double.isFinite(minZ) || !Double.isFinite(maxZ)
                || minX >= maxX || minZ >= maxZ) {
            return 0.0F;
        }
        double paddedX = Math.ceil(maxX + padding) - Math.floor(minX - padding);
        double paddedZ = Math.ceil(maxZ + padding) - Math.floor(minZ - padding);
        return paddedX >= 1.0 && paddedX <= MAX_SIDE && paddedZ >= 1.0 && paddedZ <= MAX_SIDE
                ? padding : 0.0F;
    }

    /**
     * Plain mode: the required bounds are the particle's own square, and no support expansion
     * happens.
     */
    public void prepare(BloodCollision collision, BloodCollision.Fluid anchor,
        double centerX, double centerZ, double halfSize, BloodGeometryLiquid output, int sliceIndex) {
        prepare(collision, anchor, centerX, centerZ, halfSize,
            centerX - halfSize, centerX + halfSize, centerZ - halfSize, centerZ + halfSize,
            false, output, sliceIndex);
    }

    /**
     * Support mode: rejects non-finite or empty required bounds by clearing the slice instead of
     * building geometry.
     */
    public void prepareSupport(BloodCollision collision, BloodCollision.Fluid anchor,
        double centerX, double centerZ, double halfSize,
        double requiredMinX, double requiredMaxX, double requiredMinZ, double requiredMaxZ,
        BloodGeometryLiquid output, int sliceIndex) {

        if ((!Double.isFinite(requiredMinX) || !Double.isFinite(requiredMaxX)
                || !Double.isFinite(requiredMinZ) || !Double.isFinite(requiredMaxZ)
                || requiredMinX >= requiredMaxX || requiredMinZ >= requiredMaxZ)) {
            output.clear(sliceIndex);
            return;
        }
        prepare(collision, anchor, centerX, centerZ, halfSize,
            requiredMinX, requiredMaxX, requiredMinZ, requiredMaxZ,
            true, output, sliceIndex);
    }

    private void prepare(BloodCollision collision, BloodCollision.Fluid anchor,
        double centerX, double centerZ, double halfSize,
        double requiredMinX, double requiredMaxX, double requiredMinZ, double requiredMaxZ,
        boolean supportOnly, BloodGeometryLiquid output, int sliceIndex) {

        // A null anchor maps to NONE, which `usable` always rejects.
        byte type = anchor == null ? BloodCollision.Fluid.NONE : anchor.type;
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ) || !Double.isFinite(halfSize)
                || halfSize <= 0.0 || !usable(anchor, type)) {
            output.clear(sliceIndex);
            return;
        }

        double nominalMinX = centerX - halfSize;
        double nominalMaxX = centerX + halfSize;
        double nominalMinZ = centerZ - halfSize;
        double nominalMaxZ = centerZ + halfSize;
        // Floor and ceil snap the square outward to whole blocks. The maxima are longs so that the
        // width check below does its arithmetic in 64 bits.
        int initialMinX = (int) Math.floor(nominalMinX);
        int initialMinZ = (int) Math.floor(nominalMinZ);
        long initialMaxX = (long) Math.ceil(nominalMaxX);
        long initialMaxZ = (long) Math.ceil(nominalMaxZ);
        // The slice is cleared before throwing, so the output never holds a half-built particle.
        if (initialMaxX - initialMinX < 1 || initialMaxZ - initialMinZ < 1
                || initialMaxX - initialMinX > MAX_SIDE || initialMaxZ - initialMinZ > MAX_SIDE) {
            output.clear(sliceIndex);
            throw new IllegalArgumentException("Fluid footprint exceeds the supported width of " + MAX_SIDE + " cells");
        }
        firstX = initialMinX;
        firstZ = initialMinZ;
        long maximumX = initialMaxX;
        long maximumZ = initialMaxZ;
        if (supportOnly) {
            // Each axis is widened to the required bounds independently, and only if that axis
            // then still fits in 64 blocks.
            int expandedMinX = (int) Math.floor(Math.min(nominalMinX, requiredMinX));
            int expandedMinZ = (int) Math.floor(Math.min(nominalMinZ, requiredMinZ));
            long expandedMaxX = (long) Math.ceil(Math.max(nominalMaxX, requiredMaxX));
            long expandedMaxZ = (long) Math.ceil(Math.max(nominalMaxZ, requiredMaxZ));
            if (expandedMaxX - expandedMinX <= MAX_SIDE) {
                firstX = expandedMinX;
                maximumX = expandedMaxX;
            }
            if (expandedMaxZ - expandedMinZ <= MAX_SIDE) {
                firstZ = expandedMinZ;
                maximumZ = expandedMaxZ;
            }

            // Grow the sampled area by one block on each side while it stays within the limit.
            if (maximumX - firstX < MAX_SIDE) firstX--;
            if (maximumX - firstX < MAX_SIDE) maximumX++;
            if (maximumZ - firstZ < MAX_SIDE) firstZ--;
            if (maximumZ - firstZ < MAX_SIDE) maximumZ++;

            // In support mode the emitted bounds become the whole sampled block grid rather than
            // the particle square.
            nominalMinX = firstX;
            nominalMaxX = maximumX;
            nominalMinZ = firstZ;
            nominalMaxZ = maximumZ;
        }
        long sampledColumns = maximumX - firstX;
        long sampledRows = maximumZ - firstZ;
        columns = (int) sampledColumns;
        rows = (int) sampledRows;
        cells = columns * rows;
        // Only the first `cells` entries are reset; the height arrays are written only for valid
        // cells, and only valid cells are read later.
        Arrays.fill(valid, 0, cells, false);
        Arrays.fill(selected, 0, cells, false);
        output.beginParticle(sliceIndex, centerX, anchor.bottomY, centerZ, halfSize);
        output.supportBounds(sliceIndex, nominalMinX, nominalMaxX, nominalMinZ, nominalMaxZ);

        // The cell holding the anchor's minimum corner is where the flood fill starts.
        int anchorColumn = (int) Math.floor(anchor.minX);
        int anchorRow = (int) Math.floor(anchor.minZ);
        int anchorIndex = -1;
        boolean flatCandidate = true;
        // Sampling mid-block at each block centre hits the block whose bottom matches the
        // anchor's.
        double sampleY = anchor.bottomY + 0.5;

        for (int row = 0; row < rows; row++) {
            int blockZ = firstZ + row;
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                int blockX = firstX + column;
                collision.fluidAt(blockX + 0.5, sampleY, blockZ + 0.5, sample.clear());
                boolean sameFluid = usable(sample, anchor.type)
                        && collision.sameFluid(anchor.identity, sample.identity);
                // A cell is rejected unless it is the same usable fluid, its bottom lies within
                // the tolerance of the anchor's, and it spans exactly one block.
                if (!sameFluid || Math.abs(sample.bottomY - anchor.bottomY) > EDGE_EPSILON
                        || sample.minX != blockX || sample.maxX != blockX + 1.0
                        || sample.minZ != blockZ || sample.maxZ != blockZ + 1.0) {
                    flatCandidate = false;
                    continue;
                }

                valid[index] = true;
                h00[index] = sample.h00;
                h01[index] = sample.h01;
                h11[index] = sample.h11;
                h10[index] = sample.h10;
                alternateDiagonal[index] = sample.alternateDiagonal;
                // Any invalid cell, sloped cell or level differing from cell 0 rules out the
                // single-quad shortcut. Cell 0 is checked first, so its height is set whenever
                // this comparison runs.
                if (flatCandidate && (!flat(index) || h00[index] != h00[0])) flatCandidate = false;
                if (blockX == anchorColumn && blockZ == anchorRow) anchorIndex = index;
            }
        }
        // Without a matching anchor cell the particle is ended with no surface.
        if (anchorIndex < 0) {
            output.endParticle(sliceIndex);
            return;
        }
        // The single quad uses the nominal bounds, which can be fractional in plain mode.
        if (flatCandidate) {
            // A complete block footprint at one level is a single flat quad.
            output.addFlat(sliceIndex, nominalMinX, nominalMaxX, nominalMinZ, nominalMaxZ, h00[anchorIndex]);
            output.endParticle(sliceIndex);
            return;
        }

        // Marks in `selected` every valid cell that the anchor's cell reaches through matching
        // edges.
        connect(anchorIndex);
        int previous = 0;
        int[] previousRuns = this.previousRuns;
        int[] currentRuns = this.currentRuns;
        // Row 0 has no previous runs to extend.
        Arrays.fill(previousRuns, 0, columns, -1);
        for (int row = 0; row < rows; row++) {
            Arrays.fill(currentRuns, 0, columns, -1);
            int column = 0;
            while (column < columns) {
                int index = row * columns + column;
                if (!selected[index]) {
                    column++;
                    continue;
                }
                int blockX = firstX + column;
                int blockZ = firstZ + row;
                // A sloped cell is emitted alone, clipped to the nominal bounds, and it breaks any
                // flat run.
                if (!flat(index)) {
                    output.addCell(sliceIndex, blockX, blockZ,
                            Math.max(nominalMinX, blockX), Math.min(nominalMaxX, blockX + 1.0),
                            Math.max(nominalMinZ, blockZ), Math.min(nominalMaxZ, blockZ + 1.0),
                            h00[index], h01[index], h11[index], h10[index], alternateDiagonal[index]);
                    column++;
                    continue;
                }

                // Extends right over selected flat cells with exactly the same height.
                int runMinX = column;
                int runMaxX = column + 1;
                double height = h00[index];
                while (runMaxX < columns) {
                    int nextIndex = row * columns + runMaxX;
                    if (!selected[nextIndex] || !flat(nextIndex) || h00[nextIndex] != height) break;
                    runMaxX++;
                }
                // A run continues the one above only if it starts and ends at the same columns
                // with the same height. For example, columns 2 to 5 at height 63.9 in rows 0 and 1
                // become one 3-by-2 rectangle; if row 1 ended at column 4, a new run would start.
                int run = previousRuns[runMinX];
                if (run < 0 || runEndX[run] != runMaxX || runHeight[run] != height) {
                    run = previous++;
                    runStartX[run] = (short) runMinX;
                    runEndX[run] = (short) runMaxX;
                    runStartZ[run] = (short) row;
                    runHeight[run] = height;
                }
                runEndZ[run] = (short) (row + 1);
                currentRuns[runMinX] = run;
                column = runMaxX;
            }
            // Swapping the buffers lets the next row look up this row's runs without copying.
            int[] swap = previousRuns;
            previousRuns = currentRuns;
            currentRuns = swap;
        }
        // Each rectangle is converted to world coordinates and clipped to the nominal bounds.
        for (int run = 0; run < previous; run++) {
            output.addFlat(sliceIndex,
                    Math.max(nominalMinX, firstX + runStartX[run]), Math.min(nominalMaxX, firstX + runEndX[run]),
                    Math.max(nominalMinZ, firstZ + runStartZ[run]), Math.min(nominalMaxZ, firstZ + runEndZ[run]),
                    runHeight[run]);
        }
        output.endParticle(sliceIndex);
    }

    /**
     * Breadth-first flood fill over the four grid neighbours; it returns the number of selected
     * cells.
     */
    private int connect(int anchorIndex) {
        int tail = 0;
        queue[tail++] = anchorIndex;
        selected[anchorIndex] = true;
        for (int head = 0; head < tail; head++) {
            int index = queue[head];
            int column = index % columns;
            if (column > 0) tail = enqueue(index, index - 1, tail);
            if (column + 1 < columns) tail = enqueue(index, index + 1, tail);
            if (index >= columns) tail = enqueue(index, index - columns, tail);
            if (index + columns < cells) tail = enqueue(index, index + columns, tail);
        }
        return tail;
    }

    /**
     * A neighbour joins only if it is valid, not yet selected and joined without a step.
     */
    private int enqueue(int from, int to, int tail) {
        if (!valid[to] || selected[to] || !sharedEdge(from, to)) return tail;
        selected[to] = true;
        queue[tail++] = to;
        return tail;
    }

    /**
     * Compares the two corner pairs on the common edge. The same-row test separates horizontal
     * moves from vertical ones, and for vertical moves `to > from` means the next row, at z+1.
     */
    private boolean sharedEdge(int from, int to) {
        if (to == from + 1 && from / columns == to / columns) {
            return close(h10[from], h00[to]) && close(h11[from], h01[to]);
        }
        if (to == from - 1 && from / columns == to / columns) {
            return close(h00[from], h10[to]) && close(h01[from], h11[to]);
        }
        if (to > from) {
            return close(h01[from], h00[to]) && close(h11[from], h10[to]);
        }
        return close(h00[from], h01[to]) && close(h10[from], h11[to]);
    }

    /**
     * An exact comparison, so a tiny slope still counts as sloped.
     */
    private boolean flat(int index) {
        return h00[index] == h01[index] && h00[index] == h11[index] && h00[index] == h10[index];
    }

    private static boolean close(double a, double b) {
        return Math.abs(a - b) <= EDGE_EPSILON;
    }

    /**
     * Accepts only exposed water or lava of the wanted type, with finite, non-empty bounds and
     * corner heights within the block.
     */
    private static boolean usable(BloodCollision.Fluid fluid, byte wantedType) {
        if (fluid == null || (wantedType != BloodCollision.Fluid.WATER && wantedType != BloodCollision.Fluid.LAVA)
                || fluid.type != wantedType || !fluid.exposed || !Double.isFinite(fluid.bottomY)
                || !Double.isFinite(fluid.minX) || !Double.isFinite(fluid.maxX)
                || !Double.isFinite(fluid.minZ) || !Double.isFinite(fluid.maxZ)
                || fluid.minX >= fluid.maxX || fluid.minZ >= fluid.maxZ) return false;
        double top = fluid.bottomY + 1.0;
        return validHeight(fluid.h00, fluid.bottomY, top) && validHeight(fluid.h01, fluid.bottomY, top)
                && validHeight(fluid.h11, fluid.bottomY, top) && validHeight(fluid.h10, fluid.bottomY, top);
    }

    /**
     * A height must be strictly above the bottom and at most one block above it, plus the
     * tolerance.
     */
    private static boolean validHeight(double height, double bottomY, double top) {
        return Double.isFinite(height) && height > bottomY && height <= top + EDGE_EPSILON;
    }
}
