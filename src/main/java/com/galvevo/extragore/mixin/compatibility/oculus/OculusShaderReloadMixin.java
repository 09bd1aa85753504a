/*
 * Tells blood's particle handler after each Iris shader reload, so blood rebuilds against the
 * newly loaded pack.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.particle.BloodParticleHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A shader-pack reload rebuilds blood's programs and motion state, as a resource reload does.
 * Without Oculus the target is absent and nothing is applied.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class OculusShaderReloadMixin {
    /**
     * require = 0 lets loading go on when the injection point isn't found; at RETURN the pack's
     * reload has completed.
     */
    @Inject(method = "reload()V", at = @At("RETURN"), require = 0)
    private static void bloodShadersReloaded(CallbackInfo callback) {
        BloodParticleHandler.shadersReloaded();
    }
}
