/*
 * Reads OptiFine's shader state through reflection and uses it to choose which single color buffer
 * blood is drawn into. The reflective handles are resolved once when the class loads, and every
 * accessor falls back to false or zero when they are absent. captureTranslucentTarget records a
 * texture color attachment of the bound framebuffer. Later, beginColorOnly checks that record
 * against live GL state through colorTarget, saves the whole draw-buffer list and binds one
 * target. endColorOnly restores the list. Begin and end must be paired: a second begin before end
 * throws.
 */
package com.galvevo.extragore.compatibility.optifine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/**
 * Reads optional OptiFine shader state through reflection and narrows the draw
 * buffers to a single color target while blood is drawn, restoring the previous
 * draw buffers afterwards.
 */
public final class BloodShaderCompatibility {
    /**
     * Indices 0 to 5 are read by position elsewhere. The array is null when the class or any field
     * is missing. PROGRAM_ID and WATER_VIEW are built from FLAGS in their own initializers, so
     * FLAGS must stay declared before them.
     */
    private static final Field[] FLAGS = flags();
    private static final Method PROGRAM_ID = programId();
    private static final Field WATER_VIEW = waterView();
    private static final IntBuffer COLOR_ONLY = BufferUtils.createIntBuffer(1);

    /**
     * Allocated on first use with room for GL_MAX_DRAW_BUFFERS entries, then reused by every
     * scope.
     */
    private static IntBuffer previousDrawBuffers;
    /**
     * True between beginColorOnly and endColorOnly. It rejects nesting and makes endColorOnly a
     * no-op outside a scope.
     */
    private static boolean restoringDrawBuffers;
    private static boolean separateTransparencyPass;
    /**
     * Zero means no translucent target is captured, which makes colorTarget fall back to the
     * inherited buffer.
     */
    private static int translucentFramebuffer;
    private static int translucentTarget;
    private static int translucentTexture;
    private static int translucentLevel;

    /**
     * Forgets any previously captured translucent target.
     */
    public static void resetTranslucentTarget() {
        translucentFramebuffer = translucentTarget = translucentTexture = translucentLevel = 0;
    }

