/*
 * Builds block-aligned blood decal patches on ground, ceilings and walls. Each public entry first
 * lets the world supply a prepared surface; otherwise grid() lays unit cells over the footprint, a
 * sampling pass marks the cells with a matching full-block face, connected() flood-fills from the
 * cell whose surface key equals base, and an emit pass adds one clipped patch per reached cell.
 * Folded ground also adds side strips below cell edges, flat join strips bridging the offset gap,
 * and corner triangles through a fold chart. The grid fields, the scratch arrays and the join
 * frame are shared instance state rewritten by every call, so one instance serves a single
 * preparation at a time, and each pass reads what the previous pass left.
 */
package com.galvevo.extragore.particle.surface;

import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryFold;
import com.galvevo.extragore.particle.geometry.wall.BloodGeometryWall;
import com.galvevo.extragore.particle.motion.BloodCollision;

import java.util.Arrays;

public final class BloodGeometrySurface {
    /**
     * Default cell budget for grid(); the scratch arrays are sized by the larger hot budget so
     * either budget fits.
     */
    public static final int MAX_CELLS = 512;
    public static final int HOT_MAX_CELLS = 576;
    private static final double EPSILON = 0.000001;
    /**
     * Single reusable hit; each world sample call overwrites it after clear(), so its fields must
     * be read before the next sample.
     */
    private final BloodCollision.Hit sample = new BloodCollision.Hit();
    /**
     * Surface key per cell, meaningful only where supported is true, because grid() does not clear
     * it.
     */
    private final long[] keys = new long[HOT_MAX_CELLS];
    private final boolean[] supported = new boolean[HOT_MAX_CELLS];
    private final boolean[] selected = new boolean[HOT_MAX_CELLS];
    /**
     * Breadth-first queue in connected(); emitWallHanging() reuses it for per-cell run lengths.
     */
    private final int[] queue = new int[HOT_MAX_CELLS];
    /**
     * Grid origin in block coordinates plus its size; cell index is row * columns + column, so t =
     * firstT + cell % columns and s = firstS + cell / columns.
     */
    private int firstT, firstS, columns, rows, cells;
    /**
     * Footprint frame used for join UVs; joinLow and joinHigh hold the running parameter interval
     * that joinRange() narrows.
     */
    private double joinX, joinZ, joinHalf, joinCos, joinSin, joinLow, joinHigh;
    private final BloodGeometryFold cornerFold = new BloodGeometryFold();
    private final BloodGeometryFold.Chart corners = new BloodGeometryFold.Chart();
    /**
     * Per-patch corner data indexed by the patch index in out, filled by joinCorners(); -1 in
     * cornerEdges means no chart edge.
     */
    private final int[] cornerEdges = new int[1024];
    private final double[] cornerLow = new double[1024];
    private final double[] cornerHigh = new double[1024];
    private final double[] cornerPlane = new double[1024];
    private final byte[] cornerKind = new byte[1024];

    /**Hot ground uses the larger cell budget and skips fold edges and corners.*/
    public boolean prepareHotGround(BloodCollision world, long base, double x, double y, double z, double radius, double offset, BloodGeometry out, int part, double x0, double x1, double z0, double z1) {
        // Rotation 0 makes the footprint an axis-aligned square; with x = 0.3 and radius 11.5 it
        // spans cells -12..11 in each direction, 24 * 24 = 576 cells, which fits this budget but
        // not MAX_CELLS.
        return prepareGround(world, base, x, y, z, radius, offset, false, out, part, x0, x1, z0, z1, 0.0, HOT_MAX_CELLS);
    }

    /**Prepares horizontal ground from column samples, then falls back to a clipped quad when sampling fails or the grid is over budget.*/
    public void prepareGround(BloodCollision world, long base, double x, double y, double z, double radius, double offset, boolean fold, BloodGeometry out, int part, double x0, double x1, double z0, double z1) {
        // A world-prepared surface takes priority and the grid is never touched.
        if (world.prepareGroundSurface(base, x, y, z, radius, 0.0, offset, fold, false, out, part)) return;
        out.begin(part, x, y, z);
        // Invalid input leaves the part begun but empty, with no overflow mark, unlike the rotated
        // overload.
        if (!finite(x, y, z, radius, offset) || radius <= 0.0) return;
        // Identity rotation, so join UVs follow the axis-aligned footprint.
        joinSource(x, z, radius, 1.0, 0.0);
        double min0 = x - radius, max0 = x + radius, min1 = z - radius, max1 = z + radius;
        double levelY = y - offset;
        // Snaps to the nearest whole block plane; y = 64.02 with offset 0.02 gives 64.0.
        levelY = Math.rint(levelY);
        // Here an over-budget grid also takes the fallback quad, and no source frame is recorded.
        if (grid(min0, max0, min1, max1) && sampleGround(world, base, levelY)) emitGround(world, min0, max0, min1, max1, levelY, y, offset, fold, out, part);
        else fallbackGround(out, part, y, min0, max0, min1, max1, x0, x1, z0, z1);
    }

