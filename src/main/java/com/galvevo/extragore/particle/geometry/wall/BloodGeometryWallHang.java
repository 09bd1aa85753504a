/*
 * Builds hanging ribbon triangles for one wall face from two triangle projections. cacheSupport
 * copies the physical triangles into a flat support buffer. prepare then scans the lower edges of
 * each visible triangle, removes the stretches a support triangle reaches below, and merges
 * collinear leftovers into lips. It checks each lip with the caller's Clearance test and against
 * the support, then emits two triangles per admitted lip, from the lip down to the bottom height.
 * Geometry tests run in a 2D plane of tangent coordinate (x for faces 2 and 3, z for faces 4 and
 * 5) and height y, under fixed buffers and one step budget whose exhaustion makes prepare return
 * true. cacheSupport must run before prepare, because reset and clear drop the cached support.
 */
package com.galvevo.extragore.particle.geometry.wall;

import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryProjection;

/**
 * Scratch state for hanging ribbons on one wall face.
 *
 * <p>Finds the exposed lower lips of the visible geometry, checks each lip
 * against the cached physical support and the caller's clearance test, and
 * emits a ribbon from every admitted lip down to the bottom height.</p>
 */
public final class BloodGeometryWallHang {
    /**
     * Caps the lips per face, the uncovered spans per edge and the pieces held during one support
     * subtraction; reaching it sets exhausted.
     */
    public static final int MAX_RIBBONS = 128;
    /** Step budget for line, ribbon, and hull operations. */
    public static final int MAX_WORK = 131_072;

    /**
     * Caller test for one lip: it receives the lip's start and end points and the bottom height,
     * and returning false rejects that ribbon, which makes prepare return true.
     */
    @FunctionalInterface
    public interface Clearance {
        boolean clear(double x0, double y0, double z0, double x1, double y1, double z1,
                double bottom);
    }

    /**
     * Smallest tangent extent or length that counts. Lips are also kept at least this far above
     * bottom, and intersection points closer than this are merged.
     */
    private static final double EDGE = 1.0e-8;
    /**
     * Seam tolerance: support triangles are grown by it, the ribbon's top edge is pulled in by it,
     * and points within it of a plane count as lying on that plane.
     */
    private static final double SEAM = 1.0e-6;
    /**
     * Threshold on a cross product, that is twice a triangle's area, under which a triangle or
     * clipped polygon is treated as degenerate.
     */
    private static final double AREA = 1.0e-12;

    /**
     * Cached physical triangles, nine doubles each at triangle * 9 + vertex * 3 + axis; only the
     * first supportCount entries are valid.
     */
    private final double[] support = new double[BloodGeometryProjection.MAX_TRIANGLES * 9];
    /**
     * Lip segments, six doubles each: start x, y, z then end x, y, z, where the start always has
     * the smaller tangent coordinate.
     */
    private final double[] lips = new double[MAX_RIBBONS * 6];
    // Uncovered parameter spans along the current lip edge.
    private final double[] intervals = new double[MAX_RIBBONS * 2];
    /**
     * Min and max height pairs where support triangles cross one vertical line, kept sorted by
     * minimum in columnSupported.
     */
    private final double[] vertical = new double[BloodGeometryProjection.MAX_TRIANGLES * 2];
    /**
     * Uncovered triangles of the region above a lip, as three (t, y) points per six doubles. It is
     * swapped with nextPieces after each subtracted support triangle, so neither array can be
     * final.
     */
    private double[] pieces = new double[MAX_RIBBONS * 6];
    private double[] nextPieces = new double[MAX_RIBBONS * 6];

    // Every clipper has its own result buffer so no primitive aliases input.
    private final double[] polygon = new double[24];
    /**
     * Twelve 2D vertices per buffer are enough, since clipping a triangle by at most four
     * half-planes gives no more than seven.
     */
    private final double[] clipped = new double[24];
    private final double[] outside = new double[24];
    /**
     * Current ribbon as a quad in local (t, y): lip start, lip end, end at bottom, start at
     * bottom. The top edge is edge 0, the only one given a tolerance.
     */
    private final double[] ribbon = new double[8];
    /**
     * Up to three distinct (t, y) points where a tested triangle meets the ribbon's vertical
     * plane.
     */
    private final double[] intersection = new double[6];
    /**
     * Signed horizontal distance of each tested vertex from the ribbon's plane.
     */
    private final double[] distances = new double[3];
    /**
     * Per-lip result of the admission loop, read again when emitting.
     */
    private final boolean[] admitted = new boolean[MAX_RIBBONS];

    private int supportCount;
    private int lipCount;
    private int intervalCount;
    private int pieceCount;
    private int nextCount;
    /**
     * Steps taken since the last prepare or reset; intersectsRibbon draws on the same budget.
     */
    private int work;

