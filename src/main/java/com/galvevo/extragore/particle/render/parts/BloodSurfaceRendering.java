/*
 * Holds one polygon in fixed 12-slot arrays and cuts it down by repeated half-plane clipping. Each
 * pass walks the current vertices, keeps those on the inner side of one line, inserts crossing
 * points into the work arrays, and copies them back. `clipFootprint` builds a rotated square and
 * clips it to axis-aligned bounds and optionally one diagonal. `clipTriangleFootprint` instead
 * clips a triangle carrying heights to that square, and `clip` cuts an axis-aligned square by a
 * diagonal alone. Every public clip resets `count`, and `x`, `y` and `z` read the last result, so
 * an instance serves one clip at a time.
 */
package com.galvevo.extragore.particle.render.parts;

/**
 * Clips squares, rotated footprints and triangles against patch bounds and diagonals.
 */
public final class BloodSurfaceRendering {
    /**
     * `x` and `z` hold the current polygon, and `y` its heights, which only
     * `clipTriangleFootprint` writes; the work arrays receive each clipping pass. A half-plane cut
     * of a convex polygon adds at most one vertex in exact arithmetic, so four corners and five
     * cuts need at most nine slots.
     */
    private final double[] x = new double[12];
    private final double[] y = new double[12];
    private final double[] z = new double[12];
    private final double[] workX = new double[12];
    private final double[] workY = new double[12];
    private final double[] workZ = new double[12];
    /**
     * Vertices currently valid in the arrays; zero means an empty result.
     */
    private int count;

    /** Returns the fixed scratch memory controlled by this clipping engine. */
    public long heapBytes() {
        // Six arrays of 12 doubles give 72 * 8 = 576 bytes.
        return ((long) x.length + y.length + z.length
                + workX.length + workY.length + workZ.length) * Double.BYTES;
    }

    /**
     * Clips a square to the half plane selected by one of the two diagonals.
     * Invalid bounds report an empty result.
     */
    public int clip(double minimumX, double maximumX, double minimumZ, double maximumZ,
            double diagonal, boolean positive) {
        return clip(minimumX, maximumX, minimumZ, maximumZ,
                diagonal, positive, false);
    }

    /**
     * With `alternate` false the line is x - z = diagonal, and with `alternate` true it is x + z =
     * diagonal. `positive` keeps the side where that expression minus the diagonal is at least
     * zero. This path builds the result straight into `x` and `z` through `append`, not the work
     * arrays.
     */
    public int clip(double minimumX, double maximumX, double minimumZ, double maximumZ,
            double diagonal, boolean positive, boolean alternate) {
        count = 0;
        // `side` is the sign of z in the line equation, so a value of zero lies on the diagonal.
        double side = alternate ? 1.0D : -1.0D;
        if (!valid(minimumX, maximumX, minimumZ, maximumZ, diagonal)) {
            return 0;
        }

        // The walk starts from the last corner, (maxX, minZ), so the closing edge into corner 0 is
        // tested first.
        double previousX = maximumX;
        double previousZ = minimumZ;
        double previousValue = previousX + side * previousZ - diagonal;
        boolean previousInside = positive ? previousValue >= 0.0D : previousValue <= 0.0D;
        for (int i = 0; i < 4; i++) {
            // Corners run (minX, minZ), (minX, maxZ), (maxX, maxZ), (maxX, minZ).
            double currentX = i < 2 ? minimumX : maximumX;
            double currentZ = i == 0 || i == 3 ? minimumZ : maximumZ;
            double currentValue = currentX + side * currentZ - diagonal;
            boolean inside = positive ? currentValue >= 0.0D : currentValue <= 0.0D;
            // On a change of side, the crossing is added first. An endpoint exactly on the line is
            // used as is; otherwise the line is solved along the edge, which is vertical when X is
            // shared and horizontal otherwise.
            if (inside != previousInside) {
                if (previousValue == 0.0D) {
                    append(previousX, previousZ);
                } else if (currentValue == 0.0D) {
                    append(currentX, currentZ);
                } else if (previousX == currentX) {
                    // Solves x + side * z = diagonal for z; since side is ±1, dividing by it
                    // equals multiplying.
                    append(currentX, side * (diagonal - currentX));
                } else {
                    append(diagonal - side * currentZ, currentZ);
                }
            }
            if (inside) {
                append(currentX, currentZ);
            }
            previousX = currentX;
            previousZ = currentZ;
            previousValue = currentValue;
            previousInside = inside;
        }
        // Drops a last point equal to the first. Example: the unit square with diagonal 0,
        // `positive` true and `alternate` false keeps (0, 0), (1, 1), (1, 0), the half where x >=
        // z.
        if (count > 1 && x[0] == x[count - 1] && z[0] == z[count - 1]) {
            count--;
        }
        // A point or segment counts as empty.
        if (count < 3) {
            count = 0;
        }
        return count;
    }