    public boolean prepareGround(BloodCollision world, long base, double x, double y, double z, double radius, double offset, boolean fold, BloodGeometry out, int part, double x0, double x1, double z0, double z1, double rotation) {
        return prepareGround(world, base, x, y, z, radius, offset, fold, out, part, x0, x1, z0, z1, rotation, MAX_CELLS);
    }

    private boolean prepareGround(BloodCollision world, long base, double x, double y, double z, double radius, double offset, boolean fold, BloodGeometry out, int part, double x0, double x1, double z0, double z1, double rotation, int budget) {
        if (world.prepareGroundSurface(base, x, y, z, radius, rotation, offset, fold, true, out, part)) return !out.overflowed(part);
        out.begin(part, x, y, z);
        // Unlike the void overload, bad input is reported as overflow so the boolean result is
        // false.
        if (!finite(x, y, z, radius, offset) || radius <= 0.0 || !Double.isFinite(rotation)) { out.markOverflow(part); return false; }
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        // The join frame keeps radius, cos and sin rounded through float.
        joinSource(x, z, (float) radius, (float) cos, (float) sin);
        // Half width of the axis-aligned box around the rotated square; at 45 degrees a radius of
        // 2 gives about 2.83.
        double half = radius * (Math.abs(cos) + Math.abs(sin));
        double min0 = x - half, max0 = x + half, min1 = z - half, max1 = z + half;
        // An over-budget footprint fails outright rather than falling back to a quad.
        if (!grid(min0, max0, min1, max1, budget)) { out.markOverflow(part); return false; }
        double levelY = Math.rint(y - offset);
        // Records the footprint frame for the part before any patch is added.
        out.source(part, 1, x, z, radius, radius, 0, cos, sin);
        if (sampleGround(world, base, levelY)) emitGround(world, min0, max0, min1, max1, levelY, y, offset, fold, out, part);
        else fallbackGround(out, part, y, min0, max0, min1, max1, x0, x1, z0, z1);
        return !out.overflowed(part);
    }

    /**Emits the selected ceiling cells, sampled at the plane offset above the surface.*/
    public boolean prepareCeiling(BloodCollision world, long base, double x, double y, double z, double radius, double offset, BloodGeometry out, int part, double rotation) {
        // Success here and below requires at least one patch as well as no overflow.
        if (world.prepareModelSurface(base, 0, x, y, z, radius, y - radius, y + radius, rotation, offset, false, out, part)) return !out.overflowed(part) && out.count(part) > 0;
        out.begin(part, x, y, z);
        if (!finite(x, y, z, radius, offset) || radius <= 0.0 || !Double.isFinite(rotation)) { out.markOverflow(part); return false; }
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        double half = radius * (Math.abs(cos) + Math.abs(sin));
        double min0 = x - half, max0 = x + half, min1 = z - half, max1 = z + half;
        if (!grid(min0, max0, min1, max1)) { out.markOverflow(part); return false; }
        // A ceiling faces down, so the sampled plane lies offset above the source rather than
        // below it.
        double levelY = Math.rint(y + offset);
        // Without a core cell the part stays empty and no overflow is marked.
        if (!sampleHorizontal(world, base, levelY, true)) return false;
        out.source(part, 1, x, z, radius, radius, 0, cos, sin);
        // Ceilings never fold, so no side strips, joins or corners are built.
        emitHorizontal(world, min0, max0, min1, max1, levelY, y, offset, false, true, out, part);
        return !out.overflowed(part) && out.count(part) > 0;
    }

    private boolean sampleGround(BloodCollision world, long base, double levelY) {
        return sampleHorizontal(world, base, levelY, false);
    }

    private boolean sampleHorizontal(BloodCollision world, long base, double levelY, boolean ceiling) {
        // If several cells carry the base key, the last one scanned becomes the core.
        int core = -1;
        for (int cell = 0; cell < cells; cell++) {
            int t = firstT + cell % columns, s = firstS + cell / columns;
            // Samples at the cell centre; horizontal() then requires the hit to cover the whole
            // cell at the wanted level.
            if (ceiling) world.sampleCeiling(base, t + 0.5, s + 0.5, sample.clear());
            else world.sampleGround(base, t + 0.5, s + 0.5, sample.clear());
            // Rejected cells keep supported false from grid(), so the flood fill cannot pass
            // through them.
            if (!horizontal(sample, levelY, t, s, ceiling)) continue;
            keys[cell] = sample.surfaceKey;
            supported[cell] = true;
            if (sample.surfaceKey == base) core = cell;
        }
        if (core < 0) return false;
        // Restricts output to the 4-connected region of supported cells that contains the core.
        connected(core);
        return true;
    }

