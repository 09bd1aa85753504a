/*
 * Finds where blood meets water or lava. fluidAt describes the cell holding a point, and
 * traceFluid walks a segment cell by cell until it first reaches a fluid surface; both write into
 * a BloodCollision.Fluid owned by the caller. Each cell is read from the level at most once per
 * tick and kept in a map keyed by packed block position, with Cell objects reused from a pool.
 * beginTick must run at the start of each tick to release the stale samples and pool slots. Each
 * sampled surface is two planar triangles split along a diagonal chosen by BloodGeometryLiquid,
 * and the same split drives both hit testing and the reported heights.
 */
package com.galvevo.extragore.particle.state.liquid;

import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;
import com.galvevo.extragore.particle.motion.BloodCollision;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/**
 * Fluid queries for blood: the fluid cell at a point and the first fluid crossed by a segment.
 * Cells are sampled once per tick; beginTick drops the samples of the previous tick.
 *
 * <p>Corner heights h00, h01, h11 and h10 are absolute surface heights at the cell corners
 * (x, z), (x, z + 1), (x + 1, z + 1) and (x + 1, z). A corner averages the heights of the cells
 * of the same fluid around it, and reaches the block top where one of them continues upwards, so
 * neighbouring cells agree on their shared edges.</p>
 */
public final class BloodLiquidUtil {
    /**
     * Cap on the cells held within one tick. Reaching it clears the map and restarts the pool.
     */
    private static final int MAX_CACHED_CELLS = 65_536;
    /**
     * After this many cells a trace gives up and reports no fluid, even if the segment is not
     * finished.
     */
    private static final int MAX_TRACE_CELLS = 64;

    /**
     * One sampled cell. Type NONE marks a cached miss, and the heights are relative to the cell
     * bottom. All fields are overwritten when the pool slot is reused.
     */
    private static final class Cell {
        byte type;
        int identity;
        boolean exposed, alternateDiagonal;
        double h00, h01, h11, h10;
        double flowX, flowY, flowZ;
    }

    private final ClientLevel level;
    /** Embeddium draws fluid tops with its own diagonal choice, which the sampled surface follows. */
    private final boolean alternateRenderer;
    /**
     * Holds misses too, so a block without fluid is read from the level only once per tick.
     */
    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();
    /**
     * Cells are allocated once and handed out again from index 0 after each beginTick; used counts
     * the slots handed out this tick.
     */
    private final List<Cell> pool = new ArrayList<>();
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos upper = new BlockPos.MutableBlockPos();
    private int used;

    public BloodLiquidUtil(ClientLevel level) {
        this.level = level;
        this.alternateRenderer = ModList.get().isLoaded("embeddium");
    }

    /**
     * Clearing the map forces fresh samples. Resetting used lets the pool's Cell objects be
     * overwritten instead of allocating new ones.
     */
    public void beginTick() {
        cells.clear();
        used = 0;
    }

    /** 0 for no fluid, 1 for water and fluids tagged as water, 2 for lava and fluids tagged as lava. */
    public static byte material(BlockState state, Level level, BlockPos pos) {
        // A water tag wins over a lava tag. A fluid with neither tag counts as NONE, and every
        // query here ignores it.
        FluidState fluid = state.m_60819_();
        if (fluid.m_76178_()) return BloodCollision.Fluid.NONE;
        if (fluid.m_205070_(FluidTags.f_13131_)) return BloodCollision.Fluid.WATER;
        return fluid.m_205070_(FluidTags.f_13132_) ? BloodCollision.Fluid.LAVA : BloodCollision.Fluid.NONE;
    }

    /**
     * Describes the fluid cell holding the point, whatever the point's height inside it; surfaceY
     * is the surface height above (x, z). The hit point is the query point at fraction 0. Without
     * a fluid the result is cleared.
     */
    public void fluidAt(double x, double y, double z, BloodCollision.Fluid out) {
        // Uses floor instead of a plain cast, so negative coordinates such as -0.5 land in block
        // -1.
        int blockX = (int) Math.floor(x), blockY = (int) Math.floor(y), blockZ = (int) Math.floor(z);
        Cell cell = cell(blockX, blockY, blockZ);
        if (cell == null) {
            out.clear();
            return;
        }
        fill(cell, blockX, blockY, blockZ, x, y, z, 0.0, out);
    }

