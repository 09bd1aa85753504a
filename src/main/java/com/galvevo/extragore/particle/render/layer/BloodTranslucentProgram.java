/*
 * Derives, for whatever GL program is bound when translucent terrain is drawn, a second program
 * that keeps its vertex shader and wraps its fragment shader with a depth-peel entry point that
 * samples an opaque depth texture and a previous-layer depth texture. begin checks the bound
 * framebuffer and inputs, looks up or builds the derived program in a cache keyed by source
 * program id, and binds it through a Scope that saves and later restores texture, sampler, depth
 * and blend state. Between beginPass and endPass a bound Scope stays live across draws, so close
 * only rebinds the source program, and the saved state is restored at endPass or when the source
 * or the images change. A source that cannot be rewritten, linked or bound is cached as an empty
 * Program, so begin returns null for it until close clears the cache.
 */
package com.galvevo.extragore.particle.render.layer;

import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderUniforms;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

public final class BloodTranslucentProgram {
    /**
     * Captures only the name token of a parameterless main, so its start and end let fragment
     * splice in a new name while keeping the return type and brace.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+(main)\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    private static final Pattern OUTPUT = Pattern.compile(
            "\\bout\\s+(?:(?:lowp|mediump|highp)\\s+)?vec4\\s+fragColor\\s*;");
    /**
     * Matches every out declaration of any type and captures the variable name; fragment uses it
     * to prove that fragColor is the only output.
     */
    private static final Pattern OUTPUT_DECLARATION = Pattern.compile(
            "\\bout\\s+(?:(?:lowp|mediump|highp)\\s+)?[a-zA-Z_]\\w*\\s+([a-zA-Z_]\\w*)\\s*(?:;|\\[|,|\\{)");
    /**
     * Any of these words outside comments rejects a shader: built-in fragment outputs, depth
     * writes, and storage, image, atomic, barrier and interlock features. The check is textual, so
     * an identifier such as imageSize also matches.
     */
    private static final Pattern UNSAFE = Pattern.compile(
            "\\b(?:gl_FragDepth|gl_FragColor|gl_FragData|buffer|subroutine|[iu]?image\\w*|"
                    + "atomic\\w*|memoryBarrier\\w*|barrier|beginInvocationInterlock\\w*|"
                    + "endInvocationInterlock\\w*)\\b");
    /**
     * Derived programs keyed by source program id; an entry with id 0 marks a failed source that
     * is not retried until close clears the map.
     */
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();
    /**
     * Scope kept bound across draws during an owned pass; null outside a pass or once that scope
     * is restored.
     */
    private static Scope passScope;
    /**
     * True only after the latest begin bound a derived program; every begin clears it first.
     */
    private static boolean available;
    /**
     * Set by beginPass and cleared by endPass; while it is set, begin records the bound scope in
     * passScope and close keeps that scope's state.
     */
    private static boolean passOwned;

    private BloodTranslucentProgram() {
    }

    public static void beginPass() {
        // Restores any scope left from an earlier pass before opening the new one.
        endPass();
        passOwned = true;
    }

    public static void endPass() {
        passOwned = false;
        // passScope is cleared before restore runs; restore then rebinds that scope's source
        // program and its saved texture, depth and blend state.
        Scope scope = passScope;
        passScope = null;
        if (scope != null) scope.restore();
    }

