/*
 * Detects one shader pack by matching exact GLSL statements in its programs, then rewrites that
 * pack's particle, water and composite shaders so this mod's particle and water rendering reuse
 * the pack's own lighting, fog, refraction and underwater atmosphere. configure must run first: it
 * extracts pieces such as the vertex receiver code, fog preamble, uniform declarations, atmosphere
 * body, output indices and wave function into instance fields, which the rewrite methods later
 * splice into templates from ShaderAssets. Every extraction is strict text matching, and any
 * mismatch leaves material false or returns the fallback or null. At render time observeWater
 * inspects live GL programs to capture the water noise texture per frame, which fogUniformSource
 * and the pre-water getters expose. All comparisons run on clean text, with comments stripped and
 * camelCase inputs mapped to underscore names, and actual maps names back on output.
 */
package com.galvevo.extragore.compatibility.shader.pack;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/** Applies visual helpers to one detected MakeUp shader tree. */
public final class MakeUpShaderAdapter implements ShaderAdapter {
    /**
     * Prefix for every identifier this adapter generates; a fragment that already contains it is
     * treated as rewritten, so particleFragment and preWaterParticleFragment return it unchanged
     * instead of wrapping it twice.
     */
    private static final String PREFIX = "extragore_makeup_";
    /**
     * DOTALL lets a block comment span lines, while a line comment stops at the line break; clean
     * replaces each comment with one space so the tokens on either side stay separate.
     */
    private static final java.util.regex.Pattern COMMENTS = java.util.regex.Pattern.compile("/\\*.*?\\*/|//[^\\r\\n]*", java.util.regex.Pattern.DOTALL);
    /**
     * Each BEGIN/END pair marks a section of the fallback particle fragment: marked extracts the
     * text between the two markers, and replaceMarked swaps the whole span, markers included.
     */
    private static final String LIGHT_BEGIN = "/* EXTRAGORE_LIGHTING_BEGIN */";
    private static final String LIGHT_END = "/* EXTRAGORE_LIGHTING_END */";
    private static final String FOG_BEGIN = "/* EXTRAGORE_FOG_BEGIN */";
    private static final String FOG_END = "/* EXTRAGORE_FOG_END */";
    private static final String WATER_BEGIN = "/* EXTRAGORE_WATER_BEGIN */";
    private static final String WATER_END = "/* EXTRAGORE_WATER_END */";
    /**
     * Set only when the particle programs and the composite atmosphere pass both match; almost
     * every feature checks it, and particleFragmentFailed clears it.
     */
    private boolean material;
    /**
     * Cleared by underwaterLayerFailed, which switches off the underwater and atmosphere layers
     * while particle material stays on.
     */
    private boolean atmosphere;
    /**
     * True when the pack spells its inputs in camelCase; actual then converts generated text back
     * to those spellings.
     */
    private boolean renamedInputs;
    /**
     * Set when some particle fragment has no lmcoord_alt input, so the vertex stage must forward
     * its own lightmap coordinate under a prefixed name.
     */
    private boolean needsLightmap;
    /**
     * Pairs of underscore and camelCase spellings. canonical rewrites the second to the first, and
     * actual does the reverse. Replacement is whole-word, so shadowWorld never matches inside
     * shadowWorldNormal and the array order does not matter.
     */
    private static final String[][] RENAMED_INPUTS = {
        {"block_color", "blockColor"}, {"candle_color", "candleColor"}, {"direct_light_color", "directLightColor"},
        {"direct_light_strength", "directLightStrength"}, {"eye_bright_smooth", "eyeBrightSmoothFloat"},
        {"final_candle_color", "finalCandleColor"}, {"final_wave", "finalWave"}, {"flat_normal", "flatNormal"},
        {"fog_density_coeff", "fogDensityCoeff"}, {"frog_adjust", "frogAdjust"}, {"light_mix", "dayNightMix"},
        {"lmcoord_alt", "lmcoordAlt"}, {"material_gloss", "materialGloss"}, {"omni_light", "omniLight"},
        {"partial_wave", "partialWave"}, {"pixel_size_x", "pixelSizeX"}, {"pixel_size_y", "pixelSizeY"},
        {"real_light", "realLight"}, {"shadow_diffuse", "shadowDiffuse"}, {"shadow_pos", "shadowPos"},
        {"shadow_world", "shadowWorld"}, {"shadow_world_normal", "shadowWorldNormal"},
        {"sub_position3_normalized", "viewPositionNormalized"}, {"sun_light_strength", "astroLightStrength"},
        {"tint_color", "tintColor"}, {"visible_sky", "visibleSky"}, {"water_absorption", "waterAbsorption"},
        {"water_normal_base", "waterNormalBase"}, {"linear_d", "linearDepth"},
        {"position2", "viewSpacePos4D"}, {"day_blend_float", "dayBlendFloat"},
        {"day_mixer", "dayMixer"}, {"night_mixer", "nightMixer"}, {"day_moment", "dayMoment"}};
    /**
     * Vertex-derived receiver code from vertex(), built from receiver_vertex.glsl with the native
     * sky, attenuation and shadow statements.
     */
    private String receiver;
    /**
     * Preamble that declares ownFog and lightmap and runs the native sky and fog-density
     * statements; fog() places it at the top of the generated fog function.
     */
    private String fogAdjustment;
    /**
     * Uniform declarations copied from the native particle vertex; missingUniforms adds those the
     * fragment lacks.
     */
    private String vertexUniforms;
    /**
     * syntax-normalized atmosphere body from the composite pass; a later composite fragment is
     * accepted only if its body normalizes to the same text.
     */
    private String atmosphereSignature;
    /**
     * Normalized refraction function of the water program. It is set to the empty string when no
     * refraction is found or a second water program appears, and that value never equals a real
     * signature.
     */
    private String refractionSignature;
    /**
     * Output indices from atmosphere(); -1 means not configured. Bloom stays -1 when the pass
     * writes only scene color and exposure.
     */
    private int bloomOutput = -1;
    private int colorOutput = -1;
    /**
     * Rewritten normal_waves function that takes the sky value as a parameter; null switches off
     * water motion sampling and the per-frame noise capture.
     */
    private String waterMotion;
    /**
     * Normalized normal_waves text of the configured water program; observeWaterSource compares
     * live programs against it.
     */
    private String waterMotionSignature;
    /**
     * Per GL program id, the noisetex uniform location, or -1 for a program that does not qualify.
     * It holds at most 128 entries, and forgetProgram removes entries.
     */
    private final java.util.Map<Integer, Integer> waterProviders = new java.util.HashMap<>();
    /**
     * Per-frame capture from live GL state: program, bound noise texture and sampler object.
     * beginFrame resets all three to 0.
     */
    private int waterProgram;
    private int waterNoise;
    private int waterSampler;

    @Override
    public String id() {
        return "makeup";
    }

