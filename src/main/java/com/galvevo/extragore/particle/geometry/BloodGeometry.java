/*
 * Keeps, for each surface index, a list of blood patches and turns them into vertices for drawing.
 * A patch is either an axis-aligned rectangle on one face or a model triangle. Patches are packed
 * in fixed-size blocks from five size-class pools, and coordinates are stored as floats relative
 * to a per-index origin. Each mutation raises a global revision counter and records it on the
 * index, so callers can detect stale caches. The usual order is begin (which sets the origin),
 * then optional source, then add or addTriangle variants. Drawing runs prepareDraw, then per-patch
 * build calls, then reads vertexCount and the x/y/z/u/v accessors.
 */
package com.galvevo.extragore.particle.geometry;

import com.galvevo.extragore.particle.ParticleBlood;

import java.util.Arrays;

public final class BloodGeometry {
    /**
     * Equals the largest pool class capacity (1024). add and addTriangle mark overflow once an
     * index holds this many patches.
     */
    public static final int MAX_PATCHES = 1024;

    /**
     * Rectangle kinds 0..9; add accepts only these. Together with the triangle kinds, each kind
     * fixes which world axis is the plane coordinate and which two axes are T and S.
     */
    public static final byte TOP = 0;
    public static final byte WALL_X = 1;
    public static final byte WALL_Z = 2;
    public static final byte WEST = 3;
    public static final byte EAST = 4;
    public static final byte NORTH = 5;
    public static final byte SOUTH = 6;
    public static final byte CEILING = 7;
    public static final byte WALL_HANG_X = 8;
    public static final byte WALL_HANG_Z = 9;
    /**
     * Triangle kinds are MODEL_TRI_DOWN plus a face 0..5 passed to addTriangle. Kinds 10..19 all
     * count as model triangles.
     */
    public static final byte MODEL_TRI_DOWN = 10;
    public static final byte MODEL_TRI_UP = 11;
    public static final byte MODEL_TRI_NORTH = 12;
    public static final byte MODEL_TRI_SOUTH = 13;
    public static final byte MODEL_TRI_WEST = 14;
    public static final byte MODEL_TRI_EAST = 15;
    /**
     * Hanging triangle kinds exist only for faces 2..5, so MODEL_HANG_NORTH + face - 2 maps face 2
     * to 16 and face 5 to 19.
     */
    public static final byte MODEL_HANG_NORTH = 16;
    public static final byte MODEL_HANG_SOUTH = 17;
    public static final byte MODEL_HANG_WEST = 18;
    public static final byte MODEL_HANG_EAST = 19;

    /**
     * Floats per patch. Rectangles use the named slots PLANE..SIN. Triangles use slots 0..8 for
     * three xyz vertex offsets and slot 9 (TRIANGLE_UV, shared with COS) as a flag: 0 untextured,
     * 1 textured, 2 mapped.
     */
    private static final int STRIDE = 11;
    private static final int TRIANGLE_UV = 9;
    private static final int PLANE = 0;
    private static final int LOW_T = 1;
    private static final int HIGH_T = 2;
    private static final int LOW_S = 3;
    private static final int HIGH_S = 4;
    private static final int SOURCE_X = 5;
    private static final int SOURCE_Z = 6;
    private static final int HALF_X = 7;
    private static final int HALF_Z = 8;
    private static final int COS = 9;
    private static final int SIN = 10;

    /**
     * Patch count per index. It can be 0 while a block is still held, for example after begin.
     */
    private final int[] counts;
    /**
     * Pool index (0..4) holding the index's block, or -1 when it owns no block. Reading a patch of
     * an index with -1 throws ArrayIndexOutOfBoundsException on pools[-1].
     */
    private final int[] classes;
    /**
     * Slot number of the index's block within its pool. Page and position inside the page are
     * derived from it.
     */
    private final int[] slots;
    private final boolean[] overflow;
    /**
     * Per-index value of revision at the index's last change.
     */
    private final long[] revisions;
    private long revision;
    /**
     * Toggling it raises every index's revision. The flag's only other use is the getter.
     */
    private boolean mappedFolds;
    /**
     * Per-index origin subtracted from world coordinates before they are stored as floats.
     */
    private final double[] originX;
    private final double[] originY;
    private final double[] originZ;
    /**
     * Size classes of 8, 32, 128, 512 and 1024 patches per block. ensure picks the smallest that
     * fits.
     */
    private final BlockPool[] pools = {new BlockPool(8), new BlockPool(32),
            new BlockPool(128), new BlockPool(512), new BlockPool(1024)};
    /**
     * Output vertices of the last build call. There are 16 because buildMappedPiece can emit up to
     * 16 points, while quads emit at most 8.
     */
    private final float[] x = new float[16];
    private final float[] y = new float[16];
    private final float[] z = new float[16];
    private final float[] u = new float[16];
    private final float[] v = new float[16];
    /**
     * Lazily allocated ping-pong buffers for buildMappedPiece, each holding 16 points of five
     * components (x, y, z, u, v).
     */
    private double[] mappedFirst, mappedSecond;

    /**
     * Ping-pong buffers for clipping a rectangle against the four sides of the UV square. A convex
     * quad cut by four lines has at most 8 corners.
     */
    private final double[] clipT = new double[8];
    private final double[] clipS = new double[8];
    private final double[] clipU = new double[8];
    private final double[] clipV = new double[8];
    private final double[] workT = new double[8];
    private final double[] workS = new double[8];
    private final double[] workU = new double[8];
    private final double[] workV = new double[8];

    /**
     * State captured by prepareDraw and reused by each buildPreparedQuad and buildMappedPiece
     * call.
     */
    private int drawIndex, drawCount, drawPage, drawBase;
    private BlockPool drawPool;
    private double drawHalf, drawBottom, drawTop, drawRotation, drawOffset;
    private double drawOx, drawOy, drawOz, drawCos, drawSin;
    /**
     * drawTrig records whether drawCos/drawSin were already computed from drawRotation for the
     * prepared index.
     */
    private boolean drawFlip, drawTrig;

    /**
     * sourceIndex is the index the active stamp applies to, with -1 meaning none. activeX/activeZ
     * are stored relative to that index's origin.
     */
    private int vertices, sourceIndex = -1, activeStamp, activeSprite;
    private float activeX, activeZ, activeHalfX, activeHalfZ;
    private float activeCos = 1.0f, activeSin;
    /**
     * Working interval for clipRange, narrowed in place across its calls.
     */
    private double rangeLow, rangeHigh;

    /**
     * Accepts capacities from 1 to 66561 surface indices. All per-index arrays are sized to it.
     */
    public BloodGeometry(int capacity) {
        if (capacity < 1 || capacity > 65 * 1024 + 1) {
            throw new IllegalArgumentException("Invalid surface capacity");
        }
        counts = new int[capacity];
        classes = new int[capacity];
        slots = new int[capacity];
        // -1 marks every index as owning no block yet.
        Arrays.fill(classes, -1);
        overflow = new boolean[capacity];
        revisions = new long[capacity];
        originX = new double[capacity];
        originY = new double[capacity];
        originZ = new double[capacity];
    }

    /**
     * Does nothing when the flag is unchanged. Otherwise it gives every index the same new
     * revision, so any cache keyed on revisions rebuilds everything.
     */
    public void mappedFolds(boolean mappedFolds) {
        if (this.mappedFolds == mappedFolds) {
            return;
        }
        this.mappedFolds = mappedFolds;
        Arrays.fill(revisions, ++revision);
    }

    public boolean mappedFolds() {
        return mappedFolds;
    }

    public long revision() {
        return revision;
    }

    /**
     * Compare with a previously saved value: a different number means the index changed since
     * then.
     */
    public long revision(int index) {
        return revisions[index];
    }

    private void changed(int index) {
        revisions[index] = ++revision;
    }

    /**
     * Zeroes the count but keeps the index's block, so later adds reuse it without reallocating.
     * It also resets the active stamp to none, so source must be called after begin for stamped
     * adds.
     */
    public void begin(int index, double originX, double originY, double originZ) {
        changed(index);
        counts[index] = 0;
        overflow[index] = false;
        this.originX[index] = originX;
        this.originY[index] = originY;
        this.originZ[index] = originZ;
        sourceIndex = index;
        activeStamp = 0;
        activeSprite = 0;
        activeX = activeZ = activeHalfX = activeHalfZ = 0.0f;
        activeCos = 1.0f;
        activeSin = 0.0f;
    }