    /**
     * Binds the derived program for the current program and returns its Scope. It returns null
     * when no program is bound, there is no opaque depth texture, a later layer has no previous
     * depth, the target is the default framebuffer, derivation failed, or a scope is still open.
     * On the first layer the opaque texture also serves as the previous one, so begin(7, 0, true,
     * s) binds 7 on both peel units.
     */
    public static Scope begin(int opaqueDepth, int previousDepth, boolean first, long passSerial) {
        available = false;
        int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (source == 0 || opaqueDepth <= 0 || !first && previousDepth <= 0
                || GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) == 0) {
            boolean kept = passScope != null;
            endPass();
            // Restoring a kept scope binds its source, so the caller's program is bound again.
            if (kept) GlStateManager._glUseProgram(source);
            return null;
        }
        // Restoring a pass scope from another source program rebinds that other program, so the
        // current one is bound again before deriving.
        if (passScope != null && passScope.program.source != source) {
            endPass();
            GlStateManager._glUseProgram(source);
        }
        Program program = program(source);
        // An open scope means an earlier begin was not closed yet; the id check comes first
        // because placeholder programs have no scope.
        if (program.id == 0 || !program.scope.closed) return null;
        try {
            program.scope.bind(opaqueDepth, first ? opaqueDepth : previousDepth, first, passSerial);
            if (passOwned) passScope = program.scope;
        } catch (RuntimeException unsupported) {
            // A failed bind puts the state back, drops the derived program and caches a
            // placeholder, so this source returns null from now on.
            endPass();
            program.scope.restore();
            program.delete();
            PROGRAMS.put(source, new Program(source));
            LogUtils.getLogger().warn("Extra Gore could not draw a separate translucent terrain layer. It will keep native depth rendering.", unsupported);
            return null;
        }
        available = true;
        return program.scope;
    }

    public static boolean available() {
        return available;
    }

    public static void prepare() {
        // Builds and caches the derived program for the bound program without binding it, so a
        // later begin finds it ready.
        int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (source != 0) program(source);
    }

    private static Program program(int source) {
        Program program = PROGRAMS.get(source);
        if (program != null) return program;
        // At eight entries the whole cache is dropped, not one entry. close clears passOwned
        // through endPass, so the flag is saved and put back to keep an open pass owned.
        if (PROGRAMS.size() >= 8) {
            boolean owned = passOwned;
            close();
            passOwned = owned;
        }
        try {
            program = create(source);
        } catch (RuntimeException unsupported) {
            LogUtils.getLogger().warn("Extra Gore could not capture separate translucent terrain layers. It will keep native depth rendering.", unsupported);
            program = new Program(source);
        }
        PROGRAMS.put(source, program);
        return program;
    }

    public static void close() {
        endPass();
        // Each delete restores its own scope before the program goes away.
        for (Program program : PROGRAMS.values()) program.delete();
        PROGRAMS.clear();
        available = false;
    }

    private static Program create(int source) {
        // The finally block deletes the candidate program unless it was handed to a Program, and
        // it always deletes the replacement shader.
        int candidate = 0;
        int replacement = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Only a program with a vertex and a fragment shader and no transform feedback is
            // accepted; any extra stage makes the attached count differ from two.
            if (GL20.glGetProgrami(source, GL30.GL_TRANSFORM_FEEDBACK_VARYINGS) != 0
                    || GL20.glGetProgrami(source, GL20.GL_ATTACHED_SHADERS) != 2) {
                throw new IllegalArgumentException("Unsupported translucent terrain stages");
            }
            IntBuffer stages = stack.mallocInt(2);
            GL20.glGetAttachedShaders(source, null, stages);
            int vertex = 0;
            int fragment = 0;
            // If both shaders have the same type, either vertex or fragment stays 0 and the check
            // below rejects the program.
            for (int i = 0; i < 2; i++) {
                int stage = stages.get(i);
                int type = GL20.glGetShaderi(stage, GL20.GL_SHADER_TYPE);
                if (type == GL20.GL_VERTEX_SHADER) vertex = stage;
                else if (type == GL20.GL_FRAGMENT_SHADER) fragment = stage;
            }
            // The source must write fragColor to draw buffer 0, because the candidate binds it
            // there.
            if (vertex == 0 || fragment == 0 || GL30.glGetFragDataLocation(source, "fragColor") != 0) {
                throw new IllegalArgumentException("Unsupported translucent terrain output");
            }
            String vertexSource = GL20.glGetShaderSource(vertex);
            // The vertex shader is reused as it is, so it is only screened, with comments masked
            // so that words inside them don't count.
            if (UNSAFE.matcher(mask(vertexSource)).find()) {
                throw new IllegalArgumentException("Translucent terrain vertex side effects");
            }
            replacement = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
            GL20.glShaderSource(replacement, fragment(GL20.glGetShaderSource(fragment)));
            GL20.glCompileShader(replacement);
            if (GL20.glGetShaderi(replacement, GL20.GL_COMPILE_STATUS) == 0) {
                throw new IllegalArgumentException(GL20.glGetShaderInfoLog(replacement));
            }

            candidate = GL20.glCreateProgram();
            GL20.glAttachShader(candidate, vertex);
            GL20.glAttachShader(candidate, replacement);
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int attributes = GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES);
            // Each active non-built-in attribute is bound to the location it has in the source, so
            // the candidate reads the same vertex arrays; more than 32 are refused.
            if (attributes > 32) throw new IllegalArgumentException("Translucent terrain attribute limit");
            for (int i = 0; i < attributes; i++) {
                String name = GL20.glGetActiveAttrib(source, i, size, type);
                if (!name.startsWith("gl_")) GL20.glBindAttribLocation(candidate, GL20.glGetAttribLocation(source, name), name);
            }
            GL30.glBindFragDataLocation(candidate, 0, "fragColor");
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0) {
                throw new IllegalArgumentException(GL20.glGetProgramInfoLog(candidate));
            }
            // Linking can still place the output and attributes elsewhere, so both are checked
            // against the source after link.
            if (GL30.glGetFragDataLocation(candidate, "fragColor") != 0) {
                throw new IllegalArgumentException("Translucent terrain output moved");
            }
            for (int i = 0; i < GL20.glGetProgrami(candidate, GL20.GL_ACTIVE_ATTRIBUTES); i++) {
                String name = GL20.glGetActiveAttrib(candidate, i, size, type);
                if (!name.startsWith("gl_") && GL20.glGetAttribLocation(source, name)
                        != GL20.glGetAttribLocation(candidate, name)) {
                    throw new IllegalArgumentException("Translucent terrain attribute moved: " + name);
                }
            }
            // If the Program constructor throws, candidate is still set and gets deleted. On
            // success the shaders are detached and candidate is zeroed so the linked program
            // survives; the vertex shader belongs to the source and is never deleted here.
            Program result = new Program(source, candidate, samplers(source));
            GL20.glDetachShader(candidate, vertex);
            GL20.glDetachShader(candidate, replacement);
            candidate = 0;
            return result;
        } finally {
            if (candidate != 0) GL20.glDeleteProgram(candidate);
            if (replacement != 0) GL20.glDeleteShader(replacement);
        }
    }

    public static String fragment(String source) {
        // Matching runs on the masked copy, which keeps the source's character positions, so
        // offsets found there cut the original text: void main() { becomes void
        // BloodTranslucentPeelNativeMain() {. Text that already contains the peel names is
        // refused, even inside comments.
        String clean = mask(source);
        if (source.contains("BloodTranslucentPeel") || UNSAFE.matcher(clean).find()
                || !OUTPUT.matcher(clean).find()) {
            throw new IllegalArgumentException("Unsupported translucent terrain fragment");
        }
        Matcher output = OUTPUT_DECLARATION.matcher(clean);
        // Exactly one out declaration may exist and it must be fragColor; a second match fails.
        if (!output.find() || !output.group(1).equals("fragColor") || output.find()) {
            throw new IllegalArgumentException("Multiple translucent terrain outputs");
        }
        Matcher main = MAIN.matcher(clean);
        if (!main.find()) throw new IllegalArgumentException("Translucent terrain main unavailable");
        int start = main.start(1);
        int end = main.end(1);
        // A second main match rejects the shader, so only one entry point is renamed.
        if (main.find()) throw new IllegalArgumentException("Multiple translucent terrain main functions");
        // Rename the original main and append the peel entry point that calls it
        return source.substring(0, start) + "BloodTranslucentPeelNativeMain" + source.substring(end)
                + "\n" + ShaderAssets.source("compatibility/common/translucent_peel.glsl");
    }

    // Blanks out comments while keeping line breaks and character positions
    private static String mask(String source) {
        char[] result = source.toCharArray();
        for (int i = 0; i + 1 < result.length; i++) {
            if (result[i] != '/') continue;
            int end;
            if (result[i + 1] == '/') {
                end = source.indexOf('\n', i + 2);
                if (end < 0) end = result.length;
            } else if (result[i + 1] == '*') {
                end = source.indexOf("*/", i + 2);
                if (end < 0) throw new IllegalArgumentException("Unclosed translucent terrain comment");
                end += 2;
            } else {
                continue;
            }
            for (int j = i; j < end; j++) result[j] = result[j] == '\n' || result[j] == '\r' ? result[j] : ' ';
            // Resumes scanning just after the blanked comment.
            i = end - 1;
        }
        return new String(result);
    }

    /**
     * Collects the source's uniform location for each sampler2D element, expanding arrays so that
     * tex[0] with size 3 yields tex[0], tex[1] and tex[2]. Only float, int, bool, the enum range
     * from FLOAT_VEC2 to FLOAT_MAT4, and sampler2D uniforms pass. Any other type, more than 128
     * uniforms, or a sampler array outside 1 to 16 throws.
     */
    private static int[] samplers(int source) {
        List<Integer> result = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int count = GL20.glGetProgrami(source, GL20.GL_ACTIVE_UNIFORMS);
            if (count > 128) throw new IllegalArgumentException("Translucent terrain uniform limit");
            for (int i = 0; i < count; i++) {
                String name = GL20.glGetActiveUniform(source, i, size, type);
                int uniformType = type.get(0);
                int arraySize = size.get(0);
                if (uniformType == GL20.GL_SAMPLER_2D) {
                    if (arraySize < 1 || arraySize > 16) throw new IllegalArgumentException("Translucent terrain sampler limit");
                    for (int element = 0; element < arraySize; element++) {
                        String key = arraySize == 1 ? name : name.replace("[0]", "[" + element + "]");
                        int location = GL20.glGetUniformLocation(source, key);
                        if (location < 0) throw new IllegalArgumentException("Translucent terrain sampler unavailable");
                        result.add(location);
                    }
                } else if (uniformType != GL11.GL_FLOAT && uniformType != GL11.GL_INT
                        && uniformType != GL20.GL_BOOL && (uniformType < GL20.GL_FLOAT_VEC2 || uniformType > GL20.GL_FLOAT_MAT4)) {
                    throw new IllegalArgumentException("Unsupported translucent terrain uniform type " + uniformType);
                }
            }
        }
        return result.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Derived program plus what it needs to mirror its source: the peel uniform locations, the
     * source sampler locations, the offset uniforms found in both programs, and the two units
     * chosen for the depth images.
     */
    private static final class Program {
        final int source;
        final int id;
        final int opaque;
        final int previous;
        final int first;
        /**
         * Source sampler locations, read to learn which texture units the source already uses.
         */
        final int[] samplers;
        final int[] offsetSources;
        final int[] offsetDestinations;
        /**
         * units[0] receives the opaque depth image and units[1] the previous one.
         */
        final int[] units = new int[2];
        final boolean[] usedUnits;
        final FloatBuffer offset = BufferUtils.createFloatBuffer(3);
        final ShaderUniforms uniforms;
        final Scope scope;
        /**
         * serial and copied let copy do its once-per-pass work only when the pass serial changes.
         */
        long serial;
        boolean copied;

        /**
         * Placeholder for a source that can't be derived: id 0 and a null scope make begin return
         * null.
         */
        Program(int source) {
            this.source = source;
            this.first = 0;
            this.previous = 0;
            this.opaque = 0;
            this.id = 0;
            this.offsetDestinations = null;
            this.offsetSources = null;
            this.samplers = null;
            this.usedUnits = null;
            this.uniforms = null;
            this.scope = null;
        }

        /**
         * Throws if a peel uniform is missing from the linked program, or an offset uniform exists
         * in only one of the two programs or isn't a vec3 in the source.
         */
        Program(int source, int id, int[] samplers) {
            this.source = source;
            this.id = id;
            this.samplers = samplers;
            this.opaque = uniform(id, "BloodTranslucentPeelOpaque");
            this.previous = uniform(id, "BloodTranslucentPeelPrevious");
            this.first = uniform(id, "BloodTranslucentPeelFirst");
            this.uniforms = new ShaderUniforms(source, id);
            // Unit flags cover only units valid for both the combined and the fragment limits, the
            // smaller of the two.
            usedUnits = new boolean[Math.min(GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS),
                    GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS))];
            // These offsets are copied on every call to copy, unlike the other uniforms.
            String[] names = {"ChunkOffset", "u_RegionOffset"};
            offsetSources = new int[names.length];
            offsetDestinations = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                offsetSources[i] = GL20.glGetUniformLocation(source, names[i]);
                offsetDestinations[i] = GL20.glGetUniformLocation(id, names[i]);
                if ((offsetSources[i] >= 0) != (offsetDestinations[i] >= 0)) {
                    throw new IllegalArgumentException("Translucent terrain offset changed");
                }
                if (offsetSources[i] >= 0 && GL31.glGetActiveUniformsi(source,
                        GL31.glGetUniformIndices(source, names[i]), GL31.GL_UNIFORM_TYPE) != GL20.GL_FLOAT_VEC3) {
                    throw new IllegalArgumentException("Translucent terrain offset type changed");
                }
            }
            scope = new Scope(this);
        }

        /**
         * The derived program must be bound first, since glUniform calls target the current
         * program. Uniform values, sampler units and the chosen peel units are refreshed once per
         * pass serial; offsets are refreshed on every call.
         */
        private void copy(long passSerial) {
            if (!copied || serial != passSerial) {
                uniforms.copy();
                Arrays.fill(usedUnits, false);
                for (int sampler : samplers) {
                    int unit = GL20.glGetUniformi(source, sampler);
                    if (unit < 0 || unit >= usedUnits.length) {
                        throw new IllegalArgumentException("Translucent terrain sampler unit unavailable");
                    }
                    usedUnits[unit] = true;
                }
                // Take the highest texture units the source program leaves unused
                int free = 0;
                // Example: with 16 units and source samplers on 0, 1 and 2, units becomes {15,
                // 14}.
                for (int unit = usedUnits.length - 1; unit >= 0 && free < units.length; unit--) {
                    if (!usedUnits[unit]) units[free++] = unit;
                }
                if (free != units.length) {
                    throw new IllegalArgumentException("Translucent terrain needs two free texture units");
                }
                GL20.glUniform1i(opaque, units[0]);
                GL20.glUniform1i(previous, units[1]);
                copied = true;
                serial = passSerial;
            }
            for (int i = 0; i < offsetSources.length; i++) {
                if (offsetSources[i] >= 0) {
                    offset.clear();
                    GL20.glGetUniformfv(source, offsetSources[i], offset);
                    GL20.glUniform3f(offsetDestinations[i], offset.get(0), offset.get(1), offset.get(2));
                }
            }
        }

        void delete() {
            // Restoring first puts back the GL state it changed and binds the source program
            // instead of the deleted one.
            if (scope != null) scope.restore();
            if (id != 0) GL20.glDeleteProgram(id);
        }

        private static int uniform(int program, String name) {
            int location = GL20.glGetUniformLocation(program, name);
            if (location < 0) {
                throw new IllegalArgumentException("Translucent terrain peel uniform unavailable: " + name);
            }
            return location;
        }
    }

    /**
     * Handle returned by begin. closed tracks whether the caller has finished with the binding;
     * restored tracks whether the saved GL state has been put back. During an owned pass a scope
     * can be closed but not restored, keeping its textures and depth state for the next draw.
     */
    public static final class Scope implements AutoCloseable {
        private final Program program;
        /**
         * Saved texture and sampler bindings of the two peel units, restored in reverse order.
         */
        private final int[] textures = new int[2];
        private final int[] samplers = new int[2];
        private int active;
        /**
         * Number of peel units already changed, so restore undoes only those if binding fails
         * halfway.
         */
        private int bound;
        private int depthFunction;
        private int opaqueImage;
        private int previousImage;
        private boolean depth;
        private boolean depthMask;
        private boolean blend;
        private boolean closed = true;
        private boolean restored = true;

        private Scope(Program program) {
            this.program = program;
        }

        private void bind(int opaqueDepth, int previousDepth, boolean first, long passSerial) {
            // A scope left bound in the pass is reused when the serial and both images match; then
            // only the program, offsets and first flag are set again. Otherwise the old state is
            // restored and captured anew.
            if (!restored && (program.serial != passSerial || opaqueImage != opaqueDepth || previousImage != previousDepth)) {
                restore();
            }
            if (!restored) {
                closed = false;
                GlStateManager._glUseProgram(program.id);
                program.copy(passSerial);
                GL20.glUniform1i(program.first, first ? 1 : 0);
                return;
            }
            // Both images must be live textures, and neither may be the draw framebuffer's depth
            // attachment, since sampling an image while it is the depth target would form a
            // feedback loop.
            if (!GL11.glIsTexture(opaqueDepth) || !GL11.glIsTexture(previousDepth)) {
                throw new IllegalArgumentException("Translucent terrain depth image unavailable");
            }
            int attachmentType = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (attachmentType == GL11.GL_TEXTURE) {
                int attachment = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                        GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                if (attachment == opaqueDepth || attachment == previousDepth) {
                    throw new IllegalArgumentException("Translucent terrain depth feedback");
                }
            }
            // State is saved before any change so restore can return to it; copy runs before the
            // loop because it picks the units the loop binds.
            active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            blend = GL11.glIsEnabled(GL11.GL_BLEND);
            bound = 0;
            closed = false;
            restored = false;
            opaqueImage = opaqueDepth;
            previousImage = previousDepth;
            GlStateManager._glUseProgram(program.id);
            program.copy(passSerial);
            GL20.glUniform1i(program.first, first ? 1 : 0);
            for (int i = 0; i < 2; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + program.units[i]);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                samplers[i] = supportsSamplers() ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
                bound = i + 1;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, i == 0 ? opaqueDepth : previousDepth);
                // Binding sampler 0 makes each depth texture use its own parameters; the previous
                // sampler binding was saved for restore.
                if (supportsSamplers()) GL33.glBindSampler(program.units[i], 0);
            }
            // Reselects the caller's active unit, then enables depth testing with LEQUAL and depth
            // writes and turns blending off for the peel draw.
            GL13.glActiveTexture(active);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }

        @Override
        public void close() {
            // Idempotent. The pass scope only gets its source program back; textures and depth
            // state stay until endPass or a changed bind.
            if (closed) return;
            closed = true;
            // Within an owned pass the bound state is kept until the pass ends
            if (BloodTranslucentProgram.passScope == this) {
                GlStateManager._glUseProgram(program.source);
                return;
            }
            restore();
        }

        private void restore() {
            // Idempotent; also clears passScope when it holds this scope. The finally block resets
            // the active unit, program, depth and blend state even if restoring a texture throws.
            if (restored) return;
            restored = true;
            closed = true;
            if (BloodTranslucentProgram.passScope == this) BloodTranslucentProgram.passScope = null;
            try {
                for (int i = bound - 1; i >= 0; i--) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE0 + program.units[i]);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
                    if (supportsSamplers()) GL33.glBindSampler(program.units[i], samplers[i]);
                }
            } finally {
                GL13.glActiveTexture(active);
                GlStateManager._glUseProgram(program.source);
                RenderSystem.depthFunc(depthFunction);
                RenderSystem.depthMask(depthMask);
                if (depth) RenderSystem.enableDepthTest();
                else RenderSystem.disableDepthTest();
                if (blend) RenderSystem.enableBlend();
                else RenderSystem.disableBlend();
            }
        }

        private static boolean supportsSamplers() {
            // Sampler objects exist from OpenGL 3.3 or with the ARB extension; without them,
            // sampler bindings are neither saved nor changed.
            return GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
        }
    }
}
