/*
 * Lays a decal's texture over triangles on a side plane that hangs down from an edge, so the
 * texture continues across that edge, and clips each triangle to the region the texture covers
 * before passing the pieces to BloodGeometry. begin fixes the edge frame and must succeed before
 * clipTriangle or emitTriangle do anything. useChart may then attach a Chart, a union-find
 * grouping of edges on one plane that finish sorts into directional (kind 1) or radial (kind 2)
 * groups. emitTriangle picks a plain, localized, banded or mapped path; each sets mode fields,
 * runs clipTriangle over a mode-dependent list of clip planes and fans the result out in
 * emitClipped. Vertices are held relative to the edge start in two ping-pong buffers of five
 * doubles each: position, then u and v.
 */
package com.galvevo.extragore.particle.geometry.model;

import com.galvevo.extragore.particle.geometry.BloodGeometry;

public final class BloodGeometryFold {
    /**
     * Collects up to CAPACITY edges lying parallel to one plane, merges those that meet concavely
     * or continue with the same outward direction, and prepares one push per merged group. Call
     * begin, then add for each edge, then finish; the outer class reads its arrays directly after
     * that.
     */
    public static final class Chart {
        private static final int CAPACITY = 1024;
        private static final int STRIDE = 12;
        private static final int PARAMETERS = 4;
        private static final int BANDS = 8;
        /**
         * Endpoints join when the summed absolute difference of their coordinates is at most this
         * value.
         */
        private static final double JOIN_EPS = 1e-5D;

        /**
         * Per edge: start (0-2), end (3-5), unit adjacent-face normal (6-8), unit outward
         * direction within the plane (9-11).
         */
        private final double[] edges = new double[CAPACITY * STRIDE];
        /**
         * Per group root: kind 1 stores the push vector in 0-2; kind 2 stores the center in 0-2
         * and the radius in 3.
         */
        private final double[] parameters = new double[CAPACITY * PARAMETERS];
        /**
         * Union-find links; an edge whose parent is itself is the root of its group, and sizes is
         * only meaningful at roots.
         */
        private final int[] parents = new int[CAPACITY];
        private final int[] sizes = new int[CAPACITY];
        /**
         * 0 unprepared, 1 directional push, 2 radial chart; only the entry at a group root is
         * read.
         */
        private final byte[] kind = new byte[CAPACITY];
        /**
         * Set on a root when any join inside its group passed the concave test in finish.
         */
        private final boolean[] concave = new boolean[CAPACITY];
        /**
         * Two flags per edge, one per endpoint, set where that endpoint belongs to a concave join;
         * localize reads them.
         */
        private final boolean[] corner = new boolean[CAPACITY * 2];
        private int count;
        /**
         * Unit plane normal and offset: points p with n·p == plane lie on the plane.
         */
        private double nx;
        private double ny;
        private double nz;
        private double plane;
        private double half;
        /**
         * Depth bound 2√2·half/ny, the same form the outer begin derives from the texture half
         * size.
         */
        private double reach;
        /**
         * Outputs of localize, read by useChart right after the call.
         */
        private double localLeft;
        private double localRight;
        private boolean ready;

        public Chart() {
        }

        /**
         * Resets the edge list and normalizes the plane; dividing plane by the same length keeps
         * n·p == plane describing the same plane. Example: normal (0,2,0) and plane 4 become
         * (0,1,0) and 2, and with half 0.5 reach is 2·1.414·0.5/1 ≈ 1.414. The chart stays
         * unready, so add rejects everything, when the normal is zero or non-finite, half is not
         * positive, or the normal's y is not above PLANE_EPS.
         */
        public void begin(double nx, double ny, double nz, double plane, double half) {
            count = 0;
            ready = false;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!(length > EPS) || !Double.isFinite(length)
                    || !Double.isFinite(plane) || !(half > 0D)
                    || !Double.isFinite(half)) {
                return;
            }
            this.nx = nx / length;
            this.ny = ny / length;
            this.nz = nz / length;
            this.plane = plane / length;
            this.half = half;
            this.reach = 2D * Math.sqrt(2D) * half / this.ny;
            this.ready = this.ny > PLANE_EPS && Double.isFinite(this.reach);
        }

        /**
         * Stores one edge and returns its index, or -1 when the chart is unready or full, any
         * input is not finite, the edge is shorter than PLANE_EPS, the adjacent normal is zero,
         * the edge is not parallel to the plane, or the inside point lies on the edge's line.
         */
        public int add(double ax, double ay, double az,
                double bx, double by, double bz,
                double anx, double any, double anz,
                double insideX, double insideY, double insideZ) {
            if (!ready || count == CAPACITY || !finite(ax, ay, az) || !finite(bx, by, bz)
                    || !finite(anx, any, anz) || !finite(insideX, insideY, insideZ)) {
                return -1;
            }
            double ex = bx - ax;
            double ey = by - ay;
            double ez = bz - az;
            double length = Math.sqrt(ex * ex + ey * ey + ez * ez);
            double anormal = Math.sqrt(anx * anx + any * any + anz * anz);
            if (!(length > PLANE_EPS) || !(anormal > EPS)
                    || Math.abs(nx * ex + ny * ey + nz * ez) > PLANE_EPS * length) {
                return -1;
            }
            ex /= length;
            ey /= length;
            ez /= length;
            // The inside point's offset minus its parts along the edge and along the normal is the
            // in-plane perpendicular toward that point; s is its negation. Example: edge along +x,
            // normal +y, offset (0.3, 0.2, 0.5) gives along 0.3, normal 0.2 and s = (0, 0, -0.5),
            // normalized to (0, 0, -1).
            double dx = insideX - ax;
            double dy = insideY - ay;
            double dz = insideZ - az;
            double along = ex * dx + ey * dy + ez * dz;
            double normal = nx * dx + ny * dy + nz * dz;
            double sx = -dx + ex * along + nx * normal;
            double sy = -dy + ey * along + ny * normal;
            double sz = -dz + ez * along + nz * normal;
            double outward = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (!(outward > EPS)) {
                return -1;
            }

            int index = count;
            int edge = index * STRIDE;
            this.edges[edge] = ax;
            this.edges[edge + 1] = ay;
            this.edges[edge + 2] = az;
            this.edges[edge + 3] = bx;
            this.edges[edge + 4] = by;
            this.edges[edge + 5] = bz;
            this.edges[edge + 6] = anx / anormal;
            this.edges[edge + 7] = any / anormal;
            this.edges[edge + 8] = anz / anormal;
            this.edges[edge + 9] = sx / outward;
            this.edges[edge + 10] = sy / outward;
            this.edges[edge + 11] = sz / outward;
            // Each new edge starts as the root of a one-member group with no corner flags; finish
            // merges them.
            parents[index] = index;
            sizes[index] = 1;
            kind[index] = 0;
            concave[index] = false;
            corner[index * 2] = false;
            corner[index * 2 + 1] = false;
            count++;
            return index;
        }