    /**
     * Drops the active stamp if it belonged to this index.
     */
    public void clear(int index) {
        if (sourceIndex == index) {
            sourceIndex = -1;
        }
        // Already empty: returns without raising the revision, so repeated clears do not
        // invalidate caches.
        if (classes[index] < 0 && counts[index] == 0 && !overflow[index]) {
            return;
        }
        changed(index);
        if (classes[index] >= 0) {
            // Returns the block to its pool's free list for reuse by any index.
            pools[classes[index]].release(slots[index]);
        }
        classes[index] = -1;
        counts[index] = 0;
        overflow[index] = false;
    }

    /**
     * Gives all indices one new revision and empties every pool, freeing their pages, unlike
     * clear(index), which only returns a block to the free list.
     */
    public void clear() {
        Arrays.fill(revisions, ++revision);
        Arrays.fill(counts, 0);
        Arrays.fill(classes, -1);
        Arrays.fill(overflow, false);
        for (BlockPool pool : pools) {
            pool.clear();
        }
        sourceIndex = -1;
    }

    public int count(int index) {
        return counts[index];
    }

    public boolean overflowed(int index) {
        return overflow[index];
    }

    /**
     * Raises the revision only on the false-to-true transition.
     */
    public void markOverflow(int index) {
        if (!overflow[index]) {
            changed(index);
        }
        overflow[index] = true;
    }

    /**
     * Counts patch entries in all allocated pages, free blocks included. For example, an 8-patch
     * pool with one page contributes 1 × 32 × 8 = 256.
     */
    public int allocatedEntries() {
        int total = 0;
        for (BlockPool pool : pools) {
            total += pool.pages * BlockPool.BLOCKS_PER_PAGE * pool.capacity;
        }
        return total;
    }

    /**
     * Counts patch entries that have a UV page (six floats per patch) across all pools.
     */
    public int allocatedUvEntries() {
        int total = 0;
        for (BlockPool pool : pools) {
            if (pool.textureCoordinates == null) {
                continue;
            }
            for (float[] values : pool.textureCoordinates) {
                if (values != null) {
                    total += values.length / 6;
                }
            }
        }
        return total;
    }

    public int liveBlocks() {
        int total = 0;
        for (BlockPool pool : pools) {
            total += pool.live;
        }
        return total;
    }

    /**
     * Requires the index to own a block and patch < count(index).
     */
    public byte kind(int index, int patch) {
        return pool(index).kinds[page(index)][entry(index, patch)];
    }

    /**
     * Flag value 2 in the TRIANGLE_UV slot marks triangles added by addMappedTriangle.
     */
    public boolean mapped(int index, int patch) {
        return isModelTriangle(kind(index, patch)) && value(index, patch, TRIANGLE_UV) == 2.0f;
    }

    /**
     * value selects one of the seven floats stored by addMappedTriangle.
     */
    public float mapParameter(int index, int patch, int value) {
        if (value < 0 || value >= 7 || !mapped(index, patch)) {
            throw new IllegalArgumentException("Invalid mapped surface parameter");
        }
        return pool(index).maps[page(index)][entry(index, patch) * 7 + value];
    }

    /**
     * Masked with 255 because ids up to 255 are stored in a signed byte.
     */
    public int sourceStamp(int index, int patch) {
        return pool(index).stamps[page(index)][entry(index, patch)] & 255;
    }

    public int spriteOffset(int index, int patch) {
        return pool(index).sprites[page(index)][entry(index, patch)] & 255;
    }

    private BlockPool pool(int index) {
        return pools[classes[index]];
    }

    /**
     * Blocks are laid out 32 per page. For example, slot 37 lies on page 1.
     */
    private int page(int index) {
        return slots[index] / BlockPool.BLOCKS_PER_PAGE;
    }

    /**
     * The block's start inside its page plus the patch number. For example, slot 37 in the 8-patch
     * pool gives entry 5 × 8 + patch = 40 + patch.
     */
    private int entry(int index, int patch) {
        return slots[index] % BlockPool.BLOCKS_PER_PAGE * pool(index).capacity + patch;
    }

    private float value(int index, int patch, int value) {
        return pool(index).values[page(index)][entry(index, patch) * STRIDE + value];
    }

    /**
     * Hanging model kinds (16..19) also pass, because the range runs from 10 to 19.
     */
    public static boolean isModelTriangle(byte kind) {
        return kind >= MODEL_TRI_DOWN && kind <= MODEL_HANG_EAST;
    }

    public static boolean isModelHanging(byte kind) {
        return kind >= MODEL_HANG_NORTH && kind <= MODEL_HANG_EAST;
    }

    public static boolean isModel(byte kind) {
        return isModelTriangle(kind);
    }

    /**
     * Maps both triangle families back to the 0..5 face given when adding. For example,
     * MODEL_HANG_WEST (18) and MODEL_TRI_WEST (14) both give 4. Non-model kinds give -1.
     */
    public static int modelFace(byte kind) {
        if (isModelHanging(kind)) {
            // hanging kinds cover faces 2..5
            return kind - MODEL_HANG_NORTH + 2;
        }
        if (!isModelTriangle(kind)) {
            return -1;
        }
        return kind - MODEL_TRI_DOWN;
    }

    /**
     * Kinds whose plane coordinate is X, with T running along Z and S along Y.
     */
    private static boolean xFace(byte kind) {
        return kind == WALL_X || kind == WALL_HANG_X || kind == WEST || kind == EAST
                || kind == MODEL_TRI_WEST || kind == MODEL_TRI_EAST
                || kind == MODEL_HANG_WEST || kind == MODEL_HANG_EAST;
    }

    /**
     * Only the two rectangle hanging kinds. Hanging model triangles are not included.
     */
    private static boolean hanging(byte kind) {
        return kind == WALL_HANG_X || kind == WALL_HANG_Z;
    }

    /**
     * Kinds whose plane coordinate is Y, with T along X and S along Z. All other kinds have S
     * along Y.
     */
    private static boolean horizontal(byte kind) {
        return kind == TOP || kind == CEILING
                || kind == MODEL_TRI_DOWN || kind == MODEL_TRI_UP;
    }

    /**
     * Origin component matching the plane axis: Y for horizontal kinds, X for x-faces, Z
     * otherwise.
     */
    private double planeOrigin(int index, byte kind) {
        return horizontal(kind) ? originY[index] : xFace(kind) ? originX[index] : originZ[index];
    }

    private double tangentOrigin(int index, byte kind) {
        return xFace(kind) ? originZ[index] : originX[index];
    }

    private double secondOrigin(int index, byte kind) {
        return horizontal(kind) ? originZ[index] : originY[index];
    }

    /**
     * For triangles, the plane is the mean of the three vertices' coordinate on the plane axis.
     * The offsets axis, axis+3 and axis+6 pick that coordinate from vertices 0, 1 and 2.
     */
    public double plane(int index, int patch) {
        byte kind = kind(index, patch);
        int axis = horizontal(kind) ? 1 : xFace(kind) ? 0 : 2;
        return planeOrigin(index, kind)
                + (isModelTriangle(kind)
                ? (value(index, patch, axis) + value(index, patch, axis + 3)
                + value(index, patch, axis + 6)) / 3.0
                : value(index, patch, PLANE));
    }

    /**
     * For triangles, T bounds come from the vertices' Z coordinates on x-faces and X otherwise.
     * For rectangles they are the stored T range.
     */
    public double minT(int index, int patch) {
        byte kind = kind(index, patch);
        return tangentOrigin(index, kind) + (isModelTriangle(kind)
                ? triangleBound(index, patch, xFace(kind) ? 2 : 0, false)
                : value(index, patch, LOW_T));
    }

    public double maxT(int index, int patch) {
        byte kind = kind(index, patch);
        return tangentOrigin(index, kind) + (isModelTriangle(kind)
                ? triangleBound(index, patch, xFace(kind) ? 2 : 0, true)
                : value(index, patch, HIGH_T));
    }

