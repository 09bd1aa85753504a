/*
 * Finds where a blood particle's path first meets block geometry models by walking the cells a
 * segment crosses and testing each model quad as two triangles. For each cell, `owners` builds a
 * 27-bit mask of the blocks in the surrounding 3x3x3 whose geometry can reach that cell, and
 * caches it until `beginTick`. When many particles are live, whole cells' owner models and
 * prepared triangle data are kept in shared slots, so repeat traces through a cell skip model
 * lookups. These slots are dropped whenever the lookup's snapshot revision or the sharing tier
 * changes. The closest hit across all tests is kept in the `nearest` and `selected` fields, and
 * `write` turns it into a `BloodCollision.Hit`.
 */
package com.galvevo.extragore.particle.motion;

import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.galvevo.extragore.particle.model.SurfaceLookup;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

final class BloodModelCollision {
    /**
     * Caps both the cells one `trace` walks and the centre-sample cache, whose slot formula yields
     * 0 to 63.
     */
    private static final int MAX_CELLS = 64;
    /**
     * Past this many entries per tick, masks are still computed but no longer stored.
     */
    private static final int CELL_CACHE_LIMIT = 4_096;
    private static final int SHARED_CELL_CAPACITY = 512;
    /**
     * One entry per neighbour offset around a cell, matching the 27 mask bits that `owners`
     * produces.
     */
    private static final int SHARED_OWNERS = 27;
    private static final Direction[] DIRECTIONS = Direction.values();

    private final ClientLevel level;
    private final SurfaceLookup models;
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    private final Long2IntOpenHashMap cellOwners = new Long2IntOpenHashMap(256);
    private final Long2IntOpenHashMap sharedCells = new Long2IntOpenHashMap(SHARED_CELL_CAPACITY);
    /**
     * Flat layout: slot * 27 + owner bit, so each shared cell keeps up to 27 owner models.
     */
    private final BloodGeometryModel[] sharedModels =
        new BloodGeometryModel[SHARED_CELL_CAPACITY * SHARED_OWNERS];
    /**
     * Same layout as `sharedModels`, holding handles from `preparedModels.prepare` for the
     * prepared triangle tests.
     */
    private final int[] sharedPrepared = new int[SHARED_CELL_CAPACITY * SHARED_OWNERS];
    private final int[] sharedMasks = new int[SHARED_CELL_CAPACITY];
    private final BloodMotionModel.Prepared preparedModels =
        new BloodMotionModel.Prepared();
    private int sharingTier;
    private int sharedCellLimit;
    private int sharedCellCount;
    /**
     * Revision recorded at the last clear; a mismatch in `testSharedOwners` throws every shared
     * slot away.
     */
    private long sharedSnapshot;
    private long sharedCellHits;
    private long sharedModelLookupsAvoided;
    /**
     * Per-tick cache of `sample` results for block-centre probes, indexed by the slot computed in
     * `sample`.
     */
    private final BloodGeometryModel[] centerModels = new BloodGeometryModel[MAX_CELLS];
    private final double[] centerStarts = new double[MAX_CELLS];
    private final double[] centerDistances = new double[MAX_CELLS];
    private final int[] centerQuads = new int[MAX_CELLS];
    private final int[] centerTriangles = new int[MAX_CELLS];
    /**
     * Parametric distance of the best hit so far along the segment being tested; in `trace`, 1.0
     * is the segment end.
     */
    private double nearest;
    private int selectedQuad;
    private int selectedTriangle;
    private BloodGeometryModel selectedModel;
    private long selectedKey;
    /**
     * Diagnostic counters, only ever incremented in this class.
     */
    long ownerCellsBuilt;
    long ownerStateReads;

    BloodModelCollision(ClientLevel level, SurfaceLookup models) {
        this.level = level;
        this.models = models;
        // -1 marks a missing entry, because a real mask uses only bits 0 to 26 and is never
        // negative.
        this.cellOwners.defaultReturnValue(-1);
        this.sharedCells.defaultReturnValue(-1);
    }

    void beginTick() {
        // Drops every per-tick cache, so no mask, shared model or centre result from an earlier
        // tick is reused.
        cellOwners.clear();
        clearSharedCells();
        Arrays.fill(centerModels, null);
        selectedModel = null;
    }

