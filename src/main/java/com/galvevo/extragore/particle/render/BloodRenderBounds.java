/*
 * Decides whether one blood particle might be on screen, answering true whenever an input or
 * derived extent is not finite, so doubtful particles are still drawn. visible first tests the
 * particle's anchor point against the frustum and only then builds an axis-aligned box: begin
 * resets a running min/max, and box and point grow it while clearing a finiteness flag on bad
 * input. Settled and fluid-surface particles take their box from surface, which caches each slot's
 * geometry bounds; ceiling tails, falling strands and airborne billboards add boxes of their own.
 * The final box is tested relative to the camera with a small margin.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;
import com.galvevo.extragore.particle.render.parts.BloodLavaRendering;

import java.util.Arrays;

/**
 * Reusable per-particle frustum bounds for blood particles.
 */
public final class BloodRenderBounds {
    /**
     * Per-slot cache of surface bounds: the particle id, geometry revision and mode (0 empty, 1
     * patch geometry, 2 liquid geometry) that the six doubles at bounds[i * 6] were built from,
     * and whether they formed a finite, non-empty box.
     */
    private final long[] identities;
    private final long[] revisions;
    private final byte[] modes;
    private final boolean[] valid;
    private final double[] bounds;
    /**
     * Simulation and reset generation the cache was filled for; a change of either empties every
     * slot in visible.
     */
    private ParticleBlood owner;
    private long resetGeneration;
    /**
     * Running box that begin, box and point build for the current particle; finite drops to false
     * once any input was non-finite or inverted, which makes visible answer true.
     */
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;
    private boolean finite;

    public BloodRenderBounds(int capacity) {
        // Capacity bounds the particle slot index; bounds holds six doubles per slot, so 66561
        // slots take 399366 doubles.
        if (capacity < 1 || capacity > 66561) throw new IllegalArgumentException("Invalid render bounds capacity");
        identities = new long[capacity];
        revisions = new long[capacity];
        modes = new byte[capacity];
        valid = new boolean[capacity];
        bounds = new double[capacity * 6];
    }

    public void clear() {
        // Zeroing modes makes every slot miss in surface, which only stores modes 1 and 2;
        // dropping owner forces the same reset on the next visible call.
        owner = null;
        Arrays.fill(modes, (byte) 0);
    }