    private void emitGround(BloodCollision world, double min0, double max0, double min1, double max1, double levelY, double sourceY, double offset, boolean fold, BloodGeometry out, int part) {
        emitHorizontal(world, min0, max0, min1, max1, levelY, sourceY, offset, fold, false, out, part);
    }

    private void emitHorizontal(BloodCollision world, double min0, double max0, double min1, double max1, double levelY, double sourceY, double offset, boolean fold, boolean ceiling, BloodGeometry out, int part) {
        for (int cell = 0; cell < cells; cell++) {
            if (!selected[cell]) continue;
            int t = firstT + cell % columns, s = firstS + cell / columns;
            // Clips the unit cell to the footprint; with min0 = -1.3 and max0 = 0.7, cell t = 0
            // yields a0 = 0 and a1 = 0.7.
            double a0 = Math.max(min0, t), a1 = Math.min(max0, t + 1.0);
            double b0 = Math.max(min1, s), b1 = Math.min(max1, s + 1.0);
            // Zero-area clips are dropped.
            if (a0 >= a1 || b0 >= b1) continue;
            out.add(part, ceiling ? BloodGeometry.CEILING : BloodGeometry.TOP, sourceY, a0, a1, b0, b1);
            if (!fold) continue;
            long base = keys[cell];
            // revealMax is the footprint overhang beyond that cell edge; a west edge at t with
            // min0 = t - 0.4 may reveal 0.4 below the level, and no overhang emits nothing.
            fold(world, base, -1, 0, t, b0, b1, t - min0, levelY, sourceY, offset, out, part);
            fold(world, base, 1, 0, t + 1.0, b0, b1, max0 - (t + 1.0), levelY, sourceY, offset, out, part);
            fold(world, base, 0, -1, s, a0, a1, s - min1, levelY, sourceY, offset, out, part);
            fold(world, base, 0, 1, s + 1.0, a0, a1, max1 - (s + 1.0), levelY, sourceY, offset, out, part);
        }
        if (!fold) return;
        // Snapshot taken before joins are added, so the loops below only see cell patches and side
        // strips.
        int patches = out.count(part);
        for (int i = 0; i < patches; i++) {
            byte kind = out.kind(part, i);
            // Only side strips whose upper edge reaches the source height border the ground patch.
            if (kind < BloodGeometry.WEST || kind > BloodGeometry.SOUTH || Math.abs(out.maxS(part, i) - sourceY) > EPSILON) continue;
            boolean xaxis = kind == BloodGeometry.WEST || kind == BloodGeometry.EAST;
            int normal = kind == BloodGeometry.WEST || kind == BloodGeometry.NORTH ? -1 : 1;
            // Subtracting normal * offset undoes the outward shift fold() applied, recovering the
            // block edge.
            join(out, part, xaxis, normal, out.plane(part, i) - normal * offset, out.minT(part, i), out.maxT(part, i), sourceY, offset);
        }
        joinCorners(world, out, part, patches, sourceY, offset);
    }

