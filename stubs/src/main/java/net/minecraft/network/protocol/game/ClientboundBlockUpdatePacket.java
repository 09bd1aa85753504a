// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The server's new state of one block. */
public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
}
