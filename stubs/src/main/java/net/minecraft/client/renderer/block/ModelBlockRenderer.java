// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Tessellates block models into a consumer, lit per face. */
public class ModelBlockRenderer {
    /** Forge tesselateBlock with model data and render type; lighting and culling come with the renderer. */
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
            PoseStack poseStack, VertexConsumer consumer, boolean checkSides, RandomSource random, long seed,
            int packedOverlay, ModelData modelData, RenderType renderType) {
        // Always throws, unlike Minecraft, which tessellates the model's quads with smooth or flat
        // lighting.
        throw new UnsupportedOperationException("Block tessellation is not part of the stand-in yet");
    }
}
