// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.compat.sodium.impl.block_context;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

/** The block a chunk vertex encoder is writing, with the pack's block ids, its section-local position and light. */
public class BlockContextHolder {
    private final Object2IntMap<BlockState> blockStateIds;
    public int localPosX;
    public int localPosY;
    public int localPosZ;
    public BlockState state;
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
        this.state = state;
        this.renderType = renderType;
        this.lightValue = lightValue;
    }
}
