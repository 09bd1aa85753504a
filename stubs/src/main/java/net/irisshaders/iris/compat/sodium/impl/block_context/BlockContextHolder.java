// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.compat.sodium.impl.block_context;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The block a chunk vertex encoder is writing: its id in the pack's block ids (-1 without one), its
 * render type, light emission and section-local position.
 */
public class BlockContextHolder {
    private final Object2IntMap<BlockState> blockStateIds;
    public int localPosX;
    public int localPosY;
    public int localPosZ;
    public short blockId = -1;
    public short renderType;
    public byte lightValue;

    public BlockContextHolder(Object2IntMap<BlockState> blockStateIds) {
        this.blockStateIds = blockStateIds;
    }

    public void setLocalPos(int x, int y, int z) {
        localPosX = x;
        localPosY = y;
        localPosZ = z;
    }

    public void set(BlockState state, short renderType, byte lightValue) {
        blockId = blockStateIds == null ? -1 : (short) blockStateIds.getOrDefault(state, -1);
        this.renderType = renderType;
        this.lightValue = lightValue;
    }
}
