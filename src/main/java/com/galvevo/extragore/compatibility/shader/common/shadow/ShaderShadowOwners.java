/*
 * Draws a per-texel ownership image the same size as a given shadow depth texture. It expands each
 * descriptor pair from ShaderMotion into two triangles and renders them into an R32F colour
 * target. While drawing, it samples the depth texture, a feedback texture buffer and a descriptor
 * texture buffer. prepare is the entry point and caches each attempt by frame, generation and
 * depth texture id, and textureId returns the image only while that cached attempt succeeded for
 * the current frame and generation. Target creates its GL objects lazily and frees them in close,
 * and State snapshots the GL state the pass changes and restores it in a finally block.
 */
package com.galvevo.extragore.compatibility.shader.common.shadow;

import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

/**
 * Renders a shadow ownership texture matching the size of a shadow depth texture.
 */
public final class ShaderShadowOwners {
    /**
     * Single shared render target; every GL object the pass uses lives here until reset closes it.
     */
    private static final Target TARGET = new Target();
    /**
     * Reused each frame: shadowOwnerDescriptors fills it, and render consumes the floats from
     * position to limit.
     */
    private static final FloatBuffer DESCRIPTORS = BufferUtils.createFloatBuffer(
            ShaderMotion.shadowOwnerDescriptorCapacity());
    /**
     * Exception messages already logged, so each distinct message is logged once until reset; a
     * null message is stored as "null".
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Matches gl_FragDepth and any identifier that starts with it, such as a suffixed extension
     * name, as a whole word.
     */
    private static final Pattern FRAGMENT_DEPTH = Pattern.compile("\\bgl_FragDepth\\w*\\b");
    /**
     * Multiline mode: matches a #include directive at the start of a line, with whitespace allowed
     * before and after the '#'.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^\\s*#\\s*include\\b");
    /**
     * Cache key of the last attempt; Long.MIN_VALUE means no attempt has been made.
     */
    private static long attemptedFrame = Long.MIN_VALUE;
    /**
     * Equals attemptedFrame only when that attempt rendered successfully.
     */
    private static long preparedFrame = Long.MIN_VALUE;
    private static long generation = Long.MIN_VALUE;
    private static int sourceDepth;

    private ShaderShadowOwners() {
    }

    /**
     * Conservatively checks that a fragment source never writes the fragment depth. Sources with
     * include directives or token pasting are rejected, since they are not expanded here.
     */
    public static boolean fragmentDepthUnmodified(String source) {
        // Null, blank or oversized sources (over 1 << 20 = 1,048,576 chars) get the conservative
        // answer false.
        if (source == null || source.isBlank() || source.length() > 1 << 20) {
            return false;
        }
        // Block comments (non-greedy, across lines) and line comments are replaced with a space,
        // so mentions inside comments don't count and neighbouring tokens stay apart.
        String visible = source.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", " ");
        // Any "##" rejects the source because pasting could assemble gl_FragDepth out of pieces
        // the pattern can't see.
        return !visible.contains("##") && !INCLUDE.matcher(visible).find()
                && !FRAGMENT_DEPTH.matcher(visible).find();
    }