    /** Clips a rotated square footprint to the patch bounds and, for side 0 or 1, one diagonal half. */
    public int clipFootprint(double centerX, double centerZ, double half,
            double cosine, double sine, double minimumX, double maximumX,
            double minimumZ, double maximumZ, double diagonal, int side) {
        return clipFootprint(centerX, centerZ, half, cosine, sine, minimumX, maximumX,
                minimumZ, maximumZ, diagonal, side, false);
    }

    /**
     * `half` is the unrotated half size; with side -1 no diagonal is applied.
     */
    public int clipFootprint(double centerX, double centerZ, double half,
            double cosine, double sine, double minimumX, double maximumX,
            double minimumZ, double maximumZ, double diagonal, int side,
            boolean alternate) {
        count = 0;
        if (!valid(minimumX, maximumX, minimumZ, maximumZ, diagonal)
                || half <= 0.0D || !Double.isFinite(half)
                || !Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || !Double.isFinite(cosine) || !Double.isFinite(sine)
                || side < -1 || side > 1) {
            return 0;
        }
        for (int corner = 0; corner < 4; corner++) {
            double localX = corner < 2 ? -half : half;
            double localZ = corner == 0 || corner == 3 ? -half : half;
            // Local corners (-h, -h), (-h, h), (h, h), (h, -h) are turned so that local X maps to
            // (cos, sin) and local Z to (-sin, cos).
            x[count] = centerX + localX * cosine - localZ * sine;
            z[count] = centerZ + localX * sine + localZ * cosine;
            count++;
        }
        // Keeps X at least `minimumX`, then at most `maximumX`, then the same for Z; once a pass
        // empties the polygon, later calls return at once.
        clipEdge(0, minimumX);
        clipEdge(1, maximumX);
        clipEdge(2, minimumZ);
        clipEdge(3, maximumZ);
        if (side >= 0) {
            // Side 1 keeps the non-negative side of the diagonal expression and side 0 the other;
            // edges 4 and 5 use x - z, and edges 6 and 7 use x + z.
            clipEdge(alternate ? 6 + (side == 1 ? 0 : 1)
                    : 4 + (side == 1 ? 0 : 1), diagonal);
        }
        if (count < 3) {
            count = 0;
            return 0;
        }
        // The fan sum of cross products from vertex 0 is twice the signed area, so three or more
        // vertices with near-zero area still report empty.
        double area = 0.0D;
        for (int i = 1; i + 1 < count; i++) {
            area += (x[i] - x[0]) * (z[i + 1] - z[0])
                    - (z[i] - z[0]) * (x[i + 1] - x[0]);
        }
        if (Math.abs(area) < 1.0E-14D) {
            count = 0;
        }
        return count;
    }

    /** Clips a triangle to the rotated square footprint, interpolating vertex heights. */
    public int clipTriangleFootprint(double centerX, double centerZ, double half,
            double cosine, double sine, double ax, double ay, double az,
            double bx, double by, double bz, double cx, double cy, double cz) {
        count = 0;
        if (half <= 0.0D || !Double.isFinite(half)
                || !Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || !Double.isFinite(cosine) || !Double.isFinite(sine)
                || !validTriangleVertex(ax, ay, az, centerX, centerZ, cosine, sine)
                || !validTriangleVertex(bx, by, bz, centerX, centerZ, cosine, sine)
                || !validTriangleVertex(cx, cy, cz, centerX, centerZ, cosine, sine)) {
            return 0;
        }
        // Twice the signed X/Z area of the input, so a triangle degenerate in plan, such as three
        // collinear points, returns 0 before clipping.
        double area = (bx - ax) * (cz - az) - (bz - az) * (cx - ax);
        if (!Double.isFinite(area) || Math.abs(area) < 1.0E-14D) {
            return 0;
        }

        x[0] = ax; y[0] = ay; z[0] = az;
        x[1] = bx; y[1] = by; z[1] = bz;
        x[2] = cx; y[2] = cy; z[2] = cz;
        count = 3;
        // The count guard stops after a pass empties the polygon, because `clipTriangleEdge` reads
        // the vertex at count - 1.
        for (int edge = 0; edge < 4 && count != 0; edge++) {
            clipTriangleEdge(edge, centerX, centerZ, half, cosine, sine);
        }
        if (count < 3) {
            count = 0;
            return 0;
        }
        area = 0.0D;
        for (int i = 1; i + 1 < count; i++) {
            area += (x[i] - x[0]) * (z[i + 1] - z[0])
                    - (z[i] - z[0]) * (x[i + 1] - x[0]);
        }
        if (!Double.isFinite(area) || Math.abs(area) < 1.0E-14D) {
            count = 0;
        }
        return count;
    }