    private void joinCorners(BloodCollision world, BloodGeometry out, int part, int patches, double sourceY, double offset) {
        // Resets the chart for a horizontal plane at the source height.
        corners.begin(0.0, 1.0, 0.0, sourceY, joinHalf);
        for (int i = 0; i < patches; i++) {
            cornerEdges[i] = -1;
            byte kind = out.kind(part, i);
            if (kind < BloodGeometry.WEST || kind > BloodGeometry.SOUTH || Math.abs(out.maxS(part, i) - sourceY) > EPSILON) continue;
            boolean xaxis = kind == BloodGeometry.WEST || kind == BloodGeometry.EAST;
            int normal = kind == BloodGeometry.WEST || kind == BloodGeometry.NORTH ? -1 : 1;
            double plane = out.plane(part, i) - normal * offset, low = out.minT(part, i), high = out.maxT(part, i);
            // Vector from the footprint centre to the edge start, projected below into footprint
            // UV space.
            double ux = (xaxis ? plane : low) - joinX, uz = xaxis ? low - joinZ : plane - joinZ;
            joinLow = 0.0;
            joinHigh = high - low;
            // Clips the edge to where both UVs stay in [0, 1]; with identity rotation, half 1 and
            // centre 0, an edge at x = 0.5 from z = -2 to 2 keeps z -1 to 1.
            if (!joinRange(0.5 + (joinCos * ux + joinSin * uz) / (2.0 * joinHalf), (xaxis ? joinSin : joinCos) / (2.0 * joinHalf)) || !joinRange(0.5 + (-joinSin * ux + joinCos * uz) / (2.0 * joinHalf), (xaxis ? joinCos : -joinSin) / (2.0 * joinHalf))) continue;
            high = low + joinHigh;
            low += joinLow;
            // The negated test also rejects NaN lengths.
            if (!(high - low > EPSILON)) continue;
            cornerLow[i] = low;
            cornerHigh[i] = high;
            cornerPlane[i] = plane;
            cornerKind[i] = kind;
            double ax = xaxis ? plane : low, az = xaxis ? low : plane;
            double bx = xaxis ? plane : high, bz = xaxis ? high : plane;
            // Reference point one block inward from the edge midpoint, on the ground side.
            double cx = (ax + bx) * 0.5 - (xaxis ? normal : 0.0), cz = (az + bz) * 0.5 - (xaxis ? 0.0 : normal);
            cornerEdges[i] = corners.add(ax, sourceY, az, bx, sourceY, bz, xaxis ? normal : 0.0, 0.0, xaxis ? 0.0 : normal, cx, sourceY, cz);
        }
        // Active flags are read only after the chart is finished.
        corners.finish();
        // Walking from the end keeps indices below i valid if a removal compacts or moves later
        // entries.
        for (int i = patches - 1; i >= 0; i--) {
            byte kind = out.kind(part, i);
            // All side strips are checked, not just the top row, so lower strips under an active
            // corner edge are also replaced.
            if (kind < BloodGeometry.WEST || kind > BloodGeometry.SOUTH) continue;
            int normal = kind == BloodGeometry.WEST || kind == BloodGeometry.NORTH ? -1 : 1;
            double plane = out.plane(part, i) - normal * offset, low = out.minT(part, i), high = out.maxT(part, i);
            for (int j = 0; j < patches; j++) {
                if (cornerEdges[j] < 0 || !corners.active(cornerEdges[j])) continue;
                // A strip is replaced when it shares kind and plane with an active edge and
                // overlaps its range by more than EPSILON.
                if (cornerKind[j] != kind || Math.abs(cornerPlane[j] - plane) > EPSILON || high <= cornerLow[j] + EPSILON || low >= cornerHigh[j] - EPSILON) continue;
                out.remove(part, i);
                break;
            }
        }
        double facing = Math.atan2(joinSin, joinCos), top = Math.rint(sourceY - offset);
        // Caps wall samples across all corner edges; past 2048 the part is marked overflowed and
        // remaining corners are abandoned.
        int budget = 0;
        for (int i = 0; i < patches; i++) {
            int id = cornerEdges[i];
            if (id < 0 || !corners.active(id)) continue;
            byte kind = cornerKind[i];
            boolean xaxis = kind == BloodGeometry.WEST || kind == BloodGeometry.EAST;
            int normal = kind == BloodGeometry.WEST || kind == BloodGeometry.NORTH ? -1 : 1;
            // Same face numbering prepareWall() derives from a normal: 4 for -x, 5 for +x, 2 for
            // -z, 3 for +z.
            int face = xaxis ? (normal < 0 ? 4 : 5) : (normal < 0 ? 2 : 3);
            double plane = cornerPlane[i], low = cornerLow[i], high = cornerHigh[i];
            double ax = xaxis ? plane : low, az = xaxis ? low : plane;
            double bx = xaxis ? plane : high, bz = xaxis ? high : plane;
            double nx = xaxis ? normal : 0.0, nz = xaxis ? 0.0 : normal;
            if (!cornerFold.begin(ax, sourceY, az, bx, sourceY, bz, 0.0, 1.0, 0.0, (ax + bx) * 0.5 - nx, sourceY, (az + bz) * 0.5 - nz, (ax + bx) * 0.5, sourceY - 1.0, (az + bz) * 0.5, joinX, joinZ, joinHalf, facing)) continue;
            cornerFold.useChart(corners, id);
            double reveal = cornerFold.maximumDepth();
            // Rows run from just under the level down to the reveal depth; top 64 with reveal 1.3
            // visits rows 63 and 62.
            int first = (int) Math.ceil(top) - 1, last = (int) Math.floor(top - reveal);
            for (int span = (int) Math.floor(low); span < Math.ceil(high); span++) {
                // The cell behind the edge: a positive normal means the edge is the cell's far
                // side, so one is subtracted.
                int cx = xaxis ? (int) Math.rint(plane) - (normal > 0 ? 1 : 0) : span;
                int cz = xaxis ? span : (int) Math.rint(plane) - (normal > 0 ? 1 : 0);
                int tt = cx - firstT, ss = cz - firstS;
                // Only spans backed by a selected ground cell are emitted, and that cell's key
                // serves as the wall support.
                if (tt < 0 || tt >= columns || ss < 0 || ss >= rows || !selected[ss * columns + tt]) continue;
                long support = keys[ss * columns + tt];
                double w0 = Math.max(low, span), w1 = Math.min(high, span + 1.0), wall = (w0 + w1) * 0.5;
                double ax1 = xaxis ? plane : w0, az1 = xaxis ? w0 : plane, bx1 = xaxis ? plane : w1, bz1 = xaxis ? w1 : plane;
                for (int row = first; row >= last; row--) {
                    if (++budget > 2048) { out.markOverflow(part); return; }
                    world.sampleWallSupport(support, nx, nz, xaxis ? plane : wall, row + 0.5, xaxis ? wall : plane, sample.clear());
                    // The first row without a matching wall ends this span, since the wall is not
                    // continuous below it.
                    if (!wall(sample, nx, nz, plane, span, row)) break;
                    // Clamps each piece to the revealed depth and to the sampled block's height
                    // shifted by offset.
                    double wallMin = Math.max(sourceY - reveal, sample.minY + offset), wallMax = Math.min(sourceY, sample.maxY + offset);
                    if (!(wallMin < wallMax)) continue;
                    // Two triangles make the quad for this row piece.
                    cornerFold.emitTriangle(face, ax1, wallMin, az1, ax1, wallMax, az1, bx1, wallMax, bz1, offset, out, part, false);
                    cornerFold.emitTriangle(face, ax1, wallMin, az1, bx1, wallMax, bz1, bx1, wallMin, bz1, offset, out, part, false);
                    if (out.overflowed(part)) return;
                }
            }
        }
    }

