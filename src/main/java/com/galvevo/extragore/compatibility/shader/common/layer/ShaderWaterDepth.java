/*
 * Copies the scene depth texture into a private depth texture and leaves a framebuffer holding
 * that copy bound, so the following draws write depth into it within a chosen screen region. Each
 * frame, beginFrame() clears the flags and request() or request(x, y, w, h) mark what to cover.
 * prepare() may allocate early, and begin() returns a Scope whose complete() marks the copy ready.
 * completeBlood() then exposes it through bloodDepth() to ShaderColorTarget. All state is static,
 * and the GL objects live until reset().
 */
package com.galvevo.extragore.compatibility.shader.common.layer;

import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.generic.ShaderSceneColorAliases;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_NONE;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_BOX;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.GL_STENCIL_TEST;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_INTERNAL_FORMAT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawBuffer;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetBoolean;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glGetTexLevelParameteri;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glReadBuffer;
import static org.lwjgl.opengl.GL11.glScissor;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_DEPTH24_STENCIL8;
import static org.lwjgl.opengl.GL30.GL_DEPTH32F_STENCIL8;
import static org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.GL30.GL_DEPTH_STENCIL;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_UNSIGNED_INT_24_8;
import static org.lwjgl.opengl.GL30.glBlitFramebuffer;
import static org.lwjgl.opengl.GL30.glCheckFramebufferStatus;

/**
 * Holds a copy of the scene depth that translucent water is drawn into, so blood overlays can
 * later be depth-tested against it.
 */
public final class ShaderWaterDepth {

    /**
     * Returns 0 unless a capture completed this frame and translucent rendering is still enabled.
     */
    public static int texture() {
        return ready() ? texture : 0;
    }
    public static boolean ready() {
        return ShaderPipeline.translucentRenderingEnabled() && ready;
    }
    /**
     * Marks the captured depth as the one blood is tested against for the rest of the frame.
     */
    public static void completeBlood() {
        // Reads ready() at call time, so calling this before a Scope completes leaves blood
        // without the copied depth for the frame.
        bloodComposited = ready();
    }

    /**
     * Returns the captured depth texture once blood has been marked composited, otherwise 0.
     */
    static int bloodDepth() {
        return bloodComposited ? texture() : 0;
    }

    public static boolean drawing() {
        return drawing;
    }

    /**
     * Drops the previous frame's capture and requests but keeps the allocated GL objects.
     */
    public static void beginFrame() {
        bloodComposited = false;
        drawing = false;
        ready = false;
        full = false;
        requested = false;
        ShaderSceneColorAliases.beginFrame();
    }

