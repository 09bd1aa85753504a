// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Block models by state and their renderers. A state that renders as a model is drawn as the boxes
 * of its outline shape; any other state gets the empty missing model.
 */
public class BlockRenderDispatcher {
    private static final BakedModel MISSING = new SimpleBakedModel(List.of(), Map.of(), false);

    private final Map<BlockState, BakedModel> models = new HashMap<>();
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(ModelBlockRenderer modelRenderer) {
        this.modelRenderer = modelRenderer;
    }

    /** getBlockModel */
    public BakedModel m_110910_(BlockState state) {
        BakedModel model = models.get(state);
        // Models are built on first request and cached per state, untextured, where Minecraft
        // looks them up among the models baked at resource loading.
        if (model == null && state.m_60799_() == RenderShape.MODEL) {
            model = SimpleBakedModel.ofShape(state.m_60808_(null, null));
            models.put(state, model);
        }
        return model == null ? MISSING : model;
    }

    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    /**
     * renderLiquid: the fluid block's faces (as the level renderer draws them) relative to its
     * section, with the block's light and no texture.
     */
    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState blockState,
            FluidState fluidState) {
        int light = LevelRenderer.m_109541_(level, pos);
        LevelRenderer.blockFaces(level, pos, pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15,
                (x, y, z, argb, normalX, normalY, normalZ) -> consumer.m_5483_(x, y, z)
                        .m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24).m_7421_(0.0F, 0.0F)
                        .m_85969_(light).m_5601_(normalX, normalY, normalZ).m_5752_());
    }

    /** Forge renderBatched */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType) {
        // Unlike Minecraft, there is no render-shape check and no crash report: every state goes
        // to tesselateBlock, which throws in this stub.
        modelRenderer.tesselateBlock(level, m_110910_(state), state, pos, poseStack, consumer, checkSides, random,
                state.m_60726_(pos), OverlayTexture.f_118083_, modelData, renderType);
    }
}