    /**
     * True only when polygon offset fill is off and the depth range is exactly [0, 1], so
     * rasterized depth is neither shifted nor remapped.
     */
    public static boolean rasterDepthUnmodified() {
        if (GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL)) {
            return false;
        }
        try (var stack = MemoryStack.stackPush()) {
            DoubleBuffer range = stack.mallocDouble(2);
            GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, range);
            return range.get(0) == 0.0 && range.get(1) == 1.0;
        }
    }

    /**
     * Returns the cached result when frame, generation and depth id all match, so a second call in
     * frame 10 with the same depth id reuses frame 10's outcome without drawing. Changing the
     * depth id within the same frame triggers a fresh attempt.
     */
    public static boolean prepare(int shadowDepth) {
        long frame = ShaderMotion.frame();
        long currentGeneration = ShaderMotion.generation();
        if (attemptedFrame == frame && generation == currentGeneration && sourceDepth == shadowDepth) {
            return preparedFrame == frame;
        }
        attemptedFrame = frame;
        generation = currentGeneration;
        sourceDepth = shadowDepth;
        // Cleared before the attempt so any early return or exception leaves textureId returning
        // 0.
        preparedFrame = Long.MIN_VALUE;
        // Short-circuits: descriptors are requested only when there are owners, and a zero count
        // written means there is nothing to draw.
        if (shadowDepth == 0 || ShaderMotion.shadowOwnerCount() == 0
                || ShaderMotion.shadowOwnerDescriptors(DESCRIPTORS) == 0) {
            return false;
        }
        try {
            ShaderMotion.prepareGpu();
            if (!TARGET.render(shadowDepth, ShaderMotion.feedbackTexture(), DESCRIPTORS)) {
                return false;
            }
            preparedFrame = frame;
            return true;
        } catch (RuntimeException e) {
            // IllegalStateExceptions from compilation, linking or an incomplete framebuffer end up
            // here. The attempt stays recorded, so the same frame is not retried.
            if (WARNED.add(String.valueOf(e.getMessage()))) {
                LogUtils.getLogger().debug("Extra Gore shadow ownership is unavailable. It will keep "
                        + "ordinary shadow comparisons: {}", e.getMessage());
            }
            return false;
        }
    }

    /**
     * Returns 0 unless this frame and generation's prepare succeeded; the texture may still exist
     * from an earlier frame.
     */
    public static int textureId() {
        return preparedFrame == ShaderMotion.frame()
                && generation == ShaderMotion.generation() ? TARGET.texture : 0;
    }

    /**
     * Forces the next prepare to draw again, even within the same frame, while keeping the GL
     * objects, generation and depth id.
     */
    public static void invalidate() {
        preparedFrame = Long.MIN_VALUE;
        attemptedFrame = Long.MIN_VALUE;
    }

    /**
     * Also deletes every GL object, so the next render recompiles the program and reallocates the
     * image, and clears logged messages.
     */
    public static void reset() {
        invalidate();
        generation = Long.MIN_VALUE;
        sourceDepth = 0;
        TARGET.close();
        WARNED.clear();
    }

    /**
     * Shader sources are fetched each time createProgram compiles, which happens only while no
     * program exists.
     */
    static String vertex() {
        return ShaderAssets.source("compatibility/common/shadow_owner.vsh");
    }

    static String fragment() {
        return ShaderAssets.source("compatibility/common/shadow_owner.fsh");
    }

    /**
     * Holds GL object names, where 0 means not yet created. texture is package-visible so
     * textureId can read it.
     */
    static final class Target implements AutoCloseable {
        int texture;
        private int framebuffer;
        private int width;
        private int height;
        private int vao;
        private int descriptorsBuffer;
        private int descriptorsTexture;
        private int sampler;
        private int program;
        /**
         * Uniform locations are cached at link time; a missing uniform yields -1, and GL ignores
         * glUniform calls with -1.
         */
        private int feedbackLocation;
        private int descriptorsLocation;
        private int depthLocation;
        private int precisionLocation;

        /**
         * Rejects a zero depth or feedback id, and descriptor data that is empty or has an odd
         * float count. These early returns happen before State is captured, so they change no GL
         * state.
         */
        boolean render(int depth, int feedback, FloatBuffer descriptors) {
            if (depth == 0 || feedback == 0 || !descriptors.hasRemaining() || descriptors.remaining() % 2 != 0) {
                return false;
            }
            GLCapabilities capabilities = GL.getCapabilities();
            // glBindSampler needs GL 3.3 or sampler-object support.
            if (!capabilities.OpenGL33 && !capabilities.GL_ARB_sampler_objects) {
                return false;
            }
            // Skips the pass while transform feedback is active, so this draw is not captured into
            // another pass's output.
            if (capabilities.OpenGL40 && GL11.glGetBoolean(GL40.GL_TRANSFORM_FEEDBACK_BUFFER_ACTIVE)) {
                return false;
            }
            // Skips the pass while an occlusion query is running, so its samples don't alter the
            // caller's counts.
            if (GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) != 0
                    || GL15.glGetQueryi(GL33.GL_ANY_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) != 0) {
                return false;
            }

            // Uses the three highest combined units; with 32 units, depth goes on 31, feedback on
            // 30 and descriptors on 29.
            int units = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            if (units < 3) {
                return false;
            }
            int depthUnit = units - 1;
            int feedbackUnit = units - 2;
            int descriptorsUnit = units - 3;
            // Constructed before any binding changes, so it records the caller's state on these
            // three units.
            var state = new State(depthUnit, feedbackUnit, descriptorsUnit);
            try {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + depthUnit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
                // Level 0 of the depth texture decides the ownership image size; nonpositive sizes
                // reject it.
                int nextWidth = GL11.glGetTexLevelParameteri(
                        GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                int nextHeight = GL11.glGetTexLevelParameteri(
                        GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                if (nextWidth <= 0 || nextHeight <= 0) {
                    return false;
                }
                // Zero depth bits means the texture has no depth format; the bit count also sets
                // the precision quantum below.
                int depthBits = GL11.glGetTexLevelParameteri(
                        GL11.GL_TEXTURE_2D, 0, GL14.GL_TEXTURE_DEPTH_SIZE);
                if (depthBits <= 0) {
                    return false;
                }

                // Either call may throw; the finally block still restores the captured state.
                createProgram();
                allocate(nextWidth, nextHeight);

                // Rebinding is needed because allocate may have bound the new ownership texture on
                // the still-active depth unit.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
                // Nearest filtering with compare mode NONE makes the shader read raw depth values
                // whatever the texture's own compare setting.
                GL33.glBindSampler(depthUnit, sampler);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + feedbackUnit);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, feedback);
                GL33.glBindSampler(feedbackUnit, 0);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + descriptorsUnit);
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, descriptorsBuffer);
                // Uploads the floats from position to limit on every call.
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, descriptors, GL15.GL_STREAM_DRAW);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, descriptorsTexture);
                // RG32F makes each texel one descriptor of two floats.
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RG32F, descriptorsBuffer);
                GL33.glBindSampler(descriptorsUnit, 0);

                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                state.rasterState(width, height);
                try (var stack = MemoryStack.stackPush()) {
                    // Clears to zero so texels that no triangle covers read 0.
                    GL30.glClearBufferfv(GL11.GL_COLOR, 0, stack.floats(0f, 0f, 0f, 0f));
                }
                GlStateManager._glUseProgram(program);
                GL20.glUniform1i(depthLocation, depthUnit);
                GL20.glUniform1i(feedbackLocation, feedbackUnit);
                GL20.glUniform1i(descriptorsLocation, descriptorsUnit);
                // One step of an n-bit normalized depth: 24 bits gives 1/(2^24 - 1) ≈ 5.96e-8. The
                // shift is capped at 32 bits, and 2 ulp(1f) ≈ 2.4e-7 is added as margin.
                float quantum = (float) (1.0 / (Math.pow(2.0, Math.min(depthBits, 32)) - 1.0));
                // Subpixel bits are clamped to 0..24; with 8 bits the second component is 2 * 2^-8
                // = 0.0078125.
                int subpixelBits = Math.max(0, Math.min(GL11.glGetInteger(GL11.GL_SUBPIXEL_BITS), 24));
                GL20.glUniform2f(precisionLocation, quantum + 2f * Math.ulp(1f),
                        (float) Math.scalb(2.0, -subpixelBits));
                GL30.glBindVertexArray(vao);
                // Each descriptor is two floats and expands to two triangles.
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, descriptors.remaining() / 2 * 6);
                return true;
            } finally {
                state.close();
            }
        }

        /**
         * Runs once; later calls return while a program exists. Shaders are deleted after linking
         * in every case, and a program that fails to link is deleted before the exception leaves.
         */
        private void createProgram() {
            if (program != 0) {
                return;
            }
            int vertex = 0;
            int fragment = 0;
            int candidate = 0;
            try {
                vertex = compile(GL20.GL_VERTEX_SHADER, vertex());
                fragment = compile(GL20.GL_FRAGMENT_SHADER, fragment());
                candidate = GL20.glCreateProgram();
                GL20.glAttachShader(candidate, vertex);
                GL20.glAttachShader(candidate, fragment);
                // Bound before linking because output locations take effect at link time.
                GL30.glBindFragDataLocation(candidate, 0, "Owner");
                GL20.glLinkProgram(candidate);
                if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0) {
                    throw new IllegalStateException(GL20.glGetProgramInfoLog(candidate));
                }
                feedbackLocation = GL20.glGetUniformLocation(candidate, "OwnerFeedback");
                descriptorsLocation = GL20.glGetUniformLocation(candidate,
                        "OwnerDescriptors");
                depthLocation = GL20.glGetUniformLocation(candidate, "OwnerDepth");
                precisionLocation = GL20.glGetUniformLocation(candidate, "OwnerPrecision");
                // These helper objects are created only after a successful link, so close sees
                // them zero until then.
                vao = GL30.glGenVertexArrays();
                descriptorsBuffer = GL15.glGenBuffers();
                descriptorsTexture = GL11.glGenTextures();
                sampler = GL33.glGenSamplers();
                GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(sampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                program = candidate;
                // Zeroed so the finally block does not delete the program just kept.
                candidate = 0;
            } finally {
                if (candidate != 0) {
                    GL20.glDeleteProgram(candidate);
                }
                if (vertex != 0) {
                    GL20.glDeleteShader(vertex);
                }
                if (fragment != 0) {
                    GL20.glDeleteShader(fragment);
                }
            }
        }

        /**
         * Reuses the image when the size matches; otherwise recreates texture and framebuffer.
         * Either way the texture or framebuffer it creates stays bound, and State restores the
         * caller's bindings.
         */
        private void allocate(int nextWidth, int nextHeight) {
            if (texture != 0 && width == nextWidth && height == nextHeight) {
                return;
            }
            deleteImage();
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // With no unpack buffer, the 0L pointer means allocate without uploading rather than
            // an offset into a bound buffer.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F,
                    nextWidth, nextHeight, 0, GL11.GL_RED, GL11.GL_FLOAT, 0L);

            framebuffer = GlStateManager.glGenFramebuffers();
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                // On failure the half-built image is deleted and its size is zeroed, so the next
                // call tries to allocate again.
                deleteImage();
                throw new IllegalStateException("Shadow ownership framebuffer incomplete");
            }
            width = nextWidth;
            height = nextHeight;
        }

        /**
         * Zeroing sizes together with names makes the next allocate always recreate.
         */
        private void deleteImage() {
            if (framebuffer != 0) {
                GlStateManager._glDeleteFramebuffers(framebuffer);
            }
            if (texture != 0) {
                GL11.glDeleteTextures(texture);
            }
            height = width = 0;
            texture = framebuffer = 0;
        }

        /**
         * Repeat calls do nothing more, since each name is zeroed after deletion and zero names
         * are skipped.
         */
        @Override
        public void close() {
            deleteImage();
            if (program != 0) {
                GL20.glDeleteProgram(program);
            }
            if (vao != 0) {
                GL30.glDeleteVertexArrays(vao);
            }
            if (descriptorsBuffer != 0) {
                GL15.glDeleteBuffers(descriptorsBuffer);
            }
            if (descriptorsTexture != 0) {
                GL11.glDeleteTextures(descriptorsTexture);
            }
            if (sampler != 0) {
                GL33.glDeleteSamplers(sampler);
            }
            program = vao = descriptorsBuffer = descriptorsTexture = sampler = 0;
        }
    }

    /**
     * On failure the shader is deleted and its info log is thrown, so callers only receive names
     * that compiled.
     */
    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String reason = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(reason);
        }
        return shader;
    }

    /** Captures the GL state changed by the ownership pass and restores it on close. */
    private static final class State implements AutoCloseable {
        /**
         * Capabilities disabled for the pass and restored one by one from the snapshot.
         */
        private static final int[] FLAGS = {
                GL11.GL_DEPTH_TEST,
                GL11.GL_STENCIL_TEST,
                GL11.GL_CULL_FACE,
                GL11.GL_SCISSOR_TEST,
                GL11.GL_POLYGON_OFFSET_FILL,
                GL30.GL_RASTERIZER_DISCARD,
                GL11.GL_COLOR_LOGIC_OP,
                GL30.GL_FRAMEBUFFER_SRGB,
                GL32.GL_DEPTH_CLAMP,
                GL13.GL_MULTISAMPLE,
                GL13.GL_SAMPLE_ALPHA_TO_COVERAGE,
                GL13.GL_SAMPLE_ALPHA_TO_ONE,
                GL13.GL_SAMPLE_COVERAGE,
                GL32.GL_SAMPLE_MASK
        };
        /**
         * Field initializers run before the constructor body, so the active texture unit is
         * captured before the loop there changes it.
         */
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int buffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        private final int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        private final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        /**
         * Only a compatibility profile accepts separate GL_FRONT and GL_BACK modes, so separate
         * modes are only restored there.
         */
        private final boolean separatePolygonModes =
                (GL11.glGetInteger(GL32.GL_CONTEXT_PROFILE_MASK) & GL32.GL_CONTEXT_COMPATIBILITY_PROFILE_BIT) != 0;
        private final int[] viewport = new int[4];
        private final int[] polygon = new int[2];
        private final int[] units;
        private final int[] bindings = new int[3];
        private final int[] samplers = new int[3];
        private final double[] depthRange = new double[2];
        private final boolean[] flags = new boolean[FLAGS.length];
        private final boolean[] clips;
        private final ShaderLayer.BlendState blend = new ShaderLayer.BlendState(0);

        /**
         * Records each unit's binding, 2D for the depth unit and texture buffer for the others,
         * plus its sampler. Leaves the descriptors unit active.
         */
        State(int depthUnit, int feedbackUnit, int descriptorsUnit) {
            units = new int[] {depthUnit, feedbackUnit, descriptorsUnit};
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygon);
            GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, depthRange);
            for (int i = 0; i < FLAGS.length; i++) {
                flags[i] = GL11.glIsEnabled(FLAGS[i]);
            }
            // Sized by the implementation's clip plane count, so every plane is saved and
            // restored.
            clips = new boolean[GL11.glGetInteger(GL11.GL_MAX_CLIP_PLANES)];
            for (int i = 0; i < clips.length; i++) {
                clips[i] = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0 + i);
            }
            for (int i = 0; i < units.length; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
                bindings[i] = GL11.glGetInteger(i == 0 ? GL11.GL_TEXTURE_BINDING_2D
                        : GL31.GL_TEXTURE_BINDING_BUFFER);
                samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
        }

        /**
         * Blending and the colour mask are set for draw buffer 0 only, the single attachment the
         * ownership framebuffer draws to.
         */
        void rasterState(int width, int height) {
            for (int flag : FLAGS) {
                GL11.glDisable(flag);
            }
            for (int i = 0; i < clips.length; i++) {
                GL11.glDisable(GL11.GL_CLIP_PLANE0 + i);
            }
            GL30.glDisablei(GL11.GL_BLEND, 0);
            GL30.glColorMaski(0, true, true, true, true);
            GL11.glDepthMask(false);
            GL11.glDepthRange(0.0, 1.0);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glViewport(0, 0, width, height);
        }

        @Override
        public void close() {
            GlStateManager._glUseProgram(program);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GL11.glDepthRange(depthRange[0], depthRange[1]);
            GL11.glDepthMask(depthMask);
            // Front and back modes are restored separately only when the back mode was recorded
            // and differs from the front.
            if (separatePolygonModes && polygon[1] != 0 && polygon[0] != polygon[1]) {
                GL11.glPolygonMode(GL11.GL_FRONT, polygon[0]);
                GL11.glPolygonMode(GL11.GL_BACK, polygon[1]);
            } else {
                GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygon[0]);
            }
            for (int i = 0; i < FLAGS.length; i++) {
                toggle(FLAGS[i], flags[i]);
            }
            for (int i = 0; i < clips.length; i++) {
                toggle(GL11.GL_CLIP_PLANE0 + i, clips[i]);
            }
            blend.close();
            // Unit bindings are restored first and the saved active unit last, so the caller's
            // active unit ends selected.
            for (int i = 0; i < units.length; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
                GL11.glBindTexture(i == 0 ? GL11.GL_TEXTURE_2D : GL31.GL_TEXTURE_BUFFER, bindings[i]);
                GL33.glBindSampler(units[i], samplers[i]);
            }
            GL13.glActiveTexture(active);
        }
    }

    private static void toggle(int capability, boolean enabled) {
        if (enabled) {
            GL11.glEnable(capability);
        } else {
            GL11.glDisable(capability);
        }
    }
}
