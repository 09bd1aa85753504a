// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline.programs;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

public class ShaderAccess {
    /** The pack's translucent particle program if it has one, else the vanilla particle shader. */
    public static ShaderInstance getParticleTranslucentShader() {
        if (Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline pipeline) {
            ShaderInstance shader = pipeline.getShaderMap().getShader(ShaderKey.PARTICLES_TRANSLUCENT);
            if (shader != null) return shader;
        }
        return GameRenderer.m_172829_();
    }
}