    public boolean visible(BloodFrustum frustum, ParticleBlood simulation, int i, double cameraX, double cameraY,
                           double cameraZ, float partialTicks, BloodLavaRendering heat) {
        // Any null, out-of-range or non-finite input answers visible, so a particle is culled only
        // against a box that was fully computed.
        if (frustum == null || simulation == null || i < 0 || i >= simulation.size() || i >= modes.length
                || !Double.isFinite(cameraX) || !Double.isFinite(cameraY) || !Double.isFinite(cameraZ)
                || !Float.isFinite(partialTicks)) return true;
        // Clamped so interpolation stays between the previous and current positions and never
        // extrapolates.
        partialTicks = Math.max(0.0F, Math.min(1.0F, partialTicks));
        double anchorX = simulation.x(i), anchorY = simulation.y(i), anchorZ = simulation.z(i);
        // Settled, ceiling and fluid-surface particles are drawn at their current position, so
        // only moving ones are interpolated between ticks.
        boolean settledVisual = simulation.settled(i) || simulation.ceiling(i) || simulation.fluidSurface(i);
        if (!settledVisual) {
            anchorX = interpolate(simulation.previousX(i), anchorX, partialTicks);
            anchorY = interpolate(simulation.previousY(i), anchorY, partialTicks);
            anchorZ = interpolate(simulation.previousZ(i), anchorZ, partialTicks);
        }
        double relativeX = anchorX - cameraX, relativeY = anchorY - cameraY, relativeZ = anchorZ - cameraZ;
        // A zero-size box at the anchor: if the point itself is inside the frustum, no geometry is
        // needed.
        if (frustum.intersects(relativeX, relativeY, relativeZ, relativeX, relativeY, relativeZ)) return true;
        // The cache belongs to one simulation and reset generation; slot indices are reused after
        // a reset, so stale entries must not survive it.
        if (owner != simulation || resetGeneration != simulation.resetGeneration()) {
            Arrays.fill(modes, (byte) 0);
            owner = simulation;
            resetGeneration = simulation.resetGeneration();
        }
        // begin must run before surface, which may rebuild bounds into the running box.
        begin();
        // Settled and fluid-surface particles need cached surface bounds, and when those are
        // unusable the else branch answers visible; other particles skip surface and are boxed
        // below.
        if (!(simulation.settled(i) || simulation.fluidSurface(i)) || surface(simulation, i)) {
            // A ceiling particle's hanging tail reaches down by tailLength from just above
            // surfaceY; it is unioned with any surface bounds already loaded.
            if (simulation.ceiling(i)) {
                double tailLength = simulation.ceilingTailLength(i), halfWidth = simulation.ceilingTailHalfWidth(i);
                double top = simulation.surfaceY(i) + 0.00015D;
                if (!Double.isFinite(tailLength) || !Double.isFinite(halfWidth) || !Double.isFinite(top)) return true;
                if (tailLength > 1.0e-6D && halfWidth > 0.0D) {
                    box(simulation.x(i) - halfWidth, top - tailLength, simulation.z(i) - halfWidth,
                            simulation.x(i) + halfWidth, top, simulation.z(i) + halfWidth);
                }
            } else if (!simulation.settled(i) && !simulation.fluidSurface(i)) {
                // A falling strand is boxed around its interpolated anchor: down by at least twice
                // the blob half size, up by its length, and sideways by the wider of tail and
                // blob; the 0.00012 floors keep the box from collapsing flat.
                double fallingLength = simulation.ceilingFallingLength(i);
                if (!Double.isFinite(fallingLength)) return true;
                if (fallingLength > 1.0e-6D) {
                    double tail = simulation.ceilingFallingHalfWidth(i), blob = simulation.ceilingFallingBlobHalfSize(i);
                    if (!Double.isFinite(tail) || !Double.isFinite(blob)) return true;
                    double half = Math.max(0.0D, Math.max(tail, blob));
                    box(anchorX - half, anchorY - Math.max(0.00012D, 2.0D * Math.max(0.0D, blob)), anchorZ - half,
                            anchorX + half, anchorY + Math.max(0.00012D, fallingLength), anchorZ + half);
                } else {
                    // Airborne billboards need the heat renderer's air scale, so without it the
                    // particle is drawn. The radius doubles the sum of both billboard half
                    // extents: sx 0.05 and sy 0.03 give 0.16.
                    if (heat == null) return true;
                    float extent = simulation.halfSize(i) * heat.airScale()
                            * simulation.blockUpdateDropScale(i, partialTicks);
                    float sx = extent * simulation.billboardScaleX(i, partialTicks);
                    float sy = extent * simulation.billboardScaleY(i, partialTicks);
                    double radius = 2.0D * (Math.abs((double) sx) + Math.abs((double) sy));
                    double top = anchorY + radius;
                    double splashFloor = simulation.billboardFloorY(i);
                    // A known splash floor raises the top to cover the splash: floor 64.0 and
                    // radius 0.16 give a top of at least 64.321.
                    if (Double.isFinite(splashFloor)) {
                        top = Math.max(top, splashFloor + 2.0D * radius + 0.001D);
                    }
                    box(anchorX - radius, anchorY - radius, anchorZ - radius,
                            anchorX + radius, top, anchorZ + radius);
                }
            }
        } else {
            return true;
        }
        // An empty box (nothing was added, e.g. a ceiling particle with no tail) or any bad point
        // keeps the particle visible.
        if (!finite || minX > maxX || minY > maxY || minZ > maxZ) return true;
        double minRelX = minX - cameraX, minRelY = minY - cameraY, minRelZ = minZ - cameraZ;
        double maxRelX = maxX - cameraX, maxRelY = maxY - cameraY, maxRelZ = maxZ - cameraZ;
        double scale = Math.max(Math.max(Math.abs(minRelX), Math.abs(maxRelX)),
                Math.max(Math.max(Math.abs(minRelY), Math.abs(maxRelY)),
                        Math.max(Math.abs(minRelZ), Math.abs(maxRelZ))));
        // The margin grows with distance to absorb float rounding in the frustum test: at a
        // farthest coordinate of 1000 the float ulp is 2^-14, so the margin is about 0.005 +
        // 0.00098 = 0.00598.
        double conservativeMargin = 0.005D + 16.0F * Math.ulp((float) scale);
        if (!Double.isFinite(conservativeMargin)) return true;
        return frustum.intersects(
                minRelX - conservativeMargin, minRelY - conservativeMargin, minRelZ - conservativeMargin,
                maxRelX + conservativeMargin, maxRelY + conservativeMargin, maxRelZ + conservativeMargin);
    }