    /**
     * Records the current draw framebuffer's first draw buffer as the translucent
     * target when it is a texture color attachment with an alpha channel.
     */
    public static void captureTranslucentTarget() {
        // Resetting first means each early return below leaves no stale target behind.
        resetTranslucentTarget();
        if (!worldPass() || !GLContext.getCapabilities().OpenGL30) return;
        int framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int target = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0);
        // Framebuffer 0 is the default framebuffer. colorAttachment also rejects values such as
        // GL_NONE that are not numbered color attachments.
        if (framebuffer == 0 || !colorAttachment(target)) return;
        if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, target,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE) return;
        // A zero alpha size means the attachment has no alpha channel, so it is not recorded.
        if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, target,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_ALPHA_SIZE) == 0) return;

        translucentFramebuffer = framebuffer;
        translucentTarget = target;
        translucentTexture = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, target,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        translucentLevel = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, target,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL);
    }

    private static boolean colorAttachment(int target) {
        // With GL_MAX_COLOR_ATTACHMENTS of 8, only GL_COLOR_ATTACHMENT0 through
        // GL_COLOR_ATTACHMENT7 pass.
        return target >= GL30.GL_COLOR_ATTACHMENT0
                && target < GL30.GL_COLOR_ATTACHMENT0 + GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS);
    }

    private static int colorTarget(int inherited, boolean afterTranslucent) {
        // The captured target is used only for after-translucent draws in a world pass, with the
        // same framebuffer still bound. Otherwise draw buffer 0 stays in use.
        if (!afterTranslucent || translucentFramebuffer == 0 || !worldPass()
                || !GLContext.getCapabilities().OpenGL30
                || GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != translucentFramebuffer) {
            return inherited;
        }
        // The attachment is queried again because the framebuffer may have been re-attached since
        // capture. A different texture or mip level makes the captured target stale.
        if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, translucentTarget,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE
                || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, translucentTarget,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) != translucentTexture
                || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, translucentTarget,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) != translucentLevel) {
            return inherited;
        }
        return translucentTarget;
    }

    private BloodShaderCompatibility() {
    }

    private static Field[] flags() {
        try {
            // Passing false loads the class without running its static initializer. getField only
            // finds public fields.
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders", false,
                    BloodShaderCompatibility.class.getClassLoader());
            return new Field[] {
                    shaders.getField("shaderPackLoaded"), shaders.getField("isShadowPass"),
                    shaders.getField("isRenderingWorld"), shaders.getField("activeProgram"),
                    shaders.getField("activeProgramID"), shaders.getField("ProgramBlock")
            };
        } catch (ClassNotFoundException | NoSuchFieldException absent) {
            return null;
        }
    }

    private static Field waterView() {
        if (FLAGS == null) return null;
        try {
            // Looked up as a declared field and made accessible so a non-public field can be read.
            // underwaterWorldPass treats the value 1 as underwater.
            Field view = FLAGS[0].getDeclaringClass().getDeclaredField("isEyeInWater");
            view.setAccessible(true);
            return view;
        } catch (NoSuchFieldException | SecurityException absent) {
            return null;
        }
    }

    /**
     * True while a shader pack renders the world outside the shadow pass.
     */
    public static boolean worldPass() {
        // Index 2 is the rendering-world flag and index 1 is the shadow-pass flag.
        return shadersActive() && flag(2) && !flag(1);
    }

    /**
     * True during a world pass while OptiFine reports the eye as being in water.
     */
    public static boolean underwaterWorldPass() {
        if (WATER_VIEW == null || !worldPass()) return false;
        try {
            return WATER_VIEW.getInt(null) == 1;
        } catch (IllegalAccessException failure) {
            return false;
        }
    }

    private static Method programId() {
        if (FLAGS == null) return null;
        try {
            // getId is resolved on the declared type of the block-program field, not on its
            // runtime value.
            return FLAGS[5].getType().getMethod("getId");
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }

    /**
     * Returns the id of OptiFine's block program when it is the active program,
     * its id matches OptiFine's active program id and it is bound in GL; zero
     * otherwise.
     */
    public static int inheritedSurfaceProgram() {
        if (PROGRAM_ID == null || !shadersActive() || flag(1) || !flag(2)) return 0;
        try {
            Object block = FLAGS[5].get(null);
            // The check is reference identity: the active program object must be the very
            // block-program object.
            if (block == null || FLAGS[3].get(null) != block) return 0;
            int program = ((Number) PROGRAM_ID.invoke(block)).intValue();
            // The id must be positive, equal to OptiFine's recorded active id and equal to the
            // program bound in GL. Any mismatch yields 0.
            return program > 0 && FLAGS[4].getInt(null) == program
                    && GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) == program
                    ? program : 0;
        } catch (ReflectiveOperationException unavailable) {
            return 0;
        }
    }

    /**
     * Absent fields read as false. A field that exists but cannot be read throws instead of being
     * treated as false.
     */
    private static boolean flag(int index) {
        if (FLAGS == null) return false;
        try {
            return FLAGS[index].getBoolean(null);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot read optional OptiFine shader state", failure);
        }
    }

    public static boolean shadersActive() {
        return flag(0);
    }

    public static boolean shadowPass() {
        return shadersActive() && flag(1);
    }

    /**
     * Saves the current draw buffers and binds a single color target. The saved
     * list is limited to the last non-empty draw buffer, so only that many are
     * restored.
     */
    public static void beginColorOnly(boolean afterTranslucent) {
        // When shaders are inactive, restoringDrawBuffers stays false, so the matching
        // endColorOnly does nothing.
        if (!shadersActive()) return;
        if (restoringDrawBuffers) throw new IllegalStateException("Nested blood draw-buffer scope");
        if (previousDrawBuffers == null) {
            previousDrawBuffers = BufferUtils.createIntBuffer(GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
        }
        // clear resets the limit to capacity so every slot can be written before the limit is
        // narrowed again.
        previousDrawBuffers.clear();
        // count starts at 1, so buffer 0 is always restored. For example, buffers [ATTACHMENT0,
        // NONE, ATTACHMENT2, NONE] give count 3, and three entries are restored.
        int count = 1;
        for (int i = 0; i < previousDrawBuffers.capacity(); i++) {
            int target = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            previousDrawBuffers.put(i, target);
            if (target != GL11.GL_NONE) count = i + 1;
        }
        previousDrawBuffers.limit(count);

        int inherited = previousDrawBuffers.get(0);
        int target = colorTarget(inherited, afterTranslucent);
        // This is true only when colorTarget substituted the captured translucent target for draw
        // buffer 0.
        separateTransparencyPass = afterTranslucent && target != inherited;
        COLOR_ONLY.put(0, target);
        // The flag is set before the GL call, so endColorOnly still restores the saved list if
        // glDrawBuffers throws.
        restoringDrawBuffers = true;
        GL20.glDrawBuffers(COLOR_ONLY);
    }

    /**
     * Reports that the current color-only scope draws into the captured
     * translucent target instead of the inherited one.
     */
    public static boolean separateTransparencyPass() {
        return restoringDrawBuffers && separateTransparencyPass;
    }

    public static void endColorOnly() {
        if (!restoringDrawBuffers) return;
        try {
            // glDrawBuffers takes the entries from position 0 up to the limit set in
            // beginColorOnly. The finally block clears both flags even when the call fails.
            GL20.glDrawBuffers(previousDrawBuffers);
        } finally {
            restoringDrawBuffers = false;
            separateTransparencyPass = false;
        }
    }
}
