package com.galvevo.extragore.particle.motion;

import com.galvevo.extragore.particle.geometry.BloodGeometry;

/** Collision and surface queries for blood particles. */
public interface BloodCollision {
    /**
     * Mutable result holder that is reused between calls. Any new field must also be handled in
     * clear, set and copyFrom.
     */
    final class Hit {
        public boolean hit, settleable, hot, wall, wallDripAllowed;
        public boolean ceiling, ceilingAttachAllowed, ceilingDripAllowed;
        public double x, y, z, normalX, normalY, normalZ;
        public long surfaceKey;
        public long modelPlane;
        public double minX, maxX, minY, maxY, minZ, maxZ;
        /**
         * Resets only the flags, the vertical range and modelPlane. Position, normal, surfaceKey
         * and the horizontal bounds keep their previous values.
         */
        public Hit clear() {
            hit = settleable = hot = wall = wallDripAllowed =
                    ceilingDripAllowed = ceilingAttachAllowed = ceiling = false;
            minY = maxY = 0.0;
            modelPlane = 0L;
            return this;
        }
        /**
         * Every flag is reset here, so the wall and ceiling setters must apply their own flags
         * after calling set.
         */
        public Hit set(double hitX, double hitY, double hitZ,
                       double nx, double ny, double nz, boolean canSettle,
                       long key, double minimumX, double maximumX, double minimumZ, double maximumZ) {
            hit = true;
            x = hitX;
            y = hitY;
            z = hitZ;
            normalX = nx;
            normalY = ny;
            normalZ = nz;
            settleable = canSettle;
            hot = wall = wallDripAllowed = ceilingDripAllowed = ceilingAttachAllowed = ceiling = false;
            // The vertical range collapses to the hit height. setWall widens it afterwards.
            minY = maxY = hitY;
            surfaceKey = key;
            modelPlane = 0L;
            minX = minimumX;
            maxX = maximumX;
            minZ = minimumZ;
            maxZ = maximumZ;
            return this;
        }

        /**
         * Copies every field, including those clear leaves untouched.
         */
        public Hit copyFrom(Hit source) {
            hit = source.hit;
            settleable = source.settleable;
            hot = source.hot;
            wall = source.wall;
            wallDripAllowed = source.wallDripAllowed;
            ceiling = source.ceiling;
            ceilingAttachAllowed = source.ceilingAttachAllowed;
            ceilingDripAllowed = source.ceilingDripAllowed;
            x = source.x;
            y = source.y;
            z = source.z;
            normalX = source.normalX;
            normalY = source.normalY;
            normalZ = source.normalZ;
            surfaceKey = source.surfaceKey;
            modelPlane = source.modelPlane;
            minX = source.minX;
            maxX = source.maxX;
            minY = source.minY;
            maxY = source.maxY;
            minZ = source.minZ;
            maxZ = source.maxZ;
            return this;
        }
        /**
         * The normal points straight down and the hit is never settleable.
         */
        public Hit setCeiling(double hitX, double hitY, double hitZ, long key,
                              double minimumX, double maximumX, double minimumZ, double maximumZ) {
            set(hitX, hitY, hitZ, 0.0, -1.0, 0.0, false, key, minimumX, maximumX, minimumZ, maximumZ);
            ceilingDripAllowed = true;
            ceilingAttachAllowed = true;
            ceiling = true;
            return this;
        }

        /**
         * The normal is horizontal, with Y forced to 0, and the hit is not settleable.
         */
        public Hit setWall(double hitX, double hitY, double hitZ, double nx, double nz, long key,
                           double minimumX, double maximumX, double minimumY, double maximumY,
                           double minimumZ, double maximumZ) {
            set(hitX, hitY, hitZ, nx, 0.0, nz, false, key, minimumX, maximumX, minimumZ, maximumZ);
            wall = true;
            wallDripAllowed = true;
            // Must come after set, which overwrites minY and maxY with hitY.
            minY = minimumY;
            maxY = maximumY;
            return this;
        }

    }

    /**
     * Mutable fluid query result, reused like Hit. New fields belong in both clear and copyFrom.
     */
    final class Fluid {
        public static final byte NONE = 0, WATER = 1, LAVA = 2;

