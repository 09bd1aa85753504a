/*
 * Finds full-screen passes whose fragment shader writes one vec4's RGB to two color outputs, and
 * records the resulting pairs of textures that then hold identical RGB. capture admits only draws
 * from the Iris deferred renderer and calls captureCurrent for each one. captureCurrent analyzes
 * each GL program once through prove and fullscreenVertex, caches the result in PROGRAMS, and
 * checks live GL state before adding texture pairs to COPIES. captureWaterInputs then records the
 * 2D textures the current program samples, and targets joins the two sets, memoized in TARGETS.
 * Any draw that writes a texture drops the copies involving it. All state is static and shared by
 * every method.
 */
package com.galvevo.extragore.compatibility.shader.generic;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepthProgram;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;
import com.galvevo.extragore.mixin.compatibility.oculus.OculusShadowTargetsAccessor;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;

/** Tracks pairs of color targets that a full-screen pass fills with the same RGB, and which of them water samples. */
public final class ShaderSceneColorAliases {
    /**
     * Shared empty result that targets returns for texture 0 or when no water inputs are known; it
     * is also stored in TARGETS.
     */
    private static final int[] NONE = new int[0];
    /**
     * Matches the opening of a parameterless main up to its '{', so the match end is just past the
     * brace and end minus one is the brace itself.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    /**
     * Captures the name of a plain vec4 output with an optional precision qualifier; a layout
     * qualifier before out still matches because find only needs the tail.
     */
    private static final Pattern OUTPUT = Pattern.compile("\\bout\\s+(?:(?:highp|mediump|lowp)\\s+)?vec4\\s+([A-Za-z_]\\w*)\\s*;");
    /**
     * Used with matches() on one trimmed statement, so group 2 spans from the '=' after the
     * leading identifier to the final ';'.
     */
    private static final Pattern ASSIGN = Pattern.compile("([A-Za-z_]\\w*)\\s*=\\s*(.*?)\\s*;", Pattern.DOTALL);
    /**
     * Matches vec4(v.rgb, alpha) or the .xyz spelling; under matches() the lazy alpha group
     * stretches to the last ')', so pureAlpha must confirm it is one argument.
     */
    private static final Pattern CONSTRUCT = Pattern.compile("vec4\\s*\\(\\s*([A-Za-z_]\\w*)\\s*\\.\\s*(?:rgb|xyz)\\s*,\\s*(.*?)\\s*\\)", Pattern.DOTALL);
    /**
     * Words that let a shader write memory other than its color outputs or synchronize with other
     * invocations; any hit puts the program in EXTERNAL_WRITERS.
     */
    private static final Pattern SIDE_EFFECTS = Pattern.compile("\\b(?:buffer|subroutine|[iu]?image\\w*|atomic\\w*|memoryBarrier\\w*|barrier|beginInvocationInterlock\\w*|endInvocationInterlock\\w*)\\b");
    /**
     * Per program name, the pairs of fragment output locations proven to carry equal RGB; an empty
     * list means the program was analyzed and nothing was found.
     */
    private static final Map<Integer, List<LocationAlias>> PROGRAMS = new HashMap<>();
    /**
     * Programs whose draws are assumed to write anything, so each of their draws discards every
     * recorded copy.
     */
    private static final Set<Integer> EXTERNAL_WRITERS = new HashSet<>();
    /**
     * Pairs of texture names currently known to hold identical RGB, at most 32.
     */
    private static final List<TextureAlias> COPIES = new ArrayList<>();
    private static final Set<Integer> WATER_INPUTS = new HashSet<>();
    /**
     * Memo of targets results per primary texture, cleared whenever COPIES or WATER_INPUTS change.
     */
    private static final Map<Integer, int[]> TARGETS = new HashMap<>();
    /**
     * Per program, the cached 2D sampler uniform locations tagged with the preparation signature
     * they were read under.
     */
    private static final Map<Integer, WaterSamplers> SAMPLERS = new HashMap<>();
    /**
     * Pipeline instance that the caches belong to, compared by identity in capture.
     */
    private static Object owner;

    private ShaderSceneColorAliases() {
    }

    /**
     * Drops the per-frame facts (copies, sampled inputs and the memo) and keeps the per-program
     * analyses, which depend only on the program.
     */
    public static void clearProvenance() {
        COPIES.clear(); WATER_INPUTS.clear(); TARGETS.clear();
    }

    public static void beginFrame() { clearProvenance(); }

