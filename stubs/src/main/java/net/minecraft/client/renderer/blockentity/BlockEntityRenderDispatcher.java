// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer registered for each block entity type. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    /** getRenderer */
    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /** Draws a block entity of a level with its renderer, lit by the light at its position. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        // Needs only a renderer and a level; the game's dispatcher also checks that the type is
        // valid for the block state and asks the renderer's shouldRender, and it reports crashes.
        if (renderer != null && blockEntity.m_58904_() != null) {
            setupAndRender(renderer, blockEntity, partialTick, poseStack, bufferSource);
        }
    }

    /** Mixins hook the renderer call in this method by name. */
    private static <T extends BlockEntity> void setupAndRender(BlockEntityRenderer<T> renderer, T blockEntity,
            float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        int light = LevelRenderer.m_109541_(blockEntity.m_58904_(), blockEntity.m_58899_());
        renderer.render(blockEntity, partialTick, poseStack, bufferSource, light, OverlayTexture.f_118083_);
    }
}
