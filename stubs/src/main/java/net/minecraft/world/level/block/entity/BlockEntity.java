// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    @Nullable
    protected Level level;
    protected boolean remove;

    /**
     * The state argument is dropped, while the game's block entity keeps it as its block state.
     */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
    }

    public BlockEntityType<?> m_58903_() { return type; }

    public BlockPos m_58899_() { return worldPosition; }

    @Nullable
    public Level m_58904_() { return level; }

    public boolean m_58901_() { return remove; }

    public void setLevel(Level level) { this.level = level; }

    public void setRemoved() { remove = true; }
}