        public byte type;
        public int identity;
        public long key;
        public double bottomY, surfaceY;
        public double minX, maxX, minZ, maxZ;
        public double h00, h01, h11, h10;
        public double flowX, flowY, flowZ;
        public boolean exposed, alternateDiagonal;
        public double hitX, hitY, hitZ, fraction;

        public Fluid clear() {
            type = NONE;
            identity = 0;
            key = 0L;
            bottomY = surfaceY = 0.0;
            minX = maxX = minZ = maxZ = 0.0;
            h00 = h01 = h11 = h10 = 0.0;
            flowX = flowY = flowZ = 0.0;
            exposed = alternateDiagonal = false;
            hitX = hitY = hitZ = 0.0;
            // A cleared result reports fraction 1.0, not 0. This is also what the default
            // traceFluid leaves behind.
            fraction = 1.0;
            return this;
        }

        public Fluid copyFrom(Fluid source) {
            type = source.type;
            identity = source.identity;
            key = source.key;
            bottomY = source.bottomY;
            surfaceY = source.surfaceY;
            minX = source.minX;
            maxX = source.maxX;
            minZ = source.minZ;
            maxZ = source.maxZ;
            h00 = source.h00;
            h01 = source.h01;
            h11 = source.h11;
            h10 = source.h10;
            flowX = source.flowX;
            flowY = source.flowY;
            flowZ = source.flowZ;
            exposed = source.exposed;
            alternateDiagonal = source.alternateDiagonal;
            hitX = source.hitX;
            hitY = source.hitY;
            hitZ = source.hitZ;
            fraction = source.fraction;
            return this;
        }
    }
    void trace(double x0, double y0, double z0, double x1, double y1, double z1, Hit out);

    /** Returns whether a face returned by {@link #trace} still exists. */
    boolean isSurfacePresent(long surfaceKey);

    /** Begins collecting surface dependencies; {@code previous} is the last snapshot, reused when this lookup owns it. */
    default void beginSurfaceDependencies(Object previous) { }

    /** Ends the current dependency scope and returns the collected dependencies. */
    default Object endSurfaceDependencies() { return null; }

    /** Whether every collected dependency is still unchanged. */
    default boolean surfaceDependenciesUnchanged(Object dependencies) { return false; }

    /** State token for a surface, or zero. */
    default int surfaceStateToken(long surfaceKey) { return 0; }

    /** Whether the state token changed only by an animation-dependent render input. */
    default boolean surfaceAnimationOnlyChanged(int capturedToken, int currentToken) { return false; }

    /** Whether this surface was removed. */
    default boolean surfaceRemoved(long surfaceKey) { return false; }

    /** Whether the surface is still present at the given point. */
    default boolean isSurfacePresent(long surfaceKey, double x, double y, double z) {
        // The default ignores the point and answers for the whole surface.
        return isSurfacePresent(surfaceKey);
    }

    /** Whether a clipped wall on this surface may be kept. */
    default boolean canRetainClippedWall(long surfaceKey) { return false; }

    /** Rebuilds a model surface face into {@code out}. */
    default boolean prepareModelSurface(long surfaceKey, int direction,
                                        double x, double y, double z, double halfSize,
                                        double minimumLocalY, double maximumLocalY,
                                        double rotation, double offset, boolean edges,
                                        BloodGeometry out, int target) { return false; }

    /** Rebuilds a ground surface; defaults to the top face of the model surface. */
    default boolean prepareGroundSurface(long surfaceKey,
                                         double x, double y, double z, double halfSize,
                                         double rotation, double offset, boolean edges,
                                         boolean sourceStamp, BloodGeometry out, int target) {
        // Spans one halfSize above and below y. For example, y = 64 and halfSize = 0.5 give local
        // Y from 63.5 to 64.5. sourceStamp is unused here.
        return prepareModelSurface(surfaceKey, 1,
                x, y, z, halfSize, y - halfSize, y + halfSize,
                rotation, offset, edges, out, target);
    }

    /** Rebuilds a model wall; returns 0 if unavailable, 2 if it produced nothing, otherwise 1. */
    default int prepareModelWall(long surfaceKey, int face,
                                 double x, double y, double z, double halfSize,
                                 double minimumLocalY, double maximumLocalY,
                                 double offset, BloodGeometry out, int target) {
        // Walls are rebuilt with rotation 0 and edges off.
        if (!prepareModelSurface(surfaceKey, face, x, y, z, halfSize,
                minimumLocalY, maximumLocalY, 0.0, offset, false, out, target)) return 0;
        return out.count(target) == 0 ? 2 : 1;
    }

