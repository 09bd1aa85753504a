/*
 * Instruments LevelRenderer.renderChunkLayer for the translucent layer. The head records whether
 * the pass is translucent and may be bounded, the program hook starts the peel pass, each
 * section's offset upload decides whether its draw is relevant, each draw runs inside a peel
 * scope, and the clear hook ends the pass. The static fields carry state between these hooks
 * within one call, and other layers draw as they would without the mixin.
 */
package com.galvevo.extragore.mixin.render;

import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentProgram;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The vanilla twin of the Embeddium draw mixin: each section draw of the translucent chunk layer,
 * which the frame mixin hands to the blood layer's capture, is bounded and peeled.
 */
@Mixin(LevelRenderer.class)
public abstract class VanillaTranslucentPassMixin {
	/** State of the translucent pass being drawn; passes never nest. */
	@Unique private static boolean translucentPass;
	/**
	 * Handed to nativeTerrainBounds for every section of the pass; set at the pass head and
	 * cleared at its end.
	 */
	@Unique private static boolean boundedTerrain;
	/**
	 * Starts true and is reset to true after every draw, so a draw with no offset upload before it
	 * is never skipped.
	 */
	@Unique private static boolean relevantDraw = true;
	/**
	 * The camera position given to renderChunkLayer; adding a section offset gives that section's
	 * world origin.
	 */
	@Unique private static double cameraX, cameraY, cameraZ;

	@Inject(method = "renderChunkLayer", at = @At("HEAD"))
	private void beginPeelPass(RenderType type, PoseStack pose, double x, double y, double z, Matrix4f projection, CallbackInfo callback) {
		translucentPass = type == RenderType.m_110466_();
		// Reset on every pass so a value from an earlier pass never bounds this one.
		boundedTerrain = translucentPass && BloodTranslucentLayer.nativeTerrainClassificationNeeded()
			&& BloodTranslucentLayer.nativeTerrainTransformMatches(projection, pose.m_85850_().m_252922_())
			&& BloodTranslucentLayer.nativeTerrainCameraMatches(x, y, z);
		cameraX = x;
		cameraY = y;
		cameraZ = z;
	}

	@Inject(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ShaderInstance;apply()V", shift = At.Shift.AFTER))
	private void preparePeelProgram(CallbackInfo callback) {
		if (!translucentPass)
			return;
		BloodTranslucentLayer.prepareProgram();
		if (BloodTranslucentLayer.capturing())
			BloodTranslucentProgram.beginPass();
	}

	/**
	 * The section offset is the section's origin relative to the camera, so it gives the section's
	 * box for the relevance of the draw that follows.
	 */
	@Redirect(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/shaders/Uniform;set(FFF)V"))
	private void boundPeelSection(Uniform offset, float x, float y, float z) {
		// The redirected call is made first with the same values for every layer, so what gets
		// drawn is unchanged.
		offset.m_5889_(x, y, z);
		if (!translucentPass)
			return;
		// For example, camera (100.5, 64, -20) and offset (-4.5, -8, 12) give the box from (96,
		// 56, -8) to (112, 72, 8), one 16-block section.
		double minX = cameraX + x;
		double minY = cameraY + y;
		double minZ = cameraZ + z;
		relevantDraw = BloodTranslucentLayer.nativeTerrainBounds(boundedTerrain, minX, minY, minZ, minX + 16, minY + 16, minZ + 16);
	}

	@Redirect(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;draw()V"))
	private void peelSection(VertexBuffer buffer) {
		// The flag is read and reset before anything else, so this section's result never carries
		// into the next draw.
		boolean relevant = relevantDraw;
		relevantDraw = true;
		if (!translucentPass) {
			buffer.m_166882_();
			return;
		}
		// During capture a section outside the blood's volume is skipped.
		if (!relevant)
			return;
		// The scope is null when no capture applies to this draw.
		BloodTranslucentProgram.Scope peel = BloodTranslucentLayer.beginDraw();
		// The finally closes the scope even if the draw throws, so peel state never leaks into
		// later draws.
		try {
			buffer.m_166882_();
		} finally {
			if (peel != null)
				peel.close();
		}
	}

	/** Runs while the pass's program is still bound, so the kept peel scope is put back before it. */
	@Inject(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ShaderInstance;clear()V"))
	private void endPeelPass(CallbackInfo callback) {
		if (!translucentPass)
			return;
		// The flags are cleared here, so a later call for another layer never sees this pass's
		// state.
		translucentPass = false;
		boundedTerrain = false;
		BloodTranslucentLayer.nativeTerrainRelevant(false, true);
		if (BloodTranslucentLayer.capturing())
			BloodTranslucentProgram.endPass();
	}
}
