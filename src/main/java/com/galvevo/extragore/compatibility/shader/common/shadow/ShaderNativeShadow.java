/*
 * Captures a visibility mask once per frame. It replays the shader program that is bound during
 * the active Iris pipeline's deferred pass into an owned float render target, after rewriting that
 * program's shadow comparison samplers to read scene depth instead. registerSources keeps native
 * sources per program under size caps. The first time capture sees a program, a Pass compiles and
 * links a rewritten copy, checks that the copy needs nothing the original cannot supply, and
 * caches it; a failed build caches null so it is not retried. beginFrame advances the frame
 * counter and invalidates the last capture. capture fills the target at most once per frame, and
 * the accessors expose it only while capturedFrame equals frame.
 */
package com.galvevo.extragore.compatibility.shader.common.shadow;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderUniforms;
import com.galvevo.extragore.compatibility.shader.generic.ShaderNativeShadowSource;
import com.galvevo.extragore.compatibility.shader.generic.ShaderSceneColorAliases;
import com.galvevo.extragore.mixin.compatibility.oculus.OculusShadowTargetsAccessor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pathways.FullScreenQuadRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderingState;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/** Owns a same-frame native visibility mask. */
public final class ShaderNativeShadow {

    /** Receives native shader sources. */
    public interface SourceOwner {
        /**
         * Implementers receive a program's vertex, geometry and fragment sources; no method in
         * this class calls it.
         */
        void rememberNativeSources(String vertex, String geometry, String fragment);
    }

    /**
     * Name of the uniform the rewritten fragment shader samples scene depth through; it is also
     * skipped when checking replay dependencies.
     */
    private static final String SCENE_DEPTH =
                    "ExtraGoreNativeSceneDepth";
    /**
     * Matches storage buffers, atomic counters and image types or image calls. Replaying a shader
     * that uses any of these would write external memory a second time.
     */
    private static final Pattern SIDE_EFFECT = Pattern.compile("\\b(?:buffer|atomic_uint|atomicCounter\\w*|image\\w*|[iu]?image(?:1D|2D|3D|Cube|Buffer)\\w*)\\b");
    /**
     * Cached replay passes keyed by source program id. A null value records a program that failed
     * to build, so later frames return early instead of retrying.
     */
    private static final Map<Integer, Pass> PASSES = new HashMap<>();
    /**
     * Registered native sources keyed by program id. The total size is tracked in sourceCharacters
     * so the 16,777,216-character budget can be enforced.
     */
    private static final Map<Integer, Sources> SOURCES = new HashMap<>();
    private static long sourceCharacters;
    /**
     * Failure messages already logged. It is cleared on reset so a new pipeline can log them
     * again.
     */
    private static final Set<String> REPORTED = new HashSet<>();
    /**
     * Pipeline the cached passes were built against; a different pipeline triggers reset.
     */
    private static Object owner;
    private static int framebuffer;
    private static int texture;
    private static int sampler;
    private static int width;
    private static int height;
    /**
     * Scene depth texture read by the last capture. It is only exposed while the capture is
     * current.
     */
    private static int sceneDepth;
    private static int sourceProgram;
    private static long frame;
    /**
     * -1 marks no valid capture. A capture is current only when this equals frame.
     */
    private static long capturedFrame = -1L;
    private static long captures;
    /**
     * Set while the replay quad draws, so a nested capture call returns instead of recursing.
     */
    private static boolean replaying;

    private ShaderNativeShadow() {}

    /** Remembers bounded shader sources per program. */
    public static void registerSources(int program, String vertex,
            String geometry, String fragment) {
        // Any earlier record for this id is dropped first, along with its cached pass, so
        // re-registration never counts characters twice.
        forgetSources(program);
        if (vertex == null || fragment == null) { return; }
        // For example, a vertex shader of 1,000 chars and a fragment shader of 3,000 chars with no
        // geometry shader give 4,000 characters.
        long characters = (long)vertex.length() + fragment.length()
                + (geometry == null ? 0 : geometry.length());
        // Sources over 2,097,152 characters, past 256 programs, or pushing the running total past
        // 16,777,216 are silently not stored. The pass later falls back to querying GL for the
        // attached shader sources.
        if (characters > 2097152L || SOURCES.size() >= 256
                || sourceCharacters + characters > 16777216L) { return; }
        SOURCES.put(program, new Sources(vertex, geometry, fragment, characters));
        sourceCharacters += characters;
    }

