// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block whose placed states carry a block entity. */
public interface EntityBlock {
    /**
     * The game's interface also has default ticker and listener methods.
     */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
