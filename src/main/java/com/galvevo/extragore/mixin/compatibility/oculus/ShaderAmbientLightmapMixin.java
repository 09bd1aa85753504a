/*
 * Mirrors the lightmap image's lifecycle into ShaderAmbient: updated after every texture update
 * and closed before the image is released.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.generic.ShaderAmbient;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the lightmap's pixels to the ambient lookup of shadowed blood whenever the game updates
 * them, and drops them when the lightmap closes.
 */
@Mixin(LightTexture.class)
public abstract class ShaderAmbientLightmapMixin {
    /** lightPixels */
    @Shadow
    @Final
    private NativeImage f_109871_;

    /**
     * At RETURN the pixels already hold this update's values.
     */
    @Inject(method = "updateLightTexture", at = @At("RETURN"))
    private void updateAmbient(float partialTick, CallbackInfo callback) {
        ShaderAmbient.updated(f_109871_);
    }

    /**
     * At HEAD the image is still open when ShaderAmbient is told, the same instance it was handed
     * in earlier updates.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void closeAmbient(CallbackInfo callback) {
        ShaderAmbient.closed(f_109871_);
    }
}
