// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

public class PipelineManager {
    private WorldRenderingPipeline pipeline;

    /** The current dimension's pipeline, or null before one is prepared. */
    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }
}