    void configureMotionPopulation(int live) {
        // For example, 1,200 live particles give tier 2, and 499 gives tier 0.
        int tier = live < 500 ? 0 : live < 1_000 ? 1 : live < 1_500 ? 2 : 3;
        if (sharingTier == tier)
            return;
        sharingTier = tier;
        // Tier 1 gives 512 >>> 2 = 128 slots, tier 2 gives 256 and tier 3 gives 512; tier 0
        // disables sharing.
        sharedCellLimit = tier == 0 ? 0 : SHARED_CELL_CAPACITY >>> (3 - tier);
        // Clearing keeps `sharedCellCount` at or under the new limit. `testSharedOwners` stops
        // only on equality, so a count left above a lower limit would keep growing past the
        // arrays.
        clearSharedCells();
    }

    int motionSharingTier() {
        return sharingTier;
    }

    int motionSharedCellLimit() {
        return sharedCellLimit;
    }

    int motionSharedCellCount() {
        return sharedCellCount;
    }

    long motionSharedCellHits() {
        return sharedCellHits;
    }

    long motionSharedModelLookupsAvoided() {
        return sharedModelLookupsAvoided;
    }

    int motionPreparedModelCount() {
        return preparedModels.modelCount();
    }

    int motionPreparedTriangleCount() {
        return preparedModels.triangleCount();
    }

    long motionPreparedBytes() {
        // Counts the whole `sharedPrepared` array whether or not it is used: 512 * 27 * 4 = 55,296
        // bytes on top of the prepared models.
        return preparedModels.bytes() + (long) sharedPrepared.length * Integer.BYTES;
    }

    private void clearSharedCells() {
        // Only the slots used since the last clear can hold references, so only that prefix is
        // nulled.
        Arrays.fill(sharedModels, 0, sharedCellCount * SHARED_OWNERS, null);
        sharedCells.clear();
        preparedModels.clear();
        sharedCellCount = 0;
        sharedModelLookupsAvoided = 0L;
        sharedCellHits = 0L;
        sharedSnapshot = models.motionSnapshotRevision();
    }

    /**
     * True when no block in the 3x3x3 around the cell contributes geometry; it shares the per-tick
     * mask cache.
     */
    boolean isEmptyCell(long key) {
        return owners(
            BlockPos.m_121983_(key), BlockPos.m_122008_(key), BlockPos.m_122015_(key)) == 0;
    }