    /**
     * Finds the first point of the segment that lies in a fluid, at or below a cell's surface.
     * fraction is that point's share of the segment length, 0 when the segment starts in a fluid.
     * Without a fluid on the way the result is cleared, with fraction 1.
     */
    public void traceFluid(double x0, double y0, double z0, double x1, double y1, double z1,
            BloodCollision.Fluid out) {
        // Voxel walk: starting in the cell of the start point, each pass steps into the neighbour
        // across the nearest boundary, so the cells the segment touches are tested in order of
        // fraction.
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int blockX = (int) Math.floor(x0), blockY = (int) Math.floor(y0), blockZ = (int) Math.floor(z0);
        // A zero step leaves an infinite boundary fraction on that axis, so the walk never moves
        // along it.
        int stepX = dx > 0.0 ? 1 : dx < 0.0 ? -1 : 0;
        int stepY = dy > 0.0 ? 1 : dy < 0.0 ? -1 : 0;
        int stepZ = dz > 0.0 ? 1 : dz < 0.0 ? -1 : 0;
        // Segment fraction at which the next cell boundary on each axis is crossed, and the
        // fraction one whole cell takes on that axis.
        double nextX = boundary(x0, dx, blockX, stepX), deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double nextY = boundary(y0, dy, blockY, stepY), deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double nextZ = boundary(z0, dz, blockZ, stepZ), deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double enter = 0.0;
        // Each pass tests only the stretch [enter, exit] of the segment that lies inside the
        // current cell.
        for (int visited = 0; visited < MAX_TRACE_CELLS && enter <= 1.0; visited++) {
            // Clamped to 1, so the last cell is tested only up to the segment's end point.
            double exit = Math.min(1.0, Math.min(nextX, Math.min(nextY, nextZ)));
            Cell cell = cell(blockX, blockY, blockZ);
            if (cell != null) {
                double hit = firstBelow(cell, blockX, blockY, blockZ, x0, y0, z0, dx, dy, dz, enter, exit);
                // hit is a fraction of the whole segment, so the hit point is rebuilt from the
                // start point.
                if (hit >= 0.0) {
                    fill(cell, blockX, blockY, blockZ, x0 + dx * hit, y0 + dy * hit, z0 + dz * hit, hit, out);
                    return;
                }
            }
            // Stops once the tested stretch reached the segment's end, since there is no further
            // cell to enter.
            if (exit >= 1.0) break;
            enter = exit;
            // Ties go to x, then y. When a corner is crossed, the other axis's crossing sits at
            // the same fraction and is taken on the next pass as a zero-length stretch.
            if (nextX <= nextY && nextX <= nextZ) {
                blockX += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                blockY += stepY;
                nextY += deltaY;
            } else {
                blockZ += stepZ;
                nextZ += deltaZ;
            }
        }
        out.clear();
    }

    /**
     * Returns the fraction at which the segment reaches the far face on this axis: block + 1 when
     * moving up, block when moving down. Since block is the floor of start, the result is
     * positive, or zero when moving down from a start that lies exactly on an integer.
     */
    private static double boundary(double start, double delta, int block, int step) {
        if (step == 0) return Double.POSITIVE_INFINITY;
        double edge = step > 0 ? block + 1.0 : block;
        return (edge - start) / delta;
    }

