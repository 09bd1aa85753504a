// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface LevelReader extends BlockAndTintGetter {
    /** Whether the chunk holding the position is loaded. */
    boolean m_46749_(BlockPos pos);

    Holder<Biome> m_204166_(BlockPos pos);
}
