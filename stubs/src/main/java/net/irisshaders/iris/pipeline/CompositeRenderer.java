// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

import java.util.List;

import com.mojang.blaze3d.platform.GlStateManager;

import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.program.Program;
import net.irisshaders.iris.pathways.FullScreenQuadRenderer;
import net.irisshaders.iris.targets.RenderTargets;

import org.lwjgl.opengl.GL11;

/**
 * Runs a pack's deferred or composite passes: each pass is one program drawn over the screen, reading
 * colortex0 and writing the other colortex0, which the next pass then reads.
 */
public class CompositeRenderer {
    private final IrisRenderingPipeline pipeline;
    private final List<Program> passes;

    public CompositeRenderer(IrisRenderingPipeline pipeline, List<Program> passes) {
        this.pipeline = pipeline;
        this.passes = List.copyOf(passes);
    }

    /** Depth test, depth writes and blending are off for the passes and restored after them. */
    public void renderAll() {
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glDisable(GL11.GL_BLEND);
        RenderTargets targets = pipeline.getRenderTargets();
        for (Program pass : passes) {
            targets.bindPass();
            GlStateManager._glUseProgram(pass.getProgramId());
            pipeline.applyUniforms(pass.getProgramId());
            pipeline.bindSamplers(pass.getProgramId());
            FullScreenQuadRenderer.INSTANCE.renderQuad();
            targets.flip();
        }
        IrisRenderSystem.unbindAllSamplers();
        GlStateManager._glUseProgram(0);
        if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(depthMask);
        if (blend) GL11.glEnable(GL11.GL_BLEND);
    }
}