    /**
     * First fraction in [enter, exit] at which the segment is at or below the cell's surface, or
     * -1. The height above the surface is linear on each triangle of the cell, so it is tested at
     * both ends and where the segment crosses the split diagonal, and the first crossing is
     * bisected.
     */
    private double firstBelow(Cell cell, int blockX, int blockY, int blockZ, double x0, double y0, double z0,
            double dx, double dy, double dz, double enter, double exit) {
        // If the segment enters the cell already at or below the surface, the entry fraction
        // itself is the hit.
        double previous = enter;
        double above = above(cell, blockX, blockY, blockZ, x0, y0, z0, dx, dy, dz, enter);
        if (above <= 0.0) return enter;
        // A diagonal fraction outside the stretch, or -1 for a segment parallel to the split,
        // leaves a single stretch up to exit.
        double diagonal = diagonalCrossing(cell.alternateDiagonal, blockX, blockZ, x0, z0, dx, dz);
        for (int part = 0; part < 2; part++) {
            // Part 0 ends at the diagonal only when the diagonal lies strictly inside the stretch.
            // Part 1 always ends at exit, and it is skipped when part 0 already reached exit.
            double end = part == 0 && diagonal > enter && diagonal < exit ? diagonal : exit;
            if (end <= previous) continue;
            // Only the end of each stretch needs testing: the height above the surface is linear
            // there and positive at the start, so a non-positive end means the first crossing lies
            // inside.
            if (above(cell, blockX, blockY, blockZ, x0, y0, z0, dx, dy, dz, end) <= 0.0) {
                double low = previous, high = end;
                // high always stays at or below the surface, so the returned point is inside the
                // fluid. After 32 halvings the bracket has shrunk to the stretch length times
                // 2^-32.
                for (int iteration = 0; iteration < 32; iteration++) {
                    double middle = (low + high) * 0.5;
                    if (above(cell, blockX, blockY, blockZ, x0, y0, z0, dx, dy, dz, middle) <= 0.0) high = middle;
                    else low = middle;
                }
                return high;
            }
            previous = end;
        }
        return -1.0;
    }

    /** Fraction at which the segment meets the cell's split line (see BloodGeometryLiquid.diagonalOffset). */
    private static double diagonalCrossing(boolean alternate, int blockX, int blockZ, double x0, double z0,
            double dx, double dz) {
        // The split line is x + z = offset for the alternate diagonal and x - z = offset
        // otherwise. Substituting x0 + dx t and z0 + dz t and solving for t gives the fraction; a
        // zero rate means the segment is parallel and gives -1.
        double offset = BloodGeometryLiquid.diagonalOffset(blockX, blockZ, alternate);
        double rate = alternate ? dx + dz : dx - dz;
        if (rate == 0.0) return -1.0;
        return (offset - (alternate ? x0 + z0 : x0 - z0)) / rate;
    }

    private double above(Cell cell, int blockX, int blockY, int blockZ, double x0, double y0, double z0,
            double dx, double dy, double dz, double fraction) {
        double x = x0 + dx * fraction, z = z0 + dz * fraction;
        // Positive above the surface, zero on it and negative below, measured in world units.
        return y0 + dy * fraction - surface(cell, blockX, blockY, blockZ, x, z);
    }

    private static double surface(Cell cell, int blockX, int blockY, int blockZ, double x, double z) {
        // Adds the cell bottom to the relative height that BloodGeometryLiquid interpolates from
        // the point's offsets inside the cell.
        return blockY + BloodGeometryLiquid.height(cell.h00, cell.h01, cell.h11, cell.h10,
                x - blockX, z - blockZ, cell.alternateDiagonal);
    }

    private void fill(Cell cell, int blockX, int blockY, int blockZ, double x, double y, double z, double fraction,
            BloodCollision.Fluid out) {
        out.type = cell.type;
        out.identity = cell.identity;
        // Packs the position the same way as the sample map's key.
        out.key = BlockPos.m_121882_(blockX, blockY, blockZ);
        out.bottomY = blockY;
        out.surfaceY = surface(cell, blockX, blockY, blockZ, x, z);
        out.minX = blockX;
        out.maxX = blockX + 1.0;
        out.minZ = blockZ;
        out.maxZ = blockZ + 1.0;
        // Corner heights are stored relative to the cell bottom and reported as absolute heights.
        out.h00 = blockY + cell.h00;
        out.h01 = blockY + cell.h01;
        out.h11 = blockY + cell.h11;
        out.h10 = blockY + cell.h10;
        out.flowX = cell.flowX;
        out.flowY = cell.flowY;
        out.flowZ = cell.flowZ;
        out.exposed = cell.exposed;
        out.alternateDiagonal = cell.alternateDiagonal;
        out.hitX = x;
        out.hitY = y;
        out.hitZ = z;
        out.fraction = fraction;
    }

