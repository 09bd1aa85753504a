/*
 * Builds and caches replacement GL programs for whichever native program is currently bound, keyed
 * by its program id. The depth variant recompiles the native fragment stage with its output
 * qualifiers and layouts blanked to spaces. The color variant adds private refraction samplers, an
 * ordering entry point, or both. Cache entries are dropped when ShaderAdapters.generation() moves,
 * when a program's attached shaders change, or when eight depth entries exist. Callers bind a
 * native program, call begin or beginColor (optionally with a Pass from beginPass), draw, and
 * close the returned scope to restore the native program and any borrowed texture units. Any
 * IllegalArgumentException from the source checks leaves the native program in use.
 */
package com.galvevo.extragore.compatibility.shader.common.layer;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderUniforms;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Builds replacement programs for native translucent shaders: a depth prepass
 * variant without color outputs and a color variant with private refraction inputs
 */
public final class ShaderWaterDepthProgram {
    /**
     * Depth variants by native program id. A record with id 0 caches a refusal or failure, so the
     * build is not retried on every draw until the signature or generation changes.
     */
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();
    /**
     * The stageSignature value each PROGRAMS entry was built from. A different value on a later
     * prepare discards both variants for that id.
     */
    private static final Map<Integer, Long> STAGES = new HashMap<>();
    /**
     * Color variants by native program id. A ColorProgram built with only a source (id 0) marks a
     * program that keeps its native translucent shading.
     */
    private static final Map<Integer, ColorProgram> COLORS = new HashMap<>();
    /**
     * Long.MIN_VALUE means no generation has been recorded yet, so the first comparison with
     * ShaderAdapters.generation() forces a rebuild.
     */
    private static long programGeneration = Long.MIN_VALUE;
    private static long colorGeneration = Long.MIN_VALUE;
    /**
     * Last program handed to prepareNativeProgram. begin and beginColor skip re-preparing while
     * the bound program still equals it; 0 means nothing is prepared.
     */
    private static int preparedSource;
    /**
     * Advanced by beginPass and reset. Any Pass whose serial no longer equals this value is stale
     * and reports serial 0.
     */
    private static long passSerial;
    /**
     * Storage and interpolation words that removeOutput blanks from an output declaration. Erasing
     * "out" together with these turns the output into a plain global.
     */
    private static final Set<String> QUALIFIERS = Set.of("out", "flat", "smooth", "noperspective",
            "centroid", "sample", "invariant");
    /**
     * Precision words are stepped over and left in the text, because they are still valid on a
     * global.
     */
    private static final Set<String> PRECISION = Set.of("lowp", "mediump", "highp", "precise");
    /**
     * Output types removeOutput and colorOutputs accept: scalar and vector numeric types only.
     * Matrices, bool and struct types fail the match.
     */
    private static final Pattern TYPE = Pattern.compile("(?:float|double|int|uint|[diu]?vec[234])");
    /**
     * A match anywhere in a stage rejects the program, for both safeToReplay and fragment.
     */
    private static final Pattern SIDE_EFFECTS = Pattern.compile(
            "\\b(?:buffer|subroutine|[iu]?image\\w*|atomic\\w*|memoryBarrier\\w*|barrier|"
                    + "beginInvocationInterlock\\w*|endInvocationInterlock\\w*)\\b");
    /**
     * Built-in color outputs have no declaration whose qualifiers could be erased, so fragment
     * rejects them outright.
     */
    private static final Pattern LEGACY_OUTPUT = Pattern.compile(
            "\\bgl_(?:FragColor|FragData|SecondaryFragColor\\w*|SecondaryFragData\\w*)\\b");
    /**
     * Group 1 captures only the word "main", which lets orderingFragment splice a new name in
     * without touching the parameter list or the brace.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+(main)\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    /**
     * Counts successful begin calls since the last reset.
     */
    private static long optimizedDraws;
    /**
     * Private uniform names used by the color variant. createColor refuses any native fragment
     * that already contains the "BloodRefraction" prefix, so these names cannot clash.
     */
    private static final String REFRACTION_COLOR = "BloodRefractionLayer";
    private static final String REFRACTION_DEPTH = "BloodRefractionDistances";
    private static final String REFRACTION_LINEAR = "BloodRefractionLinear";
    private static final String REFRACTION_WRAP = "BloodRefractionWrap";

    private ShaderWaterDepthProgram() {}

    /**
     * Counts only depth-variant binds. beginColor does not add to it.
     */
    public static long draws() {
        return optimizedDraws;
    }
    /**
     * Long.MIN_VALUE means the program was never prepared in the current cache. -1 is the
     * signature stageSignature gives programs with no attached shaders or more than six.
     */
    public static long preparedSignature(int source) {
        return STAGES.getOrDefault(source, Long.MIN_VALUE);
    }

    public static boolean captureAvailable() {
        return ShaderWaterDepth.ready() && captureSupported();
    }

    /**
     * True only when the prepared program has a real color variant built in the current
     * generation. A placeholder has id 0, so it yields false.
     */
    public static boolean captureSupported() {
        ColorProgram color = COLORS.get(preparedSource);
        return ShaderPipeline.translucentRenderingEnabled() && colorGeneration == ShaderAdapters.generation()
                && color != null && color.id != 0;
    }

    /**
     * Ensures both variants exist for the given program and records it as prepared. The result is
     * the cached replaySafe flag: false when the program's shape rules out replay, true when it is
     * replayable even if no replacement could be built.
     */
    public static boolean prepareNativeProgram(int source) {
        long generation = ShaderAdapters.generation();
        // A new adapter generation invalidates every cached program, so everything is dropped
        // before any lookup.
        if (programGeneration != generation) {
            reset();
            programGeneration = generation;
        }
        // Program 0 means no program is bound. There is nothing to replace, and the prepared
        // marker is cleared so the next nonzero program gets prepared.
        if (source == 0) {
            preparedSource = 0;
            return false;
        }
        long signature = stageSignature(source);
        Program previous = PROGRAMS.get(source);
        // The attached shaders differ from the ones the cached variants were built from. Both GL
        // programs are freed so they are rebuilt below.
        if (previous != null && STAGES.getOrDefault(source, Long.MIN_VALUE) != signature) {
            if (previous.id != 0) GL20.glDeleteProgram(previous.id);
            PROGRAMS.remove(source);
            ColorProgram color = COLORS.remove(source);
            if (color != null) color.delete();
        }
        if (!PROGRAMS.containsKey(source)) {
            // The cache is capped by clearing it completely rather than evicting one entry. reset
            // also clears programGeneration, so it is restored at once; otherwise the next call
            // would see a mismatch and reset again.
            if (PROGRAMS.size() >= 8) {
                reset();
                programGeneration = generation;
            }
            Program program;
            // A refused shape is cached with replaySafe false. A failed build is cached as id 0
            // with replaySafe true, because the native program itself passed the replay checks.
            if (!safeToReplay(source)) {
                program = new Program(0, null, null, false);
            } else {
                try {
                    program = create(source);
                } catch (RuntimeException unsupported) {
                    LogUtils.getLogger().debug(
                            "Extra Gore retains native translucent shading in the depth prepass: {}",
                            unsupported.getMessage());
                    program = new Program(0, null, null, true);
                }
            }
            // The entry is stored even on failure, so a program that cannot be replaced costs only
            // one attempt per signature.
            PROGRAMS.put(source, program);
            STAGES.put(source, signature);
        }
        // The color variant is built only while translucent rendering is enabled. beginColor
        // refuses to run otherwise.
        if (ShaderPipeline.translucentRenderingEnabled())
            prepareColor(source);
        preparedSource = source;
        return PROGRAMS.get(source).replaySafe;
    }