    /**
     * Requests the whole viewport; rectangle requests are then ignored until beginFrame() or
     * reset().
     */
    public static void request() {
        if (!ShaderPipeline.translucentRenderingEnabled()) {
            return;
        }
        full = true;
        requested = true;
    }
    /**
     * Grows the region to the bounding box of the rectangles since the last begin(), kept as longs
     * so x + width cannot overflow int. Example: (10, 20, 30, 40) then (0, 50, 5, 5) give 10..40
     * by 20..60, then the union 0..40 by 20..60.
     */
    public static void request(int x, int y, int requestedWidth, int requestedHeight) {
        if (!ShaderPipeline.translucentRenderingEnabled()
                || requestedWidth <= 0 || requestedHeight <= 0 || full) {
            return;
        }
        long right = (long) x + requestedWidth;
        long top = (long) y + requestedHeight;
        // The first request of a cycle replaces stale bounds instead of merging with them.
        if (!requested) {
            minX = x;
            minY = y;
            maxX = right;
            maxY = top;
        } else {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, right);
            maxY = Math.max(maxY, top);
        }
        requested = true;
    }

    /**
     * Allocates the depth copy texture and its framebuffers ahead of time, matching the size and
     * format of the scene depth, and restores the previous framebuffer bindings.
     */
    public static void prepare() {
        if (!ShaderPipeline.translucentRenderingEnabled()
                || drawing
                || ready
                || ShaderPipeline.shadowPass()) {
            return;
        }
        // Once all three objects exist nothing is done; a later size or format change is handled
        // by allocate() inside Scope.bind.
        if (texture != 0 && framebuffer != 0 && copyFramebuffer != 0) {
            return;
        }
        int source = ShaderPipeline.sceneDepthTexture();
        if (source == 0) {
            return;
        }
        // depthFramebuffer() binds GL_FRAMEBUFFER, changing both draw and read bindings, so both
        // are restored in finally, even when allocate() throws.
        int draw = glGetInteger(GL_FRAMEBUFFER_BINDING);
        int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        try {
            allocate(source);
            if (framebuffer == 0) {
                framebuffer = depthFramebuffer();
            }
            if (copyFramebuffer == 0) {
                copyFramebuffer = depthFramebuffer();
            }
        } finally {
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
        }
    }

    /**
     * Starts a depth copy for a requested frame, limited to the requested, viewport and scissor
     * bounds. Returns {@code null} when nothing can be captured; setup failures are logged once.
     * {@link Scope#complete()} marks the copy as ready.
     */
    public static Scope begin() {
        if (!ShaderPipeline.translucentRenderingEnabled() || !requested || ShaderPipeline.shadowPass()) {
            return null;
        }
        // Cleared before the remaining checks, so a failed attempt leaves no ready depth and needs
        // a new request to retry.
        requested = false;
        ready = false;
        if (glIsEnabled(GL_STENCIL_TEST)) {
            return null;
        }
        int source = ShaderPipeline.sceneDepthTexture();
        if (source == 0) {
            return null;
        }
        // Scope saves bindings, depth mask, scissor and viewport before bind() changes anything,
        // so close() undoes a partial setup on both the false and exception paths.
        Scope scope = new Scope();
        try {
            if (scope.bind(source)) {
                return scope;
            }
            scope.close();
            return null;
        } catch (RuntimeException unavailable) {
            scope.close();
            if (!reported) {
                reported = true;
                LogUtils.getLogger().warn("Extra Gore could not capture native translucent depth. "
                        + "It will keep the existing water rendering.", unavailable);
            }
            return null;
        }
    }

    /**
     * Matches the private texture to the source's level-0 width, height and internal format, which
     * a depth blit requires; an unchanged match keeps the existing texture. Zero or negative sizes
     * throw.
     */
    private static void allocate(int source) {
        // Saved and restored because the source and the new texture are bound here to inspect and
        // define them.
        int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
        int previousUnpack = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            glBindTexture(GL_TEXTURE_2D, source);
            int nextWidth = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
            int nextHeight = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT);
            int nextFormat = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
            if (nextWidth <= 0 || nextHeight <= 0) {
                throw new IllegalStateException("Invalid native depth dimensions");
            }
            if (texture != 0 && width == nextWidth && height == nextHeight && format == nextFormat) {
                return;
            }
            if (texture != 0) {
                glDeleteTextures(texture);
            }
            texture = glGenTextures();
            width = nextWidth;
            height = nextHeight;
            format = nextFormat;
            glBindTexture(GL_TEXTURE_2D, texture);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // With no unpack buffer bound, the null data below means no upload rather than a
            // buffer offset.
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            // Format and type must suit the internal format even without data: GL_DEPTH24_STENCIL8
            // uses GL_DEPTH_STENCIL with GL_UNSIGNED_INT_24_8, GL_DEPTH32F_STENCIL8 uses
            // GL_DEPTH_STENCIL with GL_FLOAT_32_UNSIGNED_INT_24_8_REV, and any other uses
            // GL_DEPTH_COMPONENT with GL_FLOAT.
            boolean stencil = format == GL_DEPTH24_STENCIL8
                    || format == GL_DEPTH32F_STENCIL8;
            int channels = stencil
                    ? GL_DEPTH_STENCIL
                    : GL_DEPTH_COMPONENT;
            int type = format == GL_DEPTH32F_STENCIL8
                    ? GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                    : stencil ? GL_UNSIGNED_INT_24_8 : GL_FLOAT;
            glTexImage2D(GL_TEXTURE_2D, 0, format, width, height, 0, channels, type, (ByteBuffer) null);
        } finally {
            glBindTexture(GL_TEXTURE_2D, previousTexture);
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, previousUnpack);
        }
    }

    /**
     * Deletes every GL object and clears all flags, including the warning flag; the next prepare()
     * or begin() allocates again.
     */
    public static void reset() {
        ShaderWaterDepthProgram.reset();
        ShaderSceneColorAliases.reset();
        if (framebuffer != 0) {
            GlStateManager._glDeleteFramebuffers(framebuffer);
        }
        if (copyFramebuffer != 0) {
            GlStateManager._glDeleteFramebuffers(copyFramebuffer);
        }
        if (texture != 0) {
            glDeleteTextures(texture);
        }
        format = 0;
        height = 0;
        width = 0;
        texture = 0;
        copyFramebuffer = 0;
        framebuffer = 0;
        bloodComposited = false;
        drawing = false;
        reported = false;
        ready = false;
        full = false;
        requested = false;
    }

    private static int texture;
    /**
     * framebuffer draws into the copy; copyFramebuffer reads the source only for the blit.
     */
    private static int framebuffer;
    private static int copyFramebuffer;
    private static int width;
    private static int height;
    private static int format;
    /**
     * requested means a capture is wanted before the next begin(), full means the whole viewport,
     * ready means the last capture completed.
     */
    private static boolean requested;
    private static boolean full;
    private static boolean ready;
    private static boolean reported;
    private static boolean drawing;
    private static boolean bloodComposited;
    /**
     * Half-open union of requested rectangles, used only while full is false.
     */
    private static long minX;
    private static long minY;
    private static long maxX;
    private static long maxY;

    /**
     * Draw and read buffers are set to GL_NONE so a framebuffer with only a depth attachment can
     * be complete. The new framebuffer stays bound to both targets for callers to restore.
     */
    private static int depthFramebuffer() {
        int id = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, id);
        glDrawBuffer(GL_NONE);
        glReadBuffer(GL_NONE);
        return id;
    }

    private ShaderWaterDepth() {
    }

    /**
     * One capture attempt that restores the state saved at construction on close(); complete()
     * also marks the copy ready when bind() succeeded.
     */
    public static final class Scope implements AutoCloseable {

        private final int draw;
        private final int read;
        private final boolean depthWrite;
        private final boolean scissor;
        private final int[] scissorBox = new int[4];
        private final int[] viewport = new int[4];
        private boolean closed;
        private boolean captured;

        private Scope() {
            draw = glGetInteger(GL_FRAMEBUFFER_BINDING);
            read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            depthWrite = glGetBoolean(GL_DEPTH_WRITEMASK);
            scissor = glIsEnabled(GL_SCISSOR_TEST);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer box = stack.mallocInt(4);
                glGetIntegerv(GL_SCISSOR_BOX, box);
                box.get(scissorBox);
                // Rewinds the same stack buffer so the viewport query fills it from index 0.
                box.clear();
                glGetIntegerv(GL_VIEWPORT, box);
                box.get(viewport);
            }
        }

        private boolean bind(int source) {
            // The current program must be accepted by ShaderWaterDepthProgram, otherwise nothing
            // is captured.
            if (!ShaderWaterDepthProgram.prepareNativeProgram(
                    glGetInteger(GL_CURRENT_PROGRAM))) {
                return false;
            }
            ShaderSceneColorAliases.captureWaterInputs();
            allocate(source);
            // Viewport clamped to the texture, intersected with the requested bounds unless full,
            // then with the scissor box if it was on. Example: viewport 0, 0, 1920, 1080, a 1920
            // by 1080 texture, one request (100, 200, 50, 60) and no scissor give scissor 100,
            // 200, 50, 60.
            long left = Math.max(0L, (long) viewport[0]);
            long bottom = Math.max(0L, (long) viewport[1]);
            long right = Math.min((long) width, (long) viewport[0] + viewport[2]);
            long top = Math.min((long) height, (long) viewport[1] + viewport[3]);
            if (!full) {
                left = Math.max(left, minX);
                bottom = Math.max(bottom, minY);
                right = Math.min(right, maxX);
                top = Math.min(top, maxY);
            }
            if (scissor) {
                left = Math.max(left, (long) scissorBox[0]);
                bottom = Math.max(bottom, (long) scissorBox[1]);
                right = Math.min(right, (long) scissorBox[0] + scissorBox[2]);
                top = Math.min(top, (long) scissorBox[1] + scissorBox[3]);
            }
            if (left >= right || bottom >= top) {
                return false;
            }

            if (framebuffer == 0) {
                framebuffer = depthFramebuffer();
            }
            if (copyFramebuffer == 0) {
                copyFramebuffer = depthFramebuffer();
            }
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, copyFramebuffer);
            GL32.glFramebufferTexture(GL_READ_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, source, 0);
            glReadBuffer(GL_NONE);
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
            GL32.glFramebufferTexture(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, texture, 0);
            glDrawBuffer(GL_NONE);
            // A failure throws into begin()'s logged path.
            if (glCheckFramebufferStatus(GL_READ_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE
                    || glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Native depth copy framebuffer is incomplete");
            }

            // Scissoring also limits glBlitFramebuffer, so it is off while the full depth image is
            // copied.
            glDisable(GL_SCISSOR_TEST);
            glBlitFramebuffer(
                    0, 0, width, height, 0, 0, width, height,
                    GL_DEPTH_BUFFER_BIT, GL_NEAREST);
            // The caller's read framebuffer is restored, but the private draw framebuffer stays
            // bound so the following draws write depth into the copy.
            GL32.glFramebufferTexture(GL_READ_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, 0, 0);
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
            // Scissor and depth writes are forced on so those draws update depth only inside the
            // region.
            glEnable(GL_SCISSOR_TEST);
            glScissor((int) left, (int) bottom, (int) (right - left), (int) (top - bottom));
            glDepthMask(true);
            captured = true;
            drawing = true;
            return true;
        }

        /**
         * ready becomes true only if bind() reached its end.
         */
        public void complete() {
            close();
            ready = captured;
        }

        @Override
        public void close() {
            // Repeated calls return at once; the viewport is not restored because bind() never
            // changes it.
            if (closed) {
                return;
            }
            closed = true;
            drawing = false;
            if (copyFramebuffer != 0) {
                GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, copyFramebuffer);
                GL32.glFramebufferTexture(GL_READ_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, 0, 0);
            }
            if (framebuffer != 0) {
                GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
                GL32.glFramebufferTexture(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, 0, 0);
            }
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
            glDepthMask(depthWrite);
            glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            if (scissor) {
                glEnable(GL_SCISSOR_TEST);
            } else {
                glDisable(GL_SCISSOR_TEST);
            }
        }
    }

}
