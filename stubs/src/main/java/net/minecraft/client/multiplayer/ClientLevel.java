// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level {
    private final ModelDataManager modelDataManager = new ModelDataManager();

    public ClientLevel(ResourceKey<Level> dimension, int minBuildHeight, int height, Holder<Biome> biome,
            DamageSources damageSources) {
        super(true, dimension, minBuildHeight, height, biome, damageSources);
    }

    /**
     * The stand-in's own face shading: faces turned towards a light from above and the south-east
     * are brighter; 1 unshaded.
     */
    public float m_7717_(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        // The game uses fixed values (up 1, down 0.5, north and south 0.8, east and west 0.6);
        // here up gives about 0.93, down 0.6 and east 0.7.
        float facing = (direction.m_122429_() * 0.3F + direction.m_122430_() + direction.m_122431_() * 0.5F) / 1.2F;
        return 0.6F + 0.4F * Math.max(0.0F, facing);
    }

    /** The level renderer builds the changed block's section again. */
    @Override
    public void setBlockState(BlockPos pos, BlockState state) {
        super.setBlockState(pos, state);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) minecraft.f_91060_.setBlockDirty(pos);
    }

    public ModelDataManager getModelDataManager() { return modelDataManager; }
}
