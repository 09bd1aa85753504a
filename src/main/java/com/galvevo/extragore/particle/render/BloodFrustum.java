/*
 * Builds six normalized clip planes from a model matrix and a projection matrix, then tests
 * axis-aligned boxes against them. set keeps the 32 input floats and recomputes planes only when
 * one of them changes, and revision is bumped whenever the plane set or the enabled state changes,
 * so callers can tell cached results are stale. Null, short or non-finite input, or a degenerate
 * plane, disables culling, and while disabled intersects accepts every box.
 */
package com.galvevo.extragore.particle.render;

import java.nio.FloatBuffer;

/** Frustum culling from the client's modelview and projection matrices. */
public final class BloodFrustum {
    /**
     * Last accepted model matrix in 0-15 and projection in 16-31, both indexed column-major as
     * OpenGL stores them.
     */
    private final float[] matrices = new float[32];
    private final double[] clip = new double[16];
    /**
     * Six planes of four coefficients (a, b, c, d), with (a, b, c) scaled to unit length.
     */
    private final double[] planes = new double[24];
    private boolean enabled;
    private long revision;

    public void set(FloatBuffer model, FloatBuffer projection) {
        if (model == null || projection == null || model.limit() < 16 || projection.limit() < 16) {
            disable();
            return;
        }
        // A disabled frustum always recomputes, even when the cached matrices already match.
        boolean changed = !enabled;
        for (int i = 0; i < 16; i++) {
            float m = model.get(i);
            float p = projection.get(i);
            if (!Float.isFinite(m) || !Float.isFinite(p)) {
                disable();
                return;
            }
            changed |= matrices[i] != m || matrices[i + 16] != p;
        }
        if (!changed) return;
        for (int i = 0; i < 16; i++) {
            matrices[i] = model.get(i);
            matrices[i + 16] = projection.get(i);
        }

        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                double value = 0.0;
                for (int k = 0; k < 4; k++) {
                    // clip = projection times model, with element (row, column) stored at column *
                    // 4 + row.
                    value += (double) matrices[16 + k * 4 + row] * matrices[column * 4 + k];
                }
                clip[column * 4 + row] = value;
            }
        }

        for (int plane = 0; plane < 6; plane++) {
            // Even planes add a row to the fourth row and odd planes subtract it: planes 0-1 use
            // row 0 (x), 2-3 use row 1 (y), 4-5 use row 2 (z); e.g. plane 3 is w minus y.
            int row = plane / 2;
            double sign = (plane & 1) == 0 ? 1.0 : -1.0;
            int at = plane * 4;
            for (int column = 0; column < 4; column++) {
                planes[at + column] = clip[column * 4 + 3] + sign * clip[column * 4 + row];
            }
            double length = Math.sqrt(planes[at] * planes[at] + planes[at + 1] * planes[at + 1]
                    + planes[at + 2] * planes[at + 2]);
            // The negated comparison also catches NaN, so a zero-length or non-finite normal
            // disables culling instead of dividing by it.
            if (!(length > 1.0e-12) || !Double.isFinite(length)) {
                disable();
                return;
            }
            for (int component = 0; component < 4; component++) planes[at + component] /= length;
        }
        enabled = true;
        revision++;
    }

    public void disable() {
        if (enabled) revision++;
        enabled = false;
    }

    public long revision() {
        return revision;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean intersects(double minX, double minY, double minZ,
                              double maxX, double maxY, double maxZ) {
        if (!enabled) return true;
        // Non-finite or inverted boxes are treated as visible rather than culled.
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ) ||
                !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ) ||
                minX > maxX || minY > maxY || minZ > maxZ) {
            return true;
        }
        for (int at = 0; at < planes.length; at += 4) {
            // Each axis takes the box corner farthest along the plane normal; if even that corner
            // lies behind the plane by more than the tolerance, the whole box is outside.
            double x = planes[at] * (planes[at] >= 0.0 ? maxX : minX);
            double y = planes[at + 1] * (planes[at + 1] >= 0.0 ? maxY : minY);
            double z = planes[at + 2] * (planes[at + 2] >= 0.0 ? maxZ : minZ);
            double scale = Math.abs(x) + Math.abs(y) + Math.abs(z) + Math.abs(planes[at + 3]);
            // The tolerance grows with the size of the terms, so rounding at large coordinates
            // does not cull visible boxes.
            double ownerSkipTolerance = 1.0e-4 + 1.0e-5 * scale;
            if (x + y + z + planes[at + 3] < -ownerSkipTolerance) return false;
        }
        return true;
    }
}
