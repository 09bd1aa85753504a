/*
 * Uses OptiFine's depth textures, read through reflection, to draw depth only. beginOpaqueDepth
 * checks that the bound framebuffer, the viewport and the first depth texture all match OptiFine's
 * render size. It then saves the depth test, function, write mask and per-buffer color masks, and
 * switches to LEQUAL depth writes with color writes off. While that pass is active,
 * beginBackgroundDepth binds the first depth texture to unit 5 and moves drawing into a private
 * framebuffer whose depth attachment is the second depth texture; restoreBackground undoes this.
 * end restores everything, and close also deletes the private framebuffer and sampler. All state
 * is static and shared across these calls.
 */
package com.galvevo.extragore.compatibility.optifine;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLContext;

/**
 * Depth-only rendering against OptiFine's shader depth textures. Begin/end save
 * and restore the depth test, depth function, depth mask and color masks, and
 * the background pass temporarily renders into a private framebuffer.
 */
public final class BloodShaderDepth {
    private static final int TEXTURE_UNIT = 5;
    /**
     * Caps colorMasks. beginOpaqueDepth refuses when GL_MAX_DRAW_BUFFERS is larger than this.
     */
    private static final int MAX_COLOR_TARGETS = 32;
    /**
     * By index: 0 is the depth texture IntBuffer, 1 is the count of used depth buffers, 2 is the
     * render width and 3 is the render height. Null when the class or any field is missing.
     */
    private static final Field[] NATIVE = nativeFields();
    private static final java.nio.IntBuffer VIEWPORT = BufferUtils.createIntBuffer(16);
    private static final java.nio.ByteBuffer COLOR_MASK = BufferUtils.createByteBuffer(16);
    /**
     * Each draw buffer's RGBA write mask is packed into bits 0 to 3. For example, red and alpha
     * writable gives 1 | 8 = 9.
     */
    private static final int[] colorMasks = new int[MAX_COLOR_TARGETS];

    /**
     * Created lazily, reused across passes and freed only by close.
     */
    private static int framebuffer;
    private static int sampler;
    /**
     * active spans a successful beginOpaqueDepth until end. background spans a successful
     * beginBackgroundDepth until restoreBackground.
     */
    private static boolean active;
    private static boolean background;
    private static boolean samplerObjects;
    private static int width;
    private static int height;
    private static int depth0;
    private static int depth1;
    /**
     * The draw framebuffer bound when the opaque pass began. The background pass requires it to
     * still be bound, and restoreBackground rebinds it.
     */
    private static int previousDraw;
    private static int previousRead;
    private static int previousDepthFunc;
    private static int colorTargets;
    private static boolean previousDepthMask;
    private static boolean previousDepthTest;
    private static int previousActiveTexture;
    private static int previousTexture5;
    private static int previousSampler5;

    private BloodShaderDepth() {
    }