    @Override
    public boolean matches(ShaderSources sources) {
        // Canonicalizing first lets camelCase spellings pass the same underscore token checks. The
        // final pattern requires deferred to write block_color.rgb with depth to output 0,
        // immediately followed by block_color to output 1.
        if (sources != null) sources = canonicalSources(sources);
        return sources.particleTokens("tint_color", "final_candle_color", "direct_light_strength", "block_color")
            && sources.fragmentTokens("gbuffers_water", "pixel_size_x", "water_absortion", "gaux1", "refraction")
            && sources.fragmentTokens("deferred", "block_color", "pixel_size_x", "eye_bright_smooth")
            && sources.fragmentPattern("deferred", "\\bgl_FragData\\s*\\[\\s*0\\s*]\\s*=\\s*vec4\\s*\\(\\s*block_color\\s*\\.\\s*rgb\\s*,\\s*(?:d|depth)\\s*\\)\\s*;\\s*gl_FragData\\s*\\[\\s*1\\s*]\\s*=\\s*block_color\\s*;");
    }

    @Override
    public WaterComposition waterComposition() {
        return WaterComposition.NATIVE_SCENE_WITH_COPIES;
    }

    @Override
    public boolean captureDeferredShadows() {
        return false;
    }

    @Override
    public void configure(ShaderSources sources) {
        // Every field is reset, so configuring again with other sources keeps nothing from the
        // previous pack; beginFrame also drops any captured water texture.
        needsLightmap = false;
        renamedInputs = false;
        atmosphere = false;
        material = false;
        refractionSignature = null;
        atmosphereSignature = null;
        vertexUniforms = null;
        fogAdjustment = null;
        receiver = null;
        colorOutput = -1;
        bloomOutput = -1;
        waterMotionSignature = null;
        waterMotion = null;
        waterProviders.clear();
        beginFrame();
        if (sources == null) return;
        // Checked on the raw sources before any renaming, so camelCase names here show the pack's
        // own spelling.
        renamedInputs = sources.particleTokens("tintColor", "directLightStrength", "blockColor");
        String composite = null;
        int waterPrograms = 0;
        boolean particle = false;
        for (ShaderSources.Program program : sources.programs()) {
            if (program.name().equals("gbuffers_water")) {
                waterPrograms++;
                // The wave function is only extracted when the water vertex shader computes
                // visible_sky in the expected form, because the rewritten function takes that sky
                // value as its host parameter.
                String motion = waterSky(program.vertex()) ? waterMotion(program.fragment()) : null;
                // A second gbuffers_water program resets the motion to null, and every later one
                // sets it again, so motion survives only when there is exactly one water program.
                waterMotion = waterPrograms == 1 ? motion : null;
                waterMotionSignature = waterMotion == null
                    ? null
                    : refractionSyntax(function(clean(program.fragment()), "normal_waves"));
                String[] refraction = refraction(program.fragment());
                // Either a missing refraction or an already-set signature produces the empty
                // string, which blocks refraction rewriting for the whole configuration.
                refractionSignature = refraction == null || refractionSignature != null
                    ? ""
                    : refractionSyntax(refraction[0]);
            }
            if (program.name().equals("composite")) {
                // A second composite program aborts with material still false.
                if (composite != null) return;
                composite = program.fragment();
            }
            // Only particle and textured programs with a non-blank fragment contribute; the others
            // skip the material checks.
            if (!program.name().matches("gbuffers_(?:particles(?:_trans)?|textured(?:_lit)?)")
                || program.fragment().isBlank()) continue;
            String[] vertex = vertex(program.vertex());
            // One unmatched particle fragment or vertex aborts configuration entirely.
            if (material(program.fragment()) == null || vertex == null) return;
            // All contributing programs must yield identical receiver and fog preamble text;
            // vertexUniforms simply keeps the last program's declarations.
            if (receiver != null && (!receiver.equals(vertex[0]) || !fogAdjustment.equals(vertex[1]))) return;
            receiver = vertex[0];
            fogAdjustment = vertex[1];
            vertexUniforms = vertex[2];
            // needsLightmap accumulates with OR, so one fragment without a lmcoord_alt input is
            // enough to need vertex forwarding for all.
            needsLightmap |= !java.util.regex.Pattern.compile("\\b(?:varying|in)\\s+vec2\\s+lmcoord_alt\\s*;")
                .matcher(clean(program.fragment())).find();
            particle = true;
        }
        // atmosphere(null) returns null through effective, so a pack without a composite program
        // leaves material false.
        String[] pass = atmosphere(composite);
        material = particle && pass != null;
        if (material) {
            atmosphere = true;
            atmosphereSignature = syntax(pass[1]);
            // pass[2] holds the bloom index and pass[3] the scene index, both produced by
            // Integer.toString, so parsing cannot fail.
            bloomOutput = Integer.parseInt(pass[2]);
            colorOutput = Integer.parseInt(pass[3]);
        }
    }

    @Override public int sceneColorExponent() { return material ? 1 : 0; }
    @Override public boolean nativeSceneInput() { return material; }
    @Override public float nativeSceneInputExponent() { return 1.0f / 2.2f; }
    /**
     * Water geometry is padded only while the wave function is active.
     */
    @Override public float waterSurfacePadding() { return material && waterMotion != null ? 1.1f : 0.0f; }
    /**
     * Nonzero only after observeWater captured a noise texture this frame. particleVertex,
     * waterSampling and the two pre-water getters all key off this value, so observeWater must run
     * before those shaders are built.
     */
    @Override public int fogUniformSource() { return material && waterMotion != null && waterNoise != 0 ? waterProgram : 0; }

    @Override public int preWaterNoiseTexture() { return fogUniformSource() != 0 ? waterNoise : 0; }
    @Override public int preWaterNoiseSampler() { return fogUniformSource() != 0 ? waterSampler : 0; }

    @Override
    public void beginFrame() {
        waterSampler = 0;
        waterNoise = 0;
        waterProgram = 0;
    }

    @Override
    public void forgetProgram(int program) {
        waterProviders.remove(program);
        if (waterProgram == program) beginFrame();
    }

    @Override
    public void preWaterScatteringFailed() {
        waterMotion = waterMotionSignature = null;
        beginFrame();
    }

    @Override public boolean nativeUnderwater() { return material && atmosphere; }
    @Override public boolean separateUnderwaterLayer() { return material && atmosphere; }
    @Override public boolean separateAtmosphereLayer() { return material && atmosphere; }
    @Override public void particleFragmentFailed() { material = false; beginFrame(); }
    @Override public void underwaterLayerFailed() { atmosphere = false; }

    @Override
    public String temporalSceneSampler(String fragment) {
        return material && atmosphere(fragment) != null ? "colortex1" : null;
    }

    @Override
    public boolean underwaterLayerConsumer(String fragment) {
        if (!material || !atmosphere) return false;
        String[] pass = atmosphere(fragment);
        return pass != null
            && atmosphereSignature.equals(syntax(pass[1]))
            && bloomOutput == Integer.parseInt(pass[2])
            && colorOutput == Integer.parseInt(pass[3]);
    }

    @Override
    public int atmosphereOutput(String fragment) {
        return underwaterLayerConsumer(fragment) ? colorOutput : -1;
    }

    @Override
    public int atmosphereBloomOutput(String fragment) {
        return underwaterLayerConsumer(fragment) ? bloomOutput : -1;
    }

