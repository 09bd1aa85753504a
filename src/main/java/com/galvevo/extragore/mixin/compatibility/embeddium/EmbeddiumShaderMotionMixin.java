/*
 * Hooks embeddium's chunk render to feed shadow and motion capture with the pass matrices. For
 * translucent terrain outside the shadow pass, it splits rendering into a depth pass, the water
 * effects, and a colour replay. The outer render opens a water-depth scope, completes it before
 * the renderer ends, draws water particles, then calls render again as a colour replay. Each draw
 * in executeDrawBatch goes through drawWaterDepth, which wraps it in a program chosen from the
 * shared static state. The static waterPass is closed at render head, before end, at return, and
 * whenever a draw fails.
 */
package com.galvevo.extragore.mixin.compatibility.embeddium;

import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepth;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepthProgram;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadows;
import com.galvevo.extragore.particle.BloodParticleHandler;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.DrawCommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlIndexType;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
public abstract class EmbeddiumShaderMotionMixin {
	/**
	 * True only inside the recursive render call made by finishWaterDepth. It stops that call from
	 * capturing again or opening a second depth scope.
	 */
	@Unique private boolean waterColorReplay;
	/**
	 * Static so the static draw redirect can see it. It is saved and restored around the replay,
	 * so a nested render keeps the outer value.
	 */
	@Unique private static boolean waterColorCommand;
	@Unique private static ShaderWaterDepthProgram.Pass waterPass;
	/**
	 * Set only by the outer translucent, non-shadow render. It is completed before end and cleared
	 * in finishWaterDepth before the replay starts.
	 */
	@Unique private ShaderWaterDepth.Scope waterDepth;

	@Shadow
	public abstract void render(ChunkRenderMatrices matrices, CommandList commands, ChunkRenderListIterable renderLists, TerrainRenderPass pass, CameraTransform camera);

	@Redirect(method = "executeDrawBatch", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/gl/device/DrawCommandList;multiDrawElementsBaseVertex(Lme/jellysquid/mods/sodium/client/gl/device/MultiDrawBatch;Lme/jellysquid/mods/sodium/client/gl/tessellation/GlIndexType;)V"))
	private static void drawWaterDepth(DrawCommandList commands, MultiDrawBatch batch, GlIndexType type) {
		try {
			if (!ShaderWaterDepth.drawing())
				try (var ignored = waterColorCommand ? ShaderWaterDepthProgram.beginColor(waterPass) : null) {
					commands.multiDrawElementsBaseVertex(batch, type);
				}
			else
				try (var ignored = ShaderWaterDepthProgram.begin(waterPass)) {
					commands.multiDrawElementsBaseVertex(batch, type);
				}
		} catch (RuntimeException | Error failure) {
			endWaterPass();
			throw failure;
		}
	}

	@Unique
	private static void endWaterPass() {
		// Safe to call repeatedly because the field is nulled after closing, which is why several
		// hooks can call it in sequence.
		if (waterPass != null)
			waterPass.close();
		waterPass = null;
	}

	@Inject(method = "render", at = @At("HEAD"))
	private void resetWaterPass(CallbackInfo callback) {
		// Drops any pass left open by an earlier render before this one starts.
		endWaterPass();
	}

	/**
	 * require = 0 lets the game run even if this injection point is not found, at the cost of
	 * skipping capture and water depth.
	 */
	@Inject(method = "render", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/shader/ChunkShaderInterface;setModelViewMatrix(Lorg/joml/Matrix4fc;)V", shift = At.Shift.AFTER), require = 0)
	private void replayTerrain(ChunkRenderMatrices matrices, CommandList commands, ChunkRenderListIterable lists, TerrainRenderPass pass, CameraTransform camera, CallbackInfo callback) {
		// The replay skips capture so shadow and motion matrices are recorded once per pass rather
		// than twice.
		if (!waterColorReplay) {
			ShaderShadows.capture(pass, matrices.projection(), matrices.modelView());
			ShaderMotion.terrain(pass, matrices.projection(), matrices.modelView());
			if (pass == DefaultTerrainRenderPasses.TRANSLUCENT && !ShaderPipeline.shadowPass())
				waterDepth = ShaderWaterDepth.begin();
		}
		// A pass opens either for the depth-only draw or for the colour replay. This injection
		// runs again inside the replay, so the replay gets its own pass.
		if (ShaderWaterDepth.drawing() || waterColorCommand)
			waterPass = ShaderWaterDepthProgram.beginPass();
	}

	@Inject(method = "render", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/ShaderChunkRenderer;end(Lme/jellysquid/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;)V"))
	private void restoreWaterDepth(ChunkRenderMatrices matrices, CommandList commands, ChunkRenderListIterable lists, TerrainRenderPass pass, CameraTransform camera, CallbackInfo callback) {
		endWaterPass();
		// Only the outer call completes the scope. The replay shares the same waterDepth reference
		// but must not complete it a second time.
		if (waterDepth != null && !waterColorReplay)
			waterDepth.complete();
	}

	// After the depth-only translucent pass, render the water effects and replay the pass for colour.
	@Inject(method = "render", at = @At("RETURN"))
	private void finishWaterDepth(ChunkRenderMatrices matrices, CommandList commands, ChunkRenderListIterable lists, TerrainRenderPass pass, CameraTransform camera, CallbackInfo callback) {
		endWaterPass();
		var depth = waterDepth;
		if (depth == null || waterColorReplay)
			return;
		// Cleared before recursing so the replay's own return hook, and any later render, finds no
		// scope to finish.
		waterDepth = null;
		try {
			BloodParticleHandler.renderShaderWaterBeforeTranslucent();
		} finally {
			waterColorReplay = true;
			var previousColorCommand = waterColorCommand;
			waterColorCommand = true;
			try {
				render(matrices, commands, lists, pass, camera);
			} finally {
				// Restores the saved command flag and the replay flag even if the replay throws,
				// so later draws are not stuck in colour mode.
				waterColorCommand = previousColorCommand;
				waterColorReplay = false;
			}
		}
	}
}
