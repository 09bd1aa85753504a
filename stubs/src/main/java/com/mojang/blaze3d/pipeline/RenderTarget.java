// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModList;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * A framebuffer with an RGBA8 colour texture and an optional depth (or depth-stencil) texture. The
 * GL objects are made on resize while a GL context is current, otherwise on the first bindWrite;
 * -1 ids until then.
 */
public abstract class RenderTarget {
    /** width, height */
    public int f_83915_;
    public int f_83916_;
    /** viewWidth, viewHeight */
    public int f_83917_;
    public int f_83918_;
    /** useDepth */
    public final boolean f_83919_;
    /** frameBufferId */
    public int f_83920_ = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    private boolean stencilEnabled;

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    /** resize: remakes the buffers at the new size */
    public void resize(int width, int height, boolean onOsx) {
        if (f_83920_ > -1) m_83930_();
        f_83917_ = width;
        f_83918_ = height;
        f_83915_ = width;
        f_83916_ = height;
        // With no GL context current, this stub only records the size and leaves the buffers for
        // the first bindWrite, where the game, off the render thread, queues the whole resize as a
        // render call; onOsx is ignored here, while the game passes it on to the clear's error
        // check.
        if (contextCurrent()) createBuffers();
    }

    private static boolean contextCurrent() {
        try {
            GL.getCapabilities();
            return true;
        } catch (IllegalStateException absent) {
            return false;
        }
    }

    private void createBuffers() {
        f_83920_ = GlStateManager.glGenFramebuffers();
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (f_83919_) {
            depthBufferId = stencilEnabled
                    ? texture(GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8)
                    : texture(GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                    stencilEnabled ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        m_83949_();
        GL11.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        GL11.glClearDepth(1.0D);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (f_83919_ ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private int texture(int internalFormat, int format, int type) {
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, f_83915_, f_83916_, 0, format, type, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * bindWrite. While a shader pack's pipeline draws the level, binding the main target binds the
     * pipeline's target instead (Oculus's mixin does this in the game).
     */
    public void m_83947_(boolean setViewport) {
        if (f_83920_ == -1) createBuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) RenderSystem.viewport(0, 0, f_83917_, f_83918_);
        if (ModList.get().isLoaded("oculus") && this == Minecraft.m_91087_().m_91385_()
                && Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline pipeline) {
            pipeline.setIsMainBound(true);
        }
    }

    /** getColorTextureId */
    public int m_83975_() {
        return colorTextureId;
    }

    /** getDepthTextureId */
    public int m_83980_() {
        return depthBufferId;
    }

    /** destroyBuffers */
    public void m_83930_() {
        if (depthBufferId > -1) GL11.glDeleteTextures(depthBufferId);
        if (colorTextureId > -1) GL11.glDeleteTextures(colorTextureId);
        if (f_83920_ > -1) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GlStateManager._glDeleteFramebuffers(f_83920_);
        }
        depthBufferId = -1;
        colorTextureId = -1;
        f_83920_ = -1;
    }

    /** setClearColor */
    public void m_83931_(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    /** checkStatus: the bound framebuffer must be complete */
    public void m_83949_() {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // The game's message names common statuses such as GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
        // this stub gives only the number.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new RuntimeException("glCheckFramebufferStatus returned " + status);
    }

    /** Forge */
    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    /** Forge: adds a stencil attachment, remaking existing buffers with it. */
    public void enableStencil() {
        if (stencilEnabled) return;
        stencilEnabled = true;
        // Resizes only when buffers already exist, and with onOsx false, where Forge resizes every
        // time with Minecraft.ON_OSX.
        if (f_83920_ > -1) resize(f_83917_, f_83918_, false);
    }
}