        /**
         * Compares every pair of edges at all four endpoint pairings, so its cost grows with the
         * square of count; call it once after the last add. Joined edges merge when the join is
         * concave or their outward directions agree, and each merged group that saw a concave join
         * goes through prepare.
         */
        public void finish() {
            for (int a = 0; a < count; a++) {
                for (int b = a + 1; b < count; b++) {
                    int aedge = a * STRIDE;
                    int bedge = b * STRIDE;
                    for (int ae = 0; ae < 2; ae++) {
                        for (int be = 0; be < 2; be++) {
                            int ap = aedge + ae * 3;
                            int bp = bedge + be * 3;
                            if (Math.abs(edges[ap] - edges[bp])
                                    + Math.abs(edges[ap + 1] - edges[bp + 1])
                                    + Math.abs(edges[ap + 2] - edges[bp + 2]) > JOIN_EPS) {
                                continue;
                            }
                            // atob measures how far b's far endpoint lies on a's outward side,
                            // btoa the reverse, and both must exceed JOIN_EPS. Example: a from
                            // (0,0,0) to (1,0,0) with outward (0,0,-1) and b from (1,0,0) to
                            // (1,0,1) with outward (1,0,0) give atob = -1 and btoa = -1, so that
                            // join is not concave.
                            int aother = aedge + (1 - ae) * 3;
                            int bother = bedge + (1 - be) * 3;
                            double atob = edges[aedge + 9] * (edges[bother] - edges[bp])
                                    + edges[aedge + 10] * (edges[bother + 1] - edges[bp + 1])
                                    + edges[aedge + 11] * (edges[bother + 2] - edges[bp + 2]);
                            double btoa = edges[bedge + 9] * (edges[aother] - edges[ap])
                                    + edges[bedge + 10] * (edges[aother + 1] - edges[ap + 1])
                                    + edges[bedge + 11] * (edges[aother + 2] - edges[ap + 2]);
                            boolean concaveJoin = atob > JOIN_EPS && btoa > JOIN_EPS;
                            if (concaveJoin) {
                                corner[a * 2 + ae] = true;
                                corner[b * 2 + be] = true;
                            }
                            // Near-equal outward directions (dot above 1 - EPS) also merge, which
                            // links straight runs split into several edges without marking them
                            // concave.
                            double alignment = edges[aedge + 9] * edges[bedge + 9]
                                    + edges[aedge + 10] * edges[bedge + 10]
                                    + edges[aedge + 11] * edges[bedge + 11];
                            if (concaveJoin || alignment > 1D - EPS) {
                                union(a, b, concaveJoin);
                            }
                        }
                    }
                }
            }

            // Only roots of groups with more than one edge and a concave join are prepared; all
            // others keep kind 0, so active reports false for their edges.
            for (int root = 0; root < count; root++) {
                if (root(root) == root && concave[root] && sizes[root] > 1) {
                    prepare(root);
                }
            }
        }

        /**
         * Kinds are only set on roots, so the edge is looked up through root.
         */
        public boolean active(int edge) {
            return edge >= 0 && edge < count && kind[root(edge)] != 0;
        }

        /**
         * Finds the corner endpoints of the edge's group that lie on the line from o along unit t,
         * measuring their along values from o. localLeft ends as the largest such value at or
         * before the start, capped at 0, and localRight as the smallest at or after length,
         * floored at length. Example: length 2 with corners at along -0.5 and 3 gives -0.5 and 3.
         * It fails if an adjacent normal in the group is not perpendicular to the plane normal, if
         * a corner falls strictly inside the span, or if neither end found a corner.
         */
        private boolean localize(int edge, double ox, double oy, double oz,
                double tx, double ty, double tz, double length) {
            localLeft = Double.NEGATIVE_INFINITY;
            localRight = Double.POSITIVE_INFINITY;
            int root = root(edge);
            for (int face = 0; face < count; face++) {
                if (root(face) != root) {
                    continue;
                }
                int ne = face * STRIDE + 6;
                if (Math.abs(edges[ne] * nx + edges[ne + 1] * ny + edges[ne + 2] * nz) > 1e-7D) {
                    return false;
                }
                for (int e = 0; e < 2; e++) {
                    if (!corner[face * 2 + e]) {
                        continue;
                    }
                    int p = face * STRIDE + e * 3;
                    double px = edges[p] - ox;
                    double py = edges[p + 1] - oy;
                    double pz = edges[p + 2] - oz;
                    double along = px * tx + py * ty + pz * tz;
                    // Corners whose summed perpendicular offset from the line exceeds PLANE_EPS
                    // are ignored rather than failing.
                    if (Math.abs(px - tx * along) + Math.abs(py - ty * along)
                            + Math.abs(pz - tz * along) > PLANE_EPS) {
                        continue;
                    }
                    if (along <= PLANE_EPS) {
                        localLeft = Math.max(localLeft, Math.min(0D, along));
                    } else if (along >= length - PLANE_EPS) {
                        localRight = Math.min(localRight, Math.max(length, along));
                    } else {
                        return false;
                    }
                }
            }
            return Double.isFinite(localLeft) || Double.isFinite(localRight);
        }

        /**
         * Finds the root, then points every node on the walked path straight at it, which keeps
         * later lookups short.
         */
        private int root(int index) {
            int root = index;
            while (parents[root] != root) {
                root = parents[root];
            }
            while (parents[index] != index) {
                int next = parents[index];
                parents[index] = root;
                index = next;
            }
            return root;
        }

        /**
         * Hangs the smaller tree under the larger so trees stay shallow; the concave flag reaches
         * the new root even when both edges were already in one group.
         */
        private void union(int a, int b, boolean concaveJoin) {
            int ra = root(a);
            int rb = root(b);
            if (ra == rb) {
                concave[ra] |= concaveJoin;
                return;
            }
            if (sizes[ra] < sizes[rb]) {
                int swap = ra;
                ra = rb;
                rb = swap;
            }
            parents[rb] = ra;
            sizes[ra] += sizes[rb];
            concave[ra] |= concave[rb] || concaveJoin;
        }

        /**
         * Builds a frame from the root edge's outward direction s and u = n × s, then measures
         * each member's outward direction as an angle from s in that frame. minimum and maximum
         * start at 0, so the root's own angle is always inside the range. Example: outward
         * directions at -30 and +60 degrees span 90 degrees and give a bisector r at +15.
         */
        private void prepare(int root) {
            int edge = root * STRIDE;
            int graph = root * PARAMETERS;
            double sx = edges[edge + 9];
            double sy = edges[edge + 10];
            double sz = edges[edge + 11];
            double ux = ny * sz - nz * sy;
            double uy = nz * sx - nx * sz;
            double uz = nx * sy - ny * sx;
            double minimum = 0D;
            double maximum = 0D;
            for (int face = 0; face < count; face++) {
                if (root(face) != root) {
                    continue;
                }
                int e = face * STRIDE;
                double s = edges[e + 9] * ux + edges[e + 10] * uy + edges[e + 11] * uz;
                double t = edges[e + 9] * sx + edges[e + 10] * sy + edges[e + 11] * sz;
                double angle = Math.atan2(s, t);
                minimum = Math.min(minimum, angle);
                maximum = Math.max(maximum, angle);
            }

            // A group spanning less than half a turn can be pushed along one shared direction.
            if (maximum - minimum < 3.141591653589793) {
                double angle = 0.5D * (minimum + maximum);
                double cosine = Math.cos(angle);
                double sine = Math.sin(angle);
                double rx = sx * cosine + ux * sine;
                double ry = sy * cosine + uy * sine;
                double rz = sz * cosine + uz * sine;
                // The push length must be at least 1, at least 1/outward so r·parameter has at
                // least unit component along every member's outward direction, and at least (1 -
                // sourceSupport)/support so n + r·parameter has at least unit component along
                // every adjacent normal. Example: outward 0.5 and a vertical adjacent face
                // (sourceSupport 0) with support 0.8 give max(1, 2, 1.25) = 2.
                double parameter = 1D;
                boolean bounded = true;
                for (int face = 0; face < count; face++) {
                    if (root(face) != root) {
                        continue;
                    }
                    int e = face * STRIDE;
                    double outward = edges[e + 9] * rx + edges[e + 10] * ry + edges[e + 11] * rz;
                    double support = edges[e + 6] * rx + edges[e + 7] * ry + edges[e + 8] * rz;
                    // A member whose outward direction or adjacent normal is orthogonal to or
                    // opposed to r cannot be served by this push, which sends the group to the
                    // radial fallback.
                    if (!(outward > 1e-6D) || !(support > 1e-6D)) {
                        bounded = false;
                        break;
                    }
                    parameter = Math.max(parameter, 1D / outward);
                    double sourceSupport = edges[e + 6] * nx + edges[e + 7] * ny + edges[e + 8] * nz;
                    parameter = Math.max(parameter, (1D - sourceSupport) / support);
                }
                // Parameters of 1,000,000 or more are rejected as well.
                if (bounded && Double.isFinite(parameter) && parameter < 1_000_000D) {
                    parameters[graph] = rx * parameter;
                    parameters[graph + 1] = ry * parameter;
                    parameters[graph + 2] = rz * parameter;
                    kind[root] = 1;
                    return;
                }
            }

            // Otherwise fall back to a radial chart around the centroid of the group.
            double centerX = 0D;
            double centerY = 0D;
            double centerZ = 0D;
            int samples = 0;
            for (int face = 0; face < count; face++) {
                if (root(face) != root) {
                    continue;
                }
                int e = face * STRIDE;
                // The radial chart needs every adjacent face normal perpendicular to the plane
                // normal; otherwise the group stays kind 0.
                if (Math.abs(edges[e + 6] * nx + edges[e + 7] * ny + edges[e + 8] * nz) > 1e-7D) {
                    return;
                }
                centerX += edges[e] + edges[e + 3];
                centerY += edges[e + 1] + edges[e + 4];
                centerZ += edges[e + 2] + edges[e + 5];
                samples += 2;
            }
            // Both endpoints of each member were summed, so samples is twice the member count and
            // at least 2 here.
            centerX /= samples;
            centerY /= samples;
            centerZ /= samples;
            // Moves the centroid along the normal onto the plane: afterwards n·center equals
            // plane, since n is unit length.
            double correction = plane - nx * centerX - ny * centerY - nz * centerZ;
            centerX += nx * correction;
            centerY += ny * correction;
            centerZ += nz * correction;
            // The center must lie strictly on the positive side of every adjacent face normal,
            // measured from that face's start point; if not, no chart is kept.
            for (int face = 0; face < count; face++) {
                if (root(face) != root) {
                    continue;
                }
                int e = face * STRIDE;
                double support = edges[e + 6] * (centerX - edges[e])
                        + edges[e + 7] * (centerY - edges[e + 1])
                        + edges[e + 8] * (centerZ - edges[e + 2]);
                if (!(support > PLANE_EPS)) {
                    return;
                }
            }
            parameters[graph] = centerX;
            parameters[graph + 1] = centerY;
            parameters[graph + 2] = centerZ;
            // The radius is the chart's half, which texture uses in radius / (radius + depth).
            parameters[graph + 3] = half;
            kind[root] = 2;
        }