    /**
     * Wall face from 2 to 5; faces 4 and 5 use z as the tangent axis, faces 2 and 3 use x.
     */
    private int face;
    /**
     * Set by cacheSupport on bad physical input; it makes prepare return true until the next
     * cacheSupport or reset.
     */
    private boolean cachedOverflow;
    private boolean exhausted;
    /**
     * True only while setRibbon has loaded a lip of usable length; intersectsRibbon returns true
     * whenever it is false.
     */
    private boolean current;
    /**
     * Parameter range along the last line passed to clipLine that lies inside the support
     * triangle.
     */
    private double lineLow;
    private double lineHigh;
    /**
     * Endpoints of the lip loaded by setRibbon.
     */
    private double ax;
    private double ay;
    private double az;
    private double bx;
    private double by;
    private double bz;
    private double bottom;
    /**
     * Horizontal length of the current lip; its heights are kept separately.
     */
    private double length;
    /**
     * Unit horizontal direction from lip start to lip end.
     */
    private double ux;
    private double uz;

    /**
     * Copies every physical triangle into support, marking overflow on null, an overflowed
     * projection, too many triangles or any non-finite coordinate.
     */
    public void cacheSupport(BloodGeometryProjection physical) {
        supportCount = 0;
        // supportCount stays 0 on every failure path, so a partial copy is never read.
        cachedOverflow = physical == null || physical.overflowed();
        if (cachedOverflow) return;
        if (physical.count() > BloodGeometryProjection.MAX_TRIANGLES) {
            cachedOverflow = true;
            return;
        }
        for (int triangle = 0; triangle < physical.count(); triangle++) {
            for (int vertex = 0; vertex < 3; vertex++) {
                for (int axis = 0; axis < 3; axis++) {
                    double value = physical.coordinate(triangle, vertex, axis);
                    if (!Double.isFinite(value)) {
                        cachedOverflow = true;
                        return;
                    }
                    support[triangle * 9 + vertex * 3 + axis] = value;
                }
            }
        }
        supportCount = physical.count();
    }

    /**
     * Clears counters and flags, including the cached support. Until cacheSupport runs again,
     * prepare returns true at once because supportCount is 0.
     */
    public void reset() {
        work = 0;
        pieceCount = 0;
        intervalCount = 0;
        lipCount = 0;
        supportCount = 0;
        current = false;
        exhausted = false;
        cachedOverflow = false;
    }

    public void clear() {
        reset();
    }

    /**
     * Lips left after merging, rejected ones included.
     */
    public int ribbonCount() {
        return lipCount;
    }

    public int workCount() {
        return work;
    }

    public boolean exhausted() {
        return exhausted;
    }

