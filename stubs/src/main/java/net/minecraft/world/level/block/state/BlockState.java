// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block, its property values and its fluid. Shapes come from the block. */
public class BlockState {
    private final Block block;
    private final Map<String, Comparable<?>> values;
    private final FluidState fluid;
    private final int id;

    public BlockState(Block block, Map<String, Comparable<?>> values, FluidState fluid, int id) {
        this.block = block;
        this.values = Map.copyOf(values);
        this.fluid = fluid;
        this.id = id;
    }

    public Block m_60734_() { return block; }

    public int id() { return id; }

    public boolean m_60795_() { return block.properties().isAir(); }

    public FluidState m_60819_() { return fluid; }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return block.properties().shape(); }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.properties().collision(); }

    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return !Shapes.m_83157_(m_60812_(level, pos), Shapes.block(), BooleanOp.f_82687_);
    }

    /**
     * Reads the properties flag, while the game answers true exactly when the block implements
     * EntityBlock.
     */
    public boolean m_155947_() { return block.properties().hasBlockEntity(); }

    public RenderShape m_60799_() { return block.properties().renderShape(); }

    /** No stand-in block is drawn at a random offset. */
    public boolean m_271730_() { return false; }

    /** Zero: no stand-in block has an offset. */
    public Vec3 m_60824_(BlockGetter level, BlockPos pos) { return Vec3.f_82478_; }

    /** A fixed per-position seed. */
    public long m_60726_(BlockPos pos) {
        // The packed position is mixed unlike the game's seed function, so seeds do not match the
        // game's for the same position.
        long h = pos.m_121878_() * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ h >>> 32;
    }

    /** Forge: no stand-in block gives light of its own. */
    public int getLightEmission(BlockGetter level, BlockPos pos) { return 0; }

    @Override
    public String toString() {
        return "BlockState#" + id + values;
    }
}
