/*
 * Passes the shader loader's texture and sampler binding calls to ShaderNativeTextures before they
 * run. Texture binds pass target, unit and texture. Sampler binds pass the unit and the loader's
 * static samplers array. When clearSamplers returns true, unbindAllSamplers is cancelled and the
 * loader's own unbinding does not run.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.common.program.ShaderNativeTextures;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.IrisRenderSystem", remap = false)
public abstract class OculusTextureScopeMixin {
    @Shadow
    private static int[] samplers;

    @Inject(method = "bindTextureToUnit(III)V", at = @At("HEAD"))
    private static void texture(int target, int unit, int texture, CallbackInfo callback) {
        ShaderNativeTextures.texture(target, unit, texture);
    }

    @Inject(method = "bindSamplerToUnit(II)V", at = @At("HEAD"))
    private static void sampler(int unit, int sampler, CallbackInfo callback) {
        ShaderNativeTextures.sampler(unit, samplers);
    }

    /**
     * cancellable = true is what allows callback.cancel to stop the method.
     */
    @Inject(method = "unbindAllSamplers()V", at = @At("HEAD"), cancellable = true)
    private static void clearSamplers(CallbackInfo callback) {
        if (ShaderNativeTextures.clearSamplers(samplers)) {
            callback.cancel();
        }
    }
}
