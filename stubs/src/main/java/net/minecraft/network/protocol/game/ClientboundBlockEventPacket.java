// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** A block event (a piston moving, a chest opening) for the block at a position, with its two values. */
public record ClientboundBlockEventPacket(BlockPos pos, Block block, int id, int param) {
}