    /**
     * For triangles, S bounds come from the vertices' Z coordinates on horizontal kinds and Y
     * otherwise.
     */
    public double minS(int index, int patch) {
        byte kind = kind(index, patch);
        return secondOrigin(index, kind) + (isModelTriangle(kind)
                ? triangleBound(index, patch, horizontal(kind) ? 2 : 1, false)
                : value(index, patch, LOW_S));
    }

    public double maxS(int index, int patch) {
        byte kind = kind(index, patch);
        return secondOrigin(index, kind) + (isModelTriangle(kind)
                ? triangleBound(index, patch, horizontal(kind) ? 2 : 1, true)
                : value(index, patch, HIGH_S));
    }

    /**
     * offset picks a coordinate (0 X, 1 Y, 2 Z). Stepping by 3 reads it from each of the three
     * vertices.
     */
    private double triangleBound(int index, int patch, int offset, boolean maximum) {
        double a = value(index, patch, offset);
        double b = value(index, patch, offset + 3);
        double c = value(index, patch, offset + 6);
        return maximum ? Math.max(a, Math.max(b, c)) : Math.min(a, Math.min(b, c));
    }

    /**
     * Returns a world coordinate by adding the index origin back to the stored float offset.
     */
    public double triangleCoordinate(int index, int patch, int vertex, int axis) {
        if (!isModelTriangle(kind(index, patch)) || vertex < 0 || vertex > 2
                || axis < 0 || axis > 2) {
            throw new IllegalArgumentException("Invalid model triangle coordinate");
        }
        return (axis == 0 ? originX[index] : axis == 1 ? originY[index] : originZ[index])
                + value(index, patch, vertex * 3 + axis);
    }

    /**
     * Adds an untextured triangle whose kind is MODEL_TRI_DOWN + face. Returns false, adding
     * nothing, for a bad face, a non-finite coordinate, a degenerate triangle, or a full index.
     */
    public boolean addTriangle(int index, int face, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2, double y2, double z2) {
        if (face < 0 || face > 5 || !Double.isFinite(x0) || !Double.isFinite(y0)
                || !Double.isFinite(z0) || !Double.isFinite(x1) || !Double.isFinite(y1)
                || !Double.isFinite(z1) || !Double.isFinite(x2) || !Double.isFinite(y2)
                || !Double.isFinite(z2)) {
            return false;
        }
        double ax = x1 - x0, ay = y1 - y0, az = z1 - z0;
        double bx = x2 - x0, by = y2 - y0, bz = z2 - z0;
        // Cross product of two edges, whose length is twice the triangle's area.
        double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        // A squared normal of at most 1e-20 means an area of about 5e-11 or less, which is
        // rejected. The negated comparison also rejects NaN, which can arise when huge finite
        // inputs overflow the products to infinity.
        if (!(nx * nx + ny * ny + nz * nz > 1.0e-20)) {
            return false;
        }
        int count = counts[index];
        if (count >= MAX_PATCHES) {
            markOverflow(index);
            return false;
        }
        // Must run before pool(index) is read, because it may move the block to a larger class.
        ensure(index, count + 1);
        BlockPool pool = pool(index);
        int page = page(index), entry = entry(index, count), offset = entry * STRIDE;
        float[] values = pool.values[page];
        pool.kinds[page][entry] = (byte) (MODEL_TRI_DOWN + face);
        pool.stamps[page][entry] = 0;
        pool.sprites[page][entry] = 0;
        values[offset + 0] = (float) (x0 - originX[index]);
        values[offset + 1] = (float) (y0 - originY[index]);
        values[offset + 2] = (float) (z0 - originZ[index]);
        values[offset + 3] = (float) (x1 - originX[index]);
        values[offset + 4] = (float) (y1 - originY[index]);
        values[offset + 5] = (float) (z1 - originZ[index]);
        values[offset + 6] = (float) (x2 - originX[index]);
        values[offset + 7] = (float) (y2 - originY[index]);
        values[offset + 8] = (float) (z2 - originZ[index]);
        // Flag 0 marks an untextured triangle. The textured variants overwrite it after this call
        // succeeds.
        values[offset + TRIANGLE_UV] = 0.0f;
        values[offset + SIN] = 0.0f;
        counts[index] = count + 1;
        changed(index);
        return true;
    }

    /**
     * Adds through addTriangle, then retags the newly last patch as a hanging kind. Faces 0 and 1
     * are refused before anything is stored.
     */
    public boolean addHangingTriangle(int index, int face, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2, double y2, double z2) {
        if (face < 2 || face > 5
                || !addTriangle(index, face, x0, y0, z0, x1, y1, z1, x2, y2, z2)) {
            return false;
        }
        pool(index).kinds[page(index)][entry(index, counts[index] - 1)] =
                (byte) (MODEL_HANG_NORTH + face - 2);
        return true;
    }

    /**
     * UVs are checked before addTriangle, so a rejected UV leaves the index unchanged. Values
     * within 1e-7 outside [0,1] are accepted and clamped into it.
     */
    public boolean addTexturedTriangle(int index, int face, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2, double y2, double z2,
            double u0, double v0, double u1, double v1, double u2, double v2) {
        if (!validUv(u0) || !validUv(v0) || !validUv(u1) || !validUv(v1)
                || !validUv(u2) || !validUv(v2)) {
            return false;
        }
        if (!addTriangle(index, face, x0, y0, z0, x1, y1, z1, x2, y2, z2)) {
            return false;
        }
        BlockPool pool = pool(index);
        int page = page(index), entry = entry(index, counts[index] - 1);
        // texturePage allocates the page's UV array on first use, sized six floats per patch.
        float[] uv = pool.texturePage(page), values = pool.values[page];
        int offset = entry * 6;
        uv[offset] = clamp(u0);
        uv[offset + 1] = clamp(v0);
        uv[offset + 2] = clamp(u1);
        uv[offset + 3] = clamp(v1);
        uv[offset + 4] = clamp(u2);
        uv[offset + 5] = clamp(v2);
        // Flag 1 makes draw calls use the stored UVs instead of projecting them.
        values[entry * STRIDE + TRIANGLE_UV] = 1.0f;
        return true;
    }

    /**
     * Stores raw UVs (not range-checked or clamped) plus seven parameters that buildMappedPiece
     * uses to remap each of its 16 pieces. Flag 2 marks the triangle as mapped.
     */
    public boolean addMappedTriangle(int index, int face, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2, double y2, double z2,
            double u0, double v0, double u1, double v1, double u2, double v2,
            double[] parameters) {
        // Each value must stay finite once narrowed to float, so doubles beyond float range are
        // rejected as well.
        if (!Float.isFinite((float) u0) || !Float.isFinite((float) v0)
                || !Float.isFinite((float) u1) || !Float.isFinite((float) v1)
                || !Float.isFinite((float) u2) || !Float.isFinite((float) v2)
                || parameters == null || parameters.length != 7) {
            return false;
        }
        for (double value : parameters) {
            if (!Float.isFinite((float) value)) {
                return false;
            }
        }
        // parameters[6] scales the band terms 1/(1 + parameters[6] × band) in buildMappedPiece. A
        // positive value keeps those denominators at 1 or above.
        if ((float) parameters[6] <= 0.0f) {
            return false;
        }
        if (!addTriangle(index, face, x0, y0, z0, x1, y1, z1, x2, y2, z2)) {
            return false;
        }
        BlockPool pool = pool(index);
        int page = page(index), entry = entry(index, counts[index] - 1);
        float[] uv = pool.texturePage(page), maps = pool.mapPage(page);
        int coordinates = entry * 6;
        uv[coordinates] = (float) u0;
        uv[coordinates + 1] = (float) v0;
        uv[coordinates + 2] = (float) u1;
        uv[coordinates + 3] = (float) v1;
        uv[coordinates + 4] = (float) u2;
        uv[coordinates + 5] = (float) v2;
        for (int i = 0; i < 7; i++) {
            maps[entry * 7 + i] = (float) parameters[i];
        }
        pool.values[page][entry * STRIDE + TRIANGLE_UV] = 2.0f;
        return true;
    }