    /**
     * Returns true for invalid input, missing support, a rejected or unsupported ribbon, a failed
     * emit or any exhaustion. It returns false when no lip is found or every lip is admitted,
     * supported and emitted. x, y, z, half and top are only validated.
     */
    public boolean prepare(BloodGeometryProjection visible, int face, double x,
            double y, double z, double half, double bottom, double top,
            double offset, Clearance clearance, BloodGeometry out,
            int index) {
        // Counters restart here, so each face gets the full work budget.
        this.face = face;
        this.bottom = bottom;
        work = 0;
        lipCount = 0;
        current = false;
        exhausted = false;
        if (cachedOverflow || visible == null || visible.overflowed()
                || face < 2 || face > 5 || !finite(x, y, z, half,
                bottom, top, offset) || half <= 0 || bottom >= top
                || !Double.isFinite(half * 2) || !Double.isFinite(top - bottom)
                || clearance == null || supportCount == 0) return true;
        // Each of the three edges of every visible triangle is tried as a lip candidate, with the
        // third vertex as the apex.
        for (int centerline = 0; centerline < visible.count() && !exhausted; centerline++) {
            for (int real = 0; real < 3 && !exhausted; real++) {
                int envelope = real;
                int firstControl = (real + 1) % 3;
                int apexControl = (real + 2) % 3;
                double envelopeA = tangent(visible, centerline, envelope);
                double envelopeB = tangent(visible, centerline, firstControl);
                // Orders the edge so envelope has the smaller tangent, which keeps every lip start
                // to the low-tangent side.
                if (envelopeA > envelopeB) {
                    int swap = envelope;
                    envelope = firstControl;
                    firstControl = swap;
                    double value = envelopeA;
                    envelopeA = envelopeB;
                    envelopeB = value;
                }
                // Edges with almost no tangent extent, such as vertical ones, can't form a lip.
                if (!(envelopeB - envelopeA > EDGE)) continue;

                double low = visible.coordinate(centerline, envelope, 1);
                double high = visible.coordinate(centerline, firstControl, 1);
                // With the edge walked toward increasing tangent, a positive cross puts the apex
                // above the edge line. Only lower edges of a triangle qualify, and edges wholly at
                // or below bottom are skipped.
                double orientation = cross(envelopeB - envelopeA, high - low,
                        tangent(visible, centerline, apexControl) - envelopeA,
                        visible.coordinate(centerline, apexControl, 1) - low);
                if (!(orientation > EDGE * (envelopeB - envelopeA))
                        || Math.max(low, high) <= bottom + EDGE) continue;

                // The edge parameter runs from envelope (0) to firstControl (1) and is trimmed
                // where it drops below bottom. With low 0, high 2 and bottom 1, the span starts
                // near t = 0.5.
                intervalCount = 1;
                intervals[0] = 0.0;
                intervals[1] = 1.0;
                if (low <= bottom + EDGE) {
                    intervals[0] = (bottom + EDGE - low) / (high - low);
                }
                if (high <= bottom + EDGE) {
                    intervals[1] = (bottom + EDGE - low) / (high - low);
                }
                // Removes every stretch of the edge lying within a support triangle that reaches
                // below the edge line.
                for (int triangle = 0; triangle < supportCount
                        && intervalCount > 0 && !exhausted;
                        triangle++) {
                    if (!step()) break;
                    int coordinate = triangle * 9;
                    double minimum = 0.0;
                    for (int vertex = 0; vertex < 3; vertex++) {
                        // Because minimum starts at 0, only support vertices clearly below the
                        // line lower it. A triangle resting on or above the edge does not cover
                        // it.
                        minimum = Math.min(minimum, cross(envelopeB - envelopeA,
                                high - low,
                                tangent(coordinate + vertex * 3) - envelopeA,
                                support[coordinate + vertex * 3 + 1] - low));
                    }
                    if (minimum >= -SEAM * (envelopeB - envelopeA)) continue;
                    // clipLine gets the same endpoints in the same order, so lineLow and lineHigh
                    // share the interval parameter.
                    if (!clipLine(envelopeA, low, envelopeB, high, coordinate, SEAM)) continue;
                    removeInterval(lineLow, lineHigh);
                }
                for (int interval = 0; interval < intervalCount && !exhausted; interval++) {
                    if (lipCount == MAX_RIBBONS) {
                        exhausted = true;
                        break;
                    }
                    double tStart = intervals[interval * 2];
                    double tEnd = intervals[interval * 2 + 1];
                    // Skip spans too short to form a lip.
                    if ((tEnd - tStart) * (envelopeB - envelopeA) <= EDGE) continue;
                    // Interpolates all three axes at the span's ends, so the lip keeps the edge's
                    // full 3D position.
                    int lip = lipCount++ * 6;
                    for (int axis = 0; axis < 3; axis++) {
                        double start = visible.coordinate(centerline, envelope, axis);
                        double end = visible.coordinate(centerline, firstControl, axis);
                        lips[lip + axis] = start + (end - start) * tStart;
                        lips[lip + 3 + axis] = start + (end - start) * tEnd;
                    }
                }
            }
        }
        if (exhausted) return true;

        // Merging can fail only by running out of steps, which sets exhausted.
        mergeLips();
        if (exhausted) return true;
        boolean fallback = false;
        int additions = 0;
        for (int ribbon = 0; ribbon < lipCount; ribbon++) {
            setRibbon(ribbon);
            // A lip too short to form a ribbon is rejected without calling clearance.
            admitted[ribbon] = current && clearance.clear(ax, ay, az, bx, by, bz, bottom);
            if (exhausted) return true;
            if (!admitted[ribbon]) {
                // A rejected ribbon makes the whole face fall.
                fallback = true;
            } else {
                // Each admitted lip needs two triangles in out.
                additions += 2;
                if (!supportedRibbon()) {
                    // An unsupported ribbon is still emitted but forces a fall.
                    fallback = true;
                }
                if (exhausted) return true;
            }
        }
        // Once the loop is done, intersectsRibbon returns true because no ribbon is loaded.
        current = false;
        // Capacity is checked before any triangle is added, so a full BloodGeometry gets no
        // partial ribbons.
        if (out.count(index) + additions > BloodGeometry.MAX_PATCHES) {
            exhausted = true;
            return true;
        }

        // Emitted triangles are shifted off the wall along the face normal.
        double offsetX = face == 4 ? -offset
                : face == 5 ? offset : 0.0;
        double offsetZ = face == 2 ? -offset
                : face == 3 ? offset : 0.0;
        for (int ribbon = 0; ribbon < lipCount; ribbon++) {
            if (!admitted[ribbon]) continue;
            int lip = ribbon * 6;
            double startX = lips[lip];
            double startY = lips[lip + 1];
            double startZ = lips[lip + 2];
            double endX = lips[lip + 3];
            double endY = lips[lip + 4];
            double endZ = lips[lip + 5];
            // Faces 3 and 4 flip winding; emit swaps its last two vertices for them.
            boolean symmetric = face == 3 || face == 4;

            // The two triangles split the quad lip start, lip end, end at bottom, start at bottom
            // along the diagonal from lip start to end at bottom.
            if (!emit(out, index, symmetric,
                    startX + offsetX, startY, startZ + offsetZ,
                    endX + offsetX, endY, endZ + offsetZ,
                    endX + offsetX, bottom, endZ + offsetZ)
                    || !emit(out, index, symmetric,
                    startX + offsetX, startY, startZ + offsetZ,
                    endX + offsetX, bottom, endZ + offsetZ,
                    startX + offsetX, bottom, startZ + offsetZ)) {
                fallback = true;
            }
        }
        return fallback;
    }

