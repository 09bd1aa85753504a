/*
 * Splits a source quad, handled as two triangles in their own barycentric parameter space, into
 * polygon pieces. Each piece belongs to one host quad triangle, to a host rim, or to no host, and
 * callers read the pieces back through the accessors. subdivide first checks a set-associative
 * cache, then tries an exact unit-grid split for flat water when asked. Otherwise it runs a
 * general clip: candidate host triangles are sorted by how close the source lies to their planes,
 * and each claims the part of the remaining area inside it. Leftovers become unattached pieces,
 * which may gain a rim host by sharing an edge with a hosted piece. subdivideRims instead slices
 * the quad into slabs across one edge, one slab per host edge running along it. All working state
 * lives in reused instance arrays, so one instance serves one call at a time, and results last
 * until the next subdivide, subdivideRims, clear or reset.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

import java.util.Arrays;
import java.util.List;

/** Resolves one shader patch into exclusive per-host pieces and rims. */
final class ShaderPartition {
    /**
     * A host is a quad addressed by vertex 0 to 3 and axis 0 to 2 (x, y, z), split into triangle 0
     * (vertices 0, 1, 2) and triangle 1 (vertices 0, 2, 3); every basis this class builds from
     * positions uses those vertex triples.
     */
    interface Host {
        double position(int vertex, int axis);
        /**
         * Hosts that are not ready are skipped by partition and collectRimChain and fail
         * completeGrid; the readiness of every host is part of the cache key.
         */
        boolean ready();
        /**
         * With these defaults a host cannot be cached (cacheSlot needs immutable positions and a
         * nonzero identity), cannot enter the grid path, and is never culled before projection.
         */
        default boolean immutablePosition() { return false; }
        default long topologyIdentity() { return 0L; }
        /**
         * Returning null makes callers build the basis from position() into a shared scratch basis
         * instead.
         */
        default ShaderGeometry.Basis triangle(int triangle) { return null; }
        /**
         * Gives the largest uu*vv/determinant over both triangles, never below 1, which
         * excludesSourceBounds uses to widen its margin. Returns NaN when a basis is missing, its
         * determinant is not finite or is at most 1e-20, or the ratio is not finite or above 1e6;
         * a NaN stops bounding-box rejection for that host.
         */
        default double rejectionCondition() {
            double result = 1D;
            for (int i = 0; i < 2; i++) {
                ShaderGeometry.Basis basis = triangle(i);
                if (basis == null || !Double.isFinite(basis.determinant) || basis.determinant <= 1e-20D) return Double.NaN;
                double condition = basis.uu * basis.vv / basis.determinant;
                if (!Double.isFinite(condition) || condition > 1e6D) return Double.NaN;
                result = Math.max(result, condition);
            }
            return result;
        }
        /**
         * Axis-aligned bounds over the four vertices, used by the bounding-box rejection.
         */
        default double minimum(int axis) {
            return Math.min(Math.min(position(0, axis), position(1, axis)),
                    Math.min(position(2, axis), position(3, axis)));
        }
        default double maximum(int axis) {
            return Math.max(Math.max(position(0, axis), position(1, axis)),
                    Math.max(position(2, axis), position(3, axis)));
        }
    }

    /**
     * World offset added to every float vertex coordinate; set at the start of subdivide and
     * subdivideRims, and read by sourceVertex, completeGrid, cacheSlot and collectRimChain.
     */
    private double ox, oy, oz;
    /**
     * Holds up to 128 pieces, each a polygon of at most 12 vertices stored as (B, C) pairs, so one
     * piece occupies 24 doubles in the flat arrays.
     */
    private static final int MAX_PIECES = 128, MAX_POLYGON = 12, POLYGON_STRIDE = MAX_POLYGON * 2;
    /**
     * Piece i's polygon starts at i * POLYGON_STRIDE; its coordinates are the weights of the
     * source triangle's second and third vertices, as read by pieceWeightB and pieceWeightC.
     */
    private final double[] pieces = new double[MAX_PIECES * POLYGON_STRIDE];
    private final int[] pieceSizes = new int[MAX_PIECES];
    /**
     * Records which source triangle (0 or 1) each piece lies in and which host triangle (0 or 1)
     * it was clipped against.
     */
    private final int[] pieceSources = new int[MAX_PIECES];
    private final int[] pieceTriangles = new int[MAX_PIECES];
    /**
     * Host owning each piece, or null for area that no host claimed.
     */
    private final Host[] pieceHosts = new Host[MAX_PIECES];
    /**
     * Rim attachment for unattached pieces: the host, the host triangle and, for subdivideRims
     * pieces only, the host edge index; rimEdges is -1 otherwise.
     */
    private final Host[] rimHosts = new Host[MAX_PIECES];
    private final int[] rimTriangles = new int[MAX_PIECES];
    private final int[] rimEdges = new int[MAX_PIECES];
    private int pieceCount;
    /**
     * Double-buffered list of polygons still to be claimed in partition(). Each candidate reads
     * the current list and writes its outside parts to the next arrays, then the two are swapped,
     * which is why these fields are not final. The stored areas let an untouched polygon skip
     * recomputing its area.
     */
    private double[] remainder = new double[MAX_PIECES * POLYGON_STRIDE];
    private double[] nextRemainder = new double[MAX_PIECES * POLYGON_STRIDE];
    private int[] remainderSizes = new int[MAX_PIECES];
    private int[] nextRemainderSizes = new int[MAX_PIECES];
    private double[] remainderAreas = new double[MAX_PIECES];
    private double[] nextRemainderAreas = new double[MAX_PIECES];
    /**
     * Signed half-plane value of each vertex of the polygon being clipped against one host edge.
     */
    private final double[] edgeDistances = new double[MAX_POLYGON];
    /**
     * Ping-pong buffers for clipping; outside collects the part cut away by one edge.
     */
    private final double[] polygonA = new double[POLYGON_STRIDE];
    private final double[] polygonB = new double[POLYGON_STRIDE];
    private final double[] outside = new double[POLYGON_STRIDE];
    /**
     * World positions of the current source triangle's three vertices, filled by sourceVertex.
     */
    private final double[] sourceX = new double[3], sourceY = new double[3], sourceZ = new double[3];
    /**
     * Scratch output of basis.weights for one vertex.
     */
    private final double[] weights = new double[3];
    /**
     * Reused basis for hosts that supply none; each set call overwrites it, so it is only valid
     * for the current projection.
     */
    private final ShaderGeometry.Basis scratchBasis = new ShaderGeometry.Basis();
    /**
     * Host-triangle barycentric weights of the three source vertices, one row per vertex, so
     * hostWeights[vertex * 3 + k] is weight k. Because the weights are affine, halfPlane can
     * interpolate them across the source triangle. subdivideRims reuses entries 0 and 1 of each
     * row for slab distances.
     */
    private final double[] hostWeights = new double[9];
    /**
     * Per-axis bounding box of the current source triangle, compared with host bounds in
     * excludesSourceBounds.
     */
    private final double[] sourceMin = new double[3], sourceMax = new double[3];
    /**
     * Number of polygons in the current and next remainder lists.
     */
    private int remainingCount, nextCount;
    /**
     * partitionOverflow is set by append, addPiece and addRemainder when a fixed array is full,
     * and every clipping loop checks it to abandon the attempt. partitionRejected records that
     * culling skipped some host or candidate, which triggers the unculled retry in subdivide.
     */
    private boolean partitionOverflow, partitionRejected;
    /**
     * The cache has 16384 entries in 4096 sets of 4 ways. Calls with more than 64 hosts are never
     * cached. Failures are always stored; successes are stored only with at most 16 pieces and at
     * most 64 piece vertices in total.
     */
    private static final int CACHE_SLOTS = 16384;
    private static final int CACHE_WAYS = 4;
    private static final int CACHE_HOSTS = 64;
    private static final int CACHE_PIECES = 16;
    private static final int CACHE_VERTICES = 64;
    /**
     * The counters below are incremented only when this JVM system property is true.
     */
    private static final boolean PROFILE = Boolean.getBoolean("extragore.shaderTopologyStats");
    private final CachedPartition[] cache = new CachedPartition[CACHE_SLOTS];
    /**
     * Last-use stamp per slot, taken from cacheClock; the smallest stamp in a set is evicted.
     */
    private final long[] cacheUse = new long[CACHE_SLOTS];
    private long cacheClock;
    /**
     * Raw bits of the 12 world coordinates of the current source quad. cacheSlot writes them, and
     * they are compared and stored exactly, so a hash collision can never produce a hit.
     */
    private final long[] sourceKey = new long[12];
    /**
     * Set by cacheSlot when the returned slot holds an exact match.
     */
    private boolean cacheMatch;
    /**
     * Bit i is set when host i was ready, so a cached result is only reused for the same readiness
     * pattern.
     */
    private long readyKey;
    private long cacheHits, cacheMisses, cacheBypasses, containedSources;

    /**
     * Cache entry holding a finished partition in compact form. Hosts are kept as identities and
     * as indices into the host list of the storing call, so a hit rebinds the pieces to the hosts
     * in the new call's list.
     */
    private static final class CachedPartition {
        final long[] source = new long[12];
        long ready;
        long[] hostIds = new long[0];
        int hostCount, pieceCount;
        int[] sizes = new int[0], sources = new int[0];
        int[] triangles = new int[0], hostIndices = new int[0];
        int[] rimIndices = new int[0], rimTriangles = new int[0];
        int[] rimEdges = new int[0];
        double[] polygons = new double[0];
        boolean success;

