// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block kind: its shapes and flags, shared by all of its states. */
public class Block {
    /** Every state ever created, indexed by its numeric id. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = withProperties(Map.of());
    }

    /** A state of this block with the given property values; it receives the next numeric id. */
    public BlockState withProperties(Map<String, Comparable<?>> values) {
        BlockState state = new BlockState(this, values, properties.fluid, STATE_IDS.size());
        STATE_IDS.add(state);
        return state;
    }

    public BlockState m_49966_() { return defaultState; }

    public Properties properties() { return properties; }

    /** A block event for a state of this block; plain blocks have none. */
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }

    /** A box given in 1/16 block units. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    /** Numeric id of a state, -1 for null. */
    public static int m_49956_(BlockState state) {
        // Null gives -1 here, while the game's getId gives 0 for null and for any state it has no
        // id for.
        return state == null ? -1 : state.id();
    }

    /** A face is drawn unless the neighbour is an occluding full cube. */
    public static boolean m_152444_(BlockState state, BlockGetter level, BlockPos pos, Direction side, BlockPos neighborPos) {
        // Ignores this state and the side, while the game also lets the state skip rendering
        // against its neighbour, compares the two face shapes and caches the answer.
        BlockState neighbor = level.m_8055_(neighborPos);
        return !neighbor.m_60734_().properties.occludes
                || Shapes.m_83157_(neighbor.m_60808_(level, neighborPos), Shapes.block(), BooleanOp.f_82687_);
    }

    /** Plain block settings; the defaults give a solid, occluding full cube with a model. */
    public static class Properties {
        VoxelShape shape = Shapes.block();
        VoxelShape collision = Shapes.block();
        FluidState fluid = new FluidState(Fluids.EMPTY, 0);
        RenderShape renderShape = RenderShape.MODEL;
        boolean air;
        boolean occludes = true;
        boolean blockEntity;

        public Properties shape(VoxelShape shape, VoxelShape collision) {
            this.shape = shape;
            this.collision = collision;
            return this;
        }

        public Properties fluid(FluidState fluid) { this.fluid = fluid; return this; }

        public Properties renderShape(RenderShape renderShape) { this.renderShape = renderShape; return this; }

        /**
         * The game's air() only marks the block as air. Here it also drops occlusion, hides the
         * model and empties both shapes.
         */
        public Properties air() {
            this.air = true;
            this.occludes = false;
            this.renderShape = RenderShape.INVISIBLE;
            return shape(Shapes.empty(), Shapes.empty());
        }

        public Properties noOcclusion() { this.occludes = false; return this; }

        public Properties blockEntity() { this.blockEntity = true; return this; }

        public VoxelShape shape() { return shape; }

        public VoxelShape collision() { return collision; }

        public RenderShape renderShape() { return renderShape; }

        public boolean isAir() { return air; }

        public boolean hasBlockEntity() { return blockEntity; }
    }
}