    /**
     * Same pass as `clipEdge`, but against one side of the rotated square, carrying `y` along so
     * crossing points get interpolated heights.
     */
    private void clipTriangleEdge(int edge, double centerX, double centerZ, double half,
            double cosine, double sine) {
        int written = 0;
        double previousX = x[count - 1];
        double previousY = y[count - 1];
        double previousZ = z[count - 1];
        double previousValue = stampDistance(edge, previousX - centerX,
                previousZ - centerZ, half, cosine, sine);
        boolean previousInside = previousValue >= 0.0D;
        for (int vertex = 0; vertex < count; vertex++) {
            double currentX = x[vertex];
            double currentY = y[vertex];
            double currentZ = z[vertex];
            double currentValue = stampDistance(edge, currentX - centerX,
                    currentZ - centerZ, half, cosine, sine);
            boolean currentInside = currentValue >= 0.0D;
            if (currentInside != previousInside) {
                // `weight` is the crossing as a fraction from the previous vertex to the current
                // one: distances 1 and -3 give 0.25, so a height going from 0 to 4 crosses at 1.
                double weight = previousValue / (previousValue - currentValue);
                double inverse = 1.0D - weight;
                written = appendTriangleWork(written,
                        previousX * inverse + currentX * weight,
                        previousY * inverse + currentY * weight,
                        previousZ * inverse + currentZ * weight);
            }
            if (currentInside) {
                written = appendTriangleWork(written, currentX, currentY, currentZ);
            }
            previousX = currentX;
            previousY = currentY;
            previousZ = currentZ;
            previousValue = currentValue;
            previousInside = currentInside;
        }
        // A pass can close onto its start point, so a last vertex equal to the first is dropped.
        if (written > 1 && workX[0] == workX[written - 1]
                && workZ[0] == workZ[written - 1]) {
            written--;
        }
        count = written;
        System.arraycopy(workX, 0, x, 0, count);
        System.arraycopy(workY, 0, y, 0, count);
        System.arraycopy(workZ, 0, z, 0, count);
    }

    /**
     * `y` is written only when `appendWork` really added the point, which keeps heights aligned
     * with X and Z after skipped duplicates.
     */
    private int appendTriangleWork(int written, double pointX, double pointY, double pointZ) {
        int updated = appendWork(written, pointX, pointZ);
        if (updated != written) {
            workY[written] = pointY;
        }
        return updated;
    }

    /**
     * Distance inside the rotated square along its own axes: edges 0 and 1 use the local X offset
     * and edges 2 and 3 the local Z. Even edges give half + value and odd ones half - value, so
     * both are non-negative only within the square's width on that axis.
     */
    private static double stampDistance(int edge, double offsetX, double offsetZ,
            double half, double cosine, double sine) {
        double value = edge < 2
                ? offsetX * cosine + offsetZ * sine
                : offsetZ * cosine - offsetX * sine;
        return (edge & 1) == 0 ? half + value : half - value;
    }

    private static boolean validTriangleVertex(double pointX, double pointY, double pointZ,
            double centerX, double centerZ, double cosine, double sine) {
        // A height that is not finite, or a rotated offset that overflows, rejects the whole
        // triangle.
        return Double.isFinite(pointY)
                && Double.isFinite((pointX - centerX) * cosine
                + (pointZ - centerZ) * sine)
                && Double.isFinite((pointZ - centerZ) * cosine
                - (pointX - centerX) * sine);
    }

