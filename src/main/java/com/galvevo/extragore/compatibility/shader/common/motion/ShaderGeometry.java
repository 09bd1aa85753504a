/*
 * Computes barycentric weights of a point against a triangle given as two edge vectors, and tests
 * whether a point lies beyond an axis-aligned box plus padding. Basis computes the edges and their
 * dot products once so many points can reuse them, while the static weights recomputes everything
 * per call. Both write three weights into a caller array of at least three elements and return
 * false, leaving the array untouched, when the edges are degenerate or a result is not finite.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

final class ShaderGeometry {

    private ShaderGeometry() {
    }

    /**
     * The point is projected onto the plane of u and v, so it must already be relative to the
     * triangle's first corner. Example: u=(1,0,0), v=(0,1,0) and p=(0.25,0.5,0) give determinant
     * 1, v=0.25 and w=0.5, so the weights are 0.25, 0.25 and 0.5.
     */
    static boolean weights(
            double px, double py, double pz,
            double ux, double uy, double uz,
            double vx, double vy, double vz,
            double[] weights
    ) {
        final var uu = ux * ux + uy * uy + uz * uz;
        final var uv = ux * vx + uy * vy + uz * vz;
        final var vv = vx * vx + vy * vy + vz * vz;
        final var pu = px * ux + py * uy + pz * uz;
        final var pv = px * vx + py * vy + pz * vz;
        final var determinant = uu * vv - uv * uv;
        // This Gram determinant is the squared length of u cross v, so a value near zero means u
        // and v are parallel or one of them is zero.
        if (!Double.isFinite(determinant) || determinant <= 1.0e-20) return false;
        final var v = (pu * vv - pv * uv) / determinant;
        final var w = (pv * uu - pu * uv) / determinant;
        if (!Double.isFinite(v) || !Double.isFinite(w)) return false;
        weights[0] = 1.0 - v - w;
        weights[1] = v;
        weights[2] = w;
        return true;
    }

    static final class Basis {
        double ax;
        double ay;
        double az;
        double ux;
        double uy;
        double uz;
        double vx;
        double vy;
        double vz;
        double uu;
        double uv;
        double vv;
        double determinant;

        Basis set(
                double ax, double ay, double az,
                double bx, double by, double bz,
                double cx, double cy, double cz
        ) {
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            this.ux = bx - ax;
            this.uy = by - ay;
            this.uz = bz - az;
            this.vx = cx - ax;
            this.vy = cy - ay;
            this.vz = cz - az;
            this.uu = ux * ux + uy * uy + uz * uz;
            this.uv = ux * vx + uy * vy + uz * vz;
            this.vv = vx * vx + vy * vy + vz * vz;
            this.determinant = uu * vv - uv * uv;
            return this;
        }

        /**
         * The point is dotted directly with the stored edges, so x, y and z must be given relative
         * to corner a, not in absolute coordinates.
         */
        boolean weights(double x, double y, double z, double[] weights) {
            final var pu = x * ux + y * uy + z * uz;
            final var pv = x * vx + y * vy + z * vz;
            if (!Double.isFinite(determinant) || determinant <= 1.0e-20) return false;
            final var v = (pu * vv - pv * uv) / determinant;
            final var w = (pv * uu - pu * uv) / determinant;
            if (!Double.isFinite(v) || !Double.isFinite(w)) return false;
            weights[0] = 1.0 - v - w;
            weights[1] = v;
            weights[2] = w;
            return true;
        }
    }

    /**
     * Non-finite input or an inverted box makes this return false, so such cases never count as
     * outside.
     */
    static boolean outside(
            double px, double py, double pz,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ
    ) {
        if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz)
                || !Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                || minX > maxX || minY > maxY || minZ > maxZ) return false;
        return outsideAxis(px, minX, maxX) || outsideAxis(py, minY, maxY) || outsideAxis(pz, minZ, maxZ);
    }

    /**
     * The padding grows with the box extent and the size of its bounds: for 0..10 it is about
     * 0.045 + 0.0002, so 10.04 counts as inside and 10.05 as outside.
     */
    private static boolean outsideAxis(double value, double minimum, double maximum) {
        final var epsilon = 0.045 + 2.0e-5 * (maximum - minimum)
                + 64.0 * Math.ulp(Math.max(1.0, Math.max(Math.abs(minimum), Math.abs(maximum))));
        return Double.isFinite(epsilon) && (value < minimum - epsilon || value > maximum + epsilon);
    }
}
