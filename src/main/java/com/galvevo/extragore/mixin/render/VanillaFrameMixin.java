/*
 * Drives blood's per-frame work from LevelRenderer.renderLevel: the frame begins at HEAD, the
 * translucent chunk draw is routed through the blood layer, the Fabulous composite gets a blood
 * pass, and native program preparation finishes at RETURN. Frame start and target preparation run
 * on every frame; shader loading and native preparation are skipped while ShaderPipeline is
 * active.
 */
package com.galvevo.extragore.mixin.render;

import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The level frame's hooks for the game without a shader pack, at the points the Oculus composite
 * mixin uses for packs: the blood layer's frame and loading at the start, the translucent chunk
 * layer handed to the blood layer, the Fabulous draw once the transparency chain has composed, and
 * the end of blood preparation at the end.
 */
@Mixin(LevelRenderer.class)
public abstract class VanillaFrameMixin {
	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void beginBloodFrame(PoseStack poseStack, float partialTick, long finishNanos,
			boolean drawBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
			Matrix4f projectionMatrix, CallbackInfo callback) {
		// Both run before the pipeline check, so the layer's frame state and targets exist with or
		// without a shader pack.
		BloodTranslucentLayer.beginFrame(partialTick);
		BloodTranslucentLayer.prepareTargets();
		if (ShaderPipeline.active())
			return;
		// Loading is started on every frame without a pack; preparingShaders then decides whether
		// the native preparation window opens.
		BloodParticleHandler.beginShaderLoading();
		// While the level is being prepared, the translucent pass gets a window to prepare the
		// capture programs in.
		if (BloodParticleHandler.preparingShaders())
			BloodTranslucentLayer.beginNativePreparation();
	}

	@Shadow
	private void renderChunkLayer(RenderType type, PoseStack pose, double x, double y, double z, Matrix4f projection) {}

	/**
	 * Runs where the pipeline begins translucents: the blood programs are prepared, then the pass is
	 * handed to the layer, which draws it once natively and once per peeled layer. With Embeddium,
	 * which draws the chunk layers itself, its draw mixin bounds and peels each batch.
	 */
	@Redirect(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderChunkLayer(Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/PoseStack;DDDLorg/joml/Matrix4f;)V"))
	private void drawTranslucentPass(LevelRenderer renderer, RenderType type, PoseStack pose, double x, double y, double z, Matrix4f projection) {
		// Only the layer equal to RenderType.m_110466_() takes the blood path; every other layer
		// is drawn unchanged.
		if (type != RenderType.m_110466_()) {
			renderChunkLayer(type, pose, x, y, z, projection);
			return;
		}
		// The call with false is made here, just before the translucents; finishBloodFrame makes
		// the call with true.
		if (!ShaderPipeline.active())
			BloodParticleHandler.prepareShaderPrograms(false);
		// Passing the draw as a Runnable lets the layer run it several times with the pose,
		// offsets and projection captured here.
		BloodTranslucentLayer.renderTerrain(type, pose, projection, () -> renderChunkLayer(type, pose, x, y, z, projection));
	}

	/**
	 * With Fabulous graphics the blood is drawn over the composed image, laying whatever lies in
	 * front of it over it again.
	 */
	@Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/PostChain;process(F)V", shift = At.Shift.AFTER))
	private void renderFabulousBlood(PoseStack poseStack, float partialTick, long finishNanos,
			boolean drawBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
			Matrix4f projectionMatrix, CallbackInfo callback) {
		// Injected just after PostChain.process, so it runs only on frames that process that post
		// chain.
		BloodParticleHandler.renderFabulous(camera, poseStack, partialTick);
	}

	/**
	 * Preparation completes only once the native window has (or it timed out), so the level's
	 * loading screen stays until then.
	 */
	@Inject(method = "renderLevel", at = @At("RETURN"))
	private void finishBloodFrame(PoseStack poseStack, float partialTick, long finishNanos,
			boolean drawBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
			Matrix4f projectionMatrix, CallbackInfo callback) {
		// While nativePreparationComplete is false this return keeps the final preparation from
		// running, and the check repeats on the next frame.
		if (ShaderPipeline.active() || !BloodTranslucentLayer.nativePreparationComplete())
			return;
		// The window is closed before the final preparation call, so prepareShaderPrograms(true)
		// never runs while it is open.
		BloodTranslucentLayer.endNativePreparation();
		BloodParticleHandler.prepareShaderPrograms(true);
	}
}
