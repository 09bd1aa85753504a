// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.targets;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * The pipeline's screen-sized targets (the mod reads the depth textures by reflection): colortex0,
 * kept twice so a full-screen pass reads one and writes the other, then flips them; depthtex0, the
 * scene depth; depthtex1, its copy from before the translucent terrain. The stand-in pack uses no
 * other colortex.
 */
public class RenderTargets {
    private final int width;
    private final int height;
    private final int[] colortex0 = new int[2];
    private int current;
    private final DepthTexture depthTexture;
    private final DepthTexture noTranslucents;
    private final int gbufferFramebuffer = GlStateManager.glGenFramebuffers();
    private final int passFramebuffer = GlStateManager.glGenFramebuffers();
    private final int copyFramebuffer = GlStateManager.glGenFramebuffers();

    public RenderTargets(int width, int height) {
        this.width = width;
        this.height = height;
        for (int i = 0; i < 2; i++) {
            colortex0[i] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, colortex0[i]);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                    (ByteBuffer) null);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        depthTexture = new DepthTexture(width, height);
        noTranslucents = new DepthTexture(width, height);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, copyFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, noTranslucents.getTextureId(), 0);
        GL11.glDrawBuffer(GL11.GL_NONE);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** depthtex0's texture id. */
    public int getDepthTexture() {
        return depthTexture.getTextureId();
    }

    /** depthtex1. */
    public DepthTexture getDepthTextureNoTranslucents() {
        return noTranslucents;
    }

    /** The colortex0 that passes read. */
    public int getColorTexture() {
        return colortex0[current];
    }

    /** Binds the framebuffer the gbuffer programs draw into: colortex0 and depthtex0. */
    public void bindGbuffer() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, gbufferFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colortex0[current], 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture.getTextureId(), 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glViewport(0, 0, width, height);
    }

    /** Binds the framebuffer a full-screen pass writes: the colortex0 passes do not read. */
    public void bindPass() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, passFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colortex0[1 - current], 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glViewport(0, 0, width, height);
    }

    /** After a pass: what it wrote is what the next one reads. */
    public void flip() {
        current = 1 - current;
    }

    /** depthtex1 becomes a copy of depthtex0. */
    public void copyNoTranslucents() {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, gbufferFramebuffer);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copyFramebuffer);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    }

    public void destroy() {
        GL11.glDeleteTextures(colortex0);
        depthTexture.destroy();
        noTranslucents.destroy();
        for (int framebuffer : new int[]{gbufferFramebuffer, passFramebuffer, copyFramebuffer}) {
            GlStateManager._glDeleteFramebuffers(framebuffer);
        }
    }
}
