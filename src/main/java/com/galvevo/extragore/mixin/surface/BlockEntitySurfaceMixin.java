/*
 * Replaces the block-entity dispatcher's direct call to a renderer's render method inside
 * setupAndRender with a call to BloodParticleHandler.renderBlockEntity. A redirect removes the
 * original call, so whether and how the block entity is drawn now rests entirely on that handler.
 */
package com.galvevo.extragore.mixin.surface;

import com.galvevo.extragore.particle.BloodParticleHandler;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Block entities are drawn through blood, which observes their models as drawn. */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntitySurfaceMixin {
    /**
     * The handler is static and generic over the block entity type so that it matches the
     * signature of the redirected call.
     */
    @Redirect(method = "setupAndRender", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"))
    private static <T extends BlockEntity> void bloodRenderBlockEntity(BlockEntityRenderer<T> renderer, T entity,
                                                                       float partial, PoseStack pose,
                                                                       MultiBufferSource buffers, int light,
                                                                       int overlay) {
        // All seven values are forwarded unchanged, so the handler can invoke the renderer exactly
        // as the dispatcher would have.
        BloodParticleHandler.renderBlockEntity(renderer, entity, partial, pose, buffers, light, overlay);
    }
}