    /**
     * Accepts exactly one vertex and one fragment stage, no transform feedback varyings, and no
     * side-effecting source in either stage. Any exception, including a parse rejection from
     * rejectSideEffects, yields false.
     */
    private static boolean safeToReplay(int source) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (GL20.glGetProgrami(source, GL30.GL_TRANSFORM_FEEDBACK_VARYINGS) != 0)
                return false;
            int count = GL20.glGetProgrami(source, GL20.GL_ATTACHED_SHADERS);
            if (count != 2)
                return false;
            IntBuffer attached = stack.mallocInt(count);
            GL20.glGetAttachedShaders(source, null, attached);
            boolean vertex = false;
            boolean fragment = false;
            for (int i = 0; i < count; i++) {
                int id = attached.get(i);
                int type = GL20.glGetShaderi(id, GL20.GL_SHADER_TYPE);
                // A repeated stage type or any other stage type falls through to the refusal, so
                // two vertex shaders do not pass as a pair.
                if (type == GL20.GL_VERTEX_SHADER && !vertex)
                    vertex = true;
                else if (type == GL20.GL_FRAGMENT_SHADER && !fragment)
                    fragment = true;
                else
                    return false;

                // rejectSideEffects throws IllegalArgumentException. The catch below turns that
                // into false.
                rejectSideEffects(clean(GL20.glGetShaderSource(id)));
            }
            return vertex && fragment;
        } catch (RuntimeException unsupported) {
            return false;
        }
    }

    /**
     * Folds the shader count and the attached ids, in the order GL returns them, into one long.
     * Example: two shaders, ids 5 and 7, give 2 → 2·1000003+5 = 2000011 → 2000011·1000003+7 =
     * 2000017000040. Multiplication may wrap; only equality is ever tested.
     */
    private static long stageSignature(int source) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int count = GL20.glGetProgrami(source, GL20.GL_ATTACHED_SHADERS);
            // Programs with no shaders or more than six all share the signature -1 and are not
            // enumerated.
            if (count < 1 || count > 6)
                return -1;
            IntBuffer attached = stack.mallocInt(count);
            GL20.glGetAttachedShaders(source, null, attached);
            long result = count;
            for (int i = 0; i < count; i++)
                result = result * 1_000_003L + attached.get(i);
            return result;
        }
    }

    /** Ties one pass serial to a single native program within a shader generation */
    public static final class Pass implements AutoCloseable {
        /**
         * Fixed at creation. The pass stays valid only while this equals passSerial and the
         * generation still matches.
         */
        private final long serial;
        private final long generation;
        /**
         * Zero until the first successful serial call, then pinned to that program. Seeing any
         * other program afterwards closes the pass.
         */
        private int source;
        private boolean closed;

        private Pass(long serial, long generation) {
            this.serial = serial;
            this.generation = generation;
        }

        /**
         * Returns the serial passed on to ShaderUniforms, or 0 when the pass can no longer be
         * used. Reasons include: a newer beginPass or a reset moved passSerial, no program is
         * bound, the generation changed, or a different program was bound. Closing is permanent,
         * so every later call also returns 0.
         */
        private long serial(int currentSource) {
            if (closed)
                return 0;
            if (serial != passSerial || currentSource == 0 || generation != ShaderAdapters.generation()
                    || source != 0 && source != currentSource) {
                close();
                return 0;
            }
            source = currentSource;
            return serial;
        }

        @Override
        public void close() {
            // Only marks the pass. No GL state is touched.
            closed = true;
        }
    }

    /**
     * Without a pass the uniforms are copied with serial 0.
     */
    public static Scope begin() {
        return begin(null);
    }

    /**
     * The pre-increment gives each pass a fresh serial and at the same time makes every earlier
     * pass stale.
     */
    public static Pass beginPass() {
        return new Pass(++passSerial, ShaderAdapters.generation());
    }

    /**
     * Swaps the bound native program for its depth variant. A null result means the caller draws
     * with the native program unchanged; a non-null scope must be closed to rebind the native
     * program.
     */
    public static Scope begin(Pass pass) {
        // While the capability with raw enum value 32926 is enabled, no replacement is made.
        if (GL11.glIsEnabled(32926))
            return null;
        int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // The pass is consulted before the zero check, so an unbound program also closes the pass.
        long serial = pass == null ? 0 : pass.serial(source);
        if (source == 0)
            return null;
        // Preparation runs only when the binding moved away from the prepared program or the
        // generation changed, which keeps the common repeat draw free of GL queries.
        if (source != preparedSource || programGeneration != ShaderAdapters.generation())
            prepareNativeProgram(source);
        // prepareNativeProgram always stores an entry for a nonzero source, so this lookup is not
        // null.
        Program program = PROGRAMS.get(source);
        if (program.id == 0)
            return null;
        try {
            GlStateManager._glUseProgram(program.id);
            // Hands the pass serial to the ShaderUniforms built for this native and replacement
            // pair, after the replacement is bound.
            program.uniforms.copyTerrainPass(serial);
            optimizedDraws++;
            // One Scope is shared by every begin on this program. Reopening it arms close to
            // rebind the native program.
            program.scope.closed = false;
            return program.scope;
        } catch (RuntimeException unavailable) {
            if (pass != null)
                pass.close();
            GlStateManager._glUseProgram(source);
            GL20.glDeleteProgram(program.id);
            PROGRAMS.put(source, new Program(0, null, null, true));
            return null;
        }
    }

    /** Scope restoring the native program */
    public static final class Scope implements AutoCloseable {
        private final int source;
        /**
         * Starts closed, so closing a scope that was never handed out does nothing.
         */
        private boolean closed = true;

        private Scope(int source) {
            this.source = source;
        }

        @Override
        public void close() {
            // Close is idempotent. Only the first close after a begin rebinds the native program.
            if (!closed) {
                closed = true;
                GlStateManager._glUseProgram(source);
            }
        }
    }

    /**
     * Drops every cached variant and its GL objects. Bumping passSerial invalidates all
     * outstanding passes, and the generation stamps go back to Long.MIN_VALUE so the next prepare
     * rebuilds everything.
     */
    public static void reset() {
        passSerial++;
        for (ColorProgram color : COLORS.values()) color.delete();
        COLORS.clear();
        colorGeneration = Long.MIN_VALUE;
        for (Program program : PROGRAMS.values()) {
            if (program.id != 0)
                GL20.glDeleteProgram(program.id);
        }
        PROGRAMS.clear();
        STAGES.clear();
        programGeneration = Long.MIN_VALUE;
        preparedSource = 0;
        optimizedDraws = 0;
    }

    /**
     * id 0 means no replacement; uniforms and scope are null in that case. replaySafe is what
     * prepareNativeProgram reports to its caller.
     */
    private record Program(int id, ShaderUniforms uniforms, Scope scope, boolean replaySafe) {
    }

    /**
     * Builds the color variant at most once per program per generation. A refusal, a null from
     * createColor or an exception all store a placeholder, so a failure is not retried every draw.
     */
    private static void prepareColor(int source) {
        long generation = ShaderAdapters.generation();
        if (colorGeneration != generation) {
            for (ColorProgram color : COLORS.values()) color.delete();
            COLORS.clear();
            colorGeneration = generation;
        }
        if (COLORS.containsKey(source)) return;
        ColorProgram color;
        try {
            // safeToReplay is checked again here, so programs that failed the replay checks get
            // only a placeholder.
            color = safeToReplay(source) ? createColor(source) : null;
        } catch (RuntimeException unsupported) {
            LogUtils.getLogger().debug("Extra Gore retains native water refraction: {}",
                    unsupported.getMessage());
            color = null;
        }
        COLORS.put(source, color == null ? new ColorProgram(source) : color);
    }

    public static ColorScope beginColor() {
        return beginColor(null);
    }

    /**
     * Binds the color variant with the refraction layer and distances sampled on two borrowed
     * texture units. A null result means the native program stays bound and no unit was changed.
     */
    public static ColorScope beginColor(Pass pass) {
        if (!ShaderPipeline.translucentRenderingEnabled())
            return null;
        int color = ShaderLayer.refractionColor();
        int distances = ShaderLayer.refractionDistances();
        // Both textures must exist and be distinct, and no ShaderWaterDepth capture may be in
        // progress.
        if (color == 0 || distances == 0 || color == distances || ShaderWaterDepth.drawing())
            return null;
        int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        long serial = pass == null ? 0 : pass.serial(source);
        if (source == 0)
            return null;
        // When the depth side is current but the color cache belongs to an older generation, only
        // the color variant is rebuilt.
        if (source != preparedSource || programGeneration != ShaderAdapters.generation())
            prepareNativeProgram(source);
        else if (colorGeneration != ShaderAdapters.generation())
            prepareColor(source);
        ColorProgram program = COLORS.get(source);
        // An open scope means this variant is already in use. A nested beginColor is refused
        // rather than borrowing the units twice.
        if (program == null || program.id == 0 || !program.scope.closed)
            return null;
        // Variants carrying the ordering entry point run only under the plain alpha blend that
        // orderingBlend accepts.
        if (program.ordering && !orderingBlend()) return null;
        try {
            // bind can refuse for a feedback loop, too few free units, a viewport offset or a size
            // mismatch. On refusal every binding it changed has already been restored.
            if (!program.scope.bind(color, distances))
                return null;
            GlStateManager._glUseProgram(program.id);
            program.uniforms.copyTerrainPass(serial);
            // Points each private sampler at the unit bind chose: units[0] holds the color layer,
            // units[1] the distances.
            GL20.glUniform1i(program.layer, program.scope.units[0]);
            GL20.glUniform1i(program.distances, program.scope.units[1]);
            // filter was filled by matchingSampler during bind. Example: a GL_LINEAR filter with
            // REPEAT on S and CLAMP_TO_EDGE on T sends linear 1 and wrap (1, 0).
            if (program.refraction) {
                GL20.glUniform1i(program.linear,
                        program.filter[0] == GL11.GL_LINEAR ? 1 : 0);
                GL20.glUniform2i(program.wrap, wrapCode(program.filter[2]),
                        wrapCode(program.filter[3]));
            }
            return program.scope;
        } catch (RuntimeException unavailable) {
            if (pass != null)
                pass.close();
            program.scope.close();
            program.delete();
            COLORS.put(source, new ColorProgram(source));
            LogUtils.getLogger().debug("Extra Gore restored native water refraction: {}",
                    unavailable.getMessage());
            return null;
        }
    }

    /**
     * Either a placeholder with id 0, from the one-argument constructor, or a linked color variant
     * with its private uniform locations resolved and its scope ready.
     */
    private static final class ColorProgram {
        final int source;
        final int id;
        final int layer;
        final int distances;
        final int linear;
        final int wrap;
        final int attachments;
        final int sceneSampler;
        final boolean ordering;
        final boolean refraction;
        final ShaderUniforms uniforms;
        final int[] samplers;
        final boolean[] usedUnits;
        final ColorScope scope;
        /**
         * Last values set on colorSampler, in the order min filter, mag filter, wrap S, wrap T.
         * The initial -1 forces each parameter to be set the first time.
         */
        final int[] filter = new int[]{-1, -1, -1, -1};
        /**
         * Created lazily by matchingSampler and freed by delete.
         */
        int colorSampler;

        /**
         * Placeholder for a program that keeps its native shading. beginColor and captureSupported
         * test id 0 to detect it.
         */
        ColorProgram(int source) {
            this.source = source;
            id = 0;
            attachments = 0;
            wrap = linear = distances = layer = 0;
            sceneSampler = -1;
            refraction = false;
            ordering = false;
            uniforms = null;
            samplers = null;
            usedUnits = null;
            scope = null;
        }

        /**
         * Throws when a required uniform is missing. Because createColor calls this before
         * clearing its candidate, the candidate program is then freed by createColor's finally
         * block.
         */
        ColorProgram(int source, int id, int[] samplers, boolean ordering, boolean refraction) {
            this.source = source;
            this.id = id;
            this.samplers = samplers;
            this.ordering = ordering;
            this.refraction = refraction;
            layer = GL20.glGetUniformLocation(id, REFRACTION_COLOR);
            distances = GL20.glGetUniformLocation(id, REFRACTION_DEPTH);
            linear = GL20.glGetUniformLocation(id, REFRACTION_LINEAR);
            wrap = GL20.glGetUniformLocation(id, REFRACTION_WRAP);
            if (layer < 0 || distances < 0
                    || refraction && (linear < 0 || wrap < 0))
                throw new IllegalArgumentException("Native translucent correction inputs unavailable");
            // Refraction needs the native program's gaux1 to be a single sampler2D.
            // matchingSampler reads which unit it is bound to.
            sceneSampler = refraction ? GL20.glGetUniformLocation(source, "gaux1") : -1;
            if (refraction) {
                int sceneIndex = GL31.glGetUniformIndices(source, "gaux1");
                if (sceneSampler < 0 || sceneIndex == GL31.GL_INVALID_INDEX
                        || GL31.glGetActiveUniformsi(source, sceneIndex, GL31.GL_UNIFORM_TYPE)
                                != GL20.GL_SAMPLER_2D
                        || GL31.glGetActiveUniformsi(source, sceneIndex, GL31.GL_UNIFORM_SIZE) != 1)
                    throw new IllegalArgumentException("Native refraction scene sampler unavailable");
            }
            uniforms = new ShaderUniforms(source, id);
            // One flag per combined texture unit. bind marks the units native samplers use and
            // then looks for two unmarked ones.
            usedUnits = new boolean[GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)];
            // Raw query 36063 gives the number of color attachments bind checks for feedback, read
            // once when the variant is built.
            attachments = GL11.glGetInteger(36063);
            scope = new ColorScope(this);
        }

        /**
         * The scope is closed before the program is deleted, so borrowed units and the native
         * program are put back first.
         */
        void delete() {
            if (id != 0) {
                scope.close();
                GL20.glDeleteProgram(id);
            }
            if (colorSampler != 0) {
                GL33.glDeleteSamplers(colorSampler);
                colorSampler = 0;
            }
        }

        /** A private sampler is usable only when it can copy the scene sampler's filter and wrap state */
        int matchingSampler(int width, int height) {
            // Finds the unit the native scene sampler reads from. An out-of-range unit yields 0,
            // meaning no matching sampler.
            int unit = GL20.glGetUniformi(source, sceneSampler);
            if (unit < 0 || unit >= usedUnits.length)
                return 0;
            // The caller's active unit is saved here and restored in finally on every return path.
            int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            try {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                // The scene texture must be bound, start at base level 0 and match the viewport
                // size. Otherwise its filtering cannot be reproduced on the color layer.
                if (GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) == 0
                        || GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D,
                                GL12.GL_TEXTURE_BASE_LEVEL) != 0
                        || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                                GL11.GL_TEXTURE_WIDTH) != width
                        || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                                GL11.GL_TEXTURE_HEIGHT) != height)
                    return 0;
                // A sampler binding of 0 means the texture's own parameters apply. parameter()
                // reads from whichever one is in effect.
                int nativeSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                int min = parameter(nativeSampler, GL11.GL_TEXTURE_MIN_FILTER);
                int mag = parameter(nativeSampler, GL11.GL_TEXTURE_MAG_FILTER);
                int wrapS = parameter(nativeSampler, GL11.GL_TEXTURE_WRAP_S);
                int wrapT = parameter(nativeSampler, GL11.GL_TEXTURE_WRAP_T);
                // Accepted only when min equals mag and both are NEAREST or LINEAR, so mipmapped
                // minification is refused. Both wrap modes must be ones wrapCode can encode, and
                // depth comparison must be off. Example: LINEAR_MIPMAP_LINEAR min with LINEAR mag
                // returns 0.
                if ((min != GL11.GL_NEAREST && min != GL11.GL_LINEAR) || min != mag
                        || !wrap(wrapS) || !wrap(wrapT)
                        || parameter(nativeSampler, GL14.GL_TEXTURE_COMPARE_MODE) != 0)
                    return 0;
                // When the extension exists, any anisotropy other than 1 rejects the match.
                if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                    float anisotropy = nativeSampler == 0
                            ? GL11.glGetTexParameterf(GL11.GL_TEXTURE_2D,
                                    EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT)
                            : GL33.glGetSamplerParameterf(nativeSampler,
                                    EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT);
                    if (anisotropy != 1.0f)
                        return 0;
                }
                // The private sampler is reused, and only parameters that differ from the cached
                // filter values are set again.
                if (colorSampler == 0)
                    colorSampler = GL33.glGenSamplers();
                if (filter[0] != min) {
                    GL33.glSamplerParameteri(colorSampler, GL11.GL_TEXTURE_MIN_FILTER, min);
                    filter[0] = min;
                }
                if (filter[1] != mag) {
                    GL33.glSamplerParameteri(colorSampler, GL11.GL_TEXTURE_MAG_FILTER, mag);
                    filter[1] = mag;
                }
                if (filter[2] != wrapS) {
                    GL33.glSamplerParameteri(colorSampler, GL11.GL_TEXTURE_WRAP_S, wrapS);
                    filter[2] = wrapS;
                }
                if (filter[3] != wrapT) {
                    GL33.glSamplerParameteri(colorSampler, GL11.GL_TEXTURE_WRAP_T, wrapT);
                    filter[3] = wrapT;
                }
                return colorSampler;
            } finally {
                GL13.glActiveTexture(previous);
            }
        }

        /**
         * Reads a parameter from the bound sampler object, or from the texture on the active unit
         * when no sampler is bound.
         */
        private static int parameter(int sampler, int parameter) {
            return sampler == 0 ? GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, parameter)
                    : GL33.glGetSamplerParameteri(sampler, parameter);
        }

        /**
         * The three wrap modes wrapCode maps to 0, 1 and 2.
         */
        private static boolean wrap(int value) {
            return value == GL12.GL_CLAMP_TO_EDGE || value == GL11.GL_REPEAT
                    || value == GL14.GL_MIRRORED_REPEAT;
        }
    }

    /** Borrows free texture units for the private correction inputs */
    public static final class ColorScope implements AutoCloseable {
        private final ColorProgram program;
        /**
         * units[0] carries the color layer and units[1] the distances. textures and samplers keep
         * the bindings found there, so close can restore them.
         */
        private final int[] units = new int[2];
        private final int[] textures = new int[2];
        private final int[] samplers = new int[2];
        private int active;
        /**
         * Number of units already rebound. close undoes only those, so a failure part way through
         * restores exactly what changed.
         */
        private int bound;
        private boolean closed = true;

        private ColorScope(ColorProgram program) {
            this.program = program;
        }

        /**
         * Validates the draw target, picks two free units, matches the scene sampler and binds
         * both textures. Returns false with state restored whenever a check fails; rethrows after
         * restoring on a GL exception.
         */
        private boolean bind(int color, int distances) {
            // A default framebuffer (binding 0) is refused, so the attachment queries below always
            // target an application framebuffer.
            if (!GL11.glIsTexture(color) || !GL11.glIsTexture(distances)
                    || GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) == 0)
                return false;
            // If either texture is attached to the draw framebuffer, sampling it in the same draw
            // would form a feedback loop, so the draw is refused.
            for (int i = 0; i < program.attachments; i++) {
                if (feedback(GL30.GL_COLOR_ATTACHMENT0 + i, color, distances))
                    return false;
            }
            if (feedback(GL30.GL_DEPTH_ATTACHMENT, color, distances)
                    || feedback(GL30.GL_STENCIL_ATTACHMENT, color, distances))
                return false;
            // Marks every unit a native sampler uniform reads from, including each array element
            // listed by colorSamplerLocations.
            Arrays.fill(program.usedUnits, false);
            for (int location : program.samplers) {
                int unit = GL20.glGetUniformi(program.source, location);
                if (unit < 0 || unit >= program.usedUnits.length)
                    return false;
                program.usedUnits[unit] = true;
            }
            int free = 0;
            // Scans from the top unit down and takes the first two free ones. Example: 32 units
            // with native samplers on 0 to 3 gives units 31 and 30.
            for (int unit = program.usedUnits.length - 1; unit >= 0 && free < 2; unit--) {
                if (!program.usedUnits[unit])
                    units[free++] = unit;
            }
            if (free != 2)
                return false;
            // From here GL state may change, so the scope is opened to let close restore the
            // active unit and program on every exit.
            active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            bound = 0;
            closed = false;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer viewport = stack.mallocInt(4);
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                // Both textures are compared against the viewport size, so a viewport that does
                // not start at the origin is refused.
                if (viewport.get(0) != 0 || viewport.get(1) != 0) {
                    close();
                    return false;
                }
                int matching = program.refraction ? program.matchingSampler(viewport.get(2),
                        viewport.get(3)) : 0;
                if (program.refraction && matching == 0) {
                    close();
                    return false;
                }
                // Each unit's previous texture and sampler are saved, and bound is advanced before
                // rebinding, so close restores this unit even if a later step fails.
                for (int i = 0; i < 2; i++) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
                    textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                    samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                    bound = i + 1;
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, i == 0 ? color : distances);
                    // The color layer is read through the scene-matched sampler,
                    // the distances through the texture's own state.
                    GL33.glBindSampler(units[i], i == 0 ? matching : 0);
                    // Both textures must match the viewport's width and height exactly; otherwise
                    // the scope closes and the draw keeps native shading.
                    if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                            GL11.GL_TEXTURE_WIDTH) != viewport.get(2)
                            || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                                    GL11.GL_TEXTURE_HEIGHT) != viewport.get(3)) {
                        close();
                        return false;
                    }
                }
                GL13.glActiveTexture(active);
                return true;
            } catch (RuntimeException failure) {
                close();
                throw failure;
            }
        }

        /**
         * Renderbuffer and empty attachments are not textures, so only texture attachments can
         * count as feedback.
         */
        private static boolean feedback(int attachment, int color, int distances) {
            if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE)
                return false;
            int image = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            return image == color || image == distances;
        }

        @Override
        public void close() {
            if (closed)
                return;
            closed = true;
            try {
                // Restores units in reverse order, then the active unit and the native program.
                // The finally block rebinds the program even if restoring a unit throws.
                for (int i = bound - 1; i >= 0; i--) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
                    GL33.glBindSampler(units[i], samplers[i]);
                }
            } finally {
                GL13.glActiveTexture(active);
                GlStateManager._glUseProgram(program.source);
            }
        }
    }

    /**
     * Links a color variant that shares the native vertex shader and compiles the possibly
     * rewritten fragment with its outputs still declared. Returns null when neither refraction nor
     * ordering applies; throws IllegalArgumentException on any mismatch, with the finally block
     * freeing partial GL objects.
     */
    private static ColorProgram createColor(int source) {
        int candidate = 0;
        int replacement = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Two slots suffice because safeToReplay has already required exactly two attached
            // shaders.
            IntBuffer stages = stack.mallocInt(2);
            GL20.glGetAttachedShaders(source, null, stages);
            int vertex = 0;
            int fragment = 0;
            for (int i = 0; i < stages.remaining(); i++) {
                int shader = stages.get(i);
                int kind = GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE);
                if (kind == GL20.GL_VERTEX_SHADER)
                    vertex = shader;
                else if (kind == GL20.GL_FRAGMENT_SHADER)
                    fragment = shader;
            }
            if (vertex == 0 || fragment == 0)
                throw new IllegalArgumentException("Native water stages unavailable");
            String original = clean(GL20.glGetShaderSource(fragment));
            if (original.contains("BloodRefraction")
                    || original.contains("extragore_native_translucent"))
                throw new IllegalArgumentException("Native translucent correction names collide");
            // The adapter may rewrite the water fragment. Refraction is on only when it returned
            // text that differs from the input.
            String adapted = ShaderPipeline.waterRenderingEnabled()
                    ? ShaderAdapters.current().nativeWaterFragment(original) : null;
            boolean refraction = adapted != null && !adapted.equals(original);
            if (!refraction)
                adapted = original;
            // The result is discarded. This call only validates the native outputs and throws on
            // unsupported forms.
            fragment(original);
            Map<String, String> outputs = colorOutputs(original);
            String primary = null;
            // Ordering needs glass rendering, the accepted blend state and no gl_FragDepth in the
            // shader. The primary output is the single vec4 output at fragment data location 0; a
            // second such output throws.
            if (ShaderPipeline.glassRenderingEnabled() && orderingBlend()
                    && !Pattern.compile("\\bgl_FragDepth\\b").matcher(original).find()) {
                for (Map.Entry<String, String> output : outputs.entrySet()) {
                    if (GL30.glGetFragDataLocation(source, output.getKey()) != 0
                            || !output.getValue().equals("vec4"))
                        continue;
                    if (primary != null)
                        throw new IllegalArgumentException("Ambiguous native scene color output");
                    primary = output.getKey();
                }
            }
            boolean ordering = primary != null;
            // Nothing to change, so prepareColor stores a placeholder.
            if (!ordering && !refraction)
                return null;
            if (ordering)
                adapted = orderingFragment(adapted, primary, refraction);
            // The rewritten text must pass the same output checks. It must also declare the same
            // output names with the same types as the native fragment.
            fragment(adapted);
            if (!outputs.equals(colorOutputs(adapted)))
                throw new IllegalArgumentException("Native water outputs changed");
            replacement = compile(adapted);
            candidate = GL20.glCreateProgram();
            GL20.glAttachShader(candidate, vertex);
            GL20.glAttachShader(candidate, replacement);
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            // Attributes are bound at the native program's locations, so the variant reads the
            // same vertex layout.
            for (int i = 0; i < GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES); i++) {
                String name = GL20.glGetActiveAttrib(source, i, size, type);
                if (!name.startsWith("gl_"))
                    GL20.glBindAttribLocation(candidate, GL20.glGetAttribLocation(source, name), name);
            }
            // Each output with a fragment data location is bound to the same location. Outputs
            // that use a secondary blend index are rejected.
            for (String name : outputs.keySet()) {
                int location = GL30.glGetFragDataLocation(source, name);
                if (location >= 0) {
                    if (GL33.glGetFragDataIndex(source, name) != 0)
                        throw new IllegalArgumentException("Native water output uses dual source blending");
                    GL30.glBindFragDataLocation(candidate, location, name);
                }
            }
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalArgumentException(GL20.glGetProgramInfoLog(candidate));
            // After linking, locations and indices must match the native program exactly, since
            // the variant writes into the same framebuffer.
            for (String name : outputs.keySet()) {
                if (GL30.glGetFragDataLocation(candidate, name) != GL30.glGetFragDataLocation(source, name)
                        || GL33.glGetFragDataIndex(candidate, name) != GL33.glGetFragDataIndex(source, name))
                    throw new IllegalArgumentException("Native water output binding changed: " + name);
            }
            // Every active non-built-in attribute must exist in the native program at the same
            // location.
            for (int i = 0; i < GL20.glGetProgrami(candidate, GL20.GL_ACTIVE_ATTRIBUTES); i++) {
                String name = GL20.glGetActiveAttrib(candidate, i, size, type);
                if (!name.startsWith("gl_") && (GL20.glGetAttribLocation(source, name) < 0
                        || GL20.glGetAttribLocation(source, name) != GL20.glGetAttribLocation(candidate, name)))
                    throw new IllegalArgumentException("Native water attribute binding changed: " + name);
            }
            validateColorUniforms(source, candidate);
            ColorProgram result = new ColorProgram(source, candidate, colorSamplerLocations(source),
                    ordering, refraction);
            // Detaching leaves the native vertex shader owned by the native program. The
            // replacement fragment shader is then deleted in finally and no longer has a program
            // holding it.
            GL20.glDetachShader(candidate, vertex);
            GL20.glDetachShader(candidate, replacement);
            // Clearing candidate stops the finally block from deleting the program now owned by
            // result.
            candidate = 0;
            return result;
        } finally {
            if (candidate != 0)
                GL20.glDeleteProgram(candidate);
            if (replacement != 0)
                GL20.glDeleteShader(replacement);
        }
    }

    /** Reports plain source-over alpha blending on draw buffer 0 */
    private static boolean orderingBlend() {
        // Blending must be on for draw buffer 0, logic op must be off, and the capabilities with
        // raw enum values 32926 and 32927 must be disabled.
        if (!GL30.glIsEnabledi(GL11.GL_BLEND, 0) || GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP)
                || GL11.glIsEnabled(32926) || GL11.glIsEnabled(32927))
            return false;
        // The per-buffer query is used when indexed blend state is available; otherwise the global
        // value is read.
        boolean indexed = GL.getCapabilities().OpenGL40
                || GL.getCapabilities().GL_ARB_draw_buffers_blend;
        int source = indexed ? GL30.glGetIntegeri(32969, 0) : GL11.glGetInteger(32969);
        int destination = indexed ? GL30.glGetIntegeri(32968, 0) : GL11.glGetInteger(32968);
        int equation = indexed ? GL30.glGetIntegeri(32777, 0) : GL11.glGetInteger(32777);
        // The three queried values must equal GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA and GL_FUNC_ADD
        // respectively.
        return source == GL11.GL_SRC_ALPHA && destination == GL11.GL_ONE_MINUS_SRC_ALPHA
                && equation == GL14.GL_FUNC_ADD;
    }

    /** Renames the native `main` and appends the ordering entry point */
    private static String orderingFragment(String source, String primary, boolean refraction) {
        // Only the name is replaced, so the native body stays intact under the new name. The
        // second find continues after the first match, so a second definition throws.
        Matcher main = MAIN.matcher(source);
        if (!main.find())
            throw new IllegalArgumentException("Native translucent entry unavailable");
        String renamed = source.substring(0, main.start(1))
                + "extragore_native_translucent" + source.substring(main.end(1));
        if (main.find())
            throw new IllegalArgumentException("Ambiguous native translucent entry");
        // When refraction is on, the samplers are not declared here. The ColorProgram constructor
        // throws if the linked program lacks them.
        String samplers = refraction
                ? ""
                : "uniform sampler2D " + REFRACTION_COLOR + ", " + REFRACTION_DEPTH + ";\n";
        return renamed + ShaderAssets.source("compatibility/common/native_translucent_fragment.glsl")
                .replace("${SAMPLERS}", samplers)
                .replace("${PRIMARY_OUTPUT}", primary);
    }

    /** Maps each declared color output, with arrays expanded per element, to its type */
    private static Map<String, String> colorOutputs(String source) {
        Map<String, String> result = new LinkedHashMap<>();
        List<Token> tokens = tokens(clean(source));
        // start marks the first token of the current top-level declaration. Tokens inside braces
        // never reach the declaration branch.
        int braces = 0;
        int parentheses = 0;
        int start = 0;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i).value;
            if (token.equals("{"))
                braces++;
            else if (token.equals("}")) {
                // Closing a top-level body begins a new declaration right after the brace.
                if (--braces == 0)
                    start = i + 1;
            } else if (braces == 0 && token.equals("("))
                parentheses++;
            else if (braces == 0 && token.equals(")"))
                parentheses--;
            else if (braces == 0 && parentheses == 0 && token.equals(";")) {
                int out = topLevelOut(tokens, start, i);
                if (out >= 0) {
                    int at = out + 1;
                    // Qualifiers and layout tokens before the type are skipped until a token
                    // matches TYPE.
                    while (at < i && !TYPE.matcher(tokens.get(at).value).matches())
                        at++;
                    String type = tokens.get(at++).value;
                    do {
                        if (at >= i)
                            break;
                        String name = tokens.get(at++).value;
                        // Predefined outputs such as gl_FragDepth are not color outputs
                        if (name.startsWith("gl_"))
                            break;
                        // An array must have a literal size. Example: "out vec4 colors[3];" yields
                        // colors[0], colors[1] and colors[2], each mapped to vec4.
                        if (at < i && tokens.get(at).value.equals("[")) {
                            if (at + 2 >= i || !tokens.get(at + 1).value.matches("[0-9]+")
                                    || !tokens.get(at + 2).value.equals("]"))
                                throw new IllegalArgumentException("Unresolved native water output array");
                            int count = Integer.parseInt(tokens.get(at + 1).value);
                            // Array sizes are limited to 1 through 32 elements.
                            if (count < 1 || count > 32)
                                throw new IllegalArgumentException("Native water output array limit");
                            for (int element = 0; element < count; element++)
                                result.put(name + "[" + element + "]", type);
                            at += 3;
                        } else {
                            result.put(name, type);
                        }
                        // Declarators must be separated by commas. Any other token, such as an
                        // initializer, throws.
                        if (at < i && !tokens.get(at++).value.equals(","))
                            throw new IllegalArgumentException("Native water output declarator");
                    } while (at < i);
                }
                start = i + 1;
            }
        }
        return result;
    }

    /**
     * The private uniforms must have exactly the expected type and size. Every other active
     * uniform of the variant that has a location must exist in the native program with the same
     * type and array size.
     */
    private static void validateColorUniforms(int source, int candidate) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < GL20.glGetProgrami(candidate, GL20.GL_ACTIVE_UNIFORMS); i++) {
                String name = GL20.glGetActiveUniform(candidate, i, size, type);
                if (name.equals(REFRACTION_COLOR) || name.equals(REFRACTION_DEPTH)) {
                    if (size.get(0) != 1 || type.get(0) != GL20.GL_SAMPLER_2D)
                        throw new IllegalArgumentException("Invalid private water sampler");
                } else if (name.equals(REFRACTION_LINEAR) || name.equals(REFRACTION_WRAP)) {
                    int expected = name.equals(REFRACTION_LINEAR) ? GL11.GL_INT : GL20.GL_INT_VEC2;
                    if (size.get(0) != 1 || type.get(0) != expected)
                        throw new IllegalArgumentException("Invalid private water filter uniform");
                } else {
                    // Uniforms without a location, such as block members, are skipped.
                    if (GL20.glGetUniformLocation(candidate, name) < 0)
                        continue;
                    int index = GL31.glGetUniformIndices(source, name);
                    if (index == GL31.GL_INVALID_INDEX
                            || GL20.glGetUniformLocation(source, name) < 0
                            || GL31.glGetActiveUniformsi(source, index, GL31.GL_UNIFORM_TYPE)
                                    != type.get(0)
                            || GL31.glGetActiveUniformsi(source, index, GL31.GL_UNIFORM_SIZE)
                                    != size.get(0))
                        throw new IllegalArgumentException("Native water uniform dependency changed: " + name);
                }
            }
        }
    }

    /**
     * Encodes a wrap mode for the BloodRefractionWrap uniform. Any other mode throws, and
     * beginColor's catch turns that into a placeholder.
     */
    private static int wrapCode(int wrap) {
        if (wrap == GL12.GL_CLAMP_TO_EDGE)
            return 0;
        if (wrap == GL11.GL_REPEAT)
            return 1;
        if (wrap == GL14.GL_MIRRORED_REPEAT)
            return 2;
        throw new IllegalArgumentException("Unsupported private refraction wrap mode");
    }

    /**
     * Lists the location of every sampler uniform element in the native program, for bind to mark
     * busy units. Type values within the listed raw ranges count as sampler types.
     */
    private static int[] colorSamplerLocations(int source) {
        List<Integer> locations = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < GL20.glGetProgrami(source, GL20.GL_ACTIVE_UNIFORMS); i++) {
                String name = GL20.glGetActiveUniform(source, i, size, type);
                int kind = type.get(0);
                boolean sampler = kind >= 35677 && kind <= 35682
                        || kind >= 36288 && kind <= 36293
                        || kind >= 36297 && kind <= 36311
                        || kind >= 35683 && kind <= 35684
                        || kind == 36312
                        || kind >= 37128 && kind <= 37133
                        || kind >= 36876 && kind <= 36879;
                if (!sampler)
                    continue;
                // Each uniform may have 1 to 1024 elements, with at most 4096 locations in total.
                if (size.get(0) < 1 || size.get(0) > 1024
                        || locations.size() + size.get(0) > 4096)
                    throw new IllegalArgumentException("Native water sampler limit");
                for (int element = 0; element < size.get(0); element++) {
                    // Array uniforms are expanded per element. Example: "tex[0]" with size 3
                    // yields tex[0], tex[1] and tex[2]; a name without "[0]" gets the suffix
                    // appended.
                    String key = size.get(0) == 1 ? name
                            : name.contains("[0]")
                                    ? name.replace("[0]", "[" + element + "]")
                                    : name + "[" + element + "]";
                    int location = GL20.glGetUniformLocation(source, key);
                    if (location < 0)
                        throw new IllegalArgumentException("Native water sampler location unavailable");
                    locations.add(location);
                }
            }
        }
        return locations.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Builds the depth variant from the native vertex shader and a recompiled fragment whose
     * outputs are plain globals. It repeats the safeToReplay checks but throws with a reason
     * instead of returning false.
     */
    private static Program create(int source) {
        int candidate = 0;
        int replacement = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (GL20.glGetProgrami(source, GL30.GL_TRANSFORM_FEEDBACK_VARYINGS) != 0)
                throw new IllegalArgumentException("Native transform feedback is not supported");
            int count = GL20.glGetProgrami(source, GL20.GL_ATTACHED_SHADERS);
            if (count != 2)
                throw new IllegalArgumentException("Native terrain must have vertex and fragment stages only");

            IntBuffer attached = stack.mallocInt(count);
            GL20.glGetAttachedShaders(source, null, attached);
            int vertex = 0;
            int fragment = 0;
            for (int i = 0; i < count; i++) {
                int stage = attached.get(i);
                int kind = GL20.glGetShaderi(stage, GL20.GL_SHADER_TYPE);
                if (kind == GL20.GL_VERTEX_SHADER && vertex == 0)
                    vertex = stage;
                else if (kind == GL20.GL_FRAGMENT_SHADER && fragment == 0)
                    fragment = stage;
                else
                    throw new IllegalArgumentException("Unsupported native terrain stages");
            }
            if (vertex == 0 || fragment == 0)
                throw new IllegalArgumentException("Native terrain stages unavailable");

            rejectSideEffects(clean(GL20.glGetShaderSource(vertex)));
            // fragment() demotes the outputs, so no fragment data locations are bound for this
            // variant.
            replacement = compile(fragment(GL20.glGetShaderSource(fragment)));
            candidate = GL20.glCreateProgram();
            GL20.glAttachShader(candidate, vertex);
            GL20.glAttachShader(candidate, replacement);
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int attributes = GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES);
            for (int i = 0; i < attributes; i++) {
                String name = GL20.glGetActiveAttrib(source, i, size, type);
                // Only attributes the native program assigned a location keep that location in the
                // variant.
                if (!name.startsWith("gl_")) {
                    int location = GL20.glGetAttribLocation(source, name);
                    if (location >= 0)
                        GL20.glBindAttribLocation(candidate, location, name);
                }
            }
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0)
                throw new IllegalArgumentException(GL20.glGetProgramInfoLog(candidate));
            // The scope restores the native program, and ShaderUniforms pairs the native program
            // with the variant.
            Program result = new Program(candidate, new ShaderUniforms(source, candidate),
                    new Scope(source), true);
            GL20.glDetachShader(candidate, vertex);
            GL20.glDetachShader(candidate, replacement);
            candidate = 0;
            return result;
        } finally {
            if (candidate != 0)
                GL20.glDeleteProgram(candidate);
            if (replacement != 0)
                GL20.glDeleteShader(replacement);
        }
    }

    /**
     * On a compile failure the shader object is deleted before throwing, so only successfully
     * compiled shaders reach the caller.
     */
    private static int compile(String source) {
        int shader = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String reason = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalArgumentException(reason);
        }
        return shader;
    }

    /** Turns the native fragment outputs into plain globals by blanking their storage qualifiers and layouts */
    public static String fragment(String source) {
        // All scanning works on the comment-free copy, whose offsets equal the original's, so
        // token ranges can be blanked in place.
        String clean = clean(source);
        rejectSideEffects(clean);
        if (LEGACY_OUTPUT.matcher(clean).find())
            throw new IllegalArgumentException("Legacy fragment outputs are unsupported");

        List<Token> tokens = tokens(clean);
        List<int[]> erase = new ArrayList<>();
        int start = 0;
        int parentheses = 0;
        int braces = 0;
        int declarations = 0;
        // Inside a top-level body every token is skipped except braces, which are counted. Only
        // top-level declarations are examined.
        for (int i = 0; i < tokens.size(); i++) {
            String value = tokens.get(i).value;
            if (braces > 0) {
                if (value.equals("{"))
                    braces++;
                else if (value.equals("}") && --braces == 0)
                    start = i + 1;
                continue;
            }
            if (value.equals("("))
                parentheses++;
            else if (value.equals(")"))
                parentheses--;
            else if (parentheses == 0 && value.equals("{")) {
                if (topLevelOut(tokens, start, i) >= 0)
                    throw new IllegalArgumentException("Fragment output blocks are unsupported");
                braces = 1;
            } else if (parentheses == 0 && value.equals(";")) {
                int output = topLevelOut(tokens, start, i);
                if (output >= 0) {
                    removeOutput(tokens, start, i, erase);
                    declarations++;
                }
                start = i + 1;
            }
            if (parentheses < 0)
                throw new IllegalArgumentException("Unbalanced native shader");
        }
        // Unbalanced braces or parentheses, or a shader with no output declaration at all, are
        // rejected.
        if (braces != 0 || parentheses != 0 || declarations == 0)
            throw new IllegalArgumentException("Native fragment output declarations unavailable");

        // Blanking keeps every newline, so offsets and line breaks in the returned text match the
        // input. Example: "layout(location = 0) out vec4 color;" becomes blanks followed by "vec4
        // color;".
        char[] result = clean.toCharArray();
        for (int[] range : erase) {
            for (int at = range[0]; at < range[1]; at++) {
                if (result[at] != '\n' && result[at] != '\r')
                    result[at] = ' ';
            }
        }
        return new String(result);
    }

    /** Finds an `out` outside any parentheses of a declaration */
    private static int topLevelOut(List<Token> tokens, int start, int end) {
        // Out words nested in parentheses are parameter qualifiers, so only depth 0 counts.
        int depth = 0;
        for (int i = start; i < end; i++) {
            String value = tokens.get(i).value;
            if (value.equals("("))
                depth++;
            else if (value.equals(")"))
                depth--;
            else if (depth == 0 && value.equals("out"))
                return i;
        }
        return -1;
    }

    /** Removes only non-predefined fragment output storage */
    private static void removeOutput(List<Token> tokens, int start, int end, List<int[]> erase) {
        // Redeclarations of gl_FragDepth or gl_SampleMask are left as they are. Any other built-in
        // name in an output declaration throws.
        for (int at = start; at < end; at++) {
            String value = tokens.get(at).value;
            if (!value.startsWith("gl_"))
                continue;
            if (value.equals("gl_FragDepth") || value.equals("gl_SampleMask"))
                return;
            throw new IllegalArgumentException("Unsupported predefined fragment output");
        }
        // Leading words are consumed until the type: storage qualifiers and whole layout(...)
        // groups are queued for blanking, precision words stay.
        int i = start;
        while (i < end) {
            Token token = tokens.get(i);
            if (QUALIFIERS.contains(token.value)) {
                erase.add(new int[]{token.start, token.end});
                i++;
            } else if (PRECISION.contains(token.value)) {
                i++;
            } else if (token.value.equals("layout")) {
                // The erase range runs from the layout keyword through its matching closing
                // parenthesis, including nested parentheses.
                int from = token.start;
                if (++i >= end || !tokens.get(i).value.equals("("))
                    throw new IllegalArgumentException("Invalid output layout");
                int depth = 1;
                while (++i < end && depth != 0) {
                    if (tokens.get(i).value.equals("("))
                        depth++;
                    if (tokens.get(i).value.equals(")"))
                        depth--;
                }
                if (depth != 0)
                    throw new IllegalArgumentException("Unbalanced output layout");
                erase.add(new int[]{from, tokens.get(i - 1).end});
            } else {
                break;
            }
        }

        // The type must follow the qualifiers directly. Anything else, such as a struct type,
        // throws.
        if (i >= end || !TYPE.matcher(tokens.get(i++).value).matches())
            throw new IllegalArgumentException("Unsupported fragment output type or qualifier");
        while (i < end) {
            if (!identifier(tokens.get(i++).value))
                throw new IllegalArgumentException("Unsupported output declarator");
            // Array sizes may be names, numbers or simple arithmetic, but not empty. Their value
            // is not evaluated here.
            while (i < end && tokens.get(i).value.equals("[")) {
                int open = ++i;
                while (i < end && !tokens.get(i).value.equals("]")) {
                    if (!tokens.get(i).value.matches("[A-Za-z_0-9]+|[+*/%()-]"))
                        throw new IllegalArgumentException("Unsupported output array size");
                    i++;
                }
                if (i == open || i >= end)
                    throw new IllegalArgumentException("Unsized output array");
                i++;
            }
            // Reaching the semicolon right after a declarator is the only successful exit.
            if (i == end)
                return;
            if (tokens.get(i++).value.equals(","))
                continue;
            throw new IllegalArgumentException("Unsupported output initializer");
        }
        // Reached when the type has no declarator or a trailing comma has nothing after it.
        throw new IllegalArgumentException("Missing output declarator");
    }

    /**
     * Token pasting with "##" is also refused, along with every SIDE_EFFECTS match.
     */
    private static void rejectSideEffects(String source) {
        if (SIDE_EFFECTS.matcher(source).find() || source.contains("##"))
            throw new IllegalArgumentException("Native storage/image side effects are unsupported");
    }

    private static boolean identifier(String value) {
        return value.matches("[A-Za-z_]\\w*");
    }

    /**
     * start and end are character offsets into the cleaned source, with end exclusive.
     */
    private record Token(String value, int start, int end) {
    }

    /** Tokenises GLSL and rejects macro output storage */
    private static List<Token> tokens(String source) {
        List<Token> result = new ArrayList<>();
        for (int i = 0; i < source.length(); ) {
            char ch = source.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '#') {
                int start = i;
                do {
                    int lineEnd = source.indexOf('\n', i);
                    if (lineEnd < 0) {
                        i = source.length();
                        break;
                    }
                    int previous = lineEnd - 1;
                    if (previous >= 0 && source.charAt(previous) == '\r')
                        previous--;
                    i = lineEnd + 1;
                    if (previous < 0 || source.charAt(previous) != '\\' || i >= source.length())
                        break;
                } while (true);
                String directive = source.substring(start, i);
                // Any directive containing out or inout throws, so output qualifiers cannot arrive
                // through a macro.
                if (Pattern.compile("\\b(?:out|inout)\\b").matcher(directive).find())
                    throw new IllegalArgumentException("Output storage defined by a macro is unsupported");
            } else {
                // Runs of letters, digits and underscores form one token. Every other character is
                // its own token, so "++" becomes two.
                int start = i++;
                if (Character.isLetterOrDigit(ch) || ch == '_') {
                    while (i < source.length()
                            && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_'))
                        i++;
                }
                result.add(new Token(source.substring(start, i), start, i));
                // More than 500,000 tokens throws.
                if (result.size() > 500_000)
                    throw new IllegalArgumentException("Native shader token limit");
            }
        }
        return result;
    }

    /** Removes comments without shifting any source range */
    private static String clean(String source) {
        // Null input and input longer than 4 Mi characters are rejected before any copy is made.
        if (source == null || source.length() > 4 * 1024 * 1024)
            throw new IllegalArgumentException("Native shader source limit");
        char[] result = source.toCharArray();
        boolean line = false;
        boolean block = false;
        for (int i = 0; i < result.length; i++) {
            char ch = result[i];
            // Comment characters become spaces while line breaks are kept, so every token keeps
            // its offset. A line comment ends at the first line break.
            if (line) {
                if (ch == '\n' || ch == '\r')
                    line = false;
                else
                    result[i] = ' ';
            } else if (block) {
                if (ch == '*' && i + 1 < result.length && result[i + 1] == '/') {
                    result[i++] = result[i] = ' ';
                    block = false;
                } else if (ch != '\n' && ch != '\r') {
                    result[i] = ' ';
                }
            } else if (ch == '/' && i + 1 < result.length) {
                if (result[i + 1] == '/') {
                    line = true;
                    result[i++] = result[i] = ' ';
                } else if (result[i + 1] == '*') {
                    block = true;
                    result[i++] = result[i] = ' ';
                }
            }
        }
        // A block comment still open at the end of the text throws.
        if (block)
            throw new IllegalArgumentException("Unclosed native shader comment");
        return new String(result);
    }
}
