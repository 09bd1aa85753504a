// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.color.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Tint colours by block. The stand-in's blocks have no colour source, so each gives -1 (no tint). */
public class BlockColors {
    /** getColor(BlockState, BlockAndTintGetter, BlockPos, int) */
    public int m_92577_(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        return -1;
    }
}
