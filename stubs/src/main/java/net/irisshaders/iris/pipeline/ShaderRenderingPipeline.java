// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

/** A pipeline that runs a shader pack's programs. */
public interface ShaderRenderingPipeline extends WorldRenderingPipeline {
    boolean shouldOverrideShaders();
}
