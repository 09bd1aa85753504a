// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;

/** The pack's pipeline for the current dimension; none while no pack is in use. */
public class PipelineManager {
    private WorldRenderingPipeline pipeline;

    /** The current dimension's pipeline, or null before one is prepared. */
    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    /** Builds the pipeline of the loaded pack for the dimension on first use; null without a pack. */
    public WorldRenderingPipeline preparePipeline(String dimension) {
        ShaderPack pack = Iris.getCurrentPack().orElse(null);
        // Later calls ignore the dimension and return the first pipeline, unlike Iris, which keeps
        // one pipeline per dimension.
        if (pipeline == null && pack != null) pipeline = new IrisRenderingPipeline(pack.getProgramSet(dimension), pack.customUniforms);
        return pipeline;
    }

    /** Destroys the pipeline's programs and targets. */
    public void destroyPipeline() {
        if (pipeline instanceof IrisRenderingPipeline iris) iris.destroy();
        pipeline = null;
    }
}