    /**
     * Declared fields are made accessible because they may be non-public. Any reflective or
     * security failure disables the feature.
     */
    private static Field[] nativeFields() {
        try {
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders", false,
                    BloodShaderDepth.class.getClassLoader());
            String[] names = {"dfbDepthTextures", "usedDepthBuffers", "renderWidth", "renderHeight"};
            Field[] fields = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = shaders.getDeclaredField(names[i]);
                fields[i].setAccessible(true);
            }
            return fields;
        } catch (ReflectiveOperationException | SecurityException absent) {
            return null;
        }
    }

    public static int textureUnit() {
        return TEXTURE_UNIT;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    /**
     * Begins a depth-only pass when a shader world pass is active, OptiFine's
     * first depth texture is attached to the bound framebuffer, and both the
     * viewport and that texture match OptiFine's render size. A failed
     * precondition returns without changing GL state.
     */
    public static boolean beginOpaqueDepth() {
        // Refusing while active keeps the saved state from being overwritten. The depth pass is
        // also refused while a separate transparency color pass is running.
        if (active || NATIVE == null || !BloodShaderCompatibility.worldPass()
                || BloodShaderCompatibility.separateTransparencyPass()) return false;
        ContextCapabilities caps = GLContext.getCapabilities();
        if (!caps.OpenGL30) return false;
        try {
            IntBuffer textures = (IntBuffer) NATIVE[0].get(null);
            int used = NATIVE[1].getInt(null);
            // width and height are stored before validation, so width() and height() may report
            // values from a rejected attempt.
            width = NATIVE[2].getInt(null);
            height = NATIVE[3].getInt(null);
            if (textures == null || used < 1 || textures.limit() < 1 || width <= 0 || height <= 0) return false;
            depth0 = textures.get(0);
            // The second texture is taken only when OptiFine reports at least two used depth
            // buffers and the buffer holds two. Otherwise it is 0, which disables the background
            // pass.
            depth1 = used > 1 && textures.limit() > 1 ? textures.get(1) : 0;
            previousDraw = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            // The default framebuffer is rejected. The first depth texture must be the bound
            // framebuffer's depth attachment at level 0.
            if (depth0 == 0 || previousDraw == 0 || !nativeDepthAttached()) return false;

            VIEWPORT.clear();
            GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT);
            // The viewport must be exactly (0, 0, width, height). Any offset or size difference
            // rejects the pass.
            if (VIEWPORT.get(0) != 0 || VIEWPORT.get(1) != 0
                    || VIEWPORT.get(2) != width || VIEWPORT.get(3) != height) return false;
            if (!textureDimensions(depth0)) return false;
            colorTargets = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
            if (colorTargets < 1 || colorTargets > MAX_COLOR_TARGETS) return false;
            previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            previousDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            previousDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            previousDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            // Masks are read per draw buffer because the glColorMask call below overwrites all of
            // them at once.
            for (int i = 0; i < colorTargets; i++) {
                COLOR_MASK.clear();
                GL30.glGetBoolean(GL11.GL_COLOR_WRITEMASK, i, COLOR_MASK);
                int mask = 0;
                for (int channel = 0; channel < 4; channel++) {
                    if (COLOR_MASK.get(channel) != 0) mask |= 1 << channel;
                }
                colorMasks[i] = mask;
            }
            samplerObjects = caps.OpenGL33 || caps.GL_ARB_sampler_objects;
            // active is set just before the GL state changes, so end restores state only if those
            // changes may have started. Before this line, the catch's end() is a no-op.
            active = true;
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(true);
            GL11.glColorMask(false, false, false, false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            end();
            return false;
        }
    }

    /**
     * Checks the depth attachment of whichever draw framebuffer is currently bound, not only
     * previousDraw.
     */
    private static boolean nativeDepthAttached() {
        return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11.GL_TEXTURE
                && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == depth0
                && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) == 0;
    }

    /**
     * Compares level 0's size against width and height, so those must already be set. The unit 5
     * binding and the active unit are restored even if a query throws.
     */
    private static boolean textureDimensions(int texture) {
        if (texture == 0 || !GL11.glIsTexture(texture)) return false;
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE5);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            return GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) == width
                    && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) == height;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL13.glActiveTexture(unit);
        }
    }

    /**
     * Binds the first depth texture to texture unit 5 with nearest, non-comparing
     * sampling and switches drawing to a private framebuffer whose depth
     * attachment is the second depth texture.
     */
    public static boolean beginBackgroundDepth() {
        // Requires an active opaque pass, no background already running, and a distinct second
        // texture. The original framebuffer must still be bound with the first texture attached,
        // and the second texture must match the render size.
        if (!active || background || depth1 == 0 || depth1 == depth0
                || GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != previousDraw
                || !nativeDepthAttached()
                || !textureDimensions(depth1)) return false;
        previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE5);
        previousTexture5 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        previousSampler5 = samplerObjects ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
        // Set before any change so the finally block's restoreBackground runs on every failed
        // return and exception.
        background = true;
        boolean ready = false;
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth0);
            if (samplerObjects) {
                // The sampler is built once with nearest filtering, edge clamping and comparison
                // off, so shaders read raw depth values.
                if (sampler == 0) {
                    sampler = GL33.glGenSamplers();
                    if (sampler == 0) return false;
                    GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                    GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                    GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                    GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                    GL33.glSamplerParameteri(sampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                }
                GL33.glBindSampler(TEXTURE_UNIT, sampler);
            } else if (GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE) != GL11.GL_NONE
                    || GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER) != GL11.GL_NEAREST
                    || GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER) != GL11.GL_NEAREST) {
                return false;
            }
            if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers();
            if (framebuffer == 0) return false;
            // Binding GL_FRAMEBUFFER sets both draw and read. The read binding is put back below,
            // so only drawing moves to the private framebuffer.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depth1, 0);
            // No color buffers are attached or selected, so the framebuffer is depth-only and can
            // pass the completeness check.
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL11.glReadBuffer(GL11.GL_NONE);
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) return false;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            // Only the active unit selector is restored. Unit 5 keeps the first depth texture and
            // the sampler until restoreBackground.
            GL13.glActiveTexture(previousActiveTexture);
            ready = true;
            return true;
        } catch (RuntimeException unavailable) {
            return false;
        } finally {
            // ready is still false on every failed return and on exceptions, so partial changes
            // are rolled back.
            if (!ready) restoreBackground();
        }
    }

    private static void restoreBackground() {
        if (!background) return;
        try {
            if (framebuffer != 0) {
                // Detaching the second depth texture means the private framebuffer holds no
                // attachment between passes.
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL11.GL_TEXTURE_2D, 0, 0);
            }
        } finally {
            // The nested finally blocks let the rebinding and the flag reset run even when an
            // earlier GL call throws.
            try {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
                GL13.glActiveTexture(GL13.GL_TEXTURE5);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture5);
                if (samplerObjects) GL33.glBindSampler(TEXTURE_UNIT, previousSampler5);
            } finally {
                GL13.glActiveTexture(previousActiveTexture);
                background = false;
            }
        }
    }

    public static void end() {
        if (!active) return;
        try {
            // The background pass is undone first so framebuffers and unit 5 are back before the
            // depth and color state.
            restoreBackground();
        } finally {
            try {
                GL11.glDepthMask(previousDepthMask);
                GL11.glDepthFunc(previousDepthFunc);
                if (previousDepthTest) GL11.glEnable(GL11.GL_DEPTH_TEST);
                else GL11.glDisable(GL11.GL_DEPTH_TEST);
                for (int i = 0; i < colorTargets; i++) {
                    int mask = colorMasks[i];
                    // Decodes the bits packed in beginOpaqueDepth: bit 0 red, bit 1 green, bit 2
                    // blue, bit 3 alpha.
                    GL30.glColorMaski(i, (mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
                }
            } finally {
                active = false;
            }
        }
    }

    /**
     * Ends any pass, then deletes the framebuffer and sampler. The handles are zeroed so the next
     * background pass creates them again.
     */
    public static void close() {
        try {
            end();
        } finally {
            try {
                if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
            } finally {
                framebuffer = 0;
                if (sampler != 0) GL33.glDeleteSamplers(sampler);
                sampler = 0;
            }
        }
    }
}
