/*
 * Computes world-space axis-aligned bounds for one blood particle and uses them to decide frustum
 * visibility. visible and worldBounds both interpolate the position first. prepareWorldBounds then
 * gathers boxes and points into the shared min/max fields through begin, box and point. Settled
 * and fluid-surface particles take their bounds from surface geometry, cached per particle slot
 * and dropped when the container or its surface refresh revision changes. Anything that cannot be
 * bounded makes visible return true and worldBounds return false.
 */
package com.galvevo.extragore.particle.render.culling;

import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;
import com.galvevo.extragore.particle.render.parts.BloodLavaRendering;

import java.util.Arrays;

public final class BloodRenderBounds {
    /**
     * Per-slot cache indexed by particle index, with six coordinates per slot at i * 6. Mode 1 is
     * patches, 2 is liquid and 0 is empty, and a slot is reused only when mode, particle id and
     * revision all match.
     */
    private final long[] identities, revisions;
    private final byte[] modes;
    private final boolean[] valid;
    private final double[] bounds;
    private ParticleBlood owner;
    private long surfaceGeneration;
    /**
     * Scratch bounds for the result in progress. finite turns false once any box or point is
     * rejected.
     */
    private double minX, minY, minZ, maxX, maxY, maxZ;
    private boolean finite;

    public BloodRenderBounds(int capacity) {
        if (capacity < 1 || capacity > 66_561) throw new IllegalArgumentException("Invalid render bounds capacity");
    identities = new long[capacity]; revisions = new long[capacity]; modes = new byte[capacity]; valid = new boolean[capacity]; bounds = new double[capacity * 6];
    }

    /**
     * Mode 0 never equals a stored mode, so every slot misses on its next lookup.
     */
    public void clear() { owner = null; Arrays.fill(modes, (byte) 0); }