    /**
     * A vertex is kept when `edgeDistance` is non-negative, and each edge that changes side
     * contributes its crossing point first.
     */
    private void clipEdge(int edge, double value) {
        if (count == 0) {
            return;
        }
        int written = 0;
        double previousX = x[count - 1];
        double previousZ = z[count - 1];
        double previousDistance = edgeDistance(edge, value, previousX, previousZ);
        boolean previousInside = previousDistance >= 0.0D;
        for (int vertex = 0; vertex < count; vertex++) {
            double currentX = x[vertex];
            double currentZ = z[vertex];
            double currentDistance = edgeDistance(edge, value, currentX, currentZ);
            boolean currentInside = currentDistance >= 0.0D;
            if (currentInside != previousInside) {
                // With edge 0 and `minimumX` 2, going from X 1 (distance -1) to X 5 (distance 3)
                // gives weight 0.25 and a crossing at X 2.
                double weight = previousDistance / (previousDistance - currentDistance);
                written = appendWork(written, previousX + weight * (currentX - previousX),
                        previousZ + weight * (currentZ - previousZ));
            }
            if (currentInside) {
                written = appendWork(written, currentX, currentZ);
            }
            previousX = currentX;
            previousZ = currentZ;
            previousDistance = currentDistance;
            previousInside = currentInside;
        }
        if (written > 1 && workX[0] == workX[written - 1]
                && workZ[0] == workZ[written - 1]) {
            written--;
        }
        count = written;
        System.arraycopy(workX, 0, x, 0, count);
        System.arraycopy(workZ, 0, z, 0, count);
    }

    /**
     * Consecutive duplicates are skipped and return the old length, which `appendTriangleWork`
     * compares against.
     */
    private int appendWork(int written, double pointX, double pointZ) {
        if (written > 0 && workX[written - 1] == pointX && workZ[written - 1] == pointZ) {
            return written;
        }
        if (written == workX.length) {
            // Thrown instead of writing past the twelve work slots.
            throw new IllegalStateException("Heat footprint clipping overflow");
        }
        workX[written] = pointX;
        workZ[written] = pointZ;
        return written + 1;
    }

    /**
     * Signed distance that is non-negative on the kept side: cases 0 to 3 are the four axis
     * bounds, 4 and 5 the two sides of x - z = value, and 6 and the default the two sides of x + z
     * = value.
     */
    private static double edgeDistance(int edge, double value, double pointX, double pointZ) {
        return switch (edge) {
            case 0 -> pointX - value;
            case 1 -> value - pointX;
            case 2 -> pointZ - value;
            case 3 -> value - pointZ;
            case 4 -> pointX - pointZ - value;
            case 5 -> value - pointX + pointZ;
            case 6 -> pointX + pointZ - value;
            default -> value - pointX - pointZ;
        };
    }

    public static boolean crosses(double minimumX, double maximumX,
            double minimumZ, double maximumZ, double diagonal) {
        return crosses(minimumX, maximumX, minimumZ, maximumZ, diagonal, false);
    }

    public static boolean crosses(double minimumX, double maximumX,
            double minimumZ, double maximumZ, double diagonal, boolean alternate) {
        // True only when the line passes strictly through the box. Over the box, x - z runs from
        // minX - maxZ to maxX - minZ, and x + z from minX + minZ to maxX + maxZ. So box [0, 4] x
        // [0, 4] crosses diagonal 0, but with diagonal 4 the line only touches corner (4, 0) and
        // does not cross.
        return valid(minimumX, maximumX, minimumZ, maximumZ, diagonal)
                && (alternate ? minimumX + minimumZ - diagonal < 0.0D
                : minimumX - maximumZ - diagonal < 0.0D)
                && (alternate ? maximumX + maximumZ - diagonal > 0.0D
                : maximumX - minimumZ - diagonal > 0.0D);
    }

    /**
     * Valid for indices below the count returned by the last clip; `y` holds heights only after
     * `clipTriangleFootprint`.
     */
    public double x(int index) { return x[index]; }
    public double y(int index) { return y[index]; }
    public double z(int index) { return z[index]; }

    /**
     * Skips a point equal to the last one, and, from the third point on, one equal to the first,
     * so the loop does not store its start twice.
     */
    private void append(double pointX, double pointZ) {
        if (count > 0 && x[count - 1] == pointX && z[count - 1] == pointZ) {
            return;
        }
        if (count > 1 && x[0] == pointX && z[0] == pointZ) {
            return;
        }
        x[count] = pointX;
        z[count] = pointZ;
        count++;
    }

    private static boolean valid(double minimumX, double maximumX, double minimumZ,
            double maximumZ, double diagonal) {
        // Requires finite, strictly ordered bounds, a finite diagonal, and finite extremes of x -
        // z - diagonal over the box, so those sums stay finite.
        return Double.isFinite(minimumX) && Double.isFinite(maximumX)
                && Double.isFinite(minimumZ) && Double.isFinite(maximumZ)
                && Double.isFinite(diagonal) && minimumX < maximumX
                && minimumZ < maximumZ && Double.isFinite(minimumX - maximumZ - diagonal)
                && Double.isFinite(maximumX - minimumZ - diagonal);
    }
}