    /**
     * Computes the owner mask for one cell, reading the states of all 27 neighbours on a cache
     * miss.
     */
    private int owners(int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        int cached = cellOwners.get(key);
        if (cached >= 0)
            return cached;
        ownerCellsBuilt++;
        int mask = 0;
        for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++)
            for (int oz = -1; oz <= 1; oz++) {
                position.m_122178_(x + ox, y + oy, z + oz);
                BlockState state = models.stateIfLoaded(position);
                // An unloaded neighbour contributes no bit.
                if (state == null) continue;
                ownerStateReads++;
                if (state.m_60795_()) continue;
                BloodGeometryModel model = models.getForTick(position, state);
                // Incomplete models and models without quads can never produce a hit, so they own
                // nothing.
                if (!model.rawComplete() || model.quadCount() == 0) continue;
                // The cell lies at offset (-ox, -oy, -oz) from the neighbour, so overlap is tested
                // there. For example, offset (1, 0, -1) sets bit 2*9 + 1*3 + 0 = 21.
                boolean ownCell = ox == 0 && oy == 0 && oz == 0;
                // Bit index encodes the neighbour offset as (ox+1)*9 + (oy+1)*3 + (oz+1).
                if (ownCell
                    || !BloodMotionModel.withinOwner(model)
                    && BloodMotionModel.overlapsCell(model, -ox, -oy, -oz))
                    mask |= 1 << ((ox + 1) * 9 + (oy + 1) * 3 + oz + 1);
            }
        if (cellOwners.size() < CELL_CACHE_LIMIT)
            cellOwners.put(key, mask);
        return mask;
    }

    /**
     * Walks the grid cell by cell from (x0, y0, z0) to (x1, y1, z1), tracking the parametric time
     * at which each axis next crosses a boundary.
     */
    void trace(double x0, double y0, double z0, double x1, double y1, double z1, BloodCollision.Hit out) {
        out.clear();
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        // A zero-length move cannot hit anything, so `out` stays cleared.
        if (dx == 0.0 && dy == 0.0 && dz == 0.0)
            return;
        int x = Mth.m_14107_(x0);
        int y = Mth.m_14107_(y0);
        int z = Mth.m_14107_(z0);
        int sx = Double.compare(dx, 0.0);
        int sy = Double.compare(dy, 0.0);
        int sz = Double.compare(dz, 0.0);
        // Example: x0 = 0.25 and dx = 2 give cell 0 and tx = (1 - 0.25) / 2 = 0.375. A stationary
        // axis gets infinity, so it never steps.
        double tx = boundary(x0, x, dx, sx);
        double ty = boundary(y0, y, dy, sy);
        double tz = boundary(z0, z, dz, sz);
        // Time to cross one whole cell on this axis; dx = 2 gives 0.5.
        double stepX =
            dx == 0.0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double stepY =
            dy == 0.0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double stepZ =
            dz == 0.0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        nearest = Double.POSITIVE_INFINITY;
        selectedModel = null;
        // The walk ends after 64 cells, or when y leaves the two level limits, or when the level
        // check on the position fails.
        for (int visited = 0; visited < MAX_CELLS
            && y >= level.m_141937_()
            && y < level.m_151558_(); visited++) {
            position.m_122178_(x, y, z);
            if (!level.m_46749_(position))
                break;
            testOwners(x, y, z, x0, y0, z0, dx, dy, dz);
            // Time at which the segment leaves the current cell.
            double exit = Math.min(tx, Math.min(ty, tz));
            // A hit at or before the exit cannot be beaten by later cells. `exit` > 1 means the
            // segment ends inside this cell.
            if (nearest <= exit + 1e-9 || exit > 1.0
                || !Double.isFinite(exit))
                break;
            // Axes whose boundaries fall within 1e-12 of the exit step together, so the walk
            // passes straight through edges and corners.
            if (tx <= exit + 1e-12) {
                x += sx;
                tx += stepX;
            }
            if (ty <= exit + 1e-12) {
                y += sy;
                ty += stepY;
            }
            if (tz <= exit + 1e-12) {
                z += sz;
                tz += stepZ;
            }
        }
        // `nearest` is a fraction of the full segment, so the hit point is interpolated from the
        // original start.
        if (selectedModel != null)
            write(out, x0 + dx * nearest, y0 + dy * nearest, z0 + dz * nearest);
    }

    /**
     * Fast path for a segment that starts in the known cell (x, y, z): if it cannot leave that
     * cell, only that cell's owners are tested.
     */
    void traceWithinCell(
        int x,
        int y,
        int z,
        double x0,
        double y0,
        double z0,
        double x1,
        double y1,
        double z1,
        BloodCollision.Hit out) {
        out.clear();
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        if ((dx == 0.0 && dy == 0.0 && dz == 0.0)
            || y < level.m_141937_()
            || y >= level.m_151558_())
            return;
        // Example: p = 5.2, delta = 0.3 and cell 5 leave 0.8 to the boundary, which exceeds 0.3,
        // so this axis stays inside.
        if (endsBeforeCellBoundary(x0, dx, x)
            && endsBeforeCellBoundary(y0, dy, y)
            && endsBeforeCellBoundary(z0, dz, z)) {
            position.m_122178_(x, y, z);
            if (!level.m_46749_(position))
                return;
            nearest = Double.POSITIVE_INFINITY;
            selectedModel = null;
            testOwners(x, y, z, x0, y0, z0, dx, dy, dz);
            if (selectedModel != null)
                write(out, x0 + dx * nearest, y0 + dy * nearest, z0 + dz * nearest);
            return;
        }
        // Any axis that reaches or crosses its boundary needs the full walk.
        trace(x0, y0, z0, x1, y1, z1, out);
    }

    private void testOwners(
        int x,
        int y,
        int z,
        double x0,
        double y0,
        double z0,
        double dx,
        double dy,
        double dz) {
        // The shared path handles the cell whenever it returns true; otherwise models are looked
        // up one owner at a time.
        if (sharedCellLimit > 0
            && testSharedOwners(x, y, z, x0, y0, z0, dx, dy, dz))
            return;
        int candidates = owners(x, y, z);
        while (candidates != 0) {
            // Takes the lowest set bit, and the next line clears it, so each owner is visited once
            // in bit order.
            int owner = Integer.numberOfTrailingZeros(candidates);
            candidates &= candidates - 1;
            // Reverses the bit encoding: bit 13 is the cell itself, and bit 0 is offset (-1, -1,
            // -1).
            int bx = x + owner / 9 - 1;
            int by = y + owner / 3 % 3 - 1;
            int bz = z + owner % 3 - 1;
            position.m_122178_(bx, by, bz);
            // The ray origin is made relative to the owner block, so quad coordinates stay
            // block-local while t stays comparable across owners.
            test(
                models.getForTick(position),
                position.m_121878_(),
                x0 - bx,
                y0 - by,
                z0 - bz,
                dx,
                dy,
                dz,
                -1);
        }
    }

    private boolean testSharedOwners(
        int x,
        int y,
        int z,
        double x0,
        double y0,
        double z0,
        double dx,
        double dy,
        double dz) {
        // A changed snapshot revision invalidates every stored model and prepared handle.
        if (sharedSnapshot != models.motionSnapshotRevision())
            clearSharedCells();
        // A false return sends the caller to the unshared path.
        if (!models.canShareMotionModels())
            return false;
        long key = BlockPos.m_121882_(x, y, z);
        int slot = sharedCells.get(key);
        if (slot >= 0) {
            int candidates = sharedMasks[slot];
            int base = slot * SHARED_OWNERS;
            sharedCellHits++;
            // Each set bit is a model lookup that the stored slot replaces.
            sharedModelLookupsAvoided += Integer.bitCount(candidates);
            while (candidates != 0) {
                int owner = Integer.numberOfTrailingZeros(candidates);
                candidates &= candidates - 1;
                int bx = x + owner / 9 - 1;
                int by = y + owner / 3 % 3 - 1;
                int bz = z + owner % 3 - 1;
                test(
                    sharedModels[base + owner],
                    BlockPos.m_121882_(bx, by, bz),
                    x0 - bx,
                    y0 - by,
                    z0 - bz,
                    dx,
                    dy,
                    dz,
                    -1,
                    sharedPrepared[base + owner]);
            }
            return true;
        }
        // All slots are in use, so this cell falls back to unshared testing.
        if (sharedCellCount == sharedCellLimit)
            return false;
        int mask = owners(x, y, z);
        // An empty cell has nothing to test and takes no slot.
        if (mask == 0)
            return true;
        if (!models.canShareMotionModels())
            return false;
        // The slot is reserved before filling; the finally block gives it back unless the fill
        // completes. `sharingTier` is checked again just before this, after `owners` ran.
        slot = sharedCellCount++;
        int base = slot * SHARED_OWNERS;
        int candidates = mask;
        boolean complete = false;
        try {
            while (candidates != 0) {
                int owner = Integer.numberOfTrailingZeros(candidates);
                candidates &= candidates - 1;
                int bx = x + owner / 9 - 1;
                int by = y + owner / 3 % 3 - 1;
                int bz = z + owner % 3 - 1;
                position.m_122178_(bx, by, bz);
                BloodGeometryModel model = models.getForTick(position);
                sharedModels[base + owner] = model;
                int prepared = preparedModels.prepare(model);
                sharedPrepared[base + owner] = prepared;
                test(
                    model,
                    position.m_121878_(),
                    x0 - bx,
                    y0 - by,
                    z0 - bz,
                    dx,
                    dy,
                    dz,
                    -1,
                    prepared);
            }
            // The fill counts only if the revision and sharing permission held throughout. An
            // exception also leaves `complete` false.
            complete = sharedSnapshot == models.motionSnapshotRevision()
                && models.canShareMotionModels();
        } finally {
            if (complete) {
                sharedMasks[slot] = mask;
                sharedCells.put(key, slot);
            } else {
                // Rolling back nulls the partial models. The tests already ran, so true is still
                // returned.
                Arrays.fill(sharedModels, base, base + SHARED_OWNERS, null);
                sharedCellCount--;
            }
        }
        return true;
    }

    /**
     * Probes a single block along one face direction and keeps only quads tagged with that face.
     */
    boolean sample(
        long key,
        int face,
        double x,
        double y,
        double z,
        double reach,
        BloodCollision.Hit out) {
        out.clear();
        // `face` indexes `Direction.values()`, so 0 and 1 are DOWN and UP.
        Direction direction = DIRECTIONS[face];
        double dx = direction.m_122429_();
        double dy = direction.m_122430_();
        double dz = direction.m_122431_();
        // The probe starts `reach` beyond the point and travels 2 * `reach` back through it. For
        // face 1 it starts 0.501 above the point and moves 1.002 downward.
        double ax = x + dx * reach;
        double ay = y + dy * reach;
        double az = z + dz * reach;
        nearest = Double.POSITIVE_INFINITY;
        selectedModel = null;
        position.m_122188_(key);
        BloodGeometryModel model = models.getForTick(position);
        double localY = ay - position.m_123342_();
        int slot = -1;
        // Only exact block-centre probes on faces 0 and 1 with reach 0.501 are cached, because
        // their start is fully determined by model and face.
        if (face < 2
            && reach == 0.501
            && x == position.m_123341_() + 0.5
            && y == position.m_123342_() + 0.5
            && z == position.m_123343_() + 0.5
            && model.rawComplete()
            && model.quadCount() > 0) {
            int identity = System.identityHashCode(model);
            // Folds the identity hash into 0 to 31, then interleaves the two faces: 0 to 63,
            // within `MAX_CELLS`.
            slot = ((identity ^ identity >>> 16) & 31) * 2 + face;
        }
        // Slots can collide, so a hit also needs the same model instance and the same local start
        // height.
        if (slot >= 0
            && centerModels[slot] == model
            && centerStarts[slot] == localY) {
            nearest = centerDistances[slot];
            selectedQuad = centerQuads[slot];
            selectedTriangle = centerTriangles[slot];
            if (selectedQuad >= 0) {
                selectedModel = model;
                selectedKey = key;
            }
        } else {
            test(
                model,
                key,
                ax - position.m_123341_(),
                localY,
                az - position.m_123343_(),
                -2.0 * dx * reach,
                -2.0 * dy * reach,
                -2.0 * dz * reach,
                face);
            if (slot >= 0) {
                centerModels[slot] = model;
                centerStarts[slot] = localY;
                centerDistances[slot] = nearest;
                // A miss is stored as quad -1, so a cached miss leaves `selectedModel` null.
                centerQuads[slot] =
                    selectedModel == null ? -1 : selectedQuad;
                centerTriangles[slot] = selectedTriangle;
            }
        }
        if (selectedModel == null)
            return false;
        // `nearest` is a fraction of the 2 * `reach` probe, measured from the start point a.
        write(
            out,
            ax - 2.0 * dx * reach * nearest,
            ay - 2.0 * dy * reach * nearest,
            az - 2.0 * dz * reach * nearest);
        return true;
    }

    /**
     * Test without prepared data: triangles are computed from the model's own quad corners.
     */
    private void test(
        BloodGeometryModel model,
        long key,
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        int onlyFace) {
        test(model, key, x, y, z, dx, dy, dz, onlyFace, -1);
    }

    private void test(
        BloodGeometryModel model,
        long key,
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        int onlyFace,
        int prepared) {
        if (!model.rawComplete())
            return;
        // Rejects the model early when its bounds cannot be hit before `nearest`.
        if (!BloodMotionModel.intersectsBounds(
            model, x, y, z, dx, dy, dz, nearest))
            return;
        for (int q = 0; q < model.quadCount(); q++) {
            int face = model.quadFace(q);
            if (onlyFace >= 0 && face != onlyFace)
                continue;
            // Each quad is split into triangles (0, 1, 2) and (0, 2, 3); prepared handle indexes 0
            // and 1 stand for the same two.
            double first = prepared >= 0
                ? preparedModels.triangle(prepared, q, 0, x, y, z, dx, dy, dz)
                : BloodMotionModel.triangle(
                    model, q, 0, 1, 2, x, y, z, dx, dy, dz);
            double second = prepared >= 0
                ? preparedModels.triangle(prepared, q, 1, x, y, z, dx, dy, dz)
                : BloodMotionModel.triangle(
                    model, q, 0, 2, 3, x, y, z, dx, dy, dz);
            double t = Math.min(first, second);
            // Strict comparison: on a tie, the earlier quad or owner keeps the hit.
            if (t < nearest) {
                nearest = t;
                selectedModel = model;
                selectedQuad = q;
                selectedKey = key;
                selectedTriangle = second < first ? 1 : 0;
            }
        }
    }

    /**
     * Turns the selected quad into a hit, using block-local corners offset by the block taken from
     * `selectedKey`.
     */
    private void write(BloodCollision.Hit out, double x, double y, double z) {
        BloodGeometryModel model = selectedModel;
        int q = selectedQuad;
        double bx = BlockPos.m_121983_(selectedKey);
        double by = BlockPos.m_122008_(selectedKey);
        double bz = BlockPos.m_122015_(selectedKey);
        Direction face = DIRECTIONS[model.quadFace(q)];
        double minX;
        double maxX;
        double minY;
        double maxY;
        double minZ;
        double maxZ;
        // A full cube collapses the box onto the hit face. For EAST, minX = maxX = bx + 1.
        if (model.fullCube()) {
            minX = bx + (face == Direction.EAST ? 1 : 0);
            maxX = bx + (face == Direction.WEST ? 0 : 1);
            minY = by + (face == Direction.UP ? 1 : 0);
            maxY = by + (face == Direction.DOWN ? 0 : 1);
            minZ = bz + (face == Direction.SOUTH ? 1 : 0);
            maxZ = bz + (face == Direction.NORTH ? 0 : 1);
        } else {
            // Any other shape uses the axis-aligned bounds of the quad's four corners.
            minZ = minY = minX = Double.POSITIVE_INFINITY;
            maxZ = maxY = maxX = Double.NEGATIVE_INFINITY;
            for (int c = 0; c < 4; c++) {
                minX = Math.min(minX, bx + model.quadX(q, c));
                maxX = Math.max(maxX, bx + model.quadX(q, c));
                minY = Math.min(minY, by + model.quadY(q, c));
                maxY = Math.max(maxY, by + model.quadY(q, c));
                minZ = Math.min(minZ, bz + model.quadZ(q, c));
                maxZ = Math.max(maxZ, bz + model.quadZ(q, c));
            }
        }
        // DOWN faces go to `setCeiling`; faces passing the axis check go to `setWall` with two of
        // the face's components; all remaining faces go to `set` with an upward normal.
        if (face == Direction.DOWN)
            out.setCeiling(x, y, z, selectedKey, minX, maxX, minZ, maxZ);
        else if (face.m_122434_().m_122479_())
            out.setWall(
                x,
                y,
                z,
                face.m_122429_(),
                face.m_122431_(),
                selectedKey,
                minX,
                maxX,
                minY,
                maxY,
                minZ,
                maxZ);
        else
            out.set(x, y, z, 0.0, 1.0, 0.0, true, selectedKey, minX, maxX, minZ, maxZ);
        // Stored after the set calls, because the ceiling and floor calls take no y bounds.
        out.minY = minY;
        out.maxY = maxY;
        // Picks the corners of the triangle that actually won, matching the split used in `test`.
        int b = selectedTriangle == 0 ? 1 : 2;
        int c = selectedTriangle == 0 ? 2 : 3;
        out.modelPlane = BloodGeometryModel.key(
            bx,
            by,
            bz,
            model.quadX(q, 0),
            model.quadY(q, 0),
            model.quadZ(q, 0),
            model.quadX(q, b),
            model.quadY(q, b),
            model.quadZ(q, b),
            model.quadX(q, c),
            model.quadY(q, c),
            model.quadZ(q, c));
    }

    /**
     * Example: p = 3.7, cell 3, delta = -0.5 and direction -1 give (3 - 3.7) / -0.5 = 1.4.
     */
    private static double boundary(double p, int cell, double delta, int direction) {
        return direction == 0
            ? Double.POSITIVE_INFINITY
            : ((direction > 0 ? cell + 1.0 : cell) - p) / delta;
    }

    /**
     * The comparison is strict, so a segment ending exactly on a boundary takes the full walk in
     * `trace`.
     */
    private static boolean endsBeforeCellBoundary(double p, double delta, int cell) {
        return delta == 0.0
            || (delta > 0.0 ? cell + 1.0 - p : p - cell) > Math.abs(delta);
    }
}
