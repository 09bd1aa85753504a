/*
 * Detects one shader pack from its GLSL sources and adapts the mod's own particle and underwater
 * shaders so they reuse that pack's lighting, water absorption, water motion and shadow-receiver
 * code. configure walks the pack's programs with regex helpers that extract exact code pieces; any
 * missing, duplicated or preprocessor-guarded piece makes a helper return null, which turns the
 * matching feature off, and the material flag gates nearly all of them. At draw time
 * observeComposite and observeWater read GL state to learn which textures and sampler objects the
 * pack's programs have bound, caching per-program uniform locations in maps of at most 128
 * entries, while beginFrame clears the per-frame handles. The fragment builders splice the
 * extracted code, renamed with PREFIX, into GLSL templates loaded through ShaderAssets. The
 * *Failed callbacks and forgetProgram drop features or stale handles when a build fails or a
 * program is deleted.
 */
package com.galvevo.extragore.compatibility.shader.pack;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Holds two kinds of mutable state: results derived from source text by configure, and GL object
 * names found by the observe methods. Every GL handle field uses 0 for "nothing found", and every
 * cache map stores -1 for a program that was checked and did not qualify.
 */
public final class Chocapic13ShaderAdapter implements ShaderAdapter {
    /**
     * Namespaces every identifier injected into GLSL so it cannot clash with the pack's own names;
     * particleFragment also treats this prefix inside a native fragment as proof that the fragment
     * was already rewritten, and refuses it.
     */
    private static final String PREFIX = "extragore_chocapic_";
    /**
     * Matches an unsigned GLSL float or int literal such as 3, 3., .5, 1.5e-3 or 2.0f, with the
     * sign left to the surrounding pattern; it uses only non-capturing groups so that splicing it
     * into larger patterns never shifts their group numbers.
     */
    private static final String NUMBER = "(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?[fF]?";
    private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\\r\\n]*", Pattern.DOTALL);
    /**
     * Master switch: true only after configure recognizes the particle programs and the composite6
     * transparency blend; particleFragmentFailed and failed checks in the fragment builders clear
     * it again.
     */
    private boolean material;
    /**
     * Set only when material holds and some program provides both a water mask and a fog depth
     * sampler; it gates the depthPasses cache and the native depth and mask textures.
     */
    private boolean depthPolicy;
    private boolean underwaterLayer;
    /**
     * The declaration block running from dirtAmount to totEpsilon, copied verbatim from the last
     * program that has a water mask, and emitted into particle shaders for water-entry
     * attenuation.
     */
    private String waterCoefficients;
    /**
     * The same coefficient block taken from the underwater program; underwaterLayerConsumer and
     * underwaterLayerFragment compare candidate fragments against it numerically.
     */
    private String waterCoefficientsForLayer;
    /**
     * The text between "clamp(color," and ")" in composite6's transparency output write, for
     * example "0.0, 1.0"; it is reused as the clamp bounds for the underwater layer.
     */
    private String waterClamp;
    /**
     * Five strings from scattering(): helper functions, light setup, receiver body, the
     * lookup-table sampler name and the sun colour lookup expression; earlyScattering reads them
     * by index.
     */
    private String[] waterScattering;
    /**
     * Built by legacyReceiver or variantReceiver: receiver code, lookup-table sampler name, sun
     * lookup, shadow sampler name and, only when ray-traced contact shadows were found, a fifth
     * entry naming the pack's depth sampler; everywhere below, length > 4 means the contact-shadow
     * variant.
     */
    private String[] receiver;
    private int receiverDepthProgram;
    private int receiverDepthTexture;
    private int receiverDepthSampler;
    /**
     * Result of contactUniforms for the current pre-water program; it is refreshed each time
     * observeComposite accepts a provider and reset by beginFrame.
     */
    private boolean receiverUniformsReady;
    /**
     * Program id to the location of its contact-depth sampler, or -1, so each program's source is
     * parsed at most once.
     */
    private final Map<Integer, Integer> receiverDepthProviders = new HashMap<>();
    /**
     * The exposure texel fetch expression taken from composite15's vertex shader; null disables
     * the exposure divisor emitted by fullbrightHelper.
     */
    private String fullbrightExposure;
    /**
     * Renamed heightmap and parallax helper functions copied from gbuffers_water, prefixed by
     * their uniform declarations; null disables water motion sampling.
     */
    private String waterMotion;
    /**
     * True when the copied helpers come from the textured variant, detected by the BloodNativeWave
     * sampler that textureWaterMotion declares.
     */
    private boolean textureWaterMotion;
    private int waveProgram;
    private int waveTexture;
    private int waveSampler;
    private int motionNoiseTexture;
    private int motionNoiseSampler;
    /**
     * Program id to {noisetex location, gaux3 location}; -1 entries mark a missing sampler, and
     * {-1, -1} marks a program whose shaders could not be read.
     */
    private final Map<Integer, int[]> waveProviders = new HashMap<>();
    /**
     * Indexed by a bit mask built in nativeSamplerNames: bit 1 adds the water noise sampler, bit 2
     * the wave texture, bit 4 the contact depth sampler, so index 7 lists all three.
     */
    private static final String[][] PACK_SAMPLERS = {
            {},
            {"BloodChocapicWaterNoise"},
            {"BloodNativeWave"},
            {"BloodChocapicWaterNoise", "BloodNativeWave"},
            {"BloodNativeContactDepth"},
            {"BloodChocapicWaterNoise", "BloodNativeContactDepth"},
            {"BloodNativeWave", "BloodNativeContactDepth"},
            {"BloodChocapicWaterNoise", "BloodNativeWave", "BloodNativeContactDepth"}
    };
    /**
     * Program id to the location of the blue-noise sampler used by an atmosphere composite pass,
     * or -1 when the pass does not qualify.
     */
    private final Map<Integer, Integer> waterProviders = new HashMap<>();
    private int preWaterProgram;
    private int preWaterNoise;
    private int preWaterSampler;
    /**
     * Program id to {water mask location, fog depth location, raw float bits of the mask
     * threshold}; the third slot lets one int array carry the float.
     */
    private final Map<Integer, int[]> depthPasses = new HashMap<>();
    private int waterProgram;
    private int waterTexture;
    private int depthProgram;
    private int depthTexture;
    /**
     * 1.0 is the value restored by beginFrame and returned by nativeWaterMaskThreshold until a
     * mask pass is observed in the frame.
     */
    private float waterThreshold = 1.0F;

    @Override
    public String id() {
        return "chocapic13";
    }

    @Override
    public boolean matches(ShaderSources sources) {
        // All four checks must pass; the final pattern accepts "1", "1." or "1.00" before "-
        // transparencies.a" and "10" or "10.0" as the scale, with any spacing.
        return sources.vertexTokens("gbuffers_water", "toClipSpace3", "normalMat")
                && sources.particleTokens("avgBlockLum", "diffuseLight", "shadow2D_bicubic")
                && sources.fragmentTokens("composite6", "transparencies", "dirtAmount", "waterEpsilon")
                && sources.fragmentPattern("composite6", "color\\s*=\\s*color\\s*\\*\\s*\\(\\s*1(?:\\.0*)?\\s*-\\s*transparencies\\.a\\s*\\)\\s*\\+\\s*transparencies\\.rgb\\s*\\*\\s*10(?:\\.0*)?\\s*;");
    }

    @Override
    public WaterComposition waterComposition() {
        return WaterComposition.NATIVE_TRANSPARENCY;
    }

    @Override
    public boolean captureDeferredShadows() {
        return false;
    }

    @Override
    public void configure(ShaderSources sources) {
        // Every derived field is reset before scanning, so an early return below leaves each
        // feature at its disabled value rather than at the previous configuration's.
        material = false;
        depthPolicy = false;
        underwaterLayer = false;
        waterClamp = null;
        waterCoefficientsForLayer = null;
        waterCoefficients = null;
        waterScattering = null;
        receiver = null;
        receiverDepthProviders.clear();
        fullbrightExposure = null;
        waterMotion = null;
        textureWaterMotion = false;
        waveProviders.clear();
        waterProviders.clear();
        depthPasses.clear();
        // Also clears the GL handles found in earlier frames, because they belonged to programs of
        // the previous configuration.
        beginFrame();
        // With no sources, everything stays disabled.
        if (sources == null) return;
        String composite = null;
        boolean particle = false;
        boolean waterMask = false;
        boolean fogDepth = false;
        String underwater = null;
        String entryCoefficients = null;
        ShaderSources.Program entryProgram = null;
        ShaderSources.Program blockerProgram = null;
        // These counters make a duplicate program name disable its feature: the first match stores
        // an extraction, and any later one overwrites it with null.
        int exposurePrograms = 0;
        int waterPrograms = 0;
        for (ShaderSources.Program program : sources.programs()) {
            if (program.name().equals("gbuffers_water"))
                waterMotion = ++waterPrograms == 1 ? waterMotion(program.fragment()) : null;
            if (program.name().equals("composite15"))
                fullbrightExposure = ++exposurePrograms == 1 ? exposureLookup(program) : null;
            // When several programs share the name "composite", the last one seen becomes the
            // blocker-search source for receiver().
            if (program.name().equals("composite")) blockerProgram = program;
            // Accumulated over all programs, so the mask and the fog depth may come from different
            // programs.
            waterMask |= waterMask(program.fragment()) != null;
            fogDepth |= fogDepthSampler(program.fragment()) != null;
            // The last program with a water mask becomes the entry program; its coefficients may
            // be null, which later leaves waterCoefficients null.
            if (waterMask(program.fragment()) != null) {
                entryCoefficients = coefficients(program.fragment());
                entryProgram = program;
            }
            // A second program with an underwater body ends configure here; material and every
            // value derived after the loop keep their reset state, and only waterMotion and
            // fullbrightExposure may already be set.
            if (underwaterBody(program.fragment()) != null) {
                if (underwater != null) return;
                underwater = program.fragment();
            }
            // A duplicate composite6 ends configure the same way.
            if (program.name().equals("composite6")) {
                if (composite != null) return;
                composite = program.fragment();
            }
            // Covers gbuffers_particles, gbuffers_particles_trans, gbuffers_textured and
            // gbuffers_textured_lit; blank fragments are skipped, but any non-blank one that
            // lighting() cannot parse ends configure.
            if (program.name().matches("gbuffers_(?:particles(?:_trans)?|textured(?:_lit)?)")
                    && !program.fragment().isBlank()) {
                particle = true;
                if (lighting(program.fragment()) == null) return;
            }
        }
        // A missing composite6 leaves composite null, and transparencySampler(null) fails its
        // effective() check, so material stays false.
        material = particle && transparencySampler(composite) != null;
        depthPolicy = material && waterMask && fogDepth;
        waterCoefficients = material ? entryCoefficients : null;
        waterClamp = material ? colorClamp(composite) : null;
        // When no program has an else-branch underwater body, composite6 itself may carry the
        // eye-in-water branch and serves as the underwater source.
        if (underwater == null && directUnderwaterBody(composite) != null) underwater = composite;
        // The layer also needs a colour clamp and coefficients equal to composite6's after numeric
        // normalization, so "0.5" and ".5f" count as the same value.
        underwaterLayer = material && underwater != null && waterClamp != null
                && sameCoefficients(coefficients(underwater), coefficients(composite));
        if (underwaterLayer) waterCoefficientsForLayer = coefficients(underwater);
        // Scattering and receiver extraction both read the entry program; receiver() also uses the
        // last "composite" program as the blocker search.
        waterScattering = material && entryProgram != null ? scattering(entryProgram) : null;
        receiver = material && entryProgram != null ? receiver(blockerProgram, entryProgram) : null;
        // Works because textureWaterMotion is the only shown source of a helper string containing
        // BloodNativeWave.
        textureWaterMotion = waterMotion != null && waterMotion.contains("BloodNativeWave");
    }

    @Override
    public int sceneColorExponent() {
        // Switches together with sceneColorScale: 1 and 0.1 when material is on, 0 and 1.0 when it
        // is off.
        return material ? 1 : 0;
    }

    @Override
    public float sceneColorScale() {
        return material ? 0.1F : 1.0F;
    }

    @Override
    public boolean nativeTransparency() {
        return material;
    }

    @Override
    public boolean nativeUnderwater() {
        return material;
    }

    @Override
    public float waterSurfacePadding() {
        // Nested ternary: with material on and water motion present, the textured variant gives
        // 2.01 and the noise-only variant 1.1; otherwise 0. These equal the vec2(1.1) to
        // vec2(2.01) swap made in waterSampling.
        return material && waterMotion != null ? textureWaterMotion ? 2.01F : 1.1F : 0.0F;
    }

    @Override
    public int fogUniformSource() {
        // Both helpers return preWaterProgram when non-zero, so the result is either that program
        // or 0; the order only decides whose conditions must hold, with the receiver's checked
        // first.
        return receiverUniformSource() != 0
                ? receiverUniformSource()
                : waterMotion != null ? preWaterUniformSource() : 0;
    }

    @Override
    public boolean nativeSurfaceLightingReady() {
        // Surface lighting needs the same readiness as the receiver uniform source: extracted
        // receiver code and a noise texture observed this frame.
        return receiverUniformSource() != 0;
    }

    /**
     * A four-entry receiver is ready as soon as the noise texture is found; the five-entry contact
     * variant additionally needs validated contact uniforms and a bound contact depth texture.
     */
    private int receiverUniformSource() {
        return material
                && receiver != null
                && preWaterNoise != 0
                && (receiver.length < 5 || receiverUniformsReady && receiverDepthTexture != 0)
                ? preWaterProgram
                : 0;
    }

    @Override
    public int preWaterUniformSource() {
        // Requires some consumer of the pre-water program (scattering or motion) and a noise
        // texture observed this frame.
        return material && (waterScattering != null || waterMotion != null) && preWaterNoise != 0
                ? preWaterProgram
                : 0;
    }

    @Override
    public int preWaterNoiseTexture() {
        // The noise texture is exposed if either the scattering path or the receiver path is
        // active, and hidden only when both are off.
        return preWaterUniformSource() == 0 && receiverUniformSource() == 0 ? 0 : preWaterNoise;
    }

    @Override
    public int preWaterNoiseSampler() {
        return preWaterUniformSource() == 0 && receiverUniformSource() == 0 ? 0 : preWaterSampler;
    }

    @Override
    public void preWaterScatteringFailed() {
        // Drops scattering and motion for the rest of this configuration; the pre-water binding is
        // cleared only when no receiver still depends on it.
        waterScattering = null;
        waterMotion = null;
        if (receiver == null) {
            preWaterSampler = 0;
            preWaterNoise = 0;
            preWaterProgram = 0;
        }
    }

    @Override
    public boolean separateUnderwaterLayer() {
        return material && underwaterLayer;
    }

    @Override
    public void underwaterLayerFailed() {
        underwaterLayer = false;
    }

    @Override
    public boolean underwaterLayerConsumer(String fragment) {
        // A fragment consumes the layer only if it has the recognized transparency blend, a colour
        // clamp numerically equal to composite6's, and the same water coefficients as the
        // underwater program.
        return separateUnderwaterLayer()
                && transparencySampler(fragment) != null
                && colorClamp(fragment) != null
                && numericSyntax(waterClamp).equals(numericSyntax(colorClamp(fragment)))
                && sameCoefficients(coefficients(fragment), waterCoefficientsForLayer);
    }

    @Override
    public int atmosphereOutput(String fragment) {
        // Returns the output slot (0 or 1) of the consuming fragment's clamped colour write, or -1
        // when the fragment does not consume the layer.
        return underwaterLayerConsumer(fragment) ? transparencyOutput(clean(fragment)) : -1;
    }

    @Override
    public String underwaterLayerFragment(String fragment) {
        // Null tells the caller that no underwater layer shader can be built from this fragment.
        if (!separateUnderwaterLayer()
                || !sameCoefficients(coefficients(fragment), waterCoefficientsForLayer)) return null;
        String water = underwaterBody(fragment);
        // Fragments already containing BloodWater are rejected.
        if (fragment.contains("BloodWater")) return null;
        // Without an else-branch body, the direct isEyeInWater == 1 form is tried instead.
        if (water == null) return directUnderwaterFragment(fragment);
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        // Regex for this fragment's slot-0 output, used to find the volume result write inside the
        // water branch.
        String volumeOutput = output(source, 0);
        // Removes main from the rest of the source and turns each "out" declaration, with any
        // layout qualifier, into a plain global, so writes to those names still compile outside an
        // output role.
        source = source.replace(main, "")
                .replaceAll("(?m)(?:layout\\s*\\([^;{}]*\\)\\s*)?\\bout\\s+(vec[234]|float|int)\\s+([A-Za-z_]\\w*(?:\\s*\\[[^;]+])?)\\s*;", "$1 $2;");
        // Texture coordinates are recomputed from gl_FragCoord and texelSize, and the scene depth
        // read is replaced by bloodDepth.r.
        water = water.replaceFirst("\\bvec2\\s+tc\\s*=[^;]+;", "vec2 tc = gl_FragCoord.xy * texelSize;")
                .replaceFirst("\\bfloat\\s+z\\s*=\\s*texture(?:2D)?\\s*\\([^;]+;", "float z = bloodDepth.r;");
        // Looks for "<output> = clamp(vec4(vl, 1.0), ...);" and captures the clamp expression;
        // without it there is nothing to filter, so the method gives up.
        Matcher output = Pattern.compile(volumeOutput + "\\s*=\\s*(clamp\\s*\\(\\s*vec4\\s*\\(\\s*vl\\s*,\\s*"
                        + "1(?:\\.0*)?[fF]?\\s*\\)\\s*,[^;]+\\))\\s*;").matcher(water);
        if (!output.find()) return null;
        String volume = output.group(1);
        // The template receives the code before the write, the captured volume expression,
        // composite6's clamp bounds and the code after the write, so the original output
        // assignment itself is dropped.
        water = ShaderAssets.source("compatibility/pack/chocapic/underwater_filter.glsl")
                .formatted(water.substring(0, output.start()), volume, waterClamp, water.substring(output.end()));
        return underwaterWrapper(source, water);
    }

    private String directUnderwaterFragment(String fragment) {
        String water = directUnderwaterBody(fragment);
        if (water == null) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        // The scatterCoef declaration must occur exactly once in main; the template receives it
        // separately from the branch body.
        String scatter = unique(main, "(vec3\\s+scatterCoef\\s*=[^;]+;)");
        if (scatter == null) return null;
        source = source.replace(main, "")
                .replaceAll("(?m)(?:layout\\s*\\([^;{}]*\\)\\s*)?\\bout\\s+(vec[234]|float|int)\\s+([A-Za-z_]\\w*(?:\\s*\\[[^;]+])?)\\s*;", "$1 $2;");
        // Arguments, in template order: the coefficient block, the scatter declaration, the
        // eye-in-water body and the clamp bounds.
        return underwaterWrapper(source, ShaderAssets.source("compatibility/pack/chocapic/direct_underwater_body.glsl")
                .formatted(coefficients(fragment), scatter, water, waterClamp));
    }

    private static String underwaterWrapper(String source, String water) {
        return ShaderAssets.source("compatibility/pack/chocapic/underwater_wrapper.glsl")
                .formatted(source, water);
    }

    @Override
    public void particleFragmentFailed() {
        // Turns off every pack feature and forgets the handles found this frame; the per-program
        // caches are kept.
        material = false;
        beginFrame();
    }

    /**
     * Clears only per-frame GL handles and the mask threshold; the per-program caches survive.
     * configure, particleFragmentFailed and forgetProgram also call it.
     */
    @Override
    public void beginFrame() {
        preWaterSampler = 0;
        preWaterNoise = 0;
        preWaterProgram = 0;
        receiverDepthSampler = 0;
        receiverDepthTexture = 0;
        receiverDepthProgram = 0;
        receiverUniformsReady = false;
        motionNoiseSampler = 0;
        motionNoiseTexture = 0;
        waveSampler = 0;
        waveTexture = 0;
        waveProgram = 0;
        depthTexture = 0;
        depthProgram = 0;
        waterTexture = 0;
        waterProgram = 0;
        waterThreshold = 1.0F;
    }

    @Override
    public void observeComposite(int program, String fragment) {
        // Program 0 is ignored, so a caller may pass whatever program is current.
        if (!material || program == 0) return;
        if (waterScattering != null || waterMotion != null || receiver != null) {
            // The lookup runs only when some feature can use the pre-water noise; each program is
            // parsed once, and only while the cache holds fewer than 128 entries.
            Integer noise = waterProviders.get(program);
            if (noise == null && waterProviders.size() < 128) {
                String sampler = preWaterProvider(fragment);
                // The noise sampler location is looked up only after waterUniforms confirms the
                // four uniforms the injected code reads; any failure is cached as -1.
                noise = sampler != null && waterUniforms(program) ? samplerLocation(program, sampler) : -1;
                waterProviders.put(program, noise);
            }
            // A null value means the cache was full and the program was never checked, so it is
            // skipped like a -1.
            if (noise != null && noise >= 0) {
                preWaterProgram = program;
                // The texture bound on the sampler's unit is read now; the sampler object is read
                // only on GL 3.3 or with ARB_sampler_objects, otherwise 0.
                preWaterNoise = bound(program, noise, GL11.GL_TEXTURE_BINDING_2D);
                preWaterSampler = preWaterNoise != 0 && (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects)
                        ? bound(program, noise, GL33.GL_SAMPLER_BINDING)
                        : 0;
                // Re-evaluated for each accepted provider, so it always describes the latest
                // preWaterProgram.
                receiverUniformsReady = receiver != null && receiver.length > 4 && contactUniforms(program);
            }
        }
        // Contact depth is needed only by the five-entry receiver.
        if (receiver != null && receiver.length > 4) {
            Integer location = receiverDepthProviders.get(program);
            if (location == null && receiverDepthProviders.size() < 128) {
                String sampler = contactDepthSampler(fragment);
                location = sampler == null ? -1 : samplerLocation(program, sampler);
                receiverDepthProviders.put(program, location);
            }
            if (location != null && location >= 0) {
                receiverDepthProgram = program;
                receiverDepthTexture = bound(program, location, GL11.GL_TEXTURE_BINDING_2D);
                receiverDepthSampler = receiverDepthTexture != 0
                        && (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects)
                        ? bound(program, location, GL33.GL_SAMPLER_BINDING)
                        : 0;
            }
        }
        // Everything below records the water mask and fog depth passes, used only when depthPolicy
        // is on.
        if (!depthPolicy) return;
        int[] locations = depthPasses.get(program);
        if (locations == null) {
            // A full cache leaves new programs unrecorded for the rest of the configuration.
            if (depthPasses.size() >= 128) return;
            String[] mask = waterMask(fragment);
            String depth = fogDepthSampler(fragment);
            // Threshold example: a mask test "> 0.5f" has its suffix stripped and is stored as
            // Float.floatToIntBits(0.5F) = 0x3F000000; a program without a mask stores the bits of
            // 1.0.
            locations = new int[]{
                    mask == null ? -1 : samplerLocation(program, mask[0]),
                    depth == null ? -1 : samplerLocation(program, depth),
                    Float.floatToIntBits(mask == null ? 1.0F
                            : Float.parseFloat(mask[1].replaceAll("[fF]$", "")))
            };
            depthPasses.put(program, locations);
        }
        // A new mask provider also drops any depth provider seen before it this frame, so the
        // depth must come from this program or a later one.
        if (locations[0] >= 0) {
            waterProgram = program;
            waterTexture = bound(program, locations[0], GL11.GL_TEXTURE_BINDING_2D);
            waterThreshold = Float.intBitsToFloat(locations[2]);
            depthTexture = 0;
            depthProgram = 0;
        }
        if (locations[1] >= 0) {
            depthProgram = program;
            // Depth is recorded only once a mask texture exists, and a program that has both is
            // handled mask first, so it can pair with itself.
            depthTexture = waterTexture == 0 ? 0 : bound(program, locations[1], GL11.GL_TEXTURE_BINDING_2D);
        }
    }

    @Override
    public int nativeDepthTexture(int program) {
        // The depth texture is given only to the program that supplied it, and only while a mask
        // texture is known.
        return material && depthPolicy && program == depthProgram && waterTexture != 0 ? depthTexture : 0;
    }

    @Override
    public int nativeWaterMaskTexture() {
        return material && depthPolicy ? waterTexture : 0;
    }

    @Override
    public float nativeWaterMaskThreshold() {
        return waterThreshold;
    }

    @Override
    public void forgetProgram(int program) {
        // Called for a deleted program: its cache entries go, and any handle it supplied is
        // cleared, since the id may be reused.
        receiverDepthProviders.remove(program);
        if (program == receiverDepthProgram) {
            receiverDepthSampler = 0;
            receiverDepthTexture = 0;
            receiverDepthProgram = 0;
        }
        waveProviders.remove(program);
        if (program == waveProgram) {
            motionNoiseSampler = 0;
            motionNoiseTexture = 0;
            waveSampler = 0;
            waveTexture = 0;
            waveProgram = 0;
        }
        // remove() returns the cached location, so a program that had been a valid noise provider
        // is detected even if it is not the current one.
        Integer provider = waterProviders.remove(program);
        // Losing a noise provider also permanently drops scattering and water motion through
        // preWaterScatteringFailed, then clears the receiver and pre-water handles regardless of
        // the receiver.
        if (program == preWaterProgram || provider != null && provider >= 0) {
            preWaterScatteringFailed();
            receiverDepthSampler = 0;
            receiverDepthTexture = 0;
            preWaterSampler = 0;
            preWaterNoise = 0;
            preWaterProgram = 0;
            receiverUniformsReady = false;
        }
        depthPasses.remove(program);
        // Losing the mask or depth program clears all per-frame handles at once.
        if (program == waterProgram || program == depthProgram) beginFrame();
    }

    @Override
    public void observeWater(int program) {
        // Works only on the currently bound program, because the uniform queries below read that
        // program's sampler units.
        if (!material || waterMotion == null || program == 0
                || GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != program) return;
        int[] locations = waveProviders.get(program);
        if (locations == null) {
            if (waveProviders.size() >= 128) return;
            String fragment = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Attachment counts outside 1 to 16 are cached as a failure and not read into the
                // stack buffer.
                int count = GL20.glGetProgrami(program, GL20.GL_ATTACHED_SHADERS);
                if (count < 1 || count > 16) {
                    waveProviders.put(program, new int[]{-1, -1});
                    return;
                }
                IntBuffer shaders = stack.mallocInt(count);
                GL20.glGetAttachedShaders(program, null, shaders);
                for (int i = 0; i < count; i++) {
                    if (GL20.glGetShaderi(shaders.get(i), GL20.GL_SHADER_TYPE)
                            == GL20.GL_FRAGMENT_SHADER) {
                        // A second fragment shader makes the source ambiguous, so the program is
                        // cached as a failure.
                        if (fragment != null) {
                            waveProviders.put(program, new int[]{-1, -1});
                            return;
                        }
                        fragment = GL20.glGetShaderSource(shaders.get(i));
                    }
                }
            }
            // The program's own fragment source is re-extracted and must match the helper taken at
            // configure time after numeric normalization.
            String motion = fragment == null ? null : waterMotion(fragment);
            boolean matching = motion != null && numericSyntax(motion).equals(numericSyntax(waterMotion));
            // gaux3 is looked up only for the textured variant; otherwise its slot stays -1 and is
            // not required.
            locations = new int[]{
                    matching ? samplerLocation(program, "noisetex") : -1,
                    matching && textureWaterMotion ? samplerLocation(program, "gaux3") : -1
            };
            waveProviders.put(program, locations);
        }
        // Ineligible programs return before the handles are cleared, so a valid result from
        // earlier in the frame stays.
        if (locations[0] < 0 || textureWaterMotion && locations[1] < 0) return;
        // Cleared before reading, so every early return inside the try leaves no partial result.
        motionNoiseSampler = 0;
        motionNoiseTexture = 0;
        waveSampler = 0;
        waveTexture = 0;
        waveProgram = 0;
        // The active unit is saved because the queries below switch units, and finally restores it
        // on every path.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            int maximum = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            int unit = GL20.glGetUniformi(program, locations[0]);
            // A uniform value outside the combined unit range is not a usable unit, so nothing is
            // recorded.
            if (unit < 0 || unit >= maximum) return;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            int noise = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            if (noise == 0) return;
            boolean samplers = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
            int noiseSampler = samplers ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
            int wave = 0;
            int waveObject = 0;
            if (textureWaterMotion) {
                unit = GL20.glGetUniformi(program, locations[1]);
                if (unit < 0 || unit >= maximum) return;
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                wave = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                // The level-parameter query reads the texture bound to GL_TEXTURE_2D on the newly
                // active unit, which is the wave texture; it must have an unsigned-normalized
                // alpha channel.
                if (wave == 0
                        || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_ALPHA_TYPE)
                        != GL30.GL_UNSIGNED_NORMALIZED
                ) return;
                waveObject = samplers ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
            }
            // All five handles are committed together only after every check passed.
            waveProgram = program;
            waveTexture = wave;
            waveSampler = waveObject;
            motionNoiseTexture = noise;
            motionNoiseSampler = noiseSampler;
        } finally {
            GL13.glActiveTexture(active);
        }
    }

    @Override
    public String[] nativeSamplerNames() {
        // Example: textured water motion (3) plus a contact receiver (4) gives 7 and all three
        // names; noise-only motion with a contact receiver gives 1 | 4 = 5.
        int flags = !material ? 0
                : (waterMotion != null ? (textureWaterMotion ? 3 : 1) : 0)
                | (receiver != null && receiver.length > 4 ? 4 : 0);
        return PACK_SAMPLERS[flags];
    }

    @Override
    public int nativeSamplerTexture(String name) {
        return name.equals("BloodChocapicWaterNoise") ? motionNoiseTexture
                : name.equals("BloodNativeWave") ? waveTexture
                : name.equals("BloodNativeContactDepth") ? receiverDepthTexture : 0;
    }

    @Override
    public int nativeSamplerObject(String name) {
        return name.equals("BloodChocapicWaterNoise") ? motionNoiseSampler
                : name.equals("BloodNativeWave") ? waveSampler
                : name.equals("BloodNativeContactDepth") ? receiverDepthSampler : 0;
    }

    /**
     * Scans the active uniforms for the exact name with size 1 and type sampler2D; a match that
     * fails either check keeps the scan going, and no match gives -1.
     */
    private static int samplerLocation(int program, String name) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
            for (int i = 0; i < count; i++) {
                String uniform = GL20.glGetActiveUniform(program, i, size, type);
                if (!uniform.equals(name) || size.get(0) != 1
                        || type.get(0) != GL20.GL_SAMPLER_2D) continue;
                return GL20.glGetUniformLocation(program, name);
            }
        }
        return -1;
    }

    /**
     * Reads which 2D texture or sampler object (binding) is bound to the unit that the sampler
     * uniform points at. A unit outside the combined range gives 0, and the active unit is restored
     * afterwards.
     */
    private static int bound(int program, int location, int binding) {
        int unit = GL20.glGetUniformi(program, location);
        if (unit < 0 || unit >= GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)) return 0;
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            return GL11.glGetInteger(binding);
        } finally {
            GL13.glActiveTexture(active);
        }
    }

    @Override
    public String temporalSceneSampler(String fragment) {
        // Names the sampler that composite6 reads "transparencies" from, and only while material
        // is on.
        return material ? transparencySampler(fragment) : null;
    }

    @Override
    public String preWaterParticleFragment(String fragment) {
        return preTranslucentParticleFragment(fragment, true);
    }

    @Override
    public String preTranslucentParticleFragment(String fragment, boolean waterEffects) {
        // Non-pack fragments pass through unchanged; a fragment that lighting() rejects also turns
        // material off.
        if (!material) return fragment;
        if (lighting(fragment) == null) {
            material = false;
            return fragment;
        }
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        // The exposure normalization statement is located here and removed from main below.
        String exposure = normalization(main);
        // Captures the write target and an expression such as "diffuseLight * albedo * 0.1"; the
        // lazy +? still runs to the semicolon that must follow.
        Matcher output = Pattern.compile("((?:gl_FragData\\s*\\[\\s*0\\s*]|\\w+)\\.rgb)\\s*=\\s*"
                + "(diffuseLight\\s*\\*\\s*albedo(?:\\s*[*/]\\s*" + NUMBER + ")+?)\\s*;").matcher(main);
        output.find();
        // The trailing multiplier, for example ".1", "0.1" or "0.10f", is reused for both the
        // fullbright and the water paths.
        String scale = unique(output.group(2), "\\*\\s*((?:0)?\\.1(?:0*)?[fF]?)\\s*$");
        String emission = fullbrightHelper(source);
        // Example: "gl_FragData[0].rgb = diffuseLight * albedo * 0.1;" becomes "gl_FragData[0].rgb
        // = BloodNativeFullbright != 0 ? albedo * 0.1 / extragore_chocapic_exposure() :
        // diffuseLight * albedo * 0.1;", with the division present only when an exposure helper
        // exists.
        String adapted = main.replace(exposure, "").replace(output.group(), output.group(1)
                + " = BloodNativeFullbright != 0 ? albedo * " + scale
                + (emission.isEmpty() ? "" : " / " + PREFIX + "exposure()")
                + " : " + output.group(2) + ";");
        // Declarations go directly before main, so the helper is defined before its call.
        String declarations = emission + "flat in int BloodNativeFullbright;\n";
        if (waterEffects && waterCoefficients != null) {
            String position = unique(main,
                    "\\bvec3\\s+fragpos\\s*=\\s*(toScreenSpace\\s*\\([^;]+\\))\\s*;"
            );
            // The position expression must contain gl_FragCoord.xyz exactly once, so the depth
            // replacement below is unambiguous.
            if (position != null && Pattern.compile("\\bgl_FragCoord\\.xyz\\b").matcher(position)
                    .results().count() == 1L) {
                // The fragment's own depth is swapped for a texel of BloodNativeWaterDepth at the
                // same pixel, giving the point where the view ray entered the water.
                String entry = position.replace("gl_FragCoord.xyz",
                        "vec3(gl_FragCoord.xy, texelFetch(BloodNativeWaterDepth, " +
                                "ivec2(gl_FragCoord.xy), 0).r)");
                declarations += "uniform sampler2D BloodNativeWaterDepth;\n";
                // Default attenuation: the colour is multiplied by exp(-distance(fragpos, entry) *
                // totEpsilon), absorbing light along the underwater path.
                String attenuation = waterCoefficients + "\n" + "vec3 " + PREFIX + "waterEntry = "
                        + entry + ";\n"
                        + output.group(1) + " *= exp(-distance(fragpos, " + PREFIX
                        + "waterEntry) * totEpsilon);\n";
                // When the pre-water program is available, full scattering replaces plain
                // attenuation: the colour is divided by the scale, processed, then multiplied
                // back.
                if (preWaterUniformSource() != 0) {
                    String[] scatter = earlyScattering(source, main);
                    if (scatter != null) {
                        declarations += scatter[0];
                        attenuation = "vec3 fragpos0 = " + entry + ";\n" + waterCoefficients
                                + "\nvec3 " + PREFIX + "waterColor = " + output.group(1)
                                + " / " + scale + ";\n" + scatter[1] + "\n"
                                + output.group(1) + " = " + PREFIX + "waterColor * " + scale
                                + ";\n";
                    }
                }
                // The code goes inside an extra brace block before main's final brace, so its
                // locals, such as fragpos0 and the coefficient block, cannot collide with main's.
                adapted = adapted.substring(0, adapted.lastIndexOf('}'))
                        + "{\n" + attenuation + "}\n}\n";
            }
        }
        return source.replace(main, declarations + adapted);
    }

    @Override
    public String particleFragment(String nativeFragment, String fallback) {
        // Every failure below turns material off and returns the fallback, so one bad source
        // disables the native path for all particles.
        if (!material) return fallback;
        if (fallback == null || nativeFragment == null || nativeFragment.contains(PREFIX)) {
            material = false;
            return fallback;
        }
        String helper = lighting(nativeFragment);
        if (helper == null) {
            material = false;
            return fallback;
        }
        // Each section's begin and end markers must appear exactly once, and lighting must end
        // before water begins and water before fog.
        String light = marked(fallback, "LIGHTING");
        String water = marked(fallback, "WATER");
        String fog = marked(fallback, "FOG");
        if (light == null || water == null || fog == null
                || fallback.indexOf("/* EXTRAGORE_LIGHTING_END */") >= fallback.indexOf("/* EXTRAGORE_WATER_BEGIN */")
                || fallback.indexOf("/* EXTRAGORE_WATER_END */") >= fallback.indexOf("/* EXTRAGORE_FOG_BEGIN */")) {
            material = false;
            return fallback;
        }
        String source = clean(nativeFragment);
        String main = function(source, "main", "void", "(?:void)?");
        // The native main is renamed so the combined shader keeps a single entry point, the
        // fallback's main.
        source = source.replace(main, main.replaceFirst("\\bmain\\b", PREFIX + "unused_main"));
        source = source
                .replaceAll("(?m)(?:layout\\s*\\([^;{}]*\\)\\s*)?\\bout\\s+(vec[234]|float|int)\\s+([A-Za-z_]\\w*(?:\\s*\\[[^;]+])?)\\s*;", "$1 $2;");
        // BloodNativeScene chooses per fragment between the pack's lighting and the fallback's own
        // section; water and fog run only for the fallback path.
        String own = replaceMarked(fallback, "LIGHTING",
                "if (BloodNativeScene != 0) {\ncolor.rgb = " + PREFIX + "lighting(color.rgb, visible, fullbright);\n} else {\n"
                        + light + "\n}\n");
        own = replaceMarked(own, "WATER", "if (BloodNativeScene == 0) {\n" + water + "\n}\n");
        own = replaceMarked(own, "FOG", "if (BloodNativeScene == 0) {\n" + fog + "\n}\n");
        // Surface lighting is spliced in only when the receiver is ready and the fallback has the
        // exact shadow and lighting statements that are replaced below.
        if (nativeSurfaceLightingReady()) {
            String[] surface = receiverSource(clean(nativeFragment));
            String generic = unique(own,
                    "(visible\\s*=\\s*shadowVisibility\\s*\\(\\s*shadowPosition\\s*,\\s*shadowDx\\s*,\\s*shadowDy\\s*\\)\\s*;)");
            String materialCall =
                    "color.rgb = " + PREFIX + "lighting(color.rgb, visible, fullbright);";
            String ownMain = function(own, "main", "void", "(?:void)?");
            if (surface != null && ownMain != null && generic != null
                    && own.contains(materialCall)
                    && own.contains("BloodAttached")
                    && own.contains("BloodNativeNoise")) {
                String normal = PREFIX + "normal";
                String attached = PREFIX + "attached";
                // The receiver template goes right after the first brace of the fallback's main;
                // quoteReplacement keeps any $ or backslash in the template literal.
                String adapted = ownMain.replaceFirst("\\{", java.util.regex.Matcher.quoteReplacement(
                        ShaderAssets.source("compatibility/pack/chocapic/material_receiver.glsl")
                                .formatted(
                                        normal,
                                        PREFIX,
                                        normal,
                                        normal,
                                        normal,
                                        normal,
                                        PREFIX,
                                        attached,
                                        PREFIX
                                )
                ));
                // Attached fragments take visibility from the pack's receiver, fed with the view
                // position, the normal and receiver noise.
                adapted = adapted.replace(generic,
                        "visible = " + attached + " ? " + PREFIX + "receiver(BloodViewPosition, "
                                + normal + ", " + PREFIX + "receiverNoise()).x : " +
                                "shadowVisibility(shadowPosition, shadowDx, shadowDy);"
                );
                adapted = adapted.replace(materialCall,
                        "color.rgb = " + attached + " && !fullbright ? "
                                + PREFIX + "surfaceLighting(color.rgb, visible, " + normal
                                + ") : " + PREFIX + "lighting(color.rgb, visible, fullbright);"
                );
                // surface[0] holds uniform declarations the particle source lacked, so it is
                // placed before main; the receiver code is appended to the native source.
                own = own.replace(ownMain, surface[0] + "\n" + adapted);
                source = source + "\n" + surface[1];
            }
        }
        // Every remaining shadowVisibility call is wrapped: in the native scene, detached
        // particles, layer depth 2 and positive water density use the pack's particle visibility
        // instead.
        own = own.replaceAll(
                "shadowVisibility\\s*\\(\\s*shadowPosition\\s*,\\s*shadowDx\\s*,\\s*shadowDy\\s*\\)",
                "(BloodNativeScene != 0 && (BloodAttached == 0 || BloodLayerDepth == 2 || "
                        + "BloodWaterDensity > 0.0) ? " + PREFIX + "particleVisibility() : "
                        + "shadowVisibility(shadowPosition, shadowDx, shadowDy))"
        );
        // Only the first #version line of the fallback is removed, because its text follows the
        // native source.
        return waterSampling(source + "\n" + helper + "\n"
                + own.replaceFirst("(?m)^\\s*#version[^\\r\\n]*", ""), false);
    }

    @Override
    public String waterParticleFragment(String fragment) {
        // Water particle fragments sample at BloodNativeSampleUv instead of the lightmap
        // coordinates.
        if (material) fragment = fragment.replace("lmtexcoord.xy", "BloodNativeSampleUv");
        return waterSampling(fragment, true);
    }

    @Override
    public boolean nativeWaterSamplingReady() {
        // Ready only when motion helpers exist, the pre-water program is bound and its noise
        // texture was found, plus the wave texture for the textured variant.
        return material
                && waterMotion != null
                && preWaterUniformSource() != 0
                && motionNoiseTexture != 0
                && (!textureWaterMotion || waveTexture != 0);
    }

    private String waterSampling(String fragment, boolean early) {
        // Needs both readiness and the marker; otherwise the fragment is returned unchanged.
        if (nativeWaterSamplingReady() && fragment.contains("/* EXTRAGORE_WATER_MOTION */")) {
            // Early fragments get no BloodWaterEye declaration here; other uniforms are added only
            // when the fragment does not already declare them.
            String uniforms = early ? "" : "uniform int BloodWaterEye;\n";
            if (!fragment.matches("(?s).*\\buniform\\s+float\\s+frameTimeCounter\\s*;.*"))
                uniforms += "uniform float frameTimeCounter;\n";
            if (!fragment.matches("(?s).*\\buniform\\s+vec3\\s+cameraPosition\\s*;.*"))
                uniforms += "uniform vec3 cameraPosition;\n";
            // The motion helpers are inserted directly before main, and main's header is
            // normalized to "void main() {".
            fragment = fragment.replaceAll("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{",
                    java.util.regex.Matcher.quoteReplacement(uniforms + waterMotion + "\nvoid main() {"));
            String sampling = ShaderAssets.source("compatibility/pack/chocapic/water_sampling.glsl");
            // For the textured variant, the eye-dependent factor becomes a constant 2.0 and the
            // 1.1 extent becomes 2.01, matching waterSurfacePadding.
            if (textureWaterMotion) sampling = sampling
                    .replaceAll("\\(\\s*0\\.360\\s*\\*\\s*\\(\\s*1\\.0\\s*\\+\\s*float\\s*\\(\\s*BloodWaterEye\\s*\\)\\s*\\*\\s*2\\.0\\s*\\)\\s*\\)", "2.0")
                    .replaceAll("\\bvec2\\s*\\(\\s*1\\.1\\s*\\)", "vec2(2.01)");
            // The early path renames the UV inputs and removes the attached-scene guard from
            // conditions.
            if (early) sampling = sampling.replace("BloodUv", "BloodNativeUv")
                    .replace("bloodSampleUv", "BloodNativeSampleUv")
                    .replaceAll("\\bBloodNativeScene\\s*!=\\s*0\\s*&&\\s*BloodAttached\\s*!=\\s*0\\s*&&\\s*", "");
            fragment = fragment.replace("/* EXTRAGORE_WATER_MOTION */", sampling);
        }
        return fragment;
    }

    private static String waterMotion(String fragment) {
        if (!effective(fragment)) return null;
        // texture( is rewritten to texture2D( first, so either spelling matches the same expected
        // sources.
        String source = clean(fragment).replaceAll("\\btexture\\s*\\(", "texture2D(");
        String main = function(source, "main", "void", "(?:void)?");
        if (main == null) return null;
        // Whitespace is stripped so these three statements match regardless of spacing.
        String mapping = main.replaceAll("\\s+", "");
        if (!mapping.contains("vec3posxz=p3+cameraPosition;")
                || !mapping.contains("posxz.xz-=posxz.y;")
                || !mapping.contains("posxz.xyz=getParallaxDisplacement(posxz,iswater,bumpmult,normalize(tbnMatrix*fragpos));")) {
            return null;
        }
        // The noise variant's heightmap takes four parameters; without it, the two-parameter
        // textured variant is tried instead.
        String height = function(source, "getWaterHeightmap", "float",
                "vec2\\s+posxz\\s*,\\s*float\\s+waveM\\s*,\\s*float\\s+waveZ\\s*,\\s*float\\s+iswater");
        String parallax = function(source, "getParallaxDisplacement", "vec3",
                "vec3\\s+posxz\\s*,\\s*float\\s+iswater\\s*,\\s*float\\s+bumpmult\\s*,\\s*vec3\\s+viewVec");
        if (height == null) return textureWaterMotion(source, parallax);
        String expectedHeight = ShaderAssets.source(
                "compatibility/pack/chocapic/water_motion_expected_height.glsl");
        String expectedParallax = ShaderAssets.source(
                "compatibility/pack/chocapic/water_motion_expected_parallax.glsl");
        // The heightmap body may match the expected source either as written or with the ".bb"
        // swizzle read as ".rr"; the parallax body must match its expected source exactly after
        // normalization.
        if (parallax == null || !numericSyntax(body(height)).equals(numericSyntax(expectedHeight))
                && !numericSyntax(body(height)).equals(numericSyntax(expectedHeight
                .replaceAll("\\)\\s*\\.\\s*bb\\b", ").rr")))
                || !numericSyntax(body(parallax)).equals(numericSyntax(expectedParallax))) {
            return null;
        }
        // Returns the two functions prefixed, with noisetex, isEyeInWater and viewVector
        // redirected to injected names and texture2D( restored to texture(.
        return "uniform sampler2D BloodChocapicWaterNoise;\n" + (height + "\n" + parallax)
                .replaceAll("\\bgetWaterHeightmap\\b", PREFIX + "getWaterHeightmap")
                .replaceAll("\\bgetParallaxDisplacement\\b", PREFIX + "getParallaxDisplacement")
                .replaceAll("\\bnoisetex\\b", "BloodChocapicWaterNoise")
                .replaceAll("\\bisEyeInWater\\b", "BloodWaterEye")
                .replaceAll("\\bviewVector\\b", "BloodWaterView")
                .replaceAll("\\btexture2D\\s*\\(", "texture(");
    }

    private static String textureWaterMotion(String source, String parallax) {
        String height = function(source, "getWaterHeightmap", "float",
                "vec2\\s+posxz\\s*,\\s*float\\s+iswater");
        String expectedHeight = ShaderAssets.source(
                "compatibility/pack/chocapic/texture_water_motion_expected_height.glsl");
        String expectedParallax = ShaderAssets.source(
                "compatibility/pack/chocapic/texture_water_motion_expected_parallax.glsl");
        // Both bodies must equal the expected assets after numeric normalization, or the variant
        // is rejected.
        if (height == null || parallax == null
                || !numericSyntax(body(height)).equals(numericSyntax(expectedHeight))
                || !numericSyntax(body(parallax)).equals(numericSyntax(expectedParallax))) return null;
        // Unlike the noise variant, this one also redirects gaux3 to BloodNativeWave and leaves
        // isEyeInWater untouched.
        return "uniform sampler2D BloodChocapicWaterNoise, BloodNativeWave;\n"
                + (height + "\n" + parallax)
                .replaceAll("\\bgetWaterHeightmap\\b", PREFIX + "getWaterHeightmap")
                .replaceAll("\\bgetParallaxDisplacement\\b", PREFIX + "getParallaxDisplacement")
                .replaceAll("\\bnoisetex\\b", "BloodChocapicWaterNoise")
                .replaceAll("\\bgaux3\\b", "BloodNativeWave")
                .replaceAll("\\bviewVector\\b", "BloodWaterView")
                .replaceAll("\\btexture2D\\s*\\(", "texture(");
    }

    private static String[] receiver(
            ShaderSources.Program blocker,
            ShaderSources.Program terrain
    ) {
        // The legacy form is tried only with a blocker program present and a terrain fragment not
        // using R2_dither noise; any failure falls through to the variant form.
        String[] original = blocker != null && !Pattern.compile("float\\s+noise\\s*=\\s*R2_dither\\s*\\(")
                .matcher(clean(terrain.fragment())).find()
                ? legacyReceiver(blocker, terrain)
                : null;
        return original != null ? original : variantReceiver(blocker, terrain);
    }

    private static String[] legacyReceiver(
            ShaderSources.Program blocker,
            ShaderSources.Program terrain
    ) {
        // Blocker and terrain sources must all be free of preprocessor conditionals, includes and
        // defines.
        if (!effective(blocker.fragment()) || !effective(terrain.fragment())
                || !effective(terrain.vertex())) return null;
        String first = clean(blocker.fragment());
        String second = clean(terrain.fragment());
        String vertex = clean(terrain.vertex());
        String searchMain = function(first, "main", "void", "(?:void)?");
        String main = function(second, "main", "void", "(?:void)?");
        String setup = function(vertex, "main", "void", "(?:void)?");
        if (searchMain == null || main == null || setup == null) return null;
        // The blocker-search block starting with "if (NdotL > n || translucent || translucent2) {"
        // must occur exactly once.
        String search = block(searchMain,
                "\\bif\\s*\\(\\s*NdotL\\s*>\\s*" + NUMBER
                        + "\\s*\\|\\|\\s*translucent\\s*\\|\\|\\s*translucent2\\s*\\)\\s*\\{");
        String filter = block(main, "\\bif\\s*\\(\\s*diffuseSun\\s*>\\s*" + NUMBER
                + "\\s*&&\\s*\\(\\s*abs\\s*\\(\\s*pShadow\\s*\\)\\s*<\\s*" + NUMBER
                + "\\s*\\|\\|\\s*length\\s*\\(\\s*fragpos\\s*\\)\\s*<\\s*" + NUMBER
                + "\\s*\\)\\s*\\)\\s*\\{");
        String tapParameters = "int\\s+sampleNumber\\s*,\\s*int\\s+nb\\s*,\\s*float\\s+nbRot\\s*,"
                + "\\s*float\\s+jitter\\s*,\\s*float\\s+distort";
        String searchTap = function(first, "tapLocation", "vec2", tapParameters);
        String filterTap = function(second, "tapLocation", "vec2", tapParameters);
        String distortion = function(second, "calcDistort", "float", "vec2\\s+worldpos");
        String noise = function(second, "blueNoise", "float", "(?:void)?");
        // The shadow distortion constants must be identical in both programs after numeric
        // normalization, so search and filter use the same shadow-space mapping.
        String constantsPattern = "(const\\s+float\\s+k\\s*=[^;]+;\\s*const\\s+float\\s+d0\\s*=[^;]+;"
                + "\\s*const\\s+float\\s+d1\\s*=[^;]+;\\s*float\\s+a\\s*=[^;]+;"
                + "\\s*float\\s+b\\s*=[^;]+;)";
        String constants = unique(second, constantsPattern);
        String firstConstants = unique(first, constantsPattern);
        String resolution = unique(second, "(const\\s+int\\s+shadowMapResolution\\s*=\\s*"
                + NUMBER + "\\s*;)");
        String distance = unique(second, "(const\\s+float\\s+shadowDistance\\s*=\\s*"
                + NUMBER + "\\s*;)");
        // Captures the first three components of the blocker pass's slot-0 initialization, which
        // seed the search result.
        String initial = unique(searchMain, output(first, 0) + "\\s*=\\s*vec4\\s*\\(\\s*("
                + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + ")\\s*,\\s*"
                + NUMBER + "\\s*\\)\\s*;");
        if (search == null || filter == null || searchTap == null || filterTap == null
                || distortion == null || noise == null || constants == null
                || firstConstants == null
                || !numericSyntax(constants).equals(numericSyntax(firstConstants))
                || resolution == null || distance == null
                || initial == null
                || !numericSyntax(distortion).equals(numericSyntax(
                function(first, "calcDistort", "float", "vec2\\s+worldpos") == null
                        ? "" : function(first, "calcDistort", "float", "vec2\\s+worldpos")))
        ) return null;
        String cave = block(main, "\\bif\\s*\\(\\s*diffuseSun\\s*\\*\\s*shading\\s*>\\s*"
                + NUMBER + "\\s*\\)\\s*\\{");
        // A cave branch with ray-traced shadows, or a cloud-shadow factor anywhere in main, is
        // left to variantReceiver.
        if (cave == null || cave.contains("rayTraceShadow")
                || main.contains("shading *= cloudShadow"))
            return null;
        String caveBody = body(cave);
        // The cave branch must be empty or only the plain sky-light fade.
        if (!caveBody.isBlank()
                && !Pattern.compile("^\\s*shading\\s*=\\s*mix\\s*\\(\\s*" + NUMBER
                + ",\\s*shading,\\s*clamp\\s*\\(\\s*eyeBrightnessSmooth"
                + "\\.y\\s*/\\s*" + NUMBER
                + "\\s*\\+\\s*lightmap\\.y,\\s*" + NUMBER + ",\\s*"
                + NUMBER + "\\s*\\)\\s*\\)\\s*;\\s*$").matcher(caveBody).matches())
            return null;
        // The raw shadow-map depth fetch inside the search, replaced below by a blockerDepth call.
        String raw = unique(search, "(texelFetch(?:2D)?\\s*\\(\\s*\\w+\\s*,\\s*ivec2\\s*\\("
                + "\\s*\\(\\s*projectedShadowPosition\\.xy\\s*\\+\\s*offsetS\\s*\\*"
                + "\\s*rdMul\\s*\\)\\s*\\*\\s*shadowMapResolution\\s*\\)\\s*,\\s*0\\s*\\)"
                + "\\.[xr])");
        // The shadow comparison sample inside the filter; its sampler name becomes the fourth
        // result entry.
        String sample = unique(filter, "(shadow2D\\s*\\(\\s*\\w+\\s*,\\s*vec3\\s*\\("
                + "\\s*projectedShadowPosition\\s*\\+\\s*vec3\\s*\\(\\s*rdMul\\s*"
                + "\\*\\s*offsetS\\s*,\\s*-\\s*diffthresh\\s*\\*\\s*weight\\s*\\)"
                + "\\s*\\)\\s*\\)\\.[xr])");
        String shadowSampler = sample == null ? null : unique(sample,
                "shadow2D\\s*\\(\\s*(\\w+)\\s*,");
        if (raw == null || sample == null || shadowSampler == null
                || !search.contains("avgBlockerDepth")
                || !search.contains("blockerCount")
                || !search.contains("smoothstep")
                || !filter.contains("filtered.x")
                || !filter.contains("shading +=")) return null;
        // The light sign and the sun direction come from the terrain vertex shader, since the
        // receiver code recomputes them per fragment.
        String sign = unique(setup, "\\blightCol\\.a\\s*=\\s*(float\\s*\\(\\s*sunElevation\\s*>\\s*"
                + NUMBER + "\\s*\\)\\s*\\*\\s*" + NUMBER
                + "\\s*-\\s*" + NUMBER + ")\\s*;");
        String direction = unique(setup, "\\bWsunVec\\s*=\\s*(lightCol\\.a\\s*\\*\\s*"
                + "normalize\\s*\\(\\s*mat3\\s*\\(\\s*gbufferModelViewInverse\\s*\\)"
                + "\\s*\\*\\s*sunPosition\\s*\\))\\s*;");
        String noiseSampler = unique(noise, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        if (sign == null || direction == null || noiseSampler == null
                || !noise.contains("frameCounter")) return null;
        // The search is rewritten to drop the translucent conditions, use the blockerDepth helper,
        // and read and write filtered.rgb instead of the blocker pass's output.
        search = search.replaceFirst("\\s*\\|\\|\\s*translucent\\s*\\|\\|\\s*translucent2", "")
                .replace(raw, PREFIX + "blockerDepth(ivec2((projectedShadowPosition.xy"
                        + " + offsetS * rdMul) * shadowMapResolution), projectedShadowPosition.z)")
                .replaceAll(output(first, 0) + "\\.([rgb])", "filtered.$1")
                .replaceAll("\\btapLocation\\b", PREFIX + "searchTap");
        filter = filter.replace(sample, PREFIX + "receiverCompare(" + shadowSampler
                        + ", projectedShadowPosition + vec3(rdMul * offsetS, "
                        + "-diffthresh * weight))")
                .replaceAll("\\btapLocation\\b", PREFIX + "filterTap");
        // Arguments must stay in the template's placeholder order.
        String code = ShaderAssets.source("compatibility/pack/chocapic/legacy_receiver.glsl")
                .formatted(resolution, distance, constants, distortion,
                searchTap.replaceFirst("\\btapLocation\\b", PREFIX + "searchTap"),
                filterTap.replaceFirst("\\btapLocation\\b", PREFIX + "filterTap"),
                noise.replaceFirst("\\bblueNoise\\b", PREFIX + "receiverNoise")
                        .replaceAll("\\b" + Pattern.quote(noiseSampler)
                                + "\\b", "BloodNativeNoise"),
                PREFIX,
                sign,
                direction,
                receiverOwnership(),
                PREFIX,
                PREFIX,
                initial,
                search,
                filter,
                cave);
        // Any failure in surface lighting fails the whole receiver.
        String[] surface = surfaceLighting(second, setup);
        if (surface == null) return null;
        code = code + surface[0];
        // Pack globals are renamed after assembly; the lookbehind skips swizzles and longer names,
        // so "float b" becomes "float extragore_chocapic_receiver_b" while "color.b" and "d0"
        // inside "d01" stay.
        for (String name : new String[]{"shadowMapResolution", "shadowDistance", "k", "d0", "d1",
                "a", "b", "calcDistort"}) {
            code = code.replaceAll("(?<![.\\w])" + name + "\\b", PREFIX + "receiver_" + name);
        }
        code = code.replaceAll("\\btexelFetch2D\\s*\\(", "texelFetch(")
                   .replaceAll("\\btexture2D\\s*\\(", "texture(");
        // Four entries: code, lookup-table name, sun lookup and shadow sampler name.
        return new String[]{code, surface[1], surface[2], shadowSampler};
    }

    private static String[] variantReceiver(
            ShaderSources.Program blocker,
            ShaderSources.Program terrain
    ) {
        if (!effective(terrain.fragment()) || !effective(terrain.vertex())) return null;
        String source = clean(terrain.fragment());
        String vertex = clean(terrain.vertex());
        String main = function(source, "main", "void", "(?:void)?");
        String setup = function(vertex, "main", "void", "(?:void)?");
        if (main == null || setup == null || main.contains("shading *= cloudShadow")) return null;
        // Looser than the legacy filter: any condition after "diffuseSun >" is accepted.
        String filter = block(main, "\\bif\\s*\\(\\s*diffuseSun\\s*>[^{}]+\\)\\s*\\{");
        String cave = block(main, "\\bif\\s*\\(\\s*(?:\\(\\s*)?diffuseSun\\s*\\*\\s*shading\\s*>[^{}]+\\)\\s*\\{");
        String distortion = function(source, "calcDistort", "float", "vec2\\s+worldpos");
        // The noise function is whichever of blueNoise or R2_dither main assigns to "noise".
        String noiseName = unique(main, "\\bfloat\\s+noise\\s*=\\s*(blueNoise|R2_dither)\\s*\\(\\s*\\)\\s*;");
        String noise = noiseName == null ? null : function(source, noiseName, "float", "(?:void)?");
        String constantsPattern = "(const\\s+float\\s+k\\s*=[^;]+;\\s*const\\s+float\\s+d0\\s*=[^;]+;"
                + "\\s*const\\s+float\\s+d1\\s*=[^;]+;\\s*float\\s+a\\s*=[^;]+;"
                + "\\s*float\\s+b\\s*=[^;]+;)";
        String constants = unique(source, constantsPattern);
        String resolution = unique(source, "(const\\s+int\\s+shadowMapResolution\\s*=\\s*" + NUMBER + "\\s*;)");
        String distance = unique(source, "(const\\s+float\\s+shadowDistance\\s*=\\s*" + NUMBER + "\\s*;)");
        String sign = unique(setup, "\\blightCol\\.a\\s*=\\s*(float\\s*\\(\\s*sunElevation\\s*>\\s*"
                + NUMBER + "\\s*\\)\\s*\\*\\s*" + NUMBER + "\\s*-\\s*" + NUMBER + ")\\s*;");
        String direction = unique(setup, "\\bWsunVec\\s*=\\s*(lightCol\\.a\\s*\\*\\s*"
                + "normalize\\s*\\(\\s*mat3\\s*\\(\\s*gbufferModelViewInverse\\s*\\)"
                + "\\s*\\*\\s*sunPosition\\s*\\))\\s*;");
        if (filter == null || cave == null || distortion == null || noise == null
                || constants == null || resolution == null || distance == null
                || sign == null || direction == null) return null;
        String sample = unique(filter, "(shadow2D\\s*\\(\\s*\\w+\\s*,\\s*vec3\\s*\\("
                + "\\s*projectedShadowPosition\\s*\\+\\s*vec3\\s*\\(\\s*rdMul\\s*"
                + "\\*\\s*offsetS\\s*,\\s*-\\s*diffthresh\\s*\\*\\s*weight\\s*"
                + "\\)\\s*\\)\\s*\\)\\.[xr])");
        String shadow = sample == null ? null : unique(sample, "shadow2D\\s*\\(\\s*(\\w+)\\s*,");
        String noiseSampler = unique(noise, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        // R2_dither needs no noise texture, so a missing sampler is accepted only for it; the
        // noise must still vary with frameCounter.
        if (shadow == null || noiseSampler == null && !noiseName.equals("R2_dither")
                || !noise.contains("frameCounter")) return null;
        String tapParameters = "int\\s+sampleNumber\\s*,\\s*int\\s+nb\\s*,\\s*float\\s+nbRot\\s*,"
                + "\\s*float\\s+jitter\\s*,\\s*float\\s+distort";
        // A filter using the fixed six-entry shadowOffsets table needs no tapLocation function and
        // no blocker search, but shading must start at 1.0.
        boolean fixed = filter.contains("shadowOffsets");
        String tap = fixed
                ? unique(source, "(const\\s+vec2\\s+shadowOffsets\\s*\\[\\s*6\\s*]\\s*=\\s*"
                + "vec2\\s*\\[\\s*6\\s*]\\s*\\([^;]+;)")
                : function(source, "tapLocation", "vec2", tapParameters);
        if (tap == null) return null;
        if (fixed && !Pattern.compile("float\\s+shading\\s*=\\s*1(?:\\.0*)?\\s*;")
                .matcher(main).find()) return null;
        // Defaults for the fixed form: no search code, no search functions and a constant seed.
        String search = "";
        String searchFunctions = "";
        String initial = "1.412, 0.1, 0.0";
        // The non-fixed form needs the blocker program, with constants and distortion equal to the
        // terrain's.
        if (!fixed) {
            if (blocker == null || !effective(blocker.fragment())) return null;
            String first = clean(blocker.fragment());
            String searchMain = function(first, "main", "void", "(?:void)?");
            String firstConstants = unique(first, constantsPattern);
            String firstDistortion = function(first, "calcDistort", "float", "vec2\\s+worldpos");
            if (searchMain == null || firstConstants == null || firstDistortion == null
                    || !numericSyntax(constants).equals(numericSyntax(firstConstants))) return null;
            String searchTap = function(first, "tapLocation", "vec2", tapParameters);
            search = block(searchMain,
                    "\\bif\\s*\\(\\s*NdotL\\s*>\\s*" + NUMBER + "\\s*\\|\\|\\s*translucent\\s*\\|\\|\\s*translucent2\\s*\\)\\s*\\{");
            // Captures the bn and noise statements that drive the search, so they can be prepended
            // to the search block.
            String phase = unique(searchMain, "(float\\s+bn\\s*=\\s*(?:blueNoise\\s*\\(\\s*gl_FragCoord\\.xy\\s*\\)"
                    + "|R2_dither\\s*\\(\\s*\\))\\s*;\\s*float\\s+noise\\s*=\\s*fract\\s*\\([^;]+;)");
            boolean searchR2 = phase != null && phase.contains("R2_dither");
            String searchNoise = function(first, searchR2 ? "R2_dither" : "blueNoise", "float",
                    searchR2 ? "(?:void)?" : "vec2\\s+coord");
            initial = unique(searchMain, output(first, 0) + "\\s*=\\s*vec4\\s*\\(\\s*"
                    + "(" + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*,\\s*"
                    + NUMBER + ")\\s*,\\s*" + NUMBER + "\\s*\\)\\s*;");
            if (search == null || searchTap == null || searchNoise == null
                    || phase == null || initial == null
                    || !numericSyntax(distortion).equals(numericSyntax(firstDistortion))) return null;
            String raw = unique(search, "(texelFetch(?:2D)?\\s*\\(\\s*\\w+\\s*,\\s*ivec2\\s*\\("
                    + "\\s*\\(\\s*projectedShadowPosition\\.xy\\s*\\+\\s*offsetS\\s*\\*"
                    + "\\s*rdMul\\s*\\)\\s*\\*\\s*shadowMapResolution\\s*\\)\\s*,\\s*0\\s*\\)\\.[xr])");
            String searchSampler = unique(searchNoise, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
            if (raw == null || searchSampler == null && !searchR2
                    || !search.contains("avgBlockerDepth")
                    || !search.contains("smoothstep")) return null;
            // The search is wrapped in its own brace block so its locals stay scoped.
            search = "{\n" + phase + "\n"
                    + search.replaceFirst("\\s*\\|\\|\\s*translucent\\s*\\|\\|\\s*translucent2", "")
                    .replace(raw, PREFIX + "blockerDepth(ivec2((projectedShadowPosition.xy + offsetS * rdMul) * shadowMapResolution), projectedShadowPosition.z)")
                    .replaceAll(output(first, 0) + "\\.([rgb])", "filtered.$1")
                    + "\n}\n";
            // Both noise function names are unified under one prefixed name, matching the renamed
            // definition below.
            search = search.replaceAll("\\b(?:blueNoise|R2_dither)\\b", PREFIX + "searchNoise")
                    .replaceAll("\\btapLocation\\b", PREFIX + "searchTap");
            searchFunctions = searchTap
                    .replaceFirst("\\btapLocation\\b", PREFIX + "searchTap") + "\n"
                    + searchNoise.replaceFirst("\\b(?:blueNoise|R2_dither)\\b", PREFIX + "searchNoise") + "\n";
            // With blueNoise, the search noise's texture is redirected to BloodNativeNoise;
            // R2_dither needs no texture.
            if (searchSampler != null)
                searchFunctions = searchFunctions.replaceAll("\\b"
                        + Pattern.quote(searchSampler) + "\\b", "BloodNativeNoise");
        }
        String contact = "";
        String depthSampler = null;
        // Ray-traced contact shadows pull in the ray tracer with its projection, depth
        // linearization and jitter offsets.
        if (cave.contains("rayTraceShadow")) {
            String ray = function(source, "rayTraceShadow", "float",
                    "vec3\\s+dir\\s*,\\s*vec3\\s+position\\s*,\\s*float\\s+dither");
            String project = function(source, "toClipSpace3", "vec3", "vec3\\s+viewSpacePosition");
            String linear = function(source, "linZ", "float", "float\\s+depth");
            String offsets = unique(vertex, "(const\\s+vec2\\s*\\[\\s*8\\s*]\\s+offsets\\s*=\\s*"
                    + "vec2\\s*\\[\\s*8\\s*]\\s*\\([^;]+;)");
            String offset = unique(setup, "\\bTAA_Offset\\s*=\\s*(offsets\\s*\\[\\s*frameCounter\\s*%\\s*8\\s*])\\s*;");
            if (ray == null || project == null || linear == null
                    || offsets == null || offset == null) return null;
            depthSampler = unique(ray, "texture(?:2D)?\\s*\\(\\s*(\\w+)\\s*,\\s*spos\\.xy\\s*\\)\\.x");
            // The ray tracer must read depth at spos.xy and declare quality 16, or the variant is
            // rejected.
            if (depthSampler == null || !ray.contains("const float quality = 16."))
                return null;
            // The pack's depth sampler becomes BloodNativeContactDepth, TAA_Offset becomes the
            // parenthesized offsets lookup, and the projection uniform becomes iris_ProjMat.
            contact = "uniform sampler2D BloodNativeContactDepth;\n"
                    + offsets + "\n" + linear + "\n"
                    + project.replaceAll("\\bgbufferProjection\\b", "iris_ProjMat") + "\n"
                    + ray.replaceAll("\\b" + Pattern.quote(depthSampler) + "\\b", "BloodNativeContactDepth")
                    .replaceAll("\\bTAA_Offset\\b", java.util.regex.Matcher.quoteReplacement("(" + offset + ")"))
                    + "\n";
            // Renamed in both the helpers and the cave branch so calls still resolve to the
            // prefixed definitions.
            for (String name : new String[]{"offsets", "linZ", "toClipSpace3", "rayTraceShadow"}) {
                contact = contact.replaceAll("\\b" + name + "\\b", PREFIX + "receiver_" + name);
                cave = cave.replaceAll("\\b" + name + "\\b", PREFIX + "receiver_" + name);
            }
        }
        String[] surface = surfaceLighting(source, setup);
        if (surface == null) return null;
        filter = filter.replace(sample, PREFIX + "receiverCompare(" + shadow + ", projectedShadowPosition + vec3(rdMul * offsetS, -diffthresh * weight))")
                .replaceAll("\\btapLocation\\b", PREFIX + "filterTap");
        // The fixed form leaves NdotLGeom unclamped and uses factor 1.0; the search form clamps it
        // and uses 1.0 - filtered.b.
        String code = ShaderAssets.source("compatibility/pack/chocapic/variant_receiver.glsl")
                .formatted(
                        resolution,
                        distance,
                        constants,
                        distortion,
                        searchFunctions,
                        tap.replaceFirst("\\btapLocation\\b", PREFIX + "filterTap"),
                        noise.replaceFirst("\\b" + noiseName + "\\b", PREFIX + "receiverNoise"),
                        PREFIX,
                        sign,
                        direction,
                        receiverOwnership(),
                        contact,
                        PREFIX,
                        PREFIX,
                        fixed ? "NdotLGeom" : "clamp(NdotLGeom, 0.0, 1.0)",
                        initial,
                        search,
                        fixed ? "1.0" : "1.0 - filtered.b",
                        sign,
                        filter,
                        cave,
                        surface[0]
                );
        // Same renaming as the legacy path, plus the shadowOffsets table.
        for (String name : new String[]{
                "shadowMapResolution", "shadowDistance", "shadowOffsets", "k", "d0", "d1", "a", "b", "calcDistort"
        }) code = code.replaceAll("(?<![.\\w])" + name + "\\b", PREFIX + "receiver_" + name);
        if (noiseSampler != null)
            code = code.replaceAll("\\b" + Pattern.quote(noiseSampler) + "\\b", "BloodNativeNoise");
        code = code.replaceAll("\\btexelFetch2D\\s*\\(", "texelFetch(")
                   .replaceAll("\\btexture2D\\s*\\(", "texture(");
        // The fifth entry exists only with contact shadows, which is what every length > 4 test
        // checks.
        return depthSampler == null
                ? new String[]{code, surface[1], surface[2], shadow}
                : new String[]{code, surface[1], surface[2], shadow, depthSampler};
    }

    private static String receiverOwnership() {
        return ShaderAssets.source("compatibility/pack/chocapic/receiver_ownership.glsl");
    }

    /**
     * Rebuilds the pack's terrain lighting as a function: the sun colour and six ambient colours
     * must all be fetched from the same lookup table in the vertex shader.
     */
    private static String[] surfaceLighting(String source, String setup) {
        String main = function(source, "main", "void", "(?:void)?");
        String fetch = "texelFetch(?:2D)?\\s*\\(\\s*\\w+\\s*,\\s*ivec2\\s*\\(\\s*" + NUMBER
                + "\\s*,\\s*" + NUMBER + "\\s*\\)\\s*,\\s*" + NUMBER
                + "\\s*\\)\\.rgb";
        String sun = unique(setup, "\\bvec3\\s+sc\\s*=\\s*(" + fetch + ")\\s*;");
        if (sun == null) return null;
        String table = unique(sun, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        StringBuilder inputs = new StringBuilder("vec3 directLightCol = " + sun + ";\n");
        for (String name : new String[]{
                "ambientUp", "ambientDown", "ambientLeft", "ambientRight", "ambientB", "ambientF"
        }) {
            String value = unique(setup, "\\b" + name + "\\s*=\\s*(" + fetch + ")\\s*;");
            // A missing ambient input, or one read from another table, rejects the whole lighting.
            if (value == null || !table.equals(unique(value, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,")))
                return null;
            inputs.append("vec3 ").append(name).append(" = ").append(value).append(";\n");
        }
        // Requires the ambient block to be exactly one declaration followed by five += lines.
        String ambient = unique(main, "(vec3\\s+ambientCoefs\\s*=\\s*normal\\s*/[^;]+;"
                + "\\s*vec3\\s+ambientLight\\s*=[^;]+;"
                + "(?:\\s*ambientLight\\s*\\+=[^;]+;){5})");
        String lightmap = unique(main, "(vec3\\s+custom_lightmap\\s*=\\s*texture(?:2D)?\\s*\\(\\s*"
                + Pattern.quote(table) + "\\s*,[^;]+;)");
        Matcher analytic = Pattern.compile("(ambientLight\\s*=\\s*ambientLight\\s*\\*\\s*"
                + "custom_lightmap\\.x\\s*\\+\\s*custom_lightmap\\.z\\s*\\*\\s*"
                + "vec3\\s*\\([^;]+;)").matcher(main);
        if (ambient == null || lightmap == null || !analytic.find()) return null;
        // The lightmap application may repeat in main, but every repeat must be numerically
        // identical to the first, so the single copy used is the right one.
        String apply = analytic.group(1);
        while (analytic.find()) if (!numericSyntax(apply).equals(numericSyntax(analytic.group(1)))) return null;
        // The final colour write must start with ((shading * diffuseSun [+ SSS]) / pi, with
        // repeats identical as above.
        Matcher result = Pattern.compile(output(source, 0) + "\\.rgb\\s*=\\s*"
                + "(\\(\\(\\s*shading\\s*\\*\\s*diffuseSun(?:\\s*\\+\\s*SSS)?\\s*\\)\\s*/\\s*pi[^;]+)\\s*;").matcher(main);
        if (!result.find()) return null;
        String color = result.group(1);
        while (result.find()) if (!numericSyntax(color).equals(numericSyntax(result.group(1)))) return null;
        String pi = unique(source, "(const\\s+float\\s+pi\\s*=\\s*" + NUMBER + "\\s*;)");
        if (pi == null) return null;
        // emitting is declared as 0.0 only when the colour formula refers to it.
        String code = ShaderAssets.source("compatibility/pack/chocapic/surface_lighting.glsl")
                .formatted(PREFIX, pi, PREFIX,
                        color.contains("emitting") ? "float emitting = 0.0;\n" : "",
                        inputs, ambient, lightmap, apply, color);
        // Returns code, the table sampler name and the sun lookup, which receiverSource later
        // compares with the particle shader's.
        return new String[]{code, table, sun};
    }

    private String[] receiverSource(String source) {
        String main = function(source, "main", "void", "(?:void)?");
        // The particle fragment's own direct-light lookup tells which table sampler name it uses.
        String lookup = unique(main, "\\bvec3\\s+direct\\s*=\\s*(texelFetch(?:2D)?\\s*\\("
                + "[^;]+?\\)\\.rgb)\\s*/\\s*" + NUMBER + "\\s*;");
        if (lookup == null) return null;
        String table = unique(lookup, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        // After renaming the pack's table to the particle's, both sun lookups must match
        // numerically, proving the same texel is read.
        String mapped = receiver[2].replaceAll("\\b" + Pattern.quote(receiver[1]) + "\\b", table);
        if (!numericSyntax(mapped.replace("texelFetch2D", "texelFetch"))
                .equals(numericSyntax(lookup.replace("texelFetch2D", "texelFetch")))) return null;
        // The particle fragment must declare exactly one sampler2DShadow, which takes the place of
        // the pack's shadow sampler.
        String shadow = unique(source, "\\buniform\\s+sampler2DShadow\\s+(\\w+)\\s*;");
        if (shadow == null) return null;
        String declarations = "";
        // Contact receivers need four more uniforms; missing ones are declared, and a declared one
        // with another type rejects the splice.
        String[] names = receiver.length > 4
                ? new String[]{
                "frameCounter",
                "sunPosition",
                "sunElevation",
                "eyeBrightnessSmooth",
                "near",
                "far",
                "iris_ProjMat"
        }
                : new String[]{"frameCounter", "sunPosition", "sunElevation", "eyeBrightnessSmooth"};
        String[] types = receiver.length > 4
                ? new String[]{"int", "vec3", "float", "ivec2", "float", "float", "mat4"}
                : new String[]{"int", "vec3", "float", "ivec2"};
        for (int i = 0; i < names.length; i++) {
            Matcher uniform = Pattern.compile("\\buniform\\s+(\\w+)\\s+" + names[i] + "\\s*;")
                    .matcher(source);
            if (!uniform.find()) declarations += "uniform " + types[i] + " " + names[i] + ";\n";
            else if (!uniform.group(1).equals(types[i])) return null;
        }
        // Returns the receiver code with table and shadow samplers renamed, plus the uniform
        // declarations to add.
        return new String[]{receiver[0].replaceAll("\\b" + Pattern.quote(receiver[1]) + "\\b", table)
                .replaceAll("\\b" + Pattern.quote(receiver[3]) + "\\b", shadow), declarations};
    }

    /**
     * Returns the whole statement from the match to its matching brace. Example: for "if (x) { a {
     * b } c } d" it returns "if (x) { a { b } c }"; unbalanced braces or a second match give null.
     */
    private static String block(String source, String startPattern) {
        Matcher matcher = Pattern.compile(startPattern).matcher(source);
        if (!matcher.find()) return null;
        int start = matcher.start();
        int end = matcher.end();
        int depth = 1;
        for (; end < source.length() && depth != 0; end++)
            if (source.charAt(end) == '{') depth++;
            else if (source.charAt(end) == '}') depth--;
        return depth == 0 && !matcher.find() ? source.substring(start, end) : null;
    }

    /**
     * Validates a particle fragment against the pack's lighting shape and returns the lighting
     * helper built from it, or null; configure also uses it as the particle check.
     */
    private String lighting(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        String linear = function(source, "toLinear", "vec3", "vec3\\s+sRGB");
        if (main == null || linear == null || normalization(main) == null) return null;
        String n = NUMBER;
        // toLinear must be the cubic form sRGB * (sRGB * (sRGB * n + n) + n).
        if (!body(linear).matches("\\s*return\\s+sRGB\\s*\\*\\s*\\(\\s*sRGB\\s*\\*\\s*"
                + "\\(\\s*sRGB\\s*\\*\\s*" + n + "\\s*\\+\\s*" + n + "\\s*\\)\\s*\\+\\s*" + n
                + "\\s*\\)\\s*;\\s*")) return null;
        String sun = unique(main, "\\bfloat\\s+diffuseSun\\s*=\\s*(" + n + ")\\s*;");
        String direct = unique(main, "\\bvec3\\s+direct\\s*=\\s*(texelFetch(?:2D)?\\s*\\("
                + "\\s*\\w+\\s*,\\s*ivec2\\s*\\(\\s*" + n + "\\s*,\\s*" + n + "\\s*\\)\\s*,"
                + "\\s*" + n + "\\s*\\)\\.rgb\\s*/\\s*" + n + ")\\s*;");
        if (sun == null || direct == null) return null;
        String sampler = unique(direct, "\\btexelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        String ambient = unique(main, "\\bvec3\\s+ambient\\s*=\\s*(texture(?:2D)?\\s*\\("
                + "\\s*" + Pattern.quote(sampler) + "\\s*,\\s*\\(\\s*lmtexcoord\\.zw\\s*\\*\\s*"
                + n + "\\s*\\+\\s*" + n + "\\s*\\)\\s*\\*\\s*texelSize\\s*\\)\\.rgb)\\s*;");
        String diffuse = unique(main, "\\bvec3\\s+diffuseLight\\s*=\\s*"
                + "(direct\\s*\\*\\s*lmtexcoord\\.w\\s*\\+\\s*ambient)\\s*;");
        String output = unique(main, "(?:gl_FragData\\s*\\[\\s*0\\s*]|\\w+)\\.rgb\\s*=\\s*"
                + "(diffuseLight\\s*\\*\\s*albedo(?:\\s*[*/]\\s*" + n + ")+?)\\s*;");
        // Both direct *= diffuseSun and direct *= shading must be present, as must the bicubic
        // shadow lookup and avgBlockLum.
        if (ambient == null || diffuse == null || output == null
                || !Pattern.compile("\\bdirect\\s*\\*=\\s*diffuseSun\\s*;").matcher(main).find()
                || !Pattern.compile("\\bdirect\\s*\\*=\\s*shading\\s*;").matcher(main).find()
                || !main.contains("shadow2D_bicubic") || !main.contains("avgBlockLum")) return null;
        // Without the trailing scale, the fullbright branch in preTranslucentParticleFragment
        // could not be built.
        String scale = unique(output, "\\*\\s*((?:0)?\\.1(?:0*)?[fF]?)\\s*$");
        if (scale == null) return null;
        String particleShadow = particleVisibility(main);
        if (particleShadow == null) return null;
        String emission = fullbrightHelper(source);
        return ShaderAssets.source("compatibility/pack/chocapic/lighting.glsl")
                .formatted(particleShadow, emission, PREFIX, scale,
                emission.isEmpty() ? "" : " / " + PREFIX + "exposure()", sun, direct,
                ambient, diffuse, output);
    }

    /**
     * Builds a function that re-runs the receiver's shadow block on its own, collecting shading in
     * a local instead of scaling direct; direct must appear exactly once in that block.
     */
    private static String particleVisibility(String main) {
        String position = unique(main,
                "(vec3\\s+fragpos\\s*=\\s*toScreenSpace\\s*\\([^;]+\\)\\s*;)");
        String offset = unique(main, "(vec2\\s+tempOffset\\s*=\\s*"
                + "offsets\\s*\\[\\s*framemod8\\s*]\\s*;)");
        String sun = unique(main, "(float\\s+diffuseSun\\s*=\\s*" + NUMBER + "\\s*;)");
        String receiver = block(main, "\\bif\\s*\\(\\s*diffuseSun\\s*>\\s*"
                + NUMBER + "\\s*\\)\\s*\\{");
        if (position == null || offset == null || sun == null || receiver == null
                || !position.contains("gl_FragCoord.xyz") || !receiver.contains("calcDistort")
                || !receiver.contains("shadow2D_bicubic")
                || unique(receiver, "(direct\\s*\\*=\\s*shading\\s*;)") == null
                || Pattern.compile("\\bdirect\\b").matcher(receiver).results().count() != 1L) return null;
        return "float " + PREFIX + "particleVisibility() {\n"
                + offset + "\n" + position + "\n" + sun + "\nfloat " + PREFIX + "particleShadow = 1.0;\n"
                + receiver.replaceAll("\\bdirect\\s*\\*=\\s*shading\\s*;", PREFIX + "particleShadow *= shading;")
                + "\nreturn " + PREFIX + "particleShadow;\n}\n";
    }

    /**
     * composite15 must assign exposure exactly once in its vertex shader and use exposure.rgb
     * exactly once in its fragment; the rgb and alpha texel fetches must be identical.
     */
    private static String exposureLookup(ShaderSources.Program program) {
        if (!effective(program.vertex()) || !effective(program.fragment())) return null;
        String vertex = function(clean(program.vertex()), "main", "void", "(?:void)?");
        String fragment = function(clean(program.fragment()), "main", "void", "(?:void)?");
        if (vertex == null || fragment == null
                || Pattern.compile("\\bexposure(?:\\.[rgba]+)?\\s*[-+*/]?=")
                .matcher(vertex).results().count() != 1L
                || Pattern.compile("\\bexposure\\.rgb\\b").matcher(fragment)
                .results().count() != 1L) return null;
        // Only colortex4 or gaux1 fetches at integer texel coordinates are accepted.
        String lookup = "texelFetch(?:2D)?\\s*\\(\\s*(?:colortex4|gaux1)\\s*,\\s*ivec2\\s*\\("
                + "\\s*\\d+\\s*,\\s*\\d+\\s*\\)\\s*,\\s*0\\s*\\)\\.r";
        Matcher value = Pattern.compile("\\bexposure\\s*=\\s*vec4\\s*\\(\\s*(" + lookup + ")\\s*\\*\\s*"
                        + "vec3\\s*\\(\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*,\\s*" + NUMBER
                        + "\\s*\\)\\s*,\\s*(" + lookup + ")\\s*\\)(?:\\s*\\*\\s*" + NUMBER + ")?\\s*;")
                .matcher(vertex);
        if (!value.find()) return null;
        String rgb = value.group(1);
        String alpha = value.group(2);
        if (value.find() || !numericSyntax(rgb).equals(numericSyntax(alpha))
                || !Pattern.compile("\\bcol\\s*=\\s*[^;]+\\*\\s*exposure\\.rgb\\s*;")
                .matcher(fragment).find()) return null;
        return rgb;
    }

    /**
     * Returns an empty string when exposure is unknown or the fragment's direct lookup uses
     * neither accepted sampler; callers treat empty as "no divisor".
     */
    private String fullbrightHelper(String source) {
        if (fullbrightExposure == null) return "";
        String sampler = unique(source, "\\bvec3\\s+direct\\s*=\\s*texelFetch(?:2D)?\\s*\\("
                + "\\s*(gaux1|colortex4)\\s*,");
        if (sampler == null) return "";
        String lookup = fullbrightExposure
                .replaceAll("\\b(?:colortex4|gaux1)\\b", sampler)
                .replace("texelFetch2D", "texelFetch");
        // Bad exposure values fall back to 1.0: a fetched e of 0.0, NaN or infinity yields 1.0, so
        // the fullbright division never divides by zero.
        return "float " + PREFIX + "exposure() {\nfloat e = " + lookup
                + ";\nreturn e > 0.0 && !isnan(e) && !isinf(e) ? e : 1.0;\n}\n";
    }

    /**
     * The normalization write must exist exactly once, with the same target on both sides (\1),
     * and be followed, at or after its end, by exactly one albedo = toLinear(target) statement; it
     * returns the statement text so callers can remove it.
     */
    private static String normalization(String main) {
        String expression = "((?:gl_FragData\\s*\\[\\s*0\\s*]|\\w+)\\.rgb)\\s*=\\s*"
                + "clamp\\s*\\(\\s*(?:\\(\\s*\\1\\s*\\)|\\1)\\s*\\*\\s*pow\\s*\\("
                + "\\s*avgBlockLum\\s*,\\s*-\\s*" + NUMBER + "\\s*\\)\\s*\\*\\s*"
                + NUMBER + "\\s*,\\s*0(?:\\.0*)?[fF]?\\s*,\\s*1(?:\\.0*)?[fF]?\\s*\\)\\s*;";
        Matcher matcher = Pattern.compile(expression).matcher(main);
        if (!matcher.find()) return null;
        String result = matcher.group();
        String output = matcher.group(1);
        int end = matcher.end();
        if (matcher.find()) return null;
        Matcher albedo = Pattern.compile("\\bvec3\\s+albedo\\s*=\\s*toLinear\\s*\\(\\s*"
                + Pattern.quote(output) + "\\s*\\)\\s*;").matcher(main);
        return albedo.find() && albedo.start() >= end && !albedo.find() ? result : null;
    }

    /**
     * An atmosphere pass qualifies only if main computes atmosphere and volumetric rays, and
     * writes three colour values to slot 0 as vec4(value, 1.0).
     */
    private static String preWaterProvider(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        String noise = function(source, "blueNoise", "float", "(?:void)?");
        if (main == null || noise == null || !main.contains("calculateAtmosphere")
                || !main.contains("getVolumetricRays") || !source.contains("eyeBrightnessSmooth.y")) return null;
        String sampler = unique(noise, "\\btexelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        // The noise must come from a texture and vary with frameCounter.
        if (sampler == null || !noise.contains("frameCounter")) return null;
        String target = output(source, 0);
        for (String value : new String[]{"lightSourceColor", "ambientUp", "ambientDown"}) {
            if (!Pattern.compile(target + "\\s*=\\s*vec4\\s*\\(\\s*" + value + "\\s*,"
                    + "\\s*1(?:\\.0*)?[fF]?\\s*\\)\\s*;").matcher(main).find()) return null;
        }
        return sampler;
    }

    private static String contactDepthSampler(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        String linear = function(source, "linZ", "float", "float\\s+depth");
        // linZ must be exactly the standard linearization from near and far after numeric
        // normalization.
        if (main == null || linear == null || !numericSyntax(body(linear))
                .equals(numericSyntax("return (2.0 * near) / (far + near - depth * (far - near));")))
            return null;
        String sampler = unique(main, "\\bfloat\\s+newTex\\s*=\\s*texelFetch(?:2D)?\\s*"
                + "\\(\\s*(\\w+)\\s*,\\s*ivec2\\s*\\(\\s*gl_FragCoord\\.xy\\s*\\*\\s*"
                + "4(?:\\.0*)?\\s*\\)\\s*,\\s*0\\s*\\)\\.x\\s*;");
        String expected = "if (newTex < 1.0) gl_FragData[0] = vec4(oldTex, linZ(newTex)*linZ(newTex)"
                + "*65000.0); else gl_FragData[0] = vec4(oldTex, 2.0);";
        int condition = main.indexOf("if");
        if (condition < 0) return null;
        // The text from the first "if" to main's last brace, with the output name rewritten to
        // gl_FragData[0], must equal the expected statement after normalization.
        String tail = main.substring(condition, main.lastIndexOf('}'))
                .replaceAll(output(source, 0), "gl_FragData[0]");
        return sampler != null && numericSyntax(tail).equals(numericSyntax(expected))
                ? sampler
                : null;
    }

    /**
     * Each uniform must exist, be active with a location, and have the exact type and size 1.
     */
    private static boolean contactUniforms(int program) {
        String[] names = {"near", "far", "sunVec", "texelSize"};
        int[] types = {GL11.GL_FLOAT, GL11.GL_FLOAT, GL20.GL_FLOAT_VEC3, GL20.GL_FLOAT_VEC2};
        for (int i = 0; i < names.length; i++) {
            int index = GL31.glGetUniformIndices(program, names[i]);
            if (index == GL31.GL_INVALID_INDEX
                    || GL20.glGetUniformLocation(program, names[i]) < 0
                    || GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_TYPE) != types[i]
                    || GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_SIZE) != 1) return false;
        }
        return true;
    }

    private static boolean waterUniforms(int program) {
        String[] names = {"sunPosition", "sunElevation", "eyeBrightnessSmooth", "frameCounter"};
        int[] types = {GL20.GL_FLOAT_VEC3, GL11.GL_FLOAT, GL20.GL_INT_VEC2, GL11.GL_INT};
        for (int i = 0; i < names.length; i++) {
            int index = GL31.glGetUniformIndices(program, names[i]);
            if (index == GL31.GL_INVALID_INDEX
                    || GL20.glGetUniformLocation(program, names[i]) < 0
                    || GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_TYPE) != types[i]
                    || GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_SIZE) != 1) return false;
        }
        return true;
    }

    /**
     * Extracts the entry program's water volumetrics into reusable helpers; any missing helper or
     * changed formula returns null.
     */
    private static String[] scattering(ShaderSources.Program program) {
        if (!effective(program.vertex()) || !effective(program.fragment())) return null;
        String source = clean(program.fragment());
        String vertex = clean(program.vertex());
        String main = function(source, "main", "void", "(?:void)?");
        String setup = function(vertex, "main", "void", "(?:void)?");
        if (main == null || setup == null || waterMask(source) == null) return null;
        String integrate = function(source, "waterVolumetrics", "void", "[^()]*");
        String project = function(source, "toShadowSpaceProjected", "vec3", "vec3\\s+p3");
        String phase = function(source, "phaseg", "float", "float\\s+x\\s*,\\s*float\\s+g");
        String norm = function(source, "normVec", "vec3", "vec3\\s+vec");
        String distortion = function(source, "calcDistort", "float", "vec2\\s+worldpos");
        String noiseName = unique(main, "\\bfloat\\s+noise\\s*=\\s*(blueNoise|R2_dither)\\s*\\(\\s*\\)\\s*;");
        String noise = noiseName == null ? null : function(source, noiseName, "float", "(?:void)?");
        String pi = unique(source, "(const\\s+float\\s+pi\\s*=\\s*" + NUMBER + "\\s*;)");
        String constants = unique(source, "(const\\s+float\\s+k\\s*=[^;]+;\\s*"
                + "const\\s+float\\s+d0\\s*=[^;]+;\\s*const\\s+float\\s+d1\\s*=[^;]+;\\s*"
                + "float\\s+a\\s*=[^;]+;\\s*float\\s+b\\s*=[^;]+;)");
        if (integrate == null || project == null || phase == null || norm == null
                || distortion == null || noise == null || pi == null || constants == null
                || !Pattern.compile("\\binColor\\s*\\*=\\s*exp\\s*\\("
                + "\\s*-\\s*rayLength\\s*\\*\\s*waterCoefs\\s*\\)\\s*;").matcher(integrate).find()
                || !Pattern.compile("\\binColor\\s*\\+=\\s*vL\\s*;").matcher(integrate).find()) return null;
        String n = NUMBER;
        String fetch = "texelFetch(?:2D)?\\s*\\(\\s*\\w+\\s*,\\s*ivec2\\s*\\(\\s*"
                + n + "\\s*,\\s*" + n + "\\s*\\)\\s*,\\s*" + n + "\\s*\\)\\.rgb";
        String sun = unique(setup, "\\bvec3\\s+sc\\s*=\\s*(" + fetch + ")\\s*;");
        String ambient = unique(setup, "\\bambientUp\\s*=\\s*(" + fetch + ")\\s*;");
        String sign = unique(setup, "\\blightCol\\.a\\s*=\\s*(float\\s*\\(\\s*sunElevation\\s*>\\s*"
                + n + "\\s*\\)\\s*\\*\\s*" + n + "\\s*-\\s*" + n + ")\\s*;");
        String direction = unique(setup, "\\bWsunVec\\s*=\\s*(lightCol\\.a\\s*\\*\\s*"
                + "normalize\\s*\\(\\s*mat3\\s*\\(\\s*gbufferModelViewInverse\\s*\\)"
                + "\\s*\\*\\s*sunPosition\\s*\\))\\s*;");
        if (sun == null || ambient == null || sign == null || direction == null
                || !Pattern.compile("\\blightCol\\.rgb\\s*=\\s*sc\\s*;").matcher(setup).find())
            return null;
        String table = unique(sun, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        if (!table.equals(unique(ambient, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,"))) return null;
        String scatter = unique(main, "(vec3\\s+scatterCoef\\s*=\\s*dirtAmount\\s*\\*"
                + "\\s*vec3\\s*\\([^;]+\\)\\s*(?:/\\s*pi\\s*)?;)");
        // The depth estimate statements must be followed by the waterVolumetrics call with this
        // exact argument list.
        Matcher segment = Pattern.compile("(float\\s+Vdiff\\s*=\\s*distance\\s*\\(\\s*fragpos\\s*,"
                + "\\s*fragpos0\\s*\\)\\s*;\\s*float\\s+VdotU\\s*=\\s*np3\\.y\\s*;\\s*"
                + "float\\s+estimatedDepth\\s*=\\s*Vdiff\\s*\\*\\s*abs\\s*\\(\\s*VdotU"
                + "\\s*\\)\\s*;\\s*float\\s+estimatedSunDepth\\s*=\\s*estimatedDepth"
                + "\\s*/\\s*abs\\s*\\(\\s*(?:WsunVec|refractedSunVec)\\.y\\s*\\)\\s*;"
                + "\\s*vec3\\s+lightColVol\\s*=[^;]+;\\s*"
                + "vec3\\s+ambientColVol\\s*=[^;]+;)"
                + "\\s*if\\s*\\(\\s*isEyeInWater\\s*==\\s*0\\s*\\)\\s*"
                + "waterVolumetrics\\s*\\(\\s*[^,]+,\\s*fragpos0\\s*,\\s*fragpos\\s*,"
                + "\\s*estimatedDepth\\s*,\\s*estimatedSunDepth\\s*,\\s*Vdiff\\s*,"
                + "\\s*noise\\s*,\\s*totEpsilon\\s*,\\s*scatterCoef\\s*,"
                + "\\s*ambientColVol\\s*,\\s*lightColVol\\s*,"
                + "\\s*dot\\s*\\(\\s*np3\\s*,\\s*WsunVec\\s*\\)\\s*\\)\\s*;").matcher(main);
        if (scatter == null || !segment.find()) return null;
        String refraction = "";
        // When the sun depth uses refractedSunVec, the vertex shader's refract call must be the
        // expected one, and it is re-declared locally.
        if (segment.group(1).contains("refractedSunVec")) {
            String expression = unique(setup,
                    "\\brefractedSunVec\\s*=\\s*(refract\\s*\\([^;]+\\))\\s*;");
            if (expression == null || !numericSyntax(expression)
                    .equals(numericSyntax("refract(WsunVec,-vec3(0.0,1.0,0.0),1.0/1.33333)")))
                return null;
            refraction = "vec3 refractedSunVec = " + expression + ";\n";
        }
        String noiseSampler = unique(noise, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        if (noiseSampler == null && !noiseName.equals("R2_dither")
                || !noise.contains("frameCounter")) return null;
        // Helpers are concatenated in dependency order: constants first, then functions that use
        // them.
        String helpers = pi + "\n" + constants + "\n" + distortion + "\n"
                + project + "\n" + phase + "\n" + norm + "\n" + noise + "\n" + integrate;
        if (noiseSampler != null)
            helpers = helpers.replaceAll("\\b" + Pattern.quote(noiseSampler) + "\\b",
                    "BloodNativeWaterNoise");
        String lighting = "vec4 lightCol;\nlightCol.a = " + sign + ";\nlightCol.rgb = " + sun
                + ";\nvec3 ambientUp = " + ambient + ";\nvec3 WsunVec = " + direction + ";\n"
                + refraction;
        String receiver = ShaderAssets.source("compatibility/pack/chocapic/scattering_receiver.glsl")
                .formatted(scatter, noiseName, segment.group(1), PREFIX);
        // Renamed in both helpers and receiver body so the pack's globals cannot collide with the
        // particle shader's.
        for (String name : new String[]{
                "pi", "k", "d0", "d1", "a", "b", "calcDistort", "toShadowSpaceProjected",
                "phaseg", "normVec", "blueNoise", "R2_dither", "waterVolumetrics"
        }) {
            helpers = helpers.replaceAll("(?<![.\\w])" + name + "\\b", PREFIX + name);
            receiver = receiver.replaceAll("(?<![.\\w])" + name + "\\b", PREFIX + name);
        }
        helpers = helpers.replaceAll("\\btexelFetch2D\\s*\\(", "texelFetch(")
                .replaceAll("\\bshadow2D\\s*\\(", PREFIX + "shadowSample(");
        // shadow2D calls are routed to a wrapper that turns texture()'s float into vec4, so
        // existing swizzles on the result still compile.
        helpers = "vec4 " + PREFIX + "shadowSample(sampler2DShadow map, vec3 p) { return "
                + "vec4(texture(map,p)); }\n" + helpers;
        // Five entries; index order matters to earlyScattering.
        return new String[]{helpers, lighting, receiver, table, sun};
    }

    private String[] earlyScattering(String source, String main) {
        if (waterScattering == null) return null;
        // As in receiverSource, the particle shader's table name is mapped in and the sun lookups
        // must match numerically.
        String lookup = unique(main, "\\bvec3\\s+direct\\s*=\\s*(texelFetch(?:2D)?\\s*\\("
                + "[^;]+?\\)\\.rgb)\\s*/\\s*" + NUMBER + "\\s*;");
        if (lookup == null) return null;
        String table = unique(lookup, "texelFetch(?:2D)?\\s*\\(\\s*(\\w+)\\s*,");
        String mappedSun = waterScattering[4]
                .replaceAll("\\b" + Pattern.quote(waterScattering[3]) + "\\b", table);
        if (!numericSyntax(mappedSun.replace("texelFetch2D", "texelFetch"))
                .equals(numericSyntax(lookup.replace("texelFetch2D", "texelFetch")))) return null;
        // Uniforms are added only when undeclared; a declaration of the wrong type rejects early
        // scattering.
        String declarations = "uniform sampler2D BloodNativeWaterNoise;\n";
        String[] types = {"vec3", "float", "ivec2", "int", "vec3"};
        String[] names = {
                "sunPosition",
                "sunElevation",
                "eyeBrightnessSmooth",
                "frameCounter",
                "cameraPosition"
        };
        for (int i = 0; i < names.length; i++) {
            Matcher uniform = Pattern.compile("\\buniform\\s+(\\w+)\\s+" + names[i] + "\\s*;")
                    .matcher(source);
            if (!uniform.find()) declarations += "uniform " + types[i] + " " + names[i] + ";\n";
            else if (!uniform.group(1).equals(types[i])) return null;
        }
        String lighting = waterScattering[1]
                .replaceAll("\\b" + Pattern.quote(waterScattering[3]) + "\\b", table)
                .replaceAll("\\btexelFetch2D\\s*\\(", "texelFetch(");
        // Returns the declarations to insert before main and the code to run inside the
        // attenuation block.
        return new String[]{declarations + waterScattering[0] + "\n", lighting + waterScattering[2]};
    }

    private static String coefficients(String fragment) {
        if (!effective(fragment)) return null;
        String main = function(clean(fragment), "main", "void", "(?:void)?");
        if (main == null) return null;
        // Accepts vec3 constructors with one to three components.
        String vector = "vec3\\s*\\(\\s*" + NUMBER + "(?:\\s*,\\s*" + NUMBER + "){0,2}\\s*\\)";
        String pattern = "(float\\s+dirtAmount\\s*=\\s*" + NUMBER + "\\s*;\\s*"
                + "vec3\\s+waterEpsilon\\s*=\\s*" + vector + "\\s*;\\s*"
                + "vec3\\s+dirtEpsilon\\s*=\\s*" + vector + "\\s*;\\s*"
                + "vec3\\s+totEpsilon\\s*=\\s*dirtEpsilon\\s*\\*\\s*dirtAmount\\s*\\+"
                + "\\s*waterEpsilon\\s*;)";
        return unique(main, pattern);
    }

    private static boolean sameCoefficients(String first, String second) {
        return first != null && second != null
                && numericSyntax(first).equals(numericSyntax(second));
    }

    /**
     * Makes numeric spelling irrelevant. Example: "vec3( 1.0 , 0.50 )" and "vec3(1.,.5f)" both
     * become "vec3(0x1.0p0,0x1.0p-1)"; the lookarounds leave digits inside names like d0 or
     * colortex4 alone.
     */
    private static String numericSyntax(String value) {
        Matcher numbers = Pattern.compile("(?<![\\w.])" + NUMBER + "(?![\\w.])").matcher(value);
        StringBuilder result = new StringBuilder();
        while (numbers.find())
            numbers.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(
                    Double.toHexString(Double.parseDouble(numbers.group().replaceAll("[fF]$", "")))));
        numbers.appendTail(result);
        return result.toString().replaceAll("\\s+", "");
    }

    /**
     * Example: with "layout(location = 0) out vec4 fragColor;" it returns "\bfragColor"; two such
     * declarations give "(?!)", which never matches; without one it matches gl_FragData[0] or
     * iris_FragData0.
     */
    private static String output(String source, int slot) {
        Matcher declaration = Pattern.compile("layout\\s*\\(\\s*location\\s*=\\s*" + slot
                + "\\s*\\)\\s*out\\s+vec4\\s+(\\w+)\\s*;").matcher(source);
        if (declaration.find()) {
            String name = declaration.group(1);
            return declaration.find() ? "(?!)" : "\\b" + Pattern.quote(name);
        }
        return "(?:gl_FragData\\s*\\[\\s*" + slot + "\\s*]|\\biris_FragData" + slot + "\\b)";
    }

    private static String colorClamp(String fragment) {
        if (transparencySampler(fragment) == null) return null;
        String source = clean(fragment);
        // Bounds may be literals or products of literals, for example "0.0, 1.0" or "0.0,
        // 2.0*1.5".
        String n = "(?:" + NUMBER + "(?:\\s*\\*\\s*" + NUMBER + ")*)";
        int slot = transparencyOutput(source);
        if (slot < 0) return null;
        return unique(function(source, "main", "void", "(?:void)?"),
                output(source, slot) + "\\.rgb\\s*=\\s*clamp\\s*\\(\\s*color\\s*,\\s*"
                        + "(" + n + "\\s*,\\s*" + n + ")\\s*\\)\\s*;"
        );
    }

    /**
     * Exactly one clamped colour write across slots 0 and 1 is allowed; writes in both slots, or
     * twice in one, give -1.
     */
    private static int transparencyOutput(String source) {
        String main = function(source, "main", "void", "(?:void)?");
        if (main == null) return -1;
        int result = -1;
        for (int slot = 0; slot < 2; slot++) {
            Matcher write = Pattern.compile(output(source, slot)
                    + "\\.rgb\\s*=\\s*clamp\\s*\\(\\s*color\\s*,[^;]+\\)\\s*;").matcher(main);
            if (write.find()) {
                if (result >= 0 || write.find()) return -1;
                result = slot;
            }
        }
        return result;
    }

    /**
     * The underwater branch is an else block opening with dirtAmount; inside it, the depth read,
     * position, volumetrics call and clamped result must appear in that order.
     */
    private static String underwaterBody(String fragment) {
        if (!effective(fragment) || coefficients(fragment) == null
                || fogDepthSampler(fragment) == null) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        String integrator = function(source, "waterVolumetrics", "void", "[^()]*");
        if (integrator == null || !Pattern.compile("\\binColor\\s*\\+=\\s*vL\\s*;")
                .matcher(integrator).find()) return null;
        Matcher start = Pattern.compile("\\belse\\s*\\{\\s*float\\s+dirtAmount\\b").matcher(main);
        if (!start.find()) return null;
        int open = main.indexOf('{', start.start());
        int end = open + 1;
        int braces = 1;
        for (; end < main.length() && braces != 0; end++)
            if (main.charAt(end) == '{') braces++;
            else if (main.charAt(end) == '}') braces--;
        // A second such else branch makes the choice ambiguous.
        if (braces != 0 || start.find()) return null;
        String branch = main.substring(open + 1, end - 1);
        String depth = unique(branch,
                "(float\\s+z\\s*=\\s*texture(?:2D)?\\s*\\(\\s*\\w+\\s*,\\s*tc\\s*\\)\\.x\\s*;)");
        String scale = "(?:" + NUMBER + "|vec2\\s*\\(\\s*" + NUMBER
                + "(?:\\s*,\\s*" + NUMBER + ")?\\s*\\))";
        String position = unique(branch, "(vec3\\s+fragpos\\s*=\\s*toScreenSpace\\s*\\("
                + "\\s*vec3\\s*\\(\\s*tc\\s*/\\s*" + scale + "\\s*,\\s*z\\s*\\)\\s*\\)\\s*;)");
        String integration = unique(branch,
                "(waterVolumetrics\\s*\\(\\s*vl\\s*,\\s*vec3\\s*\\(\\s*0(?:\\.0*)?[fF]?\\s*\\)"
                        + "\\s*,\\s*fragpos\\s*,\\s*estEyeDepth\\s*,\\s*estEyeDepth\\s*,\\s*"
                        + "length\\s*\\(\\s*fragpos\\s*\\)\\s*,\\s*noise\\s*,\\s*totEpsilon\\s*,"
                        + "\\s*scatterCoef\\s*,[^;]+\\)\\s*;)");
        String result = unique(branch, "(" + output(source, 0) + "\\s*=\\s*clamp\\s*\\("
                + "\\s*vec4\\s*\\(\\s*vl\\s*,\\s*1(?:\\.0*)?[fF]?\\s*\\)\\s*,\\s*"
                + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*\\)\\s*;)");
        if (depth == null || position == null || integration == null || result == null
                || unique(branch, "(vec2\\s+tc\\s*=[^;]+;)") == null
                || unique(branch, "(float\\s+noise\\s*=\\s*(?:blueNoise|R2_dither)\\s*\\(\\s*\\)\\s*;)") == null
                || !Pattern.compile("\\bvec3\\s+vl\\s*=\\s*vec3\\s*\\(\\s*0(?:\\.0*)?[fF]?\\s*\\)\\s*;")
                .matcher(branch).find() || branch.indexOf(depth) >= branch.indexOf(position)
                || branch.indexOf(position) >= branch.indexOf(integration)
                || branch.indexOf(integration) >= branch.indexOf(result)) return null;
        return branch;
    }

    /**
     * Needs two distinct depth samplers (z0 before water, z behind it), and every iswater test
     * must use the same sampler and threshold.
     */
    private static String[] waterMask(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        if (main == null) return null;
        String depth = unique(main, "\\bfloat\\s+z0\\s*=\\s*texture(?:2D)?\\s*"
                + "\\(\\s*(\\w+)\\s*,\\s*texcoord\\s*\\)\\.x\\s*;");
        String opaque = unique(main, "\\bfloat\\s+z\\s*=\\s*texture(?:2D)?\\s*"
                + "\\(\\s*(\\w+)\\s*,\\s*texcoord\\s*\\)\\.x\\s*;");
        if (depth == null || opaque == null || depth.equals(opaque)
                || !Pattern.compile("\\bfloat\\s+Vdiff\\s*=\\s*distance\\s*\\("
                + "\\s*fragpos\\s*,\\s*fragpos0\\s*\\)\\s*;").matcher(main).find()
                || !Pattern.compile("\\bwaterVolumetrics\\s*\\([^,;]+,\\s*fragpos0"
                + "\\s*,\\s*fragpos\\s*,").matcher(main).find()
                || !Pattern.compile("\\bfragpos0\\s*=\\s*toScreenSpace\\s*"
                + "\\(\\s*vec3\\s*\\([^;]+,\\s*z0\\s*\\)\\s*\\)\\s*;")
                .matcher(main).find()) return null;
        Matcher mask = Pattern.compile("\\bbool\\s+iswater\\s*=\\s*texture(?:2D)?\\s*"
                + "\\(\\s*(\\w+)\\s*,\\s*texcoord\\s*\\)\\.a\\s*>\\s*(" + NUMBER + ")\\s*;")
                .matcher(main);
        String sampler = null;
        String threshold = null;
        while (mask.find()) {
            if (sampler != null && (!sampler.equals(mask.group(1))
                    || !threshold.equals(mask.group(2)))) return null;
            sampler = mask.group(1);
            threshold = mask.group(2);
        }
        if (sampler == null || sampler.equals(depth) || sampler.equals(opaque)) return null;
        float value = Float.parseFloat(threshold.replaceAll("[fF]$", ""));
        // The threshold must be strictly between 0 and 1: "0.5" passes, "1.0" is rejected.
        return Float.isFinite(value) && value > 0.0F && value < 1.0F
                ? new String[]{sampler, threshold}
                : null;
    }

    /**
     * Accepts either the direct form or a dry-eye block whose statements follow the volumetric-ray
     * flow exactly.
     */
    private static String fogDepthSampler(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        String direct = directFogDepthSampler(source, main);
        if (direct != null) return direct;
        String integrate = function(source, "getVolumetricRays", "mat2x3",
                "float\\s+dither\\s*,\\s*vec3\\s+fragpos");
        if (main == null || integrate == null
                || !Pattern.compile("\\breturn\\s+mat2x3\\s*\\(\\s*vL\\s*,\\s*absorbance\\s*\\)\\s*;")
                .matcher(integrate).find()) return null;
        Matcher dry = Pattern.compile("\\bif\\s*\\(\\s*isEyeInWater\\s*==\\s*0\\s*\\)\\s*\\{").matcher(main);
        if (!dry.find()) return null;
        int start = dry.end();
        int end = start;
        int braces = 1;
        for (; end < main.length() && braces != 0; end++)
            if (main.charAt(end) == '{') braces++;
            else if (main.charAt(end) == '}') braces--;
        // Unbalanced braces or a second dry-eye block give null.
        if (braces != 0 || dry.find()) return null;
        String body = main.substring(start, end - 1);
        String sampler = unique(body,
                "\\bfloat\\s+z\\s*=\\s*texture(?:2D)?\\s*\\(\\s*(\\w+)\\s*,\\s*tc\\s*\\)\\.x\\s*;");
        if (sampler == null) return null;
        String n = NUMBER;
        String scale = "(?:" + n + "|vec2\\s*\\(\\s*" + n + "(?:\\s*,\\s*" + n + ")?\\s*\\))";
        String flow = "\\bfloat\\s+z\\s*=\\s*texture(?:2D)?\\s*\\(\\s*"
                + Pattern.quote(sampler) + "\\s*,\\s*tc\\s*\\)\\.x\\s*;\\s*vec3\\s+fragpos\\s*=\\s*"
                + "toScreenSpace\\s*\\(\\s*vec3\\s*\\(\\s*tc\\s*/\\s*" + scale + "\\s*,\\s*z\\s*\\)"
                + "\\s*\\)\\s*;\\s*float\\s+noise\\s*=\\s*(?:blueNoise|R2_dither)\\s*\\(\\s*\\)"
                + "\\s*;\\s*mat2x3\\s+vl\\s*=\\s*getVolumetricRays\\s*\\(\\s*noise\\s*,\\s*fragpos"
                + "\\s*\\)\\s*;\\s*float\\s+absorbance\\s*=\\s*dot\\s*\\(\\s*vl\\s*\\[\\s*1\\s*]"
                + "\\s*,\\s*vec3\\s*\\(\\s*" + n + "\\s*,\\s*" + n + "\\s*,\\s*" + n
                + "\\s*\\)\\s*\\)\\s*;\\s*(?:gl_FragData\\s*\\[\\s*0\\s*]|\\w+)\\s*=\\s*clamp\\s*"
                + "\\(\\s*vec4\\s*\\(\\s*vl\\s*\\[\\s*0\\s*]\\s*,\\s*absorbance\\s*\\)\\s*,\\s*"
                + n + "\\s*,\\s*" + n + "\\s*\\)\\s*;";
        return Pattern.compile(flow).matcher(body).find() ? sampler : null;
    }

    private static String directFogDepthSampler(String source, String main) {
        // The direct form applies only to non-upscaled passes with the recognized transparency
        // blend.
        if (main == null || main.contains("BilateralUpscale")
                || transparencySampler(source) == null) return null;
        String sampler = unique(main,
                "\\bfloat\\s+z\\s*=\\s*texture(?:2D)?\\s*\\(\\s*(\\w+)\\s*,\\s*texcoord\\s*\\)\\.x\\s*;");
        String scale = "(?:" + NUMBER + "|vec2\\s*\\(\\s*" + NUMBER
                + "(?:\\s*,\\s*" + NUMBER + ")?\\s*\\))";
        return sampler != null && Pattern.compile("\\bvec3\\s+fragpos\\s*=\\s*"
                + "toScreenSpace\\s*\\(\\s*vec3\\s*\\(\\s*texcoord\\s*/\\s*" + scale
                + "\\s*,\\s*z\\s*\\)\\s*\\)\\s*;").matcher(main).find() ? sampler : null;
    }

    private static String directUnderwaterBody(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        if (main == null || main.contains("BilateralUpscale")
                || transparencySampler(source) == null || coefficients(source) == null) return null;
        // The eye-in-water block must occur once and contain the position, the absorption and the
        // volumetric addition, each exactly once.
        Matcher start = Pattern.compile("\\bif\\s*\\(\\s*isEyeInWater\\s*==\\s*1\\s*\\)\\s*\\{").matcher(main);
        if (!start.find()) return null;
        int open = main.indexOf('{', start.start());
        int end = open + 1;
        int braces = 1;
        for (; end < main.length() && braces != 0; end++)
            if (main.charAt(end) == '{') braces++;
            else if (main.charAt(end) == '}') braces--;
        if (braces != 0 || start.find()) return null;
        String body = main.substring(open + 1, end - 1);
        if (unique(body, "(vec3\\s+fragpos\\s*=\\s*toScreenSpace\\s*\\(\\s*vec3\\s*\\([^;]+,\\s*z\\s*\\)\\s*\\)\\s*;)") == null
                || unique(body, "(color\\.rgb\\s*\\*=\\s*exp\\s*\\(\\s*-\\s*length\\s*\\(\\s*fragpos\\s*\\)\\s*\\*\\s*totEpsilon\\s*\\)\\s*;)")
                == null
                || unique(body, "(waterVolumetrics\\s*\\(\\s*vl\\s*,\\s*vec3\\s*\\(\\s*0(?:\\.0*)?[fF]?\\s*\\)"
                + "\\s*,\\s*fragpos\\s*,[^;]+\\)\\s*;\\s*color\\s*\\+=\\s*vl\\s*;)") == null) return null;
        return body;
    }

    /**
     * Checks the statement order in main: the sample, then the blend, then (for upscaled passes)
     * vl.a attenuation, water absorption, vl.rgb addition and the clamped output, each exactly
     * once.
     */
    private static String transparencySampler(String fragment) {
        if (!effective(fragment)) return null;
        String source = clean(fragment);
        String main = function(source, "main", "void", "(?:void)?");
        if (main == null) return null;
        String sample = "\\bvec4\\s+transparencies\\s*=\\s*texture(?:2D)?\\s*\\(\\s*"
                + "(\\w+)\\s*,\\s*texcoord\\s*\\)\\s*;";
        String sampler = unique(main, sample);
        if (sampler == null || !main.contains("getWaterHeightmap")) return null;
        Matcher sampled = Pattern.compile(sample).matcher(main);
        sampled.find();
        int sampledEnd = sampled.end();
        Matcher blend = Pattern.compile("\\bcolor\\s*=\\s*color\\s*\\*\\s*\\(\\s*1(?:\\.0*)?"
                + "[fF]?\\s*-\\s*transparencies\\.a\\s*\\)\\s*\\+\\s*"
                + "transparencies\\.rgb\\s*\\*\\s*10(?:\\.0*)?[fF]?\\s*;").matcher(main);
        if (!blend.find() || blend.start() < sampledEnd) return null;
        int blended = blend.end();
        if (blend.find()) return null;
        // Passes without BilateralUpscale are checked by directTransparency instead.
        if (!main.contains("BilateralUpscale"))
            return directTransparency(source, main, sampler, blended);
        Matcher attenuation = Pattern.compile("\\bcolor\\s*\\*=\\s*vl\\.a\\s*;").matcher(main);
        if (!attenuation.find() || attenuation.start() < blended) return null;
        int attenuated = attenuation.end();
        if (attenuation.find()) return null;
        Matcher water = Pattern.compile("\\bcolor\\.rgb\\s*\\*=\\s*exp\\s*\\("
                + "\\s*-\\s*length\\s*\\(\\s*fragpos\\s*\\)\\s*\\*\\s*totEpsilon\\s*\\)\\s*;")
                .matcher(main);
        if (!water.find() || water.start() < attenuated) return null;
        int filteredWater = water.end();
        if (water.find()) return null;
        Matcher scattering = Pattern.compile("\\bcolor\\s*\\+=\\s*vl\\.rgb\\s*;").matcher(main);
        if (!scattering.find() || scattering.start() < filteredWater) return null;
        int scattered = scattering.end();
        if (scattering.find()) return null;
        int slot = transparencyOutput(source);
        if (slot < 0) return null;
        Matcher result = Pattern.compile(output(source, slot) + "\\.rgb\\s*=\\s*clamp\\s*"
                + "\\(\\s*color\\s*,[^;]+\\)\\s*;").matcher(main);
        if (!result.find() || result.start() < scattered || result.find()) return null;
        // All four coefficient variables must be declared in main.
        for (String name : new String[]{"dirtAmount", "waterEpsilon", "dirtEpsilon", "totEpsilon"})
            if (!Pattern.compile("\\b(?:vec3|float)\\s+" + name + "\\s*=")
                    .matcher(main).find()) return null;
        return sampler;
    }

    /**
     * Non-upscaled form: the dry-eye volumetric block, the water absorption and the water
     * volumetrics must follow the blend in that order, followed by the clamped output.
     */
    private static String directTransparency(
            String source,
            String main,
            String sampler,
            int blended
    ) {
        String dry = unique(main, "(if\\s*\\(\\s*isEyeInWater\\s*==\\s*0\\s*\\)\\s*\\{"
                + "\\s*mat2x3\\s+vl\\s*=\\s*getVolumetricRays\\s*\\(\\s*R2_dither"
                + "\\s*\\(\\s*\\)\\s*,\\s*fragpos\\s*\\)\\s*;\\s*color\\s*\\*=\\s*vl"
                + "\\s*\\[\\s*1\\s*]\\s*;\\s*color\\s*\\+=\\s*vl\\s*\\[\\s*0\\s*]"
                + "\\s*;\\s*})");
        String water = unique(main, "(color\\.rgb\\s*\\*=\\s*exp\\s*\\("
                + "\\s*-\\s*length\\s*\\(\\s*fragpos\\s*\\)\\s*\\*\\s*totEpsilon"
                + "\\s*\\)\\s*;)");
        String integrate = unique(main, "(waterVolumetrics\\s*\\(\\s*vl\\s*,"
                + "\\s*vec3\\s*\\(\\s*0(?:\\.0*)?[fF]?\\s*\\)\\s*,\\s*fragpos"
                + "\\s*,[^;]+\\)\\s*;\\s*color\\s*\\+=\\s*vl\\s*;)");
        int slot = transparencyOutput(source);
        if (dry == null || water == null || integrate == null || slot < 0
                || function(source, "getVolumetricRays", "mat2x3",
                "float\\s+dither\\s*,\\s*vec3\\s+fragpos") == null
                || function(source, "waterVolumetrics", "void", "[^()]*") == null
                || function(source, "R2_dither", "float", "(?:void)?") == null
                || main.indexOf(dry) < blended
                || main.indexOf(water) < main.indexOf(dry)
                || main.indexOf(integrate) < main.indexOf(water)) return null;
        Matcher result = Pattern.compile(output(source, slot) + "\\.rgb\\s*=\\s*clamp"
                + "\\s*\\(\\s*color\\s*,[^;]+\\)\\s*;").matcher(main);
        if (!result.find() || result.start() < main.indexOf(integrate) + integrate.length())
            return null;
        for (String name : new String[]{"dirtAmount", "waterEpsilon", "dirtEpsilon", "totEpsilon"})
            if (!Pattern.compile("\\b(?:vec3|float)\\s+" + name + "\\s*=")
                    .matcher(main).find()) return null;
        return sampler;
    }

    private static String clean(String source) {
        return COMMENTS.matcher(source).replaceAll(" ");
    }

    /**
     * Sources over 1,048,576 characters, or with conditional, include or define directives, are
     * rejected, since the text patterns would see every branch as live code.
     */
    private static boolean effective(String source) {
        return source != null && source.length() <= 1_048_576
                && !Pattern.compile("(?m)^\\s*#(?:if|ifdef|ifndef|else|elif|endif|include|define)\\b")
                           .matcher(source).find();
    }

    /**
     * Returns capture group 1 of the only match; every pattern passed in must define that group,
     * and a second match gives null.
     */
    private static String unique(String source, String expression) {
        Matcher matcher = Pattern.compile(expression).matcher(source);
        if (!matcher.find()) return null;
        String result = matcher.group(1);
        return matcher.find() ? null : result;
    }

    private static String marked(String source, String name) {
        String begin = "/* EXTRAGORE_" + name + "_BEGIN */";
        String end = "/* EXTRAGORE_" + name + "_END */";
        int first = source.indexOf(begin);
        int last = source.indexOf(end);
        return first >= 0 && last > first && source.indexOf(begin, first + 1) < 0
                && source.indexOf(end, last + 1) < 0
                ? source.substring(first + begin.length(), last) : null;
    }

    /**
     * Assumes both markers exist, as marked() already checked, and replaces them together with
     * everything between.
     */
    private static String replaceMarked(String source, String name, String replacement) {
        String begin = "/* EXTRAGORE_" + name + "_BEGIN */";
        String end = "/* EXTRAGORE_" + name + "_END */";
        return source.substring(0, source.indexOf(begin)) + replacement
                + source.substring(source.indexOf(end) + end.length());
    }

    /**
     * Expects text ending in a closing brace, as function and block return. Example: "float f() {
     * return 1.0; }" gives " return 1.0; ".
     */
    private static String body(String source) {
        return source.substring(source.indexOf('{') + 1, source.length() - 1);
    }

    /**
     * type and parameters are regex fragments; the full definition up to its matching brace is
     * returned, or null when it is absent, unbalanced or defined twice.
     */
    private static String function(
            String source,
            String name,
            String type,
            String parameters
    ) {
        Matcher matcher = Pattern.compile("\\b" + type + "\\s+" + name
                        + "\\s*\\(\\s*" + parameters + "\\s*\\)\\s*\\{")
                .matcher(source);
        if (!matcher.find()) return null;
        int start = matcher.start();
        int end = matcher.end();
        int depth = 1;
        for (; end < source.length() && depth != 0; end++)
            if (source.charAt(end) == '{') depth++;
            else if (source.charAt(end) == '}') depth--;
        return depth == 0 && !matcher.find() ? source.substring(start, end) : null;
    }
}