    private static boolean validUv(double value) {
        return Double.isFinite(value) && value >= -1.0e-7 && value <= 1.0000001;
    }

    /**
     * Sets the stamp that later add calls on this index attach to their rectangles. Ids 1..255 are
     * accepted because 0 means unstamped. Only the low 8 bits of sprite are kept. cos and sin are
     * only checked for finiteness.
     */
    public void source(int index, int id, double x, double z, double halfX, double halfZ,
            int sprite, double cos, double sin) {
        if (id < 1 || id > 255 || !Double.isFinite(x) || !Double.isFinite(z)
                || !Double.isFinite(halfX) || !Double.isFinite(halfZ)
                || halfX <= 0.0 || halfZ <= 0.0
                || !Double.isFinite(cos) || !Double.isFinite(sin)) {
            throw new IllegalArgumentException("Invalid surface stamp");
        }
        sourceIndex = index;
        activeStamp = id;
        activeSprite = sprite & 255;
        // Stored relative to the index origin, so the origin set by begin must already be in
        // place.
        activeX = (float) (x - originX[index]);
        activeZ = (float) (z - originZ[index]);
        activeHalfX = (float) halfX;
        activeHalfZ = (float) halfZ;
        activeCos = (float) cos;
        activeSin = (float) sin;
    }

    /**
     * Adds a rectangle of kind 0..9 spanning [minT,maxT] × [minS,maxS] on the given plane, merging
     * it with matching neighbours. Returns false for bad input or when the index is full.
     */
    public boolean add(int index, byte kind, double plane, double minT, double maxT, double minS, double maxS) {
        if (kind < 0 || kind > WALL_HANG_Z || !Double.isFinite(plane)
                || !Double.isFinite(minT) || !Double.isFinite(maxT)
                || !Double.isFinite(minS) || !Double.isFinite(maxS)
                || minT >= maxT || minS >= maxS) {
            return false;
        }
        float localPlane = (float) (plane - planeOrigin(index, kind));
        float localMinT = (float) (minT - tangentOrigin(index, kind));
        float localMaxT = (float) (maxT - tangentOrigin(index, kind));
        float localMinS = (float) (minS - secondOrigin(index, kind));
        float localMaxS = (float) (maxS - secondOrigin(index, kind));
        // Rechecked after the float conversion because rounding can collapse a thin range. For
        // example, at a local value near 1e8 the float spacing is 8, so a width of 1 rounds to
        // zero.
        if (localMinT >= localMaxT || localMinS >= localMaxS) {
            return false;
        }
        // The stamp applies only when the last source or begin targeted this index.
        int stamp = sourceIndex == index ? activeStamp : 0,
                sprite = stamp == 0 ? 0 : activeSprite;
        int count = counts[index];
        if (classes[index] >= 0) {
            BlockPool pool = pool(index);
            int page = page(index), base = entry(index, 0);
            float[] values = pool.values[page];
            byte[] kinds = pool.kinds[page], stamps = pool.stamps[page], sprites = pool.sprites[page];
            // absorb patches sharing a full edge, then rescan from the start
            for (int other = 0; other < count; other++) {
                // Merge candidates need the same kind, the same stamp and an exactly equal float
                // plane. Stamped ones also need identical sprite and stamp parameters.
                int entry = base + other, offset = entry * STRIDE;
                if (kinds[entry] != kind || (stamps[entry] & 255) != stamp || values[offset + PLANE] != localPlane) {
                    continue;
                }
                if (stamp != 0 && ((sprites[entry] & 255) != sprite
                        || values[offset + SOURCE_X] != activeX || values[offset + SOURCE_Z] != activeZ
                        || values[offset + HALF_X] != activeHalfX || values[offset + HALF_Z] != activeHalfZ
                        || values[offset + COS] != activeCos || values[offset + SIN] != activeSin)) {
                    continue;
                }
                // sharedS: same S range and touching along T. sharedT is the same rule with the
                // axes swapped, and it is never used for hanging kinds, so those merge only along
                // T.
                boolean sharedS = values[offset + LOW_S] == localMinS && values[offset + HIGH_S] == localMaxS
                        && (values[offset + HIGH_T] == localMinT || localMaxT == values[offset + LOW_T]);
                boolean sharedT = !hanging(kind) && values[offset + LOW_T] == localMinT
                        && values[offset + HIGH_T] == localMaxT
                        && (values[offset + HIGH_S] == localMinS || localMaxS == values[offset + LOW_S]);
                if (!sharedS && !sharedT) {
                    continue;
                }
                // Grows the new rectangle to the union, then fills the absorbed slot with the last
                // patch.
                localMinT = Math.min(localMinT, values[offset + LOW_T]);
                localMaxT = Math.max(localMaxT, values[offset + HIGH_T]);
                localMinS = Math.min(localMinS, values[offset + LOW_S]);
                localMaxS = Math.max(localMaxS, values[offset + HIGH_S]);
                count--;
                copyPatch(pool, page, base + count, entry);
                // Restarts the scan at 0 because the grown rectangle may now touch patches already
                // passed. For example, with T spans [0,1] and [2,3], adding [1,2] merges into
                // [0,2] and the rescan then absorbs [2,3], giving [0,3].
                other = -1;
            }
        }
        // Written before ensure so a block move copies only the surviving patches. Any merge
        // leaves count below MAX_PATCHES, so the overflow branch is reached only when nothing
        // merged.
        counts[index] = count;
        if (count >= MAX_PATCHES) {
            markOverflow(index);
            return false;
        }
        ensure(index, count + 1);
        BlockPool pool = pool(index);
        int page = page(index), entry = entry(index, count), offset = entry * STRIDE;
        float[] values = pool.values[page];
        pool.kinds[page][entry] = kind;
        pool.stamps[page][entry] = (byte) stamp;
        pool.sprites[page][entry] = (byte) sprite;
        values[offset + PLANE] = localPlane;
        values[offset + LOW_T] = localMinT;
        values[offset + HIGH_T] = localMaxT;
        values[offset + LOW_S] = localMinS;
        values[offset + HIGH_S] = localMaxS;
        // Unstamped rectangles store an identity rotation (cos 1, sin 0) and zero stamp geometry.
        values[offset + SOURCE_X] = stamp == 0 ? 0.0f : activeX;
        values[offset + SOURCE_Z] = stamp == 0 ? 0.0f : activeZ;
        values[offset + HALF_X] = stamp == 0 ? 0.0f : activeHalfX;
        values[offset + HALF_Z] = stamp == 0 ? 0.0f : activeHalfZ;
        values[offset + COS] = stamp == 0 ? 1.0f : activeCos;
        values[offset + SIN] = stamp == 0 ? 0.0f : activeSin;
        counts[index] = count + 1;
        // A single revision bump also covers any merges done above.
        changed(index);
        return true;
    }

    /**
     * Keeps the current block when it is large enough. Otherwise it moves the first counts[index]
     * patches into a block of the smallest class that fits. For example, a 9th patch moves 8
     * patches from the 8-class into the 32-class. Blocks are never shrunk here.
     */
    private void ensure(int index, int patches) {
        int pool = classes[index];
        if (pool >= 0 && pools[pool].capacity >= patches) {
            return;
        }
        int selected = patches <= 8 ? 0 : patches <= 32 ? 1
                : patches <= 128 ? 2 : patches <= 512 ? 3 : 4;
        int block = pools[selected].acquire();
        if (pool >= 0) {
            copyBlock(pools[pool], slots[index], pools[selected], block, counts[index]);
            pools[pool].release(slots[index]);
        }
        classes[index] = selected;
        slots[index] = block;
    }

    /**
     * Fills the hole with the last patch, so patch order is not preserved and the former last
     * patch now answers to this number. The block is kept.
     */
    public void remove(int index, int patch) {
        int count = counts[index];
        if (patch < 0 || patch >= count) {
            throw new IndexOutOfBoundsException("Invalid surface patch");
        }
        if (patch != count - 1) {
            copyPatch(pool(index), page(index), entry(index, count - 1), entry(index, patch));
        }
        counts[index] = count - 1;
        changed(index);
    }

