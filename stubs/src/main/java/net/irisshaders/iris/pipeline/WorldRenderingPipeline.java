// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
    WorldRenderingPhase getPhase();

    void setPhase(WorldRenderingPhase phase);

    RenderTargetStateListener getRenderTargetStateListener();
}
