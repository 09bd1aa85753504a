/*
 * Extends a blood surface already written into one BloodGeometry slot down the sides of blocks
 * that its source plane cuts. prepare caches the slot's upward top triangles and finds side-face
 * edges lying on the plane along which a top triangle runs. It removes the stretches covered by
 * support triangles from cacheSupport and merges the rest into a bounded edge list. Each edge then
 * drives a BloodGeometryFold: the surfaces of nearby loaded blocks on the side plane are
 * projected, trimmed and emitted back into the same slot. Support stays cached across prepare
 * calls until resetSupport or clear, while counters and cell lists are reset by each prepare call.
 */
package com.galvevo.extragore.particle.surface;

import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryFold;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryProjection;
import com.galvevo.extragore.particle.model.SurfaceLookup;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class BloodSurfaceFold {
    /**
     * Cap on stored exposed edges; each edge takes EDGE_STRIDE doubles in edges, laid out as start
     * (0–2), end (3–5), top-triangle centre (6–8), side-triangle centroid (9–11) and side-face
     * normal (12–14).
     */
    private static final int MAX_EDGES = 128;
    private static final int EDGE_STRIDE = 15;
    /**
     * Cap on the block cells gathered by one project call.
     */
    private static final int MAX_CELLS = 2048;
    /**
     * Shared budget of loop steps for one prepare call, charged while discovering edges, clipping
     * support and collecting surfaces; once reached, discovery stops and later project calls fail,
     * so remaining edges are skipped.
     */
    private static final int MAX_WORK = 131072;
    /**
     * Budget of block-state lookups per prepare call, counted in project.
     */
    private static final int MAX_QUERIES = 8192;
    /**
     * Tolerance for plane and bounding-box tests; EDGE_EPS is the tighter tolerance for lengths,
     * collinearity and interval overlap.
     */
    private static final double EPS = 1.0e-5D;
    private static final double EDGE_EPS = 1.0e-7D;
    private final ClientLevel level;
    private final SurfaceLookup lookup;
    private final BloodGeometryFold fold = new BloodGeometryFold();
    private final BloodGeometryFold.Chart chart = new BloodGeometryFold.Chart();
    private final BloodGeometryProjection projection = new BloodGeometryProjection();
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    private final double[] edges = new double[MAX_EDGES * EDGE_STRIDE];
    /**
     * Scratch for one triangle as three x, y, z vertices, filled by model.triangle and read by
     * discover, expectedNormal and collect.
     */
    private final double[] triangle = new double[9];
    /**
     * faces[e] is the model face of edge e; chartEdges[e] is that edge's index in chart, or -1.
     */
    private final int[] faces = new int[MAX_EDGES];
    private final int[] chartEdges = new int[MAX_EDGES];
    /**
     * Per-triangle data for the output slot, indexed by triangle number q: nine coordinates in
     * tops, a centre in topCenters, six bounds in topBounds and a flag in topValid.
     */
    private final double[] tops = new double[1024 * 9];
    private final double[] topCenters = new double[1024 * 3];
    /**
     * Support triangles copied by cacheSupport; supportClipped, supportLow and supportHigh hold
     * each one's clip range along the current source edge and are valid only below
     * clippedSupportCount.
     */
    private final double[] supportTops = new double[1024 * 9];
    private final boolean[] supportClipped = new boolean[1024];
    private final double[] supportLow = new double[1024];
    private final double[] supportHigh = new double[1024];
    private final boolean[] topValid = new boolean[1024];
    private final double[] topBounds = new double[1024 * 6];
    /**
     * Working interval lists for rememberExposed as low/high pairs; the two arrays are swapped
     * after each subtraction pass.
     */
    private double[] intervals = new double[MAX_EDGES * 2];
    private double[] nextIntervals = new double[MAX_EDGES * 2];
    /**
     * Parameter range along the edge written by clipTop when it returns true.
     */
    private double rangeLow;
    private double rangeHigh;
    /**
     * Block cells found by project for the current edge, as model plus block coordinates,
     * sideCells entries long.
     */
    private final BloodGeometryModel[] sideModels = new BloodGeometryModel[MAX_CELLS];
    private final int[] sideX = new int[MAX_CELLS];
    private final int[] sideY = new int[MAX_CELLS];
    private final int[] sideZ = new int[MAX_CELLS];
    private int edgeCount;
    private int sideCells;
    /**
     * work and queries are counted against MAX_WORK and MAX_QUERIES; queryCount reports the
     * latter.
     */
    private int work;
    private int queries;
    private int supportCount;
    /**
     * Number of leading support triangles whose clip against the current source edge has already
     * been computed; reset to zero whenever the edge changes.
     */
    private int clippedSupportCount;
    /**
     * Source plane as normal and offset: a point p lies on it when n·p equals sourcePlane and
     * below it when n·p is smaller.
     */
    private double sourceNx;
    private double sourceNy;
    private double sourceNz;
    private double sourcePlane;
    /**
     * Unit outward normal of the current side triangle, set by expectedNormal and read by
     * discover, rememberExposed and remember.
     */
    private double normalX;
    private double normalY;
    private double normalZ;

    public BloodSurfaceFold(ClientLevel level, SurfaceLookup lookup) {
        this.level = level;
        this.lookup = lookup;
    }

    /**
     * Drops every cached block model and zeroes all counters, the support cache included.
     */
    public void clear() {
        Arrays.fill(this.sideModels, null);
        clippedSupportCount = supportCount = queries = work = sideCells = edgeCount = 0;
    }

    /**
     * Forgets the cached support triangles and the query count, but keeps edges and side cells.
     */
    public void resetSupport() {
        clippedSupportCount = queries = supportCount = 0;
    }

    /**
     * Copies the triangles of a projection as support geometry for later prepare calls; an
     * overflowed projection contributes none, and zeroing clippedSupportCount discards clip ranges
     * computed for the old triangles.
     */
    public void cacheSupport(BloodGeometryProjection source) {
        clippedSupportCount = 0;
        supportCount = source.overflowed() ? 0 : source.count();
        for (int q = 0; q < supportCount; q++) {
            for (int vertex = 0; vertex < 3; vertex++) {
                for (int axis = 0; axis < 3; axis++) {
                    supportTops[q * 9 + vertex * 3 + axis] = source.coordinate(q, vertex, axis);
                }
            }
        }
    }

    public int queryCount() {
        return queries;
    }

    /**
     * Adds fold triangles to slot index of out; models, mx, my and mz list modelCount candidate
     * blocks with their positions, and cached support is kept while everything else is reset
     * first.
     */
    public void prepare(double ox, double oz, double radius, double rotation, double alignmentOffset, double nx, double ny, double nz,
            double plane, BloodGeometryModel[] models, int[] mx, int[] my, int[] mz, int modelCount, BloodGeometry out, int index) {
        clippedSupportCount = queries = work = edgeCount = 0;
        Arrays.fill(this.sideModels, 0, this.sideCells, null);
        sideCells = 0;
        int o = out.count(index);
        // There is nothing to extend when the slot is empty or overflowed; the negated test also
        // rejects a NaN radius.
        if (o == 0 || out.overflowed(index) || !(radius > 0.0D)) {
            return;
        }
        this.sourceNx = nx;
        this.sourceNy = ny;
        this.sourceNz = nz;
        this.sourcePlane = plane;
        cacheTops(out, index, o, alignmentOffset);
        for (int c = 0; c < modelCount && work < MAX_WORK && edgeCount < MAX_EDGES; c++) {
            BloodGeometryModel model = models[c];
            if (!descends(model, mx[c], my[c], mz[c])) {
                continue;
            }
            for (int q = 0; q < model.surfaceCount() && work < MAX_WORK && edgeCount < MAX_EDGES; q++) {
                int face = model.surfaceFace(q);
                // A complete model under a horizontal, upward source plane counts as rectangular;
                // any other source uses every surface of the model.
                boolean rectangularSource = model.complete() && sourceNx == 0.0D && sourceNz == 0.0D && sourceNy > 0.0D;
                // In the rectangular case only side surfaces (face 2 and up) are used whose top
                // lies on the plane within EPS and whose bottom lies below it, and only their
                // first triangle.
                boolean liquidSurface = !rectangularSource || face >= 2
                        && Math.abs(sourceNy * (my[c] + model.maxS(q)) - sourcePlane) <= EPS
                        && sourceNy * (my[c] + model.minS(q)) - sourcePlane < -EPS;
                // work is incremented before each triangle, skipped ones included, so the loop
                // exits as soon as the budget runs out.
                for (int t = 0; t < 2 && ++work < MAX_WORK; t++) {
                    if (!liquidSurface || rectangularSource && t != 0) {
                        continue;
                    }
                    model.triangle(q, t, mx[c], my[c], mz[c], this.triangle);
                    discover(face, o);
                }
            }
        }
        // The chart is built only after every edge is known, because it covers all of them
        // together.
        prepareChart(radius);
        // Each discovered edge is folded on its own; an edge whose fold cannot begin or whose
        // projection fails is skipped without affecting the others.
        for (int e = 0; e < edgeCount && work < MAX_WORK && queries < MAX_QUERIES; e++) {
            int a = e * EDGE_STRIDE;
            if (!fold.begin(edges[a], edges[a + 1], edges[a + 2], edges[a + 3], edges[a + 4], edges[a + 5], sourceNx, sourceNy,
                    sourceNz, edges[a + 6], edges[a + 7], edges[a + 8], edges[a + 9], edges[a + 10], edges[a + 11], ox, oz, radius, rotation)) {
                continue;
            }
            // Only edges the chart accepted, with a non-negative index, are folded through it.
            if (chartEdges[e] >= 0) {
                fold.useChart(this.chart, chartEdges[e]);
            }
            if (!project(e)) {
                continue;
            }
            for (int q = 0; q < projection.count(); q++) {
                // Emission stops for the whole call once the slot holds more than 1014 triangles.
                if (out.count(index) > 1014) {
                    return;
                }
                fold.emitTriangle(faces[e], projection.coordinate(q, 0, 0), projection.coordinate(q, 0, 1), projection.coordinate(q, 0, 2),
                        projection.coordinate(q, 1, 0), projection.coordinate(q, 1, 1), projection.coordinate(q, 1, 2),
                        projection.coordinate(q, 2, 0), projection.coordinate(q, 2, 1), projection.coordinate(q, 2, 2), alignmentOffset, out, index);
            }
        }
    }

    /**
     * Registers all edges in one shared chart when there are at least two; with zero or one edge
     * every chartEdges entry stays -1 and each fold runs without a chart.
     */
    private void prepareChart(double radius) {
        Arrays.fill(this.chartEdges, 0, this.edgeCount, -1);
        if (edgeCount < 2) {
            return;
        }
        this.chart.begin(sourceNx, sourceNy, sourceNz, sourcePlane, radius);
        for (int e = 0; e < edgeCount; e++) {
            int a = e * EDGE_STRIDE;
            this.chartEdges[e] = this.chart.add(edges[a], edges[a + 1], edges[a + 2], edges[a + 3], edges[a + 4], edges[a + 5],
                    edges[a + 12], edges[a + 13], edges[a + 14], edges[a + 6], edges[a + 7], edges[a + 8]);
        }
        this.chart.finish();
    }

    /**
     * Turns the triangle in the triangle buffer, part of a side face, into exposed edges. It needs
     * exactly two vertices on the source plane and the third below it. The three cases exclude
     * each other, so at most one edge is examined, the one joining the two on-plane vertices.
     * Example: distances 0, 0 and -0.5 select edge 0, from vertex A to vertex B.
     */
    private void discover(int face, int primaryCount) {
        double sourceA = sourceDistance(0);
        double sourceB = sourceDistance(3);
        double sourceC = sourceDistance(6);
        boolean cutA = Math.abs(sourceA) <= EPS;
        boolean cutB = Math.abs(sourceB) <= EPS;
        boolean cutC = Math.abs(sourceC) <= EPS;
        if (!(cutA && cutB && sourceC < -EPS || cutB && cutC && sourceA < -EPS || cutC && cutA && sourceB < -EPS)) {
            return;
        }
        if (!expectedNormal(face)) {
            return;
        }
        for (int a = 0; a < 3; a++) {
            int b = (a + 1) % 3;
            int i = a * 3;
            int j = b * 3;
            if (a == 0 && !(cutA && cutB && sourceC < -EPS) || a == 1 && !(cutB && cutC && sourceA < -EPS)
                    || a == 2 && !(cutC && cutA && sourceB < -EPS)) {
                continue;
            }
            double sourceStartX = triangle[i];
            double sourceStartY = triangle[i + 1];
            double sourceStartZ = triangle[i + 2];
            double sourceX = triangle[j] - sourceStartX;
            double sourceY = triangle[j + 1] - sourceStartY;
            double sourceZ = triangle[j + 2] - sourceStartZ;
            // The edge's bounding box, widened by 2·EPS, culls top triangles cheaply.
            double lineMinX = Math.min(sourceStartX, triangle[j]) - EPS * 2.0D;
            double lineMaxX = Math.max(sourceStartX, triangle[j]) + EPS * 2.0D;
            double lineMinY = Math.min(sourceStartY, triangle[j + 1]) - EPS * 2.0D;
            double lineMaxY = Math.max(sourceStartY, triangle[j + 1]) + EPS * 2.0D;
            double lineMinZ = Math.min(sourceStartZ, triangle[j + 2]) - EPS * 2.0D;
            double lineMaxZ = Math.max(sourceStartZ, triangle[j + 2]) + EPS * 2.0D;
            double sourceLength = Math.sqrt(sourceX * sourceX + sourceY * sourceY + sourceZ * sourceZ);
            // A near-zero edge cannot be normalized; the negated test also skips NaN.
            if (!(sourceLength > EDGE_EPS)) {
                continue;
            }
            sourceX /= sourceLength;
            sourceY /= sourceLength;
            sourceZ /= sourceLength;
            // Centroid of the side triangle, stored with each edge as a point inside the face.
            double insideX = (triangle[0] + triangle[3] + triangle[6]) / 3.0D;
            double insideY = (triangle[1] + triangle[4] + triangle[7]) / 3.0D;
            double insideZ = (triangle[2] + triangle[5] + triangle[8]) / 3.0D;
            // Support clip ranges depend on this edge's line, so that cache is restarted.
            clippedSupportCount = 0;
            for (int q = 0; q < primaryCount && work < MAX_WORK && edgeCount < MAX_EDGES; q++) {
                if (++work >= MAX_WORK) {
                    return;
                }
                // Skips triangles that are not tops and those whose box misses the widened edge
                // box.
                if (!topValid[q] || topBounds[q * 6 + 1] < lineMinX || topBounds[q * 6] > lineMaxX || topBounds[q * 6 + 3] < lineMinY
                        || topBounds[q * 6 + 2] > lineMaxY || topBounds[q * 6 + 5] < lineMinZ || topBounds[q * 6 + 4] > lineMaxZ) {
                    continue;
                }
                int k = q * 9;
                int center = q * 3;
                double topX = topCenters[center];
                double topY = topCenters[center + 1];
                double topZ = topCenters[center + 2];
                // Only tops lying behind the side face can expose this edge.
                if (normalX * (topX - sourceStartX) + normalY * (topY - sourceStartY) + normalZ * (topZ - sourceStartZ) >= -EDGE_EPS) {
                    continue;
                }
                // Only top-triangle sides with both ends on the edge's line, within EDGE_EPS, can
                // run along it, and their span is clamped to the edge. Example: an edge of length
                // 1 and a side from t=0.5 to t=2 give low 0.5 and high 1.
                for (int e = 0; e < 3; e++) {
                    int next = (e + 1) % 3;
                    double ax = tops[k + e * 3] - sourceStartX;
                    double ay = tops[k + e * 3 + 1] - sourceStartY;
                    double az = tops[k + e * 3 + 2] - sourceStartZ;
                    double bx = tops[k + next * 3] - sourceStartX;
                    double by = tops[k + next * 3 + 1] - sourceStartY;
                    double bz = tops[k + next * 3 + 2] - sourceStartZ;
                    double startT = ax * sourceX + ay * sourceY + az * sourceZ;
                    double endT = bx * sourceX + by * sourceY + bz * sourceZ;
                    if (!onLine(ax, ay, az, sourceX, sourceY, sourceZ, startT) || !onLine(bx, by, bz, sourceX, sourceY, sourceZ, endT)) {
                        continue;
                    }
                    double low = Math.max(0.0D, Math.min(startT, endT));
                    double high = Math.min(sourceLength, Math.max(startT, endT));
                    if (!(high - low > EDGE_EPS)) {
                        continue;
                    }
                    rememberExposed(face, sourceStartX, sourceStartY, sourceStartZ, sourceX, sourceY, sourceZ,
                        sourceLength, low, high, topX, topY, topZ, insideX, insideY, insideZ);
                }
            }
        }
    }

    /**
     * Copies each triangle of the slot whose kind maps to model face 1 into tops, with its centre
     * and axis-aligned bounds stored as min then max for x, y and z. Other triangles are marked
     * invalid and their entries left as they were.
     */
    private void cacheTops(BloodGeometry out, int index, int count, double alignmentOffset) {
        for (int q = 0; q < count; q++) {
            topValid[q] = BloodGeometry.modelFace(out.kind(index, q)) == 1;
            if (!topValid[q]) {
                continue;
            }
            int k = q * 9;
            int c = q * 3;
            double centerX = 0.0D;
            double centerY = 0.0D;
            double centerZ = 0.0D;
            for (int v = 0; v < 3; v++) {
                int a = k + v * 3;
                tops[a] = out.triangleCoordinate(index, q, v, 0);
                // Output is lifted by alignmentOffset; taking it off matches the world-space source edges.
                tops[a + 1] = out.triangleCoordinate(index, q, v, 1) - alignmentOffset;
                tops[a + 2] = out.triangleCoordinate(index, q, v, 2);
                centerX += tops[a];
                centerY += tops[a + 1];
                centerZ += tops[a + 2];
            }
            topCenters[c] = centerX / 3.0D;
            topCenters[c + 1] = centerY / 3.0D;
            topCenters[c + 2] = centerZ / 3.0D;
            for (int axis = 0; axis < 3; axis++) {
                topBounds[q * 6 + axis * 2] = Math.min(tops[k + axis], Math.min(tops[k + 3 + axis], tops[k + 6 + axis]));
                topBounds[q * 6 + axis * 2 + 1] = Math.max(tops[k + axis], Math.max(tops[k + 3 + axis], tops[k + 6 + axis]));
            }
        }
    }

    /**
     * Removes from the range low..high along the edge every part covered by a support triangle in
     * front of the side face, then stores each remaining piece through remember. Example: [0.2,
     * 0.8] minus a support range [0.4, 0.6] leaves [0.2, 0.4] and [0.6, 0.8]. The loop ends early
     * once nothing is left.
     */
    private void rememberExposed(int face, double startX, double startY, double startZ, double dirX, double dirY, double dirZ,
            double length, double low, double high, double topX, double topY, double topZ, double insideX, double insideY, double insideZ) {
        int holes = 1;
        intervals[0] = low;
        intervals[1] = high;
        for (int q = 0; q < supportCount && holes != 0; q++) {
            // Running out of work drops all of this edge's pieces.
            if (++work > MAX_WORK) {
                return;
            }
            // Clip ranges are computed lazily, once per support triangle per source edge, and
            // reused by later top sides on the same edge.
            if (q >= clippedSupportCount) {
                int index = q * 9;
                // coplanar becomes the largest signed distance of the support's vertices along the
                // side normal; if no vertex lies more than EDGE_EPS in front of the face, the
                // support does not cover the edge.
                double coplanar = Double.NEGATIVE_INFINITY;
                for (int v = 0; v < 3; v++) {
                    int a = index + v * 3;
                    coplanar = Math.max(coplanar, normalX * (supportTops[a] - startX) + normalY * (supportTops[a + 1] - startY)
                            + normalZ * (supportTops[a + 2] - startZ));
                }
                if (coplanar <= EDGE_EPS) {
                    supportClipped[q] = false;
                } else {
                    supportClipped[q] = clipTop(index, startX, startY, startZ, dirX, dirY, dirZ, length);
                    if (supportClipped[q]) {
                        supportLow[q] = rangeLow;
                        supportHigh[q] = rangeHigh;
                    }
                }
                clippedSupportCount = q + 1;
            }
            if (!supportClipped[q]) {
                continue;
            }
            double supportLow = this.supportLow[q];
            double supportHigh = this.supportHigh[q];
            int count = 0;
            // Subtract the covered range from every remaining interval.
            for (int interval = 0; interval < holes; interval++) {
                double a = intervals[interval * 2];
                double b = intervals[interval * 2 + 1];
                double overlapLow = Math.max(a, supportLow);
                double overlapHigh = Math.min(b, supportHigh);
                // No real overlap, so the interval is kept whole.
                if (!(overlapHigh - overlapLow > EDGE_EPS)) {
                    // Growing past MAX_EDGES pieces abandons the edge.
                    if (count == MAX_EDGES) {
                        return;
                    }
                    nextIntervals[count * 2] = a;
                    nextIntervals[count++ * 2 + 1] = b;
                    continue;
                }
                if (overlapLow - a > EDGE_EPS) {
                    if (count == MAX_EDGES) {
                        return;
                    }
                    nextIntervals[count * 2] = a;
                    nextIntervals[count++ * 2 + 1] = overlapLow;
                }
                if (b - overlapHigh > EDGE_EPS) {
                    if (count == MAX_EDGES) {
                        return;
                    }
                    nextIntervals[count * 2] = overlapHigh;
                    nextIntervals[count++ * 2 + 1] = b;
                }
            }
            // Swap so the new list becomes current and the old array is reused next pass.
            double[] previous = intervals;
            intervals = nextIntervals;
            nextIntervals = previous;
            holes = count;
        }
        for (int interval = 0; interval < holes; interval++) {
            double a = intervals[interval * 2];
            double b = intervals[interval * 2 + 1];
            remember(face, startX + dirX * a, startY + dirY * a, startZ + dirZ * a,
                startX + dirX * b, startY + dirY * b, startZ + dirZ * b,
                topX, topY, topZ, insideX, insideY, insideZ);
        }
    }

    /**
     * Clips the segment from start along dir over 0..length against a support triangle seen along
     * the source normal, leaving the covered range in rangeLow and rangeHigh. Each side gives the
     * half-plane distance + slope·t ≥ 0, winding making the interior positive. A positive slope
     * raises the lower bound to -distance/slope and a negative one lowers the upper bound.
     * Example: distance -1 and slope 2 give t ≥ 0.5.
     */
    private boolean clipTop(int topOffset, double startX, double startY, double startZ, double dirX, double dirY, double dirZ, double length) {
        double edgeX = supportTops[topOffset + 3] - supportTops[topOffset];
        double edgeY = supportTops[topOffset + 4] - supportTops[topOffset + 1];
        double edgeZ = supportTops[topOffset + 5] - supportTops[topOffset + 2];
        double secondX = supportTops[topOffset + 6] - supportTops[topOffset];
        double secondY = supportTops[topOffset + 7] - supportTops[topOffset + 1];
        double secondZ = supportTops[topOffset + 8] - supportTops[topOffset + 2];
        double triangleDoubleArea = sourceCross(edgeX, edgeY, edgeZ, secondX, secondY, secondZ);
        // The triangle is degenerate when viewed along the source normal.
        if (Math.abs(triangleDoubleArea) < 1.0e-14D) {
            return false;
        }
        double winding = Math.signum(triangleDoubleArea);
        rangeLow = 0.0D;
        rangeHigh = length;
        for (int edge = 0; edge < 3; edge++) {
            int ai = topOffset + edge * 3;
            int bi = topOffset + (edge + 1) % 3 * 3;
            edgeX = supportTops[bi] - supportTops[ai];
            edgeY = supportTops[bi + 1] - supportTops[ai + 1];
            edgeZ = supportTops[bi + 2] - supportTops[ai + 2];
            double distance = winding * sourceCross(edgeX, edgeY, edgeZ,
                startX - supportTops[ai], startY - supportTops[ai + 1], startZ - supportTops[ai + 2]);
            double slope = winding * sourceCross(edgeX, edgeY, edgeZ, dirX, dirY, dirZ);
            // The segment is parallel to this side, so it is inside for every t or for none,
            // decided by the start point's sign.
            if (Math.abs(slope) < 1.0e-14D) {
                if (distance < -1.0e-10D) {
                    return false;
                }
            } else if (slope > 0.0D) {
                rangeLow = Math.max(rangeLow, -distance / slope);
            } else {
                rangeHigh = Math.min(rangeHigh, -distance / slope);
            }
            // The range has emptied.
            if (!(rangeHigh - rangeLow > EDGE_EPS)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Component of a × b along the source normal, that is twice the signed area spanned by a and b
     * seen along that normal; with normal (0, 1, 0) it is az·bx − ax·bz.
     */
    private double sourceCross(double ax, double ay, double az, double bx, double by, double bz) {
        double x = ay * bz - az * by;
        double y = az * bx - ax * bz;
        double z = ax * by - ay * bx;
        return sourceNx * x + sourceNy * y + sourceNz * z;
    }

    /** Computes the triangle normal oriented like the given face; false for a degenerate triangle. */
    private boolean expectedNormal(int face) {
        double ux = triangle[3] - triangle[0];
        double uy = triangle[4] - triangle[1];
        double uz = triangle[5] - triangle[2];
        double vx = triangle[6] - triangle[0];
        double vy = triangle[7] - triangle[1];
        double vz = triangle[8] - triangle[2];
        this.normalX = uy * vz - uz * vy;
        this.normalY = uz * vx - ux * vz;
        this.normalZ = ux * vy - uy * vx;
        double length = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (!(length > EDGE_EPS)) {
            return false;
        }
        normalX /= length;
        normalY /= length;
        normalZ /= length;
        // Faces 0–1 use Y, 2–3 Z and 4–5 X; the normal is flipped so its component on that axis is
        // negative for even faces and positive for odd ones, e.g. face 3 with normalZ -0.7 becomes
        // +0.7.
        double faceNormal = face < 2 ? normalY : face < 4 ? normalZ : normalX;
        if (faceNormal * ((face & 1) == 0 ? -1 : 1) < 0.0D) {
            normalX = -normalX;
            normalY = -normalY;
            normalZ = -normalZ;
        }
        return true;
    }

    /**
     * Tests the corner of the model's box lowest along the source normal, so the block counts only
     * if some part lies more than EPS below the plane. Example: normal (0, 1, 0), plane 1.5 and a
     * block at y = 1 with minY 0 give 1 − 1.5 = −0.5, so it descends.
     */
    private boolean descends(BloodGeometryModel model, int x, int y, int z) {
        double extentX = sourceNx < 0.0D ? model.maxX() : model.minX();
        double extentY = sourceNy < 0.0D ? model.maxY() : model.minY();
        double extentZ = sourceNz < 0.0D ? model.maxZ() : model.minZ();
        double value = sourceNx * (x + extentX) + sourceNy * (y + extentY) + sourceNz * (z + extentZ) - sourcePlane;
        return value < -EPS;
    }

    /**
     * Signed value n·p − sourcePlane for the triangle vertex starting at index a; negative means
     * below the plane.
     */
    private double sourceDistance(int a) {
        return sourceNx * triangle[a] + sourceNy * triangle[a + 1] + sourceNz * triangle[a + 2] - sourcePlane;
    }

    /**
     * True when point p lies within EDGE_EPS of the line through the origin along d, given t =
     * p·d; d must have unit length for p − d·t to be the foot of the perpendicular.
     */
    private static boolean onLine(double px, double py, double pz, double dx, double dy, double dz, double t) {
        double qx = px - dx * t;
        double qy = py - dy * t;
        double qz = pz - dz * t;
        return qx * qx + qy * qy + qz * qz <= EDGE_EPS * EDGE_EPS;
    }

    /**
     * Adds a segment to the edge list, first merging it with stored edges of the same face and
     * normal that lie on its line and overlap or touch it within EDGE_EPS. A merged edge keeps
     * this call's top and inside points, and the absorbed entry is removed by moving the last
     * entry into its slot.
     */
    private void remember(int face, double startX, double startY, double startZ, double endX, double endY, double endZ,
            double topX, double topY, double topZ, double insideX, double insideY, double insideZ) {
        double x = endX - startX;
        double y = endY - startY;
        double z = endZ - startZ;
        double length = Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        // Merge with any stored collinear, overlapping edge of the same face and normal, then rescan.
        for (int previous = 0; previous < edgeCount; previous++) {
            if (faces[previous] != face) {
                continue;
            }
            int other = previous * EDGE_STRIDE;
            if (Math.abs(normalX - edges[other + 12]) > 1.0e-9D || Math.abs(normalY - edges[other + 13]) > 1.0e-9D
                    || Math.abs(normalZ - edges[other + 14]) > 1.0e-9D) {
                continue;
            }
            double othStartX = edges[other] - startX;
            double othStartY = edges[other + 1] - startY;
            double othStartZ = edges[other + 2] - startZ;
            double othEndX = edges[other + 3] - startX;
            double othEndY = edges[other + 4] - startY;
            double othEndZ = edges[other + 5] - startZ;
            double start = othStartX * x + othStartY * y + othStartZ * z;
            double end = othEndX * x + othEndY * y + othEndZ * z;
            if (!onLine(othStartX, othStartY, othStartZ, x, y, z, start)
                    || !onLine(othEndX, othEndY, othEndZ, x, y, z, end)) {
                continue;
            }
            double lowInterval = Math.min(start, end);
            double highInterval = Math.max(start, end);
            // The two segments are disjoint along the line.
            if (highInterval < -EDGE_EPS || lowInterval > length + EDGE_EPS) {
                continue;
            }
            // Union of both ranges measured from the current start. Example: current 0..1 and
            // stored 0.8..1.5 give 0..1.5, length 1.5.
            double low = Math.min(0.0D, lowInterval);
            double high = Math.max(length, highInterval);
            endX = startX + x * high;
            endY = startY + y * high;
            endZ = startZ + z * high;
            startX += x * low;
            startY += y * low;
            startZ += z * low;
            length = high - low;
            int last = --edgeCount;
            if (previous != last) {
                System.arraycopy(edges, last * EDGE_STRIDE, edges, other, EDGE_STRIDE);
                faces[previous] = faces[last];
            }
            // Restarts the scan, since the grown segment may now reach edges already passed; the
            // loop increment makes this 0.
            previous = -1;
        }
        // A full list drops the segment.
        if (edgeCount == MAX_EDGES) {
            return;
        }
        int e = edgeCount * EDGE_STRIDE;
        faces[edgeCount++] = face;
        edges[e] = startX;
        edges[e + 1] = startY;
        edges[e + 2] = startZ;
        edges[e + 3] = endX;
        edges[e + 4] = endY;
        edges[e + 5] = endZ;
        edges[e + 6] = topX;
        edges[e + 7] = topY;
        edges[e + 8] = topZ;
        edges[e + 9] = insideX;
        edges[e + 10] = insideY;
        edges[e + 11] = insideZ;
        edges[e + 12] = normalX;
        edges[e + 13] = normalY;
        edges[e + 14] = normalZ;
    }

    /**
     * Gathers the block cells near edge e that the edge's side plane passes through, then builds
     * in projection their coplanar surfaces that face like the edge, minus opposite-facing ones.
     * Returns false if the fold has no positive depth, a budget is exceeded, a block is unloaded
     * or lacks complete raw geometry, or the projection overflows.
     */
    private boolean project(int e) {
        Arrays.fill(this.sideModels, 0, this.sideCells, null);
        this.sideCells = 0;
        int a = e * EDGE_STRIDE;
        double sax = edges[a];
        double say = edges[a + 1];
        double saz = edges[a + 2];
        double ebx = edges[a + 3];
        double eby = edges[a + 4];
        double ebz = edges[a + 5];
        double rawNormalX = edges[a + 12];
        double rawNormalY = edges[a + 13];
        double rawNormalZ = edges[a + 14];
        double inward = fold.maximumDepth();
        double inwardX = fold.inwardX();
        double inwardY = fold.inwardY();
        double inwardZ = fold.inwardZ();
        if (!Double.isFinite(inward) || inward <= 0.0D) {
            return false;
        }
        // Box spanned by the edge swept inward by the fold depth.
        double minX = Math.min(sax, ebx) + Math.min(0.0D, inwardX * inward);
        double maxX = Math.max(sax, ebx) + Math.max(0.0D, inwardX * inward);
        double minY = Math.min(say, eby) + Math.min(0.0D, inwardY * inward);
        double maxY = Math.max(say, eby) + Math.max(0.0D, inwardY * inward);
        double minZ = Math.min(saz, ebz) + Math.min(0.0D, inwardZ * inward);
        double maxZ = Math.max(saz, ebz) + Math.max(0.0D, inwardZ * inward);
        // The dominant axis of the side normal picks the grid, 1 for Y, 3 for Z and 5 for X, with
        // ties favouring Y, then Z; cells are walked over the other two axes t and s and searched
        // along the dominant one.
        int face = Math.abs(rawNormalY) >= Math.abs(rawNormalX) && Math.abs(rawNormalY) >= Math.abs(rawNormalZ) ? 1
                : Math.abs(rawNormalZ) >= Math.abs(rawNormalX) ? 3 : 5;
        double minT = face >= 4 ? minZ : minX;
        double maxT = face >= 4 ? maxZ : maxX;
        double minS = face < 2 ? minZ : minY;
        double maxS = face < 2 ? maxZ : maxY;
        double centerX = (minX + maxX) * 0.5D;
        double centerZ = (minZ + maxZ) * 0.5D;
        // For Y faces the half-size is the larger of the t and s half-extents and the box becomes
        // a square around its centre; for other faces only the t half-extent counts, and EPS keeps
        // it positive.
        double half = Math.max((maxT - minT) * 0.5D, face < 2 ? (maxS - minS) * 0.5D : 0.0D) + EPS;
        if (half <= EDGE_EPS || !Double.isFinite(half)) {
            return false;
        }
        if (face < 2) {
            minT = centerX - half;
            maxT = centerX + half;
            minS = centerZ - half;
            maxS = centerZ + half;
        }
        // The cell range is widened by one on the low side, using Mth.m_14107_ for the low ends
        // and ceil for the high ends.
        int startT = Mth.m_14107_(minT) - 1;
        int endT = (int) Math.ceil(maxT);
        int startS = Mth.m_14107_(minS) - 1;
        int endS = (int) Math.ceil(maxS);
        long columns = (long) (endT - startT + 1) * (long) (endS - startS + 1);
        // Rejects when the columns exceed a fifth of the remaining query budget, e.g. 8192
        // remaining allows at most 1638 columns.
        if (columns < 1L || columns > (MAX_QUERIES - queries) / 5) {
            return false;
        }
        double plane = rawNormalX * sax + rawNormalY * say + rawNormalZ * saz;
        for (int s = startS; s <= endS; s++) {
            for (int t = startT; t <= endT; t++) {
                // The plane's coordinate along the dominant axis at the column's four corners
                // bounds the cells scanned there, with one extra cell on each side.
                double aDepth = depth(face, rawNormalX, rawNormalY, rawNormalZ, plane, t, s);
                double bDepth = depth(face, rawNormalX, rawNormalY, rawNormalZ, plane, t, s + 1);
                double cDepth = depth(face, rawNormalX, rawNormalY, rawNormalZ, plane, t + 1, s);
                double dDepth = depth(face, rawNormalX, rawNormalY, rawNormalZ, plane, t + 1, s + 1);
                int first = Mth.m_14107_(Math.min(Math.min(aDepth, bDepth), Math.min(cDepth, dDepth))) - 1;
                int last = Mth.m_14107_(Math.max(Math.max(aDepth, bDepth), Math.max(cDepth, dDepth))) + 1;
                for (int d = first; d <= last; d++) {
                    if (++queries > MAX_QUERIES || sideCells == MAX_CELLS) {
                        return false;
                    }
                    int x = face >= 4 ? d : t;
                    int y = face < 2 ? d : s;
                    int z = face < 2 ? s : face >= 4 ? t : d;
                    // Cells outside the vertical range given by level.m_141937_() and
                    // level.m_151558_() are skipped without failing.
                    if (y < level.m_141937_() || y >= level.m_151558_()) {
                        continue;
                    }
                    position.m_122178_(x, y, z);
                    BlockState state = lookup.stateIfLoaded(position);
                    // An unloaded cell leaves the surface unknown, so the whole edge is abandoned.
                    if (state == null) {
                        return false;
                    }
                    if (state.m_60795_()) {
                        continue;
                    }
                    BloodGeometryModel model = lookup.getForTick(position, state);
                    if (!model.rawComplete()) {
                        return false;
                    }
                    if (model.quadCount() == 0
                            || !intersects(model, x, y, z, minX, maxX, minY, maxY, minZ, maxZ,
                                rawNormalX, rawNormalY, rawNormalZ, plane)) {
                        continue;
                    }
                    sideModels[sideCells] = model;
                    sideX[sideCells] = x;
                    sideY[sideCells] = y;
                    sideZ[sideCells++] = z;
                }
            }
        }
        // Same-facing surfaces are collected first and cut to the part touching the edge midpoint,
        // then opposite-facing ones are removed; face ^ 1 flips even and odd to the other
        // direction on the same axis.
        projection.begin(face, centerX, centerZ, half, minY - EPS, maxY + EPS, 0.0D);
        if (!collect(faces[e], rawNormalX, rawNormalY, rawNormalZ, plane, false)) {
            return false;
        }
        if (!projection.retainConnected((sax + ebx) * 0.5D, (say + eby) * 0.5D, (saz + ebz) * 0.5D)) {
            return false;
        }
        return collect(faces[e] ^ 1, rawNormalX, rawNormalY, rawNormalZ, plane, true) && !projection.overflowed();
    }

    /**
     * Feeds every surface facing face in the gathered cells that lies on the plane n·p = plane
     * into projection, as a union or, with subtract, as a removal. Work is charged per surface
     * index, including those nextSurface steps over, so each model costs exactly its surfaceCount.
     */
    private boolean collect(int face, double nx, double ny, double nz, double plane, boolean subtract) {
        double axisNormal = face < 2 ? ny : face >= 4 ? nx : nz;
        // rectangularSource holds when the plane is exactly perpendicular to the face's axis;
        // complete models are then matched by surface plane offset alone and the per-vertex test
        // is skipped.
        boolean rectangularSource = (axisNormal == 1.0D || axisNormal == -1.0D)
            && (face < 2 ? nx == 0.0D && nz == 0.0D : face >= 4 ? ny == 0.0D && nz == 0.0D : nx == 0.0D && ny == 0.0D);
        for (int c = 0; c < sideCells; c++) {
            BloodGeometryModel model = sideModels[c];
            int origin = face < 2 ? sideY[c] : face >= 4 ? sideX[c] : sideZ[c];
            boolean rectangularCut = rectangularSource && model.complete();
            int unionTops = projection.count();
            double unionPlane = Double.NaN;
            int previous = -1;
            int surfaces = model.surfaceCount();
            for (int q = model.nextSurface(face, -1); q < surfaces; q = model.nextSurface(face, q)) {
                if (!advanceWork(q - previous)) {
                    return false;
                }
                previous = q;
                if (rectangularCut && Math.abs(axisNormal * (origin + model.plane(q)) - plane) > EPS) {
                    continue;
                }
                for (int t = 0; t < 2; t++) {
                    model.triangle(q, t, sideX[c], sideY[c], sideZ[c], this.triangle);
                    boolean coplanar = true;
                    for (int v = 0; !rectangularCut && v < 3; v++) {
                        int i = v * 3;
                        if (Math.abs(nx * triangle[i] + ny * triangle[i + 1] + nz * triangle[i + 2] - plane) > EPS) {
                            coplanar = false;
                            break;
                        }
                    }
                    if (!coplanar) {
                        continue;
                    }
                    if (subtract) {
                        projection.subtract(triangle[0], triangle[1], triangle[2], triangle[3], triangle[4], triangle[5],
                                triangle[6], triangle[7], triangle[8]);
                    } else {
                        // clipTriangle returns the clipped polygon's vertex count, which is fanned
                        // from vertex 0: 5 vertices give (0,1,2), (0,2,3) and (0,3,4).
                        int count = fold.clipTriangle(triangle[0], triangle[1], triangle[2], triangle[3], triangle[4], triangle[5],
                                triangle[6], triangle[7], triangle[8]);
                        // For complete models the union prefix is the projection size when this
                        // surface plane value was first seen, so new pieces are unioned only
                        // against area added before that plane; unionPlane starts as NaN, so the
                        // first surface always sets it.
                        if (model.complete() && model.plane(q) != unionPlane) {
                            unionPlane = model.plane(q);
                            unionTops = projection.count();
                        }
                        for (int i = 1; i + 1 < count; i++) {
                            int limit = model.complete() ? unionTops : projection.count();
                            projection.addUnionAgainstPrefix(limit, fold.x(0), fold.y(0), fold.z(0),
                                    fold.x(i), fold.y(i), fold.z(i), fold.x(i + 1), fold.y(i + 1), fold.z(i + 1));
                        }
                    }
                    if (projection.overflowed()) {
                        return false;
                    }
                }
            }
            // Charges for the surfaces after the last visited one.
            if (!advanceWork(surfaces - previous - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds amount to work but never past MAX_WORK + 1, so large amounts cannot overflow, and
     * returns false once the budget is exceeded. Example: work 131070 and amount 10 add 3, giving
     * 131073, which fails.
     */
    private boolean advanceWork(int amount) {
        if (amount == 0) {
            return true;
        }
        work += Math.min(amount, Math.max(1, MAX_WORK - work + 1));
        return work <= MAX_WORK;
    }

    /**
     * True when the model's box at (x, y, z) overlaps the search box within EPS and the plane n·p
     * = plane passes through it; low and high are the smallest and largest n·p over the box's
     * corners.
     */
    private static boolean intersects(BloodGeometryModel model, int x, int y, int z,
            double minX, double maxX, double minY, double maxY, double minZ, double maxZ, double nx, double ny, double nz, double plane) {
        double lowX = x + model.minX();
        double highX = x + model.maxX();
        double lowY = y + model.minY();
        double highY = y + model.maxY();
        double lowZ = z + model.minZ();
        double highZ = z + model.maxZ();
        if (highX < minX - EPS || lowX > maxX + EPS || highY < minY - EPS || lowY > maxY + EPS
                || highZ < minZ - EPS || lowZ > maxZ + EPS) {
            return false;
        }
        double low = nx * (nx < 0.0D ? highX : lowX) + ny * (ny < 0.0D ? highY : lowY) + nz * (nz < 0.0D ? highZ : lowZ);
        double high = nx * (nx < 0.0D ? lowX : highX) + ny * (ny < 0.0D ? lowY : highY) + nz * (nz < 0.0D ? lowZ : highZ);
        return low <= plane + EPS && high >= plane - EPS;
    }

    /**
     * Solves the plane for the dominant-axis coordinate at grid point (t, s): y from x and z for Y
     * faces, x from z and y for X faces, z from x and y otherwise. Example: normal (0, 1, 0) and
     * plane 2 give 2 everywhere. The dominant axis has the largest normal component, so the
     * divisor is non-zero for a non-zero normal.
     */
    private static double depth(int face, double nx, double ny, double nz, double plane, double t, double s) {
        return face < 2 ? (plane - nx * t - nz * s) / ny : face >= 4 ? (plane - nz * t - ny * s) / nx : (plane - nx * t - ny * s) / nz;
    }
}