    /**
     * Moves one patch within a single page. UV and map data are copied only when that page already
     * has them.
     */
    private static void copyPatch(BlockPool pool, int page, int from, int to) {
        System.arraycopy(pool.values[page], from * STRIDE, pool.values[page], to * STRIDE, STRIDE);
        pool.kinds[page][to] = pool.kinds[page][from];
        pool.stamps[page][to] = pool.stamps[page][from];
        pool.sprites[page][to] = pool.sprites[page][from];
        if (pool.textureCoordinates != null && pool.textureCoordinates[page] != null) {
            System.arraycopy(pool.textureCoordinates[page], from * 6,
                    pool.textureCoordinates[page], to * 6, 6);
        }
        if (pool.maps != null && pool.maps[page] != null) {
            System.arraycopy(pool.maps[page], from * 7, pool.maps[page], to * 7, 7);
        }
    }

    /**
     * Copies count patches between blocks. UV pages are copied only if at least one copied patch
     * is a textured or mapped triangle, and map pages only if at least one is mapped, so target
     * pages are allocated only when needed.
     */
    private static void copyBlock(BlockPool from, int sourceSlot, BlockPool to, int targetSlot, int count) {
        int sourcePage = sourceSlot / BlockPool.BLOCKS_PER_PAGE, targetPage = targetSlot / BlockPool.BLOCKS_PER_PAGE;
        int sourceEntry = sourceSlot % BlockPool.BLOCKS_PER_PAGE * from.capacity, targetEntry = targetSlot % BlockPool.BLOCKS_PER_PAGE * to.capacity;
        System.arraycopy(from.values[sourcePage], sourceEntry * STRIDE, to.values[targetPage], targetEntry * STRIDE, count * STRIDE);
        System.arraycopy(from.kinds[sourcePage], sourceEntry, to.kinds[targetPage], targetEntry, count);
        System.arraycopy(from.stamps[sourcePage], sourceEntry, to.stamps[targetPage], targetEntry, count);
        System.arraycopy(from.sprites[sourcePage], sourceEntry, to.sprites[targetPage], targetEntry, count);
        if (from.textureCoordinates != null && from.textureCoordinates[sourcePage] != null) {
            for (int i = sourceEntry; i < sourceEntry + count; i++) {
                if (isModelTriangle(from.kinds[sourcePage][i])
                        && from.values[sourcePage][i * STRIDE + TRIANGLE_UV] != 0.0f) {
                    System.arraycopy(from.textureCoordinates[sourcePage], sourceEntry * 6,
                            to.texturePage(targetPage), targetEntry * 6, count * 6);
                    break;
                }
            }
        }
        if (from.maps != null && from.maps[sourcePage] != null) {
            for (int i = sourceEntry; i < sourceEntry + count; i++) {
                if (isModelTriangle(from.kinds[sourcePage][i])
                        && from.values[sourcePage][i * STRIDE + TRIANGLE_UV] == 2.0f) {
                    System.arraycopy(from.maps[sourcePage], sourceEntry * 7,
                            to.mapPage(targetPage), targetEntry * 7, count * 7);
                    break;
                }
            }
        }
    }

    /**
     * Duplicates another index's patches into a fresh block of the same class, after releasing the
     * destination's own block. The source index is left untouched.
     */
    public void copy(int from, int to) {
        if (from == to) return;
        clear(to);
        if (counts[from] > 0) {
            int pool = classes[from], block = pools[pool].acquire();
            copyBlock(pools[pool], slots[from], pools[pool], block, counts[from]);
            classes[to] = pool;
            slots[to] = block;
        }
        counts[to] = counts[from];
        overflow[to] = overflow[from];
        originX[to] = originX[from];
        originY[to] = originY[from];
        originZ[to] = originZ[from];
        changed(to);
    }

    /**
     * Hands the block itself to the destination without copying.
     */
    public void move(int from, int to) {
        if (from == to) return;
        clear(to);
        if (counts[from] > 0) {
            classes[to] = classes[from];
            slots[to] = slots[from];
            // Detaching here stops the final clear(from) from releasing the block that now belongs
            // to the destination. When from is empty, its block (if any) is released instead.
            classes[from] = -1;
        }
        counts[to] = counts[from];
        overflow[to] = overflow[from];
        originX[to] = originX[from];
        originY[to] = originY[from];
        originZ[to] = originZ[from];
        changed(to);
        clear(from);
    }

    /**
     * Number of valid entries in the vertex arrays from the last build call. It is 0 after a
     * failed build.
     */
    public int vertexCount() {
        return vertices;
    }

    public float x(int index) {
        return x[index];
    }

    public float y(int index) {
        return y[index];
    }

    public float z(int index) {
        return z[index];
    }

    public float u(int index) {
        return u[index];
    }

    public float v(int index) {
        return v[index];
    }

    /**
     * Uses the wall half width for wall particles and the surface half size otherwise.
     */
    public void prepareDraw(ParticleBlood particle, int index, double ox, double oy, double oz) {
        prepareDraw(particle, index, ox, oy, oz,
                particle.wall(index) ? (double) particle.wallHalfWidth(index) : particle.surfaceHalfSize(index));
    }

    /**
     * Caches the block location and particle values for one index. Because ensure can move the
     * block, it must be called again after that index's patches change.
     */
    public void prepareDraw(ParticleBlood particle, int index, double ox, double oy, double oz, double half) {
        drawIndex = index;
        drawCount = count(index);
        // For an empty index the pool stays null, and every prepared build fails its patch range
        // check instead of reading it.
        drawPool = drawCount == 0 ? null : pool(index);
        drawPage = drawCount == 0 ? 0 : page(index);
        drawBase = drawCount == 0 ? 0 : entry(index, 0);
        drawHalf = half;
        drawBottom = particle.wallBottomY(index);
        drawTop = particle.wallTopY(index);
        // Fluid type 2 draws without rotation.
        drawRotation = particle.fluid(index) == 2 ? 0.0 : particle.surfaceRotation(index);
        drawFlip = particle.rotation(index) < Math.PI;
        drawOffset = particle.surfaceOffset(index);
        drawOx = ox;
        drawOy = oy;
        drawOz = oz;
        // Cos and sin are computed lazily, at most once per prepare, by the first untextured
        // horizontal triangle.
        drawTrig = false;
    }

    /**
     * Rectangles go through buildQuad, which looks the block up again. Triangles reuse the cached
     * location.
     */
    public boolean buildPreparedQuad(int patch) {
        vertices = 0;
        if (patch < 0 || patch >= drawCount) {
            return false;
        }
        int entry = drawBase + patch;
        byte kind = drawPool.kinds[drawPage][entry];
        if (!isModelTriangle(kind)) {
            return buildQuad(drawIndex, patch, drawHalf, drawBottom, drawTop,
                    drawFlip, drawOffset, drawOx, drawOy, drawOz);
        }
        if (drawHalf <= 0.0 || !Double.isFinite(drawHalf) || !Double.isFinite(drawRotation)) {
            return false;
        }
        // Only untextured horizontal triangles use the rotation. Other triangles ignore drawCos
        // and drawSin, even when they are unset.
        if (!drawTrig && horizontal(kind) && drawPool.values[drawPage][entry * STRIDE + TRIANGLE_UV] == 0.0f) {
            drawCos = Math.cos(drawRotation);
            drawSin = Math.sin(drawRotation);
            drawTrig = true;
        }
        return buildTriangleData(drawIndex, drawHalf, drawBottom, drawTop,
                drawFlip, drawOx, drawOy, drawOz, drawPool, drawPage, entry, kind, drawCos, drawSin);
    }

