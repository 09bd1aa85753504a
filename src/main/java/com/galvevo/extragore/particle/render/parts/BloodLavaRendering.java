/*
 * Cuts a blood footprint out of the sloped surface of a liquid cell so it can be drawn lying on
 * lava; the footprint is a square rotated about its center. The class also carries the scale used
 * for airborne billboards. Callers first pass the footprint to prepare. Then, for each part index
 * below parts, they call triangles, and for each triangle index below that count they call clip
 * and read the clipped vertices through x, y, z, u and v. The planar part and the footprint clip
 * each have their own BloodSurfaceRendering engine, so neither overwrites the other, and the
 * part's corners with their lava heights wait in the partX/Y/Z arrays between calls.
 */
package com.galvevo.extragore.particle.render.parts;

import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;

/**
 * Heat render state for one frame: the scale of airborne billboards and the footprint of blood
 * lying on lava, clipped to the sloped triangles of each liquid cell.
 */
public final class BloodLavaRendering {
    /**
     * Holds the part of a patch on one side of its diagonal; the footprint is clipped into the
     * second engine, so both results stay readable.
     */
    private final BloodSurfaceRendering part = new BloodSurfaceRendering();
    private final BloodSurfaceRendering footprint = new BloodSurfaceRendering();
    /**
     * Corners of the current part in fan order, starting at index 0. Only the first partCount
     * entries are valid.
     */
    private final double[] partX = new double[12];
    private final double[] partY = new double[12];
    private final double[] partZ = new double[12];
    private final float airScale;
    private int partCount;
    private double centerX;
    private double centerZ;
    private double half;
    /**
     * Identity rotation until prepare runs.
     */
    private double cosine = 1.0D;
    private double sine;

    /** @param airScale factor from a particle's half size to the half size of its airborne billboard */
    public BloodLavaRendering(float airScale) {
        this.airScale = airScale;
    }

    public float airScale() {
        return airScale;
    }

    /** Sets the square footprint, rotated by the given angle, that later clips are cut to. */
    public boolean prepare(double centerX, double centerZ, double half, double rotation) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.half = half;
        cosine = Math.cos(rotation);
        sine = Math.sin(rotation);
        // The fields are stored even when false is returned. False means a zero, negative or
        // non-finite size, or a non-finite position or angle. u and v divide by 2 * half, so after
        // a false result their values are not usable.
        return half > 0.0D && Double.isFinite(half) && Double.isFinite(centerX)
                && Double.isFinite(centerZ) && Double.isFinite(rotation);
    }

    /**
     * A sloped cell whose diagonal runs through the patch is drawn as its two planar halves; a
     * flat patch, or one the diagonal misses, is a single plane.
     */
    public int parts(BloodGeometryLiquid geometry, int source, int patch) {
        // The result bounds the index values later passed to triangles: 0 only, or 0 and 1.
        return !geometry.flat(source, patch) && BloodSurfaceRendering.crosses(
                geometry.minX(source, patch), geometry.maxX(source, patch),
                geometry.minZ(source, patch), geometry.maxZ(source, patch),
                geometry.diagonalOffset(source, patch),
                geometry.alternateDiagonal(source, patch)) ? 2 : 1;
    }

    /**
     * Prepares one planar part of a patch, with the lava height at each corner, and returns the
     * number of fan triangles it splits into.
     */
    public int triangles(BloodGeometryLiquid geometry, int source, int patch, int index) {
        double minX = geometry.minX(source, patch), maxX = geometry.maxX(source, patch);
        double minZ = geometry.minZ(source, patch), maxZ = geometry.maxZ(source, patch);
        // Reset first, so a part that yields no corners reports 0 triangles and clip rejects every
        // index.
        partCount = 0;
        if (parts(geometry, source, patch) == 2) {
            // index == 1 selects the other side of the diagonal, so indices 0 and 1 give the two
            // halves.
            int count = part.clip(minX, maxX, minZ, maxZ, geometry.diagonalOffset(source, patch),
                    index == 1, geometry.alternateDiagonal(source, patch));
            for (int vertex = 0; vertex < count; vertex++)
                corner(geometry, source, patch, part.x(vertex), part.z(vertex));
        } else if (index == 0 && minX < maxX && minZ < maxZ) {
            // Corners in the same winding as the clipped halves.
            corner(geometry, source, patch, minX, minZ);
            corner(geometry, source, patch, minX, maxZ);
            corner(geometry, source, patch, maxX, maxZ);
            corner(geometry, source, patch, maxX, minZ);
        }
        // A fan over n corners has n - 2 triangles: a quad gives 2 and a clipped triangle gives 1.
        // A single-plane patch asked for index 1, or one with zero width or depth, has no corners
        // and gives 0.
        return Math.max(0, partCount - 2);
    }

    /**
     * Samples the lava height at this exact point, so the part follows the sloped surface.
     * partCount advances after each write, which keeps the order of the calls as the fan order.
     */
    private void corner(BloodGeometryLiquid geometry, int source, int patch, double x, double z) {
        partX[partCount] = x;
        partY[partCount] = geometry.heightAt(source, patch, x, z);
        partZ[partCount++] = z;
    }

    /** Clips fan triangle 0, n + 1, n + 2 of the prepared part to the footprint and returns its vertex count. */
    public int clip(int triangle) {
        // Triangle t uses corners 0, t + 1 and t + 2, so valid t runs from 0 to partCount - 3. Any
        // other t returns 0 and leaves the previous footprint result untouched.
        if (triangle < 0 || triangle + 2 >= partCount) return 0;
        return footprint.clipTriangleFootprint(centerX, centerZ, half, cosine, sine,
                partX[0], partY[0], partZ[0],
                partX[triangle + 1], partY[triangle + 1], partZ[triangle + 1],
                partX[triangle + 2], partY[triangle + 2], partZ[triangle + 2]);
    }

    /**
     * These read the vertices of the last clip result, and only indices below the count it
     * returned are meaningful.
     */
    public double x(int index) { return footprint.x(index); }
    public double y(int index) { return footprint.y(index); }
    public double z(int index) { return footprint.z(index); }

    /** Footprint texture coordinates: the unrotated square maps to 0..1. */
    public double u(int index) {
        // Rotates the offset from the center back by the footprint angle and divides by the full
        // width. Example: with half 0.5 and no rotation, a vertex at centerX + 0.5 gives 0.5 + 0.5
        // / 1 = 1.
        return 0.5D + ((x(index) - centerX) * cosine + (z(index) - centerZ) * sine) / (2.0D * half);
    }

    public double v(int index) {
        // Applies the same inverse rotation on the other axis. Example: at 90 degrees (cosine 0,
        // sine 1), a vertex at centerX - half gives 0.5 + half / (2 * half) = 1.
        return 0.5D + ((z(index) - centerZ) * cosine - (x(index) - centerX) * sine) / (2.0D * half);
    }
}
