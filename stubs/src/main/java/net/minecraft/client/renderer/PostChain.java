// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Fabulous graphics' transparency chain: the main image and the layer targets (translucent terrain,
 * item entities, particles, weather, clouds) are composed by depth, far to near, into a target whose
 * colour then replaces the main one.
 */
public class PostChain implements AutoCloseable {
    private static final String[] LAYERS = {"Translucent", "Item", "Particle", "Weather", "Cloud"};

    private final ShaderInstance shader;
    private final RenderTarget main;
    private final RenderTarget[] layers;
    private final TextureTarget result;
    private final int vertexArray = GL30.glGenVertexArrays();

    /**
     * Minecraft reads its passes and targets from a JSON file; this stub runs one shader in a
     * single pass over layer targets that must come in LAYERS order, at least five, and ignores
     * partialTick.
     */
    public PostChain(ShaderInstance shader, RenderTarget main, RenderTarget... layers) {
        this.shader = shader;
        this.main = main;
        this.layers = layers;
        this.result = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
    }

    /** process */
    public void process(float partialTick) {
        result.m_83947_(true);
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        shader.m_173350_("MainColor", main.m_83975_());
        shader.m_173350_("MainDepth", main.m_83980_());
        for (int i = 0; i < LAYERS.length; i++) {
            shader.m_173350_(LAYERS[i] + "Color", layers[i].m_83975_());
            shader.m_173350_(LAYERS[i] + "Depth", layers[i].m_83980_());
        }
        shader.apply();
        GL30.glBindVertexArray(vertexArray);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL30.glBindVertexArray(0);
        shader.clear();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, result.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        RenderSystem.enableDepthTest();
        main.m_83947_(false);
    }

    @Override
    public void close() {
        result.m_83930_();
        GL30.glDeleteVertexArrays(vertexArray);
        shader.close();
    }
}