    /**
     * Builds one of 16 pieces of a mapped triangle. band = piece / 2 (0..7) selects a strip of v,
     * and cell = piece & 1 selects one side of a diagonal in that strip. The piece is clipped in
     * source UV, remapped with the seven parameters, and clipped again to the unit UV square.
     */
    public boolean buildMappedPiece(int patch, int piece) {
        vertices = 0;
        if (patch < 0 || patch >= drawCount || piece < 0 || piece >= 16) {
            return false;
        }
        int entry = drawBase + patch, offset = entry * STRIDE;
        if (!isModelTriangle(drawPool.kinds[drawPage][entry])
                || drawPool.values[drawPage][offset + TRIANGLE_UV] != 2.0f) {
            return false;
        }
        if (mappedFirst == null) {
            mappedFirst = new double[16 * 5];
            mappedSecond = new double[16 * 5];
        }
        float[] values = drawPool.values[drawPage], uv = drawPool.textureCoordinates[drawPage];
        float[] maps = drawPool.maps[drawPage];
        // Each point holds five components: xyz offsets, then u and v, with v clamped to [0,1]
        // before banding.
        for (int vertex = 0; vertex < 3; vertex++) {
            int out = vertex * 5;
            mappedFirst[out] = values[offset + vertex * 3];
            mappedFirst[out + 1] = values[offset + vertex * 3 + 1];
            mappedFirst[out + 2] = values[offset + vertex * 3 + 2];
            mappedFirst[out + 3] = uv[entry * 6 + vertex * 2];
            mappedFirst[out + 4] = Math.max(0.0f, Math.min(1.0f,
                    uv[entry * 6 + vertex * 2 + 1]));
        }
        int band = piece / 2, cell = piece & 1, count = 3;
        double[] in = mappedFirst, out = mappedSecond;
        // Planes 0..2 keep the band's v strip and one side of its diagonal. Each pass swaps
        // buffers, so the result is always in `in`.
        for (int plane = 0; plane < 3 && count >= 3; plane++) {
            count = clipMapped(in, out, count, plane, band, cell);
            double[] swap = in;
            in = out;
            out = swap;
        }
        if (count < 3) {
            return false;
        }
        int map = entry * 7;
        // Example with parameters[6] = 1 and band 2: start = 1/3, end = 1/4 and da = -1/12. The
        // strip's UV footprint shrinks from band to band.
        double start = 1.0 / (1.0 + (double) maps[map + 6] * band);
        double end = 1.0 / (1.0 + (double) maps[map + 6] * (band + 1));
        double da = end - start;
        for (int vertex = 0; vertex < count; vertex++) {
            int point = vertex * 5;
            double s = in[point + 3];
            // t runs from 0 to 1 across the band. cross reuses t for cell 0 and u for cell 1, so
            // the two halves of the band take different bilinear terms.
            double t = in[point + 4] * 8.0 - band;
            double cross = cell == 0 ? t : s;
            in[point + 3] = maps[map] + start * (maps[map + 2] + maps[map + 4] * s)
                    + da * (maps[map + 2] * t + maps[map + 4] * cross);
            in[point + 4] = maps[map + 1] + start * (maps[map + 3] + maps[map + 5] * s)
                    + da * (maps[map + 3] * t + maps[map + 5] * cross);
        }
        // Planes 3..6 keep 0 ≤ u ≤ 1 and 0 ≤ v ≤ 1 after remapping.
        for (int plane = 3; plane < 7 && count >= 3; plane++) {
            count = clipMapped(in, out, count, plane, band, cell);
            double[] swap = in;
            in = out;
            out = swap;
        }
        if (count < 3) {
            return false;
        }
        // Sums the squared cross products of a fan from point 0 and rejects pieces that clipping
        // left with no meaningful area.
        double area = 0.0;
        for (int vertex = 1; vertex + 1 < count; vertex++) {
            int second = vertex * 5, third = (vertex + 1) * 5;
            double ux = in[second] - in[0], uy = in[second + 1] - in[1];
            double uz = in[second + 2] - in[2], vx = in[third] - in[0];
            double vy = in[third + 1] - in[1], vz = in[third + 2] - in[2];
            double cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
            area += cx * cx + cy * cy + cz * cz;
        }
        if (!(area > 1.0e-20)) {
            return false;
        }
        double originX = this.originX[drawIndex] - drawOx;
        double originY = this.originY[drawIndex] - drawOy;
        double originZ = this.originZ[drawIndex] - drawOz;
        for (int vertex = 0; vertex < count; vertex++) {
            int point = vertex * 5;
            x[vertex] = (float) (originX + in[point]);
            y[vertex] = (float) (originY + in[point + 1]);
            z[vertex] = (float) (originZ + in[point + 2]);
            u[vertex] = clamp(in[point + 3]);
            v[vertex] = clamp(in[point + 4]);
        }
        vertices = count;
        return true;
    }

    /**
     * One Sutherland–Hodgman pass against a single plane. Points down to 1e-10 outside count as
     * inside, and intersection fractions are clamped to [0,1].
     */
    private static int clipMapped(double[] points, double[] next, int count,
            int plane, int band, int cell) {
        int written = 0, previousAt = (count - 1) * 5;
        double previousDistance = mappedDistance(points, previousAt, plane,
                band, cell);
        boolean previousInside = previousDistance >= -1.0e-10;
        for (int vertex = 0; vertex < count; vertex++) {
            int at = vertex * 5;
            double distance = mappedDistance(points, at, plane, band, cell);
            boolean inside = distance >= -1.0e-10;
            if (inside != previousInside) {
                double fraction = previousDistance
                        / (previousDistance - distance);
                written = appendMapped(next, written, points, previousAt, at,
                        Math.max(0.0, Math.min(1.0, fraction)));
            }
            if (inside) {
                written = appendMapped(next, written, points, at, at, 0.0);
            }
            previousAt = at;
            previousDistance = distance;
            previousInside = inside;
        }
        // Drops a closing point that repeats the first one.
        if (written > 1 && sameMapped(next, 0, (written - 1) * 5)) {
            written--;
        }
        return written;
    }

    /**
     * Plane 0 is 8v - band ≥ 0 and plane 1 is band + 1 - 8v ≥ 0, so band 2 keeps v in [0.25,
     * 0.375]. Plane 2 compares u with the band coordinate 8v - band: cell 0 keeps u above it and
     * cell 1 below. Planes 3..6 are u ≥ 0, u ≤ 1, v ≥ 0 and v ≤ 1.
     */
    private static double mappedDistance(double[] points, int at, int plane,
            int band, int cell) {
        if (plane == 0) {
            return points[at + 4] * 8.0 - band;
        }
        if (plane == 1) {
            return band + 1 - points[at + 4] * 8.0;
        }
        if (plane == 2) {
            double t = points[at + 3] - (points[at + 4] * 8.0 - band);
            return cell == 0 ? t : -t;
        }
        double value = points[at + (plane < 5 ? 3 : 4)];
        return (plane & 1) == 1 ? value : 1.0 - value;
    }

    /**
     * Interpolates all five components. A point whose xyz matches the previous one is written but
     * not counted, and a 17th point throws.
     */
    private static int appendMapped(double[] output, int count, double[] points,
            int first, int second, double fraction) {
        if (count >= 16) {
            throw new IllegalStateException("Invalid mapped surface clip");
        }
        int at = count * 5;
        for (int component = 0; component < 5; component++) {
            output[at + component] = points[first + component]
                    + (points[second + component] - points[first + component])
                    * fraction;
        }
        return count > 0 && sameMapped(output, at - 5, at) ? count : count + 1;
    }

    /**
     * Compares positions only (L1 distance under 1e-11), not texture coordinates.
     */
    private static boolean sameMapped(double[] points, int first, int second) {
        return Math.abs(points[first] - points[second])
                + Math.abs(points[first + 1] - points[second + 1])
                + Math.abs(points[first + 2] - points[second + 2]) < 1.0e-11;
    }

    /**
     * Overwrites the prepared draw state as a side effect.
     */
    public boolean buildQuad(ParticleBlood particle, int index, int patch,
            double ox, double oy, double oz) {
        prepareDraw(particle, index, ox, oy, oz);
        return buildPreparedQuad(patch);
    }