    public boolean prepareWall(BloodCollision world, long base, double nx, double nz, double x, double y, double z, double minimum, double maximum, double radius, double offset, BloodGeometry out, int part) {
        return prepareWall(world, base, nx, nz, x, y, z, minimum, maximum, radius, offset, true, out, part);
    }

    public boolean prepareWall(BloodCollision world, long base, double nx, double nz, double x, double y, double z, double minimum, double maximum, double radius, double offset, boolean hanging, BloodGeometry out, int part) {
        // nx takes precedence when choosing the face; the face numbers match those in
        // joinCorners().
        int wallFace = nx < 0.0 ? 4 : nx > 0.0 ? 5 : nz < 0.0 ? 2 : 3;
        int model = world.prepareModelWall(base, wallFace, x, y, z, radius, minimum, maximum, offset, hanging, out, part);
        // A non-zero model result means the world handled the wall; only the value 2 gives true.
        if (model != 0) return model == 2;
        out.begin(part, x, y, z);
        // Invalid input, an empty range or a non-axis normal return false without an overflow
        // mark.
        if (!finite(x, y, z, radius, offset) || !Double.isFinite(minimum) || !Double.isFinite(maximum) || radius <= 0.0 || minimum >= maximum || !wallNormal(nx, nz)) return false;
        boolean xaxis = nx != 0.0;
        // The grid's first axis runs along the wall and the second is vertical from minimum to
        // maximum.
        double center = xaxis ? z : x, wallPlane = xaxis ? x : z;
        double min0 = center - radius, max0 = center + radius;
        if (!grid(min0, max0, minimum, maximum)) {
            out.markOverflow(part);
            fallbackWall(world, base, nx, nz, x, y, z, minimum, maximum, min0, max0, wallPlane, out, part);
            return false;
        }
        // Expected hit coordinate: the wall plane moved back against the normal by offset.
        double faceCoord = wallPlane - (xaxis ? nx : nz) * offset;
        int core = -1;
        double bestT = Double.POSITIVE_INFINITY;
        boolean coreSelf = false;
        for (int cell = 0; cell < cells; cell++) {
            int t = firstT + cell % columns, s = firstS + cell / columns;
            world.sampleWallSupport(base, nx, nz, xaxis ? x : t + 0.5, s + 0.5, xaxis ? t + 0.5 : z, sample.clear());
            if (!wall(sample, nx, nz, faceCoord, t, s)) continue;
            keys[cell] = sample.surfaceKey;
            supported[cell] = true;
            // Core candidates come only from the column containing the centre; a cell with the
            // base key beats others, then smaller vertical distance wins. With y = 10.3, rows 9,
            // 10 and 11 are 0.3, 0 and 0.7 away.
            if (center >= t && center <= t + 1.0) {
                double distance = Math.max(s - y, Math.max(0.0, y - s - 1.0));
                boolean self = sample.surfaceKey == base;
                if ((self || y >= s && y <= s + 1.0) && (self && !coreSelf || self == coreSelf && distance < bestT)) { bestT = distance; core = cell; coreSelf = self; }
            }
        }
        // Without a core, a single fallback patch is tried and the call reports false.
        if (core < 0) { fallbackWall(world, base, nx, nz, x, y, z, minimum, maximum, min0, max0, wallPlane, out, part); return false; }
        connected(core);
        for (int cell = 0; cell < cells; cell++) if (selected[cell]) {
            int t = firstT + cell % columns, s = firstS + cell / columns;
            out.add(part, xaxis ? BloodGeometry.WALL_X : BloodGeometry.WALL_Z, wallPlane, Math.max(min0, t), Math.min(max0, t + 1.0), Math.max(minimum, s), Math.min(maximum, s + 1.0));
        }
        // With hanging off the result is false even when patches were added.
        return hanging && emitWallHanging(world, nx, nz, min0, max0, minimum, maximum, wallPlane, out, part);
    }

