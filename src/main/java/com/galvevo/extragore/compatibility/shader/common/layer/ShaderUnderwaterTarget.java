/*
 * Builds a private framebuffer pairing the color texture attached to the caller's draw buffer with
 * a separate depth texture, so color lands in the native texture while depth testing uses other
 * depth. bind() either leaves that framebuffer bound with both attachments and returns true, or
 * returns false with the caller's framebuffer still bound. release() detaches the textures but
 * keeps the framebuffer for the next bind, and reset() deletes it. All state is static and shared.
 */
package com.galvevo.extragore.compatibility.shader.common.layer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

import static org.lwjgl.opengl.GL11.GL_TEXTURE;
import static org.lwjgl.opengl.GL11.glDrawBuffer;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.GL_MAX_COLOR_ATTACHMENTS;
import static org.lwjgl.opengl.GL30.glCheckFramebufferStatus;
import static org.lwjgl.opengl.GL32.GL_FRAMEBUFFER_ATTACHMENT_LAYERED;

final class ShaderUnderwaterTarget {

    private ShaderUnderwaterTarget() {
    }

    private static int framebuffer;
    /**
     * Limits the failure warning to one per reset().
     */
    private static boolean reported;

    static boolean bind(
            int nativeFramebuffer,
            int nativeOutput,
            int depthTexture) {
        // Values such as GL_NONE or GL_BACK fall outside the color-attachment range, and a zero
        // depth texture leaves nothing to test against.
        if (depthTexture == 0 || nativeOutput < GL_COLOR_ATTACHMENT0
                || nativeOutput >= GL_COLOR_ATTACHMENT0 + glGetInteger(GL_MAX_COLOR_ATTACHMENTS)) {
            return false;
        }
        int type = GL30.glGetFramebufferAttachmentParameteri(
                GL_DRAW_FRAMEBUFFER, nativeOutput, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        // Renderbuffers and empty attachments are rejected because glFramebufferTexture below
        // needs a texture name.
        if (type != GL_TEXTURE) {
            return false;
        }
        int texture = GL30.glGetFramebufferAttachmentParameteri(
                GL_DRAW_FRAMEBUFFER, nativeOutput, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        int level = GL30.glGetFramebufferAttachmentParameteri(
                GL_DRAW_FRAMEBUFFER, nativeOutput, GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL);
        int face = GL30.glGetFramebufferAttachmentParameteri(
                GL_DRAW_FRAMEBUFFER, nativeOutput, GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE);
        // glFramebufferTexture attaches a whole mip level, so a cube-map face or layered
        // attachment could not be reproduced as the native framebuffer has it.
        if (texture == 0 || face != 0
                || GL30.glGetFramebufferAttachmentParameteri(
                        GL_DRAW_FRAMEBUFFER, nativeOutput, GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != 0) {
            return false;
        }

        boolean bound = false;
        try {
            if (framebuffer == 0) {
                framebuffer = GlStateManager.glGenFramebuffers();
            }
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
            GL32.glFramebufferTexture(
                    GL_DRAW_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    texture,
                    level);
            GL32.glFramebufferTexture(
                    GL_DRAW_FRAMEBUFFER,
                    GL_DEPTH_ATTACHMENT,
                    depthTexture,
                    0);
            glDrawBuffer(GL_COLOR_ATTACHMENT0);
            // An incomplete result is turned into an exception so it takes the same logged
            // fallback as any GL failure in this block.
            if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException(
                        "Native color and opaque depth cannot form a complete blood target");
            }
            bound = true;
            return true;
        } catch (RuntimeException unavailable) {
            if (!reported) {
                reported = true;
                LogUtils.getLogger().warn(
                        "Extra Gore could not use native opaque depth for underwater blood. "
                                + "It will use the native target instead.",
                        unavailable);
            }
            return false;
        } finally {
            // On a failure inside the try, the attachments are cleared and the caller's
            // framebuffer is rebound even if release() throws.
            if (!bound) {
                try {
                    release();
                } finally {
                    GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, nativeFramebuffer);
                }
            }
        }
    }

    /**
     * Leaves the private framebuffer bound on the draw target with nothing attached; callers
     * rebind their own framebuffer afterwards.
     */
    static void release() {
        if (framebuffer == 0) {
            return;
        }
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
        GL32.glFramebufferTexture(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, 0, 0);
        GL32.glFramebufferTexture(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, 0, 0);
    }

    static void reset() {
        if (framebuffer != 0) {
            GlStateManager._glDeleteFramebuffers(framebuffer);
            framebuffer = 0;
        }
        reported = false;
    }
}