    /**
     * Adds one triangle, swapping the last two vertices when reverseWinding to flip its winding;
     * returns what addHangingTriangle returns.
     */
    private boolean emit(BloodGeometry out, int index, boolean reverseWinding,
            double ceilingStartX, double ceilingStartY, double ceilingStartZ,
            double ceilingEndX, double ceilingEndY, double ceilingEndZ,
            double bottomEndX, double bottomEndY, double bottomEndZ) {
        return reverseWinding
                ? out.addHangingTriangle(index, face, ceilingStartX,
                        ceilingStartY, ceilingStartZ, bottomEndX, bottomEndY, bottomEndZ,
                        ceilingEndX, ceilingEndY, ceilingEndZ)
                : out.addHangingTriangle(index, face, ceilingStartX,
                        ceilingStartY, ceilingStartZ, ceilingEndX, ceilingEndY, ceilingEndZ,
                        bottomEndX, bottomEndY, bottomEndZ);
    }

    /**
     * Subtracts [low, high] in place from the sorted, disjoint span list. For example, [0, 1]
     * minus [0.3, 0.6] leaves [0, 0.3] and [0.6, 1].
     */
    private void removeInterval(double low, double high) {
        // Empty, inverted or NaN ranges remove nothing.
        if (!(high > low)) return;
        for (int interval = 0; interval < intervalCount; interval++) {
            int coordinate = interval * 2;
            double start = intervals[coordinate];
            double end = intervals[coordinate + 1];
            if (high <= start || low >= end) continue;
            // A fully covered span is removed, and the index steps back to examine the span
            // shifted into its slot.
            if (low <= start && high >= end) {
                System.arraycopy(intervals, coordinate + 2, intervals, coordinate,
                        (intervalCount - interval - 1) * 2);
                intervalCount--;
                interval--;
            } else if (low <= start) {
                intervals[coordinate] = Math.min(end, high);
            } else if (high >= end) {
                intervals[coordinate + 1] = Math.max(start, low);
            } else if (intervalCount == MAX_RIBBONS) {
                exhausted = true;
                return;
            } else {
                System.arraycopy(intervals, coordinate + 2, intervals, coordinate + 4,
                        (intervalCount - interval - 1) * 2);
                intervals[coordinate + 1] = low;
                intervals[coordinate + 2] = high;
                intervals[coordinate + 3] = end;
                intervalCount++;
                // Skips the new right part, which starts at high and so cannot overlap the range
                // again.
                interval++;
            }
        }
    }

    /**
     * Clips segment a to b in the (tangent, y) plane against the support triangle at the given
     * offset, grown by inclusion. On success the kept range of the segment parameter is in lineLow
     * and lineHigh.
     */
    private boolean clipLine(double ax, double ay, double bx, double by,
            int triangle, double inclusion) {
        double orientation = cross(tangent(triangle + 3) - tangent(triangle),
                support[triangle + 4] - support[triangle + 1],
                tangent(triangle + 6) - tangent(triangle),
                support[triangle + 7] - support[triangle + 1]);
        // A degenerate support triangle covers nothing.
        if (Math.abs(orientation) <= AREA) return false;

        // Multiplying by the winding sign makes positive distances mean inside for either vertex
        // order.
        double orientationSign = Math.signum(orientation);
        lineLow = 0.0;
        lineHigh = 1.0;
        for (int edge = 0; edge < 3; edge++) {
            int start = triangle + edge * 3;
            int end = triangle + ((edge + 1) % 3) * 3;
            double edgeX = tangent(end) - tangent(start);
            double edgeY = support[end + 1] - support[start + 1];
            // Dividing a cross by the edge length gives a distance, so adding inclusion times the
            // length widens the triangle by inclusion along that edge.
            double tolerance = inclusion * Math.sqrt(edgeX * edgeX + edgeY * edgeY);
            double startDistance = cross(edgeX, edgeY, ax - tangent(start),
                    ay - support[start + 1]) * orientationSign + tolerance;
            double endDistance = cross(edgeX, edgeY, bx - tangent(start),
                    by - support[start + 1]) * orientationSign + tolerance;
            // Both ends outside one edge means the segment misses the triangle.
            if (startDistance < 0.0 && endDistance < 0.0) return false;
            if ((startDistance < 0.0) == (endDistance < 0.0)) continue;
            // The sign changes between the ends, so this is where the segment crosses the edge. An
            // entering crossing raises lineLow, and a leaving one lowers lineHigh.
            double point = startDistance / (startDistance - endDistance);
            if (startDistance < 0.0) lineLow = Math.max(lineLow, point);
            else lineHigh = Math.min(lineHigh, point);
        }
        // Strict comparison, so a segment touching the triangle at one point is not counted as
        // covered.
        return lineHigh > lineLow;
    }