    /** The sampled cell, or null for no fluid, an unloaded chunk or a height outside the world. */
    private Cell cell(int blockX, int blockY, int blockZ) {
        long key = BlockPos.m_121882_(blockX, blockY, blockZ);
        Cell cell = cells.get(key);
        // A cached miss is returned as null without reading the level again.
        if (cell != null) return cell.type == BloodCollision.Fluid.NONE ? null : cell;
        // At the cap the whole tick's cache is dropped before sampling, so memory stays bounded
        // and cells seen earlier are sampled again if needed.
        if (cells.size() >= MAX_CACHED_CELLS) beginTick();
        cell = sample(blockX, blockY, blockZ);
        // Stored even when the type is NONE, so the miss is cached.
        cells.put(key, cell);
        return cell.type == BloodCollision.Fluid.NONE ? null : cell;
    }

    private Cell sample(int blockX, int blockY, int blockZ) {
        // Reuses the next pool slot when one exists and allocates otherwise. used advances either
        // way, so every sample in a tick gets its own object.
        Cell cell = used < pool.size() ? pool.get(used) : null;
        if (cell == null) pool.add(cell = new Cell());
        used++;
        // The type is reset first, so every early return below reports a miss and the slot's old
        // heights and flow are never read.
        cell.type = BloodCollision.Fluid.NONE;
        if (level == null) return cell;
        position.m_122178_(blockX, blockY, blockZ);
        if (level.m_151570_(position) || !level.m_46749_(position)) return cell;
        BlockState state = level.m_8055_(position);
        byte type = material(state, level, position);
        if (type == BloodCollision.Fluid.NONE) return cell;
        FluidState fluid = state.m_60819_();
        Fluid kind = fluid.m_76152_();
        cell.type = type;
        cell.identity = BuiltInRegistries.f_257020_.m_7447_(kind) + 1;
        // A cell with the same fluid directly above is full and unexposed. All its corners are set
        // to the block top and no neighbours are read.
        cell.exposed = !sameFluidAbove(kind, blockX, blockY, blockZ);
        if (cell.exposed) {
            cell.h00 = corner(kind, blockX, blockY, blockZ);
            cell.h01 = corner(kind, blockX, blockY, blockZ + 1);
            cell.h11 = corner(kind, blockX + 1, blockY, blockZ + 1);
            cell.h10 = corner(kind, blockX + 1, blockY, blockZ);
        } else {
            cell.h00 = cell.h01 = cell.h11 = cell.h10 = 1.0;
        }
        // The diagonal depends on the corner heights and the renderer flag, so it is chosen only
        // after all four corners are known.
        cell.alternateDiagonal = BloodGeometryLiquid.usesAlternate(
                cell.h00, cell.h01, cell.h11, cell.h10, alternateRenderer);
        // The flow vector is copied into plain doubles, so the Vec3 itself is not kept.
        Vec3 flow = fluid.m_76179_(level, position);
        cell.flowX = flow.f_82479_;
        cell.flowY = flow.f_82480_;
        cell.flowZ = flow.f_82481_;
        return cell;
    }

    /** Surface height, relative to the cell bottom, at the corner (x, z) of the four cells around it. */
    private double corner(Fluid kind, int x, int y, int z) {
        // Visits the four cells with x in [x - 1, x] and z in [z - 1, z], skipping those without
        // fluid or of a different fluid. Any matching cell with the same fluid above forces 1.0.
        // Example: two matching cells at 0.5 and 0.75 average to 0.625.
        double sum = 0.0;
        int count = 0;
        for (int cellZ = z - 1; cellZ <= z; cellZ++) {
            for (int cellX = x - 1; cellX <= x; cellX++) {
                neighbour.m_122178_(cellX, y, cellZ);
                FluidState fluid = level.m_6425_(neighbour);
                if (fluid.m_76178_() || !fluid.m_76152_().m_6212_(kind)) continue;
                if (sameFluidAbove(kind, cellX, y, cellZ)) return 1.0;
                sum += fluid.m_76155_(level, neighbour);
                count++;
            }
        }
        return count == 0 ? 0.0 : sum / count;
    }

    /**
     * Compares the fluid kind rather than the water or lava type, so a different fluid above
     * leaves the cell exposed.
     */
    private boolean sameFluidAbove(Fluid kind, int x, int y, int z) {
        upper.m_122178_(x, y + 1, z);
        FluidState above = level.m_6425_(upper);
        return !above.m_76178_() && above.m_76152_().m_6212_(kind);
    }
}
