// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.compat.sodium.impl.block_context;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The block a chunk vertex encoder is writing, with the pack's block ids, its section-local position
 * and light. Not stood in: the encoder that would read it (XHFPTerrainVertex.write) is not either.
 */
public class BlockContextHolder {
    public BlockContextHolder(Object2IntMap<BlockState> blockStateIds) {
    }

    public void setLocalPos(int x, int y, int z) {
    }

    public void set(BlockState state, short renderType, byte lightValue) {
    }
}
