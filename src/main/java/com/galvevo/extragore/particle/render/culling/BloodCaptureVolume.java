/*
 * Builds a conservative culling test for one pixel rectangle of the viewport. set multiplies
 * projection by model-view in double precision and derives four side planes from the rectangle
 * plus a near and a far depth plane. It then appends up to six axis-aligned planes, each a
 * non-negative blend of one x, one y and one z plane. intersects tests camera-relative boxes
 * against every stored plane with a rounding margin, and answers true whenever it cannot prove a
 * box lies outside. Every clear bumps a revision counter that BloodEmbeddiumMeshBounds uses to
 * invalidate cached answers; set returns early without bumping it when every input is bitwise
 * unchanged.
 */
package com.galvevo.extragore.particle.render.culling;

import org.joml.Matrix4fc;

/// Conservative culling volume for a pixel rectangle of the viewport, built
/// from the projection and model-view matrices around a camera position.
/// Any invalid input leaves the volume invalid, in which case every box intersects.
public final class BloodCaptureVolume {
    /**
     * Relative rounding allowance of 64 float ulps at 1.0, which is 2^-17. intersects scales it by
     * each plane's magnitude sums, so the margin grows with the size of the terms that were
     * summed.
     */
    private static final double ROUNDING = 64.0 * Math.ulp(1.0F);

    /**
     * Column-major copies of the last accepted matrices, kept for the change checks in set,
     * sameMatrices and matches.
     */
    private final float[] projection = new float[16];
    private final float[] modelView = new float[16];
    /**
     * Projection times model-view, column-major, computed in double. magnitude holds the sum of
     * absolute products for the same entry, which bounds the rounding in that entry.
     */
    private final double[] product = new double[16];
    private final double[] magnitude = new double[16];
    // Six clip planes for the pixel rectangle and depth range, followed by up to
    // six planes combined from one x, one y and one z plane. Each entry holds four
    // plane coefficients and then the magnitudes used for the rounding bound.
    private final double[] planes = new double[96];
    /**
     * Scratch space for one combined plane, so nothing is written into planes until all eight
     * components have passed their checks.
     */
    private final double[] combined = new double[8];

    private double cameraX;
    private double cameraY;
    private double cameraZ;
    private double maximumNdcDepth;
    private int x;
    private int y;
    private int width;
    private int height;
    private int viewportWidth;
    private int viewportHeight;
    private int planeCount;
    /**
     * Bit 2*axis marks a combined plane facing the positive axis and bit 2*axis+1 one facing the
     * negative axis, so each direction is added at most once.
     */
    private int combinedAxes;
    /**
     * Changes on every clear, including rebuilds and rejected input, but not when set returns
     * early on unchanged input.
     */
    private long revision;
    private boolean valid;

    /**
     * Resets to invalid with the six rectangle planes reserved in slots 0 to 5, so that
     * combineAxis appends combined planes after them.
     */
    public void clear() {
        revision++;
        valid = false;
        planeCount = 6;
        combinedAxes = 0;
    }

    long revision() {
        return revision;
    }

