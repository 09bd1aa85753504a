// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shadows;

import com.mojang.blaze3d.platform.GlStateManager;

import net.irisshaders.iris.targets.DepthTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * The shadow map: shadowtex0 (all terrain's depth from the sun) and shadowtex1 (its copy from
 * before the translucent terrain), square, with a sampler object that compares depths for a
 * sampler2DShadow.
 */
public class ShadowRenderTargets {
    /**
     * Only the two depth textures exist here; the real class also holds the shadowcolor targets.
     */
    private final int resolution;
    private final DepthTexture depthTexture;
    private final DepthTexture noTranslucents;
    private final int framebuffer = GlStateManager.glGenFramebuffers();
    private final int copyFramebuffer = GlStateManager.glGenFramebuffers();
    private final int compareSampler = GL33.glGenSamplers();

    public ShadowRenderTargets(int resolution) {
        this.resolution = resolution;
        depthTexture = new DepthTexture(resolution, resolution);
        noTranslucents = new DepthTexture(resolution, resolution);
        for (int[] target : new int[][]{{framebuffer, depthTexture.getTextureId()}, {copyFramebuffer, noTranslucents.getTextureId()}}) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, target[0]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, target[1], 0);
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL11.glReadBuffer(GL11.GL_NONE);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL33.glSamplerParameteri(compareSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(compareSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(compareSampler, GL14.GL_TEXTURE_COMPARE_MODE, GL30.GL_COMPARE_REF_TO_TEXTURE);
        GL33.glSamplerParameteri(compareSampler, GL14.GL_TEXTURE_COMPARE_FUNC, GL11.GL_LEQUAL);
    }

    public int getResolution() {
        return resolution;
    }

    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    public DepthTexture getDepthTextureNoTranslucents() {
        return noTranslucents;
    }

    /** The sampler a sampler2DShadow of the shadow map is read through. */
    public int getCompareSampler() {
        return compareSampler;
    }

    /** Binds shadowtex0 for drawing and clears it. */
    public void bindAndClear() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL11.glViewport(0, 0, resolution, resolution);
        GL11.glDepthMask(true);
        GL11.glClearDepth(1.0D);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** shadowtex1 becomes a copy of shadowtex0; shadowtex0 stays bound for drawing. */
    public void copyNoTranslucents() {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copyFramebuffer);
        GL30.glBlitFramebuffer(0, 0, resolution, resolution, 0, 0, resolution, resolution, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
    }

    public void destroy() {
        depthTexture.destroy();
        noTranslucents.destroy();
        GlStateManager._glDeleteFramebuffers(framebuffer);
        GlStateManager._glDeleteFramebuffers(copyFramebuffer);
        GL33.glDeleteSamplers(compareSampler);
    }
}
