// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import net.irisshaders.iris.pathways.FullScreenQuadRenderer;

/** Runs a pack's deferred or composite passes: each pass is one program drawn over the target. */
public class CompositeRenderer {
    private final int[] programs;

    public CompositeRenderer(int... programs) {
        this.programs = programs.clone();
    }

    public void renderAll() {
        for (int program : programs) {
            GlStateManager._glUseProgram(program);
            FullScreenQuadRenderer.INSTANCE.renderQuad();
        }
        GlStateManager._glUseProgram(0);
    }
}
