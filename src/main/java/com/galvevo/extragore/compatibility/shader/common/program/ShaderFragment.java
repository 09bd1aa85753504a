/*
 * Prepares native particle shaders to draw blood particles and feeds the resulting program its
 * uniforms and textures on each draw. vertex rewrites a native vertex source: it rejects sources
 * that already use the blood names, then splices in the missing attribute declarations, the shared
 * GLSL inputs and the particle main body. fragment hands the fragment source to the current
 * adapter. After linking, a Uniforms instance looks up every uniform location once and finds which
 * texture units the native program's own samplers occupy. Each draw calls bindTextures to claim
 * free units and bind the blood textures, which returns a Textures that must be closed to restore
 * the previous bindings, and then calls apply, with the program in use, to write only the uniform
 * values that changed since the last call.
 */
package com.galvevo.extragore.compatibility.shader.common.program;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderGpuMotion;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadowOwners;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadows;
import com.galvevo.extragore.compatibility.shader.generic.ShaderAmbient;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Holds static helpers only; the nested classes carry the per-program and per-draw state.
 */
final class ShaderFragment {
    /**
     * Attribute names indexed by vertex location. TYPES holds the GLSL type expected at the same
     * index, so both arrays must stay aligned and of equal length.
     */
    private static final String[] INPUTS = {"iris_Position", "iris_UV0", "iris_Color", "iris_UV2"};
    private static final String[] TYPES = {"vec3", "vec2", "vec4", "ivec2"};
    /**
     * Whole-word names that the spliced-in code declares itself, so a native source using any of
     * them would collide and vertex rejects it. Because of the word boundaries, BloodUv matches
     * but BloodUvScale does not.
     */
    private static final Pattern RESERVED = Pattern.compile("\\bBlood(?:Uv|Color|LightUv|Distance|ViewPosition|WaterDensity"
            + "|WaterColor|DepthProjection|ModelView|FogShape|Fragment|Texture|Lightmap|ColorModulator|FogStart|FogEnd"
            + "|FogColor|ApplyFog|SceneDepth|LayerDepth|Distances|MotionFeedback|MotionHosts|MotionOrigin)\\b"
            + "|\\bextragore_(?:gpu_motion|motion_finite)\\b");

    private ShaderFragment() {
        // Static utility
    }

    /**
     * Maps an attribute location from 0 to 3 to its input name; any other location throws
     * ArrayIndexOutOfBoundsException.
     */
    static String input(int location) {
        return INPUTS[location];
    }

    static String vertex(String nativeVertex) {
        // Besides the exact reserved words, these contains checks reject any identifier that
        // starts with or embeds these prefixes, such as BloodShadowDepth or BloodNativeVisibility,
        // which the injected code and the uniform table use.
        if (RESERVED.matcher(nativeVertex).find() || nativeVertex.contains("BloodAmbient")
                || nativeVertex.contains("BloodShadow") || nativeVertex.contains("BloodNative")
                || nativeVertex.contains("BloodAttached")
                || nativeVertex.contains("BloodHostFootprint")
                || nativeVertex.contains("extragore_host_footprint")
                || nativeVertex.contains("extragore_motion_projection")) {
            throw new IllegalArgumentException("Native shader reserves blood fragment inputs");
        }

        // Collects declarations for the attributes the native source lacks, followed by the shared
        // input, motion and footprint GLSL.
        StringBuilder inputs = new StringBuilder();
        for (int index = 0; index < INPUTS.length; index++) {
            String name = INPUTS[index];
            var declaration = Pattern.compile("\\bin\\s+" + TYPES[index] + "\\s+" + name + "\\s*;")
                    .matcher(nativeVertex);
            // An exact in declaration with the expected type means the native shader already
            // supplies the attribute, so nothing is added for it.
            if (declaration.find()) {
                continue;
            }
            // Any other use of the name, such as a declaration with a different type, cannot be
            // satisfied by adding a declaration, so the source is refused. Example: a shader
            // containing in vec3 iris_Position; and no other iris names gets declarations for
            // iris_UV0, iris_Color and iris_UV2.
            if (Pattern.compile("\\b" + name + "\\b").matcher(nativeVertex).find()) {
                throw new IllegalArgumentException("Unsupported native particle input: " + name);
            }
            inputs.append("in ").append(TYPES[index]).append(' ').append(name).append(";\n");
        }

        inputs.append(ShaderAssets.source("compatibility/common/particle_vertex_inputs.glsl"))
                .append(ShaderGpuMotion.source())
                .append(footprintSource());
        // The wrapped source is expected to contain an in vec4 BloodClip; line and an
        // extragore_particle_main(); call line. replaceFirst leaves the text unchanged when an
        // anchor is missing, so nothing is injected at that anchor.
        String transformed = ShaderParticleProgram.wrapVertex(nativeVertex);
        // Injects the collected declarations just ahead of BloodClip. quoteReplacement stops
        // dollar signs or backslashes in the GLSL from being read as group references.
        transformed = transformed.replaceFirst(
                "(?m)^\\h*in\\s+vec4\\s+BloodClip\\s*;",
                Matcher.quoteReplacement(inputs + "in vec4 BloodClip;"));
        // Replaces the first placeholder call line, including its line break, with the shared main
        // body.
        return transformed.replaceFirst(
                "(?m)^\\h*extragore_particle_main\\s*\\(\\s*\\)\\s*;\\h*(?:\\R|$)",
                Matcher.quoteReplacement(
                        ShaderAssets.source("compatibility/common/particle_vertex_main.glsl")));
    }