    /**
     * Joins lips whose tangent ranges overlap or touch within SEAM and whose endpoints lie on one
     * 3D line, using one step per pair.
     */
    private void mergeLips() {
        for (int firstLip = 0; firstLip < lipCount; firstLip++) {
            for (int secondLip = firstLip + 1; secondLip < lipCount; secondLip++) {
                if (!step()) return;
                int first = firstLip * 6;
                int second = secondLip * 6;
                double firstLow = lipT(first);
                double firstHigh = lipT(first + 3);
                double secondLow = lipT(second);
                double secondHigh = lipT(second + 3);
                // Skips pairs whose tangent ranges are separated by more than SEAM.
                if (secondLow > firstHigh + SEAM || firstLow > secondHigh + SEAM) continue;

                boolean collinear = true;
                for (int axis = 0; axis < 3; axis++) {
                    // The divisor is the first lip's tangent extent, which exceeds EDGE for every
                    // emitted lip. Extrapolating along it checks each axis of the second lip's
                    // ends.
                    double slope = (lips[first + 3 + axis] - lips[first + axis])
                            / (firstHigh - firstLow);
                    if (Math.abs(lips[first + axis] + slope * (secondLow - firstLow)
                            - lips[second + axis]) > SEAM
                            || Math.abs(lips[first + axis] + slope * (secondHigh - firstLow)
                            - lips[second + 3 + axis]) > SEAM) {
                        collinear = false;
                        break;
                    }
                }
                if (!collinear) continue;
                // The first lip grows to the union of both ranges.
                if (secondLow < firstLow)
                    System.arraycopy(lips, second, lips, first, 3);
                if (secondHigh > firstHigh)
                    System.arraycopy(lips, second + 3, lips, first + 3, 3);
                // The second lip is removed by shifting later lips down one slot.
                System.arraycopy(lips, (secondLip + 1) * 6, lips, secondLip * 6,
                        (lipCount - secondLip - 1) * 6);
                lipCount--;
                // Restarts the inner scan, since the grown first lip may now reach lips it skipped
                // before.
                secondLip = firstLip;
            }
        }
    }

    /**
     * Loads a lip into the ribbon fields and builds its local quad.
     */
    private void setRibbon(int index) {
        int lip = index * 6;
        ax = lips[lip];
        ay = lips[lip + 1];
        az = lips[lip + 2];
        bx = lips[lip + 3];
        by = lips[lip + 4];
        bz = lips[lip + 5];
        length = Math.hypot(bx - ax, bz - az);
        current = Double.isFinite(length) && length > EDGE;
        // Zero or non-finite length leaves current false, so the direction and quad are not
        // computed.
        if (!current) return;
        ux = (bx - ax) / length;
        uz = (bz - az) / length;
        ribbon[0] = 0;
        ribbon[1] = ay;
        ribbon[2] = length;
        ribbon[3] = by;
        ribbon[4] = length;
        ribbon[5] = bottom;
        ribbon[6] = 0;
        ribbon[7] = bottom;
    }

    /**
     * Requires the region above the lip to be fully covered by support triangles and the column at
     * the lip's midpoint to pass columnSupported. It sets exhausted if the region's heights are
     * not finite.
     */
    private boolean supportedRibbon() {
        double startT = face >= 4 ? az : ax;
        double endT = face >= 4 ? bz : bx;
        // Dividing by this ratio, below one, lifts the region's top above the lip. For example,
        // bottom 0 and a lip height of 0.9 give about 2.0.
        double ratio = 0.44999900000000004;
        // Region above the lip that the support triangles must cover completely.
        double startBottom = bottom + (ay - bottom) / ratio;
        double endBottom = bottom + (by - bottom) / ratio;
        if (!Double.isFinite(startBottom) || !Double.isFinite(endBottom)) {
            exhausted = true;
            return false;
        }

        pieceCount = 0;
        // Two triangles cover the quad from the lip up to the region's top.
        addPiece(pieces, startT, ay, endT, by, endT, endBottom, false);
        addPiece(pieces, startT, ay, endT, endBottom, startT, startBottom, false);
        // Stops as soon as nothing is left uncovered.
        for (int triangle = 0; triangle < supportCount && pieceCount > 0 && !exhausted; triangle++) {
            subtractSupport(triangle * 9);
        }
        return !exhausted && pieceCount <= 0
                && columnSupported(startT + (endT - startT) * 0.5,
                ay + (by - ay) * 0.5);
    }

