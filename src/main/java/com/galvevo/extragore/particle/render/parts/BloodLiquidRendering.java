/*
 * Turns one source's blood footprint, a square of half size `half` rotated by an angle about a
 * centre in X/Z, into clipped polygons per geometry patch. `prepare` fixes the centre, half size
 * and rotation for a frame, interpolating between ticks only when the geometry covers both
 * positions, and `padding` may then widen the square by a ring. `parts`, `tiles` and both `clip`
 * methods read that state and pass the square to one shared `BloodSurfaceRendering`, whose last
 * result `x`, `z`, `u` and `v` read back. So `prepare` must come first, and each clip overwrites
 * the previous polygon.
 */
package com.galvevo.extragore.particle.render.parts;

import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;

/** Interpolates and clips a liquid source footprint at render resolution. */
public final class BloodLiquidRendering {
    /**
     * Edge length of the square tiles that a padded footprint is split into, in patch-bound units;
     * tile indices come from floor and ceil of coordinates divided by it.
     */
    private static final int ATTACHMENT_TILE = 4;
    private final BloodSurfaceRendering polygon = new BloodSurfaceRendering();
    private double centerX;
    private double centerZ;
    private double half;
    private double padding;
    /**
     * `cosine`, `sine` and `boundsScale` start as the unrotated case and keep the last successful
     * prepare's values, because an early false return does not touch them.
     */
    private double cosine = 1.0D;
    private double sine;
    /**
     * Half extent of the axis-aligned box around the rotated square per unit of half size, |cos| +
     * |sin|: 1 at zero rotation and about 1.414 at 45 degrees, so a half of 2 needs a box of half
     * 2.83.
     */
    private double boundsScale = 1.0D;

    public boolean prepare(BloodGeometryLiquid geometry, int source,
            double oldX, double oldZ, double oldHalf,
            double newX, double newZ, double newHalf, boolean previousSurface,
            float partialTick) {
        // Zero rotation gives cosine 1, sine 0 and a `boundsScale` of 1, so the covered box equals
        // the footprint.
        return prepare(geometry, source, oldX, oldZ, oldHalf, newX, newZ, newHalf,
                previousSurface, partialTick, 0.0F);
    }

    /** Rotates the footprint and interpolates between ticks when the geometry covers both positions. */
    public boolean prepare(BloodGeometryLiquid geometry, int source,
            double oldX, double oldZ, double oldHalf,
            double newX, double newZ, double newHalf, boolean previousSurface,
            float partialTick, float rotation) {
        // Cleared on every call, so the ring from the previous frame must be requested again
        // through `padding`.
        padding = 0.0D;
        // Bad current values return false here, leaving centre and half from the previous call.
        if (newHalf <= 0.0D || !Double.isFinite(newHalf)
                || !Double.isFinite(newX) || !Double.isFinite(newZ)
                || !Float.isFinite(rotation)) {
            return false;
        }
        cosine = Math.cos(rotation);
        sine = Math.sin(rotation);
        boundsScale = Math.abs(cosine) + Math.abs(sine);
        double oldRasterHalf = oldHalf * boundsScale;
        double newRasterHalf = newHalf * boundsScale;
        // The tick is clamped to [0, 1], and a NaN or infinite tick falls back to 1, the new
        // position.
        double t = Float.isFinite(partialTick)
                ? Math.max(0.0F, Math.min(1.0F, partialTick))
                : 1.0D;
        // Interpolation needs a previous surface, a usable old position, and geometry covering the
        // box that holds both the old and new rotated squares; otherwise the footprint snaps to
        // the new values.
        boolean interpolate = previousSurface
                && oldHalf > 0.0D
                && Double.isFinite(oldHalf)
                && Double.isFinite(oldX)
                && Double.isFinite(oldZ)
                && geometry.covers(source,
                        Math.min(oldX - oldRasterHalf, newX - newRasterHalf),
                        Math.max(oldX + oldRasterHalf, newX + newRasterHalf),
                        Math.min(oldZ - oldRasterHalf, newZ - newRasterHalf),
                        Math.max(oldZ + oldRasterHalf, newZ + newRasterHalf));
        centerX = interpolate ? oldX + (newX - oldX) * t : newX;
        centerZ = interpolate ? oldZ + (newZ - oldZ) * t : newZ;
        half = interpolate ? oldHalf + (newHalf - oldHalf) * t : newHalf;
        // Only reports whether `geometry.count(source)` is non-zero; centre and half are already
        // updated even when this is false.
        return geometry.count(source) != 0;
    }

    /** Enlarges the footprint by a uniform ring if the geometry still covers the enlarged bounds. */
    public boolean padding(BloodGeometryLiquid geometry, int source, float ring) {
        padding = 0.0D;
        if (ring <= 0.0F || !Float.isFinite(ring)) {
            return false;
        }
        // The ring widens the unrotated half before scaling: half 2 and ring 0.5 at 45 degrees
        // checks a box of half about 3.54.
        double enlargedHalf = (half + ring) * boundsScale;
        if (!Double.isFinite(enlargedHalf)
                || !geometry.covers(source,
                centerX - enlargedHalf, centerX + enlargedHalf,
                centerZ - enlargedHalf, centerZ + enlargedHalf)) {
            return false;
        }
        padding = ring;
        return true;
    }

