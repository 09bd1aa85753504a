/*
 * Exposes the shadowRenderTargets and deferredRenderer fields of the shader loader's rendering
 * pipeline through generated getters. Code outside that class can then reach its shadow targets
 * and deferred composite renderer.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import net.irisshaders.iris.pipeline.CompositeRenderer;
import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public interface OculusShadowTargetsAccessor {
    @Accessor("shadowRenderTargets")
    ShadowRenderTargets shadowTargets();

    @Accessor("deferredRenderer")
    CompositeRenderer deferredRenderer();
}