    /**
     * Builds one patch as a polygon of up to 8 vertices relative to (ox, oy, oz). Triangles are
     * handed to buildTriangle with no rotation.
     */
    public boolean buildQuad(int index, int patch, double half, double wallBottom,
            double wallTop, boolean flip, double offset, double ox, double oy, double oz) {
        vertices = 0;
        if (patch < 0 || patch >= count(index) || half <= 0.0 || !Double.isFinite(half)) {
            return false;
        }
        BlockPool pool = pool(index);
        int page = page(index), entry = entry(index, patch), valueOffset = entry * STRIDE;
        float[] values = pool.values[page];
        byte kind = pool.kinds[page][entry];
        if (isModelTriangle(kind)) {
            return buildTriangle(index, patch, half, wallBottom, wallTop, 0.0, flip, ox, oy, oz);
        }
        double plane = values[valueOffset + PLANE];
        double minT = values[valueOffset + LOW_T];
        double maxT = values[valueOffset + HIGH_T];
        double minS = values[valueOffset + LOW_S];
        double maxS = values[valueOffset + HIGH_S];
        if (minT >= maxT || minS >= maxS) {
            return false;
        }

        // Stamped rectangles take their UV frame from the stored stamp. Unstamped ones use a
        // square of side 2 × half centred on the index origin with no rotation.
        boolean source = pool.stamps[page][entry] != 0;
        boolean hanging = hanging(kind);
        boolean wall = kind == WALL_X || kind == WALL_Z || hanging;
        double sourceX = source ? values[valueOffset + SOURCE_X] : 0.0;
        double sourceZ = source ? values[valueOffset + SOURCE_Z] : 0.0;
        double halfX = source ? values[valueOffset + HALF_X] : half;
        double halfZ = source ? values[valueOffset + HALF_Z] : half;
        double cos = source ? values[valueOffset + COS] : 1.0;
        double sin = source ? values[valueOffset + SIN] : 0.0;
        // Only rotated stamps on non-wall faces need polygon clipping. Other cases rely on
        // clamping UVs per vertex.
        boolean rotate = !wall && (cos != 1.0 || sin != 0.0);
        boolean xFace = xFace(kind);

        // Side faces WEST..SOUTH first narrow T to where the stamp covers the face edge. Along
        // that edge, u and v are linear in T (u0 + du × T), so clipRange can intersect both with
        // [0,1].
        if (kind >= WEST && kind <= SOUTH) {
            int sign = kind == EAST || kind == SOUTH ? 1 : -1;
            // Edge position along the plane axis, moved inward by offset for east and south and
            // outward for west and north.
            double edge = plane - sign * offset;
            rangeLow = minT;
            rangeHigh = maxT;
            double du = (xFace ? sin : cos) / (2.0 * halfX);
            double dv = (xFace ? cos : -sin) / (2.0 * halfZ);
            double u0 = 0.5 + (xFace ? cos * (edge - sourceX) - sin * sourceZ
                    : -cos * sourceX + sin * (edge - sourceZ)) / (2.0 * halfX);
            double v0 = 0.5 + (xFace ? -sin * (edge - sourceX) - cos * sourceZ
                    : sin * sourceX + cos * (edge - sourceZ)) / (2.0 * halfZ);
            if (!clipRange(u0, du) || !clipRange(v0, dv)) {
                return false;
            }
            minT = rangeLow;
            maxT = rangeHigh;
        }

        // Corners run (minT,minS), (minT,maxS), (maxT,maxS), (maxT,minS), a convex loop for the
        // clipper.
        for (int i = 0; i < 4; i++) {
            double t = i < 2 ? minT : maxT;
            double s = i == 1 || i == 2 ? maxS : minS;
            clipT[i] = t;
            clipS[i] = s;
            if (wall) {
                // Maps T from -half..half to 0..1, and flip reverses the direction.
                double horizontal = (t + half) / (2.0 * half);
                clipU[i] = flip ? horizontal : 1.0 - horizontal;
                // v is 0 at the wall top and 1 at its bottom. The denominator is floored at 1e-9
                // against a zero-height wall.
                clipV[i] = (wallTop - originY[index] - s) / Math.max(1.0e-9, wallTop - wallBottom);
            } else {
                double worldT = t;
                double worldS = s;
                if (!horizontal(kind)) {
                    int sign = kind == EAST || kind == SOUTH ? 1 : -1;
                    // The side-face point is sampled in the top-down XZ frame, with S moving the
                    // depth away from the edge.
                    double depth = plane - sign * offset - sign * s;
                    worldT = xFace ? depth : t;
                    worldS = xFace ? t : depth;
                }
                double dx = worldT - sourceX, dz = worldS - sourceZ;
                clipU[i] = 0.5 + (cos * dx + sin * dz) / (2.0 * halfX);
                clipV[i] = 0.5 + (-sin * dx + cos * dz) / (2.0 * halfZ);
            }
        }
        int count = 4;
        if (rotate) {
            // Four passes alternate between the clip and work buffers. After an even number of
            // passes the result is back in the clip arrays read below.
            count = clip(count, 0, clipT, clipS, clipU, clipV, workT, workS, workU, workV);
            count = clip(count, 1, workT, workS, workU, workV, clipT, clipS, clipU, clipV);
            count = clip(count, 2, clipT, clipS, clipU, clipV, workT, workS, workU, workV);
            count = clip(count, 3, workT, workS, workU, workV, clipT, clipS, clipU, clipV);
            if (count < 3) {
                return false;
            }
            // Shoelace sum over T and S (twice the signed area). Slivers under 1e-14 are rejected.
            double area = 0.0;
            for (int i = 0, previous = count - 1; i < count; previous = i++) {
                area += clipT[previous] * clipS[i] - clipT[i] * clipS[previous];
            }
            if (Math.abs(area) < 1.0e-14) {
                return false;
            }
        }
        double ox0 = originX[index] - ox, oy0 = originY[index] - oy, oz0 = originZ[index] - oz;
        for (int i = 0; i < count; i++) {
            // ceilings are emitted in reverse winding
            int clip = kind == CEILING && i > 0 ? count - i : i;
            double t = clipT[clip], s = clipS[clip];
            // Horizontal kinds put T on X and S on Z. X-faces put the plane on X and T on Z.
            // Z-faces put T on X and the plane on Z. Every vertical kind puts S on Y.
            x[i] = (float) (ox0 + (horizontal(kind) || !xFace ? t : plane));
            y[i] = (float) (oy0 + (horizontal(kind) ? plane : s));
            z[i] = (float) (oz0 + (horizontal(kind) ? s : xFace ? t : plane));
            u[i] = clamp(clipU[clip]);
            v[i] = clamp(clipV[clip]);
        }
        vertices = count;
        return true;
    }

    /**
     * Rotation is used only for untextured horizontal triangles. Every other triangle gets cos 1
     * and sin 0.
     */
    public boolean buildTriangle(int index, int patch, double half, double wallBottom,
            double wallTop, double rotation, boolean flip, double ox, double oy, double oz) {
        vertices = 0;
        if (patch < 0 || patch >= count(index) || !isModelTriangle(kind(index, patch))
                || half <= 0.0 || !Double.isFinite(half) || !Double.isFinite(rotation)) {
            return false;
        }
        BlockPool pool = pool(index);
        int page = page(index), entry = entry(index, patch);
        byte kind = pool.kinds[page][entry];
        boolean trig = horizontal(kind) && pool.values[page][entry * STRIDE + TRIANGLE_UV] == 0.0f;
        return buildTriangleData(index, half, wallBottom, wallTop, flip, ox, oy, oz,
                pool, page, entry, kind, trig ? Math.cos(rotation) : 1.0,
                trig ? Math.sin(rotation) : 0.0);
    }

    /**
     * Textured and mapped triangles copy their stored UVs. Untextured horizontal ones project
     * local XZ through the rotation onto a square of side 2 × half. Untextured vertical ones use
     * the wall mapping from buildQuad.
     */
    private boolean buildTriangleData(int index, double half, double wallBottom,
            double wallTop, boolean flip, double ox, double oy, double oz,
            BlockPool pool, int page, int entry, byte kind, double cos, double sin) {
        float[] values = pool.values[page];
        int offset = entry * STRIDE;
        boolean horizontal = horizontal(kind);
        boolean xFace = xFace(kind);
        boolean textured = values[offset + TRIANGLE_UV] != 0.0f;
        float[] coordinates = textured ? pool.textureCoordinates[page] : null;
        int uv = entry * 6;
        double ox0 = originX[index] - ox, oy0 = originY[index] - oy, oz0 = originZ[index] - oz;
        double diameter = 2.0 * half;
        double vertical = Math.max(1.0e-9, wallTop - wallBottom);
        for (int i = 0; i < 3; i++) {
            int source = offset + i * 3;
            double localX = values[source], localY = values[source + 1], localZ = values[source + 2];
            x[i] = (float) (ox0 + localX);
            y[i] = (float) (oy0 + localY);
            z[i] = (float) (oz0 + localZ);
            if (textured) {
                u[i] = coordinates[uv + i * 2];
                v[i] = coordinates[uv + i * 2 + 1];
                continue;
            }
            if (horizontal) {
                u[i] = clamp(0.5 + (cos * localX + sin * localZ) / diameter);
                v[i] = clamp(0.5 + (-sin * localX + cos * localZ) / diameter);
            } else {
                double horizontalCoordinate = 0.5 + (xFace ? localZ : localX) / diameter;
                u[i] = clamp(flip ? horizontalCoordinate : 1.0 - horizontalCoordinate);
                v[i] = clamp((wallTop - originY[index] - localY) / vertical);
            }
        }
        vertices = 3;
        return true;
    }

