// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: 14/16 high, drawn by its block entity's renderer rather than a block model. */
public class ChestBlock extends Block implements EntityBlock {
    /**
     * Each chest builds its own type, valid only for itself, while the game's chests share one
     * registered chest type.
     */
    private final BlockEntityType<BlockEntity> type = new BlockEntityType<>(Set.of(this));

    public ChestBlock() {
        super(new Properties().shape(m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D), m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D))
                .noOcclusion().renderShape(RenderShape.ENTITYBLOCK_ANIMATED).blockEntity());
    }

    public BlockEntityType<BlockEntity> type() { return type; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BlockEntity(type, pos, state); }
}