    public boolean visible(BloodFrustum frustum, ParticleBlood particles, int i, double cameraX, double cameraY, double cameraZ, float partial, BloodLavaRendering heat) {
        if (frustum == null || particles == null || i < 0 || i >= particles.size() || i >= modes.length || !Double.isFinite(cameraX)
                || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ) || !Float.isFinite(partial)) return true;
        partial = Math.max(0.0F, Math.min(1.0F, partial));
        double px = particles.x(i), py = particles.y(i), pz = particles.z(i);
        // Free-moving particles are blended between their last and current positions. Settled,
        // ceiling and fluid-surface particles keep their current position.
        if (!particles.settled(i) && !particles.ceiling(i) && !particles.fluidSurface(i)) {
            px = interpolate(particles.previousX(i), px, partial); py = interpolate(particles.previousY(i), py, partial); pz = interpolate(particles.previousZ(i), pz, partial);
        }
        // Tests run in camera-relative coordinates. If the particle center alone is inside, the
        // full bounds are skipped.
        double rx = px - cameraX, ry = py - cameraY, rz = pz - cameraZ;
        if (frustum.intersects(rx, ry, rz, rx, ry, rz)) return true;
        if (!prepareWorldBounds(particles, i, partial, heat, px, py, pz)) return true;
        double lx = minX - cameraX, ly = minY - cameraY, lz = minZ - cameraZ, hx = maxX - cameraX, hy = maxY - cameraY, hz = maxZ - cameraZ;
        double maxMagnitude = Math.max(Math.max(Math.abs(lx), Math.abs(hx)), Math.max(Math.max(Math.abs(ly), Math.abs(hy)), Math.max(Math.abs(lz), Math.abs(hz))));
        // At a largest coordinate of 1000, a float ulp is about 0.000061, so the margin is about
        // 0.006.
        double margin = 0.005 + 16.0F * Math.ulp((float) maxMagnitude);
        if (!Double.isFinite(margin)) return true;
        return frustum.intersects(lx - margin, ly - margin, lz - margin, hx + margin, hy + margin, hz + margin);
    }

    /**
     * Writes the min corner, then the max corner. It throws on a short array and returns false on
     * bad input or unboundable geometry.
     */
    public boolean worldBounds(ParticleBlood particles, int i, float partial, BloodLavaRendering heat, double[] result) {
        if (result == null || result.length < 6) throw new IllegalArgumentException("Six coordinates are required for world bounds");
        if (particles == null || i < 0 || i >= particles.size() || i >= modes.length || !Float.isFinite(partial)) return false;
        partial = Math.max(0.0F, Math.min(1.0F, partial));
        double px = particles.x(i), py = particles.y(i), pz = particles.z(i);
        if (!particles.settled(i) && !particles.ceiling(i) && !particles.fluidSurface(i)) {
            px = interpolate(particles.previousX(i), px, partial); py = interpolate(particles.previousY(i), py, partial); pz = interpolate(particles.previousZ(i), pz, partial);
        }
        if (!prepareWorldBounds(particles, i, partial, heat, px, py, pz)) return false;
        result[0] = minX; result[1] = minY; result[2] = minZ; result[3] = maxX; result[4] = maxY; result[5] = maxZ;
        return true;
    }

    private boolean prepareWorldBounds(ParticleBlood particles, int i, float partial, BloodLavaRendering heat, double px, double py, double pz) {
        // A different container or a new surface refresh revision empties every cached slot.
        if (owner != particles || surfaceGeneration != particles.surfaceRefreshRevision()) { Arrays.fill(modes, (byte) 0); owner = particles; surfaceGeneration = particles.surfaceRefreshRevision(); }
        begin();
            // When a settled or fluid-surface particle's bounds load, control still reaches the
            // ceiling test, so a ceiling tail can widen those bounds.
            if ((particles.settled(i) || particles.fluidSurface(i)) && !surface(particles, i)) return false;
            else if (particles.ceiling(i)) {
                double tail = particles.ceilingTailLength(i), width = particles.ceilingTailHalfWidth(i), attachmentY = particles.surfaceY(i) + 0.00015;
                if (!Double.isFinite(tail) || !Double.isFinite(width) || !Double.isFinite(attachmentY)) return false;
                // The tail hangs down by its length from just above surfaceY. With no tail nothing
                // is added, the bounds stay empty and the method returns false.
                if (tail > 1.0e-6 && width > 0.0) box(particles.x(i) - width, attachmentY - tail, particles.z(i) - width, particles.x(i) + width, attachmentY, particles.z(i) + width);
            } else if (!particles.settled(i) && !particles.fluidSurface(i)) {
                double x = px, y = py, z = pz, fallingLength = particles.ceilingFallingLength(i);
                if (!Double.isFinite(fallingLength)) return false;
                if (fallingLength > 1.0e-6) {
                    double half = particles.ceilingFallingHalfWidth(i), blobHalf = particles.ceilingFallingBlobHalfSize(i);
                    if (!Double.isFinite(half) || !Double.isFinite(blobHalf)) return false;
                    double width = Math.max(0.0, Math.max(half, blobHalf));
                    // The width covers the larger of the stream and blob half sizes. The box
                    // reaches twice the blob half below and the falling length above, each at
                    // least 0.00012.
                    box(x - width, y - Math.max(0.00012, 2.0 * Math.max(0.0, blobHalf)), z - width, x + width, y + Math.max(0.00012, fallingLength), z + width);
                } else {
                    if (heat == null) return false;
                    float half = particles.halfSize(i) * heat.airScale() * particles.blockUpdateDropScale(i, partial), halfX = half * particles.billboardScaleX(i, partial), halfY = half * particles.billboardScaleY(i, partial);
                    // With halfX 0.1 and halfY 0.05, the radius is 0.3.
                    double radius = 2.0 * (Math.abs((double) halfX) + Math.abs((double) halfY));
                    double top = y + radius;
                    double floor = particles.billboardFloorY(i);
                    // With y 64, floor 64.5 and radius 0.3, top becomes 65.101 instead of 64.3.
                    if (Double.isFinite(floor)) top = Math.max(top, floor + 2.0 * radius + 0.001);
                    box(x - radius, y - radius, z - radius, x + radius, top, z + radius);
                }
            }
        // An empty result still has min at positive infinity and max at negative infinity, so it
        // also fails here.
        if (!finite || minX > maxX || minY > maxY || minZ > maxZ) return false;
        return true;
    }

    private boolean surface(ParticleBlood particles, int i) {
        boolean liquid = particles.fluidSurface(i);
        // Liquid entries follow the container revision, and patch entries follow the per-particle
        // surface geometry revision.
        byte mode = (byte) (liquid ? 2 : 1); long identity = particles.particleId(i); long revision = liquid ? particles.revision() : particles.surfaceGeometry().revision(i);
        int at = i * 6;
        if (modes[i] != mode || identities[i] != identity || revisions[i] != revision) {
            // Fills the scratch bounds that begin already reset, so this path relies on begin
            // running first.
            if (liquid) liquid(particles.liquidGeometry(), i); else patches(particles.surfaceGeometry(), i);
            // An unboundable result is cached as well, so it keeps failing until its key changes.
            valid[i] = finite && minX <= maxX && minY <= maxY && minZ <= maxZ;
            bounds[at] = minX; bounds[at + 1] = minY; bounds[at + 2] = minZ; bounds[at + 3] = maxX; bounds[at + 4] = maxY; bounds[at + 5] = maxZ;
            modes[i] = mode; identities[i] = identity; revisions[i] = revision;
        }
        if (!valid[i]) return false;
        minX = bounds[at]; minY = bounds[at + 1]; minZ = bounds[at + 2]; maxX = bounds[at + 3]; maxY = bounds[at + 4]; maxZ = bounds[at + 5];
        if (liquid) {
            // The offset is not part of the cache key, so it is applied on every call, widening Y
            // on both sides.
            double dynamicOffset = Math.abs(particles.surfaceOffset(i)) + 0.00035;
            if (!Double.isFinite(dynamicOffset)) return false;
            minY -= dynamicOffset; maxY += dynamicOffset;
        }
        return true;
    }

    private void patches(BloodGeometry geometry, int i) {
        for (int j = 0; j < geometry.count(i); j++) {
            byte kind = geometry.kind(i, j);
            if (BloodGeometry.isModelTriangle(kind)) for (int v = 0; v < 3; v++) point(geometry.triangleCoordinate(i, j, v, 0), geometry.triangleCoordinate(i, j, v, 1), geometry.triangleCoordinate(i, j, v, 2));
            else {
                double coordinate = geometry.plane(i, j), minU = geometry.minT(i, j), maxU = geometry.maxT(i, j), minV = geometry.minS(i, j), maxV = geometry.maxS(i, j);
                // Top and ceiling kinds lie flat at y = plane, X-facing walls sit at x, Z-facing walls
                // sit at z. Any other kind invalidates the result.
                if (kind == BloodGeometry.TOP || kind == BloodGeometry.CEILING) box(minU, coordinate, minV, maxU, coordinate, maxV);
                else if (kind == BloodGeometry.WALL_X || kind == BloodGeometry.WALL_HANG_X || kind == BloodGeometry.WEST || kind == BloodGeometry.EAST) box(coordinate, minV, minU, coordinate, maxV, maxU);
                else if (kind == BloodGeometry.WALL_Z || kind == BloodGeometry.WALL_HANG_Z || kind == BloodGeometry.NORTH || kind == BloodGeometry.SOUTH) box(minU, minV, coordinate, maxU, maxV, coordinate);
                else finite = false;
            }
        }
    }

    private void liquid(BloodGeometryLiquid geometry, int i) {
        for (int j = 0; j < geometry.count(i); j++) {
            // Each liquid cell spans its four corner heights vertically and its own x and z range
            // horizontally.
            double low = Math.min(Math.min(geometry.h00(i, j), geometry.h01(i, j)), Math.min(geometry.h10(i, j), geometry.h11(i, j)));
            double high = Math.max(Math.max(geometry.h00(i, j), geometry.h01(i, j)), Math.max(geometry.h10(i, j), geometry.h11(i, j)));
            box(geometry.minX(i, j), low, geometry.minZ(i, j), geometry.maxX(i, j), high, geometry.maxZ(i, j));
        }
    }

    private void begin() {
        // Infinite starting values let the first accepted point set both the min and the max.
        minX = minY = minZ = Double.POSITIVE_INFINITY; maxX = maxY = maxZ = Double.NEGATIVE_INFINITY; finite = true;
    }

    private void box(double lx, double ly, double lz, double hx, double hy, double hz) {
        if (lx > hx || ly > hy || lz > hz) { finite = false; return; } point(lx, ly, lz); point(hx, hy, hz);
    }

    private void point(double x, double y, double z) {
        // A rejected point leaves the bounds as they were but marks the whole result invalid.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) { finite = false; return; }
        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
    }

    /**
     * For example, previous 10, current 12 and partial 0.25 give 10.5.
     */
    private static double interpolate(double previous, double current, float partial) { return previous + (current - previous) * partial; }
}