    /** Forgets sources, the replay pass and per-program adapter, layer and alias state. */
    public static void forgetSources(int program) {
        // Clears per-program state held by other helpers, so a reused GL program id starts fresh
        // everywhere.
        ShaderAdapters.current().forgetProgram(program);
        ShaderLayer.forgetTemporalProgram(program);
        ShaderSceneColorAliases.forget(program);
        Sources sources = SOURCES.remove(program);
        if (sources != null) { sourceCharacters -= sources.characters; }
        Pass pass = PASSES.remove(program);
        if (pass != null) { pass.close(); }
        // If the forgotten program produced the current capture, the capture is invalidated so its
        // id and depth texture stop being reported.
        if (sourceProgram == program) {
            capturedFrame = -1L;
            sceneDepth = 0;
            sourceProgram = 0;
        }
    }

    /**
     * Must be called once per frame before capture. Incrementing frame alone would already stale
     * the last capture; the explicit resets also clear the reported ids.
     */
    public static void beginFrame() {
        frame++;
        capturedFrame = -1L;
        sourceProgram = 0;
        sceneDepth = 0;
    }

    public static boolean available() {
        // True only after a successful capture in the current frame and while the target texture
        // exists.
        return capturedFrame == frame && texture != 0;
    }
    public static int textureId() { return available() ? texture : 0; }
    public static int width() { return width; }
    public static int height() { return height; }
    public static int sceneDepthTexture() {
        return available() ? sceneDepth : 0;
    }
    public static int sourceProgram() { return available() ? sourceProgram : 0; }
    public static long capturedFrame() { return capturedFrame; }
    public static long frame() { return frame; }
    public static long captures() { return captures; }

