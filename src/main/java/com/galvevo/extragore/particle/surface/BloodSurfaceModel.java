/*
 * Builds the patch of surface that a blood particle lies on and writes it into one BloodGeometry
 * slot. Given an attachment cell, a face and a footprint, it finds the surface plane under the
 * contact point. It then gathers nearby block models whose bounds cross that plane, projects their
 * coplanar triangles into a BloodGeometryProjection, keeps the region connected to the anchor
 * point, and subtracts coplanar triangles facing the other way. Flat-ground and single-top-quad
 * shortcuts bypass the general pass, and wall and ground results can feed hanging and fold
 * preparation. The instance reuses its arrays, plane fields and helpers across calls, so it serves
 * one preparation at a time.
 */
package com.galvevo.extragore.particle.surface;

import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryProjection;
import com.galvevo.extragore.particle.geometry.wall.BloodGeometryWallHang;
import com.galvevo.extragore.particle.geometry.wall.BloodGeometryWallSupport;
import com.galvevo.extragore.particle.model.SurfaceLookup;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class BloodSurfaceModel {
    /**
     * Limits on footprint cells in the tangent plane, on all cells including the one-cell border
     * and the depth span (this also sizes the cell arrays), and on primitives charged to visits in
     * one preparation.
     */
    private static final int MAX_FOOTPRINT_CELLS = 576, MAX_CELLS = 2028, MAX_VISITS = 16384;
    /**
     * Opposite faces differ only in the lowest bit, so face ^ 1 is the opposite face. Faces 0 and
     * 1 have a Y normal, 2 and 3 a Z normal, 4 and 5 an X normal. An even face points toward
     * negative coordinates.
     */
    private static final int DIR_DOWN = 0, DIR_UP = 1, DIR_NORTH = 2, DIR_SOUTH = 3, DIR_WEST = 4, DIR_EAST = 5;
    private static final double EPS = 1.0E-5;
    private final ClientLevel level;
    private final SurfaceLookup lookup;
    private final BloodGeometryProjection projection = new BloodGeometryProjection();
    private final BloodSurfaceFold folds;
    private final BloodFlatGround flatGround;
    private final BloodGroundNeighborhood groundNeighborhood;
    private final BloodGeometryWallHang hanging = new BloodGeometryWallHang();
    private final BloodGeometryWallSupport wallSupport = new BloodGeometryWallSupport();
    /**
     * Handed to hanging.prepare so it can ask this model whether a region is free. The answer
     * reads blocks through the shared position and counts against the same visit budget.
     */
    private final BloodGeometryWallHang.Clearance hangingClearance = this::clearHanging;
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    /**
     * Parallel arrays of the cells kept for the current preparation. Only entries below cells are
     * valid, and prepare nulls only that used prefix.
     */
    private final BloodGeometryModel[] models = new BloodGeometryModel[MAX_CELLS];
    private final int[] cellX = new int[MAX_CELLS], cellY = new int[MAX_CELLS], cellZ = new int[MAX_CELLS];
    /**
     * Scratch buffer for one triangle as three x, y, z vertices. Every triangle() call overwrites
     * it, so each result is used before the next call.
     */
    private final double[] triangle = new double[9];
    /**
     * hangingQueries has its own cap of 8192 cell checks in clearHanging, separate from the visits
     * budget.
     */
    private int cells, visits, hangingQueries;
    /**
     * Set from hanging.prepare and read by prepareWall, which then reports 2.
     */
    private boolean wallFalling;
    private boolean modelGroundEdges = true;
    private boolean containedTopFastPath = true;
    /**
     * Unit surface normal and plane offset, such that nx*x + ny*y + nz*z == plane on the surface.
     * The full-cube branch or anchor sets them, and depth, touches, collect, coplanar and the fold
     * step read them.
     */
    private double nx, ny, nz, plane;

    public BloodSurfaceModel(ClientLevel level, SurfaceLookup lookup) {
        this.level = level;
        this.lookup = lookup;
        this.folds = new BloodSurfaceFold(level, lookup);
        this.flatGround = lookup == null ? null : new BloodFlatGround(lookup);
        this.groundNeighborhood = lookup == null ? null : new BloodGroundNeighborhood(lookup);
    }

    /** Returns {@code true} only when the setting changes. */
    public boolean configureGroundEdges(boolean enabled) {
        if (modelGroundEdges == enabled) {
            return false;
        }
        // prepare ANDs this flag into allowGroundEdges, so turning it off disables fold
        // preparation for every later particle.
        modelGroundEdges = enabled;
        return true;
    }

    public boolean groundEdges() { return modelGroundEdges; }

    /**
     * Unlike prepare, which nulls only the used prefix, this nulls the whole model array and
     * clears the fold, flat-ground, neighborhood and hanging caches.
     */
    public void clear() {
        Arrays.fill(models, null);
        folds.clear();
        if (flatGround != null) flatGround.clear();
        if (groundNeighborhood != null) groundNeighborhood.clear();
        hanging.clear();
        hangingQueries = visits = cells = 0;
        wallFalling = false;
    }

    /**
     * General entry point. Wall surface handling, hanging, the flat-ground path and source
     * stamping are all off.
     */
    public boolean prepare(long attachment, int face, double x, double y, double z, double radius,
            double footMin, double footMax, double rotation, double alignmentOffset, boolean allowGroundEdges,
            BloodGeometry geometry, int index) {
        return prepare(attachment, face, x, y, z, radius, footMin, footMax, rotation, alignmentOffset,
                allowGroundEdges, false, false, false, false, geometry, index);
    }

    /**
     * Ground entry point. The face is fixed to up, the contact range is y minus and plus radius,
     * and the flat-ground path is allowed.
     */
    public boolean prepareGround(long attachment, double x, double y, double z, double radius,
            double rotation, double alignmentOffset, boolean groundEdges, boolean sourceStamp,
            BloodGeometry geometry, int index) {
        return prepare(attachment, DIR_UP, x, y, z, radius, y - radius, y + radius, rotation,
                alignmentOffset, groundEdges, false, false, true, sourceStamp, geometry, index);
    }

    public int prepareWall(long attachment, int face, double x, double y, double z, double radius,
            double minY, double maxY, double visualOffset, BloodGeometry geometry, int index) {
        return prepareWall(attachment, face, x, y, z, radius, minY, maxY, visualOffset, true, geometry, index);
    }

    /**
     * Returns 0 when the private prepare returns false, 2 when the hanging step reported falling
     * or the slot holds no items, and 1 otherwise.
     */
    public int prepareWall(long attachment, int face, double x, double y, double z, double radius,
            double minY, double maxY, double visualOffset, boolean hangingEnabled, BloodGeometry geometry, int index) {
        boolean prepared = prepare(attachment, face, x, y, z, radius, minY, maxY, 0.0D, visualOffset, false,
                true, hangingEnabled, false, false, geometry, index);
        if (!prepared) return 0;
        return wallFalling || geometry.count(index) == 0 ? 2 : 1;
    }

    /**
     * Returns false only when a flat-floor build finds the floor incomplete or the surface is
     * judged contained by full blocks. Every other outcome, including the empty fallbacks, returns
     * true after writing the slot.
     */
    private boolean prepare(long attachment, int face, double x, double y, double z, double radius,
            double contactMin, double contactMax, double rotation, double alignmentOffset,
            boolean allowGroundEdges, boolean wallSurface, boolean hangingEnabled, boolean flatPreparation,
            boolean sourceStamp, BloodGeometry geometry, int index) {
        // Per-call state is reset first, because the early fallbacks below return before anything
        // else touches it.
        folds.resetSupport();
        hanging.reset();
        wallFalling = false;
        hangingQueries = 0;
        Arrays.fill(models, 0, cells, null);
        cells = visits = 0;
        // Non-finite or out-of-range input writes an empty slot at the raw position instead of
        // failing.
        if (face < 0 || face > 5 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(radius) || radius <= 0.0D || !Double.isFinite(rotation)
                || !Double.isFinite(alignmentOffset)) {
            geometry.begin(index, x, y, z);
            return true;
        }

        int sx = BlockPos.m_121983_(attachment), sy = BlockPos.m_122008_(attachment), sz = BlockPos.m_122015_(attachment);
        position.m_122178_(sx, sy, sz);
        BloodGeometryModel source = lookup.getForTick(position);
        // Removes alignmentOffset along the face normal to get the point on the surface. For
        // example, face up with y 65.02 and offset 0.02 gives oy 65.0, while face down adds the
        // offset back.
        double ox = x - (face == DIR_WEST ? -alignmentOffset : face == DIR_EAST ? alignmentOffset : 0.0D);
        double oy = y - (face == DIR_DOWN ? -alignmentOffset : face == DIR_UP ? alignmentOffset : 0.0D);
        double oz = z - (face == DIR_NORTH ? -alignmentOffset : face == DIR_SOUTH ? alignmentOffset : 0.0D);
        if (!source.rawComplete()) {
            geometry.begin(index, x, y, z);
            return true;
        }
        // A full cube gives an axis normal and the plane of that face. For example, face up at sy
        // 64 gives ny 1 and plane 65, and face west at sx 10 gives nx -1 and plane -10.
        if (source.fullCube()) {
            nx = face == DIR_WEST ? -1.0D : face == DIR_EAST ? 1.0D : 0.0D;
            ny = face == DIR_DOWN ? -1.0D : face == DIR_UP ? 1.0D : 0.0D;
            nz = face == DIR_NORTH ? -1.0D : face == DIR_SOUTH ? 1.0D : 0.0D;
            plane = nx * (sx + (face == DIR_EAST ? 1 : 0)) + ny * (sy + (face == DIR_UP ? 1 : 0))
                    + nz * (sz + (face == DIR_SOUTH ? 1 : 0));
            // For side faces, oy is clamped into the contact range intersected with the block's
            // vertical span, inset by 1e-7. For example, contact range 63.5 to 64.4, sy 64 and oy
            // 64.8 give oy = 64.4 - 1e-7.
            if (face >= DIR_NORTH && contactMax > sy && contactMin < sy + 1) {
                oy = Math.max(Math.max(contactMin, sy) + 1.0E-7D,
                        Math.min(Math.min(contactMax, sy + 1) - 1.0E-7D, oy));
            }
        } else if (!anchor(source, face, sx, sy, sz, ox, oy, oz)) {
            // Only wall surfaces on side faces get the second attempt through wallSupport.
            // Everything else falls back to an empty slot.
            if (!wallSurface || face < 2) {
                geometry.begin(index, x, y, z);
                return true;
            }
            // Feeds every face triangle of the source to wallSupport, which may pick another point
            // within the contact range. That point must then pass anchor itself before it replaces
            // the offset point.
            wallSupport.begin(face, ox, oy, oz, contactMin, contactMax, 0.02D);
            for (int q = source.nextSurface(face, -1); q < primitives(source); q = source.nextSurface(face, q)) {
                for (int part = 0; part < 2; part++) {
                    triangle(source, q, part, sx, sy, sz);
                    wallSupport.triangle(triangle[0], triangle[1], triangle[2],
                            triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8]);
                }
            }
            if (!wallSupport.found() || !anchor(source, face, sx, sy, sz,
                    wallSupport.x(), wallSupport.y(), wallSupport.z())) {
                geometry.begin(index, x, y, z);
                return true;
            }
            ox = wallSupport.x();
            oy = wallSupport.y();
            oz = wallSupport.z();
        }

        // A rotated square of half-size radius has an axis-aligned half-extent of
        // radius*(|cos|+|sin|). For example, radius 0.5 rotated by π/4 gives about 0.707. Wall
        // footprints are not rotated.
        double extent = face < 2
                ? radius * (Math.abs(Math.cos(rotation)) + Math.abs(Math.sin(rotation))) : radius;
        // Tangent coordinates: u is z for X-normal faces and x otherwise, while v is z for up and
        // down faces and y for walls. Walls take v from the contact range instead of the extent.
        double u = face >= DIR_WEST ? z : x;
        double v = face < 2 ? z : y;
        double u0 = u - extent, u1 = u + extent;
        double v0 = face < 2 ? v - extent : contactMin, v1 = face < 2 ? v + extent : contactMax;
        if (!Double.isFinite(v0) || !Double.isFinite(v1) || v0 >= v1) {
            geometry.begin(index, x, y, z);
            return true;
        }
        // Solves the plane for the depth coordinate at the four footprint corners, so a sloped
        // surface widens the range of depth cells.
        double d00 = depth(face, u0, v0);
        double d01 = depth(face, u0, v1);
        double d10 = depth(face, u1, v0);
        double d11 = depth(face, u1, v1);
        // maxT = ceil(u1) - 1 so that an edge exactly on a block boundary does not pull in the
        // next cell. For example, u0 9.3 and u1 11.0 give cells 9 and 10. Depth is padded by one
        // cell on each side.
        int minT = Mth.m_14107_(u0);
        int maxT = (int) Math.ceil(u1) - 1;
        int minS = Mth.m_14107_(v0);
        int maxS = (int) Math.ceil(v1) - 1;
        int minD = Mth.m_14107_(Math.min(Math.min(d00, d01), Math.min(d10, d11))) - 1;
        int maxD = Mth.m_14107_(Math.max(Math.max(d00, d01), Math.max(d10, d11))) + 1;
        // involved adds a one-cell border on each tangent side. For example, a 2 by 2 footprint
        // with depth span 3 gives 4*4*3 = 48 cells.
        long footprint = (long) (maxT - minT + 1) * (maxS - minS + 1);
        long involved = (long) (maxT - minT + 3) * (maxS - minS + 3) * (maxD - minD + 1);
        // When the footprint is too large, the slot is emptied and marked as overflowed instead of
        // clipped.
        if (footprint < 1L || footprint > MAX_FOOTPRINT_CELLS || involved < 1L || involved > MAX_CELLS) {
            geometry.begin(index, x, y, z);
            geometry.markOverflow(index);
            return true;
        }
        // The flat path needs a ground preparation, a full-cube source inside the footprint, and a
        // depth span of exactly sy to sy+2 inside the level bounds. The rounded surface height
        // must also be sy+1, and the footprint must fit BloodFlatGround.
        boolean flatCandidate = flatPreparation && flatGround != null
                && sx >= minT && sx <= maxT && sz >= minS && sz <= maxS
                && minD == sy && maxD == sy + 2
                && minD >= level.m_141937_() && maxD < level.m_151558_()
                && Math.rint(y - alignmentOffset) == sy + 1
                && BloodFlatGround.fits(minT, maxT, minS, maxS)
                && source.fullCube();
        // When begin declines, the general pass still runs but keeps recording cells, so finish
        // can retry the flat emit at the end.
        if (flatCandidate && flatGround.begin(minT, maxT, sy, minS, maxS)) {
            if (!flatGround.completeFloor()) {
                return false;
            }
            BloodFlatGround.emit(minT, maxT, minS, maxS, x, y, z, radius,
                    rotation, u0, u1, v0, v1, sourceStamp, geometry, index);
            return true;
        }
        // Stays true only while no non-full model touches the footprint cells grown by one, and
        // every kept cell is a full cube that is not in front of the surface.
        boolean containedTopBlocker = source.fullCube();
        boolean raw = false;
        // Upward non-flat preparations may take candidates from the shared neighborhood list.
        // Otherwise a cursor walks the bordered box, with T fastest, then S, then depth.
        boolean sharedGroundCandidates = face == DIR_UP && !flatCandidate && groundNeighborhood != null
                && minD >= level.m_141937_() && maxD < level.m_151558_()
                && groundNeighborhood.prepare(minT - 1, maxT + 1, minD, maxD, minS - 1, maxS + 1);
        // On the cursor path the candidate count equals involved, at most MAX_CELLS, so the cell
        // arrays cannot overrun.
        int candidateCount = sharedGroundCandidates ? groundNeighborhood.count() : (int) involved;
        int cursorT = minT - 1, cursorS = minS - 1, cursorD = minD;
        for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
            int ax;
            int ay;
            int az;
            BloodGeometryModel model;
            if (sharedGroundCandidates) {
                ax = groundNeighborhood.x(candidateIndex);
                ay = groundNeighborhood.y(candidateIndex);
                az = groundNeighborhood.z(candidateIndex);
                model = groundNeighborhood.model(candidateIndex);
            } else {
                // Maps the cursor's tangent and depth indices back to world axes for the current
                // face. Coordinates are taken before the cursor advances.
                ax = face >= DIR_WEST ? cursorD : cursorT;
                ay = face < 2 ? cursorD : cursorS;
                az = face < 2 ? cursorS : face >= DIR_WEST ? cursorT : cursorD;
                if (++cursorT > maxT + 1) {
                    cursorT = minT - 1;
                    cursorS++;
                    if (cursorS > maxS + 1) {
                        cursorS = minS - 1;
                        cursorD++;
                    }
                }
                if (ay < level.m_141937_() || ay >= level.m_151558_()) {
                    continue;
                }
                position.m_122178_(ax, ay, az);
                BlockState state = lookup.stateIfLoaded(position);
                // An unloaded cell makes the surface unknown, so the slot is left empty.
                if (state == null) {
                    geometry.begin(index, x, y, z);
                    return true;
                }
                if (state.m_60795_()) {
                    if (flatCandidate) flatGround.record(position, state, null);
                    continue;
                }
                model = lookup.getForTick(position, state);
                if (!model.rawComplete()) {
                    geometry.begin(index, x, y, z);
                    return true;
                }
                if (flatCandidate) flatGround.record(position, state, model);
                if (model.quadCount() == 0) continue;
            }
            if (containedTopBlocker && !model.fullCube()
                    && touches(model, ax, ay, az, face, minT, maxT + 1, minS, maxS + 1)) {
                containedTopBlocker = false;
            }
            // Keeps only cells whose bounds overlap the footprint in the tangent plane and
            // straddle the plane in depth.
            if (!touches(model, ax, ay, az, face, u0, u1, v0, v1)) continue;
            // Compares the cell centre with the surface along the normal axis. For example, face
            // up with oy 65 and cell ay 65 gives 65.5 > 65, so that cell is in front.
            double cellDepth = (face < 2 ? ay : face >= DIR_WEST ? ax : az) + 0.5D;
            double surfaceDepth = face < 2 ? oy : face >= DIR_WEST ? ox : oz;
            boolean inFront = face % 2 == 0 ? cellDepth < surfaceDepth : cellDepth > surfaceDepth;
            containedTopBlocker = containedTopBlocker && model.fullCube() && !inFront;
            // One incomplete kept model switches the whole first pass to union adds.
            raw |= !model.complete();
            models[cells] = model;
            cellX[cells] = ax;
            cellY[cells] = ay;
            cellZ[cells++] = az;
        }
        if (containedTopBlocker) {
            if (flatCandidate && flatGround.finish() && flatGround.completeFloor()) {
                BloodFlatGround.emit(minT, maxT, minS, maxS, x, y, z,
                        radius, rotation, u0, u1, v0, v1, sourceStamp, geometry, index);
                return true;
            }
            return false;
        }

        // Fast path for an exact upward plane without hanging. containedTop needs one source top
        // quad that encloses the footprint with no other source quad over it, and
        // containedTopVisits needs every other kept cell unable to contribute. A -1 from either
        // falls through to the general pass.
        if (containedTopFastPath && face == DIR_UP && !hangingEnabled && nx == 0.0D && ny == 1.0D && nz == 0.0D
                && (cells == 1 || source.fullCube())) {
            int fast = containedTop(source, sx, sy, sz, plane, u0, u1, v0, v1);
            int fastVisits = fast < 0 ? -1 : containedTopVisits(source, sx, sy, sz);
            if (fastVisits >= 0) {
                emitContainedTop(source, fast, sx, sy, sz, x, y, z, radius, rotation, alignmentOffset, ox,
                        oy, oz, raw, fastVisits, geometry, index);
                return true;
            }
        }

        allowGroundEdges &= modelGroundEdges;
        geometry.begin(index, x, y, z);
        // Ground faces bound the projection depth by y plus or minus radius, and walls use the
        // contact range.
        projection.begin(face, x, z, radius, face < 2 ? y - radius : contactMin,
                face < 2 ? y + radius : contactMax, rotation);
        // First pass adds the coplanar triangles facing the surface's own side. False means the
        // visit budget ran out.
        if (!collect(face, raw, false)) {
            geometry.markOverflow(index);
            return true;
        }
        // Drops projected parts not connected to the anchor point. On failure the slot keeps only
        // its begin state.
        if (!retainConnected(ox, oy, oz)) {
            if (projection.overflowed()) geometry.markOverflow(index);
            return true;
        }
        // Cache the pre-subtraction ground only for particles that can actually fold.
        if (allowGroundEdges && face == DIR_UP) folds.cacheSupport(projection);
        // The hanging step likewise gets the support before subtraction.
        if (hangingEnabled && face >= DIR_NORTH) hanging.cacheSupport(projection);
        // Second pass subtracts coplanar triangles facing the opposite side, such as a block
        // bottom lying on a ground top.
        if (!collect(face ^ 1, raw, true)) {
            geometry.markOverflow(index);
            return true;
        }
        if (projection.overflowed()) geometry.markOverflow(index);
        else projection.emitAll(geometry, index, alignmentOffset);
        // emitAll may itself overflow, so the check repeats and the slot is reset before being
        // marked.
        if (projection.overflowed()) {
            geometry.begin(index, x, y, z);
            geometry.markOverflow(index);
        } else if (hangingEnabled && face >= DIR_NORTH) {
            wallFalling = hanging.prepare(projection, face, x, y, z, radius, contactMin, contactMax,
                    alignmentOffset, hangingClearance, geometry, index);
        }
        else if (allowGroundEdges && face == DIR_UP) {
            folds.prepare(x, z, radius, rotation, alignmentOffset, nx, ny, nz, plane,
                    models, cellX, cellY, cellZ, cells, geometry, index);
        }
        return true;
    }

    /**
     * When the normal lies exactly on the side's axis, complete cells can reject whole quads by
     * their plane offset. Other cases test each triangle with coplanar.
     */
    private boolean collect(int side, boolean raw, boolean subtract) {
        double axis = side < 2 ? ny : side >= DIR_WEST ? nx : nz;
        boolean rectangle = (axis == 1.0D || axis == -1.0D)
                && (side < 2 ? nx == 0.0D && nz == 0.0D : side >= DIR_WEST ? ny == 0.0D && nz == 0.0D
                    : nx == 0.0D && ny == 0.0D);
        for (int i = 0; i < cells; i++) {
            // Once the projection has overflowed, further subtraction is skipped.
            if (subtract && projection.overflowed()) break;
            BloodGeometryModel model = models[i];
            int cellAxis = side < 2 ? cellY[i] : side >= DIR_WEST ? cellX[i] : cellZ[i];
            boolean rectangularCell = rectangle && model.complete();
            int previous = -1;
            int itemCount = primitives(model);
            for (int q = model.nextSurface(side, -1); q < itemCount; q = model.nextSurface(side, q)) {
                // Charges every primitive, including those skipped between surface hits. For
                // example, with hits 2 and 5 out of 8 items, the charges are 3, 3 and finally
                // 8-5-1 = 2, for 8 in total.
                if (!advanceVisits(q - previous)) return false;
                previous = q;
                // For example, axis 1, cell y 64 and quad plane 1.0 give 65, which matches plane
                // 65.
                if (rectangularCell && Math.abs(axis * (cellAxis + model.plane(q)) - plane) > EPS) {
                    continue;
                }
                for (int part = 0; part < 2; part++) {
                    triangle(model, q, part, cellX[i], cellY[i], cellZ[i]);
                    if (!rectangularCell && !coplanar()) continue;
                    if (subtract) {
                        projection.subtract(triangle[0], triangle[1], triangle[2],
                                triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8]);
                    } else if (raw) {
                        projection.addUnion(triangle[0], triangle[1], triangle[2],
                                triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8]);
                    } else {
                        projection.add(triangle[0], triangle[1], triangle[2],
                                triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8]);
                    }
                }
            }
            if (!advanceVisits(itemCount - previous - 1)) return false;
        }
        return true;
    }

    private boolean retainConnected(double x, double y, double z) {
        return projection.retainConnected(x, y, z);
    }

    /**
     * Clamps each charge so visits stops at MAX_VISITS + 1 and cannot overflow. For example,
     * visits 16380 plus count 10 adds min(10, 5) = 5, reaching 16385 and failing.
     */
    private boolean advanceVisits(int count) {
        if (count == 0) return true;
        visits += Math.min(count, Math.max(1, MAX_VISITS - visits + 1));
        return visits <= MAX_VISITS;
    }

    /**
     * Returns 0 when the source is the only kept cell, the summed primitive count when the fast
     * path is sound, and -1 otherwise.
     */
    private int containedTopVisits(BloodGeometryModel source, int sx, int sy, int sz) {
        if (cells == 1 && models[0] == source && cellX[0] == sx && cellY[0] == sy && cellZ[0] == sz) {
            return 0;
        }
        if (cells < 2 || !source.fullCube()) return -1;

        int sourceCells = 0;
        int fastVisits = 0;
        for (int i = 0; i < cells; i++) {
            BloodGeometryModel model = models[i];
            int itemCount = primitives(model);
            if (cellX[i] == sx && cellY[i] == sy && cellZ[i] == sz) {
                if (model != source || ++sourceCells != 1) return -1;
            } else {
                // Other cells must be complete in raw form and have no up or down surfaces. Their
                // lowest corner along the normal must not dip below the plane by more than EPS,
                // except for incomplete models without a descending edge.
                if (!model.rawComplete() || model.nextSurface(DIR_UP, -1) < itemCount
                        || model.nextSurface(DIR_DOWN, -1) < itemCount) {
                    return -1;
                }
                double minDepth = nx * (cellX[i] + (nx < 0.0D ? model.maxX() : model.minX()))
                        + ny * (cellY[i] + (ny < 0.0D ? model.maxY() : model.minY()))
                        + nz * (cellZ[i] + (nz < 0.0D ? model.maxZ() : model.minZ())) - plane;
                if (!Double.isFinite(minDepth) || minDepth < -EPS
                        && (model.complete() || hasDescendingTopEdge(model, cellX[i], cellY[i], cellZ[i]))) {
                    return -1;
                }
            }
            fastVisits += itemCount;
            // emitContainedTop charges this cost twice, so the sum must fit in half the remaining
            // budget.
            if (fastVisits > (MAX_VISITS - visits) / 2) return -1;
        }
        return sourceCells == 1 ? fastVisits : -1;
    }

    /**
     * Flags a quad with two vertices on the plane and a third vertex of the same triangle more
     * than EPS below it. The triangles checked are 0-1-2 and 0-2-3.
     */
    private boolean hasDescendingTopEdge(BloodGeometryModel model, int x, int y, int z) {
        for (int q = 0; q < model.quadCount(); q++) {
            double d0 = rawDistance(model, q, 0, x, y, z);
            double d1 = rawDistance(model, q, 1, x, y, z);
            double d2 = rawDistance(model, q, 2, x, y, z);
            double d3 = rawDistance(model, q, 3, x, y, z);
            boolean z0 = Math.abs(d0) <= EPS;
            boolean z1 = Math.abs(d1) <= EPS;
            boolean z2 = Math.abs(d2) <= EPS;
            boolean z3 = Math.abs(d3) <= EPS;
            if ((z0 && z1 && d2 < -EPS) || (z1 && z2 && d0 < -EPS)
                    || (z2 && z0 && d1 < -EPS) || (z0 && z2 && d3 < -EPS)
                    || (z2 && z3 && d0 < -EPS) || (z3 && z0 && d2 < -EPS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signed distance of one quad vertex in world space from the current plane, negative below it.
     */
    private double rawDistance(BloodGeometryModel model, int quad, int vertex, double x, double y, double z) {
        return nx * (x + model.quadX(quad, vertex)) + ny * (y + model.quadY(quad, vertex))
                + nz * (z + model.quadZ(quad, vertex)) - plane;
    }

    private void emitContainedTop(BloodGeometryModel source, int fast, int sx, int sy, int sz,
            double x, double y, double z, double radius, double rotation, double alignmentOffset,
            double footprintX, double footprintY, double footprintZ, boolean raw, int visitCost,
            BloodGeometry geometry, int index) {
        // Adds only the chosen top quad, then keeps the part connected to the footprint point.
        geometry.begin(index, x, y, z);
        projection.begin(DIR_UP, x, z, radius, y - radius, y + radius, rotation);
        advanceVisits(visitCost);
        for (int part = 0; part < 2; part++) {
            triangle(source, fast, part, sx, sy, sz);
            if (raw) projection.addUnion(triangle[0], triangle[1], triangle[2],
                    triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8]);
            else projection.add(triangle[0], triangle[1], triangle[2],
                    triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8]);
        }
        if (retainConnected(footprintX, footprintY, footprintZ)) {
            // The second charge is taken only when connectivity succeeds.
            advanceVisits(visitCost);
            projection.emitAll(geometry, index, alignmentOffset);
        } else if (projection.overflowed()) geometry.markOverflow(index);
    }

    /**
     * Picks the first up-facing quad at this height whose rectangle contains the footprint with a
     * 4e-5 margin. For example, a full top at sy 64 with bounds 0 to 1 accepts x 10.2 to 10.8,
     * since 10.2 > 10.00004 and 10.8 < 10.99996.
     */
    static int containedTop(BloodGeometryModel source, int sx, int sy, int sz, double height,
            double minX, double maxX, double minZ, double maxZ) {
        if (!source.complete() || !source.rawComplete()
                || !Double.isFinite(height) || !Double.isFinite(minX) || !Double.isFinite(maxX)
                || !Double.isFinite(minZ) || !Double.isFinite(maxZ) || minX >= maxX || minZ >= maxZ) {
            return -1;
        }
        double originX = sx;
        double originY = sy;
        double originZ = sz;
        double margin = 4.0E-5D;
        int fast = -1;
        for (int q = 0; q < source.count(); q++) {
            if (source.face(q) != DIR_UP || Math.abs(originY + source.plane(q) - height) > EPS) continue;
            if (!(minX > originX + source.minT(q) + margin
                    && maxX < originX + source.maxT(q) - margin
                    && minZ > originZ + source.minS(q) + margin
                    && maxZ < originZ + source.maxS(q) - margin)) continue;
            fast = q;
            break;
        }
        if (fast < 0) return -1;
        // Any other horizontal quad at or above the height that overlaps the footprint rejects the
        // fast path.
        for (int q = 0; q < source.count(); q++) {
            if (q == fast) continue;
            int face = source.face(q);
            if (face < DIR_NORTH) {
                if (originY + source.plane(q) < height - EPS) continue;
                if (originX + source.maxT(q) >= minX - margin && originX + source.minT(q) <= maxX + margin
                        && originZ + source.maxS(q) >= minZ - margin
                        && originZ + source.minS(q) <= maxZ + margin) {
                    return -1;
                }
                continue;
            }
            // Vertical quads count only if their S range, here Y, spans the height and their plane
            // crosses the footprint.
            if (originY + source.maxS(q) < height - EPS || originY + source.minS(q) > height + EPS) continue;
            // X-normal faces place the plane on X and run T along Z. Z-normal faces are the
            // reverse.
            double planeCoord = (face >= DIR_WEST ? originX : originZ) + source.plane(q);
            double t0 = (face >= DIR_WEST ? originZ : originX) + source.minT(q);
            double t1 = (face >= DIR_WEST ? originZ : originX) + source.maxT(q);
            double min = face >= DIR_WEST ? minX : minZ;
            double max = face >= DIR_WEST ? maxX : maxZ;
            double minCross = face >= DIR_WEST ? minZ : minX;
            double maxCross = face >= DIR_WEST ? maxZ : maxX;
            if (planeCoord >= min - margin && planeCoord <= max + margin
                    && t1 >= minCross - margin && t0 <= maxCross + margin) {
                return -1;
            }
        }
        return fast;
    }

    /**
     * Returns true only when the box between the two corners, from minY up to the higher y, holds
     * no blocking geometry. It fails on bad bounds, a region over MAX_CELLS, the query or visit
     * cap, an unloaded cell, the m_60819_() height test, an incomplete model, or a triangle
     * crossing the hanging ribbon.
     */
    private boolean clearHanging(double x0, double y0, double z0, double x1, double y1, double z1, double minY) {
        double minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
        double minZ = Math.min(z0, z1), maxZ = Math.max(z0, z1);
        double ceiling = Math.max(y0, y1);
        if (!Double.isFinite(minY) || minY < level.m_141937_() || !(ceiling > minY)) return false;
        // The scan is padded by one cell on each side.
        int x0i = Mth.m_14107_(minX) - 1, x1i = Mth.m_14107_(maxX) + 1;
        int y0i = Mth.m_14107_(minY) - 1, y1i = Mth.m_14107_(ceiling) + 1;
        int z0i = Mth.m_14107_(minZ) - 1, z1i = Mth.m_14107_(maxZ) + 1;
        long region = (long) (x1i - x0i + 1) * (y1i - y0i + 1) * (z1i - z0i + 1);
        if (region > MAX_CELLS) return false;
        for (int y = y0i; y <= y1i; y++) for (int z = z0i; z <= z1i; z++) for (int x = x0i; x <= x1i; x++) {
            if (++hangingQueries > 8192 || visits >= MAX_VISITS) return false;
            if (y < level.m_141937_() || y >= level.m_151558_()) continue;
            position.m_122178_(x, y, z);
            BlockState state = lookup.stateIfLoaded(position);
            if (state == null) return false;
            if (!state.m_60819_().m_76178_() && x + 1 > minX + 1.0E-7D && x < maxX + 1.0E-7D
                    && z + 1 > minZ + 1.0E-7D && z < maxZ + 1.0E-7D && y < ceiling - 1.0E-7D
                    && y + state.m_60819_().m_76155_(level, position) > minY + 1.0E-7D) return false;
            if (state.m_60795_()) continue;
            BloodGeometryModel model = lookup.getForTick(position, state);
            if (!model.rawComplete()) return false;
            // Bounding-box cull with a 1e-5 slack horizontally and 1e-7 vertically before testing
            // triangles.
            if (model.quadCount() == 0 || x + model.maxX() < minX - 1.0E-5D
                    || x + model.minX() > maxX + 1.0E-5D
                    || z + model.maxZ() < minZ - 1.0E-5D || z + model.minZ() > maxZ + 1.0E-5D
                    || y + model.maxY() <= minY + 1.0E-7D || y + model.minY() >= ceiling - 1.0E-7D) continue;
            for (int q = 0; q < primitives(model); q++) {
                if (++visits > MAX_VISITS) return false;
                for (int part = 0; part < 2; part++) {
                    triangle(model, q, part, x, y, z);
                    if (hanging.intersectsRibbon(triangle)) return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the model's bounds overlap the given tangent rectangle with 1e-8 slack and span
     * the plane in depth. Cells that only share an edge with the rectangle do not touch it.
     */
    private boolean touches(BloodGeometryModel model, int x, int y, int z, int face,
            double minT, double maxT, double minS, double maxS) {
        if (model.fullCube()) {
            double cellT = face >= DIR_WEST ? z : x;
            double cellS = face < 2 ? z : y;
            if (cellT + 1.0D <= minT + 1.0E-8D || cellT >= maxT - 1.0E-8D
                    || cellS + 1.0D <= minS + 1.0E-8D || cellS >= maxS - 1.0E-8D) return false;
            // Depth range of a unit cube along the normal. For example, normal (0, 1, 0) at y 64
            // gives 64 to 65, which touches plane 65.
            double minDepth = nx * x + ny * y + nz * z + Math.min(0.0D, nx)
                    + Math.min(0.0D, ny) + Math.min(0.0D, nz);
            double maxDepth = nx * x + ny * y + nz * z + Math.max(0.0D, nx)
                    + Math.max(0.0D, ny) + Math.max(0.0D, nz);
            return minDepth <= plane + EPS && maxDepth >= plane - EPS;
        }
        double minX = x + model.minX(), maxX = x + model.maxX();
        double minY = y + model.minY(), maxY = y + model.maxY();
        double minZ = z + model.minZ(), maxZ = z + model.maxZ();
        double minimumT = face >= DIR_WEST ? minZ : minX;
        double maximumT = face >= DIR_WEST ? maxZ : maxX;
        double minimumS = face < 2 ? minZ : minY;
        double maximumS = face < 2 ? maxZ : maxY;
        double minimumDepth = nx * (nx < 0.0D ? maxX : minX)
                + ny * (ny < 0.0D ? maxY : minY)
                + nz * (nz < 0.0D ? maxZ : minZ);
        double maximumDepth = nx * (nx < 0.0D ? minX : maxX)
                + ny * (ny < 0.0D ? minY : maxY)
                + nz * (nz < 0.0D ? minZ : maxZ);
        return maximumT > minT + 1.0E-8D && minimumT < maxT - 1.0E-8D
                && maximumS > minS + 1.0E-8D && minimumS < maxS - 1.0E-8D
                && minimumDepth <= plane + EPS && maximumDepth >= plane - EPS;
    }

    /**
     * Tries each face triangle of the source, setting the normal and plane from the cross product
     * of its edges. It accepts the first triangle whose plane holds the point, contains it, and
     * has a normal with a component along the face axis. On false, the fields keep the last tried
     * triangle's values.
     */
    private boolean anchor(BloodGeometryModel source, int face, int sx, int sy, int sz,
            double x, double y, double z) {
        for (int q = source.nextSurface(face, -1); q < primitives(source);
                q = source.nextSurface(face, q)) for (int part = 0; part < 2; part++) {
            triangle(source, q, part, sx, sy, sz);
            double ux = triangle[3] - triangle[0];
            double uy = triangle[4] - triangle[1];
            double uz = triangle[5] - triangle[2];
            double vx = triangle[6] - triangle[0];
            double vy = triangle[7] - triangle[1];
            double vz = triangle[8] - triangle[2];
            nx = uy * vz - uz * vy;
            ny = uz * vx - ux * vz;
            nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length < 1.0E-10D) continue;
            nx /= length;
            ny /= length;
            nz /= length;
            plane = nx * triangle[0] + ny * triangle[1] + nz * triangle[2];
            if (Math.abs(nx * x + ny * y + nz * z - plane) > EPS) continue;
            double px = x - triangle[0], py = y - triangle[1], pz = z - triangle[2];
            double uu = ux * ux + uy * uy + uz * uz;
            double uv = ux * vx + uy * vy + uz * vz;
            double vv = vx * vx + vy * vy + vz * vz;
            double pu = px * ux + py * uy + pz * uz;
            double pv = px * vx + py * vy + pz * vz;
            // Solves p = u*U + v*V through the Gram matrix. For example, triangle (0,0,0),
            // (1,0,0), (0,0,1) with p (0.25, 0, 0.25) gives u 0.25 and v 0.25, which is inside.
            double denominator = uu * vv - uv * uv;
            if (denominator <= 1.0E-20D) continue;
            double u = (pu * vv - pv * uv) / denominator;
            double v = (pv * uu - pu * uv) / denominator;
            if (u >= -EPS && v >= -EPS && u + v <= 1.00001D) {
                double normal = face < 2 ? ny : face >= DIR_WEST ? nx : nz;
                return Math.abs(normal) > EPS;
            }
        }
        return false;
    }

    /**
     * Tests the scratch triangle: all three vertices must lie within EPS of the current plane.
     */
    private boolean coplanar() {
        for (int vertex = 0; vertex < 3; vertex++) {
            int offset = vertex * 3;
            if (Math.abs(nx * triangle[offset] + ny * triangle[offset + 1]
                    + nz * triangle[offset + 2] - plane) > EPS) return false;
        }
        return true;
    }

    /**
     * Solves the plane for the coordinate along the face's normal axis. For example, with ny 1 and
     * plane 65, the depth is 65 for any u and v. The divisor is ±1 for full cubes and above EPS
     * after anchor.
     */
    private double depth(int side, double u, double v) {
        return side < 2 ? (plane - nx * u - nz * v) / ny
                : side >= DIR_WEST ? (plane - nz * u - ny * v) / nx : (plane - nx * u - ny * v) / nz;
    }

    /**
     * Surface count used as the end bound for nextSurface scans.
     */
    private static int primitives(BloodGeometryModel model) {
        return model.surfaceCount();
    }

    /**
     * Writes part 0 or 1 of quad q, offset to cell x, y, z, into the scratch triangle.
     */
    private void triangle(BloodGeometryModel model, int q, int part, int x, int y, int z) {
        model.triangle(q, part, x, y, z, triangle);
    }
}
