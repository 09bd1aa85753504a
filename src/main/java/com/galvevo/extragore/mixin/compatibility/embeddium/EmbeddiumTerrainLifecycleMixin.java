/*
 * Ties blood's shader motion state to Embeddium's world renderer: at the start of every terrain
 * reload the captured state is cleared, before any section rebuilds and captures again.
 */
package com.galvevo.extragore.mixin.compatibility.embeddium;

import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class EmbeddiumTerrainLifecycleMixin {
	/**
	 * A terrain reload rebuilds every section, so the captured host quads blood follows are
	 * dropped; compiled programs and GL objects stay.
	 */
	@Inject(method = "reload()V", at = @At("HEAD"))
	private void resetShaderMotion(CallbackInfo callback) {
		ShaderMotion.clear();
	}
}