    /**
     * Also forgets every program analysis and the owner, so the next capture rebuilds everything
     * for whichever pipeline is active.
     */
    public static void reset() {
        beginFrame(); PROGRAMS.clear(); EXTERNAL_WRITERS.clear(); SAMPLERS.clear(); owner = null;
    }

    /**
     * Removes one program's cached analysis and samplers, so a program created later with the same
     * name is analyzed afresh; frame facts are cleared too.
     */
    public static void forget(int program) {
        PROGRAMS.remove(program); EXTERNAL_WRITERS.remove(program); SAMPLERS.remove(program); beginFrame();
    }

    /**
     * Runs the draw analysis only when translucent rendering is on, the active water composition
     * needs scene copies, a motion projection is requested, and renderer is the current Iris
     * pipeline's deferred renderer.
     */
    public static void capture(Object renderer) {
        if (!ShaderPipeline.translucentRenderingEnabled() || !ShaderAdapters.current().waterComposition().needsSceneCopies()) return;
        if (!ShaderMotion.projectionRequested()) return;
        Object pipeline = Iris.getPipelineManager().getPipelineNullable();
        if (!(pipeline instanceof IrisRenderingPipeline iris) || renderer != ((OculusShadowTargetsAccessor) iris).deferredRenderer()) return;
        // A different pipeline brings different programs and textures, so every cache is dropped
        // before the new pipeline is adopted.
        if (owner != pipeline) { reset(); owner = pipeline; }
        captureCurrent();
    }

