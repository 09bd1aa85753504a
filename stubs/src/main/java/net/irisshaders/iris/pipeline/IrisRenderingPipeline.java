// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.pipeline.programs.ShaderMap;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.targets.RenderTargets;

/** A shader pack's pipeline. Mixins hook its frame methods and read its private fields. */
public class IrisRenderingPipeline implements ShaderRenderingPipeline, RenderTargetStateListener {
    private final RenderTargets renderTargets;
    private final ShadowRenderTargets shadowRenderTargets;
    private final CompositeRenderer deferredRenderer;
    private final ShaderMap shaderMap;
    private WorldRenderingPhase phase = WorldRenderingPhase.NONE;

    public IrisRenderingPipeline(RenderTargets renderTargets, ShadowRenderTargets shadowRenderTargets, CompositeRenderer deferredRenderer,
            ShaderMap shaderMap) {
        this.renderTargets = renderTargets;
        this.shadowRenderTargets = shadowRenderTargets;
        this.deferredRenderer = deferredRenderer;
        this.shaderMap = shaderMap;
    }

    public void beginLevelRendering() {
        phase = WorldRenderingPhase.NONE;
    }

    /** Mixins hook the start of the translucent pass; the stand-in has nothing to switch. */
    public void beginTranslucents() {
    }

    public void finalizeLevelRendering() {
        phase = WorldRenderingPhase.NONE;
    }

    public ShaderMap getShaderMap() {
        return shaderMap;
    }

    @Override
    public boolean shouldOverrideShaders() {
        return true;
    }

    @Override
    public WorldRenderingPhase getPhase() {
        return phase;
    }

    @Override
    public void setPhase(WorldRenderingPhase phase) {
        this.phase = phase;
    }

    @Override
    public RenderTargetStateListener getRenderTargetStateListener() {
        return this;
    }

    /** The stand-in's pipeline keeps no targets of its own to rebind. */
    @Override
    public void setIsMainBound(boolean bound) {
    }
}
