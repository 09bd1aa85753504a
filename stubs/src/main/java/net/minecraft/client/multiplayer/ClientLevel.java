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

    /** Directional face shading: full on top, dimmer on the sides, half underneath; 1 unshaded. */
    @Override
    public float m_7717_(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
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
