/*
 * Redirects drawing of the blood overlay, sets alpha blending with depth writes off, and restores
 * the saved bindings, routing, blend, color mask and depth mask when closed. The constructor picks
 * one of three routes in order. First is an isolated layer through ShaderLayer, when
 * ShaderPipeline.isolatedBlood() is set and indexed blending exists. Next is a private framebuffer
 * from ShaderUnderwaterTarget, when a blood or opaque depth applies. Otherwise drawing goes to the
 * current framebuffer's first draw buffer. The flags recording the chosen route tell close() which
 * helper to release before the saved state is reapplied.
 */
package com.galvevo.extragore.compatibility.shader.common.layer;

import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderSceneColorTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_FALSE;
import static org.lwjgl.opengl.GL11.GL_NONE;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glGetBoolean;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;
import static org.lwjgl.opengl.GL14.GL_FUNC_ADD;
import static org.lwjgl.opengl.GL14.GL_MIN;
import static org.lwjgl.opengl.GL14.glBlendFuncSeparate;
import static org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_ALPHA;
import static org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_RGB;
import static org.lwjgl.opengl.GL20.GL_DRAW_BUFFER0;
import static org.lwjgl.opengl.GL20.GL_MAX_DRAW_BUFFERS;
import static org.lwjgl.opengl.GL20.glBlendEquationSeparate;
import static org.lwjgl.opengl.GL20.glDrawBuffers;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glColorMaski;
import static org.lwjgl.opengl.GL30.glDisablei;
import static org.lwjgl.opengl.GL30.glEnablei;
import static org.lwjgl.opengl.GL30.glGetBooleani_v;
import static org.lwjgl.opengl.GL30.glGetIntegeri;
import static org.lwjgl.opengl.GL30.glIsEnabledi;
import static org.lwjgl.opengl.GL40.glBlendEquationSeparatei;
import static org.lwjgl.opengl.GL40.glBlendFuncSeparatei;

/**
 * Switches the current draw target to the blood overlay state and restores the previous
 * framebuffer, draw buffers, blend, color mask and depth mask state on {@link #close()}.
 */
public final class ShaderColorTarget implements AutoCloseable {

    public static ShaderColorTarget begin() {
        return new ShaderColorTarget();
    }

    /**
     * Forwards a reset to four static helpers; for ShaderUnderwaterTarget and ShaderWaterDepth
     * this deletes their framebuffers and textures and clears their one-time warning flags.
     */
    public static void reset() {
        ShaderUnderwaterTarget.reset();
        ShaderSceneColorTarget.reset();
        ShaderLayer.reset();
        ShaderWaterDepth.reset();
    }

    private final int framebuffer;
    /**
     * Null in the isolated route, where this class never calls glDrawBuffers, so close() restores
     * no routing there.
     */
    private final int[] drawBuffers;
    private final int drawBufferCount;
    private final boolean blend;
    private final boolean depthWrite;
    private final boolean red;
    private final boolean green;
    private final boolean blue;
    private final boolean alpha;
    private final int sourceRgb;
    private final int destinationRgb;
    private final int sourceAlpha;
    private final int destinationAlpha;
    private final int equationRgb;
    private final int equationAlpha;
    /**
     * Set when buffer-0 blend state can be read and written per buffer through OpenGL 4.0;
     * extensionIndexedBlend is the ARB_draw_buffers_blend fallback and is only true without core
     * support, so at most one is set.
     */
    private final boolean coreIndexedBlend;
    private final boolean extensionIndexedBlend;
    private boolean closed;
    private boolean underwaterTarget;
    private boolean layerTarget;
    private ShaderLayer.BlendState secondBlend;

