// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    /**
     * Walks the blocks along the segment in order and returns the first hit on a block's collision
     * shape; fluids are not hit (ClipContext.Fluid.NONE).
     */
    default BlockHitResult m_45547_(ClipContext context) {
        // Minecraft returns a miss at once when from equals to; here a zero-length segment still
        // tests its start block.
        Vec3 from = context.from(), to = context.to();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int endX = Mth.m_14107_(to.f_82479_), endY = Mth.m_14107_(to.f_82480_), endZ = Mth.m_14107_(to.f_82481_);
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);
        double nextX = deltaX * (dx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double nextY = deltaY * (dy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double nextZ = deltaZ * (dz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            pos.m_122178_(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, dx, dy, dz);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (nextX <= nextY && nextX <= nextZ) {
                if (nextX > 1.0D) break;
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                if (nextY > 1.0D) break;
                y += stepY;
                nextY += deltaY;
            } else {
                if (nextZ > 1.0D) break;
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        Direction side = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, side, new BlockPos(endX, endY, endZ));
    }

    /** Nearest entry of the segment into one of the block's boxes, or null. */
    @Nullable
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, double dx, double dy, double dz) {
        BlockState state = m_8055_(pos);
        VoxelShape shape = state.m_60812_(this, pos);
        double best = Double.POSITIVE_INFINITY;
        Direction bestSide = null;
        double[] d = {dx, dy, dz};
        double[] o = {from.f_82479_ - pos.m_123341_(), from.f_82480_ - pos.m_123342_(), from.f_82481_ - pos.m_123343_()};
        for (AABB box : shape.toAabbs()) {
            double[] min = {box.f_82288_, box.f_82289_, box.f_82290_}, max = {box.f_82291_, box.f_82292_, box.f_82293_};
            double enter = 0.0D, exit = 1.0D;
            int enterAxis = -1;
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; axis++) {
                if (d[axis] == 0) {
                    missed = o[axis] < min[axis] || o[axis] > max[axis];
                    continue;
                }
                double t0 = (min[axis] - o[axis]) / d[axis], t1 = (max[axis] - o[axis]) / d[axis];
                if (t0 > t1) { double t = t0; t0 = t1; t1 = t; }
                if (t0 > enter) { enter = t0; enterAxis = axis; }
                exit = Math.min(exit, t1);
                missed = enter > exit;
            }
            if (!missed && enter < best) {
                best = enter;
                bestSide = switch (enterAxis) {
                    case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> dy > 0 ? Direction.DOWN : Direction.UP;
                    case 2 -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
                    default -> null;
                };
            }
        }
        if (best == Double.POSITIVE_INFINITY) return null;
        Vec3 at = new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best);
        // A segment starting inside a box reports the box with no entry face (UP).
        return new BlockHitResult(at, bestSide == null ? Direction.UP : bestSide, pos.m_7949_());
    }
}