        /**
         * Positive for points on the side of the plane opposite the normal, zero on the plane.
         */
        private double depth(double x, double y, double z) {
            return plane - nx * x - ny * y - nz * z;
        }
    }

    private static final double EPS = 1e-8D;
    private static final double PLANE_EPS = 1e-5D;
    /**
     * Each clip vertex holds x, y, z relative to the edge start, then u and v; Chart has its own
     * STRIDE.
     */
    private static final int STRIDE = 5;
    /**
     * append throws once a polygon would exceed this many vertices.
     */
    private static final int MAX_VERTICES = 16;
    /**
     * Operation codes: 0-6 are the base planes in distance, CONSTANT_PLANE passes every vertex,
     * and the rest belong to chart and localized modes.
     */
    private static final int CONSTANT_PLANE = 7;
    private static final int MAXIMUM_DEPTH_PLANE = 8;
    private static final int CHART_DEPTH_PLANE = 9;
    private static final int CHART_REACH_PLANE = 10;
    private static final int BAND_LOW_PLANE = 11;
    private static final int BAND_HIGH_PLANE = 12;
    private static final int BAND_FIRST_PLANE = 13;
    private static final int BAND_SECOND_PLANE = 14;
    private static final int LOCAL_LEFT_INSIDE = 15;
    private static final int LOCAL_RIGHT_INSIDE = 16;
    private static final int LOCAL_LEFT_OUTSIDE = 17;
    private static final int LOCAL_LEFT_DOMINANT = 18;
    private static final int LOCAL_RIGHT_OUTSIDE = 19;
    private static final int LOCAL_RIGHT_DOMINANT = 20;

    /**
     * Ping-pong buffers for clipping; put always writes the input triangle into first.
     */
    private final double[] first = new double[MAX_VERTICES * STRIDE];
    private final double[] second = new double[MAX_VERTICES * STRIDE];

    /**
     * Edge start; all clip vertices are stored relative to it.
     */
    private double ax;
    private double ay;
    private double az;
    /**
     * Unit edge direction.
     */
    private double ex;
    private double ey;
    private double ez;
    /**
     * Unit direction from the edge into the side plane, perpendicular to the edge.
     */
    private double wx;
    private double wy;
    private double wz;
    /**
     * Unit direction across the edge on the source surface, away from the source inside point.
     */
    private double sx;
    private double sy;
    private double sz;
    private double length;
    /**
     * Unit normal of the side plane, e × w.
     */
    private double planeX;
    private double planeY;
    private double planeZ;
    private double centerX;
    private double centerZ;
    private double half;
    private double cos;
    private double sin;
    /**
     * Limit on the distance along w; returned by maximumDepth() and used as a clip plane only in
     * the localized pass list outside a region.
     */
    private double maximumDepth;
    private boolean ready;
    /**
     * Set by clip when it returned its input untouched, so callers do not swap buffers.
     */
    private boolean clipUnchanged;
    private final double[] distances = new double[MAX_VERTICES];
    /**
     * Buffer holding the current clipped polygon, read by x, y, z and emitClipped.
     */
    private double[] clipped = first;
    private int clippedVertices;
    private Chart chart;
    private int chartRoot = -1;
    private int chartBand = -1;
    private int chartCell = -1;
    /**
     * While set, the texture-bound passes 3-6 are constant so the band and cell planes are clipped
     * first.
     */
    private boolean bandGeometry;
    private boolean mappedGeometry;
    /**
     * Seven values handed to addMappedTriangle; filled by emitMapped.
     */
    private final double[] map = new double[7];
    /**
     * Depth of the edge start below the chart plane.
     */
    private double chartDepth;
    private boolean localized;
    /**
     * -1 outside emitTriangle's localized loop, otherwise the blend region 0, 1 or 2 being
     * clipped.
     */
    private int localRegion = -1;
    private double cornerLeft;
    private double cornerRight;
    private double localShiftX;
    private double localShiftZ;
    /**
     * Rate at which the localized blend drops per unit along the edge away from a corner.
     */
    private double localFalloff;

    public BloodGeometryFold() {
    }

    /**
     * Sets up the fold frame from the edge's bounding points, the source surface normal, a point
     * inside the source surface, a point inside the side surface, and the decal's texture center,
     * half size and rotation. It returns false, leaving the fold unready so clipTriangle returns
     * 0, when any input is non-finite, the edge or normal is degenerate, the normalized normal's y
     * is not above PLANE_EPS, the edge is not perpendicular to the normal, the source point is off
     * the source plane, or the side point does not head downward. Chart state is cleared, so
     * useChart must follow each successful begin.
     */
    public boolean begin(double minimumX, double minimumY, double minimumZ,
            double maximumX, double maximumY, double maximumZ,
            double nx, double ny, double nz,
            double sourceInsideX, double sourceInsideY, double sourceInsideZ,
            double sideInsideX, double sideInsideY, double sideInsideZ,
            double textureCenterX, double textureCenterZ,
            double textureHalfSize, double rotation) {
        ready = false;
        clippedVertices = 0;
        chart = null;
        chartCell = -1;
        chartBand = -1;
        chartRoot = -1;
        mappedGeometry = false;
        bandGeometry = false;
        localized = false;
        localRegion = -1;
        if (!(finite(minimumX, minimumY, minimumZ) && finite(maximumX, maximumY, maximumZ)
                && finite(nx, ny, nz) && finite(sourceInsideX, sourceInsideY, sourceInsideZ)
                && finite(sideInsideX, sideInsideY, sideInsideZ)
                && Double.isFinite(textureCenterX) && Double.isFinite(textureCenterZ)
                && Double.isFinite(textureHalfSize) && textureHalfSize > 0D
                && Double.isFinite(rotation))) {
            return false;
        }

        double dx = maximumX - minimumX;
        double dy = maximumY - minimumY;
        double dz = maximumZ - minimumZ;
        length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double normalLength = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!(length > EPS) || !Double.isFinite(length)
                || !(normalLength > EPS) || !Double.isFinite(normalLength)) {
            return false;
        }
        ex = dx / length;
        ey = dy / length;
        ez = dz / length;
        nx /= normalLength;
        ny /= normalLength;
        nz /= normalLength;
        if (!(ny > PLANE_EPS)) {
            return false;
        }
        // Same 2√2·half/ny bound as Chart.begin; limitDepthToStamp then tightens it to the texture
        // square.
        maximumDepth = 2D * Math.sqrt(2D) * textureHalfSize / ny;
        if (!Double.isFinite(maximumDepth)) {
            return false;
        }
        if (Math.abs(ex * nx + ey * ny + ez * nz) > 1e-6D) {
            return false;
        }

        // As in Chart.add, s is the negated in-plane perpendicular toward the source point, but
        // here the point must also lie within PLANE_EPS of the source plane through the edge
        // start.
        dx = sourceInsideX - minimumX;
        dy = sourceInsideY - minimumY;
        dz = sourceInsideZ - minimumZ;
        double along = dx * ex + dy * ey + dz * ez;
        double normal = dx * nx + dy * ny + dz * nz;
        if (Math.abs(normal) > PLANE_EPS) {
            return false;
        }
        double outwardX = -dx + ex * along + nx * normal;
        double outwardY = -dy + ey * along + ny * normal;
        double outwardZ = -dz + ez * along + nz * normal;
        double outwardLength = Math.sqrt(outwardX * outwardX + outwardY * outwardY + outwardZ * outwardZ);
        if (!(outwardLength > EPS) || !Double.isFinite(outwardLength)) {
            return false;
        }
        sx = outwardX / outwardLength;
        sy = outwardY / outwardLength;
        sz = outwardZ / outwardLength;

        // w is the side point's offset with its along-edge part removed, so it is perpendicular to
        // the edge but not forced perpendicular to n; it must descend in y and point against n by
        // more than EPS.
        dx = sideInsideX - minimumX;
        dy = sideInsideY - minimumY;
        dz = sideInsideZ - minimumZ;
        along = dx * ex + dy * ey + dz * ez;
        wx = dx - ex * along;
        wy = dy - ey * along;
        wz = dz - ez * along;
        double inwardLength = Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (!(inwardLength > EPS) || !Double.isFinite(inwardLength)) {
            return false;
        }
        wx /= inwardLength;
        wy /= inwardLength;
        wz /= inwardLength;
        if (!(wy < -EPS) || !(nx * wx + ny * wy + nz * wz < -EPS)) {
            return false;
        }

        // e and w are unit and perpendicular, so e × w is a unit normal of the side plane; put
        // rejects vertices farther than PLANE_EPS from it.
        planeX = ey * wz - ez * wy;
        planeY = ez * wx - ex * wz;
        planeZ = ex * wy - ey * wx;
        ax = minimumX;
        ay = minimumY;
        az = minimumZ;
        centerX = textureCenterX;
        centerZ = textureCenterZ;
        half = textureHalfSize;
        cos = Math.cos(rotation);
        sin = Math.sin(rotation);
        // Uses the plain mapping's origin and direction, the edge start and s, as in texture's
        // plain case.
        limitDepthToStamp();
        ready = true;
        return true;
    }

    /**
     * Attaches a chart group to this fold, or leaves chart state cleared when the fold is unready,
     * the chart is null or the edge's group is unprepared. descent is how much chart depth grows
     * per unit step along w, so reach/descent is the step at which depth reaches reach. Example:
     * reach 1.414 and descent 0.5 give maximumDepth 2.828.
     */
    public void useChart(Chart activeChart, int edge) {
        chart = null;
        chartCell = -1;
        chartBand = -1;
        chartRoot = -1;
        mappedGeometry = false;
        bandGeometry = false;
        localized = false;
        localRegion = -1;
        if (!ready || activeChart == null || !activeChart.active(edge)) {
            return;
        }

        chart = activeChart;
        chartRoot = activeChart.root(edge);
        chartDepth = activeChart.depth(ax, ay, az);
        double previousDepth = maximumDepth;
        double descent = -(activeChart.nx * wx + activeChart.ny * wy + activeChart.nz * wz);
        maximumDepth = activeChart.reach / descent;
        // On a zero, negative or non-finite descent the chart is dropped and the previous limit
        // restored.
        if (!(descent > EPS) || !Double.isFinite(maximumDepth)) {
            chart = null;
            chartRoot = -1;
            maximumDepth = previousDepth;
            return;
        }
        // Radial (kind 2) groups need no more setup here; emitTriangle handles them.
        if (activeChart.kind[chartRoot] != 1) {
            return;
        }
        // For kind 1, texture moves each point by its chart depth times push = n + stored vector;
        // at along 0 the mapped x, z start at the edge start plus chartDepth·push and move by w +
        // descent·push per unit along w, which is what the stamp limit receives.
        int p = chartRoot * Chart.PARAMETERS;
        double pushX = activeChart.nx + activeChart.parameters[p];
        double pushZ = activeChart.nz + activeChart.parameters[p + 2];
        limitDepthToStamp(ax + chartDepth * pushX, az + chartDepth * pushZ,
                wx + descent * pushX, wz + descent * pushZ);
        // Localized blending is only tried without texture rotation, with the edge start on the
        // chart plane, and when localize finds a corner at an end.
        if (cos != 1D || sin != 0D || !(Math.abs(chartDepth) < EPS)
                || !activeChart.localize(edge, ax, ay, az, ex, ey, ez, length)) {
            return;
        }

        localized = true;
        cornerLeft = activeChart.localLeft;
        cornerRight = activeChart.localRight;
        // The shift is push minus (s - w)/descent. When depth equals descent·away, as it does with
        // the edge start on the plane and the edge perpendicular to the chart normal, adding
        // shift·depth to the plain mapping gives e·along + w·away + push·depth, the kind 1
        // mapping.
        localShiftX = pushX - (sx - wx) / descent;
        localShiftZ = pushZ - (sz - wz) / descent;
        double localShiftY = activeChart.ny + activeChart.parameters[p + 1] - (sy - wy) / descent;
        // Falloff is 0.5 divided by the shift length, or 0.5 when that length is below 1.
        localFalloff = 0.5D / Math.max(1D,
                Math.sqrt(localShiftX * localShiftX + localShiftY * localShiftY
                        + localShiftZ * localShiftZ));
        // The limit is widened back so it is never narrower than before useChart.
        maximumDepth = Math.max(maximumDepth, previousDepth);
    }

    private void limitDepthToStamp() {
        limitDepthToStamp(ax, az, sx, sz);
    }

    /**
     * Mapped x, z of a point at distance d along the direction are origin + e·along + direction·d,
     * so mapX, mapZ form the row of the inverse of the 2×2 matrix [e | direction] that recovers d.
     * If the direction is parallel to the edge in x, z, d is unconstrained and nothing changes.
     */
    private void limitDepthToStamp(double originX, double originZ,
            double directionX, double directionZ) {
        double determinant = ex * directionZ - ez * directionX;
        if (!(Math.abs(determinant) > EPS)) {
            return;
        }
        double mapX = -ez / determinant;
        double mapZ = ex / determinant;
        double rx = mapX * cos + mapZ * sin;
        double rz = -mapX * sin + mapZ * cos;
        // Rotated into texture axes, d varies by half·(|rx| + |rz|) across the texture square, so
        // radial is the largest d still on the texture. Example: e = +x, direction +z, no
        // rotation, half 0.5 and the center 0.2 past the origin in z give mapZ 1 and radial 0.7.
        double textureRadius = half * (Math.abs(rx) + Math.abs(rz));
        double mappedX = mapX * (centerX - originX);
        double mappedZ = mapZ * (centerZ - originZ);
        double radial = mappedX + mappedZ + textureRadius;
        // The margin scales with the ulps of the inputs and of the result, so larger coordinates
        // get a wider margin.
        double roundoff = 8D * (Math.ulp(originX) + Math.ulp(originZ)
                + Math.ulp(centerX) + Math.ulp(centerZ));
        double safetyMargin = PLANE_EPS + 2e-10D * textureRadius
                + (Math.abs(mapX) + Math.abs(mapZ)) * roundoff
                + 32D * Math.ulp(Math.abs(mappedX) + Math.abs(mappedZ)
                        + textureRadius);
        double bounded = radial + safetyMargin;
        if (Double.isFinite(bounded)) {
            // Only ever lowers the limit, and never below 0.
            maximumDepth = Math.min(maximumDepth, Math.max(0D, bounded));
        }
    }

    public double inwardX() {
        return wx;
    }

    public double inwardY() {
        return wy;
    }

    public double inwardZ() {
        return wz;
    }

    /**
     * Reports 0 until begin succeeds.
     */
    public double maximumDepth() {
        return ready ? maximumDepth : 0D;
    }

    /**
     * Clips one triangle, given in world coordinates on the side plane, against the passes
     * clipEdges selects for the current mode, returning the result's vertex count, or 0 when fewer
     * than 3 remain or put rejects a vertex. Results are read through x, y, z until the next call.
     * With no vertex outside any non-constant plane and no coincident vertices, the triangle is
     * returned unclipped.
     */
    public int clipTriangle(double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2) {
        clippedVertices = 0;
        if (!ready || !put(0, x0, y0, z0) || !put(1, x1, y1, z1) || !put(2, x2, y2, z2)) {
            return 0;
        }

        int planes = clipEdges();
        // Passes before start already hold all three vertices, so clipping begins at the first one
        // some vertex violates.
        int start = firstClippedEdge(planes);
        if (start == planes) {
            clipped = first;
            clippedVertices = 3;
            return clippedVertices;
        }
        double[] input = first;
        double[] output = second;
        int vertices = 3;
        // CONSTANT_PLANE passes every vertex, so it only rebuilds the polygon when neighbours
        // coincide; after one such pass leaves it unchanged, further constant passes are skipped
        // until a non-constant pass runs.
        boolean constantPreviouslyClipped = false;
        for (int plane = start; plane < planes && vertices >= 3; plane++) {
            int operation = planeOperation(plane);
            if (operation == CONSTANT_PLANE && constantPreviouslyClipped) {
                continue;
            }
            vertices = clip(input, output, vertices, operation);
            constantPreviouslyClipped = operation == CONSTANT_PLANE && clipUnchanged;
            // An unchanged clip wrote nothing to output, so input stays the live buffer.
            if (!clipUnchanged) {
                double[] swap = input;
                input = output;
                output = swap;
            }
        }
        clipped = input;
        clippedVertices = vertices >= 3 ? vertices : 0;
        return clippedVertices;
    }

    /**
     * Coincident vertices force clipping from pass 0, where clip drops the duplicates. Uses the
     * same -1e-10 tolerance as clip.
     */
    private int firstClippedEdge(int planes) {
        if (same(first, 0, first, STRIDE) || same(first, STRIDE, first, STRIDE * 2)
                || same(first, STRIDE * 2, first, 0)) {
            return 0;
        }
        for (int plane = 0; plane < planes; plane++) {
            int operation = planeOperation(plane);
            if (operation == CONSTANT_PLANE) {
                continue;
            }
            for (int vertex = 0; vertex < 3; vertex++) {
                if (!(distance(first, vertex * STRIDE, operation) >= -1e-10D)) {
                    return plane;
                }
            }
        }
        return planes;
    }

    /**
     * World coordinates of a vertex from the last clip; coordinate throws for an index at or
     * beyond the clipped count.
     */
    public double x(int vertex) {
        return ax + coordinate(vertex, 0);
    }

    public double y(int vertex) {
        return ay + coordinate(vertex, 1);
    }

    public double z(int vertex) {
        return az + coordinate(vertex, 2);
    }

    private double coordinate(int vertex, int component) {
        if (vertex < 0 || vertex >= clippedVertices) {
            throw new IndexOutOfBoundsException("Invalid clipped fold vertex");
        }
        return clipped[vertex * STRIDE + component];
    }

    /**
     * Same as the full overload with joinBoundary true.
     */
    public int emitTriangle(int face, double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double thickness, BloodGeometry geometry, int index) {
        return emitTriangle(face, x0, y0, z0, x1, y1, z1, x2, y2, z2,
                thickness, geometry, index, true);
    }

    /**
     * Clips the triangle for the current mode and sends the pieces to geometry, returning how many
     * triangles were added. Faces outside 0-5 and non-finite thickness emit nothing.
     */
    public int emitTriangle(int face, double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double thickness, BloodGeometry geometry, int index, boolean joinBoundary) {
        if (face < 0 || face > 5 || !Double.isFinite(thickness)) {
            return 0;
        }
        // Localized: the triangle is clipped once per blend region and each piece is textured with
        // that region's shape; regions whose corner was not found are skipped. localRegion is
        // reset in finally so a later public clipTriangle sees the region-free pass list.
        if (localized) {
            int emitted = 0;
            try {
                for (int region = 0; region < 3 && !geometry.overflowed(index); region++) {
                    if ((region == 1 && !Double.isFinite(cornerLeft))
                            || (region == 2 && !Double.isFinite(cornerRight))) {
                        continue;
                    }
                    localRegion = region;
                    int regional = clipTriangle(x0, y0, z0, x1, y1, z1, x2, y2, z2);
                    if (regional >= 3) {
                        emitted += emitClipped(face, thickness, geometry, index, joinBoundary);
                    }
                }
            } finally {
                localRegion = -1;
            }
            return emitted;
        }
        // Radial charts take the mapped path only when geometry supports it and the fold edge lies
        // in the chart plane: the edge start's depth plus length times the edge's normal component
        // stays below 1e-10.
        if (chart != null && chart.kind[chartRoot] == 2) {
            if (geometry.mappedFolds()
                    && Math.abs(chartDepth)
                            + length * Math.abs(chart.nx * ex + chart.ny * ey + chart.nz * ez) < 1e-10D) {
                return emitMapped(face, x0, y0, z0, x1, y1, z1, x2, y2, z2,
                        thickness, geometry, index, joinBoundary);
            }
            // Otherwise the radial region is cut into BANDS depth bands, each split diagonally
            // into two cells, 16 pieces in all, so each piece gets an affine texture map.
            int emitted = 0;
            for (int band = 0; band < Chart.BANDS && !geometry.overflowed(index); band++) {
                for (int cell = 0; cell < 2 && !geometry.overflowed(index); cell++) {
                    chartBand = band;
                    chartCell = cell;
                    bandGeometry = true;
                    int vertices = clipTriangle(x0, y0, z0, x1, y1, z1, x2, y2, z2);
                    bandGeometry = false;
                    if (vertices < 3) {
                        continue;
                    }
                    // Textures are recomputed from each clipped vertex's position with this cell's
                    // map before the texture bounds (passes 3-6) are applied in a second round.
                    for (int vertex = 0; vertex < vertices; vertex++) {
                        texture(clipped, vertex * STRIDE);
                    }
                    double[] input = clipped;
                    double[] output = clipped == first ? second : first;
                    for (int plane = 3; plane < CONSTANT_PLANE && vertices >= 3; plane++) {
                        vertices = clip(input, output, vertices, planeOperation(plane));
                        if (!clipUnchanged) {
                            double[] swap = input;
                            input = output;
                            output = swap;
                        }
                    }
                    clipped = input;
                    clippedVertices = vertices;
                    if (vertices >= 3) {
                        emitted += emitClipped(face, thickness, geometry, index, joinBoundary);
                    }
                }
            }
            chartCell = -1;
            chartBand = -1;
            bandGeometry = false;
            return emitted;
        }
        // Plain folds and directional charts clip once.
        int vertices = clipTriangle(x0, y0, z0, x1, y1, z1, x2, y2, z2);
        return vertices < 3 ? 0 : emitClipped(face, thickness, geometry, index, joinBoundary);
    }

    /**
     * During this clip u is the fraction along the edge and v the chart depth over reach (see
     * texture); map gives addMappedTriangle the chart center in texture coordinates, the edge
     * start and edge path relative to that center in texture units, and reach over eight times the
     * radius. Example: no rotation, half 0.5 and a chart center 0.1 past the texture center in x
     * give map[0] = 0.5 + 0.1/1 = 0.6.
     */
    private int emitMapped(int face, double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double thickness, BloodGeometry geometry, int index, boolean joinBoundary) {
        int parameter = chartRoot * Chart.PARAMETERS;
        double chartCenterX = chart.parameters[parameter] - centerX;
        double chartCenterZ = chart.parameters[parameter + 2] - centerZ;
        double originX = ax - centerX + chart.nx * chartDepth - chartCenterX;
        double originZ = az - centerZ + chart.nz * chartDepth - chartCenterZ;
        double pathX = ex * length;
        double pathZ = ez * length;
        double textureSize = 2D * half;

        map[0] = 0.5D + (cos * chartCenterX + sin * chartCenterZ) / textureSize;
        map[1] = 0.5D + (-sin * chartCenterX + cos * chartCenterZ) / textureSize;
        map[2] = (cos * originX + sin * originZ) / textureSize;
        map[3] = (-sin * originX + cos * originZ) / textureSize;
        map[4] = (cos * pathX + sin * pathZ) / textureSize;
        map[5] = (-sin * pathX + cos * pathZ) / textureSize;
        map[6] = chart.reach / (8D * chart.parameters[parameter + 3]);
        mappedGeometry = true;
        // mappedGeometry changes texture, clipEdges, planeOperation and clip, so it is cleared in
        // finally even if a clip throws.
        try {
            int vertices = clipTriangle(x0, y0, z0, x1, y1, z1, x2, y2, z2);
            return vertices < 3 ? 0 : emitClipped(face, thickness, geometry, index, joinBoundary);
        } finally {
            mappedGeometry = false;
        }
    }

    private boolean addTriangle(BloodGeometry geometry, int index, int face,
            double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double u0, double v0, double u1, double v1, double u2, double v2) {
        return mappedGeometry
                ? geometry.addMappedTriangle(index, face, x0, y0, z0,
                        x1, y1, z1, x2, y2, z2, u0, v0, u1, v1, u2, v2, map)
                : geometry.addTexturedTriangle(index, face, x0, y0, z0,
                        x1, y1, z1, x2, y2, z2, u0, v0, u1, v1, u2, v2);
    }

    /**
     * Fans the polygon from vertex 0 into triangles offset by thickness along the axis chosen by
     * face (0 and 1 y, 2 and 3 z, 4 and 5 x, even index negative). Example: a pentagon gives
     * (0,1,2), (0,2,3) and (0,3,4).
     */
    private int emitClipped(int face, double thickness, BloodGeometry geometry, int index, boolean joinBoundary) {
        int vertices = clippedVertices;
        double[] points = clipped;
        double offsetX = face == 4 ? -thickness : face == 5 ? thickness : 0D;
        double offsetZ = face == 2 ? -thickness : face == 3 ? thickness : 0D;
        double offsetY = face == 0 ? -thickness : face == 1 ? thickness : 0D;
        int emitted = 0;
        for (int vertex = 1; vertex + 1 < vertices; vertex++) {
            int v1 = vertex * STRIDE;
            int v2 = (vertex + 1) * STRIDE;
            boolean added = addTriangle(geometry, index, face,
                    ax + points[0] + offsetX,
                    ay + points[1] + offsetY,
                    az + points[2] + offsetZ,
                    ax + points[v1] + offsetX,
                    ay + points[v1 + 1] + offsetY,
                    az + points[v1 + 2] + offsetZ,
                    ax + points[v2] + offsetX,
                    ay + points[v2 + 1] + offsetY,
                    az + points[v2 + 2] + offsetZ,
                    points[3], points[4],
                    points[v1 + 3], points[v1 + 4],
                    points[v2 + 3], points[v2 + 4]);
            if (added) {
                emitted++;
            }
            if (geometry.overflowed(index)) {
                break;
            }
        }
        // Close the gap along the fold line when the surface is offset sideways.
        if (joinBoundary && thickness != 0D
                && (offsetX != 0D || offsetY != thickness || offsetZ != 0D)
                && !geometry.overflowed(index)) {
            // The strip is skipped for face 1 (offset exactly +thickness on y); each polygon edge
            // with both ends on the fold line (zero distance along w) gets a quad from its y +
            // thickness copy to its face-offset copy.
            for (int vertex = 0; vertex < vertices; vertex++) {
                int a = vertex * STRIDE;
                int b = ((vertex + 1) % vertices) * STRIDE;
                if (Math.abs(points[a] * wx + points[a + 1] * wy
                        + points[a + 2] * wz) > EPS
                        || Math.abs(points[b] * wx + points[b + 1] * wy
                        + points[b + 2] * wz) > EPS) {
                    continue;
                }
                double edgeX = points[b] - points[a];
                double edgeY = points[b + 1] - points[a + 1];
                double edgeZ = points[b + 2] - points[a + 2];
                // boundaryNormal is edge × (offset - (0, thickness, 0)), the normal of that quad.
                double boundaryNormalX = edgeY * offsetZ - edgeZ * (offsetY - thickness);
                double boundaryNormalY = edgeZ * offsetX - edgeX * offsetZ;
                double boundaryNormalZ = edgeX * (offsetY - thickness) - edgeY * offsetX;
                if (!(boundaryNormalX * boundaryNormalX + boundaryNormalY * boundaryNormalY
                        + boundaryNormalZ * boundaryNormalZ > 1e-20D)) {
                    continue;
                }
                // The quad normal is compared with e × s, with the sign flipped by that cross
                // product's y component; the endpoints are swapped on a negative result, or on
                // zero with a downward normal, which fixes the winding of both triangles.
                double crossX = ey * sz - ez * sy;
                double crossY = ez * sx - ex * sz;
                double crossZ = ex * sy - ey * sx;
                double turn = boundaryNormalX * crossX + boundaryNormalY * crossY
                        + boundaryNormalZ * crossZ;
                turn *= Math.signum(ez * sx - ex * sz);
                if (turn < 0D || (turn == 0D && boundaryNormalY < 0D)) {
                    int swap = a;
                    a = b;
                    b = swap;
                }
                // Two triangles follow; above 1022 the index is marked overflowed instead of adding
                // them.
                if (geometry.count(index) > 1022) {
                    geometry.markOverflow(index);
                    return emitted;
                }
                double ax0 = ax + points[a];
                double ay0 = ay + points[a + 1];
                double az0 = az + points[a + 2];
                double ax1 = ax + points[b];
                double ay1 = ay + points[b + 1];
                double az1 = az + points[b + 2];
                // Both triangles use face 1 and give each offset copy its endpoint's u, v, so the
                // strip repeats the edge's texture.
                if (addTriangle(geometry, index, 1,
                        ax0, ay0 + thickness, az0,
                        ax1, ay1 + thickness, az1,
                        ax1 + offsetX, ay1 + offsetY, az1 + offsetZ,
                        points[a + 3], points[a + 4],
                        points[b + 3], points[b + 4],
                        points[b + 3], points[b + 4])) {
                    emitted++;
                }
                if (addTriangle(geometry, index, 1,
                        ax0, ay0 + thickness, az0,
                        ax1 + offsetX, ay1 + offsetY, az1 + offsetZ,
                        ax0 + offsetX, ay0 + offsetY, az0 + offsetZ,
                        points[a + 3], points[a + 4],
                        points[b + 3], points[b + 4],
                        points[a + 3], points[a + 4])) {
                    emitted++;
                }
                if (geometry.overflowed(index)) {
                    return emitted;
                }
            }
        }
        return emitted;
    }

    /**
     * Stores a world vertex relative to the edge start and textures it; fails for non-finite
     * input, a point farther than PLANE_EPS from the side plane, or non-finite texture
     * coordinates.
     */
    private boolean put(int vertex, double worldX, double worldY, double worldZ) {
        if (!finite(worldX, worldY, worldZ)) {
            return false;
        }
        worldX -= ax;
        worldY -= ay;
        worldZ -= az;
        if (Math.abs(worldX * planeX + worldY * planeY + worldZ * planeZ) > PLANE_EPS) {
            return false;
        }
        int index = vertex * STRIDE;
        first[index] = worldX;
        first[index + 1] = worldY;
        first[index + 2] = worldZ;
        texture(first, index);
        return Double.isFinite(first[index + 3]) && Double.isFinite(first[index + 4]);
    }

    /**
     * Writes u, v into slots 3 and 4 from the position in slots 0-2, using the current mode.
     */
    private void texture(double[] values, int index) {
        double worldX = values[index];
        double worldY = values[index + 1];
        double worldZ = values[index + 2];
        double bentX;
        double bentZ;
        if (mappedGeometry) {
            values[index + 3] = (worldX * ex + worldY * ey + worldZ * ez) / length;
            values[index + 4] = chartDepth(values, index) / chart.reach;
            return;
        }
        // The plain mapping unfolds the side plane onto the source surface: the along-edge part
        // stays and the part along w is laid out along s. Example: with e = +x, w = -y and s = +z,
        // a point 0.2 down the side textures as if it lay 0.2 across the source surface in z.
        if (chart == null || localized) {
            double along = worldX * ex + worldY * ey + worldZ * ez;
            double away = worldX * wx + worldY * wy + worldZ * wz;
            bentX = ax - centerX + ex * along + sx * away;
            bentZ = az - centerZ + ez * along + sz * away;
            if (localized) {
                // Shape is 0 in region 0, left or right in regions 1 and 2, and outside the region
                // loop the largest of 0, left and right, matching how the LOCAL planes split the
                // regions.
                double depth = chartDepth(values, index);
                double left = depth - (along - cornerLeft) * localFalloff;
                double right = depth - (cornerRight - along) * localFalloff;
                double shape;
                if (localRegion == 0) {
                    shape = 0D;
                } else if (localRegion == 1) {
                    shape = left;
                } else if (localRegion == 2) {
                    shape = right;
                } else {
                    shape = Math.max(0D, Math.max(left, right));
                }
                bentX += localShiftX * shape;
                bentZ += localShiftZ * shape;
            }
        } else {
            // reference is the point's depth below the chart plane, and adding n·reference
            // projects the point onto that plane.
            double reference = chartDepth - chart.nx * worldX - chart.ny * worldY
                    - chart.nz * worldZ;
            double referenceX = ax - centerX + worldX + chart.nx * reference;
            double referenceZ = az - centerZ + worldZ + chart.nz * reference;
            int parameter = chartRoot * Chart.PARAMETERS;
            // Directional chart: the projected point shifted by depth times the stored push
            // vector.
            if (chart.kind[chartRoot] == 1) {
                bentX = referenceX + reference * chart.parameters[parameter];
                bentZ = referenceZ + reference * chart.parameters[parameter + 2];
            } else {
                double chartCenterX = chart.parameters[parameter] - centerX;
                double chartCenterZ = chart.parameters[parameter + 2] - centerZ;
                double radius = chart.parameters[parameter + 3];
                if (chartBand < 0) {
                    // Unbanded radial: points are pulled toward the chart center by radius/(radius
                    // + depth), so at depth equal to radius the distance halves; negative depths
                    // count as 0.
                    double compression = radius / (radius + Math.max(0D, reference));
                    bentX = chartCenterX + compression * (referenceX - chartCenterX);
                    bentZ = chartCenterZ + compression * (referenceZ - chartCenterZ);
                } else {
                    // With compression interpolated linearly over the band, its product with (low
                    // + e·length·along) contains fraction·along; cell 0 uses fraction and cell 1
                    // uses along in its place, each equal to fraction·along at its cell's corners
                    // (0,0), (1,1) and (along 1, fraction 0) or (along 0, fraction 1).
                    double reachLow = chart.reach * chartBand / Chart.BANDS;
                    double reachHigh = chart.reach * (chartBand + 1) / Chart.BANDS;
                    double compressionLow = radius / (radius + reachLow);
                    double compressionHigh = radius / (radius + reachHigh);
                    double compressionChange = compressionHigh - compressionLow;
                    double along = (worldX * ex + worldY * ey + worldZ * ez) / length;
                    double fraction = (reference - reachLow) / (reachHigh - reachLow);
                    double affineParameter = chartCell == 0 ? fraction : along;
                    double low0 = ax - centerX + chart.nx * chartDepth - chartCenterX;
                    double low2 = az - centerZ + chart.nz * chartDepth - chartCenterZ;
                    bentX = chartCenterX + compressionLow
                            * (low0 + ex * length * along)
                            + compressionChange
                            * (low0 * fraction + ex * length * affineParameter);
                    bentZ = chartCenterZ + compressionLow
                            * (low2 + ez * length * along)
                            + compressionChange
                            * (low2 * fraction + ez * length * affineParameter);
                }
            }
        }
        // Rotates bent into texture axes and scales by the texture size, so the texture center
        // maps to 0.5 and the square of half size half spans 0 to 1.
        values[index + 3] = 0.5D + (cos * bentX + sin * bentZ) / (2D * half);
        values[index + 4] = 0.5D + (-sin * bentX + cos * bentZ) / (2D * half);
    }

    /**
     * Number of clip passes: 7 for plain folds and directional charts, 9 for localized regions and
     * mapped geometry, 8 for an unbanded radial chart and 11 for a banded one; planeOperation maps
     * each pass index to an operation.
     */
    private int clipEdges() {
        if (localized && localRegion >= 0) {
            return 9;
        }
        if (mappedGeometry) {
            return 9;
        }
        if (chart == null || chart.kind[chartRoot] != 2) {
            return CONSTANT_PLANE;
        }
        return chartBand < 0 ? 8 : 11;
    }

    /**
     * Depth below the chart plane of a stored vertex, built from the edge start's depth
     * chartDepth.
     */
    private double chartDepth(double[] values, int index) {
        return chartDepth - chart.nx * values[index]
                - chart.ny * values[index + 1]
                - chart.nz * values[index + 2];
    }

    /**
     * One Sutherland–Hodgman pass: keeps vertices at distance ≥ -1e-10 and inserts the crossing
     * point on each edge that changes side, interpolating all five slots. Example: distances 0.4
     * then -0.1 give alpha 0.4/0.5 = 0.8 from the previous vertex. Returns 0 when no vertex is
     * inside.
     */
    private int clip(double[] source, double[] destination, int count, int operation) {
        clipUnchanged = false;
        int inside = 0;
        for (int vertex = 0; vertex < count; vertex++) {
            double signed = distance(source, vertex * STRIDE, operation);
            distances[vertex] = signed;
            if (signed >= -1e-10D) {
                inside++;
            }
        }
        if (inside == 0) {
            return 0;
        }
        // Fully inside with no coincident neighbours is reported through clipUnchanged and the
        // source stays the result; coincident neighbours fall through so the rebuild drops them.
        if (inside == count) {
            boolean collapsed = false;
            for (int vertex = 0, previous = count - 1; vertex < count; previous = vertex++) {
                if (same(source, previous * STRIDE, source, vertex * STRIDE)) {
                    collapsed = true;
                    break;
                }
            }
            if (!collapsed) {
                clipUnchanged = true;
                return count;
            }
        }

        int vertices = 0;
        int previousIndex = (count - 1) * STRIDE;
        double previousDistance = distances[count - 1];
        boolean previousInside = previousDistance >= -1e-10D;
        for (int vertex = 0; vertex < count; vertex++) {
            int currentIndex = vertex * STRIDE;
            double currentDistance = distances[vertex];
            boolean currentInside = currentDistance >= -1e-10D;
            if (currentInside != previousInside) {
                double alpha = previousDistance / (previousDistance - currentDistance);
                vertices = append(destination, vertices, source, previousIndex, currentIndex,
                        mappedGeometry ? Math.max(0D, Math.min(1D, alpha)) : alpha);
            }
            if (currentInside) {
                vertices = append(destination, vertices, source, currentIndex, currentIndex, 0D);
            }
            previousIndex = currentIndex;
            previousDistance = currentDistance;
            previousInside = currentInside;
        }

        // The polygon wraps around, so the last vertex can duplicate the first.
        if (vertices > 1 && same(destination, 0, destination, (vertices - 1) * STRIDE)) {
            vertices--;
        }
        return vertices;
    }

    // Maps a clip pass index to the plane it tests, depending on the active chart mode.
    private int planeOperation(int plane) {
        // Localized with no region, as in a public clipTriangle, keeps passes 0-2, bounds by
        // maximumDepth at pass 3 and passes everything at 4-6.
        if (localized && localRegion < 0 && plane >= 3) {
            return plane == 3 ? MAXIMUM_DEPTH_PLANE : CONSTANT_PLANE;
        }
        // Localized regions add two passes after the texture bounds: region 0 keeps left ≤ 0 and
        // right ≤ 0, region 1 keeps left ≥ 0 and left ≥ right, region 2 keeps right ≥ 0 and right
        // ≥ left.
        if (localized && localRegion >= 0 && plane >= 7) {
            if (localRegion == 0) {
                return plane == 7 ? LOCAL_LEFT_INSIDE : LOCAL_RIGHT_INSIDE;
            }
            if (localRegion == 1) {
                return plane == 7 ? LOCAL_LEFT_OUTSIDE : LOCAL_LEFT_DOMINANT;
            }
            return plane == 7 ? LOCAL_RIGHT_OUTSIDE : LOCAL_RIGHT_DOMINANT;
        }
        // Mapped geometry keeps chart depth ≥ 0 at pass 8; its pass 7 falls to the reach plane
        // below, and passes 3-6 are constant because chartBand is -1.
        if (mappedGeometry && plane == 8) {
            return CHART_DEPTH_PLANE;
        }
        if (chart != null && chart.kind[chartRoot] == 2) {
            if (plane >= 3 && plane < 7
                    && (chartBand < 0 || bandGeometry)) {
                return CONSTANT_PLANE;
            }
            if (plane == 7) {
                return CHART_REACH_PLANE;
            }
            if (plane == 8) {
                return BAND_LOW_PLANE;
            }
            if (plane == 9) {
                return BAND_HIGH_PLANE;
            }
            if (plane == 10) {
                return chartCell == 0 ? BAND_FIRST_PLANE : BAND_SECOND_PLANE;
            }
        }
        // Passes 0-6 map to themselves; any later pass not claimed above repeats plane 6.
        return Math.min(plane, 6);
    }

    /**
     * Signed distance of a stored vertex from a clip plane, non-negative meaning inside. Base
     * planes: 0 along ≥ 0, 1 along ≤ length, 2 distance along w ≥ 0, 3-6 u and v within [0, 1],
     * the default case being v ≤ 1.
     */
    private double distance(double[] source, int vertex, int operation) {
        if (operation >= LOCAL_LEFT_INSIDE) {
            double along = source[vertex] * ex + source[vertex + 1] * ey
                    + source[vertex + 2] * ez;
            double depth = chartDepth(source, vertex);
            // left drops by localFalloff per unit of along past the left corner and right per unit
            // before the right corner. Example: depth 0.3, falloff 0.5, left corner 0 and along 1
            // give left = -0.2.
            double left = depth - (along - cornerLeft) * localFalloff;
            double right = depth - (cornerRight - along) * localFalloff;
            return switch (operation) {
                case LOCAL_LEFT_INSIDE -> -left;
                case LOCAL_RIGHT_INSIDE -> -right;
                case LOCAL_LEFT_OUTSIDE -> left;
                case LOCAL_LEFT_DOMINANT -> left - right;
                case LOCAL_RIGHT_OUTSIDE -> right;
                default -> right - left;
            };
        }
        return switch (operation) {
            case 0 -> source[vertex] * ex + source[vertex + 1] * ey
                    + source[vertex + 2] * ez;
            case 1 -> length - source[vertex] * ex
                    - source[vertex + 1] * ey
                    - source[vertex + 2] * ez;
            case 2 -> source[vertex] * wx + source[vertex + 1] * wy
                    + source[vertex + 2] * wz;
            case 3 -> source[vertex + 3];
            case 4 -> 1D - source[vertex + 3];
            case 5 -> source[vertex + 4];
            case CONSTANT_PLANE -> 1D;
            case MAXIMUM_DEPTH_PLANE -> maximumDepth - source[vertex] * wx
                    - source[vertex + 1] * wy
                    - source[vertex + 2] * wz;
            case CHART_DEPTH_PLANE -> chartDepth(source, vertex);
            case CHART_REACH_PLANE -> chart.reach
                    - chartDepth(source, vertex);
            // Band b keeps chart depths from reach·b/8 to reach·(b+1)/8; with reach 1.6, band 2
            // spans 0.4 to 0.6.
            case BAND_LOW_PLANE -> chartDepth(source, vertex)
                    - chart.reach * chartBand / Chart.BANDS;
            case BAND_HIGH_PLANE -> chart.reach * (chartBand + 1)
                    / Chart.BANDS - chartDepth(source, vertex);
            // normalized is the fraction through the current band: 0 at its low depth, 1 at its
            // high depth. Cell 0 keeps points where that fraction is at most the fraction along
            // the edge, and cell 1 keeps the rest.
            case BAND_FIRST_PLANE, BAND_SECOND_PLANE -> {
                double along = (source[vertex] * ex + source[vertex + 1] * ey
                        + source[vertex + 2] * ez) / length;
                double normalized = chartDepth(source, vertex) * Chart.BANDS / chart.reach
                        - chartBand;
                yield operation == BAND_FIRST_PLANE ? along - normalized
                        : normalized - along;
            }
            default -> 1D - source[vertex + 4];
        };
    }

    /**
     * Writes the point alpha of the way from firstVertex to secondVertex (alpha 0 copies
     * firstVertex) and drops it when it coincides with the previous appended vertex. Throws rather
     * than overrun the buffers.
     */
    private static int append(double[] destination, int vertices, double[] source,
            int firstVertex, int secondVertex, double alpha) {
        int index = vertices * STRIDE;
        if (vertices >= MAX_VERTICES) {
            throw new IllegalStateException("Invalid convex fold clip");
        }
        for (int component = 0; component < STRIDE; component++) {
            destination[index + component] = source[firstVertex + component]
                    + (source[secondVertex + component] - source[firstVertex + component]) * alpha;
        }
        if (vertices > 0 && same(destination, index - STRIDE, destination, index)) {
            return vertices;
        }
        return vertices + 1;
    }

    /**
     * Compares positions only, not u and v; coincidence means a summed absolute difference below
     * 1e-11.
     */
    private static boolean same(double[] first, int firstVertex, double[] second, int secondVertex) {
        return Math.abs(first[firstVertex] - second[secondVertex])
                + Math.abs(first[firstVertex + 1] - second[secondVertex + 1])
                + Math.abs(first[firstVertex + 2] - second[secondVertex + 2]) < 1e-11D;
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