    @Override
    public String particleFragment(String fragment, String fallback) {
        if (!material || fragment == null || fallback == null || fragment.contains(PREFIX)) return fallback;
        String[] nativeMaterial = material(fragment);
        String oldLight = marked(fallback, LIGHT_BEGIN, LIGHT_END);
        String oldFog = marked(fallback, FOG_BEGIN, FOG_END);
        String oldWater = marked(fallback, WATER_BEGIN, WATER_END);
        if (nativeMaterial == null || oldLight == null || oldFog == null || oldWater == null) {
            particleFragmentFailed();
            return fallback;
        }
        String source = clean(fragment);
        String main = function(source, "main");
        // Renaming the native main keeps its helper functions available while the fallback's main
        // stays the only entry point.
        source = source.replace(main, main.replaceFirst("\\bmain\\b", PREFIX + "unused_main"));
        // The native output variables become ordinary globals, so only the fallback's outputs
        // remain shader outputs.
        source = plainOutputs(source);
        String own = replaceMarked(fallback, LIGHT_BEGIN, LIGHT_END, ShaderAssets.source("compatibility/pack/makeup/material_lighting.glsl").formatted(PREFIX, PREFIX, oldLight));
        own = replaceMarked(own, FOG_BEGIN, FOG_END, ShaderAssets.source("compatibility/pack/makeup/material_fog.glsl").formatted(PREFIX, oldFog));
        // The fallback water section runs unless native scene mode is on and the camera is
        // underwater (isEyeInWater equal to 1).
        own = replaceMarked(own, WATER_BEGIN, WATER_END, "if (BloodNativeScene == 0 || isEyeInWater != 1) {\n" + oldWater + "\n}\n");
        own = own.replace("void main() {", ShaderAssets.source("compatibility/pack/makeup/material_entry.glsl").formatted(PREFIX, PREFIX, PREFIX, PREFIX, PREFIX));
        // With native scene rendering on, fallback shadow visibility is forced to 1.0, so
        // shadowing comes only from the native lighting inserted above.
        own = own.replaceAll("\\bshadowVisibility\\(shadowPosition,\\s*shadowDx,\\s*shadowDy\\)", "(BloodNativeScene != 0 ? 1.0 : shadowVisibility(shadowPosition,shadowDx,shadowDy))");
        // The fallback's #version line is removed so it does not appear mid-file after the native
        // source in the merged text.
        own = own.replaceFirst("(?m)^\\s*#version[^\\r\\n]*", "");
        String owned = ownedShadows(source);
        if (owned == null) {
            particleFragmentFailed();
            return fallback;
        } else if (owned.contains("float " + PREFIX + "shadow(")) {
            for (String declaration : ownedDeclarations()) own = own.replace(declaration, "");
        }
        // Assembly order: native source with shadow helpers, uniforms it lacks, receiver code, the
        // lighting and fog functions, then the fallback. waterSampling then expands the motion
        // marker, and actual restores the pack's spelling.
        String adapted = waterSampling(owned + missingUniforms(source, vertexUniforms) + "\n" + receiver + "\n" + lighting(nativeMaterial) + "\n" + fog(nativeMaterial) + "\n" + own);
        if (needsLightmap) {
            // lmcoord_alt is replaced by an input that particleVertex writes, declared directly
            // after the #version line so it comes before any use.
            adapted = adapted.replaceAll("\\blmcoord_alt\\b", PREFIX + "lightmap")
                .replaceFirst("(?m)^(\\s*#version[^\\r\\n]*)(\\r?\\n)", "$1$2in vec2 " + PREFIX + "lightmap;\n");
        }
        return actual(adapted);
    }

    @Override
    public String particleVertex(String source) {
        if (source == null) return null;
        if (material && needsLightmap) {
            String nativeMain = function(source, "extragore_particle_main");
            if (nativeMain == null || !java.util.regex.Pattern.compile("\\bvec2\\s+lmcoord\\s*=").matcher(nativeMain).find()) {
                throw new IllegalArgumentException("Native MakeUp lightmap unavailable");
            }
            // lastIndexOf('}') finds the closing brace of extragore_particle_main, so the lightmap
            // assignment runs as its final statement, and the output is declared just before the
            // function.
            source = source.replace(nativeMain, "out vec2 " + PREFIX + "lightmap;\n"
                + nativeMain.substring(0, nativeMain.lastIndexOf('}'))
                + "\n" + PREFIX + "lightmap=lmcoord;\n}");
        }
        // Water inputs are added only while a noise texture is captured; this mirrors the
        // waterSampling check, so the vertex and fragment stages agree on BloodWaterSky.
        if (fogUniformSource() == 0) return source;
        java.util.regex.Matcher anchorMatch = java.util.regex.Pattern.compile("\\bBloodWaterPosition\\s*=\\s*waterPosition\\s*;\\s*BloodWaterView\\s*=\\s*waterView\\s*;").matcher(source);
        if (!anchorMatch.find() || !source.contains("extragore_water_light(")
            || !java.util.regex.Pattern.compile("\\buniform\\s+mat4\\s+iris_LightmapTextureMatrix\\s*;").matcher(source).find()) throw new IllegalArgumentException("Native MakeUp water light inputs unavailable");
        String anchor = anchorMatch.group();
        // BloodWaterSky starts each invocation at 0.0, and the water template wraps the matched
        // assignment statements that serve as its anchor.
        return source.replace("void main() {", "out float BloodWaterSky;\nvoid main() {\nBloodWaterSky=0.0;\n")
            .replace(anchor, ShaderAssets.source("compatibility/pack/makeup/water_vertex.glsl").formatted(anchor));
    }

    private String waterSampling(String source) {
        // Runs only when the fallback contains the motion marker and a noise texture is captured
        // this frame; otherwise the source is returned unchanged.
        if (fogUniformSource() == 0 || !source.contains("/* EXTRAGORE_WATER_MOTION */")) return source;
        String declarations = "in float BloodWaterSky;\n";
        for (String[] value : new String[][] {{"float", "frameTimeCounter"}, {"vec3", "cameraPosition"}}) {
            // frameTimeCounter and cameraPosition are declared only when absent, because declaring
            // the same uniform twice does not compile.
            if (!java.util.regex.Pattern.compile("\\buniform\\s+" + value[0] + "\\s+" + value[1] + "\\s*;").matcher(source).find()) {
                declarations += "uniform " + value[0] + " " + value[1] + ";\n";
            }
        }
        String helper = ShaderAssets.source("compatibility/pack/makeup/water_sampling_helper.glsl");
        String sampling = ShaderAssets.source("compatibility/pack/makeup/water_sampling.glsl");
        return source.replace("void main() {", declarations + waterMotion + "\n" + helper + "\nvoid main() {")
            .replace("/* EXTRAGORE_WATER_MOTION */", sampling);
    }