    /**
     * Narrows [rangeLow, rangeHigh] to the T values where start + delta × T lies in [0,1]. For
     * example, start 0.2 and delta 0.1 give [-2, 8], so a range of [0, 10] becomes [0, 8]. A
     * near-zero delta keeps the range only if start itself lies in [0,1].
     */
    private boolean clipRange(double start, double delta) {
        if (Math.abs(delta) < 1.0e-14) {
            return start >= -1.0e-7 && start <= 1.0000001;
        }
        double t0 = -start / delta;
        double t1 = (1.0 - start) / delta;
        rangeLow = Math.max(rangeLow, Math.min(t0, t1));
        rangeHigh = Math.min(rangeHigh, Math.max(t0, t1));
        return rangeLow < rangeHigh;
    }

    /**
     * One Sutherland–Hodgman pass on the UV square. Edge 0 keeps u ≥ 0, 1 keeps u ≤ 1, 2 keeps v ≥
     * 0 and 3 keeps v ≤ 1, with edge & 1 giving the bound.
     */
    private static int clip(int count, int edge, double[] it, double[] is,
                            double[] iu, double[] iv, double[] ot, double[] os,
                            double[] ou, double[] ov) {
        if (count == 0) {
            return 0;
        }
        int written = 0, previous = count - 1;
        double prior = edge < 2 ? iu[previous] : iv[previous];
        boolean inside = (edge & 1) == 0 ? prior >= 0.0 : prior <= 1.0;
        for (int index = 0; index < count; previous = index++) {
            double current = edge < 2 ? iu[index] : iv[index];
            boolean nextInside = (edge & 1) == 0 ? current >= 0.0 : current <= 1.0;
            if (nextInside != inside) {
                // Fraction along the edge at which the clipped coordinate reaches the bound (0 or
                // 1). All four channels are interpolated with it.
                double amount = ((edge & 1) - prior) / (current - prior);
                written = append(written, it[previous] + (it[index] - it[previous]) * amount,
                        is[previous] + (is[index] - is[previous]) * amount,
                        iu[previous] + (iu[index] - iu[previous]) * amount,
                        iv[previous] + (iv[index] - iv[previous]) * amount,
                        ot, os, ou, ov);
            }
            if (nextInside) {
                written = append(written, it[index], is[index], iu[index], iv[index], ot, os, ou, ov);
            }
            prior = current;
            inside = nextInside;
        }
        if (written > 1 && samePoint(ot[0], os[0], ot[written - 1], os[written - 1])) {
            written--;
        }
        return written;
    }

    /**
     * Skips a point that repeats the previous one. At 8 points it also skips one equal to the
     * first, and any other ninth point throws.
     */
    private static int append(int count, double t, double s, double u, double v,
                              double[] ot, double[] os, double[] ou, double[] ov) {
        if (count > 0 && samePoint(ot[count - 1], os[count - 1], t, s)) {
            return count;
        }
        if (count == 8 && samePoint(ot[0], os[0], t, s)) {
            return count;
        }
        if (count >= 8) {
            throw new IllegalStateException("Invalid convex surface clip");
        }
        ot[count] = t;
        os[count] = s;
        ou[count] = u;
        ov[count] = v;
        return count + 1;
    }

    private static boolean samePoint(double at0, double as0, double at1, double as1) {
        return Math.abs(at0 - at1) <= 1.0e-12 && Math.abs(as0 - as1) <= 1.0e-12;
    }

    private static float clamp(double value) {
        return (float) Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Hands out blocks of capacity patches each, grouped 32 to a page. Outer page arrays start
     * with 4 entries and double when full, and released slots form a linked free list threaded
     * through next.
     */
    private static final class BlockPool {
        private static final int BLOCKS_PER_PAGE = 32;
        private final int capacity;
        private float[][] values = new float[4][];
        private float[][] textureCoordinates;
        private float[][] maps;
        private byte[][] kinds = new byte[4][];
        private byte[][] stamps = new byte[4][];
        private byte[][] sprites = new byte[4][];
        private int[][] next = new int[4][];
        /**
         * slots is the next never-used slot number, free is the head of the free list (-1 when
         * empty), and live counts blocks currently handed out.
         */
        private int pages, slots, free = -1, live;

        private BlockPool(int capacity) {
            this.capacity = capacity;
        }

        /**
         * Creates the outer UV array on demand with the current page count, then the page itself
         * at six floats per patch.
         */
        private float[] texturePage(int page) {
            if (textureCoordinates == null) {
                textureCoordinates = new float[values.length][];
            }
            if (textureCoordinates[page] == null) {
                textureCoordinates[page] = new float[BLOCKS_PER_PAGE * capacity * 6];
            }
            return textureCoordinates[page];
        }

        private float[] mapPage(int page) {
            if (maps == null) {
                maps = new float[values.length][];
            }
            if (maps[page] == null) {
                maps[page] = new float[BLOCKS_PER_PAGE * capacity * 7];
            }
            return maps[page];
        }

        /**
         * Reuses the most recently released slot first, without clearing its old contents.
         * Otherwise it takes a fresh slot and allocates a new page when the slot starts one. For
         * example, slot 32 of the 8-patch pool opens page 1 with 256 entries.
         */
        private int acquire() {
            int slot;
            if (free >= 0) {
                slot = free;
                free = next[slot / BLOCKS_PER_PAGE][slot % BLOCKS_PER_PAGE];
            } else {
                slot = slots++;
                int page = slot / BLOCKS_PER_PAGE;
                if (page >= pages) {
                    // Pages are added one at a time, so page equals the array length exactly when
                    // every outer array is full. UV and map arrays are resized only if they
                    // already exist.
                    if (page == values.length) {
                        int newLength = values.length * 2;
                        values = java.util.Arrays.copyOf(values, newLength);
                        kinds = java.util.Arrays.copyOf(kinds, newLength);
                        if (textureCoordinates != null) {
                            textureCoordinates = java.util.Arrays.copyOf(textureCoordinates, newLength);
                        }
                        if (maps != null) {
                            maps = java.util.Arrays.copyOf(maps, newLength);
                        }
                        stamps = java.util.Arrays.copyOf(stamps, newLength);
                        sprites = java.util.Arrays.copyOf(sprites, newLength);
                        next = java.util.Arrays.copyOf(next, newLength);
                    }
                    int pageEntries = BLOCKS_PER_PAGE * capacity;
                    values[page] = new float[pageEntries * STRIDE];
                    kinds[page] = new byte[pageEntries];
                    stamps[page] = new byte[pageEntries];
                    sprites[page] = new byte[pageEntries];
                    next[page] = new int[BLOCKS_PER_PAGE];
                    pages++;
                }
            }
            live++;
            return slot;
        }

        private void release(int slot) {
            next[slot / BLOCKS_PER_PAGE][slot % BLOCKS_PER_PAGE] = free;
            free = slot;
            live--;
        }

        /**
         * Frees every page but keeps the outer array lengths. Slot numbering restarts at 0.
         */
        private void clear() {
            java.util.Arrays.fill(values, null);
            java.util.Arrays.fill(kinds, null);
            java.util.Arrays.fill(stamps, null);
            java.util.Arrays.fill(sprites, null);
            java.util.Arrays.fill(next, null);
            maps = textureCoordinates = null;
            live = slots = pages = 0;
            free = -1;
        }
    }
}
