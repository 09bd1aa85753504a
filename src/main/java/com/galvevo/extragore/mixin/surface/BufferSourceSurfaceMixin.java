/*
 * Wraps every vertex consumer returned by a buffer source's getBuffer: the result is handed, with
 * its render type, to BloodParticleHandler.observeVertices, and whatever that returns becomes the
 * caller's consumer.
 */
package com.galvevo.extragore.mixin.surface;

import com.galvevo.extragore.particle.BloodParticleHandler;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The buffers a block entity draws into pass its vertices to blood while blood observes it. */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class BufferSourceSurfaceMixin {
    @Inject(method = "getBuffer", at = @At("RETURN"), cancellable = true)
    private void bloodObserveVertices(RenderType type, CallbackInfoReturnable<VertexConsumer> callback) {
        // Setting the return value replaces the original consumer, so the handler has to give back
        // a usable consumer on every call, including calls where it observes nothing.
        callback.setReturnValue(BloodParticleHandler.observeVertices(type, callback.getReturnValue()));
    }
}