    @Override
    public void observeWater(int program) {
        if (!material || waterMotion == null || program == 0 || GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != program) return;
        String fragment = null;
        if (!waterProviders.containsKey(program)) {
            // Once 128 programs are cached, new ones are ignored without being recorded, so the
            // cache stays bounded.
            if (waterProviders.size() >= 128) return;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                int count = org.lwjgl.opengl.GL20.glGetProgrami(program, org.lwjgl.opengl.GL20.GL_ATTACHED_SHADERS);
                if (count < 1 || count > 16) { waterProviders.put(program, -1); return; }
                // The buffer lives on the LWJGL stack frame and is released when the try block
                // closes.
                java.nio.IntBuffer attached = stack.mallocInt(count);
                GL20.glGetAttachedShaders(program, null, attached);
                for (int i = 0; i < count; ++i) {
                    if (GL20.glGetShaderi(attached.get(i), GL20.GL_SHADER_TYPE)
                        == GL20.GL_FRAGMENT_SHADER) {
                        if (fragment != null) { waterProviders.put(program, -1); return; }
                        fragment = GL20.glGetShaderSource(attached.get(i));
                    }
                }
            }
        }
        // For a program already cached, fragment stays null and observeWaterSource uses the stored
        // location without parsing.
        observeWaterSource(program, fragment);
    }

    private void observeWaterSource(int program, String fragment) {
        if (!material || waterMotion == null || program == 0 || GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != program) return;
        Integer location = waterProviders.get(program);
        if (location == null) {
            if (waterProviders.size() >= 128) return;
            String[] refracted = refraction(fragment);
            String normal = fragment == null ? null : function(clean(fragment), "normal_waves");
            // A program qualifies only if its normal_waves and refraction functions match the
            // configured signatures and waterUniforms finds all six uniforms; any other result
            // caches -1.
            location = normal != null && waterMotionSignature.equals(refractionSyntax(normal))
                && refracted != null && refractionSignature != null
                && refractionSignature.equals(refractionSyntax(refracted[0]))
                ? waterUniforms(program) : -1;
            waterProviders.put(program, location);
        }
        if (location < 0) return;
        // Clearing first means that a failed bounds check or a zero texture below leaves nothing
        // captured for this frame.
        beginFrame();
        // The sampler uniform holds a texture unit index; values outside the GL unit limit are
        // ignored.
        int unit = GL20.glGetUniformi(program, location);
        if (unit < 0 || unit >= GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)) return;
        // The active unit is switched only to read the unit's 2D binding, and the finally block
        // restores it whatever path returns.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            if (texture == 0) return;
            waterProgram = program;
            waterNoise = texture;
            // Sampler-object bindings exist only with GL 3.3 or ARB_sampler_objects; otherwise 0
            // means no separate sampler.
            waterSampler = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects
                ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
        } finally {
            GL13.glActiveTexture(active);
        }
    }

    /**
     * Requires each of the six uniforms to be active with size 1 and the exact type, and returns
     * the noisetex location. The pixel size names pass through actual so camelCase packs match.
     * Example: a program lacking rainStrength counts 5 of 6 and returns -1; a listed uniform with
     * the wrong type returns -1 immediately.
     */
    private int waterUniforms(int program) {
        java.util.Map<String, Integer> required = java.util.Map.of(
            "noisetex", GL20.GL_SAMPLER_2D, "frameTimeCounter", GL11.GL_FLOAT,
            "cameraPosition", GL20.GL_FLOAT_VEC3, "rainStrength", GL11.GL_FLOAT,
            actual("pixel_size_x"), GL11.GL_FLOAT, actual("pixel_size_y"), GL11.GL_FLOAT);
        int found = 0;
        int noise = -1;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            java.nio.IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
            int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
            for (int i = 0; i < count; ++i) {
                String name = GL20.glGetActiveUniform(program, i, size, type);
                Integer expected = required.get(name);
                if (expected == null) continue;
                if (size.get(0) != 1 || type.get(0) != expected) return -1;
                ++found;
                if (name.equals("noisetex")) noise = GL20.glGetUniformLocation(program, name);
            }
        }
        return found == required.size() ? noise : -1;
    }
    /**
     * Checks that the water vertex main contains the exact position, lightmap and visible_sky
     * statements, each in either its gl_ or iris_ spelling. Comparing through syntax ignores
     * whitespace and numeric formatting, so 0.95 and .95 match.
     */
    private static boolean waterSky(String vertex) {
        if (!effective(vertex)) return false;
        String main = function(clean(vertex), "main");
        if (main == null) return false;
        String body = syntax(main);
        boolean position = body.contains(syntax("vec4 position2=gl_ModelViewMatrix*gl_Vertex;fragposition=position2.xyz;vec4 position=gbufferModelViewInverse*position2;worldposition=position+vec4(cameraPosition.xyz,0.0);"))
            || body.contains(syntax("vec4 position2=iris_ModelViewMatrix*getVertexPosition();fragposition=position2.xyz;vec4 position=gbufferModelViewInverse*position2;worldposition=position+vec4(cameraPosition.xyz,0.0);"));
        return position
            && (body.contains(syntax("lmcoord=(gl_TextureMatrix[1]*gl_MultiTexCoord1).xy*1.0323886639676114;"))
                || body.contains(syntax("lmcoord=(iris_LightmapTextureMatrix*vec4(_vert_tex_light_coord,0.0,1.0)).xy*1.0323886639676114;")))
            && body.contains(syntax("vec2 illumination=lmcoord;illumination.y=max(illumination.y-0.065,0.0)*1.06951871657754;visible_sky=clamp(illumination.y,0.0,1.0);"))
            && body.contains(syntax("if(isEyeInWater==1){visible_sky=(visible_sky*0.95)+0.05;}"));
    }

    /**
     * Accepts the wave function only if main calls normal_waves(worldposition.xzy) and the
     * final_wave line uses two equal positive constants. Example: vec3(partial_wave, 2.0 -
     * (rainStrength*0.6*2.0*visible_sky)) captures 2.0 twice and passes; 2.0 paired with 3.0
     * returns null. The body must then equal the expected template filled with that constant.
     */
    private static String waterMotion(String fragment) {
        if (effective(fragment) && refraction(fragment) != null) {
            String source = clean(fragment), wave = function(source, "normal_waves"), main = function(source, "main");
            if (wave == null || main == null || !compact(main).contains("normal_waves(worldposition.xzy)")) return null;
            java.util.regex.Matcher strength = java.util.regex.Pattern.compile("vec3final_wave=vec3\\(partial_wave,([0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)-\\(rainStrength\\*0\\.6\\*([0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)\\*visible_sky\\)\\);").matcher(compact(wave));
            if (!strength.find() || Double.parseDouble(strength.group(1)) <= 0.0 || Double.parseDouble(strength.group(1)) != Double.parseDouble(strength.group(2))) return null;
            String value = strength.group(1);
            String expected = ShaderAssets.source("compatibility/pack/makeup/expected_water_motion.glsl")
                .formatted(value, value);
            // Only the text between the outer braces is compared, with texture2D normalized to
            // texture, so either GLSL spelling matches the template.
            String body = wave.substring(wave.indexOf('{') + 1, wave.lastIndexOf('}'))
                .replaceAll("\\btexture2D\\b", "texture");
            String refracted = compact(function(source, "refraction"));
            if (!syntax(body).equals(syntax(expected))
                || !syntax(refracted).contains(syntax("pos=pos+refraction.xy*(0.075/(1.0+length(fragpos)*0.4));"))) return null;
            // The returned copy gets a prefixed name and a hostSky parameter that replaces
            // visible_sky, and it samples BloodNativeNoise instead of noisetex.
            return wave.replaceFirst("\\bnormal_waves\\s*\\(\\s*vec3\\s+pos\\s*\\)", PREFIX + "normal_waves(vec3 pos,float hostSky)")
                .replaceAll("\\bvisible_sky\\b", "hostSky").replaceAll("\\bnoisetex\\b", "BloodNativeNoise")
                .replaceAll("\\btexture2D\\b", "texture");
        }
        return null;
    }

    @Override
    public String preWaterParticleFragment(String fragment) {
        if (!material || fragment == null || fragment.contains(PREFIX)) return fragment;
        String[] nativeMaterial = material(fragment);
        if (nativeMaterial == null) { particleFragmentFailed(); return fragment; }
        String source = clean(fragment), main = function(source, "main"),
            changed = main.replace(nativeMaterial[1], "if (BloodNativeFullbright == 0) {\n" + nativeMaterial[1] + "\n}");
        return actual(source.replace(main, "flat in int BloodNativeFullbright;\n" + changed));
    }

    @Override
    public String nativeWaterFragment(String fragment) {
        if (!material || refractionSignature == null || fragment == null || fragment.contains("BloodRefraction")) return null;
        String[] nativeRefraction = refraction(fragment);
        if (nativeRefraction == null || !refractionSignature.equals(refractionSyntax(nativeRefraction[0]))) return null;
        String source = clean(fragment);
        // The absorption segment is renamed to local names, so the helper copy does not touch the
        // native function's variables.
        String segment = nativeRefraction[2].replaceAll("\\bwater_absortion\\b", "ownAbsorption")
            .replaceAll("\\bearth_distance\\b", "ownDistance").replaceAll("\\bwater_distance\\b", "surfaceDistance");
        String helpers = ShaderAssets.source("compatibility/pack/makeup/water_refraction_helpers.glsl").formatted(segment);
        // A fifth element means the pack linearizes depth through its own linearizeDepth function.
        // Classic near/far expressions in the helpers are rewritten to call it; for example,
        // 2.0*near*far/(far+near-(2.0*gl_FragCoord.z-1.0)*(far-near)) becomes
        // linearizeDepth(gl_FragCoord.z).
        if (nativeRefraction.length > 4) {
            java.util.regex.Matcher depth = java.util.regex.Pattern.compile("\\b2\\.0\\s*\\*\\s*near\\s*\\*\\s*far\\s*/\\s*\\(\\s*far\\s*\\+\\s*near\\s*-\\s*\\(\\s*2\\.0\\s*\\*\\s*(bloodDepth\\s*\\.\\s*r|gl_FragCoord\\s*\\.\\s*z)\\s*-\\s*1\\.0\\s*\\)\\s*\\*\\s*\\(\\s*far\\s*-\\s*near\\s*\\)\\s*\\)").matcher(helpers);
            helpers = depth.replaceAll(value -> "linearizeDepth(" + value.group(1).replaceAll("\\s+", "") + ")");
        }
        String replacement = ShaderAssets.source("compatibility/pack/makeup/water_refraction.glsl")
            .formatted(PREFIX, nativeRefraction[1]);
        // Index 3 is the full return statement and index 1 its mix expression, which the template
        // receives.
        String changed = nativeRefraction[0].replace(nativeRefraction[3], replacement);
        return actual(source.replace(nativeRefraction[0], helpers + changed));
    }

    @Override
    public String underwaterLayerFragment(String fragment) {
        // Only a composite fragment that matches the configured atmosphere and has no BloodWater
        // names yet is converted; otherwise null.
        if (!underwaterLayerConsumer(fragment) || fragment.contains("BloodWater")) return null;
        String[] pass = atmosphere(fragment);
        String source = clean(fragment), main = function(source, "main");
        // Removing main and clearing out qualifiers keeps the native helpers and globals while the
        // template supplies its own entry point and outputs.
        source = plainOutputs(source.replace(main, ""));
        source = source.replaceAll("\\b(?:varying|in)\\s+vec2\\s+texcoord\\s*;", "vec2 texcoord;");
        // Color and bloom are multiplied by blood.a; the bloom output is written only when the
        // pass has a bloom index.
        String output = "BloodWaterOutput=vec4(block_color.rgb*blood.a,blood.a);\n";
        if (bloomOutput >= 0) output += "BloodWaterBloom=vec4(block_color.rgb*bloom_luma*blood.a,blood.a);\n";
        return actual(ShaderAssets.source("compatibility/pack/makeup/underwater_layer.glsl").formatted(
            source,
            bloomOutput >= 0 ? "layout(location=1) out vec4 BloodWaterBloom;\n" : "",
            pass[1],
            output));
    }

    /**
     * Renames native receiver variables to receiver names, then picks template arguments: real
     * shadow position and diffuse only if native shadow-map functions are called, flat_normal and
     * view direction only if gloss is used, and visibility as the mean of the colored shadow
     * channels or the scalar shadow.
     */
    private static String lighting(String[] nativeMaterial) {
        String body = nativeMaterial[1];
        for (String[] pair : new String[][] {
            {"shadow_pos", "receiverPosition"}, {"shadow_diffuse", "receiverDiffuse"},
            {"direct_light_strength", "receiverStrength"}, {"flat_normal", "receiverNormal"},
            {"sub_position3_normalized", "receiverView"}}) {
            body = body.replaceAll("\\b" + pair[0] + "\\b", pair[1]);
        }
        boolean mapped = body.contains("get_shadow(") || body.contains("get_colored_shadow(");
        boolean gloss = body.contains("material_gloss(");
        String visibility = body.contains("shadow_c") ? "dot(shadow_c,vec3(0.3333333333333333))" : "shadow";
        return ShaderAssets.source("compatibility/pack/makeup/lighting.glsl").formatted(
            PREFIX, nativeMaterial[0], mapped ? "shadow_pos" : "vec3(0.0)", mapped ? "shadow_diffuse" : "1.0",
            gloss ? "flat_normal" : "normal", gloss ? "sub_position3_normalized" : "normalize(viewPosition)",
            PREFIX, body, visibility);
    }

    private String fog(String[] nativeMaterial) {
        // Fog distance becomes length(viewPosition) and frog_adjust becomes ownFog, which the
        // fogAdjustment preamble computes inside the same function.
        String body = nativeMaterial[2].replaceAll("\\b(?:gl_FogFragCoord|iris_FogFragCoord)\\b", "length(viewPosition)")
            .replaceAll("\\bfrog_adjust\\b", "ownFog");
        // eye_bright_smooth is rebuilt from the eyeBrightnessSmooth uniform, and visible_sky is
        // declared locally so the copied sky statements can assign it.
        return "void " + PREFIX + "fog(inout vec4 block_color,vec3 viewPosition) {\nvec2 eye_bright_smooth=vec2(eyeBrightnessSmooth); float visible_sky;\n"
            + fogAdjustment + "\n" + body + "\n}\n";
    }

    /**
     * Splits the native particle main into preparation (before the pigment line), light (pigment
     * to the fog_texture declaration) and fog (declaration through the clamp). The three anchors
     * must appear in that order; the text after the clamp may only write the output, optionally
     * with an alpha-test discard.
     */
    private static String[] material(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment), main = function(source, "main");
        if (main == null) return null;
        java.util.regex.Matcher pigment = java.util.regex.Pattern.compile("\\bvec4\\s+block_color\\s*=\\s*(?:texture2D|texture)\\s*\\(\\s*tex\\s*,\\s*texcoord\\s*\\)\\s*\\*\\s*tint_color\\s*;").matcher(main);
        java.util.regex.Matcher fog = java.util.regex.Pattern.compile("\\bvec3\\s+fog_texture\\s*;").matcher(main);
        java.util.regex.Matcher clamp = java.util.regex.Pattern.compile("\\bblock_color\\s*=\\s*clamp\\s*\\(\\s*block_color\\s*,[^;]+;").matcher(main);
        if (!pigment.find() || !fog.find() || !clamp.find() || pigment.end() >= fog.start() || fog.end() >= clamp.start()) return null;
        String preparation = main.substring(main.indexOf('{') + 1, pigment.start()), light = main.substring(pigment.end(), fog.start()),
            fogBody = main.substring(fog.start(), clamp.end()), tail = compact(main.substring(clamp.end(), main.lastIndexOf('}')));
        if (!tail.matches("(?:gl_FragData\\[0]|iris_FragData0)=block_color;(?:if\\(!\\(iris_FragData0\\.a>iris_currentAlphaTest\\)\\)\\{discard;})?")
            || !compact(light).contains("block_color.rgb*=mix(real_light,vec3(1.0),nightVision*0.125);")
            || !light.contains("direct_light_strength") || !light.contains("final_candle_color") || !light.contains("omni_light")
            || !compact(fogBody).contains("if(isEyeInWater==0)") || !fogBody.contains("frog_adjust") || !fogBody.contains("gaux4")) return null;
        // Colored shadows need a get_colored_shadow definition and call. Otherwise a float shadow
        // must be assigned either by get_shadow or by the exact light_mix fallback formula.
        if (light.contains("shadow_c")) {
            if (function(source, "get_colored_shadow") == null || !light.contains("get_colored_shadow(")) return null;
        } else if (!java.util.regex.Pattern.compile("\\bfloat\\s+shadow\\s*=").matcher(light).find()
            || (function(source, "get_shadow") == null && !syntax(light).contains(syntax("float shadow=abs((light_mix*2.0)-1.0);")))) return null;
        // Gloss lighting is accepted only when its function exists and the flat normal and
        // lmcoord_alt inputs it uses are present.
        if (light.contains("material_gloss(") && (function(source, "material_gloss") == null || !light.contains("flat_normal") || !light.contains("lmcoord_alt"))) return null;
        return new String[] {preparation, light, fogBody};
    }

    /**
     * Cuts sky, optional shadow, attenuation and fog sections out of the native particle vertex
     * main and builds the receiver code. Returns receiver code, fog preamble and uniform
     * declarations, or null on any mismatch.
     */
    private static String[] vertex(String vertex) {
        if (!effective(vertex)) return null;
        String source = clean(vertex), main = function(source, "main"), projection = function(source, "get_shadow_pos");
        if (main == null) return null;
        int skyStart = main.indexOf("vec2 illumination"), skyEnd = main.indexOf("candle_color", skyStart);
        int shadowStart = main.indexOf("vec3 light_direction"), shadowEnd = main.indexOf("shadow_diffuse = clamp", shadowStart);
        int fogStart = main.indexOf("float fog_density_coeff"), fogEnd = main.indexOf("frog_adjust", fogStart);
        if (skyStart < 0 || skyEnd <= skyStart || fogStart < 0 || fogEnd <= fogStart) return null;
        // The fog section ends at the semicolon that closes the statement where frog_adjust first
        // appears.
        fogEnd = main.indexOf(';', fogEnd) + 1;
        String sky = main.substring(skyStart, skyEnd).replaceAll("\\blmcoord\\b", "lightmap");
        String fog = main.substring(fogStart, fogEnd)
            .replaceAll("\\b(?:gl_FogFragCoord|iris_FogFragCoord)\\b", "length(viewPosition)")
            .replaceAll("\\bfrog_adjust\\b", "ownFog");
        if (!compact(main).contains("direct_light_strength=mix(-sun_light_strength,sun_light_strength,light_mix);")) return null;
        // Without a light_direction section, a stub sets a zero shadow position and full diffuse.
        boolean mapped = shadowStart >= 0; String shadow = "shadow_pos=vec3(0.0);shadow_diffuse=1.0;";
        if (mapped) {
            if (projection == null || shadowEnd <= shadowStart) return null;
            shadowEnd = main.indexOf(';', shadowEnd) + 1;
            shadow = main.substring(shadowStart, shadowEnd);
            if (!compact(shadow).contains("shadow_pos=get_shadow_pos(shadow_world);")
                || !shadow.contains("shadowLightPosition") || !shadow.contains("shadow_world_normal")) return null;
        }
        // Attenuation is the text from the end of the statement holding the last omni_light before
        // the fog section up to that section. It must reference direct_light_strength and contain
        // no texture sampling, discard or return.
        int omni = main.lastIndexOf("omni_light", fogStart), attenuationStart = main.indexOf(';', omni) + 1;
        if (omni < 0 || attenuationStart <= omni || attenuationStart >= fogStart) return null;
        String attenuation = main.substring(attenuationStart, fogStart);
        if (!attenuation.contains("direct_light_strength") || attenuation.contains("texture") || attenuation.contains("discard") || attenuation.contains("return")) return null;
        String result = ShaderAssets.source("compatibility/pack/makeup/receiver_vertex.glsl").formatted(
            mapped ? projection : "", PREFIX,
            mapped ? "vec4 position=gbufferModelViewInverse*vec4(viewPosition,1.0);" : "",
            sky, attenuation, shadow);
        // The copied projection function is renamed, so it does not share the name get_shadow_pos
        // with the native definition in the same program.
        result = result.replaceAll("\\bget_shadow_pos\\b", PREFIX + "position");
        StringBuilder uniforms = new StringBuilder();
        for (String name : new String[] {"shadowModelView", "shadowProjection", "shadowLightPosition",
            "gbufferModelViewInverse", "sunPosition", "light_mix", "far", "eyeBrightnessSmooth"}) {
            java.util.regex.Matcher declaration = java.util.regex.Pattern.compile("\\buniform\\s+\\w+\\s+" + name + "\\s*;").matcher(source);
            if (!declaration.find()) {
                // Shadow-map uniforms and gbufferModelViewInverse are optional only when no shadow
                // section was found; any other missing uniform rejects the vertex.
                if (!mapped && (name.startsWith("shadow") || name.equals("gbufferModelViewInverse"))) continue;
                return null;
            }
            uniforms.append(declaration.group()).append('\n');
        }
        // A fog section calling day_blend_float needs that function and its three uniforms; a
        // renamed copy goes ahead of the receiver code.
        if (fog.contains("day_blend_float(")) {
            String blend = function(source, "day_blend_float");
            if (blend == null) return null;
            for (String name : new String[] {"day_mixer", "night_mixer", "day_moment"}) {
                java.util.regex.Matcher declaration = java.util.regex.Pattern.compile("\\buniform\\s+float\\s+" + name + "\\s*;").matcher(source);
                if (!declaration.find()) return null;
                uniforms.append(declaration.group()).append('\n');
            }
            result = blend.replaceAll("\\bday_blend_float\\b", PREFIX + "day_blend") + "\n" + result;
            fog = fog.replaceAll("\\bday_blend_float\\b", PREFIX + "day_blend");
        }
        return new String[] {result, "float ownFog; vec2 lightmap=lmcoord_alt;\n" + sky + "\n" + fog, uniforms.toString()};
    }

    /**
     * Matches a composite main that starts by reading colortex1 and depthtex0 at LOD 0, followed
     * by a body up to the first output write. Output forms give scene/bloom of 0/1, 1/0 or 0/-1;
     * the body must linearize depth with ld and may not sample colortex1 again. Returns main,
     * body, bloom and scene.
     */
    private static String[] atmosphere(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment), main = function(source, "main");
        if (main == null || function(source, "ld") == null) return null;
        java.util.regex.Matcher start = java.util.regex.Pattern.compile(
            "\\bvec4\\s+block_color\\s*=\\s*(?:texture2DLod|textureLod)\\s*\\(\\s*colortex1\\s*,\\s*texcoord\\s*,\\s*0(?:\\.0)?[fF]?\\s*\\)\\s*;\\s*"
                + "float\\s+d\\s*=\\s*(?:texture2DLod|textureLod)\\s*\\(\\s*depthtex0\\s*,\\s*texcoord\\s*,\\s*0(?:\\.0)?[fF]?\\s*\\)\\s*\\.r\\s*;").matcher(main);
        if (!start.find()) return null;
        java.util.regex.Matcher firstOutput = java.util.regex.Pattern.compile("(?:gl_FragData\\s*\\[\\s*[012]\\s*]|iris_FragData[012])\\s*=").matcher(main);
        if (!firstOutput.find() || firstOutput.start() <= start.end()) return null;
        String body = main.substring(start.end(), firstOutput.start()), tail = compact(main.substring(firstOutput.start(), main.lastIndexOf('}'))),
            normalized = tail.replaceAll("iris_FragData([012])", "gl_FragData[$1]");
        int scene = -1, bloom = -1;
        if (normalized.equals("gl_FragData[0]=block_color;gl_FragData[1]=block_color*bloom_luma;gl_FragData[2]=vec4(exposure,0.0,0.0,0.0);")) { scene = 0; bloom = 1; }
        else if (normalized.equals("gl_FragData[0]=block_color*bloom_luma;gl_FragData[1]=block_color;gl_FragData[2]=vec4(exposure,0.0,0.0,0.0);")) { scene = 1; bloom = 0; }
        else if (normalized.equals("gl_FragData[0]=block_color;gl_FragData[1]=vec4(exposure,0.0,0.0,0.0);")) { scene = 0; }
        if (scene < 0 || !compact(body).contains("floatlinear_d=ld(d);") || !body.contains("water_absorption")
            || !body.contains("direct_light_color") || !body.contains("eye_bright_smooth")
            || !java.util.regex.Pattern.compile("\\bblock_color\\s*=\\s*clamp\\s*\\(").matcher(body).find()
            || !java.util.regex.Pattern.compile("\\b(?:varying|in)\\s+vec2\\s+texcoord\\s*;").matcher(source).find()
            || java.util.regex.Pattern.compile("(?:texture\\w*|texelFetch)\\s*\\(\\s*colortex1\\b").matcher(body).find()) return null;
        return new String[] {main, body, Integer.toString(bloom), Integer.toString(scene)};
    }

    /**
     * Validates the refraction function for either the classic near/far depth form or the
     * projected linearizeDepth form. It returns the function, mix expression, absorption segment
     * and return statement, plus linearizeDepth for the projected form.
     */
    private static String[] refraction(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment), refraction = function(source, "refraction"), main = function(source, "main");
        if (refraction == null || main == null || function(source, "water_shader") == null) return null;
        String tight = compact(refraction), depth = function(source, "linearizeDepth");
        boolean projectedDepth = depth != null && syntax(depth).equals(syntax("float linearizeDepth(float depth) { return gbufferProjection[3][2] / (gbufferProjection[2][2] + 2.0 * depth - 1.0); }"))
            && tight.contains("water_distance=linearizeDepth(gl_FragCoord.z);")
            && tight.contains("earth_distance=linearizeDepth(earth_depth);");
        boolean classicDepth = syntax(tight).contains(syntax("water_distance=2.0*near*far/(far+near-(2.0*gl_FragCoord.z-1.0)*(far-near));"))
            && syntax(tight).contains(syntax("earth_distance=2.0*near*far/(far+near-(2.0*earth_distance-1.0)*(far-near));"));
        if (!tight.startsWith("vec3refraction(vec3fragpos,vec3color,vec3refraction){") || !tight.contains("vec2pos=gl_FragCoord.xy*vec2(pixel_size_x,pixel_size_y);")
            || !tight.contains("if(isEyeInWater==0)") || refraction.contains("dhDepth") || !(classicDepth || projectedDepth)) return null;
        java.util.regex.Matcher earth = java.util.regex.Pattern.compile("float\\s+" + (projectedDepth ? "earth_depth" : "earth_distance")
            + "\\s*=\\s*(?:texture2D|texture)\\s*\\(\\s*depthtex1\\s*,\\s*pos\\.xy\\s*\\)\\.r\\s*;").matcher(refraction),
            returned = java.util.regex.Pattern.compile("\\breturn\\s+(mix\\s*\\(\\s*(?:texture2D|texture)\\s*\\(\\s*gaux1\\s*,\\s*pos\\.xy\\s*\\)\\.rgb\\s*,\\s*color\\s*,\\s*water_absortion\\s*\\))\\s*;").matcher(refraction),
            absorption = java.util.regex.Pattern.compile("water_absortion\\s*=\\s*earth_distance\\s*-\\s*water_distance\\s*;\\s*water_absortion\\s*\\*=\\s*water_absortion\\s*;\\s*water_absortion\\s*=\\s*[^;{}]+;").matcher(refraction);
        if (!earth.find() || !returned.find() || !absorption.find()) return null;
        String result = returned.group(1), returnStatement = returned.group(), segment = absorption.group();
        // A second match of any of the three patterns rejects the function, so each replacement
        // later touches exactly one spot.
        if (returned.find() || earth.find() || absorption.find()) return null;
        java.util.regex.Matcher coefficient = java.util.regex.Pattern.compile("water_absortion=\\(1\\.0/-\\(\\(water_absortion\\*((?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+))\\)\\+1\\.125\\)\\)\\+1\\.0;").matcher(compact(segment));
        if (!coefficient.find() || Double.parseDouble(coefficient.group(1)) < 0.0) return null;
        // In compacted main, the native refraction call must come before the water_shader
        // reflection call.
        int nativeCall = compact(main).indexOf("block_color=vec4(refraction(fragposition,block_color.rgb,water_normal_base),1.0);");
        int reflectionCall = compact(main).indexOf("block_color.rgb=water_shader(");
        if (nativeCall < 0 || reflectionCall <= nativeCall) return null;
        return projectedDepth
            ? new String[] {refraction, result, segment, returnStatement, depth}
            : new String[] {refraction, result, segment, returnStatement};
    }

    private static String refractionSyntax(String source) {
        // texture2D and texture are treated as one token, so old and new GLSL spellings give the
        // same signature.
        return syntax(source.replaceAll("\\btexture2D\\b", "texture"));
    }

    /**
     * Rewrites each shadow2D or texture call on shadowtex0/1 into the prefixed shadow helper,
     * scanning parentheses to find the call's end. Example: shadow2D(shadowtex1, c) becomes
     * vec4(extragore_makeup_shadow(shadowtex1, c)), keeping a vec4 result. Unbalanced parentheses
     * return null.
     */
    private static String ownedShadows(String source) {
        StringBuilder changed = new StringBuilder();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(shadow2D|texture)\\s*\\(\\s*(shadowtex[01])\\s*,").matcher(source);
        int previous = 0, count = 0;
        while (matcher.find()) {
            int begin = matcher.end(), end = begin, depth = 1;
            for (; end < source.length() && depth > 0; ++end) {
                char c = source.charAt(end);
                if (c == '(') ++depth;
                else if (c == ')') --depth;
            }
            if (depth != 0) return null;
            String coordinate = source.substring(begin, end - 1);
            changed.append(source, previous, matcher.start());
            if (matcher.group(1).equals("shadow2D")) changed.append("vec4(");
            changed.append(PREFIX).append("shadow(").append(matcher.group(2)).append(',').append(coordinate).append(')');
            if (matcher.group(1).equals("shadow2D")) changed.append(')');
            previous = end;
            ++count;
        }
        // With no shadow-map calls, the source is kept only if it defines no shadow functions and
        // computes a float shadow itself.
        if (count == 0) return function(source, "get_shadow") == null && function(source, "get_colored_shadow") == null
            && source.contains("float shadow") ? source : null;
        changed.append(source.substring(previous));
        String first = function(changed.toString(), "get_shadow"), colored = function(changed.toString(), "get_colored_shadow");
        // The helper goes before whichever of get_shadow and get_colored_shadow comes first, so it
        // is defined before either uses it.
        if (colored != null && (first == null || changed.indexOf(colored) < changed.indexOf(first))) first = colored;
        if (first == null) return null;
        int insert = changed.indexOf(first);
        String helper = ShaderAssets.source("compatibility/pack/makeup/owned_shadows.glsl").formatted(String.join("\n", ownedDeclarations()));
        return changed.substring(0, insert) + helper + changed.substring(insert);
    }

    /**
     * The same four declarations are inserted with the helper and stripped from the fallback in
     * particleFragment, so each appears once.
     */
    private static String[] ownedDeclarations() {
        return new String[] {"uniform sampler2D BloodShadowOwners;",
            "uniform int BloodShadowEnabled;", "uniform int BloodOwnersEnabled;", "flat in float BloodShadowOwner;"};
    }

    /**
     * Returns only those declarations whose names the source does not declare as uniforms, one per
     * line, or an empty string.
     */
    private static String missingUniforms(String source, String declarations) {
        StringBuilder result = new StringBuilder();
        java.util.regex.Matcher declaration = java.util.regex.Pattern.compile("uniform\\s+\\w+\\s+(\\w+)\\s*;").matcher(declarations);
        while (declaration.find()) {
            if (!java.util.regex.Pattern.compile("\\buniform\\s+\\w+\\s+" + declaration.group(1) + "\\s*;").matcher(source).find()) {
                result.append(declaration.group()).append('\n');
            }
        }
        return result.toString();
    }

    private static String plainOutputs(String source) {
        // Drops an optional layout qualifier and the out keyword, including on arrays;
        // layout(location=0) out vec4 color; becomes vec4 color;.
        return source.replaceAll("(?m)(?:layout\\s*\\([^;{}]*\\)\\s*)?\\bout\\s+(vec[234]|float|int)\\s+([A-Za-z_]\\w*(?:\\s*\\[[^;]+])?)\\s*;", "$1 $2;");
    }

    private static boolean effective(String source) {
        // Rejects null, text over 1,048,576 characters, and sources using conditionals, include or
        // define, because plain text matching cannot evaluate preprocessor branches.
        return source != null && source.length() <= 1_048_576
            && !java.util.regex.Pattern.compile("(?m)^\\s*#(?:if|else|elif|endif|include|define)\\b").matcher(source).find();
    }

    private static ShaderSources canonicalSources(ShaderSources sources) {
        return new ShaderSources(sources.displayName(), sources.programs().stream()
            .map(p -> new ShaderSources.Program(p.name(), canonical(p.vertex()), canonical(p.fragment()))).toList());
    }

    private static String canonical(String source) {
        if (source == null) return null;
        // shadowValue becomes shadow_c when declared as vec3 and shadow otherwise; a float
        // shadow_c is also folded into shadow, so colored means vec3 shadow_c only.
        boolean colored = java.util.regex.Pattern.compile("\\bvec3\\s+shadowValue\\b").matcher(source).find();
        source = source.replaceAll("\\bshadowValue\\b", colored ? "shadow_c" : "shadow");
        if (java.util.regex.Pattern.compile("\\bfloat\\s+shadow_c\\b").matcher(source).find()) {
            source = source.replaceAll("\\bshadow_c\\b", "shadow");
        }
        // camelCase inputs are mapped to underscore names; for example, eyeBrightSmoothFloat
        // becomes eye_bright_smooth.
        for (String[] pair : RENAMED_INPUTS) {
            source = source.replaceAll("\\b" + pair[1] + "\\b", pair[0]);
        }
        return source;
    }

    private String actual(String source) {
        // With underscore-named packs the text is returned as is; otherwise every underscore name
        // in the table is converted back to camelCase.
        if (source == null || !renamedInputs) return source;
        for (String[] pair : RENAMED_INPUTS) {
            source = source.replaceAll("\\b" + pair[0] + "\\b", pair[1]);
        }
        return source;
    }

    private static String clean(String source) {
        return canonical(COMMENTS.matcher(source).replaceAll(" "));
    }

    private static String compact(String source) {
        // Strips the f suffix from float literals, then removes all whitespace: 0.5f * x becomes
        // 0.5*x.
        return source.replaceAll("\\b((?:\\d+\\.\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?|\\d+[eE][+-]?\\d+)[fF]\\b", "$1").replaceAll("\\s+", "");
    }

    private static String syntax(String source) {
        // Lookarounds skip digits inside identifiers such as colortex1. Each remaining number is
        // passed through Double.toString, so 1, 1.0 and 1.00 all become 1.0, and .5 becomes 0.5.
        java.util.regex.Matcher numbers = java.util.regex.Pattern.compile(
            "(?<![A-Za-z_0-9.])(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?(?![A-Za-z_0-9.])").matcher(compact(source));
        StringBuilder result = new StringBuilder();
        while (numbers.find()) {
            numbers.appendReplacement(result, Double.toString(Double.parseDouble(numbers.group())));
        }
        return numbers.appendTail(result).toString();
    }

    private static String function(String source, String name) {
        // Matches a definition returning void, float or vec2 to vec4 whose parameter list has no
        // nested parentheses, then counts braces to its matching close. It returns null when the
        // name is absent, the braces are unbalanced, or a second definition (an overload) exists.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(?:void|float|vec[234])\\s+" + java.util.regex.Pattern.quote(name) + "\\s*\\([^()]*\\)\\s*\\{").matcher(source);
        if (!matcher.find()) return null;
        int start = matcher.start(), end = matcher.end(), depth = 1;
        for (; end < source.length() && depth != 0; ++end) {
            if (source.charAt(end) == '{') ++depth;
            else if (source.charAt(end) == '}') --depth;
        }
        return depth != 0 || matcher.find() ? null : source.substring(start, end);
    }

    private static String marked(String source, String begin, String end) {
        int start = source.indexOf(begin), finish = source.indexOf(end);
        // Uses the first occurrence of each marker and returns the text strictly between them, or
        // null if either is missing or the end comes before the begin.
        return start < 0 || finish <= start ? null : source.substring(start + begin.length(), finish);
    }

    private static String replaceMarked(String source, String begin, String end, String replacement) {
        // Assumes both markers are present; particleFragment checks this through marked before
        // calling.
        return source.substring(0, source.indexOf(begin)) + replacement + source.substring(source.indexOf(end) + end.length());
    }
}