    /**
     * Loads this slot's surface bounds into the running box, rebuilding them only when mode,
     * particle id or revision differ from the cached ones. Liquid surfaces key on the
     * simulation-wide revision, patch surfaces on their own per-particle geometry revision.
     * Returns false when the stored box is non-finite or empty, or the liquid offset is not
     * finite.
     */
    private boolean surface(ParticleBlood simulation, int i) {
        boolean liquid = simulation.fluidSurface(i);
        byte mode = (byte) (liquid ? 2 : 1);
        long identity = simulation.particleId(i);
        long revision = liquid ? simulation.revision() : simulation.surfaceGeometry().revision(i);
        int base = i * 6;
        if (modes[i] != mode || identities[i] != identity || revisions[i] != revision) {
            // The rebuild accumulates into the running box that visible has just reset with begin.
            if (liquid) liquid(simulation.liquidGeometry(), i);
            else patches(simulation.surfaceGeometry(), i);
            valid[i] = finite && minX <= maxX && minY <= maxY && minZ <= maxZ;
            bounds[base] = minX;
            bounds[base + 1] = minY;
            bounds[base + 2] = minZ;
            bounds[base + 3] = maxX;
            bounds[base + 4] = maxY;
            bounds[base + 5] = maxZ;
            modes[i] = mode;
            identities[i] = identity;
            revisions[i] = revision;
        }
        if (!valid[i]) return false;
        // Cached bounds replace the running box; finite is still true here because an invalid
        // rebuild already returned false.
        minX = bounds[base];
        minY = bounds[base + 1];
        minZ = bounds[base + 2];
        maxX = bounds[base + 3];
        maxY = bounds[base + 4];
        maxZ = bounds[base + 5];
        if (liquid) {
            // Liquid bounds are padded up and down by the rendered offset plus 0.00035, applied
            // after caching because the offset is read fresh on each call.
            double offset = Math.abs(simulation.surfaceOffset(i)) + 0.00035D;
            if (!Double.isFinite(offset)) return false;
            minY -= offset;
            maxY += offset;
        }
        return true;
    }

    /**
     * Model triangles contribute their three vertices; other patches are flat rectangles on one
     * plane, placed on world axes by kind. An unknown kind marks the box non-finite, so the slot
     * is cached as invalid.
     */
    private void patches(BloodGeometry geometry, int i) {
        for (int patch = 0; patch < geometry.count(i); patch++) {
            byte faceKind = geometry.kind(i, patch);
            if (BloodGeometry.isModelTriangle(faceKind)) {
                for (int vertex = 0; vertex < 3; vertex++) {
                    point(geometry.triangleCoordinate(i, patch, vertex, 0),
                            geometry.triangleCoordinate(i, patch, vertex, 1),
                            geometry.triangleCoordinate(i, patch, vertex, 2));
                }
                continue;
            }
            double plane = geometry.plane(i, patch);
            double minT = geometry.minT(i, patch), maxT = geometry.maxT(i, patch);
            double minS = geometry.minS(i, patch), maxS = geometry.maxS(i, patch);
            // The kind decides which axis the patch plane lies on: Y, X or Z.
            if (faceKind == 0 || faceKind == 7) {
                box(minT, plane, minS, maxT, plane, maxS);
            } else if (faceKind == 1 || faceKind == 8 || faceKind == 3 || faceKind == 4) {
                box(plane, minS, minT, plane, maxS, maxT);
            } else if (faceKind == 2 || faceKind == 9 || faceKind == 5 || faceKind == 6) {
                box(minT, minS, plane, maxT, maxS, plane);
            } else {
                finite = false;
            }
        }
    }

    /**
     * Each liquid patch spans its X/Z rectangle and, vertically, from the lowest to the highest of
     * its four corner heights.
     */
    private void liquid(BloodGeometryLiquid geometry, int i) {
        for (int patch = 0; patch < geometry.count(i); patch++) {
            double y0 = Math.min(Math.min(geometry.h00(i, patch), geometry.h01(i, patch)),
                    Math.min(geometry.h10(i, patch), geometry.h11(i, patch)));
            double y1 = Math.max(Math.max(geometry.h00(i, patch), geometry.h01(i, patch)),
                    Math.max(geometry.h10(i, patch), geometry.h11(i, patch)));
            box(geometry.minX(i, patch), y0, geometry.minZ(i, patch), geometry.maxX(i, patch), y1, geometry.maxZ(i, patch));
        }
    }

    /**
     * Starts an empty box (min above max) so the first point sets every bound, and rearms the
     * finiteness flag.
     */
    private void begin() {
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
        finite = true;
    }

    /**
     * An inverted box is treated as bad data rather than swapped; otherwise its two corners are
     * enough to grow the axis-aligned bounds.
     */
    private void box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) {
            finite = false;
            return;
        }
        point(x0, y0, z0);
        point(x1, y1, z1);
    }

    private void point(double x, double y, double z) {
        // A non-finite coordinate invalidates the whole box instead of being skipped.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            finite = false;
            return;
        }
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
    }

    /**
     * Linear blend from the previous tick to the current one: partialTicks 0.25 between 10 and 14
     * gives 11.
     */
    private static double interpolate(double previous, double current, float partialTicks) {
        return previous + (current - previous) * partialTicks;
    }
}