    /** Rebuilds a model wall, optionally allowing hanging placement. */
    default int prepareModelWall(long surfaceKey, int face,
                                 double x, double y, double z, double halfSize,
                                 double minimumLocalY, double maximumLocalY,
                                 double offset, boolean hanging, BloodGeometry out, int target) {
        // By default both branches give the same result. Only the hanging path goes through the
        // shorter overload, so overriding that overload changes hanging walls alone.
        if (hanging) return prepareModelWall(surfaceKey, face, x, y, z, halfSize,
                minimumLocalY, maximumLocalY, offset, out, target);
        if (!prepareModelSurface(surfaceKey, face, x, y, z, halfSize,
                minimumLocalY, maximumLocalY, 0.0, offset, false, out, target)) return 0;
        return out.count(target) == 0 ? 2 : 1;
    }

    /** Samples the ceiling at a point; defaults to the column sample. */
    default void sampleCeiling(long surfaceKey, double x, double y, double z, Hit out) {
        // The default drops y and samples the whole column.
        sampleCeiling(surfaceKey, x, z, out);
    }

    /**
     * The default clears out, so hit stays false and callers see no wall.
     */
    default void sampleWall(long surfaceKey, double normalX, double normalZ,
                            double wallX, double wallY, double wallZ, Hit out) { out.clear(); }

    /** Samples the ground contact under a surface. */
    default void sampleGround(long surfaceKey, double x, double z, Hit out) { out.clear(); }

    /**
     * The default clears out, so no ceiling is found unless overridden.
     */
    default void sampleCeiling(long surfaceKey, double x, double z, Hit out) { out.clear(); }

    /**
     * The default treats wall support the same as the wall sample.
     */
    default void sampleWallSupport(long surfaceKey, double normalX, double normalZ,
                                   double wallX, double wallY, double wallZ, Hit out) {
        sampleWall(surfaceKey, normalX, normalZ, wallX, wallY, wallZ, out);
    }

    default boolean wallEdgeOpen(long surfaceKey, double normalX, double normalZ) { return false; }

    /** Whether a hanging exit below {@code bottomY} is clear. */
    default boolean wallHangingClear(long surfaceKey, double normalX, double normalZ,
                                     double bottomY) { return Double.isFinite(bottomY); }

    /** Extends a sampled wall towards the wanted bottom and top. */
    default void extendWall(Hit hit, double wantedBottomY, double wantedTopY) { }

    /**
     * The default means no surface is ever hot.
     */
    default boolean isHotBlock(long surfaceKey) { return false; }

    /** Gap to a hot block below (x, feetY, z) up to {@code maxGap}, or NaN if none. */
    default double hotGapBelow(double x, double feetY, double z, double maxGap) { return Double.NaN; }

    int lightAt(double x, double y, double z);

    /** Light for a model surface. */
    default int surfaceLightAt(long surfaceKey, int face, double x, double y, double z) {
        // The default ignores the surface and face and samples the point directly.
        return lightAt(x, y, z);
    }

    /** Light for a point already known to belong to a rebuilt mesh surface. */
    default int reachedSurfaceLightAt(int face, double x, double y, double z,
                                      double normalX, double normalY, double normalZ) {
        // Offsets 0.001 along the normal so a point lying exactly on the surface is sampled on the
        // side the normal faces. For example, y = 64.0 with normal (0, 1, 0) samples at 64.001.
        return lightAt(x + normalX * 0.001, y + normalY * 0.001, z + normalZ * 0.001);
    }


    /** Shade factor for a surface normal. */
    default float surfaceShadeAt(double nx, double ny, double nz) { return 1.0F; }

    /** Whether this world's packed light represents block columns rather than arbitrary continuous points. */
    default boolean surfaceLightUsesBlockCells() { return false; }

    /**
     * The default reports no fluid, with type NONE.
     */
    default void fluidAt(double x, double y, double z, Fluid out) { out.clear(); }
    default void traceFluid(double x0, double y0, double z0,
                            double x1, double y1, double z1, Fluid out) { out.clear(); }
    /**
     * The default treats only equal identities as the same fluid.
     */
    default boolean sameFluid(int identityA, int identityB) { return identityA == identityB; }
}
