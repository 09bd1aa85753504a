// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A piston; block event 0 extends it towards the direction given as the event's value. */
public class PistonBaseBlock extends Block {
    public PistonBaseBlock() {
        super(new Properties());
    }

    @Override
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // Only event 0 acts here, pushing along the event value. The game's piston takes its
        // facing from the state and retracts on events 1 and 2.
        return id == 0 && moveBlocks(level, pos, Direction.values()[param], true);
    }

    /**
     * Pushes the blocks in front, up to the first air and at most 12, one step along the direction;
     * the cell in front is left empty (the stand-in has no piston head). Mixins hook this method by name.
     */
    private boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        List<BlockPos> line = new ArrayList<>();
        for (BlockPos at = pos.m_121945_(direction); !level.m_8055_(at).m_60795_(); at = at.m_121945_(direction)) {
            if (line.size() == 12) return false;
            line.add(at);
        }
        for (int i = line.size() - 1; i >= 0; i--) level.setBlock(line.get(i).m_121945_(direction), level.m_8055_(line.get(i)), 2);
        if (!line.isEmpty()) level.setBlock(line.get(0), Blocks.f_50016_.m_49966_(), 2);
        return true;
    }
}
