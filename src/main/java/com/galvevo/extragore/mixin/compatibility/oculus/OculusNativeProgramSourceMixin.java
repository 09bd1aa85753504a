/*
 * Ties each program that the shader loader's ProgramBuilder builds to the vertex, geometry and
 * fragment source text it came from. When the static begin factory returns, the returned builder
 * is tested for the SourceOwner interface this mixin adds. Its rememberNativeSources then
 * registers the sources with ShaderNativeShadow under the builder's program field.
 * OculusNativeProgramLifecycleMixin later forgets those sources by the same id.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;
import com.google.common.collect.ImmutableSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramBuilder", remap = false)
public abstract class OculusNativeProgramSourceMixin implements ShaderNativeShadow.SourceOwner {
    @Shadow
    @Final
    private int program;

    /**
     * This is an instance method because the program id lives in the shadowed field of the built
     * object, which the static begin hook cannot read.
     */
    @Override
    @Unique
    public void rememberNativeSources(String vertexSource, String geometrySource, String fragmentSource) {
        ShaderNativeShadow.registerSources(program, vertexSource, geometrySource, fragmentSource);
    }

    @Inject(
            method =
                    "begin(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                            + "Lcom/google/common/collect/ImmutableSet;)Lnet/irisshaders/iris/gl/program/ProgramBuilder;",
            at = @At("RETURN"),
            require = 0)
    private static void rememberCompilerInputs(
            String name,
            String vertexSource,
            String geometrySource,
            String fragmentSource,
            ImmutableSet<Integer> samplers,
            CallbackInfoReturnable<Object> callback) {
        // The pattern test skips the call when the return value is null or does not implement
        // SourceOwner.
        if (callback.getReturnValue() instanceof ShaderNativeShadow.SourceOwner owner) {
            owner.rememberNativeSources(vertexSource, geometrySource, fragmentSource);
        }
    }
}