    /**
     * Shared particle fragment source, which the overload below also passes to the adapter.
     */
    static String fragment() {
        return ShaderAssets.source("compatibility/common/particle.fsh");
    }

    static String fragment(String nativeFragment) {
        // The adapter for the active shader pack decides how the native fragment and the common
        // particle fragment are combined.
        return ShaderAdapters.current().particleFragment(nativeFragment, fragment());
    }

    /**
     * Per-program uniform handles and sampler bookkeeping. Build it once per linked program with a
     * GL context current, then reuse it across draws so the CachedUniform values can skip
     * redundant uploads.
     */
    static final class Uniforms {
        final int program;
        final ShaderNativeTextures.PackSamplers packSamplers;
        final CachedUniform texture;
        final CachedUniform lightmap;
        final CachedUniform color;
        final CachedUniform modelView;
        final CachedUniform fogShape;
        final CachedUniform fogStart;
        final CachedUniform fogEnd;
        final CachedUniform fogColor;
        final CachedUniform applyFog;
        final CachedUniform nativeFog;
        final CachedUniform waterDensity;
        final CachedUniform waterColor;
        final CachedUniform depthProjection;
        final CachedUniform sceneDepth;
        final CachedUniform layerDepth;
        final CachedUniform motionFeedback;
        final CachedUniform motionHosts;
        final CachedUniform motionOrigin;
        final CachedUniform shadowDepth;
        final CachedUniform shadowEnabled;
        final CachedUniform ambientLightmap;
        final CachedUniform nativeVisibility;
        final CachedUniform nativeEnabled;
        final CachedUniform shadowOwners;
        final CachedUniform ownersEnabled;
        final CachedUniform nativeNoise;
        final CachedUniform waterEye;
        final boolean usesNativeNoise;
        final int[] nativeSamplers;
        final boolean[] usedUnits;