    public void set(Matrix4fc projection, Matrix4fc modelView, double cameraX, double cameraY, double cameraZ, int x, int y, int width, int height, int viewportWidth, int viewportHeight, double maximumNdcDepth) {
        try {
            // Bitwise comparison lets an unchanged frame keep its planes and its revision, so mesh
            // caches keyed on the revision stay usable.
            if (valid && this.x == x && this.y == y && this.width == width
                    && this.height == height
                    && this.viewportWidth == viewportWidth && this.viewportHeight == viewportHeight
                    && same(this.cameraX, cameraX) && same(this.cameraY, cameraY) && same(this.cameraZ, cameraZ)
                    && same(this.maximumNdcDepth, maximumNdcDepth) && sameMatrices(projection, modelView)) return;
            // Clearing before validation also bumps the revision when validation then fails.
            clear();
            // The rectangle must lie inside the viewport, and the long casts keep x + width from
            // overflowing int. The far depth must be a finite value in [-1, 1].
            if (projection == null || modelView == null || !Double.isFinite(cameraX) || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ)
                    || viewportWidth <= 0 || viewportHeight <= 0 || x < 0 || y < 0 || width <= 0 || height <= 0
                    || (long) x + width > viewportWidth || (long) y + height > viewportHeight
                    || !Double.isFinite(maximumNdcDepth) || maximumNdcDepth < -1.0 || maximumNdcDepth > 1.0) return;
            projection.get(this.projection); modelView.get(this.modelView);
            for (int i = 0; i < 16; i++) if (!Float.isFinite(this.projection[i]) || !Float.isFinite(this.modelView[i])) return;
            // Row i of the product dotted with (x, y, z, 1) gives clip coordinate i. The index
            // col*4+row follows the column-major layout that JOML's get(float[]) writes.
            for (int col = 0; col < 4; col++) for (int row = 0; row < 4; row++) {
                double value = 0.0, magnitude = 0.0;
                for (int k = 0; k < 4; k++) {
                    double term = (double) this.projection[k * 4 + row] * this.modelView[col * 4 + k];
                    value += term; magnitude += Math.abs(term);
                }
                this.product[col * 4 + row] = value;
                this.magnitude[col * 4 + row] = magnitude;
            }
            // Each plane is sign * clip[axis] + w * clip.w >= 0, meaning the NDC coordinate is >=
            // -w or <= w. Example with viewportWidth 1920, x 480 and width 960: plane 0 gets w = 1
            // - 960/1920 = 0.5 (ndc x >= -0.5), and plane 1 gets w = 2*1440/1920 - 1 = 0.5 (ndc x
            // <= 0.5).
            plane(0, 0, 1.0, 1.0 - 2.0 * x / viewportWidth);
            plane(1, 0, -1.0, 2.0 * ((long) x + width) / viewportWidth - 1.0);
            plane(2, 1, 1.0, 1.0 - 2.0 * y / viewportHeight);
            plane(3, 1, -1.0, 2.0 * ((long) y + height) / viewportHeight - 1.0);
            // Depth runs from the near plane ndc z >= -1 to ndc z <= maximumNdcDepth.
            plane(4, 2, 1.0, 1.0); plane(5, 2, -1.0, maximumNdcDepth);
            // Must follow the six plane calls, because combineAxes reads slots 0 to 5 at fixed
            // offsets.
            combineAxes();
            // State is stored and valid set only after every plane is built, so the early-return
            // check in set can only match a fully built volume.
            this.cameraX = cameraX; this.cameraY = cameraY; this.cameraZ = cameraZ;
            this.x = x; this.y = y; this.width = width; this.height = height;
            this.viewportWidth = viewportWidth; this.viewportHeight = viewportHeight;
            this.maximumNdcDepth = maximumNdcDepth; valid = true;
        } catch (RuntimeException | Error failure) { clear(); throw failure; }
    }

    /**
     * Compares raw bits, so -0.0 and 0.0 count as different here, unlike in matches.
     */
    private boolean sameMatrices(Matrix4fc projection, Matrix4fc modelView) {
        if (projection == null || modelView == null) return false;
        for (int col = 0; col < 4; col++) for (int row = 0; row < 4; row++) {
            int index = col * 4 + row;
            if (Float.floatToIntBits(this.projection[index]) != Float.floatToIntBits(projection.get(col, row))
                    || Float.floatToIntBits(this.modelView[index]) != Float.floatToIntBits(modelView.get(col, row))) return false;
        }
        return true;
    }

    private static boolean same(double first, double second) {
        return Double.doubleToLongBits(first) == Double.doubleToLongBits(second);
    }

    /**
     * Fills the 8-slot entry for plane index. The four coefficients come from the chosen clip row
     * plus w times the w row, and the four magnitude bounds weight the w row by |w|.
     */
    private void plane(int index, int axis, double sign, double w) {
        int offset = index * 8;
        for (int col = 0; col < 4; col++) {
            planes[offset + col] = sign * product[col * 4 + axis] + w * product[col * 4 + 3];
            planes[offset + 4 + col] = magnitude[col * 4 + axis] + Math.abs(w) * magnitude[col * 4 + 3];
        }
    }

    /**
     * Tries each of the eight triples made of one x plane (slots 0 and 1), one y plane (slots 2
     * and 3) and one z plane (slots 4 and 5). The cross products divided by the determinant form
     * the inverse of the 3x3 matrix of their normals. Row i of that inverse gives weights whose
     * blend of the three normals is the unit vector along axis i.
     */
    private void combineAxes() {
        for (int firstPlane = 0; firstPlane < 16; firstPlane += 8)
        for (int secondPlane = 16; secondPlane < 32; secondPlane += 8)
        for (int thirdPlane = 32; thirdPlane < 48; thirdPlane += 8) {
            double ax = planes[firstPlane], ay = planes[firstPlane + 1], az = planes[firstPlane + 2];
            double bx = planes[secondPlane], by = planes[secondPlane + 1], bz = planes[secondPlane + 2];
            double cx = planes[thirdPlane], cy = planes[thirdPlane + 1], cz = planes[thirdPlane + 2];
            double bcx = by * cz - bz * cy, bcy = bz * cx - bx * cz, bcz = bx * cy - by * cx;
            double cax = cy * az - cz * ay, cay = cz * ax - cx * az, caz = cx * ay - cy * ax;
            double abx = ay * bz - az * by, aby = az * bx - ax * bz, abz = ax * by - ay * bx;
            double determinant = ax * bcx + ay * bcy + az * bcz;
            // A zero or non-finite determinant means the three normals are dependent, so this
            // triple yields no blend.
            if (!Double.isFinite(determinant) || determinant == 0.0) continue;
            combineAxis(0, firstPlane, secondPlane, thirdPlane, bcx / determinant, cax / determinant, abx / determinant);
            combineAxis(1, firstPlane, secondPlane, thirdPlane, bcy / determinant, cay / determinant, aby / determinant);
            combineAxis(2, firstPlane, secondPlane, thirdPlane, bcz / determinant, caz / determinant, abz / determinant);
            // With all six directions filled, the 6 + 6 planes use the full 96-slot array.
            if (combinedAxes == 0b111111) return;
        }
    }

    /**
     * A blend with non-negative weights of inside-positive half-spaces contains their
     * intersection. The resulting axis-aligned plane therefore culls only boxes that lie outside
     * those three planes together. Mixed signs are rejected, and all non-positive weights are
     * flipped into the negative direction.
     */
    private void combineAxis(int axis, int firstOffset, int secondOffset, int thirdOffset,
                             double a, double b, double c) {
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c)) return;
        int direction = axis * 2;
        if (a <= 0.0 && b <= 0.0 && c <= 0.0) { direction++; a = -a; b = -b; c = -c; }
        else if (a < 0.0 || b < 0.0 || c < 0.0) return;
        if ((combinedAxes & (1 << direction)) != 0) return;
        // Weights are scaled so the largest is 1, then divided by twice their sum so they add to
        // 0.5. Example: (2, 1, 1) becomes (1, 0.5, 0.5), the total is 4, and the result is (0.25,
        // 0.125, 0.125).
        double scale = Math.max(a, Math.max(b, c));
        if (!(scale > 0.0)) return;
        a /= scale; b /= scale; c /= scale;
        double total = 2.0 * (a + b + c);
        a /= total; b /= total; c /= total;
        if (!Double.isFinite(a + b + c) || a < 0.0 || b < 0.0 || c < 0.0 || a + b + c > 1.0) return;
        for (int component = 0; component < 8; component++) {
            double value = a * planes[firstOffset + component] + b * planes[secondOffset + component]
                    + c * planes[thirdOffset + component];
            // Magnitude components 4 to 7 must stay non-negative for the rounding bound. A failure
            // here discards this direction without touching planes.
            if (!Double.isFinite(value) || (component >= 4 && value < 0.0)) return;
            combined[component] = value;
        }
        System.arraycopy(combined, 0, planes, planeCount * 8, 8);
        planeCount++; combinedAxes |= 1 << direction;
    }

    /**
     * Float != treats 0.0 and -0.0 as equal, so this can accept matrices for which set would still
     * rebuild.
     */
    public boolean matches(Matrix4fc projection, Matrix4fc modelView) {
        if (!valid || projection == null || modelView == null) return false;
        for (int col = 0; col < 4; col++) for (int row = 0; row < 4; row++) {
            int index = col * 4 + row;
            if (this.projection[index] != projection.get(col, row)
                    || this.modelView[index] != modelView.get(col, row)) return false;
        }
        return true;
    }

    /**
     * Uses exact == against the stored camera, and returns false while the volume is invalid.
     */
    public boolean matchesCamera(double x, double y, double z) {
        return valid && this.cameraX == x && this.cameraY == y && this.cameraZ == z;
    }

    /**
     * Unknown or malformed boxes (invalid volume, non-finite or inverted bounds) count as
     * intersecting, so culling errs toward drawing.
     */
    public boolean intersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!valid || !Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                || minX > maxX || minY > maxY || minZ > maxZ) return true;
        // Planes were built relative to the camera, so the box is moved into camera-relative
        // coordinates first.
        minX -= cameraX; minY -= cameraY; minZ -= cameraZ;
        maxX -= cameraX; maxY -= cameraY; maxZ -= cameraZ;
        // The largest absolute coordinate per axis bounds the size of each term in the error
        // estimate.
        double extentX = Math.max(Math.abs(minX), Math.abs(maxX));
        double extentY = Math.max(Math.abs(minY), Math.abs(maxY));
        double extentZ = Math.max(Math.abs(minZ), Math.abs(maxZ));
        if (!Double.isFinite(extentX + extentY + extentZ)) return true;
        for (int offset = 0; offset < planeCount * 8; offset += 8) {
            double x = planes[offset], y = planes[offset + 1], z = planes[offset + 2];
            // Picks the box corner that maximizes the plane expression. If even that corner is
            // below -error, the whole box is outside this plane.
            double maximum = x * (x < 0.0 ? minX : maxX) + y * (y < 0.0 ? minY : maxY)
                    + z * (z < 0.0 ? minZ : maxZ) + planes[offset + 3];
            // Slots 0 to 5 (offset < 48) are direct planes. Combined planes get a double margin
            // for the extra rounding of the blend.
            double error = ROUNDING * (offset < 48 ? 1 : 2) * (planes[offset + 4] * (extentX + 1.0)
                    + planes[offset + 5] * (extentY + 1.0) + planes[offset + 6] * (extentZ + 1.0)
                    + planes[offset + 7] + 1.0);
            if (maximum < -error) return false;
        }
        return true;
    }
}