    private ShaderColorTarget() {
        framebuffer = glGetInteger(GL_FRAMEBUFFER_BINDING);
        GLCapabilities capabilities = GL.getCapabilities();
        coreIndexedBlend = capabilities.OpenGL40;
        extensionIndexedBlend = !coreIndexedBlend && capabilities.GL_ARB_draw_buffers_blend;
        boolean isolated = ShaderPipeline.isolatedBlood()
                && (coreIndexedBlend || extensionIndexedBlend);
        if (isolated) {
            drawBuffers = null;
            drawBufferCount = 0;
        } else {
            // Example: with GL_MAX_DRAW_BUFFERS of 8 and routing COLOR0, NONE, COLOR2, then NONE,
            // configured ends at 3, so close() restores the first three entries including the
            // middle GL_NONE; if every entry is GL_NONE, a single GL_NONE is restored.
            drawBuffers = new int[glGetInteger(GL_MAX_DRAW_BUFFERS)];
            int configured = 1;
            for (int i = 0; i < drawBuffers.length; i++) {
                drawBuffers[i] = glGetInteger(GL_DRAW_BUFFER0 + i);
                if (drawBuffers[i] != GL_NONE) {
                    configured = i + 1;
                }
            }
            drawBufferCount = configured;
        }
        blend = glIsEnabledi(GL_BLEND, 0);
        depthWrite = glGetBoolean(GL_DEPTH_WRITEMASK);
        sourceRgb = blendValue(GL_BLEND_SRC_RGB);
        destinationRgb = blendValue(GL_BLEND_DST_RGB);
        sourceAlpha = blendValue(GL_BLEND_SRC_ALPHA);
        destinationAlpha = blendValue(GL_BLEND_DST_ALPHA);
        equationRgb = blendValue(GL_BLEND_EQUATION_RGB);
        equationAlpha = blendValue(GL_BLEND_EQUATION_ALPHA);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer channels = stack.malloc(4);
            glGetBooleani_v(GL_COLOR_WRITEMASK, 0, channels);
            red = channels.get(0) != GL_FALSE;
            green = channels.get(1) != GL_FALSE;
            blue = channels.get(2) != GL_FALSE;
            this.alpha = channels.get(3) != GL_FALSE;
        }
        // Everything close() needs is captured before this try, so a failure can restore it in
        // full before the exception propagates.
        try {
            int output = isolated ? GL_NONE : drawBuffers[0];
            int bloodDepth = ShaderWaterDepth.bloodDepth();
            if (isolated) {
                secondBlend = new ShaderLayer.BlendState(1);
                ShaderLayer.bind();
                // secondBlend is assigned before ShaderLayer.bind(), so if bind throws, close()
                // still releases the layer through its secondBlend != null test.
                layerTarget = true;
                secondBlend.set(GL_ONE, GL_ONE, GL_MIN);
            } else if (bloodDepth != 0
                    || (ShaderPipeline.waterRenderingEnabled() && ShaderPipeline.underwater())) {
                // Composited blood depth takes priority over the opaque depth. On success
                // ShaderUnderwaterTarget has attached the native color texture at its own
                // COLOR_ATTACHMENT0, so output switches to that; on failure the native framebuffer
                // is bound again and output is unchanged.
                underwaterTarget = ShaderUnderwaterTarget.bind(
                        framebuffer,
                        output,
                        bloodDepth != 0 ? bloodDepth : ShaderPipeline.opaqueDepthTexture());
                if (underwaterTarget) {
                    output = GL_COLOR_ATTACHMENT0;
                }
            }
            if (!layerTarget) {
                glDrawBuffers(output);
            }
            glEnablei(GL_BLEND, 0);
            // Alpha accumulates as src + dst * (1 - srcAlpha): an existing 0.5 under blood alpha
            // 0.4 gives 0.4 + 0.5 * 0.6 = 0.7.
            blendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            blendEquation(GL_FUNC_ADD, GL_FUNC_ADD);
            glColorMaski(0, true, true, true, true);
            glDepthMask(false);
        } catch (RuntimeException failure) {
            close();
            throw failure;
        }
    }

    /**
     * Uses indexed queries whenever either indexed path exists, so the saved value comes from the
     * same buffer-0 state that blendFunction and blendEquation later write.
     */
    private int blendValue(int name) {
        return coreIndexedBlend || extensionIndexedBlend
                ? glGetIntegeri(name, 0)
                : glGetInteger(name);
    }

    private void blendFunction(
            int sourceRgb,
            int destinationRgb,
            int sourceAlpha,
            int destinationAlpha) {
        if (coreIndexedBlend) {
            glBlendFuncSeparatei(
                    0, sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        } else if (extensionIndexedBlend) {
            ARBDrawBuffersBlend.glBlendFuncSeparateiARB(
                    0, sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        } else {
            glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        }
    }

    private void blendEquation(int rgb, int alpha) {
        if (coreIndexedBlend) {
            glBlendEquationSeparatei(0, rgb, alpha);
        } else if (extensionIndexedBlend) {
            ARBDrawBuffersBlend.glBlendEquationSeparateiARB(0, rgb, alpha);
        } else {
            glBlendEquationSeparate(rgb, alpha);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (layerTarget || secondBlend != null) {
                ShaderLayer.release();
            }
            if (secondBlend != null) {
                secondBlend.close();
            }
            if (underwaterTarget) {
                ShaderUnderwaterTarget.release();
            }
        } finally {
            // Runs in finally so a failing release still restores the saved state; the framebuffer
            // is rebound first because ShaderUnderwaterTarget.release() leaves its own framebuffer
            // bound and glDrawBuffers acts on the bound one.
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
            if (drawBuffers != null) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    IntBuffer routing = stack.mallocInt(drawBufferCount);
                    routing.put(drawBuffers, 0, drawBufferCount).flip();
                    glDrawBuffers(routing);
                }
            }
            blendFunction(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            blendEquation(equationRgb, equationAlpha);
            if (blend) {
                glEnablei(GL_BLEND, 0);
            } else {
                glDisablei(GL_BLEND, 0);
            }
            glColorMaski(0, red, green, blue, alpha);
            glDepthMask(depthWrite);
        }
    }
}
