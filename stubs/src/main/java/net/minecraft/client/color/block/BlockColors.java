// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tint colours by block; a block without a colour source gives -1 (no tint). */
public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    /** register */
    public void m_92589_(BlockColor color, Block... blocks) {
        for (Block block : blocks) blockColors.put(block, color);
    }

    /** getColor(BlockState, BlockAndTintGetter, BlockPos, int) */
    public int m_92577_(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.m_60734_());
        return color == null ? -1 : color.m_92566_(state, level, pos, tintIndex);
    }
}