    public int parts(BloodGeometryLiquid geometry, int source, int patch) {
        // Two parts when the patch is not flat and h00 + h11 differs from h01 + h10 by more than
        // 1e-6, so no single plane fits the corner heights; corners 0, 0, 0 and 1 give a twist of
        // 1.
        return !geometry.flat(source, patch) && Math.abs(geometry.h00(source, patch)
                + geometry.h11(source, patch) - geometry.h01(source, patch)
                - geometry.h10(source, patch)) > 1.0E-6D ? 2 : 1;
    }

    public int clip(BloodGeometryLiquid geometry, int source, int patch, int part) {
        // `part` selects a diagonal half only for two-part patches, and -1 clips to the patch
        // bounds alone. The padded half is passed unscaled because `clipFootprint` rotates the
        // corners itself.
        return polygon.clipFootprint(centerX, centerZ, half + padding, cosine, sine,
                geometry.minX(source, patch), geometry.maxX(source, patch),
                geometry.minZ(source, patch), geometry.maxZ(source, patch),
                geometry.diagonalOffset(source, patch),
                parts(geometry, source, patch) == 2 ? part : -1,
                geometry.alternateDiagonal(source, patch));
    }

    /** Counts the attachment tiles the padded footprint overlaps; one without padding, zero when empty. */
    public int tiles(BloodGeometryLiquid geometry, int source, int patch) {
        // The negated test also treats a NaN padding as unpadded, with a single tile standing for
        // the whole patch.
        if (!(padding > 0.0D)) {
            return 1;
        }
        double reach = (half + padding) * boundsScale;
        double minimumX = Math.max(centerX - reach, geometry.minX(source, patch));
        double maximumX = Math.min(centerX + reach, geometry.maxX(source, patch));
        double minimumZ = Math.max(centerZ - reach, geometry.minZ(source, patch));
        double maximumZ = Math.min(centerZ + reach, geometry.maxZ(source, patch));
        // No overlap with the patch means zero tiles, unlike the unpadded case.
        if (!(maximumX > minimumX && maximumZ > minimumZ)) {
            return 0;
        }
        // X from 3 to 9 spans columns floor(0.75) = 0 to ceil(2.25) = 3, three columns; a bound
        // exactly on a multiple of 4 adds no extra column.
        int firstX = (int) Math.floor(minimumX / ATTACHMENT_TILE);
        int lastX = (int) Math.ceil(maximumX / ATTACHMENT_TILE);
        int firstZ = (int) Math.floor(minimumZ / ATTACHMENT_TILE);
        int lastZ = (int) Math.ceil(maximumZ / ATTACHMENT_TILE);
        return (lastX - firstX) * (lastZ - firstZ);
    }

    /** Clips the footprint to one tile in X-then-Z order; without padding only tile zero exists. */
    public int clip(BloodGeometryLiquid geometry, int source, int patch,
            int part, int tile) {
        if (!(padding > 0.0D)) {
            return tile == 0 ? clip(geometry, source, patch, part) : 0;
        }
        // Repeats the bounds from `tiles`, so an out-of-range index, including any index when the
        // overlap is empty, returns before `columns` is used.
        int tiles = tiles(geometry, source, patch);
        if (tile < 0 || tile >= tiles) {
            return 0;
        }
        double reach = (half + padding) * boundsScale;
        double minimumX = Math.max(centerX - reach, geometry.minX(source, patch));
        double maximumX = Math.min(centerX + reach, geometry.maxX(source, patch));
        double minimumZ = Math.max(centerZ - reach, geometry.minZ(source, patch));
        int firstX = (int) Math.floor(minimumX / ATTACHMENT_TILE);
        int firstZ = (int) Math.floor(minimumZ / ATTACHMENT_TILE);
        int columns = (int) Math.ceil(maximumX / ATTACHMENT_TILE) - firstX;
        // Tiles run X first: with three columns, tile 4 is column 1 of row 1.
        int x = firstX + tile % columns;
        int z = firstZ + tile / columns;
        double tileMinimumX = x * (double) ATTACHMENT_TILE;
        double tileMinimumZ = z * (double) ATTACHMENT_TILE;
        return polygon.clipFootprint(centerX, centerZ, half + padding, cosine, sine,
                Math.max(tileMinimumX, geometry.minX(source, patch)),
                Math.min(tileMinimumX + ATTACHMENT_TILE, geometry.maxX(source, patch)),
                Math.max(tileMinimumZ, geometry.minZ(source, patch)),
                Math.min(tileMinimumZ + ATTACHMENT_TILE, geometry.maxZ(source, patch)),
                geometry.diagonalOffset(source, patch),
                parts(geometry, source, patch) == 2 ? part : -1,
                geometry.alternateDiagonal(source, patch));
    }

    public double centerX() { return centerX; }
    public double centerZ() { return centerZ; }
    public double halfSize() { return half; }
    public double x(int index) { return polygon.x(index); }
    public double z(int index) { return polygon.z(index); }
    /**
     * `u` and `v` project a vertex onto the square's own axes and divide by the full width 2 *
     * half, so the unpadded square spans 0 to 1; padded vertices fall outside that range.
     */
    public double u(int index) {
        return 0.5D + ((x(index) - centerX) * cosine + (z(index) - centerZ) * sine)
                / (2.0D * half);
    }
    public double v(int index) {
        return 0.5D + ((z(index) - centerZ) * cosine - (x(index) - centerX) * sine)
                / (2.0D * half);
    }
}
