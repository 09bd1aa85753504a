package com.galvevo.extragore.particle.render.culling;

import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;
import com.galvevo.extragore.particle.render.parts.BloodLavaRendering;

import java.util.Arrays;

/**
 * Builds world-space bounds per particle and caches surface bounds per index. A mode of 0 means no
 * cached entry, 1 means patch geometry and 2 means liquid geometry.
 */
public final class BloodRenderBounds {
    private final long[] identities, revisions;
    private final byte[] modes;
    private final boolean[] valid;
    private final double[] bounds;
    private ParticleBlood owner;
    private long surfaceGeneration;
    private double minX, minY, minZ, maxX, maxY, maxZ;
    private boolean finite;

    public BloodRenderBounds(int capacity) {
        if (capacity < 1 || capacity > 66_561) throw new IllegalArgumentException("Invalid render bounds capacity");
    identities = new long[capacity]; revisions = new long[capacity]; modes = new byte[capacity]; valid = new boolean[capacity]; bounds = new double[capacity * 6];
    }

    /**
     * Zeroing modes drops every cached entry. A null owner forces a reset on next use.
     */
    public void clear() { owner = null; Arrays.fill(modes, (byte) 0); }

    public boolean visible(BloodFrustum frustum, ParticleBlood g, int i, double cameraX, double cameraY, double cameraZ, float partial, BloodLavaRendering heat) {
        // Any unusable argument answers visible, so nothing is hidden by mistake.
        if (frustum == null || g == null || i < 0 || i >= g.size() || i >= modes.length || !Double.isFinite(cameraX)
                || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ) || !Float.isFinite(partial)) return true;
        partial = Math.max(0.0F, Math.min(1.0F, partial));
        double px = g.x(i), py = g.y(i), pz = g.z(i);
        // Only moving particles are interpolated. Settled, ceiling and fluid-surface particles use
        // their current position.
        if (!g.settled(i) && !g.ceiling(i) && !g.fluidSurface(i)) {
            px = interpolate(g.previousX(i), px, partial); py = interpolate(g.previousY(i), py, partial); pz = interpolate(g.previousZ(i), pz, partial);
        }
        double rx = px - cameraX, ry = py - cameraY, rz = pz - cameraZ;
        // Cheap accept: if the centre point is inside, the bounds are never built.
        if (frustum.intersects(rx, ry, rz, rx, ry, rz)) return true;
        if (!prepareWorldBounds(g, i, partial, heat, px, py, pz)) return true;
        double lx = minX - cameraX, ly = minY - cameraY, lz = minZ - cameraZ, hx = maxX - cameraX, hy = maxY - cameraY, hz = maxZ - cameraZ;
        double maxMagnitude = Math.max(Math.max(Math.abs(lx), Math.abs(hx)), Math.max(Math.max(Math.abs(ly), Math.abs(hy)), Math.max(Math.abs(lz), Math.abs(hz))));
        // Pads for float rounding of camera-relative coordinates. At magnitude 1000 the float ulp
        // is 2^-14, so the margin is about 0.005 + 0.00098. Beyond float range the ulp is
        // infinite, which the next line catches.
        double margin = 0.005 + 16.0F * Math.ulp((float) maxMagnitude);
        if (!Double.isFinite(margin)) return true;
        return frustum.intersects(lx - margin, ly - margin, lz - margin, hx + margin, hy + margin, hz + margin);
    }

    public boolean worldBounds(ParticleBlood g, int i, float partial, BloodLavaRendering heat, double[] result) {
        // A short array throws, while unusable particle data only returns false.
        if (result == null || result.length < 6) throw new IllegalArgumentException("Six coordinates are required for world bounds");
        if (g == null || i < 0 || i >= g.size() || i >= modes.length || !Float.isFinite(partial)) return false;
        partial = Math.max(0.0F, Math.min(1.0F, partial));
        double px = g.x(i), py = g.y(i), pz = g.z(i);
        if (!g.settled(i) && !g.ceiling(i) && !g.fluidSurface(i)) {
            px = interpolate(g.previousX(i), px, partial); py = interpolate(g.previousY(i), py, partial); pz = interpolate(g.previousZ(i), pz, partial);
        }
        if (!prepareWorldBounds(g, i, partial, heat, px, py, pz)) return false;
        result[0] = minX; result[1] = minY; result[2] = minZ; result[3] = maxX; result[4] = maxY; result[5] = maxZ;
        return true;
    }

    private boolean prepareWorldBounds(ParticleBlood g, int i, float partial, BloodLavaRendering heat, double px, double py, double pz) {
        // Cached surface bounds belong to one particle set and one surface generation. A change in
        // either drops them all.
        if (owner != g || surfaceGeneration != g.surfaceRefreshRevision()) { Arrays.fill(modes, (byte) 0); owner = g; surfaceGeneration = g.surfaceRefreshRevision(); }
        // Resets the accumulator that surface(), box() and point() extend.
        begin();
            if ((g.settled(i) || g.fluidSurface(i)) && !surface(g, i)) return false;
            else if (g.ceiling(i)) {
                double tail = g.ceilingTailLength(i), width = g.ceilingTailHalfWidth(i), attachmentY = g.surfaceY(i) + 0.00015;
                if (!Double.isFinite(tail) || !Double.isFinite(width) || !Double.isFinite(attachmentY)) return false;
                // The tail hangs `tail` units down from slightly above surfaceY. Without a tail no
                // box is added.
                if (tail > 1.0e-6 && width > 0.0) box(g.x(i) - width, attachmentY - tail, g.z(i) - width, g.x(i) + width, attachmentY, g.z(i) + width);
            } else if (!g.settled(i) && !g.fluidSurface(i)) {
                double x = px, y = py, z = pz, fallingLength = g.ceilingFallingLength(i);
                if (!Double.isFinite(fallingLength)) return false;
                if (fallingLength > 1.0e-6) {
                    double half = g.ceilingFallingHalfWidth(i), blobHalf = g.ceilingFallingBlobHalfSize(i);
                    if (!Double.isFinite(half) || !Double.isFinite(blobHalf)) return false;
                    double width = Math.max(0.0, Math.max(half, blobHalf));
                    // Width is the larger half size. The box reaches down at least 0.00012 or
                    // twice the blob half, and up by the falling length.
                    box(x - width, y - Math.max(0.00012, 2.0 * Math.max(0.0, blobHalf)), z - width, x + width, y + Math.max(0.00012, fallingLength), z + width);
                } else {
                    // Without heat the billboard size is unknown, so there are no bounds.
                    if (heat == null) return false;
                    float half = g.halfSize(i) * heat.airScale() * g.blockUpdateDropScale(i, partial), halfX = half * g.billboardScaleX(i, partial), halfY = half * g.billboardScaleY(i, partial);
                    // For example, halfX 0.1 and halfY 0.05 give a radius of 0.3.
                    double radius = 2.0 * (Math.abs((double) halfX) + Math.abs((double) halfY));
                    double top = y + radius;
                    double floor = g.billboardFloorY(i);
                    // With a finite floor, the top reaches at least 2 × radius + 0.001 above it.
                    if (Double.isFinite(floor)) top = Math.max(top, floor + 2.0 * radius + 0.001);
                    box(x - radius, y - radius, z - radius, x + radius, top, z + radius);
                }
            }
        // If nothing was added, min stays at +∞ and max at −∞, so this fails just as non-finite
        // input does.
        if (!finite || minX > maxX || minY > maxY || minZ > maxZ) return false;
        return true;
    }

    private boolean surface(ParticleBlood g, int i) {
        boolean liquid = g.fluidSurface(i);
        // Cache key is mode, particle id and revision. Liquid uses the set-wide revision, patches
        // use the per-index one.
        byte mode = (byte) (liquid ? 2 : 1); long identity = g.particleId(i); long revision = liquid ? g.revision() : g.surfaceGeometry().revision(i);
        int at = i * 6;
        if (modes[i] != mode || identities[i] != identity || revisions[i] != revision) {
            if (liquid) liquid(g.liquidGeometry(), i); else patches(g.surfaceGeometry(), i);
            // Failed results are cached too and are not rebuilt until a key changes.
            valid[i] = finite && minX <= maxX && minY <= maxY && minZ <= maxZ;
            bounds[at] = minX; bounds[at + 1] = minY; bounds[at + 2] = minZ; bounds[at + 3] = maxX; bounds[at + 4] = maxY; bounds[at + 5] = maxZ;
            modes[i] = mode; identities[i] = identity; revisions[i] = revision;
        }
        if (!valid[i]) return false;
        minX = bounds[at]; minY = bounds[at + 1]; minZ = bounds[at + 2]; maxX = bounds[at + 3]; maxY = bounds[at + 4]; maxZ = bounds[at + 5];
        if (liquid) {
            // Applied after the cache lookup, so reused bounds still follow the current offset,
            // plus 0.00035.
            double dynamicOffset = Math.abs(g.surfaceOffset(i)) + 0.00035;
            if (!Double.isFinite(dynamicOffset)) return false;
            minY -= dynamicOffset; maxY += dynamicOffset;
        }
        return true;
    }

    private void patches(BloodGeometry g, int i) {
        for (int j = 0; j < g.count(i); j++) {
            byte k = g.kind(i, j);
            if (BloodGeometry.isModelTriangle(k)) for (int v = 0; v < 3; v++) point(g.triangleCoordinate(i, j, v, 0), g.triangleCoordinate(i, j, v, 1), g.triangleCoordinate(i, j, v, 2));
            else {
                double coordinate = g.plane(i, j), minU = g.minT(i, j), maxU = g.maxT(i, j), minV = g.minS(i, j), maxV = g.maxS(i, j);
                // Kinds 0/7 lie flat at y = plane, 1/8/3/4 sit at x, 2/9/5/6 sit at z. Any other
                // kind invalidates the result.
                if (k == 0 || k == 7) box(minU, coordinate, minV, maxU, coordinate, maxV);
                else if (k == 1 || k == 8 || k == 3 || k == 4) box(coordinate, minV, minU, coordinate, maxV, maxU);
                else if (k == 2 || k == 9 || k == 5 || k == 6) box(minU, minV, coordinate, maxU, maxV, coordinate);
                else finite = false;
            }
        }
    }

    private void liquid(BloodGeometryLiquid g, int i) {
        for (int j = 0; j < g.count(i); j++) {
            // Each cell spans its lowest to highest corner height.
            double low = Math.min(Math.min(g.h00(i, j), g.h01(i, j)), Math.min(g.h10(i, j), g.h11(i, j)));
            double high = Math.max(Math.max(g.h00(i, j), g.h01(i, j)), Math.max(g.h10(i, j), g.h11(i, j)));
            box(g.minX(i, j), low, g.minZ(i, j), g.maxX(i, j), high, g.maxZ(i, j));
        }
    }

    private void begin() {
        minX = minY = minZ = Double.POSITIVE_INFINITY; maxX = maxY = maxZ = Double.NEGATIVE_INFINITY; finite = true;
    }

    private void box(double lx, double ly, double lz, double hx, double hy, double hz) {
        // An inverted box invalidates the whole result rather than being skipped.
        if (lx > hx || ly > hy || lz > hz) { finite = false; return; } point(lx, ly, lz); point(hx, hy, hz);
    }

    private void point(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) { finite = false; return; }
        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
    }

    /**
     * partial 0 gives previous and 1 gives current.
     */
    private static double interpolate(double previous, double current, float partial) { return previous + (current - previous) * partial; }
}