    /**
     * Gathers, for each support triangle, the height span where the vertical line at tangent t
     * passes through it. It then measures how far those spans reach without a gap and passes that
     * to the fall test.
     */
    private boolean columnSupported(double t, double ribbonY) {
        int count = 0;
        for (int triangle = 0; triangle < supportCount; triangle++) {
            if (!step()) return false;
            int coordinate = triangle * 9;
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = Double.NEGATIVE_INFINITY;
            for (int edge = 0; edge < 3; edge++) {
                int start = coordinate + edge * 3;
                int end = coordinate + ((edge + 1) % 3) * 3;
                double startT = tangent(start);
                double endT = tangent(end);
                // Edges whose tangent range misses t, widened by EDGE, don't meet the line.
                if (t < Math.min(startT, endT) - EDGE
                        || t > Math.max(startT, endT) + EDGE) continue;
                // An edge almost vertical in t contributes both endpoint heights instead of an
                // interpolated one.
                if (Math.abs(endT - startT) <= EDGE) {
                    minimum = Math.min(minimum, Math.min(support[start + 1], support[end + 1]));
                    maximum = Math.max(maximum, Math.max(support[start + 1], support[end + 1]));
                } else {
                    double y = support[start + 1] + (support[end + 1] - support[start + 1])
                            * ((t - startT) / (endT - startT));
                    minimum = Math.min(minimum, y);
                    maximum = Math.max(maximum, y);
                }
            }
            // Skips triangles the line only grazes.
            if (maximum - minimum <= EDGE) continue;
            // Insertion sort by minimum, one step per shifted span.
            int insert = count;
            while (insert > 0 && vertical[(insert - 1) * 2] > minimum) {
                vertical[insert * 2] = vertical[(insert - 1) * 2];
                vertical[insert * 2 + 1] = vertical[(insert - 1) * 2 + 1];
                insert--;
                if (!step()) return false;
            }
            vertical[insert * 2] = minimum;
            vertical[insert * 2 + 1] = maximum;
            count++;
        }

        // Walk the sorted vertical spans to find how far support reaches
        // contiguously above the ribbon's midpoint.
        double nearestBelow = ribbonY;
        for (int interval = 0; interval < count; interval++) {
            double start = vertical[interval * 2];
            double end = vertical[interval * 2 + 1];
            // Spans ending below the midpoint are ignored, and a gap above the reach so far larger
            // than SEAM ends the walk.
            if (end < ribbonY - SEAM) continue;
            if (start > nearestBelow + SEAM) break;
            nearestBelow = Math.max(nearestBelow, end);
        }
        // shouldFall gets the midpoint's height above bottom and the contiguous support reach
        // above it; the column counts as supported when it returns false.
        return !BloodGeometryWall.shouldFall(ribbonY - bottom, nearestBelow - ribbonY);
    }

    /**
     * Replaces each piece with its parts outside the support triangle at this offset, writing into
     * nextPieces and then swapping buffers.
     */
    private void subtractSupport(int triangle) {
        double triangleAX = tangent(triangle);
        double triangleAY = support[triangle + 1];
        double triangleBX = tangent(triangle + 3);
        double triangleBY = support[triangle + 4];
        double triangleCX = tangent(triangle + 6);
        double triangleCY = support[triangle + 7];
        double orientation = Math.signum(cross(triangleBX - triangleAX, triangleBY - triangleAY,
                triangleCX - triangleAX, triangleCY - triangleAY));
        // A degenerate support triangle removes nothing.
        if (orientation == 0.0) return;

        nextCount = 0;
        for (int piece = 0; piece < pieceCount && !exhausted; piece++) {
            if (!step()) break;
            int coordinate = piece * 6;
            double minimumT = Math.min(pieces[coordinate], Math.min(pieces[coordinate + 2], pieces[coordinate + 4]));
            double maximumT = Math.max(pieces[coordinate], Math.max(pieces[coordinate + 2], pieces[coordinate + 4]));
            double minimumY = Math.min(pieces[coordinate + 1], Math.min(pieces[coordinate + 3], pieces[coordinate + 5]));
            double maximumY = Math.max(pieces[coordinate + 1], Math.max(pieces[coordinate + 3], pieces[coordinate + 5]));
            // Pieces whose bounding box misses the triangle's, grown by SEAM, pass through
            // unchanged.
            if (maximumT < Math.min(triangleAX, Math.min(triangleBX, triangleCX)) - SEAM
                    || minimumT > Math.max(triangleAX, Math.max(triangleBX, triangleCX)) + SEAM
                    || maximumY < Math.min(triangleAY, Math.min(triangleBY, triangleCY)) - SEAM
                    || minimumY > Math.max(triangleAY, Math.max(triangleBY, triangleCY)) + SEAM) {
                addPiece(nextPieces, pieces[coordinate], pieces[coordinate + 1],
                        pieces[coordinate + 2], pieces[coordinate + 3],
                        pieces[coordinate + 4], pieces[coordinate + 5], true);
                continue;
            }

            System.arraycopy(pieces, coordinate, polygon, 0, 6);
            int vertices = 3;
            for (int edge = 0; edge < 3 && vertices >= 3 && !exhausted; edge++) {
                double startT = edge == 0 ? triangleAX : edge == 1 ? triangleBX : triangleCX;
                double startY = edge == 0 ? triangleAY : edge == 1 ? triangleBY : triangleCY;
                double endTCoordinate = edge == 0 ? triangleBX : edge == 1 ? triangleCX : triangleAX;
                double endY = edge == 0 ? triangleBY : edge == 1 ? triangleCY : triangleAY;
                // The winding sign turns this edge normal inward for either vertex order.
                double normalX = -(endY - startY) * orientation;
                double normalY = (endTCoordinate - startT) * orientation;
                double normalD = -normalX * startT - normalY * startY;
                // Shifting the plane by SEAM times the normal length grows the triangle by SEAM.
                normalD += SEAM * Math.hypot(normalX, normalY);

                // The part outside this edge is fanned into triangles and kept as uncovered.
                int outsideCount = clip(vertices, polygon, outside, -normalX, -normalY, -normalD);
                for (int vertex = 1; vertex + 1 < outsideCount; vertex++) {
                    addPiece(nextPieces, outside[0], outside[1],
                            outside[vertex * 2], outside[vertex * 2 + 1],
                            outside[vertex * 2 + 2], outside[vertex * 2 + 3], true);
                }
                // The inside part moves on to the next edge, and whatever survives all three edges
                // is covered and dropped.
                vertices = clip(vertices, polygon, clipped, normalX, normalY, normalD);
                System.arraycopy(clipped, 0, polygon, 0, vertices * 2);
            }
        }
        // The output becomes the working set, and the old array is reused as the next output.
        double[] swap = pieces;
        pieces = nextPieces;
        nextPieces = swap;
        pieceCount = nextCount;
    }