    private boolean emitWallHanging(BloodCollision world, double nx, double nz, double min0, double max0, double minimum, double maximum, double wallPlane, BloodGeometry out, int part) {
        // Reuses queue as run lengths counted from the top row down: selected rows 0, 1, 2 in a
        // column give 3, 2, 1.
        for (int cell = cells - 1; cell >= 0; cell--) queue[cell] = selected[cell] ? 1 + (cell + columns < cells ? queue[cell + columns] : 0) : 0;
        boolean fall = false;
        byte kind = nx != 0.0 ? BloodGeometry.WALL_HANG_X : BloodGeometry.WALL_HANG_Z;
        for (int row = 0; row < rows; row++) {
            int s = firstS + row;
            // Rows at or below minimum leave no room for a hanging strip.
            if (minimum >= s) continue;
            int span = -1;
            double support = 0.0;
            boolean clear = true;
            // The extra column past the end closes a run touching the right border.
            for (int column = 0; column <= columns; column++) {
                int cell = row * columns + column;
                // A lower edge is a selected cell with no selected cell beneath it that the world
                // reports as open.
                boolean edge = column < columns && selected[cell] && (row == 0 || !selected[cell - columns]) && world.wallEdgeOpen(keys[cell], nx, nz);
                if (edge) {
                    // Wall height above this edge, capped at maximum.
                    double depth = Math.min(maximum, s + queue[cell]) - s;
                    if (span < 0) { span = column; support = depth; clear = true; }
                    else support = Math.min(support, depth);
                    clear &= world.wallHangingClear(keys[cell], nx, nz, minimum);
                } else if (span >= 0) {
                    // A hanging strip spans minimum up to the edge row, and only when every cell
                    // in the run is clear.
                    if (clear) out.add(part, kind, wallPlane, Math.max(min0, firstT + span), Math.min(max0, firstT + column), minimum, s);
                    fall |= !clear || BloodGeometryWall.shouldFall(s - minimum, support);
                    span = -1;
                }
            }
        }
        return fall;
    }

    private void fold(BloodCollision world, long base, int nx, int nz, double edge, double min0, double max0, double revealMax, double first, double top, double offset, BloodGeometry out, int part) {
        // No overhang beyond the edge or an empty span emits nothing.
        if (revealMax <= 0.0 || min0 >= max0) return;
        boolean xaxis = nx != 0;
        int normal = xaxis ? nx : nz;
        byte kind = nx < 0 ? BloodGeometry.WEST : nx > 0 ? BloodGeometry.EAST : nz < 0 ? BloodGeometry.NORTH : BloodGeometry.SOUTH;
        double wall = (min0 + max0) * 0.5;
        // Walks downward from just below first, at most MAX_CELLS rows, stopping at the first row
        // without a matching wall.
        int start = (int) Math.ceil(first) - 1, end = (int) Math.floor(first - revealMax), samples = 0;
        for (int row = start; row >= end && samples < MAX_CELLS; row--, samples++) {
            world.sampleWallSupport(base, nx, nz, xaxis ? edge : wall, row + 0.5, xaxis ? wall : edge, sample.clear());
            if (!wall(sample, nx, nz, edge, (int) Math.floor(wall), row)) break;
            // Strips sit offset outside the edge and are clamped to the revealed band and the
            // block's height plus offset.
            out.add(part, kind, edge + normal * offset, min0, max0, Math.max(top - revealMax, sample.minY + offset), Math.min(top, sample.maxY + offset));
        }
    }


    /**
     * join(), joinRange() and joinCorners() read this frame, so it must be set before emission.
     */
    private void joinSource(double x, double z, double half, double cos, double sin) {
        joinX = x;
        joinZ = z;
        joinHalf = half;
        joinCos = cos;
        joinSin = sin;
    }