    /** Replays the program bound during the Iris deferred pass into the visibility target. */
    public static void capture(Object renderer) {
        // The steps that follow are ordered from cheapest to most expensive: cached flags first,
        // then GL capability and pipeline checks, then GL state queries.
        if (!ShaderAdapters.current().captureDeferredShadows()) { return; }
        // Returns during a nested replay, after this frame's capture already succeeded, or while
        // the shadow pass itself is rendering.
        if (replaying || available()
                || ShadowRenderingState.areShadowsCurrentlyBeingRendered()) {
            return;
        }
        // Needs pipeline isolation support and sampler objects, either from OpenGL 3.3 or from the
        // ARB extension, because rawSampler overrides the depth texture's sampling.
        if (!ShaderPipeline.canIsolate()
                || !GL.getCapabilities().OpenGL33
                && !GL.getCapabilities().GL_ARB_sampler_objects) { return; }
        Object candidatePipeline = Iris.getPipelineManager().getPipelineNullable();
        // Only the deferred renderer of the active Iris pipeline may trigger a capture; calls from
        // any other renderer are ignored.
        if (!(candidatePipeline instanceof IrisRenderingPipeline pipeline)
                || renderer == null
                || renderer != ((OculusShadowTargetsAccessor)pipeline)
                        .deferredRenderer()) { return; }
        // Cached passes were proven against the old pipeline's programs and textures, so a new
        // pipeline discards them all.
        if (owner != pipeline) { reset(); owner = pipeline; }
        int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (source == 0) { return; }
        // Fast path: a program that already failed, or that has a pass but no pending projection
        // request, returns before any further GL queries.
        if (PASSES.containsKey(source) && (PASSES.get(source) == null
                || !ShaderMotion.projectionRequested())) { return; }
        // Saved because matches, primarySamplers and the capture itself switch the active unit;
        // the finally block restores it on every path.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            ShadowRenderTargets targets = ((OculusShadowTargetsAccessor)pipeline)
                    .shadowTargets();
            if (targets == null) { return; }
            int main = targets.getDepthTexture().getTextureId();
            int opaque = targets.getDepthTextureNoTranslucents().getTextureId();
            // Builds the pass once per program, up to 128 programs. Construction errors are logged
            // and null is stored, which makes the failure permanent for this pipeline.
            if (!PASSES.containsKey(source)) {
                if (PASSES.size() >= 128) { return; }
                Pass accepted = null;
                try { accepted = new Pass(source, main, opaque); }
                catch (RuntimeException failed) { report(failed.getMessage()); }
                PASSES.put(source, accepted);
            }
            Pass pass = PASSES.get(source);
            // A pass can be cached even when no projection was requested, so the request is
            // checked again here.
            if (pass == null || !ShaderMotion.projectionRequested()) { return; }
            // 36388: transform feedback active
            if (GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD)
                    || GL.getCapabilities().OpenGL40
                            && GL11.glGetBoolean(36388)
                    || GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED,
                            GL15.GL_CURRENT_QUERY) != 0
                    || GL15.glGetQueryi(GL33.GL_ANY_SAMPLES_PASSED,
                            GL15.GL_CURRENT_QUERY) != 0
                    || !pass.matches(main, opaque)) { return; }
            int depth = ShaderPipeline.sceneDepthTexture();
            if (depth == 0) { return; }
            // Picks a texture unit that none of the source program's samplers point at, so binding
            // scene depth there cannot disturb the replayed program's inputs.
            int unit = pass.freeUnit();
            if (unit < 0) { return; }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer viewport = stack.mallocInt(4);
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                // The full-screen quad must cover exactly the depth texture. The viewport has to
                // start at the origin, and its size is compared with the depth size below.
                if (viewport.get(0) != 0 || viewport.get(1) != 0
                        || viewport.get(2) <= 0 || viewport.get(3) <= 0) { return; }
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                int oldSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                try {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
                    int depthWidth = GL11.glGetTexLevelParameteri(
                            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                    int depthHeight = GL11.glGetTexLevelParameteri(
                            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                    // For example, a 1920x1080 viewport with a 1280x720 scene depth aborts without
                    // touching the target.
                    if (depthWidth != viewport.get(2)
                            || depthHeight != viewport.get(3)) { return; }
                    // Saves framebuffer, program, depth, stencil and blend state before allocate,
                    // because allocate binds its own framebuffer.
                    try (CaptureState ignored = new CaptureState()) {
                        allocate(depthWidth, depthHeight);
                        // Rebinds scene depth on the chosen unit after allocate, because allocate
                        // binds and restores textures while creating storage.
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
                        // A sampler object overrides the texture's own parameters. Nearest
                        // filtering with compare mode off makes the shader read raw depth values
                        // rather than comparison results.
                        GL33.glBindSampler(unit, rawSampler());
                        GlStateManager._glBindFramebuffer(
                                GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                        GL30.glColorMaski(0, true, true, true, true);
                        GL30.glDisablei(GL11.GL_BLEND, 0);
                        GL11.glDisable(GL11.GL_DEPTH_TEST);
                        GL11.glDepthMask(false);
                        GL11.glDisable(GL11.GL_STENCIL_TEST);
                        // Scissoring would limit the clear, so it is turned off for the clear only
                        // and restored before the draw.
                        boolean scissors = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
                        GL11.glDisable(GL11.GL_SCISSOR_TEST);
                        // Every pixel starts at these fixed values; any pixel the quad does not
                        // write keeps them.
                        GL30.glClearBufferfv(GL11.GL_COLOR, 0,
                                stack.floats(-1.0F, 1.0F, 0.0F, 0.0F));
                        if (scissors) { GL11.glEnable(GL11.GL_SCISSOR_TEST); }
                        GlStateManager._glUseProgram(pass.id);
                        // Refreshes the replay program's uniforms through the ShaderUniforms
                        // helper built from both program ids. This runs after the program is
                        // bound, so glUniform calls reach it.
                        pass.uniforms.copy();
                        GL20.glUniform1i(pass.sceneDepthLocation, unit);
                        replaying = true;
                        // The flag is cleared in finally, so an exception from the draw cannot
                        // leave later captures blocked.
                        try { FullScreenQuadRenderer.INSTANCE.renderQuad();
                        } finally { replaying = false; }
                        // These results are published only after the draw returns, so a failed
                        // replay never marks the frame as captured.
                        sceneDepth = depth;
                        sourceProgram = source;
                        capturedFrame = frame;
                        captures++;
                    }
                } finally {
                    // Restores the chosen unit's texture and sampler before the outer finally
                    // restores the active unit.
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
                    GL33.glBindSampler(unit, oldSampler);
                }
            }
        } catch (RuntimeException failed) {
            // Any GL or rewrite error leaves no valid capture. The message is logged once.
            capturedFrame = -1L;
            report(failed.getMessage());
        } finally {
            GL13.glActiveTexture(activeTexture);
        }
    }

    /** Clears pass proofs and validity and releases the capture storage. */
    public static void reset() {
        capturedFrame = -1L;
        sourceProgram = 0;
        sceneDepth = 0;
        replaying = false;
        // Null entries are failed builds and own no program to delete.
        for (Pass pass : PASSES.values()) { if (pass != null) { pass.close(); } }
        PASSES.clear();
        REPORTED.clear();
        owner = null;
        deleteImages();
        if (sampler != 0) { GL33.glDeleteSamplers(sampler); }
        sampler = 0;
    }

    private static void allocate(int nextWidth, int nextHeight) {
        // Storage is reused while the size is unchanged; a resize deletes and recreates both
        // objects.
        if (framebuffer != 0 && width == nextWidth && height == nextHeight) { return; }
        deleteImages();
        int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int oldPixel = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // With no unpack buffer bound, the null data pointer means no upload instead of an
            // offset into a buffer.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // A four-channel 32-bit float target, so replayed outputs are stored without clamping
            // to the 0..1 range.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F,
                    nextWidth, nextHeight, 0, GL11.GL_RGBA, GL11.GL_FLOAT,
                    (ByteBuffer)null);
            framebuffer = GlStateManager.glGenFramebuffers();
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // An incomplete framebuffer throws. The catch then deletes the partial objects so the
            // next call starts from scratch.
            if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Native visibility target incomplete");
            }
            width = nextWidth;
            height = nextHeight;
        } catch (RuntimeException failure) {
            deleteImages();
            throw failure;
        } finally {
            // Restores only the unpack buffer and texture bindings; the new framebuffer stays
            // bound for the caller, whose CaptureState restores the old one.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, oldPixel);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
        }
    }

    private static int rawSampler() {
        // Created lazily on first capture and reused until reset deletes it.
        if (sampler == 0) {
            sampler = GL33.glGenSamplers();
            GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(sampler, GL14.GL_TEXTURE_COMPARE_MODE,
                    GL11.GL_NONE);
        }
        return sampler;
    }

    private static void deleteImages() {
        if (framebuffer != 0) { GlStateManager._glDeleteFramebuffers(framebuffer); }
        if (texture != 0) { GL11.glDeleteTextures(texture); }
        // Zeroing the ids lets allocate and available detect missing storage.
        width = height = 0;
        texture = framebuffer = 0;
    }

    private static void report(String detail) {
        // String.valueOf turns a null message into "null", so null-message failures are still
        // logged once.
        if (REPORTED.add(String.valueOf(detail))) {
            LogUtils.getLogger().debug(
                    "Extra Gore native visibility capture retained fallback: {}", detail);
        }
    }

    /**
     * A rewritten, linked copy of one source program, plus the sampler facts needed to confirm on
     * later frames that it still applies.
     */
    private static final class Pass implements AutoCloseable {
        final int source;
        final int id;
        final int sceneDepthLocation;
        final ShaderUniforms uniforms;
        final ArrayList<Sampler> samplers = new ArrayList<>();
        /**
         * Names of the comparison samplers that are replaced by scene depth in the rewritten
         * fragment shader.
         */
        final Set<String> primary;
        /**
         * True when the primary samplers read the main shadow depth; false when they read the
         * depth without translucents.
         */
        final boolean mainDepth;
        /**
         * Sized to the combined texture unit limit. freeUnit reuses it as scratch space.
         */
        final boolean[] usedUnits;

        Pass(int source, int main, int opaque) {
            this.source = source;
            int vertex = 0;
            int fragment = 0;
            int accepted = 0;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                String vertexSource;
                String fragmentSource;
                Sources known = SOURCES.get(source);
                // Registered sources are preferred. A registered geometry stage is rejected,
                // because only vertex and fragment stages are rebuilt.
                if (known != null) {
                    if (known.geometry != null) {
                        throw new UnsupportedOperationException(
                                "Native visibility extra shader stage");
                    }
                    vertexSource = known.vertex;
                    fragmentSource = known.fragment;
                } else {
                    // Otherwise the sources are read back from GL. Any attached stage other than
                    // vertex or fragment aborts the build.
                    int count = GL20.glGetProgrami(source, GL20.GL_ATTACHED_SHADERS);
                    IntBuffer shaders = stack.mallocInt(count);
                    GL20.glGetAttachedShaders(source, null, shaders);
                    vertexSource = fragmentSource = null;
                    for (int i = 0; i < shaders.remaining(); i++) {
                        int shader = shaders.get(i);
                        int type = GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE);
                        if (type == GL20.GL_VERTEX_SHADER) {
                            vertexSource = GL20.glGetShaderSource(shader);
                        } else if (type == GL20.GL_FRAGMENT_SHADER) {
                            fragmentSource = GL20.glGetShaderSource(shader);
                        } else {
                            throw new UnsupportedOperationException(
                                    "Native visibility extra shader stage");
                        }
                    }
                }
                // Each stage must be present and at most 1,048,576 characters.
                if (vertexSource == null || fragmentSource == null
                        || vertexSource.length() > 1048576
                        || fragmentSource.length() > 1048576) {
                    throw new UnsupportedOperationException(
                            "Native visibility sources unavailable or oversized");
                }
                // Comments are stripped first, so a side-effect keyword mentioned only in a
                // comment does not reject the shader.
                if (SIDE_EFFECT.matcher(withoutComments(vertexSource)).find()
                        || SIDE_EFFECT.matcher(withoutComments(fragmentSource)).find()) {
                    throw new UnsupportedOperationException(
                            "Native visibility shader has unsupported external side effects");
                }
                readSamplers(source, samplers);
                usedUnits = new boolean[GL11.glGetInteger(
                        GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)];
                // Finds the comparison samplers bound to each shadow depth texture. Main depth
                // wins; the opaque-only depth is used only when none read main depth.
                Set<String> mainPrimary = primarySamplers(source, samplers, main,
                        usedUnits.length);
                Set<String> opaquePrimary = primarySamplers(source, samplers,
                        opaque, usedUnits.length);
                mainDepth = !mainPrimary.isEmpty();
                primary = Set.copyOf(mainDepth ? mainPrimary : opaquePrimary);
                if (primary.isEmpty()) {
                    throw new UnsupportedOperationException(
                            "No bound native comparison sampler matches the shadow depth owner");
                }
                // The helper returns the rewritten fragment text and the name of its output
                // variable, which is bound to draw buffer 0 below.
                ShaderNativeShadowSource.Result rewritten = ShaderNativeShadowSource.fragment(
                        fragmentSource, primary, SCENE_DEPTH);
                vertex = compile(GL20.GL_VERTEX_SHADER, vertexSource);
                fragment = compile(GL20.GL_FRAGMENT_SHADER, rewritten.source());
                accepted = GL20.glCreateProgram();
                GL20.glAttachShader(accepted, vertex);
                GL20.glAttachShader(accepted, fragment);
                IntBuffer size = stack.mallocInt(1);
                IntBuffer type = stack.mallocInt(1);
                // Copies each non-built-in attribute location from the source program before
                // linking, so both programs read vertex inputs from the same slots.
                for (int i = 0; i < GL20.glGetProgrami(source,
                        GL20.GL_ACTIVE_ATTRIBUTES); i++) {
                    String name = GL20.glGetActiveAttrib(source, i, size, type);
                    if (!name.startsWith("gl_")) {
                        int location = GL20.glGetAttribLocation(source, name);
                        if (location >= 0) {
                            GL20.glBindAttribLocation(accepted, location, name);
                        }
                    }
                }
                GL30.glBindFragDataLocation(accepted, 0, rewritten.outputName());
                GL20.glLinkProgram(accepted);
                if (GL20.glGetProgrami(accepted, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                    throw new UnsupportedOperationException(
                            GL20.glGetProgramInfoLog(accepted));
                }
                // If the linker optimized away the injected depth uniform, the rewrite did not
                // take effect, so the pass is rejected.
                sceneDepthLocation = GL20.glGetUniformLocation(accepted, SCENE_DEPTH);
                if (sceneDepthLocation < 0) {
                    throw new UnsupportedOperationException(
                            "Native visibility depth witness optimized away");
                }
                validateDependencies(source, accepted);
                uniforms = new ShaderUniforms(source, accepted);
                // Ownership moves to id. Zeroing accepted stops the finally block from deleting
                // the linked program.
                id = accepted;
                accepted = 0;
            } finally {
                if (accepted != 0) { GL20.glDeleteProgram(accepted); }
                // Shaders can be deleted once linked; on failure this also frees whichever stages
                // were compiled.
                if (vertex != 0) { GL20.glDeleteShader(vertex); }
                if (fragment != 0) { GL20.glDeleteShader(fragment); }
            }
        }

        /**
         * Rechecked every frame, since the source program's sampler units or the bound textures
         * can change after the pass was built.
         */
        boolean matches(int main, int opaque) {
            int expected = mainDepth ? main : opaque;
            if (expected == 0) { return false; }
            int matched = 0;
            for (int i = 0; i < samplers.size(); i++) {
                Sampler sampler = samplers.get(i);
                if (!primary.contains(sampler.name)) { continue; }
                int unit = GL20.glGetUniformi(source, sampler.location);
                if (unit < 0 || unit >= usedUnits.length) { return false; }
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                if (GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) != expected) {
                    return false;
                }
                matched++;
            }
            // Every primary sampler must be found on a unit holding the expected texture. Names
            // are unique, so a full match gives a count equal to the set size.
            return matched == primary.size();
        }

        int freeUnit() {
            // Recomputed per call, because the source program's sampler units are read live each
            // time.
            Arrays.fill(usedUnits, false);
            for (int i = 0; i < samplers.size(); i++) {
                int unit = GL20.glGetUniformi(source, samplers.get(i).location);
                if (unit >= 0 && unit < usedUnits.length) { usedUnits[unit] = true; }
            }
            // Searches from the highest unit down. For example, with 16 units and samplers on
            // units 0 to 3, this returns 15.
            for (int i = usedUnits.length - 1; i >= 0; i--) {
                if (!usedUnits[i]) { return i; }
            }
            return -1;
        }

        @Override public void close() { GL20.glDeleteProgram(id); }
    }

    /**
     * Field initializers capture GL state when it is constructed; close puts that state back in
     * the same try-with-resources.
     */
    private static final class CaptureState implements AutoCloseable {
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        final ShaderLayer.BlendState blend = new ShaderLayer.BlendState(0);

        @Override public void close() {
            GlStateManager._glUseProgram(program);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            toggle(GL11.GL_DEPTH_TEST, depth);
            GL11.glDepthMask(depthMask);
            toggle(GL11.GL_STENCIL_TEST, stencil);
            blend.close();
        }
    }

    private static record Sources(String vertex, String geometry, String fragment, long characters) {}

    /**
     * Rejects the replay program if it needs an input the source program cannot supply. An
     * attribute must exist at the same location in both programs, and a uniform must also exist in
     * the source, except the injected depth uniform.
     */
    private static void validateDependencies(int source, int candidate) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
            for (int i = 0; i < GL20.glGetProgrami(candidate,
                    GL20.GL_ACTIVE_ATTRIBUTES); i++) {
                String name = GL20.glGetActiveAttrib(candidate, i, size, type);
                if (name.startsWith("gl_")) { continue; }
                int sourceLocation = GL20.glGetAttribLocation(source, name);
                if (sourceLocation < 0 || sourceLocation != GL20.glGetAttribLocation(candidate, name)) {
                    throw new UnsupportedOperationException(
                            "Native visibility attribute has no matching native location: " + name);
                }
            }
            for (int i = 0; i < GL20.glGetProgrami(candidate,
                    GL20.GL_ACTIVE_UNIFORMS); i++) {
                String name = GL20.glGetActiveUniform(candidate, i, size, type);
                // Arrays are limited to 1,024 elements, since each element is looked up
                // separately.
                if (size.get(0) < 1 || size.get(0) > 1024) {
                    throw new UnsupportedOperationException(
                            "Native visibility uniform array exceeds bounded replay");
                }
                for (int element = 0; element < size.get(0); element++) {
                    // Expands arrays into per-element names. For example, lights[0] with size 3
                    // gives lights[0], lights[1], lights[2], and bones with size 2 gives bones[0],
                    // bones[1].
                    String key = size.get(0) == 1 ? name : name.contains("[0]")
                            ? name.replace("[0]", "[" + element + "]")
                            : name + "[" + element + "]";
                    if (key.equals(SCENE_DEPTH)) { continue; }
                    int candidateLocation = GL20.glGetUniformLocation(candidate, key);
                    if (candidateLocation >= 0
                            && GL20.glGetUniformLocation(source, key) < 0) {
                        throw new UnsupportedOperationException(
                                "Native visibility dependency has no native runtime value: " + key);
                    }
                }
            }
        }
    }

    public static String fragmentSource(int program) {
        Sources sources = SOURCES.get(program);
        // A program with a non-blank geometry stage reports no fragment source, matching the
        // stages a Pass can rebuild.
        return sources == null || sources.geometry != null
                && !sources.geometry.isBlank() ? null : sources.fragment;
    }

    public static String vertexSource(int program) {
        Sources sources = SOURCES.get(program);
        return sources == null ? null : sources.vertex;
    }

    private record Sampler(String name, int location, int type) {}

    private static void readSamplers(int program, ArrayList<Sampler> result) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
            for (int i = 0; i < GL20.glGetProgrami(program,
                    GL20.GL_ACTIVE_UNIFORMS); i++) {
                String name = GL20.glGetActiveUniform(program, i, size, type);
                if (!isSampler(type.get(0))) { continue; }
                // Sampler arrays longer than 64 elements abort pass construction.
                if (size.get(0) > 64) {
                    throw new UnsupportedOperationException(
                            "Native visibility sampler array exceeds bounded replay");
                }
                // Elements whose location lookup fails are skipped, so the list holds only
                // resolvable sampler names.
                for (int element = 0; element < size.get(0); element++) {
                    String key = size.get(0) == 1 ? name : name.replace("[0]",
                            "[" + element + "]");
                    int location = GL20.glGetUniformLocation(program, key);
                    if (location >= 0) { result.add(new Sampler(key, location, type.get(0))); }
                }
            }
        }
    }

    /** Collects the 2D shadow samplers whose bound texture is the expected depth texture. */
    private static Set<String> primarySamplers(int program, ArrayList<Sampler> samplers,
            int expected, int units) {
        // Expected id 0 means the pipeline has no such depth texture, so the result is empty.
        Set<String> result = new HashSet<>();
        if (expected == 0) { return result; }
        for (Sampler sampler : samplers) {
            if (sampler.type != GL20.GL_SAMPLER_2D_SHADOW) { continue; }
            int unit = GL20.glGetUniformi(program, sampler.location);
            // Samplers pointing outside the unit range are ignored rather than queried.
            if (unit < 0 || unit >= units) { continue; }
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            if (GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) == expected) {
                result.add(sampler.name);
            }
        }
        return result;
    }

    private static boolean isSampler(int type) {
        // OpenGL sampler uniform type enums
        return switch (type) {
            case 35677, 35678, 35679, 35680, 35681, 35682, 35683, 35684,
                    36288, 36289, 36290, 36291, 36292, 36293,
                    36297, 36298, 36299, 36300, 36301, 36302, 36303, 36304,
                    36305, 36306, 36307, 36308, 36309, 36310, 36311, 36312,
                    36876, 36877, 36878, 36879,
                    37128, 37129, 37130, 37131, 37132, 37133 -> true;
            default -> false;
        };
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // On a failed compile, the shader is deleted before throwing, and the info log becomes the
        // failure message.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS)
                == GL11.GL_FALSE) {
            String message = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new UnsupportedOperationException(message);
        }
        return shader;
    }
    private static String withoutComments(String source) {
        // Block comments may span lines, because of the DOTALL flag; line comments end at the line
        // break. Each is replaced by a space so neighbouring tokens stay apart.
        return source.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", " ");
    }
    private static void toggle(int capability, boolean enabled) {
        if (enabled) { GL11.glEnable(capability); }
        else { GL11.glDisable(capability); }
    }
}
