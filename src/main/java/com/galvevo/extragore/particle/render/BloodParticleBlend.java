package com.galvevo.extragore.particle.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

final class BloodParticleBlend {
    private BloodParticleBlend() {
    }

    /**
     * Leaves GL_BLEND enabled and the separate blend functions set. Nothing here saves or restores
     * the previous state.
     */
    static void apply() {
        GL11.glEnable(GL11.GL_BLEND);
        // Color blends by source alpha; destination alpha accumulates coverage unscaled by source alpha.
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }
}