    /**
     * Lays a flat strip at the source height from the block edge outward by offset, bridging the
     * gap between the ground patch and the side strip, clipped to the footprint.
     */
    private void join(BloodGeometry out, int part, boolean xaxis, int normal, double plane, double min0, double max0, double sourceY, double offset) {
        // Zero, negative or NaN offset leaves no gap to fill.
        if (!(offset > 0.0)) return;
        double ax = xaxis ? plane : min0, az = xaxis ? min0 : plane;
        double ux = ax - joinX, uz = az - joinZ;
        double dotX = joinCos * ux + joinSin * uz;
        double dotZ = -joinSin * ux + joinCos * uz;
        double slopeX = (xaxis ? joinSin : joinCos) / (2.0 * joinHalf);
        double slopeZ = (xaxis ? joinCos : -joinSin) / (2.0 * joinHalf);
        // UV of the edge start within the footprint square.
        double x = 0.5 + dotX / (2.0 * joinHalf), y = 0.5 + dotZ / (2.0 * joinHalf);
        joinLow = 0.0;
        joinHigh = max0 - min0;
        if (!joinRange(x, slopeX) || !joinRange(y, slopeZ) || !(joinHigh - joinLow > 0.0000000001)) return;
        double bx = xaxis ? plane : min0 + joinHigh;
        double bz = xaxis ? min0 + joinHigh : plane;
        ax = xaxis ? plane : min0 + joinLow;
        az = xaxis ? min0 + joinLow : plane;
        // UVs at the clipped ends; the outer vertices reuse them.
        double au = x + slopeX * joinLow, av = y + slopeZ * joinLow;
        double bu = x + slopeX * joinHigh, bv = y + slopeZ * joinHigh;
        double shiftX = xaxis ? normal * offset : 0.0, shiftZ = xaxis ? 0.0 : normal * offset;
        // West and south edges swap ends so all four sides produce triangles with the same
        // winding.
        if (normal * (xaxis ? 1 : -1) < 0) {
            double sx = ax; ax = bx; bx = sx;
            double sz = az; az = bz; bz = sz;
            double su = au; au = bu; bu = su;
            double sv = av; av = bv; bv = sv;
        }
        // Once more than 1022 entries exist, overflow is marked instead of adding the pair.
        if (out.count(part) > 1022) { out.markOverflow(part); return; }
        out.addTexturedTriangle(part, 1, ax, sourceY, az, bx, sourceY, bz, bx + shiftX, sourceY, bz + shiftZ, au, av, bu, bv, bu, bv);
        out.addTexturedTriangle(part, 1, ax, sourceY, az, bx + shiftX, sourceY, bz + shiftZ, ax + shiftX, sourceY, az + shiftZ, au, av, bu, bv, au, av);
    }

    /**
     * Intersects the parameter interval with where value + slope * p stays in [0, 1].
     */
    private boolean joinRange(double value, double slope) {
        // A near-zero slope makes the UV constant, so the interval is kept if the value already
        // lies within tolerance.
        if (Math.abs(slope) < 0.000000000000001) return value >= -0.0000000001 && value <= 1.0000000001;
        // With value -0.5 and slope 0.5, a = 1 and b = 3, so the interval narrows to 1..3.
        double a = -value / slope, b = (1.0 - value) / slope;
        joinLow = Math.max(joinLow, Math.min(a, b));
        joinHigh = Math.min(joinHigh, Math.max(a, b));
        return joinLow < joinHigh;
    }

    private static void fallbackGround(BloodGeometry out, int part, double y, double min0, double max0, double min1, double max1, double x0, double x1, double z0, double z1) {
        // The footprint square intersected with the caller's rectangle.
        out.add(part, BloodGeometry.TOP, y, Math.max(min0, x0), Math.min(max0, x1), Math.max(min1, z0), Math.min(max1, z1));
    }

    private void fallbackWall(BloodCollision world, long base, double nx, double nz, double x, double y, double z, double minimum, double maximum, double min0, double max0, double wallPlane, BloodGeometry out, int part) {
        // One sample at the source point; the world then extends the hit over minimum to maximum.
        world.sampleWallSupport(base, nx, nz, x, y, z, sample.clear());
        if (!sample.hit || !sample.wall) return;
        world.extendWall(sample, minimum, maximum);
        boolean xaxis = nx != 0.0;
        out.add(part, xaxis ? BloodGeometry.WALL_X : BloodGeometry.WALL_Z, wallPlane, Math.max(min0, xaxis ? sample.minZ : sample.minX), Math.min(max0, xaxis ? sample.maxZ : sample.maxX), Math.max(minimum, sample.minY), Math.min(maximum, sample.maxY));
    }