        /**
         * A match needs the same host count, the same readiness mask, exactly the same coordinate
         * bits and the same identity at every list position, so reordering the hosts causes a
         * miss.
         */
        boolean matches(long[] key, List<? extends Host> selected, long readyKey) {
            if (hostCount != selected.size() || this.ready != readyKey) return false;
            for (int i = 0; i < source.length; i++) if (this.source[i] != key[i]) return false;
            for (int i = 0; i < hostCount; i++) if (hostIds[i] != selected.get(i).topologyIdentity()) return false;
            return true;
        }

        /**
         * Copies the partition's current result into this entry. A failed result keeps its key
         * with zero pieces, so the failure itself is replayed. Arrays only grow, and polygons are
         * packed back to back without the fixed stride, so vertices is the total vertex count over
         * all pieces.
         */
        void store(ShaderPartition partition, List<? extends Host> selected, int vertices, boolean success) {
            this.success = success;
            System.arraycopy(partition.sourceKey, 0, source, 0, source.length);
            ready = partition.readyKey;
            if (hostIds.length < selected.size()) hostIds = new long[selected.size()];
            hostCount = selected.size();
            for (int i = 0; i < hostCount; i++) hostIds[i] = selected.get(i).topologyIdentity();
            int count = success ? partition.pieceCount : 0;
            if (sizes.length < count) {
                sizes = new int[count];
                sources = new int[count];
                triangles = new int[count];
                hostIndices = new int[count];
                rimIndices = new int[count];
                rimTriangles = new int[count];
                rimEdges = new int[count];
            }
            // For a failure vertices is zero, so no polygon storage is needed.
            if (polygons.length < vertices * 2) polygons = new double[vertices * 2];
            pieceCount = count;
            for (int i = 0, base = 0; i < count; i++) {
                sizes[i] = partition.pieceSizes[i];
                sources[i] = partition.pieceSources[i];
                triangles[i] = partition.pieceTriangles[i];
                // -1 stands for a null host.
                hostIndices[i] = -1;
                if (partition.pieceHosts[i] != null) for (int h = 0; h < hostCount; h++)
                    if (partition.pieceHosts[i] == selected.get(h)) { hostIndices[i] = h; break; }
                rimIndices[i] = -1;
                rimTriangles[i] = partition.rimTriangles[i];
                rimEdges[i] = partition.rimEdges[i];
                if (partition.rimHosts[i] != null) for (int h = 0; h < hostCount; h++)
                    if (partition.rimHosts[i] == selected.get(h)) { rimIndices[i] = h; break; }
                // Pieces are packed: base advances by two doubles per vertex, so sizes 3 and 4 put
                // piece 1 at offset 6.
                System.arraycopy(partition.pieces, i * POLYGON_STRIDE, polygons, base, sizes[i] * 2);
                base += sizes[i] * 2;
            }
        }

        /**
         * Restores a stored result into the partition's working arrays, mapping the stored indices
         * back to hosts in selected; subdivide only loads entries whose success flag is set.
         */
        void load(ShaderPartition partition, List<? extends Host> selected) {
            partition.pieceCount = pieceCount;
            for (int i = 0, base = 0; i < pieceCount; i++) {
                partition.pieceSizes[i] = sizes[i];
                partition.pieceSources[i] = sources[i];
                partition.pieceTriangles[i] = triangles[i];
                partition.pieceHosts[i] = hostIndices[i] < 0 ? null : selected.get(hostIndices[i]);
                partition.rimHosts[i] = rimIndices[i] < 0 ? null : selected.get(rimIndices[i]);
                partition.rimTriangles[i] = rimTriangles[i];
                partition.rimEdges[i] = rimEdges[i];
                System.arraycopy(polygons, base, partition.pieces, i * POLYGON_STRIDE, sizes[i] * 2);
                base += sizes[i] * 2;
            }
        }
    }

    /**
     * Drops the current pieces, candidates and ribbons, nulling their host slots up to the used
     * counts so no host references linger; the cache is kept.
     */
    void clear() {
        Arrays.fill(pieceHosts, 0, pieceCount, null);
        Arrays.fill(rimHosts, 0, pieceCount, null);
        pieceCount = 0;
        Arrays.fill(candidates, 0, candidateCount, null);
        candidateCount = 0;
        Arrays.fill(ribbonHosts, 0, ribbonCount, null);
        ribbonCount = 0;
    }
    /**
     * Also empties the whole cache and restarts its clock.
     */
    void reset() {
        clear();
        Arrays.fill(cache, null);
        Arrays.fill(cacheUse, 0L);
        cacheClock = 0L;
    }
    Host pieceHost(int i) { return pieceHosts[i]; }
    int pieceTriangle(int i) { return pieceTriangles[i]; }
    /**
     * A hosted piece returns its own host and triangle; an unattached piece falls back to its rim
     * host, which may also be null.
     */
    Host attachmentHost(int i) { return pieceHosts[i] != null ? pieceHosts[i] : rimHosts[i]; }
    int attachmentTriangle(int i) { return pieceHosts[i] != null ? pieceTriangles[i] : rimTriangles[i]; }
    boolean rimAttachment(int i) { return pieceHosts[i] == null && rimHosts[i] != null; }
    /**
     * Only pieces from subdivideRims carry a rim edge; rims found by attachRemainderRims keep the
     * -1 set by addPiece.
     */
    int attachmentEdge(int i) { return rimAttachment(i) ? rimEdges[i] : -1; }

    private static double squared(double x, double y, double z) { return x * x + y * y + z * z; }

    /**
     * Same as the six-argument form, without the grid path.
     */
    boolean subdivide(float[] vertices, double ox, double oy, double oz, List<? extends Host> hosts) {
        return subdivide(vertices, ox, oy, oz, hosts, false);
    }