    /**
     * Examines the draw about to happen. A program seen for the first time is analyzed and cached,
     * then live GL state decides whether each proven output pair becomes a texture pair.
     */
    static void captureCurrent() {
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // With no program, or with the default framebuffer bound, there are no texture outputs to
        // track.
        if (program == 0 || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == 0) return;
        if (EXTERNAL_WRITERS.contains(program)) { clearProvenance(); return; }
        List<LocationAlias> pairs = PROGRAMS.get(program);
        if (pairs == null) {
            // The analysis cache holds at most 256 programs; an uncached program past the cap is
            // handled like an unknown writer for this draw, which drops copies and the memo but
            // keeps WATER_INPUTS.
            if (PROGRAMS.size() >= 256) { COPIES.clear(); TARGETS.clear(); return; }
            pairs = new ArrayList<>();
            String source = ShaderNativeShadow.fragmentSource(program), vertex = ShaderNativeShadow.vertexSource(program);
            if (source == null || vertex == null || SIDE_EFFECTS.matcher(withoutComments(source)).find() || SIDE_EFFECTS.matcher(withoutComments(vertex)).find()) {
                /* Programs with unknown source or possible side effects are never trusted. */
                EXTERNAL_WRITERS.add(program);
                // Cached as empty so the analysis is not repeated; later draws stop at the
                // EXTERNAL_WRITERS check.
                PROGRAMS.put(program, List.of());
                clearProvenance();
                return;
            }
            // Maps active attribute names to locations, which fullscreenVertex uses to identify
            // the quad's position inputs.
            Map<String, Integer> attributes = new HashMap<>();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
                int active = GL20.glGetProgrami(program, GL20.GL_ACTIVE_ATTRIBUTES);
                for (int index = 0; index < active; index++) {
                    String name = GL20.glGetActiveAttrib(program, index, size, type);
                    attributes.put(name, GL20.glGetAttribLocation(program, name));
                }
            }
            // Output pairs are kept only when the vertex stage provably covers the screen; names
            // are turned into draw buffer indices through their fragment data locations.
            if (fullscreenVertex(vertex, attributes)) for (OutputAlias pair : prove(source)) {
                int first = GL30.glGetFragDataLocation(program, pair.first), second = GL30.glGetFragDataLocation(program, pair.second);
                // A negative location means the name is not an active output, and two names
                // sharing one location are not two targets.
                if (first >= 0 && second >= 0 && first != second) pairs.add(new LocationAlias(first, second));
            }
            PROGRAMS.put(program, pairs);
        }
        // With nothing to add and nothing that could be invalidated, the GL queries below are
        // skipped.
        if (pairs.isEmpty() && COPIES.isEmpty()) return;
        // Capped at 32 to match the attachment range that outputTexture accepts.
        int count = Math.min(GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS), 32);
        int[] outputs = new int[count];
        for (int index = 0; index < count; index++) outputs[index] = outputTexture(index);
        // A texture this draw writes no longer matches its partner, so its copies are dropped
        // before any of the acceptance checks below can return.
        COPIES.removeIf(pair -> contains(outputs, pair.first) || contains(outputs, pair.second));
        TARGETS.clear();
        // Each of these can leave some pixels unwritten, so the draw adds no copies, though stale
        // copies were already removed above.
        if (pairs.isEmpty() || GL11.glIsEnabled(GL11.GL_DEPTH_TEST) || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
                || GL11.glIsEnabled(GL11.GL_SCISSOR_TEST) || GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD)
                || GL11.glIsEnabled(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE) || GL11.glIsEnabled(GL13.GL_SAMPLE_COVERAGE)
                || GL11.glIsEnabled(GL32.GL_SAMPLE_MASK)) return;
        if (GL11.glIsEnabled(GL11.GL_CULL_FACE)) {
            int mode = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE), order = GL11.glGetInteger(GL11.GL_FRONT_FACE);
            /* Accept only back/counterclockwise or front/clockwise culling, which keeps the full-screen quad. */
            if (!(mode == GL11.GL_BACK && order == GL11.GL_CCW) && !(mode == GL11.GL_FRONT && order == GL11.GL_CW)) return;
        }
        // fullImage rebinds GL_TEXTURE_2D on the active unit, so the original unit and binding are
        // restored in finally.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE), texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Front and back modes must both be FILL, since line or point rasterization would
            // leave gaps.
            IntBuffer polygon = stack.ints(GL11.GL_FILL, GL11.GL_FILL); GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygon);
            if (polygon.get(0) != GL11.GL_FILL || polygon.get(1) != GL11.GL_FILL) return;
            IntBuffer viewport = stack.mallocInt(4); GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            // The viewport must start at the origin and, as checked per texture below, match each
            // texture's level-0 size, so the quad covers every texel.
            if (viewport.get(0) != 0 || viewport.get(1) != 0) return;
            for (LocationAlias pair : pairs) {
                // A location beyond the queried draw buffers has no texture to map.
                if (pair.first >= count || pair.second >= count) continue;
                int first = outputs[pair.first], second = outputs[pair.second];
                // Zero means the buffer is not a plain level-0 texture attachment, and equal names
                // would pair a texture with itself.
                if (first == 0 || second == 0 || first == second || COPIES.size() >= 32) continue;
                /* Alpha may differ; only the RGB channels must be fully written across the whole image. */
                if (!completeRgb(pair.first) || !completeRgb(pair.second)) continue;
                if (!fullImage(first, viewport.get(2), viewport.get(3)) || !fullImage(second, viewport.get(2), viewport.get(3))) continue;
                COPIES.add(new TextureAlias(first, second));
            }
        } finally { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); GL13.glActiveTexture(activeUnit); }
    }

    /** Records the textures bound to the current program's 2D samplers. */
    public static void captureWaterInputs() {
        // TARGETS depends on WATER_INPUTS, so it is cleared even on the early return; without
        // copies, no target could be found anyway.
        WATER_INPUTS.clear(); TARGETS.clear(); if (COPIES.isEmpty()) return;
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        if (program == 0) return;
        try {
            // Cached sampler locations are reused only while the program's preparation signature
            // stays the same.
            long signature = ShaderWaterDepthProgram.preparedSignature(program);
            WaterSamplers samplers = SAMPLERS.get(program);
            if (samplers == null || samplers.signature != signature) {
                // The cache holds at most 32 programs and is emptied all at once when full.
                if (SAMPLERS.size() >= 32) SAMPLERS.clear();
                samplers = new WaterSamplers(signature, samplerLocations(program));
                SAMPLERS.put(program, samplers);
            }
            int units = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            for (int location : samplers.locations) {
                // A sampler uniform's value is its texture unit; values outside the combined unit
                // count are skipped.
                int binding = GL20.glGetUniformi(program, location);
                if (binding < 0 || binding >= units) continue;
                // Switching units changes GL state, so the caller's active unit is restored in
                // finally.
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + binding);
                int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                if (texture != 0) WATER_INPUTS.add(texture);
            }
        } finally { GL13.glActiveTexture(unit); }
    }

    /**
     * Lists the uniform location of every sampler2D, expanding arrays into per-element locations;
     * other sampler types are ignored.
     */
    private static int[] samplerLocations(int program) {
        List<Integer> locations = new ArrayList<>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
            int active = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
            for (int index = 0; index < active; index++) {
                String name = GL20.glGetActiveUniform(program, index, size, type);
                if (type.get(0) != GL20.GL_SAMPLER_2D) continue;
                // For an array reported as tex[0] with size 3, this queries tex[0], tex[1] and
                // tex[2]; a name without [0] gets the suffix appended; at most 32 elements are
                // queried.
                for (int element = 0; element < Math.min(size.get(0), 32); element++) {
                    String selected = size.get(0) == 1 ? name : name.contains("[0]") ? name.replace("[0]", "[" + element + "]")
                            : name + "[" + element + "]";
                    int location = GL20.glGetUniformLocation(program, selected);
                    if (location >= 0) locations.add(location);
                }
            }
        }
        return locations.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Returns the textures that share RGB with primaryTexture and are sampled by the program seen
     * in captureWaterInputs; the same array is returned again until TARGETS is cleared.
     */
    public static int[] targets(int primaryTexture) {
        return TARGETS.computeIfAbsent(primaryTexture, source -> {
            if (source == 0 || WATER_INPUTS.isEmpty()) return NONE;
            Set<Integer> targets = new LinkedHashSet<>();
            for (TextureAlias pair : COPIES) {
                // Example: with COPIES (5,7) and (5,9) and WATER_INPUTS {9}, source 5 yields the
                // others 7 and 9 and keeps only 9, giving [9]; source 7 yields 5, which is not an
                // input, so its result is empty.
                int other = pair.first == source ? pair.second : pair.second == source ? pair.first : 0;
                if (other != 0 && other != source && WATER_INPUTS.contains(other)) targets.add(other);
            }
            return targets.stream().mapToInt(Integer::intValue).toArray();
        });
    }

    private static boolean contains(int[] textures, int texture) {
        for (int candidate : textures) if (candidate == texture) return true;
        return false;
    }

    /**
     * Resolves a draw buffer index to the texture attached there. It returns 0 for anything that
     * is not a color attachment texture, not level 0, has a nonzero cube face value, or is
     * layered.
     */
    private static int outputTexture(int index) {
        int attachment = GL11.glGetInteger(GL30.GL_DRAW_BUFFER0 + index);
        if (attachment < GL30.GL_COLOR_ATTACHMENT0 || attachment >= GL30.GL_COLOR_ATTACHMENT0 + 32) return 0;
        if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE
                || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) != 0
                || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE) != 0
                || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment, GL32.GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != 0) return 0;
        return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    }

    /**
     * output is a draw buffer index, used with the indexed blend and color mask queries.
     */
    private static boolean completeRgb(int output) {
        /* Blending or a masked RGB channel would keep part of the previous destination. */
        if (GL30.glIsEnabledi(GL11.GL_BLEND, output)) return false;
        // Only the first three mask bytes, R, G and B, are checked, so alpha writes do not matter.
        try (MemoryStack stack = MemoryStack.stackPush()) { ByteBuffer mask = stack.malloc(4); GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, output, mask); return mask.get(0) != 0 && mask.get(1) != 0 && mask.get(2) != 0; }
    }

    /**
     * Binds texture on the current unit as a side effect; a zero or negative viewport size fails.
     */
    private static boolean fullImage(int texture, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        return width > 0 && height > 0 && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) == width
                && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) == height;
    }

    /**
     * Returns pairs of output names that the end of main assigns from the same vec4 variable,
     * either directly or as vec4(v.rgb, alpha); any construct the scan cannot follow yields an
     * empty list.
     */
    static List<OutputAlias> prove(String source) {
        // 2,097,152 characters bounds the regex work on very large sources.
        if (source == null || source.length() > 2_097_152) return List.of();
        String clean = withoutComments(source);
        if (unresolvedDirectives(clean) || SIDE_EFFECTS.matcher(clean).find()) return List.of();
        Matcher main = MAIN.matcher(clean); if (!main.find()) return List.of();
        // open is just past main's '{'; a second main match or a missing closing '}' aborts the
        // analysis.
        int open = main.end(), close = closingBrace(clean, open - 1); if (close < 0 || main.find()) return List.of();
        String body = clean.substring(open, close);
        // Words that can kill a fragment or mask samples are rejected anywhere in the source, and
        // a return in main could skip the final writes.
        if (Pattern.compile("\\b(?:discard|gl_SampleMask|demote|terminateInvocation)\\b").matcher(clean).find()
                || Pattern.compile("\\breturn\\b").matcher(body).find()) return List.of();
        /* Reject any preprocessor directive inside main other than #line. */
        if (Pattern.compile("(?m)^\\s*#(?!line\\b)").matcher(body).find()) return List.of();
        // #line lines are removed so that statement splitting sees only code.
        body = body.replaceAll("(?m)^\\s*#line[^\\r\\n]*", "");
        Set<String> outputs = new HashSet<>(); Matcher output = OUTPUT.matcher(clean);
        while (output.find()) if (depth(clean, output.start()) == 0) outputs.add(output.group(1));
        if (outputs.size() < 2) return List.of();
        List<String> statements = statements(body);
        LinkedHashMap<String, String> writes = new LinkedHashMap<>();
        // Walks the statements backwards; only the final unbroken run of plain assignments to
        // outputs counts, and the first statement of any other kind ends the run.
        for (int cursor = statements.size() - 1; cursor >= 0; cursor--) {
            Matcher assign = ASSIGN.matcher(statements.get(cursor).trim());
            if (!assign.matches() || !outputs.contains(assign.group(1))) break;
            String target = assign.group(1), rhs = assign.group(2).trim(), selected = null;
            // An output assigned twice within the run rejects the source.
            if (writes.containsKey(target)) return List.of();
            if (rhs.matches("[A-Za-z_]\\w*")) selected = rhs;
            else { Matcher construct = CONSTRUCT.matcher(rhs); if (construct.matches() && pureAlpha(construct.group(2))) selected = construct.group(1); }
            // The source variable must not itself be an output and must be declared somewhere as
            // vec4.
            if (selected == null || outputs.contains(selected)
                    || !Pattern.compile("\\bvec4\\s+" + Pattern.quote(selected) + "\\b").matcher(clean).find()) return List.of();
            writes.put(target, selected);
        }
        // Example: with outputs a and b, a declared vec4 c, and main ending in a = c; b =
        // vec4(c.rgb, 1.0); the backward walk stores b→c and then a→c, so the result is [(b, a)].
        List<OutputAlias> result = new ArrayList<>(); List<String> names = new ArrayList<>(writes.keySet());
        // Every pair of outputs with the same source is emitted, so three outputs fed from one
        // variable give three pairs.
        for (int first = 0; first < names.size(); first++) for (int second = first + 1; second < names.size(); second++)
            if (writes.get(names.get(first)).equals(writes.get(names.get(second)))) result.add(new OutputAlias(names.get(first), names.get(second)));
        return List.copyOf(result);
    }

    /**
     * Accepts only identifiers, numbers, swizzles, parentheses and + - * / %, with no commas, so
     * the alpha argument contains no assignment, increment, decrement or call.
     */
    private static boolean pureAlpha(String expression) {
        return expression.matches("[\\w.\\s()+*/%\\-]+") && !expression.contains("++") && balanced(expression)
                && !expression.contains("--") && !Pattern.compile("[A-Za-z_]\\w*\\s*\\(").matcher(expression).find();
    }

    /** True when every ')' closes an earlier '(' and none stay open, so the expression stays inside one argument. */
    private static boolean balanced(String expression) {
        int depth = 0;
        for (int i = 0; i < expression.length(); i++) { char c = expression.charAt(i); if (c == '(') depth++; else if (c == ')' && --depth < 0) return false; }
        return depth == 0;
    }

    /** Detects preprocessor directives other than version, extension, line and pragma. */
    private static boolean unresolvedDirectives(String source) {
        // Macro or conditional directives could change what compiles, so both analyzers treat a
        // hit as unprovable.
        return Pattern.compile("(?m)^\\s*#\\s*(?!(?:version|extension|line|pragma)\\b)").matcher(source).find();
    }

    /** Checks that the vertex shader maps its position inputs onto a full-screen quad. */
    static boolean fullscreenVertex(String source, Map<String, Integer> attributes) {
        if (source == null || source.length() > 2_097_152) return false;
        // Every parse failure surfaces as IllegalArgumentException, including
        // NumberFormatException from literals and unclosed comments, and is turned into false by
        // the catch below.
        try {
            String clean = withoutComments(source);
            // Clip or cull distances could remove part of the quad, so they are rejected.
            if (unresolvedDirectives(clean)
                    || Pattern.compile("\\bgl_(?:ClipDistance|CullDistance)\\b").matcher(clean).find()) return false;
            Matcher main = MAIN.matcher(clean); if (!main.find()) return false;
            int open = main.end(), close = closingBrace(clean, open - 1); if (close < 0 || main.find()) return false;
            String body = clean.substring(open, close).replaceAll("(?m)^\\s*#line[^\\r\\n]*", "");
            if (Pattern.compile("\\breturn\\b").matcher(body).find()) return false;
            Matcher position = Pattern.compile("\\bgl_Position\\b").matcher(clean);
            // gl_Position must occur exactly once in the whole source, so the assignment found
            // below is its only write.
            if (!position.find() || position.find()) return false;
            String expression = null;
            for (String statement : statements(body)) { Matcher assign = ASSIGN.matcher(statement.trim()); if (assign.matches() && assign.group(1).equals("gl_Position")) expression = assign.group(2); }
            if (expression == null) return false;
            Map<String, Integer> inputs = new HashMap<>();
            Matcher input = Pattern.compile("\\bin\\s+vec([23])\\s+([A-Za-z_]\\w*)\\s*;").matcher(clean);
            // Position inputs are a vec3 at attribute location 0 or a vec2 at location 1, declared
            // exactly once so that no local shadows them; any other input stays unknown, and using
            // it makes evaluation fail.
            while (input.find()) { String name = input.group(2); int components = Integer.parseInt(input.group(1)); Integer location = attributes.get(name); if (location != null && ((components == 3 && location == 0) || (components == 2 && location == 1))) { Matcher declaration = Pattern.compile("\\b(?:vec[234]|float|int|uint|double)\\s+" + Pattern.quote(name) + "\\b").matcher(clean); int declarations = 0; while (declaration.find()) declarations++; if (declarations == 1) inputs.put(name, components); } }
            Map<String, String> functions = new HashMap<>();
            /* Parameterless vec4 helpers whose body is a single return expression. */
            Matcher function = Pattern.compile("\\bvec4\\s+([A-Za-z_]\\w*)\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{\\s*return\\s+([^;{}]+);\\s*}").matcher(clean);
            while (function.find()) functions.put(function.group(1), function.group(2));
            /* Evaluate gl_Position at each corner of the unit quad. */
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 to 3 are (0,0), (1,0), (1,1) and (0,1); a vec3 input gets z equal to
                // 0.
                double s = corner == 1 || corner == 2 ? 1d : 0d, t = corner >= 2 ? 1d : 0d; Map<String, double[]> values = new HashMap<>();
                for (Map.Entry<String, Integer> entry : inputs.entrySet()) values.put(entry.getKey(), entry.getValue() == 3 ? new double[]{ s, t, 0d } : new double[]{ s, t });
                // Example: for gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0) at corner 2,
                // Position.xy is (1,1), doubling it and subtracting 1 gives (1,1), and the
                // constructor yields (1,1,0,1), whose NDC point (1,1) matches 2s-1 and 2t-1.
                double[] result = new Expression(expression, values, functions, 0).parse();
                // w must be finite and positive so that the division gives finite NDC values
                // without flipping sign.
                if (result.length != 4 || !Double.isFinite(result[3]) || result[3] <= 0d) return false;
                if (!Double.isFinite(result[0]) || !Double.isFinite(result[1])) return false; double ndcX = result[0] / result[3], ndcY = result[1] / result[3];
                /* Each corner must land on the matching NDC corner, with depth inside the clip volume. */
                if (Math.abs(ndcX - (s * 2d - 1d)) > 1.0e-7d || Math.abs(ndcY - (t * 2d - 1d)) > 1.0e-7d
                        || !Double.isFinite(result[2]) || Math.abs(result[2]) > result[3]) return false;
            }
            return true;
        } catch (IllegalArgumentException unsupported) { return false; }
    }

    /** Evaluates a small subset of GLSL expressions over constant vectors and matrices. */
    private static final class Expression {
        /**
         * at is the read position in source, and recursion counts nested helper calls.
         */
        private final String source; private final Map<String, double[]> values; private final Map<String, String> functions; private final int recursion; private int at;
        Expression(String source, Map<String, double[]> values, Map<String, String> functions, int recursion) {
            // Helper calls nest at most to level 8, which also stops helpers that call themselves.
            if (recursion > 8) throw new IllegalArgumentException("Recursive vertex expression");
            this.source = source; this.values = values; this.functions = functions; this.recursion = recursion;
        }
        /**
         * The whole source must be consumed, so trailing text such as a second swizzle fails.
         */
        double[] parse() { double[] result = sum(); space(); if (at != source.length()) throw new IllegalArgumentException("Unknown vertex expression"); return result; }
        /**
         * Handles left-associative + and -, with each operand a product.
         */
        private double[] sum() {
            double[] result = product();
            while (true) {
                space();
                if (take('+')) result = arithmetic(result, product(), '+');
                else if (take('-')) result = arithmetic(result, product(), '-');
                else return result;
            }
        }
        private double[] product() {
            double[] result = atom();
            while (true) {
                space();
                if (take('*')) result = arithmetic(result, atom(), '*');
                else if (take('/')) result = arithmetic(result, atom(), '/');
                else return result;
            }
        }
        private double[] atom() {
            space();
            // Unary minus is multiplication by scalar -1, so negating a matrix fails in
            // arithmetic.
            if (take('+')) return atom(); if (take('-')) return arithmetic(new double[]{ -1d }, atom(), '*');
            double[] result;
            // Tries a parenthesized sum, then a numeric literal with an optional f suffix stripped
            // before parsing, then a call or a known input; a call goes to a helper only with zero
            // arguments, and any other call goes to constructor.
            if (take('(')) { result = sum(); require(')'); }
            else if (at < source.length() && (Character.isDigit(source.charAt(at)) || source.charAt(at) == '.')) { Matcher literal = Pattern.compile("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?[fF]?").matcher(source); literal.region(at, source.length()); if (!literal.lookingAt()) throw new IllegalArgumentException("Invalid literal"); result = new double[]{ Double.parseDouble(literal.group().replaceAll("[fF]$", "")) }; at = literal.end(); }
            else { String name = identifier(); space(); if (take('(')) { List<double[]> args = new ArrayList<>(); space(); if (!take(')')) { do { args.add(sum()); space(); } while (take(',')); require(')'); } if (functions.containsKey(name) && args.isEmpty()) result = new Expression(functions.get(name), values, functions, recursion + 1).parse(); else result = constructor(name, args); } else { result = values.get(name); if (result == null) throw new IllegalArgumentException("Unknown vertex input"); } }
            // A single swizzle may follow, mixing xyzw and rgba letters; any index past the
            // value's length fails.
            space();
            /* Optional swizzle with xyzw or rgba components. */
            if (take('.')) { String swizzle = identifier(); double[] next = new double[swizzle.length()]; if (next.length == 0 || next.length > 4 || result.length > 4) throw new IllegalArgumentException("Invalid swizzle"); for (int i = 0; i < next.length; i++) { char it = swizzle.charAt(i); int set = "xyzw".indexOf(it); if (set < 0) set = "rgba".indexOf(it); if (set < 0 || set >= result.length) throw new IllegalArgumentException("Invalid swizzle"); next[i] = result[set]; } result = next; }
            return result;
        }
        /**
         * Supports vec2, vec3, vec4 and mat4 only. One scalar fills a vector or sets mat4's
         * diagonal at indices 0, 5, 10 and 15. Otherwise components are concatenated in order and
         * must fill exactly, as in vec4(vec2, 0.0, 1.0).
         */
        private static double[] constructor(String name, List<double[]> args) {
            int size = switch (name) { case "vec2" -> 2; case "vec3" -> 3; case "vec4" -> 4; case "mat4" -> 16; default -> throw new IllegalArgumentException("Unknown vertex function"); };
            double[] result = new double[size];
            if (args.size() == 1 && args.get(0).length == 1) if (size == 16) for (int i = 0; i < 4; i++) result[i * 5] = args.get(0)[0]; else Arrays.fill(result, args.get(0)[0]);
            else { int cursor = 0; for (double[] arg : args) for (double value : arg) { if (cursor >= size) throw new IllegalArgumentException("Oversized constructor"); result[cursor++] = value; } if (cursor != size) throw new IllegalArgumentException("Incomplete constructor"); }
            return result;
        }
        private static double[] arithmetic(double[] left, double[] right, char operation) {
            // Matrices are column-major, with element (row, column) at column*4+row, so mat4 *
            // vec4 yields one column and mat4 * mat4 yields four.
            if (operation == '*' && left.length == 16 && (right.length == 4 || right.length == 16)) {
                double[] result = new double[right.length]; for (int column = 0; column < right.length / 4; column++) for (int row = 0; row < 4; row++) for (int k = 0; k < 4; k++) result[column * 4 + row] += left[k * 4 + row] * right[column * 4 + k]; return result;
            }
            // Otherwise the lengths must match or one side must be scalar, and results above four
            // components fail; division by zero gives infinity or NaN, which the corner checks
            // reject.
            int size = Math.max(left.length, right.length); if ((left.length != right.length && left.length != 1 && right.length != 1) || size > 4) throw new IllegalArgumentException("Unsupported vertex operation");
            double[] result = new double[size]; for (int i = 0; i < size; i++) { double a = left[left.length == 1 ? 0 : i], b = right[right.length == 1 ? 0 : i]; result[i] = switch (operation) { case '+' -> a + b; case '-' -> a - b; case '*' -> a * b; case '/' -> a / b; default -> throw new IllegalArgumentException("Unknown operation"); }; }
            return result;
        }
        /**
         * Identifiers start with a letter or underscore and continue with letters, digits or
         * underscores.
         */
        private String identifier() { space(); int start = at; if (at >= source.length() || (!Character.isLetter(source.charAt(at)) && source.charAt(at) != '_')) throw new IllegalArgumentException("Expected identifier"); while (at < source.length() && (Character.isLetterOrDigit(source.charAt(at)) || source.charAt(at) == '_')) at++; return source.substring(start, at); }
        private void space() { while (at < source.length() && Character.isWhitespace(source.charAt(at))) at++; }
        /**
         * take skips whitespace before testing, so callers need not.
         */
        private boolean take(char expected) { space(); if (at < source.length() && source.charAt(at) == expected) { at++; return true; } return false; }
        private void require(char expected) { if (!take(expected)) throw new IllegalArgumentException("Missing expression separator"); }
    }
    /**
     * Splits at semicolons outside braces and parentheses, so for headers stay whole, and closes a
     * statement at each '}' that returns to the top level; trailing text without ';' becomes the
     * last statement.
     */
    private static List<String> statements(String body) {
        List<String> result = new ArrayList<>(); int brace = 0, paren = 0, start = 0;
        for (int i = 0; i < body.length(); i++) { char c = body.charAt(i); if (c == '{') brace++; else if (c == '}') { brace--; if (brace == 0) { result.add(body.substring(start, i + 1)); start = i + 1; } } else if (c == '(') paren++; else if (c == ')') paren--; else if (c == ';' && brace == 0 && paren == 0) { result.add(body.substring(start, i + 1)); start = i + 1; } }
        if (!body.substring(start).isBlank()) result.add(body.substring(start)); return result;
    }
    /**
     * Net count of open braces and parentheses before end.
     */
    private static int depth(String source, int end) { int result = 0; for (int i = 0; i < end; i++) { char c = source.charAt(i); if (c == '{' || c == '(') result++; else if (c == '}' || c == ')') result--; } return result; }
    /**
     * open must index the '{'; returns the index of its matching '}', or -1 if it is unbalanced.
     */
    private static int closingBrace(String source, int open) { int depth = 0; for (int i = open; i < source.length(); i++) { char c = source.charAt(i); if (c == '{') depth++; else if (c == '}' && --depth == 0) return i; } return -1; }
    static String withoutComments(String source) {
        StringBuilder clean = new StringBuilder(source); for (int i = 0; i + 1 < source.length(); i++) {
            if (source.charAt(i) != '/') continue; int end; char next = source.charAt(i + 1);
            if (next == '/') { end = source.indexOf('\n', i + 2); if (end < 0) end = source.length(); }
            else if (next == '*') { end = source.indexOf("*/", i + 2); if (end < 0) throw new IllegalArgumentException("Unclosed native shader comment"); end += 2; }
            else continue;
            /* Blank out the comment while keeping line breaks and offsets. */
            for (int j = i; j < end; j++) if (source.charAt(j) != '\n' && source.charAt(j) != '\r') clean.setCharAt(j, ' ');
            // Resumes after the comment, since the loop increment lands on end.
            i = end - 1;
        }
        return clean.toString();
    }
    /**
     * Fragment output locations, which equal draw buffer indices.
     */
    private record LocationAlias(int first, int second) { }
    /**
     * Texture names; targets checks both sides, so their order has no meaning.
     */
    private record TextureAlias(int first, int second) { }
    /**
     * signature comes from preparedSignature and locations from samplerLocations.
     */
    private record WaterSamplers(long signature, int[] locations) { }
    /**
     * Output variable names as written in the fragment source.
     */
    record OutputAlias(String first, String second) { }
}