    private boolean grid(double min0, double max0, double min1, double max1) {
        return grid(min0, max0, min1, max1, MAX_CELLS);
    }

    /**
     * With min0 = -1.3 and max0 = 0.7, firstT is -2 and width 3.
     */
    private boolean grid(double min0, double max0, double min1, double max1, int budget) {
        if (!Double.isFinite(min0) || !Double.isFinite(max0) || !Double.isFinite(min1) || !Double.isFinite(max1) || min0 >= max0 || min1 >= max1) return false;
        firstT = (int) Math.floor(min0);
        firstS = (int) Math.floor(min1);
        long width = (long) Math.ceil(max0) - firstT, depth = (long) Math.ceil(max1) - firstS;
        // Widths are longs so the product cannot overflow before the budget test.
        if (width < 1L || depth < 1L || width > budget || depth > budget || width * depth > budget) return false;
        columns = (int) width;
        rows = (int) depth;
        cells = columns * rows;
        // Only the cells in use are cleared; keys keeps stale values.
        Arrays.fill(supported, 0, cells, false);
        Arrays.fill(selected, 0, cells, false);
        return true;
    }

    private void connected(int core) {
        // Each cell is enqueued at most once, so the queue never exceeds cells entries.
        int head = 0, tail = 1;
        queue[0] = core;
        selected[core] = true;
        while (head < tail) {
            int cell = queue[head++];
            int column = cell % columns;
            // Column checks stop horizontal neighbours from wrapping into the adjacent row.
            if (column > 0) tail = enqueue(cell - 1, tail);
            if (column + 1 < columns) tail = enqueue(cell + 1, tail);
            if (cell >= columns) tail = enqueue(cell - columns, tail);
            if (cell + columns < cells) tail = enqueue(cell + columns, tail);
        }
    }

    private int enqueue(int cell, int tail) {
        if (supported[cell] && !selected[cell]) { selected[cell] = true; queue[tail++] = cell; }
        return tail;
    }

    private static boolean horizontal(BloodCollision.Hit hit, double wanted, int cellX, int cellZ, boolean ceiling) {
        // Requires an exact vertical normal, a level within EPSILON and a hit box covering the
        // whole cell.
        return hit.hit && (ceiling ? hit.ceiling : hit.settleable) && hit.normalX == 0.0 && hit.normalY == (ceiling ? -1.0 : 1.0) && hit.normalZ == 0.0 && Math.abs(hit.y - wanted) <= EPSILON && hit.minX <= cellX + EPSILON && hit.maxX >= cellX + 1.0 - EPSILON && hit.minZ <= cellZ + EPSILON && hit.maxZ >= cellZ + 1.0 - EPSILON;
    }

    private static boolean wall(BloodCollision.Hit hit, double nx, double nz, double wanted, int tangent, int y) {
        boolean xaxis = nx != 0.0;
        // Requires the exact normal, the face at the wanted plane and a hit box covering the
        // tangent cell and row.
        return hit.hit && hit.wall && hit.normalX == nx && hit.normalY == 0.0 && hit.normalZ == nz && Math.abs((xaxis ? hit.x : hit.z) - wanted) <= EPSILON && (xaxis ? hit.minZ : hit.minX) <= tangent + EPSILON && (xaxis ? hit.maxZ : hit.maxX) >= tangent + 1.0 - EPSILON && hit.minY <= y + EPSILON && hit.maxY >= y + 1.0 - EPSILON;
    }

    private static boolean wallNormal(double nx, double nz) {
        // Accepts only a unit normal along x or z.
        return Math.abs(nx) == 1.0 && nz == 0.0 || Math.abs(nz) == 1.0 && nx == 0.0;
    }

    private static boolean finite(double x, double y, double z, double radius, double offset) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(radius) && Double.isFinite(offset);
    }
    /**Checks that a rotated footprint fits the cell budget.*/
    public static boolean fitsBudget(double radius, double facing) {
        // NaN radius fails the first test.
        if (!(radius > 0.0) || !Double.isFinite(radius) || !Double.isFinite(facing)) return false;
        // Full width of the rotated footprint's bounding box.
        double spread = 2.0 * radius * (Math.abs(Math.cos(facing)) + Math.abs(Math.sin(facing)));
        if (!Double.isFinite(spread) || spread > MAX_CELLS) return false;
        // One extra cell per side allows for a footprint that is not aligned to block edges;
        // radius 5 at facing 0 gives 11 * 11 = 121, which passes, while radius 7 gives 225, which
        // fails.
        long side = (long) Math.ceil(spread) + 1L;
        long conservative = side * side;
        return conservative <= MAX_CELLS && conservative <= 204L;
    }
}