        Uniforms(int program) {
            this.program = program;
            packSamplers = new ShaderNativeTextures.PackSamplers(program);
            // One flag per texture unit the context supports, reused by bindTextures to mark the
            // units the native samplers occupy.
            usedUnits = new boolean[GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)];
            nativeSamplers = samplerLocations(program);
            texture = location(program, "BloodTexture");
            lightmap = location(program, "BloodLightmap");
            ambientLightmap = location(program, "BloodAmbientLightmap");
            color = location(program, "BloodColorModulator");
            modelView = location(program, "BloodModelView");
            fogShape = location(program, "BloodFogShape");
            fogStart = location(program, "BloodFogStart");
            fogEnd = location(program, "BloodFogEnd");
            fogColor = location(program, "BloodFogColor");
            applyFog = location(program, "BloodApplyFog");
            nativeFog = location(program, "BloodNativeScene");
            waterDensity = location(program, "BloodWaterDensity");
            waterColor = location(program, "BloodWaterColor");
            waterEye = location(program, "BloodWaterEye");
            depthProjection = location(program, "BloodDepthProjection");
            sceneDepth = location(program, "BloodSceneDepth");
            layerDepth = location(program, "BloodLayerDepth");
            motionFeedback = location(program, "BloodMotionFeedback");
            motionHosts = location(program, "BloodMotionHosts");
            motionOrigin = location(program, "BloodMotionOrigin");
            shadowDepth = location(program, "BloodShadowDepth");
            shadowOwners = location(program, "BloodShadowOwners");
            ownersEnabled = location(program, "BloodOwnersEnabled");
            shadowEnabled = location(program, "BloodShadowEnabled");
            nativeVisibility = location(program, "BloodNativeVisibility");
            nativeEnabled = location(program, "BloodNativeEnabled");
            // Queried directly because whether this location exists decides whether bindTextures
            // must reserve a tenth unit for noise.
            int noiseLocation = GL20.glGetUniformLocation(program, "BloodNativeNoise");
            usesNativeNoise = noiseLocation >= 0;
            nativeNoise = new CachedUniform(noiseLocation);
        }

        /**
         * Absent or inactive names yield location -1, and GL ignores uniform writes to -1, so
         * optional blood uniforms need no guards.
         */
        private static CachedUniform location(int program, String name) {
            return new CachedUniform(GL20.glGetUniformLocation(program, name));
        }

        Textures bindTextures() {
            // Passes a shadow Result built from zeros, for draws that supply no shadow map.
            return bindTextures(new ShaderShadows.Result(0, 0, 0));
        }

        Textures bindTextures(ShaderShadows.Result shadow) {
            // Cleared on every call because the native program's sampler uniforms can be
            // reassigned between draws.
            Arrays.fill(usedUnits, false);
            for (int sampler : nativeSamplers) {
                int unit = GL20.glGetUniformi(program, sampler);
                // A unit outside the array would index past usedUnits; failing here keeps blood
                // textures from being bound over a unit that could not be checked.
                if (unit < 0 || unit >= usedUnits.length) {
                    throw new IllegalStateException("Native vertex sampler has an invalid texture unit");
                }
                usedUnits[unit] = true;
            }
            // Ten slots, one per blood texture role in the order read below; a slot left at -1
            // means no free unit was found for it.
            var free = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
            // The noise unit is only reserved when the program samples native noise
            int wanted = usesNativeNoise ? free.length : free.length - 1;
            int candidate = usedUnits.length;
            int used = 0;
            // Scans from the highest unit downward and takes free units in order. Example: with 32
            // units and native samplers on 0 and 1, colorUnit gets 31, lightUnit 30, and so on
            // down to noiseUnit 22; without native noise the scan stops after nine units and
            // noiseUnit stays -1.
            while (used < wanted && --candidate >= 0) {
                if (!usedUnits[candidate]) {
                    free[used++] = candidate;
                }
            }
            int colorUnit = free[0];
            int lightUnit = free[1];
            int depthUnit = free[2];
            int feedbackUnit = free[3];
            int hostsUnit = free[4];
            int shadowUnit = free[5];
            int ambientUnit = free[6];
            int nativeUnit = free[7];
            int ownersUnit = free[8];
            int noiseUnit = free[9];
            // Slots fill in order, so a valid nativeUnit implies the seven slots before it are
            // valid too; only ownersUnit and noiseUnit may stay -1.
            if (nativeUnit < 0) {
                throw new IllegalStateException("Native vertex shader leaves no blood texture units");
            }
            // A program that samples noise needs both a spare unit and a nonzero pack noise
            // texture; otherwise the draw is refused.
            if (usesNativeNoise && (noiseUnit < 0 || ShaderAdapters.current().preWaterNoiseTexture() == 0)) {
                throw new IllegalStateException("Native receiver noise is unavailable");
            }
            // Motion GPU data is prepared before Textures binds the feedback and host buffer
            // textures.
            ShaderMotion.prepareGpu();
            // Owner data is prepared only when there is a unit to hold it and a shadow map to
            // derive it from.
            if (ownersUnit >= 0 && shadow.available()) {
                ShaderShadowOwners.prepare(shadow.depthTexture());
            }
            // The returned Textures holds the previous bindings and must be closed after the draw,
            // normally with try-with-resources.
            return new Textures(colorUnit, lightUnit, depthUnit, feedbackUnit, hostsUnit, shadowUnit,
                    ambientUnit, nativeUnit, ownersUnit, noiseUnit, shadow);
        }

