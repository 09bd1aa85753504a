/*
 * Keeps six normalized clip planes built from a model and a projection matrix, and tests
 * axis-aligned boxes against them. set rebuilds the planes only when a matrix value changed or the
 * frustum was off. It bumps revision whenever the usable plane set changes. While the frustum is
 * off, intersects treats every box as visible.
 */
package com.galvevo.extragore.particle.render.culling;

import org.joml.Matrix4fc;

public final class BloodFrustum {
    /**
     * Last accepted matrices, with the model in slots 0 to 15 and the projection in slots 16 to
     * 31.
     */
    private final float[] matrices = new float[32];
    private final float[] modelValues = new float[16];
    private final float[] projectionValues = new float[16];
    private final double[] clip = new double[16];
    private final double[] planes = new double[24];
    private boolean enabled;
    private long revision;

    public void set(Matrix4fc model, Matrix4fc projection) {
        if (model == null || projection == null) { disable(); return; }
        model.get(modelValues); projection.get(projectionValues);
        boolean changed = !enabled;
        for (int i = 0; i < 16; i++) {
            float m = modelValues[i], p = projectionValues[i];
            if (!Float.isFinite(m) || !Float.isFinite(p)) { disable(); return; }
            changed |= matrices[i] != m || matrices[i + 16] != p;
        }
        if (!changed) return;
        System.arraycopy(modelValues, 0, matrices, 0, 16); System.arraycopy(projectionValues, 0, matrices, 16, 16);
        // Computes projection times model in column-major order, so clip[c * 4 + r] is row r,
        // column c of the product.
        for (int c = 0; c < 4; c++) for (int r = 0; r < 4; r++) {
            double v = 0.0; for (int k = 0; k < 4; k++) v += (double) matrices[16 + k * 4 + r] * matrices[c * 4 + k];
            clip[c * 4 + r] = v;
        }
        for (int plane = 0; plane < 6; plane++) {
            // Plane 2n is row 3 plus row n, and plane 2n + 1 is row 3 minus row n. A zero or
            // non-finite normal length turns the frustum off.
            int row = plane / 2; double sign = ((plane & 1) == 0) ? 1.0 : -1.0; int at = plane * 4;
            for (int c = 0; c < 4; c++) planes[at + c] = clip[c * 4 + 3] + sign * clip[c * 4 + row];
            double length = Math.sqrt(planes[at] * planes[at] + planes[at + 1] * planes[at + 1] + planes[at + 2] * planes[at + 2]);
            if (!(length > 1.0e-12) || !Double.isFinite(length)) { disable(); return; }
            for (int c = 0; c < 4; c++) planes[at + c] /= length;
        }
        enabled = true; revision++;
    }

    public void disable() { if (enabled) revision++; enabled = false; }

    public long revision() { return revision; }

    public boolean enabled() { return enabled; }

    public boolean intersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!enabled || !Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                || minX > maxX || minY > maxY || minZ > maxZ) return true;
        // Tests the box corner farthest along each normal. With normal (1, 0, 0), offset 0 and
        // maxX -1, the sum is -1, which is below -0.00011, so the box is outside.
        for (int at = 0; at < planes.length; at += 4) {
            double x = planes[at] * (planes[at] >= 0.0 ? maxX : minX);
            double y = planes[at + 1] * (planes[at + 1] >= 0.0 ? maxY : minY);
            double z = planes[at + 2] * (planes[at + 2] >= 0.0 ? maxZ : minZ);
            double tolerance = 1.0e-4 + 1.0e-5 * (Math.abs(x) + Math.abs(y) + Math.abs(z) + Math.abs(planes[at + 3]));
            if (x + y + z + planes[at + 3] < -tolerance) return false;
        }
        return true;
    }
}