    /**
     * Returns whether a partition was built, either freshly or replayed from the cache. The steps
     * run in a fixed order: reset state, look up the cache, try the grid split for regular water,
     * fall back to the general clip with culling, retry without culling when culling removed hosts
     * and left unclaimed pieces, attach rims, and store the result.
     */
    boolean subdivide(float[] vertices, double ox, double oy, double oz, List<? extends Host> hosts, boolean regularWater) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        clear();
        partitionOverflow = false;
        // cacheSlot also fills sourceKey and readyKey, which store() reads below, so it must run
        // after ox, oy and oz are set.
        int slot = cacheSlot(vertices, hosts);
        CachedPartition cached = slot < 0 ? null : cache[slot];
        // On a hit the stored pieces are copied back and the stored outcome is returned; a cached
        // failure leaves no pieces.
        if (cacheMatch) {
            // Every hit refreshes the slot's LRU stamp.
            cacheUse[slot] = ++cacheClock;
            if (cached.success) cached.load(this, hosts);
            if (PROFILE) cacheHits++;
            return cached.success;
        }
        if (PROFILE) { if (slot < 0) cacheBypasses++; else cacheMisses++; }
        boolean success = false;
        if (regularWater && completeGrid(vertices, hosts)) {
            success = gridPartition(vertices, hosts);
            // A failed grid attempt may have added pieces before it failed, so they are discarded
            // before the general path runs.
            if (!success) { clear(); partitionOverflow = false; }
        }
        if (!success) {
            success = partition(vertices, hosts, true);
        }
        // Culling may have dropped a host that would have covered the leftover area, so when any
        // piece is unattached the whole split is redone with every ready host considered.
        if (success && partitionRejected && hasUnattachedPieces()) {
            clear();
            partitionOverflow = false;
            success = partition(vertices, hosts, false);
        }
        // Rims are attached only after the final partition, because they depend on all hosted
        // pieces of the same source triangle.
        if (success) attachRemainderRims();
        if (slot >= 0 && (!success || pieceCount <= CACHE_PIECES)) {
            int vertexCount = 0;
            if (success) for (int i = 0; i < pieceCount; i++) vertexCount += pieceSizes[i];
            if (vertexCount <= CACHE_VERTICES) {
                // cached is the entry already in this slot: either an empty way (null) or the
                // least recently used entry, which is overwritten in place.
                if (cached == null) cache[slot] = cached = new CachedPartition();
                cached.store(this, hosts, vertexCount, success);
                cacheUse[slot] = ++cacheClock;
            }
        }
        return success;
    }

    /**
     * gridCells maps each host index to its row-major cell in the source's integer bounding box,
     * or -1 when the host lies outside it. gridOwners maps each cell to the host index + 1 of the
     * first host found there, and 0 when empty.
     */
    private final int[] gridCells = new int[MAX_PIECES];
    private final int[] gridOwners = new int[64];
    private boolean gridDuplicates;

    /**
     * Accepts only a flat source quad over an integer-aligned box of 1 to 64 cells, plus a list of
     * 4 to 128 ready, immutable hosts that are axis-aligned unit squares at one height within
     * 0.045 of the source. Returns whether every cell in the box has an owner. Example: source x
     * from 0.2 to 2.7 and z from 5 to 6 gives origin (0, 5), width 3 and depth 1, and a host with
     * corner (2, 5) lands in cell 0 * 3 + 2 = 2.
     */
    private boolean completeGrid(float[] vertices, List<? extends Host> hosts) {
        if (hosts.size() < 4 || hosts.size() > gridCells.length) return false;
        Arrays.fill(gridOwners, 0);
        gridDuplicates = false;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        double y0 = vertices[1] + oy;
        for (int vertex = 0; vertex < 4; vertex++) {
            double x = vertices[vertex * 5] + ox;
            double z = vertices[vertex * 5 + 2] + oz;
            if (!Double.isFinite(x) || !Double.isFinite(z)
                    || vertices[vertex * 5 + 1] + oy != y0) return false;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }
        double originX = Math.floor(minX), originZ = Math.floor(minZ);
        double endX = Math.ceil(maxX), endZ = Math.ceil(maxZ);
        double width = endX - originX, depth = endZ - originZ;
        // The source must be finite, and its integer box must hold between 1 and 64 cells, the
        // size of gridOwners.
        if (!Double.isFinite(y0) || width <= 0D || depth <= 0D
                || width * depth < 1D || width * depth > 64D) return false;
        double hostY = hosts.get(0).position(0, 1);
        // The host height is taken from the first host only; every host vertex must then match it
        // exactly.
        if (!Double.isFinite(hostY) || Math.abs(y0 - hostY) > 0.045D) return false;
        int covered = 0;
        for (int hostIndex = 0; hostIndex < hosts.size(); hostIndex++) {
            Host host = hosts.get(hostIndex);
            gridCells[hostIndex] = -1;
            if (!host.immutablePosition() || !host.ready()) return false;
            double minHostX = Double.POSITIVE_INFINITY, maxHostX = Double.NEGATIVE_INFINITY;
            double minHostZ = Double.POSITIVE_INFINITY, maxHostZ = Double.NEGATIVE_INFINITY;
            for (int vertex = 0; vertex < 4; vertex++) {
                double x = host.position(vertex, 0), z = host.position(vertex, 2);
                if (!Double.isFinite(x) || !Double.isFinite(z)
                        || host.position(vertex, 1) != hostY) return false;
                minHostX = Math.min(minHostX, x); maxHostX = Math.max(maxHostX, x);
                minHostZ = Math.min(minHostZ, z); maxHostZ = Math.max(maxHostZ, z);
            }
            // Each host must span exactly one unit on x and on z, starting at an integer
            // coordinate.
            if (minHostX != Math.floor(minHostX) || minHostZ != Math.floor(minHostZ)
                    || maxHostX != minHostX + 1D || maxHostZ != minHostZ + 1D) return false;
            // Checks that the four vertices are the four distinct corners in cyclic order. Mask
            // bit 0 marks maximum x and bit 1 marks maximum z, and a XOR of 3 between neighbours
            // means diagonal corners. Example: corners (0,0), (1,0), (1,1), (0,1) give masks 0, 1,
            // 3, 2, with neighbour XORs 1, 2, 1 and a closing XOR of 2.
            int seen = 0, previous = -1, first = -1;
            for (int vertex = 0; vertex < 4; vertex++) {
                double x = host.position(vertex, 0), z = host.position(vertex, 2);
                if ((x != minHostX && x != maxHostX) || (z != minHostZ && z != maxHostZ)) return false;
                int mask = (x == maxHostX ? 1 : 0) | (z == maxHostZ ? 2 : 0);
                if ((seen & (1 << mask)) != 0) return false;
                if (previous >= 0 && (previous ^ mask) == 3) return false;
                seen |= 1 << mask;
                previous = mask;
                if (vertex == 0) first = mask;
            }
            if (seen != 15 || (previous ^ first) == 3) return false;
            // Hosts outside the box keep cell -1; gridPartition ignores them, and they do not fail
            // the check.
            if (minHostX < originX || minHostX >= endX || minHostZ < originZ || minHostZ >= endZ) continue;
            int cell = (int) ((minHostZ - originZ) * width + minHostX - originX);
            gridCells[hostIndex] = cell;
            // A second host in an occupied cell is only flagged; gridPartition then requires exact
            // projections from all cell hosts.
            if (gridOwners[cell] != 0) gridDuplicates = true;
            else {
                gridOwners[cell] = hostIndex + 1;
                covered++;
            }
        }
        // Duplicate hosts do not count twice, so full coverage means every cell has at least one
        // host.
        return covered == (int) (width * depth);
    }

    /**
     * Clips each source triangle against the two triangles of each cell owner, with no remainder
     * tracking. It succeeds only if the owned pieces of every non-degenerate source triangle add
     * up to its full parameter area of 0.5, within 1e-9. Any failed projection or overflow fails
     * the whole attempt.
     */
    private boolean gridPartition(float[] vertices, List<? extends Host> hosts) {
        partitionRejected = false;
        for (int source = 0; source < 2; source++) {
            // Source triangle 0 uses quad vertices 0, 1, 2 and source triangle 1 uses 0, 2, 3, the
            // same split as the host triangles.
            int v1 = source == 0 ? 1 : 2, v2 = source == 0 ? 2 : 3;
            sourceVertex(vertices, 0, 0); sourceVertex(vertices, v1, 1); sourceVertex(vertices, v2, 2);
            sourceBounds(sourceX, 0); sourceBounds(sourceY, 1); sourceBounds(sourceZ, 2);
            double ux = sourceX[1] - sourceX[0], uz = sourceZ[1] - sourceZ[0];
            double vx = sourceX[2] - sourceX[0], vz = sourceZ[2] - sourceZ[0];
            // Degeneracy is tested on the y component of the normal only, that is, on the
            // triangle's footprint in the x-z plane.
            if (squared(0D, uz * vx - ux * vz, 0D) < 1e-20D) continue;
            // planeEpsilon is the summed squared distance that three source vertices, each offset
            // vertically by dy0 from a horizontal host, would give. When duplicate hosts exist,
            // every projection must reproduce it exactly, or the grid path is abandoned.
            double dy0 = sourceY[0] - hosts.get(0).position(0, 1);
            double planeEpsilon = dy0 * dy0 + dy0 * dy0 + dy0 * dy0;
            double surfaceArea = 0D;
            for (int hostIndex = 0; hostIndex < hosts.size(); hostIndex++) {
                int cell = gridCells[hostIndex];
                if (cell < 0) continue;
                Host host = hosts.get(hostIndex);
                // A host whose bounding box is clear of this source triangle adds nothing.
                if (excludesSourceBounds(host)) continue;
                for (int triangle = 0; triangle < 2; triangle++) {
                    // Every cell host is projected, owner or not, so the duplicate check covers
                    // all of them.
                    if (!projectSource(host, triangle)) return false;
                    if (gridDuplicates && projectDistance != planeEpsilon) return false;
                    // Only the cell's first host clips, and host triangles lying wholly outside
                    // one of their own edges are skipped.
                    if (gridOwners[cell] != hostIndex + 1 || excludesSource()) continue;
                    // Clipping starts from the whole source triangle in parameter space, with
                    // corners (0,0), (1,0) and (0,1).
                    polygonA[0] = 0D; polygonA[1] = 0D;
                    polygonA[2] = 1D; polygonA[3] = 0D;
                    polygonA[4] = 0D; polygonA[5] = 1D;
                    int count = 3; double[] polygon = polygonA, output = polygonB;
                    for (int edge = 0; edge < 3 && count > 0; edge++) {
                        // The grid path keeps no remainder, so only the clipped output is built
                        // here.
                        int clippedCount = 0, previous = count - 1;
                        double px = polygon[previous * 2], py = polygon[previous * 2 + 1];
                        double previousDistance = halfPlane(px, py, edge);
                        for (int current = 0; current < count; current++) {
                            double cx = polygon[current * 2], cy = polygon[current * 2 + 1];
                            double currentDistance = halfPlane(cx, cy, edge);
                            boolean previousInside = previousDistance >= 0D;
                            boolean currentInside = currentDistance >= 0D;
                            if (currentInside != previousInside) {
                                // Parameter along the polygon edge where the interpolated weight
                                // reaches zero; for example, weights 0.2 and -0.6 give 0.2 / 0.8 =
                                // 0.25.
                                double amount = previousDistance / (previousDistance - currentDistance);
                                clippedCount = append(output, clippedCount, px + (cx - px) * amount,
                                        py + (cy - py) * amount);
                            }
                            if (currentInside) clippedCount = append(output, clippedCount, cx, cy);
                            px = cx; py = cy; previousDistance = currentDistance; previous = current;
                        }
                        count = clippedCount; double[] swap = polygon; polygon = output; output = swap;
                    }
                    double area = area(polygon, count);
                    // Slivers of 1e-12 or less are dropped, and the area sum counts only the
                    // stored pieces.
                    if (area > 1e-12D) {
                        surfaceArea += area;
                        addPiece(polygon, count, source, host, triangle);
                    }
                    if (partitionOverflow) return false;
                }
            }
            // The cells tile the box, so the owned pieces must cover the source triangle exactly;
            // a gap or overlap above 1e-9 fails.
            if (Math.abs(surfaceArea - 0.5D) > 1e-9D) return false;
        }
        return pieceCount > 0;
    }

    /**
     * The general split. For each source triangle, the triangles of ready hosts that lie within
     * 0.045 of it are ordered by summed squared distance, nearest first. Each in turn claims the
     * inside part of every remaining polygon, the outside parts pass to the next candidate, and
     * whatever is left becomes unattached pieces. Returns true only when at least one hosted piece
     * was made. With allowImmutableCulling, immutable hosts are first rejected by bounding box and
     * by weights, and any rejection sets partitionRejected.
     */
    private boolean partition(float[] vertices, List<? extends Host> hosts, boolean allowImmutableCulling) {
        partitionRejected = false;
        boolean success = false;
        for (int source = 0; source < 2; source++) {
            int v1 = source == 0 ? 1 : 2, v2 = source == 0 ? 2 : 3;
            sourceVertex(vertices, 0, 0); sourceVertex(vertices, v1, 1); sourceVertex(vertices, v2, 2);
            sourceBounds(sourceX, 0); sourceBounds(sourceY, 1); sourceBounds(sourceZ, 2);
            double ux = sourceX[1] - sourceX[0], uy = sourceY[1] - sourceY[0], uz = sourceZ[1] - sourceZ[0];
            double vx = sourceX[2] - sourceX[0], vy = sourceY[2] - sourceY[0], vz = sourceZ[2] - sourceZ[0];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // A degenerate source triangle produces no pieces.
            if (squared(nx, ny, nz) < 1e-20D) continue;
            Arrays.fill(candidates, 0, candidateCount, null);
            candidateCount = 0;
            for (Host host : hosts) {
                if (!host.ready()) continue;
                // Bounding-box culling runs only when the list has at most 128 hosts, so two
                // triangles per host always fit in the 256 candidate slots.
                if (allowImmutableCulling && hosts.size() <= candidates.length / 2
                        && host.immutablePosition() && excludesSourceBounds(host)) {
                    partitionRejected = true;
                    continue;
                }
                for (int triangle = 0; triangle < 2; triangle++) {
                    if (!projectSource(host, triangle)) continue;
                    // Running out of candidate slots fails the whole partition.
                    if (candidateCount == candidates.length) return false;
                    boolean rejected = allowImmutableCulling && host.immutablePosition() && excludesSource();
                    // For immutable hosts that were not rejected, the weights are saved now under
                    // the candidate's insertion index, so the clip pass can reuse them instead of
                    // projecting again. That index travels with the entry through the sort.
                    int projection = host.immutablePosition() && !rejected ? candidateCount : -1;
                    if (projection >= 0) System.arraycopy(hostWeights, 0, projectedWeights, projection * 9, 9);
                    int insert = candidateCount++;
                    // Insertion sort by projectDistance; the strict comparison keeps equal
                    // distances in list order, so earlier hosts win ties.
                    while (insert > 0 && candidateDistances[insert - 1] > projectDistance) {
                        candidates[insert] = candidates[insert - 1];
                        candidateTriangles[insert] = candidateTriangles[insert - 1];
                        candidateDistances[insert] = candidateDistances[insert - 1];
                        candidateOutside[insert] = candidateOutside[insert - 1];
                        candidateProjections[insert] = candidateProjections[insert - 1];
                        insert--;
                    }
                    candidates[insert] = host;
                    candidateTriangles[insert] = triangle;
                    candidateDistances[insert] = projectDistance;
                    candidateOutside[insert] = rejected;
                    candidateProjections[insert] = projection;
                }
            }
            // The remainder starts as the whole source triangle with its exact area of 0.5.
            remainingCount = 1; remainderSizes[0] = 3; remainderAreas[0] = 0.5D;
            remainder[0] = 0D; remainder[1] = 0D; remainder[2] = 1D; remainder[3] = 0D;
            remainder[4] = 0D; remainder[5] = 1D;
            // Only the first usable candidate may take the whole triangle at once, because later
            // candidates face area already claimed by earlier ones.
            boolean noPriorPiece = true;
            // The loop stops early once nothing remains to claim.
            for (int entry = 0; entry < candidateCount && remainingCount > 0; entry++) {
                Host host = candidates[entry];
                int triangle = candidateTriangles[entry];
                // Candidates marked outside during collection are skipped and count as a culling
                // rejection.
                if (candidateOutside[entry]) { partitionRejected = true; continue; }
                int projection = candidateProjections[entry];
                // Weights saved at collection time are reloaded; mutable hosts are projected
                // again.
                if (projection >= 0) System.arraycopy(projectedWeights, projection * 9, hostWeights, 0, 9);
                else if (!projectSource(host, triangle)) continue;
                // Mutable hosts were not checked during collection, so their weight-based
                // rejection happens here.
                if (allowImmutableCulling && !host.immutablePosition() && excludesSource()) {
                    partitionRejected = true;
                    continue;
                }
                // When every source corner is inside all three host edges, the whole triangle
                // becomes one piece and this source triangle is finished.
                if (noPriorPiece && containsSource()) {
                    addPiece(remainder, 3, source, host, triangle);
                    if (partitionOverflow) return false;
                    if (PROFILE) containedSources++;
                    success = true;
                    remainingCount = 0;
                    break;
                }
                // From here on the candidate counts as prior, even if it claims no area.
                noPriorPiece = false;
                nextCount = 0;
                for (int polygonIndex = 0; polygonIndex < remainingCount; polygonIndex++) {
                    int inputCount = remainderSizes[polygonIndex];
                    System.arraycopy(remainder, polygonIndex * POLYGON_STRIDE, polygonA, 0, inputCount * 2);
                    double[] polygon = polygonA, output = polygonB;
                    double inputArea = remainderAreas[polygonIndex];
                    boolean exactInputArea = true;
                    int count = inputCount;
                    // Cuts the polygon by each host edge in turn. The inside part keeps being
                    // clipped, and the outside part at each edge goes to the next remainder, so
                    // the remainder polygons and the final piece together cover the input.
                    for (int edge = 0; edge < 3 && count > 0; edge++) {
                        int insideCount = 0;
                        for (int vertex = 0; vertex < count; vertex++) {
                            double distance = halfPlane(polygon[vertex * 2], polygon[vertex * 2 + 1], edge);
                            edgeDistances[vertex] = distance;
                            if (distance >= 0D) insideCount++;
                        }
                        // Fully inside this edge: nothing is cut, and the polygon and its exact
                        // area stay as they are.
                        if (insideCount == count) continue;
                        // Fully outside: the whole current polygon goes back to the remainder,
                        // using the input's known area when no cut has happened yet.
                        if (insideCount == 0) {
                            double keptArea = exactInputArea ? inputArea : area(polygon, count);
                            if (keptArea > 1e-12D) addRemainder(polygon, count, keptArea);
                            if (partitionOverflow) return false;
                            count = 0;
                            break;
                        }

                        // Splits into both sides at once: each edge crossing adds the intersection
                        // point to both polygons, so the two parts share the cut.
                        int clippedCount = 0, outsideCount = 0;
                        int previous = count - 1; double previousDistance = edgeDistances[previous];
                        boolean previousInside = previousDistance >= 0D;
                        for (int current = 0; current < count; current++) {
                            double currentX = polygon[current * 2], currentY = polygon[current * 2 + 1];
                            double currentDistance = edgeDistances[current];
                            boolean currentInside = currentDistance >= 0D;
                            if (currentInside != previousInside) {
                                double amount = previousDistance / (previousDistance - currentDistance);
                                double intersectX = polygon[previous * 2] + (currentX - polygon[previous * 2]) * amount;
                                double intersectY = polygon[previous * 2 + 1] + (currentY - polygon[previous * 2 + 1]) * amount;
                                clippedCount = append(output, clippedCount, intersectX, intersectY);
                                outsideCount = append(outside, outsideCount, intersectX, intersectY);
                            }
                            if (currentInside) clippedCount = append(output, clippedCount, currentX, currentY);
                            else outsideCount = append(outside, outsideCount, currentX, currentY);
                            previous = current;
                            previousDistance = currentDistance;
                            previousInside = currentInside;
                        }
                        // The cut-away part keeps its vertex order, so the shoelace formula
                        // measures it; slivers of 1e-12 or less are dropped.
                        double keptArea = area(outside, outsideCount);
                        if (keptArea > 1e-12D) addRemainder(outside, outsideCount, keptArea);
                        count = clippedCount;
                        double[] swap = polygon; polygon = output; output = swap;
                        // After a cut, the stored input area no longer applies.
                        exactInputArea = false;
                        if (partitionOverflow) return false;
                    }
                    // An unclipped polygon reuses its stored area; a clipped one is measured.
                    double pieceArea = count < 3 ? 0D : exactInputArea ? inputArea : area(polygon, count);
                    if (pieceArea > 1e-12D) {
                        addPiece(polygon, count, source, host, triangle);
                        success = true;
                    }
                    if (partitionOverflow) return false;
                }
                // Swaps the buffers so the next candidate works on the polygons just left over,
                // and the old arrays become the next output.
                double[] swap = remainder; remainder = nextRemainder; nextRemainder = swap;
                int[] sizeSwap = remainderSizes; remainderSizes = nextRemainderSizes; nextRemainderSizes = sizeSwap;
                double[] areaSwap = remainderAreas; remainderAreas = nextRemainderAreas; nextRemainderAreas = areaSwap;
                remainingCount = nextCount;
            }
            // Remainders are added with a null host and triangle 0, which hasUnattachedPieces and
            // attachRemainderRims look for.
            for (int polygonIndex = 0; polygonIndex < remainingCount; polygonIndex++) {
                int count = remainderSizes[polygonIndex];
                System.arraycopy(remainder, polygonIndex * POLYGON_STRIDE, polygonA, 0, count * 2);
                // Whatever no host covered is kept as unattached pieces.
                addPiece(polygonA, count, source, null, 0);
                if (partitionOverflow) return false;
            }
        }
        // Success needs at least one hosted piece; pieces from the first source triangle remain
        // even when the second contributes nothing.
        return success && pieceCount > 0;
    }

    /**
     * Vertices have a stride of five floats with x, y, z first, and the world offset is added in
     * double precision.
     */
    private void sourceVertex(float[] vertices, int input, int output) {
        sourceX[output] = vertices[input * 5] + ox;
        sourceY[output] = vertices[input * 5 + 1] + oy;
        sourceZ[output] = vertices[input * 5 + 2] + oz;
    }

    private void sourceBounds(double[] axis, int index) {
        sourceMin[index] = Math.min(axis[0], Math.min(axis[1], axis[2]));
        sourceMax[index] = Math.max(axis[0], Math.max(axis[1], axis[2]));
    }

    /**
     * True when, on some axis, the ranges of the source triangle and the host are apart by more
     * than a margin of 0.045 plus small relative terms. A first test uses the base margin. Only if
     * that test separates them is rejectionCondition fetched and the margin widened in proportion
     * to it. A non-finite condition stops all rejection for this host, and axes with non-finite or
     * inverted bounds are skipped.
     */
    private boolean excludesSourceBounds(Host host) {
        for (int axis = 0; axis < 3; axis++) {
            double hostMin = host.minimum(axis), hostMax = host.maximum(axis);
            double varyingMin = sourceMin[axis], varyingMax = sourceMax[axis];
            if (!Double.isFinite(hostMin + hostMax + varyingMin + varyingMax)) continue;
            if (hostMin > hostMax) continue;
            double scale = Math.max(1D, Math.max(Math.max(Math.abs(hostMin), Math.abs(hostMax)),
                    Math.max(Math.abs(varyingMin), Math.abs(varyingMax))));
            // Example: with coordinates near 100 and a 1-unit host, epsilon is 0.045 + 2e-10 +
            // 32768 * 2^-46, about 0.045 + 6.7e-10.
            double epsilon = 0.045D + 2e-10D * (hostMax - hostMin) + 8192D * 4D * Math.ulp(scale);
            if (varyingMax < hostMin - epsilon || varyingMin > hostMax + epsilon) {
                double condition = host.rejectionCondition();
                if (!Double.isFinite(condition)) return false;
                epsilon += 8192D * 4D * Math.ulp(scale) * (condition - 1D);
                if (varyingMax < hostMin - epsilon || varyingMin > hostMax + epsilon) return true;
            }
        }
        return false;
    }

    /**
     * Gives each unattached piece a rim host. All hosted pieces of the same source triangle that
     * share an edge longer than 1e-10 with it must belong to one host, and that host becomes the
     * rim. A piece touching two hosts, or none, is left without a rim.
     */
    private void attachRemainderRims() {
        for (int piece = 0; piece < pieceCount; piece++) {
            if (pieceHosts[piece] != null) continue;
            Host selected = null; int selectedTriangle = 0; double selectedLength = 0D; boolean ambiguous = false;
            for (int other = 0; other < pieceCount; other++) {
                if (pieceHosts[other] == null || pieceSources[piece] != pieceSources[other]) continue;
                double shared = sharedEdge(piece, other);
                // The test is written as a negation so that a NaN length is also skipped.
                if (!(shared > 1e-10D)) continue;
                if (selected != null && selected != pieceHosts[other]) {
                    ambiguous = true; break;
                }
                selected = pieceHosts[other];
                // The rim triangle comes from the longest shared edge among that host's pieces.
                if (shared > selectedLength) {
                    selectedLength = shared;
                    selectedTriangle = pieceTriangles[other];
                }
            }
            if (!ambiguous) {
                rimHosts[piece] = selected;
                rimTriangles[piece] = selectedTriangle;
            }
        }
    }

    /**
     * Returns the longest collinear overlap, in parameter units, between any edge of piece a and
     * any edge of piece b. Example: an a-edge from (0,0) to (1,0) and a b-edge from (0.5,0) to
     * (2,0) give t0 = 0.5 and t1 = 2, so the overlap is 1 - 0.5 = 0.5. Disjoint edges give a
     * negative overlap, which the max discards.
     */
    private double sharedEdge(int a, int b) {
        int aOffset = a * POLYGON_STRIDE, bOffset = b * POLYGON_STRIDE;
        double shared = 0D;
        for (int previous = pieceSizes[a] - 1, current = 0; current < pieceSizes[a]; previous = current++) {
            double ax = pieces[aOffset + previous * 2], ay = pieces[aOffset + previous * 2 + 1];
            double dx = pieces[aOffset + current * 2] - ax, dy = pieces[aOffset + current * 2 + 1] - ay;
            double lengthSquared = dx * dx + dy * dy;
            if (!(lengthSquared > 1e-20D)) continue;
            double length = Math.sqrt(lengthSquared);
            for (int previousB = pieceSizes[b] - 1, currentB = 0; currentB < pieceSizes[b]; previousB = currentB++) {
                double px = pieces[bOffset + previousB * 2] - ax, py = pieces[bOffset + previousB * 2 + 1] - ay;
                double cx = pieces[bOffset + currentB * 2] - ax, cy = pieces[bOffset + currentB * 2 + 1] - ay;
                double tolerance = 1e-10D * length;
                // Each cross product equals the distance to a's edge line times that edge's
                // length, so both b endpoints must lie within 1e-10 of the line.
                if (Math.abs(dx * py - dy * px) > tolerance || Math.abs(dx * cy - dy * cx) > tolerance) continue;
                double t0 = (px * dx + py * dy) / lengthSquared;
                double t1 = (cx * dx + cy * dy) / lengthSquared;
                double overlap = Math.min(1D, Math.max(t0, t1)) - Math.max(0D, Math.min(t0, t1));
                shared = Math.max(shared, overlap * length);
            }
        }
        return shared;
    }

    /**
     * Computes barycentric weights for an offset from the basis origin. A point outside the
     * triangle is snapped to the nearest point on the closest edge, and the weights come from that
     * point. Edge 0 runs from corner 0 to 1, edge 1 from corner 1 to 2, and edge 2 from corner 2
     * to 0, so output[edge] and output[(edge + 1) % 3] share the weight. Example: a nearest point
     * halfway along edge 1 gives (0, 0.5, 0.5).
     */
    static boolean rimWeights(ShaderGeometry.Basis basis, double x, double y, double z, double[] output) {
        if (!basis.weights(x, y, z, output)) return false;
        // A point inside the triangle keeps its exact weights.
        if (output[0] >= 0D && output[1] >= 0D && output[2] >= 0D) return true;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int edge = 0; edge < 3; edge++) {
            double ax = edge == 1 ? basis.ux : edge == 2 ? basis.vx : 0D;
            double ay = edge == 1 ? basis.uy : edge == 2 ? basis.vy : 0D;
            double az = edge == 1 ? basis.uz : edge == 2 ? basis.vz : 0D;
            double bx = edge == 0 ? basis.ux : edge == 1 ? basis.vx : 0D;
            double by = edge == 0 ? basis.uy : edge == 1 ? basis.vy : 0D;
            double bz = edge == 0 ? basis.uz : edge == 1 ? basis.vz : 0D;
            double dx = bx - ax, dy = by - ay, dz = bz - az;
            double amount = Math.max(0D, Math.min(1D, ((x - ax) * dx + (y - ay) * dy + (z - az) * dz)
                    / (dx * dx + dy * dy + dz * dz)));
            double distance = squared(x - ax - amount * dx, y - ay - amount * dy, z - az - amount * dz);
            if (distance >= bestDistance) continue;
            bestDistance = distance; output[0] = output[1] = output[2] = 0D;
            output[edge] = 1D - amount; output[(edge + 1) % 3] = amount;
        }
        return Double.isFinite(bestDistance);
    }

    // Returns 1 + corner * 4 + host edge, 0 when all or none are bound, -1 when no single rim fits.
    static int fallbackRim(Host[] hosts, double[] triangle) {
        // The array holds one host per quad corner, so four non-null entries means every corner is
        // bound.
        int attached = 0;
        for (Host host : hosts) if (host != null) attached++;
        if (attached == 0 || attached == 4) return 0;
        Host selected = null; int selectedCorner = -1, selectedEdge = -1;
        // Looks for neighbouring corners bound to the same host whose two points lie on one host
        // edge; the triangle array holds xyz per corner at corner * 3. Every such pair must agree
        // on host and edge, and every bound corner must use that host, or the result is -1.
        // Example: corners 2 and 3 on host edge 1 give 1 + 2 * 4 + 1 = 10.
        for (int corner = 0; corner < 4; corner++) {
            int next = (corner + 1) & 3;
            if (hosts[corner] == null || hosts[corner] != hosts[next]) continue;
            int edge = sharedHostEdge(hosts[corner], triangle, corner * 3, next * 3);
            if (edge < 0) continue;
            if (selected != null && (selected != hosts[corner] || selectedEdge != edge)) return -1;
            selected = hosts[corner]; selectedCorner = corner; selectedEdge = edge;
        }
        if (selectedCorner < 0) return -1;
        for (Host host : hosts) if (host != null && host != selected) return -1;
        return 1 + selectedCorner * 4 + selectedEdge;
    }

    /**
     * Returns the first host edge (0 to 3, from vertex edge to vertex edge + 1) on which both
     * points a and b lie, or -1 when none fits. The tolerance is 1e-5 of the edge length plus 64
     * ulps of the coordinate scale. Both projections must fall inside the edge, with a 1e-5
     * overshoot allowed, and must span more than the tolerance, so a single point does not count.
     */
    private static int sharedHostEdge(Host host, double[] triangle, int a, int b) {
        for (int edge = 0; edge < 4; edge++) {
            int next = (edge + 1) & 3;
            double ax = host.position(edge, 0), ay = host.position(edge, 1), az = host.position(edge, 2);
            double dx = host.position(next, 0) - ax, dy = host.position(next, 1) - ay, dz = host.position(next, 2) - az;
            double lengthSquared = squared(dx, dy, dz);
            if (!(lengthSquared > 1e-20D)) continue;
            double scale = Math.max(1D, Math.max(Math.abs(ax), Math.max(Math.abs(ay), Math.abs(az))));
            double tolerance = 1e-5D * Math.sqrt(lengthSquared) + 64D * Math.ulp(scale);
            double t0 = ((triangle[a] - ax) * dx + (triangle[a + 1] - ay) * dy + (triangle[a + 2] - az) * dz)
                    / lengthSquared;
            double t1 = ((triangle[b] - ax) * dx + (triangle[b + 1] - ay) * dy + (triangle[b + 2] - az) * dz)
                    / lengthSquared;
            if (!Double.isFinite(t0 + t1) || t0 < -1e-5D || t0 > 1D + 1e-5D
                    || t1 < -1e-5D || t1 > 1D + 1e-5D
                    || Math.abs(t0 - t1) * Math.sqrt(lengthSquared) <= tolerance) continue;
            double d0 = squared(triangle[a] - ax - t0 * dx, triangle[a + 1] - ay - t0 * dy,
                    triangle[a + 2] - az - t0 * dz);
            double d1 = squared(triangle[b] - ax - t1 * dx, triangle[b + 1] - ay - t1 * dy,
                    triangle[b + 2] - az - t1 * dz);
            if (!(d0 > tolerance * tolerance) && !(d1 > tolerance * tolerance)) return edge;
        }
        return -1;
    }

    /**
     * Projects a point onto host edge edge, clamped to the edge, and writes weights for the host
     * triangle holding that edge. Edges 0 and 1 belong to triangle 0 (vertices 0, 1, 2), and edges
     * 2 and 3 to triangle 1 (vertices 0, 2, 3). Example: edge 3 runs from vertex 3 to vertex 0,
     * which are corners 2 and 0 of triangle 1, so t = 0.25 gives (0.25, 0, 0.75).
     */
    static boolean edgeWeights(Host host, int edge, double x, double y, double z, double[] output) {
        int next = (edge + 1) & 3;
        double ax = host.position(edge, 0), ay = host.position(edge, 1), az = host.position(edge, 2);
        double dx = host.position(next, 0) - ax, dy = host.position(next, 1) - ay, dz = host.position(next, 2) - az;
        double lengthSquared = squared(dx, dy, dz);
        if (!(lengthSquared > 1e-20D)) return false;
        double t = ((x - ax) * dx + (y - ay) * dy + (z - az) * dz) / lengthSquared;
        t = Math.max(0D, Math.min(1D, t));
        // Clamping keeps t within [0, 1], but Math.max and Math.min pass a NaN projection through,
        // so it is caught here.
        if (!Double.isFinite(t)) return false;
        output[0] = output[1] = output[2] = 0D;
        if (edge == 0) { output[0] = 1D - t; output[1] = t; }
        else if (edge == 3) { output[0] = t; output[2] = 1D - t; }
        else { output[1] = 1D - t; output[2] = t; }
        return true;
    }

    /**
     * The candidate arrays are shared by two users. partition fills them with host triangles
     * sorted by distance. collectRimChain fills them with host edges sorted by start along the
     * rim, where candidateTriangles holds the edge index and candidateDistances and candidateEnds
     * hold the covered interval.
     */
    private static final int MAX_CANDIDATES = MAX_PIECES * 2;
    private final Host[] candidates = new Host[MAX_CANDIDATES];
    private final int[] candidateTriangles = new int[MAX_CANDIDATES];
    private final int[] candidateProjections = new int[MAX_CANDIDATES];
    private final double[] projectedWeights = new double[MAX_CANDIDATES * 9];
    private final boolean[] candidateOutside = new boolean[MAX_CANDIDATES];
    private final double[] candidateDistances = new double[MAX_CANDIDATES];
    private final double[] candidateEnds = new double[MAX_CANDIDATES];
    /**
     * The accepted rim chain, copied out of the candidate arrays because collectRimChain for the
     * next edge overwrites them.
     */
    private final Host[] ribbonHosts = new Host[MAX_CANDIDATES];
    private final int[] ribbonEdges = new int[MAX_CANDIDATES];
    private final double[] ribbonStarts = new double[MAX_CANDIDATES];
    private final double[] ribbonEnds = new double[MAX_CANDIDATES];
    private int ribbonCount;
    private int candidateCount;
    /**
     * Summed squared distance from the three source vertices to their projections, set by
     * projectSource.
     */
    private double projectDistance;

    /**
     * Rim split. Exactly one quad edge must be covered end to end by a chain of parallel host
     * edges, with no host twice in a row. Each source triangle is then cut into slabs across that
     * edge, one per host edge. Each slab is stored as an unattached piece whose rim host, triangle
     * and edge come from the chain. The slabs of each non-degenerate triangle must cover its full
     * area of 0.5 within 1e-9, and a success is stored in the cache under subdivide's key scheme.
     */
    boolean subdivideRims(float[] vertices, double localX, double localY, double localZ, List<? extends Host> hosts) {
        ox = localX; oy = localY; oz = localZ;
        clear();
        partitionOverflow = false;
        int rimEdge = -1;
        for (int edge = 0; edge < 4; edge++) {
            if (!collectRimChain(vertices, edge, hosts)) continue;
            // Two qualifying edges are ambiguous, so the call fails.
            if (rimEdge >= 0) { clear(); return false; }
            rimEdge = edge; ribbonCount = candidateCount;
            System.arraycopy(candidates, 0, ribbonHosts, 0, ribbonCount);
            System.arraycopy(candidateTriangles, 0, ribbonEdges, 0, ribbonCount);
            System.arraycopy(candidateDistances, 0, ribbonStarts, 0, ribbonCount);
            System.arraycopy(candidateEnds, 0, ribbonEnds, 0, ribbonCount);
        }
        if (rimEdge < 0) return false;
        // The rim runs from quad vertex rimEdge to the next one, wrapping from 3 to 0.
        int v0 = rimEdge * 5, v1 = ((rimEdge + 1) & 3) * 5;
        double ax = vertices[v0] + ox, ay = vertices[v0 + 1] + oy, az = vertices[v0 + 2] + oz;
        // The rim direction is built from differences of the float coordinates, so the world
        // offset cancels out and is left out.
        double rimDx = (double) vertices[v1] - vertices[v0], rimDy = (double) vertices[v1 + 1] - vertices[v0 + 1], rimDz = (double) vertices[v1 + 2] - vertices[v0 + 2];
        double rimLengthSquared = squared(rimDx, rimDy, rimDz);
        for (int source = 0; source < 2; source++) {
            int v1i = source == 0 ? 1 : 2, v2i = source == 0 ? 2 : 3;
            sourceVertex(vertices, 0, 0); sourceVertex(vertices, v1i, 1); sourceVertex(vertices, v2i, 2);
            double ux = sourceX[1] - sourceX[0], uy = sourceY[1] - sourceY[0], uz = sourceZ[1] - sourceZ[0];
            double vx = sourceX[2] - sourceX[0], vy = sourceY[2] - sourceY[0], vz = sourceZ[2] - sourceZ[0];
            // Degenerate source triangles are skipped, as in partition.
            if (squared(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx) < 1e-20D) continue;
            double sourceArea = 0D;
            for (int ribbon = 0; ribbon < ribbonCount; ribbon++) {
                for (int vertex = 0; vertex < 3; vertex++) {
                    // t is the source vertex's position along the rim edge, 0 at its start and 1
                    // at its end. Storing t - start and end - t as weights 0 and 1 lets halfPlane
                    // clip to start <= t <= end. Example: for a ribbon from 0.25 to 0.5, a vertex
                    // at t = 0.75 gives 0.5 and -0.25, so it lies outside the second plane.
                    double t = ((sourceX[vertex] - ax) * rimDx + (sourceY[vertex] - ay) * rimDy + (sourceZ[vertex] - az) * rimDz) / rimLengthSquared;
                    hostWeights[vertex * 3] = t - ribbonStarts[ribbon];
                    hostWeights[vertex * 3 + 1] = ribbonEnds[ribbon] - t;
                }
                polygonA[0] = 0D; polygonA[1] = 0D; polygonA[2] = 1D; polygonA[3] = 0D; polygonA[4] = 0D; polygonA[5] = 1D;
                double[] polygon = polygonA, output = polygonB; int count = 3;
                // Only planes 0 and 1 are used: the two slab sides set above.
                for (int plane = 0; plane < 2 && count > 0; plane++) {
                    int next = 0, previous = count - 1;
                    double previousDistance = halfPlane(polygon[previous * 2], polygon[previous * 2 + 1], plane);
                    for (int current = 0; current < count; current++) {
                        double cx = polygon[current * 2], cy = polygon[current * 2 + 1];
                        double currentDistance = halfPlane(cx, cy, plane);
                        if ((currentDistance >= 0D) != (previousDistance >= 0D)) {
                            double amount = previousDistance / (previousDistance - currentDistance);
                            next = append(output, next, polygon[previous * 2] + (cx - polygon[previous * 2]) * amount,
                                    polygon[previous * 2 + 1] + (cy - polygon[previous * 2 + 1]) * amount);
                        }
                        if (currentDistance >= 0D) next = append(output, next, cx, cy);
                        previous = current; previousDistance = currentDistance;
                    }
                    count = next; double[] swap = polygon; polygon = output; output = swap;
                }
                double area = area(polygon, count);
                if (area > 1e-12D) {
                    int stored = pieceCount; int edge = ribbonEdges[ribbon];
                    addPiece(polygon, count, source, null, 0);
                    if (partitionOverflow) { clear(); return false; }
                    // The host triangle follows from the edge as in edgeWeights: edges 0 and 1 lie
                    // in triangle 0, and edges 2 and 3 in triangle 1.
                    rimHosts[stored] = ribbonHosts[ribbon]; rimTriangles[stored] = edge < 2 ? 0 : 1; rimEdges[stored] = edge; sourceArea += area;
                }
            }
            // The ribbons abut and span 0 to 1, so together they must cover each source triangle
            // fully.
            if (Math.abs(sourceArea - 0.5D) > 1e-9D) { clear(); return false; }
        }
        if (pieceCount == 0) return false;
        // The key uses the same host identities, ready mask and coordinates as subdivide, so a
        // later subdivide with identical inputs replays these rim pieces.
        int slot = cacheSlot(vertices, hosts); int vertexCount = 0;
        for (int piece = 0; piece < pieceCount; piece++) vertexCount += pieceSizes[piece];
        if (slot >= 0 && pieceCount <= CACHE_PIECES && vertexCount <= CACHE_VERTICES) {
            if (cache[slot] == null) cache[slot] = new CachedPartition();
            cache[slot].store(this, hosts, vertexCount, true);
            cacheUse[slot] = ++cacheClock;
        }
        return true;
    }

    /**
     * Builds the host-edge chain along quad edge rimEdge, and every quad vertex must project
     * within [0, 1] on that edge. A ready host edge qualifies when three conditions hold. It must
     * be parallel to the rim. The rim start must lie within 0.045 of the host triangle holding the
     * edge. That foot point must lie on the edge's line. Each qualifying edge's interval on the
     * rim, clipped to [0, 1], is kept sorted by start. A valid chain has at least two intervals,
     * starts at 0, ends at 1, meets end to start within 1e-10, and never repeats a host twice in a
     * row.
     */
    private boolean collectRimChain(float[] vertices, int rimEdge, List<? extends Host> hosts) {
        Arrays.fill(candidates, 0, candidateCount, null);
        candidateCount = 0;
        int v0 = rimEdge * 5, v1 = ((rimEdge + 1) & 3) * 5;
        double ax = vertices[v0] + ox, ay = vertices[v0 + 1] + oy, az = vertices[v0 + 2] + oz;
        double dx = (double) vertices[v1] - vertices[v0], dy = (double) vertices[v1 + 1] - vertices[v0 + 1], dz = (double) vertices[v1 + 2] - vertices[v0 + 2];
        double lengthSquared = squared(dx, dy, dz);
        // A zero-length rim edge cannot carry a chain.
        if (!(lengthSquared > 1e-20D)) return false;
        for (int vertex = 0; vertex < 4; vertex++) {
            double t = ((vertices[vertex * 5] + ox - ax) * dx + (vertices[vertex * 5 + 1] + oy - ay) * dy
                    + (vertices[vertex * 5 + 2] + oz - az) * dz) / lengthSquared;
            // Every quad vertex must lie between the rim's ends along its direction, so slabs
            // across the rim can cover the quad.
            if (!Double.isFinite(t) || t < -1e-10D || t > 1D + 1e-10D) return false;
        }
        for (Host host : hosts) {
            if (!host.ready()) continue;
            for (int bounding = 0; bounding < 4; bounding++) {
                int next = (bounding + 1) & 3;
                // This picks the host triangle holding the bounding edge.
                int boundingTriangle = bounding < 2 ? 0 : 1;
                int boundingV1 = boundingTriangle == 0 ? 1 : 2, boundingV2 = boundingTriangle == 0 ? 2 : 3;
                ShaderGeometry.Basis basis = host.triangle(boundingTriangle);
                if (basis == null) basis = scratchBasis.set(
                        host.position(0, 0), host.position(0, 1), host.position(0, 2),
                        host.position(boundingV1, 0), host.position(boundingV1, 1), host.position(boundingV1, 2),
                        host.position(boundingV2, 0), host.position(boundingV2, 1), host.position(boundingV2, 2));
                double bx = host.position(bounding, 0), by = host.position(bounding, 1), bz = host.position(bounding, 2);
                double bdx = host.position(next, 0) - bx, bdy = host.position(next, 1) - by, bdz = host.position(next, 2) - bz;
                double boundingLengthSquared = squared(bdx, bdy, bdz);
                if (!(boundingLengthSquared > 1e-20D)) continue;
                double scale = Math.max(1D, Math.max(Math.abs(bx), Math.max(Math.abs(by), Math.abs(bz))));
                double tolerance = 1e-5D * Math.sqrt(boundingLengthSquared) + 64D * Math.ulp(scale);
                // Parallel test: the rim vector, minus its component along the host edge, must be
                // shorter than the tolerance.
                double projection = (dx * bdx + dy * bdy + dz * bdz) / boundingLengthSquared;
                if (squared(dx - projection * bdx, dy - projection * bdy, dz - projection * bdz) > tolerance * tolerance)
                    continue;
                // The rim start is projected into the host triangle's plane, and the projection
                // must be within 0.045 of it.
                if (!basis.weights(ax - basis.ax, ay - basis.ay, az - basis.az, weights)) continue;
                double px = basis.ax + weights[1] * basis.ux + weights[2] * basis.vx;
                double py = basis.ay + weights[1] * basis.uy + weights[2] * basis.vy;
                double pz = basis.az + weights[1] * basis.uz + weights[2] * basis.vz;
                double originDistance = squared(ax - px, ay - py, az - pz);
                if (originDistance > 0.045D * 0.045D) continue;
                // The foot point must lie on the host edge's line, within the same tolerance.
                projection = ((px - bx) * bdx + (py - by) * bdy + (pz - bz) * bdz) / boundingLengthSquared;
                if (squared(px - bx - projection * bdx, py - by - projection * bdy, pz - bz - projection * bdz)
                        > tolerance * tolerance) continue;
                // start and end are the host edge's endpoints in rim parameters. Example: a rim of
                // length 2 along x from 0 and a host edge from x = 1 to x = 3 give start 0.5 and
                // end 1.5, clipped to [0.5, 1].
                double start = ((bx - ax) * dx + (by - ay) * dy + (bz - az) * dz) / lengthSquared;
                double end = start + (bdx * dx + bdy * dy + bdz * dz) / lengthSquared;
                double first = Math.max(0D, Math.min(start, end)), last = Math.min(1D, Math.max(start, end));
                if (!(last - first > 1e-10D)) continue;
                // Full candidate arrays fail the chain.
                if (candidateCount == candidates.length) return false;
                int insert = candidateCount++;
                // Insertion sort by interval start.
                while (insert > 0 && candidateDistances[insert - 1] > first) {
                    candidates[insert] = candidates[insert - 1]; candidateTriangles[insert] = candidateTriangles[insert - 1];
                    candidateDistances[insert] = candidateDistances[insert - 1]; candidateEnds[insert] = candidateEnds[insert - 1];
                    insert--;
                }
                candidates[insert] = host; candidateTriangles[insert] = bounding; candidateDistances[insert] = first; candidateEnds[insert] = last;
            }
        }
        if (candidateCount < 2 || candidateDistances[0] > 1e-10D || candidateEnds[candidateCount - 1] < 1D - 1e-10D) return false;
        for (int i = 1; i < candidateCount; i++)
            if (candidates[i] == candidates[i - 1] || Math.abs(candidateDistances[i] - candidateEnds[i - 1]) > 1e-10D) return false;
        return true;
    }

    private boolean hasUnattachedPieces() {
        for (int piece = 0; piece < pieceCount; piece++) if (pieceHosts[piece] == null) return true;
        return false;
    }

    /**
     * Projects each source vertex into the host triangle's plane through its basis, where
     * weights[1] and weights[2] scale the basis vectors u and v. Fails when basis.weights fails or
     * when any vertex is farther than 0.045 from its reconstructed point. On success, hostWeights
     * holds the weights per vertex and projectDistance the summed squared distances.
     */
    private boolean projectSource(Host host, int triangle) {
        projectDistance = 0D;
        int v1 = triangle == 0 ? 1 : 2, v2 = triangle == 0 ? 2 : 3;
        ShaderGeometry.Basis basis = host.triangle(triangle);
        if (basis == null) basis = scratchBasis.set(
                host.position(0, 0), host.position(0, 1), host.position(0, 2),
                host.position(v1, 0), host.position(v1, 1), host.position(v1, 2),
                host.position(v2, 0), host.position(v2, 1), host.position(v2, 2));
        double ax = basis.ax, ay = basis.ay, az = basis.az;
        double ux = basis.ux, uy = basis.uy, uz = basis.uz;
        double vx = basis.vx, vy = basis.vy, vz = basis.vz;
        for (int index = 0; index < 3; index++) {
            if (!basis.weights(sourceX[index] - ax, sourceY[index] - ay, sourceZ[index] - az, weights)) return false;
            double px = ax + weights[1] * ux + weights[2] * vx;
            double py = ay + weights[1] * uy + weights[2] * vy;
            double pz = az + weights[1] * uz + weights[2] * vz;
            double distance = squared(sourceX[index] - px, sourceY[index] - py, sourceZ[index] - pz);
            if (distance > 0.045D * 0.045D) return false;
            projectDistance += distance;
            System.arraycopy(weights, 0, hostWeights, index * 3, 3);
        }
        return true;
    }

    /**
     * Queues a polygon for the next candidate; once 128 polygons are queued, the overflow flag is
     * set instead.
     */
    private void addRemainder(double[] polygon, int count, double area) {
        if (nextCount == MAX_PIECES) { partitionOverflow = true; return; }
        nextRemainderSizes[nextCount] = count;
        nextRemainderAreas[nextCount] = area;
        System.arraycopy(polygon, 0, nextRemainder, nextCount * POLYGON_STRIDE, count * 2);
        nextCount++;
    }

    /**
     * True when, for some host weight, all three source vertices are negative beyond eps. The
     * weights are affine, so the whole source triangle then lies outside that host edge. eps is
     * 1e-10 plus 32768 ulps of the weight scale, and a non-finite scale skips that edge.
     */
    private boolean excludesSource() {
        for (int edge = 0; edge < 3; edge++) {
            double v0 = hostWeights[edge], v1 = hostWeights[3 + edge], v2 = hostWeights[6 + edge];
            double scale = Math.abs(v0) + Math.abs(v1 - v0) + Math.abs(v2 - v0);
            if (!Double.isFinite(scale)) continue;
            double eps = 1e-10D + 8192d * 4D * Math.ulp(Math.max(1D, scale));
            if (v0 < -eps && v1 < -eps && v2 < -eps) return true;
        }
        return false;
    }

    /**
     * The source triangle's corners in parameter space are (0,0), (1,0) and (0,1), so being inside
     * every half-plane at all three means the whole triangle is inside. The negated tests treat
     * NaN as outside.
     */
    private boolean containsSource() {
        for (int edge = 0; edge < 3; edge++) {
            if (!(halfPlane(0D, 0D, edge) >= 0D) || !(halfPlane(1D, 0D, edge) >= 0D)
                    || !(halfPlane(0D, 1D, edge) >= 0D))
                return false;
        }
        return true;
    }

    /**
     * Returns a slot for the current call, or -1 when the call cannot be cached (no hosts, more
     * than 64 hosts, or any host that is mutable or has identity 0). The set is chosen by hashing
     * the host identities in order, the ready mask and the raw coordinate bits. Within the set it
     * returns the first empty way, an exact match (setting cacheMatch), or the least recently used
     * way. It also fills sourceKey and readyKey.
     */
    private int cacheSlot(float[] vertices, List<? extends Host> hosts) {
        cacheMatch = false;
        if (hosts.isEmpty() || hosts.size() > CACHE_HOSTS) return -1;

        long key = 1L; long ready = 0L;
        for (int i = 0; i < hosts.size(); i++) {
            Host host = hosts.get(i);
            long id = host.topologyIdentity();
            if (!host.immutablePosition() || id == 0L) return -1;
            // An order-dependent combine: rotate, multiply by an odd constant and add the mixed
            // value, so swapping two hosts changes the key.
            key = Long.rotateLeft(key, 27) * -7046029254386353131L + mixKey(id);
            // There are at most 64 hosts here, so each gets its own bit.
            if (host.ready()) ready |= 1L << i;
        }
        readyKey = ready;
        key = Long.rotateLeft(key, 27) * -7046029254386353131L + mixKey(ready);

        for (int vertex = 0; vertex < 4; vertex++) {
            for (int axis = 0; axis < 3; axis++) {
                double value = vertices[vertex * 5 + axis] + (axis == 0 ? ox : axis == 1 ? oy : oz);
                // Raw bits tell apart values that compare equal, such as 0.0 and -0.0, so such
                // inputs get different keys.
                long bits = Double.doubleToRawLongBits(value);
                sourceKey[vertex * 3 + axis] = bits;
                key = Long.rotateLeft(key, 27) * -7046029254386353131L + mixKey(bits);
            }
        }

        // There are 4096 sets; the low 12 bits of the mixed key pick one, and multiplying by 4
        // gives its first way.
        int base = ((int) mixKey(key) & (CACHE_SLOTS / CACHE_WAYS - 1)) * CACHE_WAYS;
        int replacement = base;
        for (int slot = base; slot < base + CACHE_WAYS; slot++) {
            CachedPartition entry = cache[slot];
            // Ways fill in order and only reset empties them, all at once, so an empty way means
            // no later way can hold a match.
            if (entry == null) return slot;
            if (entry.matches(sourceKey, hosts, readyKey)) {
                cacheMatch = true;
                return slot;
            }
            // The way with the oldest stamp is the eviction choice.
            if (cacheUse[slot] < cacheUse[replacement]) replacement = slot;
        }
        return replacement;
    }

    /**
     * Bit mixer of xor-shifts and odd multiplies that spreads every input bit over the low bits
     * used for the set index.
     */
    private static long mixKey(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Interpolates host weight line at source parameter (x, y): its value at the first source
     * vertex, plus x times its change toward the second vertex and y times its change toward the
     * third. Values within 1e-10 of zero snap to 0, so a vertex lying on a host edge counts as
     * inside. Example: weights 0.2, -0.4 and 0.6 at the three source vertices give 0.2 - 0.6x +
     * 0.4y.
     */
    private double halfPlane(double x, double y, int line) {
        double v0 = hostWeights[line];
        double value = v0 + x * (hostWeights[3 + line] - v0) + y * (hostWeights[6 + line] - v0);
        return Math.abs(value) < 1e-10D ? 0D : value;
    }

    /**
     * Appends a vertex unless it repeats the previous one within 1e-12. A 13th vertex is dropped
     * and sets the overflow flag.
     */
    private int append(double[] output, int size, double x, double y) {
        if (size > 0 && squared(x - output[(size - 1) * 2], y - output[(size - 1) * 2 + 1], 0D) < 1e-24D)
            return size;
        if (size == MAX_POLYGON) { partitionOverflow = true; return size; }
        output[size * 2] = x; output[size * 2 + 1] = y;
        return size + 1;
    }

    /**
     * Unsigned shoelace area, where fewer than three vertices count as zero; for example, (0,0),
     * (1,0), (0,1) gives 0.5.
     */
    private static double area(double[] polygon, int count) {
        if (count < 3) return 0D;
        double doubled = 0D;
        for (int current = 0, previous = count - 1; current < count; previous = current++) {
            doubled += polygon[previous * 2] * polygon[current * 2 + 1]
                    - polygon[current * 2] * polygon[previous * 2 + 1];
        }
        return Math.abs(doubled) * 0.5D;
    }

    private void addPiece(double[] polygon, int count, int source, Host host, int triangle) {
        // A full piece list drops the polygon and sets the overflow flag, which every caller
        // checks right after.
        if (pieceCount == MAX_PIECES) { partitionOverflow = true; return; }
        int stored = pieceCount++;
        System.arraycopy(polygon, 0, pieces, stored * POLYGON_STRIDE, count * 2);
        pieceSizes[stored] = count;
        pieceSources[stored] = source;
        pieceHosts[stored] = host;
        pieceTriangles[stored] = triangle;
        // Rim host and edge start empty; subdivideRims and attachRemainderRims set them
        // afterwards.
        rimHosts[stored] = null;
        rimEdges[stored] = -1;
    }

    public int pieces() { return pieceCount; }
    public int pieceSize(int piece) { return pieceSizes[piece]; }
    public int pieceSource(int piece) { return pieceSources[piece]; }
    /**
     * Reads a piece vertex as weights B and C of the source triangle's second and third vertices.
     * The point is first + B * (second - first) + C * (third - first). Source 0 uses quad vertices
     * 0, 1, 2 and source 1 uses 0, 2, 3.
     */
    public double pieceWeightB(int piece, int vertex) { return pieces[piece * POLYGON_STRIDE + vertex * 2]; }
    public double pieceWeightC(int piece, int vertex) { return pieces[piece * POLYGON_STRIDE + vertex * 2 + 1]; }
}