        /**
         * Writes the sampler units from textures and the current render state. The program must be
         * in use, because glUniform calls target the bound program. Each write goes through a
         * CachedUniform, so unchanged values issue no GL call.
         */
        void apply(Matrix4f view, Matrix4f projection, Textures textures) {
            this.texture.integer(textures.colorUnit);
            lightmap.integer(textures.lightUnit);
            ambientLightmap.integer(textures.ambientUnit);
            sceneDepth.integer(textures.depthUnit);
            motionFeedback.integer(textures.feedbackUnit);
            motionHosts.integer(textures.hostsUnit);
            shadowDepth.integer(textures.shadowUnit);
            shadowEnabled.integer(textures.shadowAvailable ? 1 : 0);
            nativeVisibility.integer(textures.nativeUnit);
            nativeEnabled.integer(textures.nativeAvailable ? 1 : 0);
            // With no owners unit, the sampler is pointed at the shadow unit so it still names a
            // unit bound for this draw; ownersEnabled is 0 in that case.
            shadowOwners.integer(textures.ownersUnit >= 0 ? textures.ownersUnit : textures.shadowUnit);
            ownersEnabled.integer(textures.ownersAvailable ? 1 : 0);
            // The noise uniform is left unset when no noise unit was claimed, which happens only
            // when the program has no noise uniform.
            if (textures.noiseUnit >= 0) {
                nativeNoise.integer(textures.noiseUnit);
            }
            boolean fromAir = ShaderLayer.drawing() && ShaderPipeline.submergedFromAir();
            // The value is 0 when no layer scene depth texture exists, 2 when a layer is drawing
            // with the scene submerged from air, and 1 otherwise.
            layerDepth.integer(ShaderLayer.sceneDepth() == 0 ? 0 : fromAir ? 2 : 1);
            // Passes projection m22 and m32, the entries that scale and offset view-space z in a
            // perspective matrix, so the shader can linearize depth.
            depthProjection.pair(projection.m22(), projection.m32());
            var modulator = RenderSystem.getShaderColor();
            var fog = RenderSystem.getShaderFogColor();
            color.vector(modulator[0], modulator[1], modulator[2], modulator[3]);
            modelView.matrix(view);
            fogShape.integer(RenderSystem.getShaderFogShape().m_202324_());
            fogStart.scalar(RenderSystem.getShaderFogStart());
            fogEnd.scalar(RenderSystem.getShaderFogEnd());
            // A camera fog type of WATER is treated as the camera being in water.
            var fogType = Minecraft.m_91087_().f_91063_.m_109153_().m_167685_();
            boolean cameraUnderwater = fogType == FogType.WATER;
            waterEye.integer(cameraUnderwater ? 1 : 0);
            // Fog is turned off only when the camera is in water and no layer is drawing; in every
            // other case it stays on.
            applyFog.integer(cameraUnderwater && !ShaderLayer.drawing() ? 0 : 1);
            // The native scene flag is set only while a layer draws with a nonzero scene color
            // exponent.
            nativeFog.integer(ShaderLayer.drawing() && ShaderLayer.sceneColorExponent() != 0 ? 1 : 0);
            boolean underwater = ShaderPipeline.waterRenderingEnabled() && ShaderLayer.drawing()
                    && (fromAir || ShaderPipeline.underwater());
            // Density is zero unless water rendering is on, a layer is drawing, and the scene is
            // either seen from air or underwater.
            waterDensity.scalar(underwater ? ShaderFragment.waterDensity() : 0.0F);
            // Water color is uploaded only in the from-air case; otherwise the uniform keeps its
            // last value. Unpacking example: rgb 0x336699 gives 0.2, 0.4 and 0.6, with alpha 1.
            if (fromAir) {
                int rgb = ShaderFragment.waterFogColor();
                waterColor.vector((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F,
                        (rgb & 255) / 255.0F, 1.0F);
            }
            // Underwater layers seen from a camera outside water use the biome colour as the fog
            // colour; all other cases use the render system fog colour.
            if (underwater && !cameraUnderwater && !fromAir) {
                int rgb = ShaderFragment.waterFogColor();
                this.fogColor.vector((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F,
                        (rgb & 255) / 255.0F, 1.0F);
            } else {
                this.fogColor.vector(fog[0], fog[1], fog[2], fog[3]);
            }
        }
    }

    /**
     * Wraps one uniform location and remembers the raw bits last sent, so a repeated value returns
     * false without a GL call. All setters share the previous slots, so each instance should be
     * driven through a single setter.
     */
    static final class CachedUniform {
        private final int location;
        /**
         * Sixteen slots fit the largest value, a 4x4 matrix; the smaller setters use only the
         * leading slots.
         */
        private final int[] previous = new int[16];
        /**
         * Stays false until the first upload, so the first call always writes, even if the value
         * equals the zero-filled cache.
         */
        private boolean initialized;

        CachedUniform(int location) {
            this.location = location;
        }

        boolean integer(int value) {
            if (initialized && previous[0] == value) {
                return false;
            }
            GL20.glUniform1i(location, value);
            previous[0] = value;
            initialized = true;
            return true;
        }

        boolean scalar(float value) {
            // Compares raw bits rather than float values, so 0.0 and -0.0 count as different,
            // while a NaN repeated with identical bits counts as equal.
            int bits = Float.floatToRawIntBits(value);
            if (initialized && previous[0] == bits) {
                return false;
            }
            GL20.glUniform1f(location, value);
            previous[0] = bits;
            initialized = true;
            return true;
        }

        boolean pair(float first, float second) {
            int firstBits = Float.floatToRawIntBits(first);
            int secondBits = Float.floatToRawIntBits(second);
            if (initialized && previous[0] == firstBits && previous[1] == secondBits) {
                return false;
            }
            GL20.glUniform2f(location, first, second);
            previous[0] = firstBits;
            previous[1] = secondBits;
            initialized = true;
            return true;
        }

        boolean vector(float first, float second, float third, float fourth) {
            int firstBits = Float.floatToRawIntBits(first);
            int secondBits = Float.floatToRawIntBits(second);
            int thirdBits = Float.floatToRawIntBits(third);
            int fourthBits = Float.floatToRawIntBits(fourth);
            if (initialized
                    && previous[0] == firstBits
                    && previous[1] == secondBits
                    && previous[2] == thirdBits
                    && previous[3] == fourthBits) {
                return false;
            }
            GL20.glUniform4f(location, first, second, third, fourth);
            previous[0] = firstBits;
            previous[1] = secondBits;
            previous[2] = thirdBits;
            previous[3] = fourthBits;
            initialized = true;
            return true;
        }

        /**
         * Compares and records all sixteen elements in one pass, reading each element at column
         * index/4 and row index%4. It then uploads the matrix in column-major order through a
         * stack buffer that is freed when the try block ends.
         */
        boolean matrix(Matrix4f value) {
            boolean changed = !initialized;
            for (int index = 0; index < 16; index++) {
                int bits = Float.floatToRawIntBits(value.get(index / 4, index % 4));
                changed |= previous[index] != bits;
                previous[index] = bits;
            }
            if (!changed) {
                return false;
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GL20.glUniformMatrix4fv(location, false, value.get(stack.mallocFloat(16)));
            }
            initialized = true;
            return true;
        }
    }

    /**
     * Lists the locations of the native program's own sampler uniforms, skipping the blood
     * samplers and any non-sampler uniform. bindTextures reads the unit at each location so it can
     * avoid those units.
     */
    static int[] samplerLocations(int program) {
        var locations = new ArrayList<Integer>();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
            for (int index = 0; index < count; index++) {
                // size receives the array length and type the uniform type code for this index.
                var name = GL20.glGetActiveUniform(program, index, size, type);
                if (name.equals("BloodTexture") || name.equals("BloodLightmap")
                        || name.equals("BloodAmbientLightmap")
                        || name.equals("BloodSceneDepth") || name.equals("BloodMotionFeedback")
                        || name.equals("BloodMotionHosts")
                        || name.equals("BloodShadowDepth")
                        || name.equals("BloodShadowOwners")
                        || name.equals("BloodNativeVisibility")
                        || name.equals("BloodNativeNoise") || !samplerType(type.get(0))) {
                    continue;
                }
                // Array samplers are expanded one element at a time because each element holds its
                // own unit. Example: the name tex[0] with size 3 yields tex[0], tex[1] and tex[2];
                // a name without [0] gets the index appended.
                for (int element = 0; element < size.get(0); element++) {
                    String key = size.get(0) == 1 ? name
                            : name.contains("[0]") ? name.replace("[0]", "[" + element + "]") : name + "[" + element + "]";
                    int location = GL20.glGetUniformLocation(program, key);
                    // Elements without a location, reported as -1, are dropped.
                    if (location >= 0) {
                        locations.add(location);
                    }
                }
            }
        }
        return locations.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * True for the listed type codes reported by glGetActiveUniform; any other code makes
     * samplerLocations skip the uniform.
     */
    private static boolean samplerType(int type) {
        return switch (type) {
            case 35677, 35678, 35679, 35680, 35681, 35682, 35683, 35684,
                    36288, 36289, 36290, 36291, 36292, 36293,
                    36297, 36298, 36299, 36300, 36301, 36302, 36303, 36304, 36305,
                    36306, 36307, 36308, 36309, 36310, 36311, 36312,
                    36876, 36877, 36878, 36879,
                    37128, 37129, 37130, 37131, 37132, 37133 -> true;
            default -> false;
        };
    }

    /**
     * Saves the texture and sampler bindings of each claimed unit, binds the blood textures in its
     * constructor, and puts the saved state back in close. It must be created and closed with the
     * same GL context current, around a single draw.
     */
    static final class Textures implements AutoCloseable {
        final int colorUnit;
        final int lightUnit;
        final int depthUnit;
        final int feedbackUnit;
        final int hostsUnit;
        final int shadowUnit;
        final int ambientUnit;
        final int nativeUnit;
        final int ownersUnit;
        final int noiseUnit;
        final boolean shadowAvailable;
        final boolean nativeAvailable;
        final boolean ownersAvailable;
        private final int active;
        private final int texture;
        private final int lightmap;
        private final int colorSampler;
        private final int lightSampler;
        private final int depthSampler;
        private final int depthTexture;
        private final int feedbackTexture;
        private final int hostsTexture;
        private final int feedbackSampler;
        private final int hostsSampler;
        private final int shadowTexture;
        private final int shadowSampler;
        private final int ambientTexture;
        private final int ambientSampler;
        private final int nativeTexture;
        private final int nativeSampler;
        private final int ownersTexture;
        private final int ownersSampler;
        private final int noiseTexture;
        private final int noiseSampler;
        private final boolean samplerObjects;

        Textures(int colorUnit, int lightUnit, int depthUnit, int feedbackUnit, int hostsUnit,
                int shadowUnit, int ambientUnit, int nativeUnit,
                int ownersUnit, ShaderShadows.Result shadow) {
            // Shorter form with no noise unit; -1 skips every noise step below.
            this(colorUnit, lightUnit, depthUnit, feedbackUnit, hostsUnit, shadowUnit, ambientUnit,
                    nativeUnit, ownersUnit, -1, shadow);
        }

        Textures(int colorUnit, int lightUnit, int depthUnit, int feedbackUnit, int hostsUnit,
                int shadowUnit, int ambientUnit, int nativeUnit,
                int ownersUnit, int noiseUnit, ShaderShadows.Result shadow) {
            // The noise texture and sampler are read from the adapter only when a noise unit was
            // claimed.
            int presentedTexture = noiseUnit >= 0 ? ShaderAdapters.current().preWaterNoiseTexture() : 0;
            int presentedSampler = noiseUnit >= 0 ? ShaderAdapters.current().preWaterNoiseSampler() : 0;
            this.colorUnit = colorUnit;
            this.lightUnit = lightUnit;
            this.depthUnit = depthUnit;
            this.feedbackUnit = feedbackUnit;
            this.hostsUnit = hostsUnit;
            this.shadowUnit = shadowUnit;
            this.ambientUnit = ambientUnit;
            this.nativeUnit = nativeUnit;
            this.ownersUnit = ownersUnit;
            this.noiseUnit = noiseUnit;
            // Owners are usable only with a unit, a shadow map and a nonzero owner texture id.
            ownersAvailable = ownersUnit >= 0 && shadow.available() && ShaderShadowOwners.textureId() != 0;
            shadowAvailable = shadow.available();
            nativeAvailable = ShaderNativeShadow.available();
            // The active unit is saved first because every bind below switches units; close
            // restores it last.
            active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            // Sampler objects are handled only when the context offers them through core 3.3 or
            // the extension; otherwise the saved sampler ids stay 0 and no sampler calls are made.
            samplerObjects = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
            // Previous sampler bindings are read before any are changed, so close can put them
            // back.
            colorSampler = samplerObjects ? boundSampler(colorUnit) : 0;
            lightSampler = samplerObjects ? boundSampler(lightUnit) : 0;
            depthSampler = samplerObjects ? boundSampler(depthUnit) : 0;
            feedbackSampler = samplerObjects ? boundSampler(feedbackUnit) : 0;
            hostsSampler = samplerObjects ? boundSampler(hostsUnit) : 0;
            shadowSampler = samplerObjects ? boundSampler(shadowUnit) : 0;
            ambientSampler = samplerObjects ? boundSampler(ambientUnit) : 0;
            nativeSampler = samplerObjects ? boundSampler(nativeUnit) : 0;
            ownersSampler = samplerObjects && ownersUnit >= 0 ? boundSampler(ownersUnit) : 0;
            noiseSampler = samplerObjects && noiseUnit >= 0 ? boundSampler(noiseUnit) : 0;
            // Unbinding the samplers lets each texture's own parameters apply. The exceptions are
            // the shadow unit, which gets the shadow depth sampler, and the noise unit, which gets
            // the pack's sampler.
            if (samplerObjects) {
                GL33.glBindSampler(depthUnit, 0);
                GL33.glBindSampler(colorUnit, 0);
                GL33.glBindSampler(lightUnit, 0);
                GL33.glBindSampler(feedbackUnit, 0);
                GL33.glBindSampler(hostsUnit, 0);
                GL33.glBindSampler(shadowUnit, ShaderShadows.depthSampler());
                GL33.glBindSampler(ambientUnit, 0);
                GL33.glBindSampler(nativeUnit, 0);
                if (ownersUnit >= 0) GL33.glBindSampler(ownersUnit, 0);
                if (noiseUnit >= 0) GL33.glBindSampler(noiseUnit, presentedSampler);
            }
            // Each unit saves its previous binding for the target it will use, then binds the
            // blood texture. Render system texture slots 0 and 2 supply the colour texture and the
            // lightmap.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + colorUnit);
            texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, RenderSystem.getShaderTexture(0));
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + lightUnit);
            lightmap = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, RenderSystem.getShaderTexture(2));
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + depthUnit);
            depthTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, ShaderLayer.sceneDepth());
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + feedbackUnit);
            // Feedback and host data are buffer textures, so the buffer binding, not the 2D
            // binding, is saved and replaced.
            feedbackTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, ShaderMotion.feedbackTexture());
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + hostsUnit);
            hostsTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, ShaderMotion.hostTexture());
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + shadowUnit);
            shadowTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadow.depthTexture());
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + ambientUnit);
            ambientTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            // Ambient light comes from ShaderAmbient when either shadow source is available;
            // otherwise the lightmap is bound here as well.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                    shadowAvailable || nativeAvailable ? ShaderAmbient.texture() : RenderSystem.getShaderTexture(2));
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + nativeUnit);
            nativeTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, ShaderNativeShadow.textureId());
            if (ownersUnit >= 0) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + ownersUnit);
                ownersTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                // When owners are unavailable, the unit is bound to texture 0 rather than left
                // with its previous texture.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, ownersAvailable ? ShaderShadowOwners.textureId() : 0);
            } else {
                ownersTexture = 0;
            }
            if (noiseUnit >= 0) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + noiseUnit);
                noiseTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, presentedTexture);
            } else {
                noiseTexture = 0;
            }
            // Restoring the saved active unit leaves GL with the unit the caller had selected.
            GL13.glActiveTexture(active);
        }

        /** The sampler binding belongs to the active unit, so the unit is selected to read it. */
        private static int boundSampler(int unit) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            return GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        }

        /**
         * Rebinds the saved textures unit by unit, then the saved samplers, then the noise
         * texture, and finally the active unit. The active unit must come last because each rebind
         * changes it.
         */
        @Override
        public void close() {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + colorUnit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + lightUnit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, lightmap);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + depthUnit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + feedbackUnit);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, feedbackTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + hostsUnit);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, hostsTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + shadowUnit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadowTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + ambientUnit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, ambientTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + nativeUnit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, nativeTexture);
            if (ownersUnit >= 0) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + ownersUnit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, ownersTexture);
            }
            if (samplerObjects) {
                GL33.glBindSampler(depthUnit, depthSampler);
                GL33.glBindSampler(colorUnit, colorSampler);
                GL33.glBindSampler(lightUnit, lightSampler);
                GL33.glBindSampler(feedbackUnit, feedbackSampler);
                GL33.glBindSampler(hostsUnit, hostsSampler);
                GL33.glBindSampler(shadowUnit, shadowSampler);
                GL33.glBindSampler(ambientUnit, ambientSampler);
                GL33.glBindSampler(nativeUnit, nativeSampler);
                if (ownersUnit >= 0) GL33.glBindSampler(ownersUnit, ownersSampler);
                if (noiseUnit >= 0) GL33.glBindSampler(noiseUnit, noiseSampler);
            }
            if (noiseUnit >= 0) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + noiseUnit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, noiseTexture);
            }
            GL13.glActiveTexture(active);
        }
    }

    private static String footprintSource() {
        return ShaderAssets.source("compatibility/common/host_footprint.glsl");
    }

    /**
     * Uses the camera entity's value as clarity when that entity is the local player, and checks
     * the biome at the camera's block position against the tag only when a level is loaded.
     */
    private static float waterDensity() {
        var minecraft = Minecraft.m_91087_();
        var camera = minecraft.f_91063_.m_109153_();
        float clarity = camera.m_90592_() instanceof LocalPlayer player ? player.m_108639_() : 0.0F;
        boolean swamp = minecraft.f_91073_ != null
                && minecraft.f_91073_.m_204166_(camera.m_90588_()).m_203656_(BiomeTags.f_215802_);
        return waterDensity(clarity, swamp);
    }

    /**
     * Clarity is clamped to 0..1, and NaN or infinity counts as 0. Example: clarity 0.5 gives 0.05
     * - 0.03 * 0.25 = 0.0425, plus 0.005 in the tagged biome for 0.0475; clarity 1 gives 0.02.
     */
    private static float waterDensity(float clarity, boolean swamp) {
        clarity = Float.isFinite(clarity) ? Math.max(0.0F, Math.min(1.0F, clarity)) : 0.0F;
        return 0.05F - 0.03F * clarity * clarity + (swamp ? 0.005F : 0.0F);
    }

    /**
     * Returns the packed colour of the biome at the camera's block position, which apply unpacks
     * as 0xRRGGBB.
     */
    private static int waterFogColor() {
        var minecraft = Minecraft.m_91087_();
        var camera = minecraft.f_91063_.m_109153_();
        return minecraft.f_91073_.m_204166_(camera.m_90588_()).m_203334_().m_47561_();
    }

}