    /**
     * Appends a triangle to target, counting it in nextCount when output is set and in pieceCount
     * otherwise.
     */
    private void addPiece(double[] target, double ax, double ay, double bx, double by,
            double cx, double cy, boolean output) {
        // Slivers are dropped, which lets repeated subtraction bring pieceCount to zero.
        if (Math.abs(cross(bx - ax, by - ay, cx - ax, cy - ay)) <= AREA) return;
        int count = output ? nextCount : pieceCount;
        if (count == MAX_RIBBONS) {
            exhausted = true;
            return;
        }
        int coordinate = count * 6;
        target[coordinate] = ax;
        target[coordinate + 1] = ay;
        target[coordinate + 2] = bx;
        target[coordinate + 3] = by;
        target[coordinate + 4] = cx;
        target[coordinate + 5] = cy;
        if (output) nextCount++;
        else pieceCount++;
    }

    /**
     * Tests a 3D triangle, as nine coordinates, against the loaded ribbon. It returns true when no
     * ribbon is loaded, on invalid input or on budget exhaustion.
     */
    public boolean intersectsRibbon(double[] triangle) {
        if (!current || triangle == null || triangle.length < 9) return true;
        if (!step()) return true;
        for (int coordinate = 0; coordinate < 9; coordinate++) {
            if (!Double.isFinite(triangle[coordinate])) return true;
        }
        boolean coplanar = true;
        for (int vertex = 0; vertex < 3; vertex++) {
            int coordinate = vertex * 3;
            // Cross of the offset from lip start with the unit direction: the signed horizontal
            // distance from the ribbon's vertical plane.
            distances[vertex] = (triangle[coordinate] - ax) * uz
                    - (triangle[coordinate + 2] - az) * ux;
            coplanar &= Math.abs(distances[vertex]) <= SEAM;
        }

        // A triangle lying in the plane is clipped to the ribbon quad, and it intersects if enough
        // area remains.
        if (coplanar) {
            for (int vertex = 0; vertex < 3; vertex++) {
                int coordinate = vertex * 3;
                polygon[vertex * 2] = localT(triangle[coordinate], triangle[coordinate + 2]);
                polygon[vertex * 2 + 1] = triangle[coordinate + 1];
            }
            int vertices = clipRibbon(3);
            double area = 0.0;
            // Fan sum of cross products, twice the clipped area.
            for (int vertex = 1; vertex + 1 < vertices; vertex++) {
                area += Math.abs(cross(polygon[vertex * 2] - polygon[0],
                        polygon[vertex * 2 + 1] - polygon[1],
                        polygon[vertex * 2 + 2] - polygon[0],
                        polygon[vertex * 2 + 3] - polygon[1]));
            }
            return area > AREA;
        }

        int count = 0;
        for (int vertex = 0; vertex < 3; vertex++) {
            int start = vertex * 3;
            int end = ((vertex + 1) % 3) * 3;
            double startDistance = distances[vertex];
            double endDistance = distances[(vertex + 1) % 3];
            if (Math.abs(startDistance) <= SEAM) count = point(count,
                    localT(triangle[start], triangle[start + 2]), triangle[start + 1]);
            // Crossings count only when the ends lie beyond SEAM on opposite sides; vertices
            // within SEAM were added just above.
            if ((startDistance < -SEAM && endDistance > SEAM)
                    || (startDistance > SEAM && endDistance < -SEAM)) {
                double point = startDistance / (startDistance - endDistance);
                count = point(count,
                        localT(triangle[start] + (triangle[end] - triangle[start]) * point,
                                triangle[start + 2] + (triangle[end + 2] - triangle[start + 2]) * point),
                        triangle[start + 1] + (triangle[end + 1] - triangle[start + 1]) * point);
            }
        }
        // A triangle entirely to one side of the plane cannot meet the ribbon.
        if (count == 0) return false;
        double firstT = intersection[0];
        double firstY = intersection[1];
        // With one point, the segment collapses to that point and the test below becomes a
        // point-in-quad test.
        double secondT = count > 1 ? intersection[2] : firstT;
        double secondY = count > 1 ? intersection[3] : firstY;
        double low = 0.0;
        double high = 1.0;
        for (int edge = 0; edge < 4; edge++) {
            int start = edge * 2;
            int end = ((edge + 1) % 4) * 2;
            double edgeT = ribbon[end] - ribbon[start];
            double edgeY = ribbon[end + 1] - ribbon[start + 1];
            // Only the top edge is pulled in, so a triangle touching just the lip line doesn't
            // count.
            double tolerance = edge == 0 ? SEAM * Math.hypot(edgeT, edgeY) : 0.0;
            double startDistance = -cross(edgeT, edgeY, firstT - ribbon[start],
                    firstY - ribbon[start + 1]) - tolerance;
            double endDistance = -cross(edgeT, edgeY, secondT - ribbon[start],
                    secondY - ribbon[start + 1]) - tolerance;
            if (startDistance < 0.0 && endDistance < 0.0) return false;
            if ((startDistance < 0.0) == (endDistance < 0.0)) continue;
            double point = startDistance / (startDistance - endDistance);
            if (startDistance < 0.0) low = Math.max(low, point);
            else high = Math.min(high, point);
        }
        // Non-strict comparison, so a segment touching the quad counts as an intersection.
        return high >= low;
    }

