/*
 * Drops the shader sources remembered for a GL program when the shader loader's Program is
 * destroyed. The program is keyed by the id that getProgramId returns.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.Program", remap = false)
public abstract class OculusNativeProgramLifecycleMixin {
    @Shadow
    public abstract int getProgramId();

    /**
     * Runs at HEAD so the id is read before destroyInternal's own work. With require = 0, a
     * missing method only leaves the hook out.
     */
    @Inject(method = "destroyInternal()V", at = @At("HEAD"), require = 0)
    private void forgetCompilerInputs(CallbackInfo callback) {
        ShaderNativeShadow.forgetSources(getProgramId());
    }
}
