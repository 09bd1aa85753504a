/*
 * Brackets each full-screen quad drawn by the Iris composite renderer with blood's shader hooks:
 * capture and compositing before the draw, restore and the after-atmosphere composite after it.
 * Both injections target the same renderQuad call, so each beginNativeSceneDraw is matched by an
 * endNativeSceneDraw for the same pass.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;
import com.galvevo.extragore.compatibility.shader.generic.ShaderSceneColorAliases;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks every deferred and composite pass between binding its program and drawing its quad,
 * where the pass's program and textures are current.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer", remap = false)
public abstract class OculusNativeShadowCaptureMixin {
    /**
     * The captures replay the bound program and put it back; the blood layer is composited into
     * the pack's scene before the pass reads it, and the pass's scene-corrected copy is swapped in
     * last.
     */
    @Inject(method = "renderAll", at = @At(value = "INVOKE",
            target = "Lnet/irisshaders/iris/pathways/FullScreenQuadRenderer;renderQuad()V"))
    private void beforePass(CallbackInfo callback) {
        ShaderNativeShadow.capture(this);
        ShaderSceneColorAliases.capture(this);
        // Compositing into the scene comes before beginNativeSceneDraw, so the swapped-in copy is
        // the last change made before the pass reads.
        ShaderLayer.compositeBeforeTemporal();
        ShaderLayer.beginNativeSceneDraw();
    }

    /**
     * After the pass has drawn, its own program is restored and underwater blood goes over the
     * atmosphere the pass wrote.
     */
    @Inject(method = "renderAll", at = @At(value = "INVOKE",
            target = "Lnet/irisshaders/iris/pathways/FullScreenQuadRenderer;renderQuad()V", shift = At.Shift.AFTER))
    private void afterPass(CallbackInfo callback) {
        // Ending the native scene draw first puts the pass's own program back before the
        // atmosphere composite draws.
        ShaderLayer.endNativeSceneDraw();
        ShaderLayer.compositeAfterAtmosphere();
    }
}