    /**
     * Adds (t, y) unless a stored point lies within EDGE of it in summed coordinate distance; it
     * keeps at most three and returns the new count.
     */
    private int point(int count, double t, double y) {
        for (int point = 0; point < count; point++) {
            if (Math.abs(intersection[point * 2] - t)
                    + Math.abs(intersection[point * 2 + 1] - y) <= EDGE) return count;
        }
        if (count < 3) {
            intersection[count * 2] = t;
            intersection[count * 2 + 1] = y;
            return count + 1;
        }
        return count;
    }

    /**
     * Clips polygon to the ribbon quad, whose clockwise order puts the inside on each edge's
     * right-hand normal. The top edge is moved in by SEAM.
     */
    private int clipRibbon(int count) {
        for (int edge = 0; edge < 4 && count > 0; edge++) {
            int start = edge * 2;
            int end = ((edge + 1) % 4) * 2;
            double normalX = ribbon[end + 1] - ribbon[start + 1];
            double normalY = -(ribbon[end] - ribbon[start]);
            double normalD = -normalX * ribbon[start] - normalY * ribbon[start + 1];
            if (edge == 0) normalD -= SEAM * Math.hypot(normalX, normalY);
            count = clip(count, polygon, clipped, normalX, normalY, normalD);
            System.arraycopy(clipped, 0, polygon, 0, count * 2);
        }
        return count;
    }

    /**
     * Keeps the part of a polygon with nonnegative plane distance, adding a vertex where an edge
     * crosses the plane. It needs separate input and output buffers.
     */
    private static int clip(int count, double[] input, double[] output,
            double normalX, double normalY, double normalD) {
        if (count == 0) return 0;
        int outputCount = 0;
        int previous = (count - 1) * 2;
        double previousDistance = normalX * input[previous] + normalY * input[previous + 1] + normalD;
        for (int vertex = 0; vertex < count; vertex++) {
            int coordinate = vertex * 2;
            double distance = normalX * input[coordinate] + normalY * input[coordinate + 1] + normalD;
            // A sign change between consecutive vertices means their edge crosses the plane.
            if ((previousDistance >= 0.0) != (distance >= 0.0)) {
                double point = previousDistance / (previousDistance - distance);
                output[outputCount * 2] = input[previous] + (input[coordinate] - input[previous]) * point;
                output[outputCount * 2 + 1] = input[previous + 1]
                        + (input[coordinate + 1] - input[previous + 1]) * point;
                outputCount++;
            }
            if (distance >= 0.0) {
                output[outputCount * 2] = input[coordinate];
                output[outputCount * 2 + 1] = input[coordinate + 1];
                outputCount++;
            }
            previous = coordinate;
            previousDistance = distance;
        }
        return outputCount;
    }

    /**
     * Position along the current lip, 0 at its start and length at its end, matching the ribbon
     * quad's t.
     */
    private double localT(double x, double z) {
        return (x - ax) * ux + (z - az) * uz;
    }

    /**
     * Picks z for faces 4 and 5 and x otherwise.
     */
    private double tangent(BloodGeometryProjection physical, int triangle, int vertex) {
        return physical.coordinate(triangle, vertex, face >= 4 ? 2 : 0);
    }

    private double tangent(int coordinate) {
        return support[coordinate + (face >= 4 ? 2 : 0)];
    }

    /**
     * Tangent coordinate of a lip endpoint at the given offset.
     */
    private double lipT(int lip) {
        return lips[lip + (face >= 4 ? 2 : 0)];
    }

    /**
     * Counts one unit of work. The first call past MAX_WORK sets exhausted, and every later call
     * returns false.
     */
    private boolean step() {
        if (++work > MAX_WORK) {
            exhausted = true;
            return false;
        }
        return true;
    }

    /**
     * Z component of the 2D cross product; positive when the second vector turns counter-clockwise
     * from the first.
     */
    private static double cross(double x0, double y0, double x1, double y1) {
        return x0 * y1 - y0 * x1;
    }

    /**
     * True only when all seven values are finite.
     */
    private static boolean finite(double x0, double y0, double z0, double x1, double y1,
            double z1, double value) {
        return Double.isFinite(x0) && Double.isFinite(y0) && Double.isFinite(z0)
                && Double.isFinite(x1) && Double.isFinite(y1) && Double.isFinite(z1)
                && Double.isFinite(value);
    }
}
