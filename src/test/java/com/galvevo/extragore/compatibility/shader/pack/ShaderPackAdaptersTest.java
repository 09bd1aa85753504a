/*
 * Tests how ShaderAdapters chooses and configures a pack-specific adapter. select picks a family
 * from the pack name alone. install takes sources made of named programs, each given as a name, a
 * vertex source and a fragment source, and leaves the result readable through current; that result
 * is shared state which every install overwrites. The family tests feed short GLSL sources shaped
 * like each pack's particle, water, deferred and composite passes. They then check that the
 * configured adapter splices the pack's lighting, fog or volumetric code into the blood shader,
 * and that a fragment it does not recognise comes back as the fallback object itself.
 */
package com.galvevo.extragore.compatibility.shader.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources.Program;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.galvevo.extragore.compatibility.shader.generic.GenericShaderAdapter;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each adapter is picked from a pack-like source tree the way the composite mixin installs it,
 * configured, and asked for its rewrite of that pack's program.
 */
class ShaderPackAdaptersTest {
    /**
     * Read once and compared with assertSame, so a refusal shows up as particleFragment returning
     * this very string rather than an equal copy.
     */
    private static final String FALLBACK = ShaderAssets.source("compatibility/common/particle.fsh");
    /** A particle fragment no adapter knows. */
    private static final String PLAIN = """
            #version 330 core
            uniform sampler2D gtexture;
            in vec2 uv;
            out vec4 outColor;
            void main() {
                outColor = texture(gtexture, uv);
            }
            """;

    private static ShaderAdapter install(List<Program> programs) {
        // The name matches no family, so the sources alone pick the adapter.
        ShaderAdapters.install(new Object(), new ShaderSources("pack.zip", programs));
        // current returns whatever the most recent install left, so it is read straight after this
        // one.
        return ShaderAdapters.current();
    }

    @Test
    void picksEachFamilyByPackNameAndFallsBackForUnknownPacks() {
        // A pack with an empty name and no programs.
        ShaderSources none = new ShaderSources("", List.of());
        // Family names are recognised with path prefixes, version suffixes, spaces and apostrophes
        // around them. SEUS matches no family and gets the shared FALLBACK instance.
        assertInstanceOf(BslShaderAdapter.class, ShaderAdapters.select(named("shaderpacks/BSL_v8.2.09.zip")));
        assertInstanceOf(ComplementaryReimaginedShaderAdapter.class,
                ShaderAdapters.select(named("ComplementaryReimagined_r5.2.zip")));
        assertInstanceOf(MakeUpShaderAdapter.class, ShaderAdapters.select(named("MakeUp-UltraFast-9.1c.zip")));
        assertInstanceOf(SildurShaderAdapter.class,
                ShaderAdapters.select(named("Sildur's Vibrant Shaders v1.51 Medium.zip")));
        assertInstanceOf(Chocapic13ShaderAdapter.class, ShaderAdapters.select(named("Chocapic13 V9.zip")));
        assertSame(GenericShaderAdapter.FALLBACK, ShaderAdapters.select(named("SEUS-Renewed-v1.0.1.zip")));
        assertSame(GenericShaderAdapter.FALLBACK, ShaderAdapters.select(none));
        // Installing an unknown pack leaves the fallback configured and current.
        assertSame(GenericShaderAdapter.FALLBACK, install(List.of(new Program("gbuffers_particles", "", PLAIN))));
    }

    /**
     * A pack with only a name and no programs, so select can go by the name alone.
     */
    private static ShaderSources named(String name) {
        return new ShaderSources(name, List.of());
    }

    @Test
    void bslMergesItsLightingAndFogIntoBlood() {
        // Deferred pass with a Fog that calls NormalFog; its second output packs cloud depth and
        // reflection colour.
        String deferred = """
                uniform sampler2D colortex0;
                in vec2 texCoord;
                void NormalFog(inout vec3 color, vec3 viewPos) { color = mix(color, vec3(0.5), 0.1); }
                void Fog(inout vec3 color, vec3 viewPos) {
                    NormalFog(color, viewPos);
                }
                float utilLength(vec3 v) { return length(v); }
                void main() {
                    vec4 color = texture(colortex0, texCoord);
                    vec3 viewPos = vec3(texCoord, 1.0);
                    float cloudViewLength = 0.0;
                    vec3 reflectionColor = vec3(0.0);
                    Fog(color.rgb, viewPos);
                    gl_FragData[0] = color;
                    gl_FragData[1] = vec4(cloudViewLength, reflectionColor);
                }
                """;
        // Composite pass that applies water fog under isEyeInWater == 1, mixing in square-root
        // space and squaring back.
        String composite = """
                uniform sampler2D colortex0, depthtex0, depthtex1;
                uniform mat4 gbufferProjectionInverse;
                uniform int isEyeInWater;
                in vec2 texCoord;
                const float waterAlpha = 0.5;
                const vec4 waterColorSqrt = vec4(0.2, 0.3, 0.4, 1.0);
                const vec4 waterColor = waterColorSqrt * waterColorSqrt;
                const float waterFogRange = 64.0;
                vec4 GetWaterFog(vec3 viewPos, vec3 waterAlbedo) {
                    return vec4(waterColor.rgb, min(length(viewPos) / waterFogRange, 1.0));
                }
                void main() {
                    vec4 color = texture2D(colortex0, texCoord);
                    float z0 = texture2D(depthtex0, texCoord).r;
                    float z1 = texture2D(depthtex1, texCoord).r;
                    vec4 viewPos = gbufferProjectionInverse * (vec4(texCoord, z0, 1.0) * 2.0 - 1.0);
                    viewPos /= viewPos.w;
                    if (isEyeInWater == 1) {
                        vec4 waterFog = GetWaterFog(viewPos.xyz, vec3(0.0));
                        waterFog.a = mix(waterAlpha * 0.5, 1.0, waterFog.a);
                        color.rgb = mix(sqrt(color.rgb), sqrt(waterFog.rgb), waterFog.a);
                        color.rgb *= color.rgb;
                    }
                    vec3 reflectionColor = pow(color.rgb, vec3(0.125)) * 0.5;
                    gl_FragData[0] = color;
                }
                """;
        // Particle pass whose main calls GetLighting and then Fog, the two calls the merged source
        // is checked for.
        String particle = """
                uniform sampler2D gtexture;
                uniform int isEyeInWater;
                in vec2 texCoord;
                in vec2 lmCoord;
                in vec4 glColor;
                in vec3 normal;
                vec3 ToWorld(vec3 pos) { return pos; }
                vec3 GetShadow(vec3 worldPos, vec3 normal, float NoL, float subsurface, float skylight) {
                    return vec3(1.0);
                }
                void GetLighting(inout vec3 albedo, out vec3 shadow, vec3 viewPos, vec3 worldPos, vec3 normal,
                        vec2 lightmap, float smoothLighting, float NoL, float vanillaDiffuse, float parallaxShadow,
                        float emission, float subsurface, float basicSubsurface) {
                    shadow = GetShadow(worldPos, normal, NoL, basicSubsurface, lightmap.y);
                    albedo *= shadow * lightmap.y + lightmap.x;
                }
                void NormalFog(inout vec3 color, vec3 viewPos) { color *= 0.9; }
                void DenseFog(inout vec3 color, vec3 viewPos) { color *= 0.8; }
                void BlindFog(inout vec3 color, vec3 viewPos) { color *= 0.5; }
                void Fog(inout vec3 color, vec3 viewPos) {
                    NormalFog(color, viewPos);
                }
                void main() {
                    vec4 albedo = texture(gtexture, texCoord) * glColor;
                    vec2 lightmap = clamp(lmCoord, vec2(0.0), vec2(1.0));
                    vec3 viewPos = vec3(texCoord, 1.0);
                    vec3 worldPos = ToWorld(viewPos);
                    albedo.rgb = pow(albedo.rgb, vec3(2.2));
                    float NoL = 1.0;
                    vec3 shadow = vec3(0.0);
                    GetLighting(albedo.rgb, shadow, viewPos, worldPos, normal, lightmap, 1.0, NoL, 1.0, 1.0, 0.0, 0.0, 0.0);
                    Fog(albedo.rgb, viewPos);
                    gl_FragData[0] = albedo;
                }
                """;
        // The water fragment is a one-line GetLighting call with an empty vertex source. The pack
        // name is neutral, so these sources alone lead to the BSL adapter.
        ShaderAdapter adapter = install(List.of(
                new Program("gbuffers_particles", "", particle),
                new Program("gbuffers_water", "", "void main() { GetLighting(); }"),
                new Program("deferred1", "", deferred),
                new Program("composite", "", composite)));
        assertInstanceOf(BslShaderAdapter.class, adapter);
        // The fog uniforms come from the deferred pass the pipeline draws.
        adapter.observeComposite(7, deferred);
        assertEquals(7, adapter.fogUniformSource());
        // FALLBACK is passed as the source to return if the particle fragment cannot be merged.
        String merged = adapter.particleFragment(particle, FALLBACK);
        // In the merged source, the lighting is gated per fragment by the BloodNativeScene
        // uniform, and fog is applied at the blood's own view position.
        assertTrue(merged.contains("bool extragore_bsl_native_material = BloodNativeScene != 0"), merged);
        assertTrue(merged.contains("void extragore_bsl_lighting(") && merged.contains("Fog(color.rgb, BloodViewPosition)"));
        // A fragment without BSL's functions is not merged, and the fallback comes back unchanged.
        assertSame(FALLBACK, adapter.particleFragment(PLAIN, FALLBACK));
    }

    @Test
    void chocapicMergesItsParticleLightingIntoBlood() {
        // Particle pass that lights from colortex4, filters the shadow map through
        // shadow2D_bicubic and picks a jitter offset by framemod8.
        String particle = """
                uniform sampler2D gtexture;
                uniform sampler2D colortex4;
                uniform sampler2DShadow shadow;
                uniform vec2 texelSize;
                uniform float avgBlockLum;
                uniform int framemod8;
                in vec4 lmtexcoord;
                in vec4 color;
                const vec2 offsets[2] = vec2[2](vec2(0.125, -0.375), vec2(-0.125, 0.375));
                vec3 toLinear(vec3 sRGB) { return sRGB * (sRGB * (sRGB * 0.305306011 + 0.682171111) + 0.012522878); }
                vec3 toScreenSpace(vec3 p) { return p; }
                float calcDistort(vec2 worldpos) { return 1.0; }
                float shadow2D_bicubic(sampler2DShadow tex, vec3 sc) { return texture(tex, sc); }
                void main() {
                    gl_FragData[0] = texture(gtexture, lmtexcoord.xy) * color;
                    gl_FragData[0].rgb = clamp(gl_FragData[0].rgb * pow(avgBlockLum, -0.33) * 0.85, 0.0, 1.0);
                    vec3 albedo = toLinear(gl_FragData[0].rgb);
                    vec2 tempOffset = offsets[framemod8];
                    vec3 fragpos = toScreenSpace(gl_FragCoord.xyz - vec3(tempOffset, 0.0));
                    float diffuseSun = 0.712;
                    vec3 direct = texelFetch(colortex4, ivec2(6, 37), 0).rgb / 3.1415;
                    vec3 ambient = texture(colortex4, (lmtexcoord.zw * 15.0 + 0.5) * texelSize).rgb;
                    direct *= diffuseSun;
                    if (diffuseSun > 0.001) {
                        vec3 projectedShadowPosition = fragpos * calcDistort(fragpos.xy);
                        float shading = shadow2D_bicubic(shadow, projectedShadowPosition);
                        direct *= shading;
                    }
                    vec3 diffuseLight = direct * lmtexcoord.w + ambient;
                    gl_FragData[0].rgb = diffuseLight * albedo * 0.1;
                }
                """;
        // Composite pass that blends translucents, adds volumetric rays when the eye is out of
        // water, and attenuates by water and dirt.
        String composite6 = """
                uniform sampler2D colortex2, colortex3, depthtex0;
                uniform int isEyeInWater;
                in vec2 texcoord;
                vec3 toScreenSpace(vec3 p) { return p; }
                float R2_dither() { return 0.5; }
                mat2x3 getVolumetricRays(float dither, vec3 fragpos) { return mat2x3(vec3(0.0), vec3(1.0)); }
                void waterVolumetrics(inout vec3 inColor, vec3 rayStart, vec3 rayEnd, float rayLength, vec3 waterCoefs) {
                    inColor *= exp(-rayLength * waterCoefs);
                }
                float getWaterHeightmap(vec2 posxz, float iswater) { return 0.0; }
                void main() {
                    vec4 transparencies = texture(colortex2, texcoord);
                    float z = texture(depthtex0, texcoord).x;
                    vec3 fragpos = toScreenSpace(vec3(texcoord / 1.0, z));
                    float height = getWaterHeightmap(fragpos.xz, 1.0);
                    vec3 color = texture(colortex3, texcoord).rgb;
                    color = color * (1.0 - transparencies.a) + transparencies.rgb * 10.0;
                    if (isEyeInWater == 0) {
                        mat2x3 vl = getVolumetricRays(R2_dither(), fragpos);
                        color *= vl[1];
                        color += vl[0];
                    }
                    float dirtAmount = 1.0;
                    vec3 waterEpsilon = vec3(0.1, 0.2, 0.3);
                    vec3 dirtEpsilon = vec3(0.4);
                    vec3 totEpsilon = dirtEpsilon * dirtAmount + waterEpsilon;
                    color.rgb *= exp(-length(fragpos) * totEpsilon);
                    vec3 vl = vec3(0.0);
                    waterVolumetrics(vl, vec3(0.0), fragpos, 1.0, totEpsilon);
                    color += vl;
                    gl_FragData[0].rgb = clamp(color, 6.11e-5, 65000.0);
                }
                """;
        // Here the water program carries only a vertex source, which declares normalMat and
        // toClipSpace3.
        ShaderAdapter adapter = install(List.of(
                new Program("gbuffers_particles", "", particle),
                new Program("gbuffers_water", "uniform mat3 normalMat; vec3 toClipSpace3(vec3 p) { return p; }", ""),
                new Program("composite6", "", composite6)));
        assertInstanceOf(Chocapic13ShaderAdapter.class, adapter);
        // Chocapic reports a scene colour exponent of 1, where an adapter that configured nothing
        // reports 0.
        assertEquals(1, adapter.sceneColorExponent());
        String merged = adapter.particleFragment(particle, FALLBACK);
        // Lighting is replaced by a call that takes the visibility and fullbright flags, and a
        // separate particle visibility function is emitted.
        assertTrue(merged.contains("color.rgb = extragore_chocapic_lighting(color.rgb, visible, fullbright);"), merged);
        assertTrue(merged.contains("float extragore_chocapic_particleVisibility()"));
        assertSame(FALLBACK, adapter.particleFragment(PLAIN, FALLBACK));
    }

    @Test
    void complementaryMergesItsLightingAndFogIntoBlood() {
        // Particle pass that calls DoLighting and DoFog with Complementary's long argument lists
        // and restores alpha afterwards.
        String particle = """
                uniform sampler2D noisetex, gtexture;
                in vec2 texCoord;
                in vec4 glColor;
                in vec2 lmCoord;
                vec3 ViewToPlayer(vec3 pos) { return pos; }
                vec3 ScreenToView(vec3 pos) { return pos; }
                void DoLighting(inout vec4 color, inout vec3 shadowMult, vec3 playerPos, vec3 viewPos, float lViewPos,
                        vec3 geoNormal, vec3 normalM, float dither, vec3 worldGeoNormal, vec2 lightmap,
                        bool noSmoothLighting, bool noDirectionalShading, bool noVanillaAO, bool centerShadowBias,
                        int subsurfaceMode, float smoothnessG, float highlightMult, float emission) {
                    color.rgb *= lightmap.x + lightmap.y;
                }
                void DoFog(inout vec4 color, inout float skyFade, float lViewPos, vec3 playerPos, float VdotU,
                        float VdotS, float dither) {
                    color.rgb *= 0.9;
                }
                void main() {
                    vec4 color = texture(gtexture, texCoord) * glColor;
                    float prevAlpha = color.a;
                    vec3 viewPos = ScreenToView(gl_FragCoord.xyz);
                    float lViewPos = length(viewPos);
                    vec3 playerPos = ViewToPlayer(viewPos);
                    float dither = texture(noisetex, gl_FragCoord.xy / 128.0).b;
                    bool noSmoothLighting = false;
                    float materialMask = 0.0;
                    vec3 geoNormal = vec3(0.0, 0.0, 1.0);
                    vec3 normalM = geoNormal;
                    vec3 worldGeoNormal = geoNormal;
                    vec3 shadowMult = vec3(1.0);
                    float emission = 0.0;
                    vec2 lmCoordM = lmCoord;
                    float VdotU = 0.0, VdotS = 0.0, sky = 0.0;
                    DoLighting(color, shadowMult, playerPos, viewPos, lViewPos, geoNormal, normalM, dither,
                            worldGeoNormal, lmCoordM, noSmoothLighting, false, true, false, 0, 0.0, 1.0, emission);
                    DoFog(color, sky, lViewPos, playerPos, VdotU, VdotS, dither);
                    color.a = prevAlpha;
                    vec3 translucentMult = vec3(1.0);
                    gl_FragData[0] = color;
                }
                """;
        // Composite pass that reads colour and both depths by texelFetch and darkens the colour
        // under water.
        String composite1 = """
                uniform sampler2D colortex0, depthtex0, depthtex1;
                uniform int isEyeInWater;
                void main() {
                    ivec2 texelCoord = ivec2(gl_FragCoord.xy);
                    vec3 color = texelFetch(colortex0, texelCoord, 0).rgb;
                    float z0 = texelFetch(depthtex0, texelCoord, 0).r;
                    float z1 = texelFetch(depthtex1, texelCoord, 0).r;
                    vec3 translucentMult = vec3(1.0);
                    vec4 volumetricEffect = vec4(0.0);
                    if (isEyeInWater == 1) color *= 0.5;
                    color = pow(color, vec3(2.2));
                    gl_FragData[0] = vec4(color, 1.0);
                }
                """;
        // Deferred pass that writes the water reflection colour and cloud depth to its second
        // output.
        String deferred1 = """
                void main() {
                    vec3 waterRefColor = vec3(0.0);
                    float cloudLinearDepth = 1.0;
                    waterRefColor = sqrt(waterRefColor) * 0.5;
                    gl_FragData[0] = vec4(color.rgb, 1.0);
                    gl_FragData[1] = vec4(waterRefColor, cloudLinearDepth);
                }
                """;
        // The pack name is neutral, so the sources alone, including the water fragment's
        // DoLighting call with translucentMultCalculated, lead to the Complementary adapter.
        ShaderAdapter adapter = install(List.of(
                new Program("gbuffers_particles", "", particle),
                new Program("gbuffers_water", "", "void main() { DoLighting(translucentMultCalculated, skyLightFactor); }"),
                new Program("deferred1", "", deferred1),
                new Program("composite1", "", composite1)));
        assertInstanceOf(ComplementaryReimaginedShaderAdapter.class, adapter);
        String merged = adapter.particleFragment(particle, FALLBACK);
        assertTrue(merged.contains("void extragore_complementary_lighting("), merged);
        // The original DoLighting call is replaced by the merged function with the same leading
        // arguments, while the DoFog call stays exactly as the pack wrote it.
        assertTrue(merged.contains("extragore_complementary_lighting(color, shadowMult"));
        assertTrue(merged.contains("DoFog(color, sky, lViewPos, playerPos, VdotU, VdotS, dither);"));
        assertSame(FALLBACK, adapter.particleFragment(PLAIN, FALLBACK));
    }

    @Test
    void makeUpMergesItsLightingAndFogIntoBlood() {
        // Particle pass lit by omni_light, direct_light_strength and final_candle_color, with fog
        // from gaux4 mixed in by frog_adjust when the eye is out of water.
        String particle = """
                uniform sampler2D tex, gaux4;
                uniform float nightVision;
                uniform float light_mix;
                uniform int isEyeInWater;
                in vec2 texcoord;
                in vec4 tint_color;
                in vec3 final_candle_color;
                in float direct_light_strength;
                in vec3 omni_light;
                in float frog_adjust;
                in vec2 lmcoord_alt;
                void main() {
                    vec4 block_color = texture(tex, texcoord) * tint_color;
                    float shadow = abs((light_mix * 2.0) - 1.0);
                    vec3 real_light = omni_light + direct_light_strength * shadow + final_candle_color;
                    block_color.rgb *= mix(real_light, vec3(1.0), nightVision * 0.125);
                    vec3 fog_texture;
                    if (isEyeInWater == 0) {
                        fog_texture = texture(gaux4, gl_FragCoord.xy).rgb;
                        block_color.rgb = mix(block_color.rgb, fog_texture, frog_adjust);
                    }
                    block_color = clamp(block_color, vec4(0.0), vec4(50.0));
                    gl_FragData[0] = block_color;
                }
                """;
        // Vertex stage for the particle program, setting the lighting and fog inputs the fragment
        // reads.
        String vertex = """
                uniform vec3 sunPosition;
                uniform float light_mix;
                uniform float far;
                uniform ivec2 eyeBrightnessSmooth;
                void main() {
                    gl_Position = vec4(0.0);
                    vec2 lmcoord = vec2(0.0);
                    vec2 illumination = lmcoord;
                    visible_sky = illumination.y;
                    candle_color = vec3(1.0);
                    float sun_light_strength = 1.0;
                    direct_light_strength = mix(-sun_light_strength, sun_light_strength, light_mix);
                    omni_light = vec3(0.1);
                    direct_light_strength = max(direct_light_strength, 0.0);
                    float fog_density_coeff = 1.0;
                    frog_adjust = fog_density_coeff * 0.5;
                }
                """;
        // Composite pass that scales colour by water absorption and writes exposure to its second
        // output.
        String composite = """
                uniform sampler2D colortex1, depthtex0;
                uniform float exposure;
                in vec2 texcoord;
                float ld(float depth) { return depth; }
                void main() {
                    vec4 block_color = texture2DLod(colortex1, texcoord, 0);
                    float d = texture2DLod(depthtex0, texcoord, 0).r;
                    float linear_d = ld(d);
                    vec3 water_absorption = vec3(1.0);
                    vec3 direct_light_color = vec3(1.0);
                    vec2 eye_bright_smooth = vec2(1.0);
                    block_color = clamp(block_color * vec4(water_absorption * direct_light_color, 1.0), vec4(0.0), vec4(50.0));
                    gl_FragData[0] = block_color;
                    gl_FragData[1] = vec4(exposure, 0.0, 0.0, 0.0);
                }
                """;
        // Deferred pass that writes depth into the first output's alpha.
        String deferred = """
                void main() {
                    vec4 block_color = vec4(pixel_size_x, eye_bright_smooth, 0.0, 1.0);
                    gl_FragData[0] = vec4(block_color.rgb, d);
                    gl_FragData[1] = block_color;
                }
                """;
        // Unlike the other families, the particle program here has both a vertex source and a
        // fragment source.
        ShaderAdapter adapter = install(List.of(
                new Program("gbuffers_particles", vertex, particle),
                new Program("gbuffers_water", "", "void main() { refraction(pixel_size_x, water_absortion, gaux1); }"),
                new Program("deferred", "", deferred),
                new Program("composite", "", composite)));
        assertInstanceOf(MakeUpShaderAdapter.class, adapter);
        String merged = adapter.particleFragment(particle, FALLBACK);
        // The merge emits a shadow receiver function and replaces lighting with a call whose
        // result sets visible.
        assertTrue(merged.contains("float extragore_makeup_receiver("), merged);
        assertTrue(merged.contains("visible = extragore_makeup_lighting(color, BloodViewPosition, extragore_makeup_normal);"));
        // Fog is applied at the blood's view position through the merged fog function.
        assertTrue(merged.contains("extragore_makeup_fog(color, BloodViewPosition);"));
        assertSame(FALLBACK, adapter.particleFragment(PLAIN, FALLBACK));
    }

    @Test
    void sildurCorrectsItsVolumetricLightAroundBlood() {
        // Deferred vertex stage that passes the normalised sun direction on as sunVec.
        String deferredVertex = """
                out vec3 sunVec;
                uniform vec3 sunPosition;
                void main() {
                    gl_Position = vec4(0.0);
                    sunVec = normalize(sunPosition);
                }
                """;
        // Deferred lighting pass with sky colour, eye adaptation and gamma conversion around the
        // light.
        String deferred = """
                uniform sampler2D colortex0;
                uniform float eyeAdapt;
                uniform float viewWidth;
                uniform float viewHeight;
                in vec4 texcoord;
                in vec3 sunVec;
                vec3 funSkyColor(vec3 fragpos) { return vec3(0.5) + sunVec * 0.1; }
                vec3 funPanoramaSky(vec3 fragpos) { return fragpos; }
                vec3 utilDecode(vec2 encoded) { return vec3(encoded, 1.0); }
                void main() {
                    vec4 albedo = texture(colortex0, texcoord.xy);
                    vec3 fragpos0 = vec3(texcoord.xy, gl_FragCoord.z);
                    float noise = 0.5;
                    albedo.rgb = pow(albedo.rgb, vec3(2.2));
                    float ao = 1.0;
                    float skyL = 0.5;
                    vec3 ambientC = vec3(ao * skyL);
                    vec3 skyC = funSkyColor(fragpos0);
                    float dif = 1.0;
                    dif *= 0.5;
                    dif *= 0.5;
                    vec3 finalLight = ambientC + dif;
                    albedo.rgb *= finalLight;
                    albedo.rgb = (albedo.rgb * pow(eyeAdapt, 0.88));
                    albedo.rgb = pow(albedo.rgb, vec3(0.454));
                    gl_FragData[0] = albedo;
                    gl_FragData[1] = vec4(funPanoramaSky(utilDecode(skyC.xy)), 1.0);
                }
                """;
        // Sildur's particles are drawn by gbuffers_textured, so this fragment is registered under
        // that name below.
        String particle = """
                uniform sampler2D gtexture;
                in vec4 texcoord;
                in vec4 color;
                in vec2 lightmap_mat;
                vec4 utilEncode(vec3 n) { return vec4(n, 1.0); }
                void main() {
                    vec4 albedo = texture(gtexture, texcoord.xy) * color;
                    gl_FragData[0] = albedo;
                    gl_FragData[1] = utilEncode(vec3(lightmap_mat, 0.0));
                }
                """;
        // Composite pass that traces volumetric light into buffer3.b through funVL.
        String trace = """
                uniform sampler2D colortex3;
                uniform sampler2D depthtex1;
                in vec2 texcoord;
                vec3 utilScreenSpace(vec3 p) { return p; }
                float funVL(float noise, vec3 fragpos) {
                    float vL = 1.0;
                    return vL*(-fragpos.z*0.00083333);
                }
                void main() {
                    float depth1 = texture(depthtex1, texcoord).x;
                    vec3 fragpos1 = utilScreenSpace(vec3(texcoord, depth1));
                    float noise = 0.5;
                    vec4 buffer3 = vec4(0.0, 0.0, 0.0, 1.0);
                    buffer3.b = funVL(noise, fragpos1);
                    gl_FragData[0] = buffer3;
                }
                """;
        // Composite pass that adds the traced volumetric light, read from the blue channel of
        // colortex3 at mip 1, to the scene colour.
        String consumer = """
                uniform sampler2D colortex3;
                uniform sampler2D colortex4;
                uniform sampler2D depthtex1;
                in vec2 texcoord;
                vec3 utilScreenSpace(vec3 p) { return p; }
                vec3 funVL(vec3 fragpos) {
                    vec3 VLcolor = vec3(texture2DLod(colortex3, texcoord, 1).b);
                    return VLcolor;
                }
                void main() {
                    vec4 albedo = texture2D(colortex4, texcoord.xy);
                    float depth1 = texture(depthtex1, texcoord).x;
                    vec3 fragpos1 = utilScreenSpace(vec3(texcoord, depth1));
                    albedo.rgb += funVL(fragpos1);
                    gl_FragData[0] = albedo;
                }
                """;
        // Five programs: the textured particle pass, water, the deferred pass with its vertex
        // stage, then the tracing composite and the consuming composite.
        ShaderAdapter adapter = install(List.of(
                new Program("gbuffers_textured", "void main() { gl_Position = vec4(0.0); }", particle),
                new Program("gbuffers_water", "", "void main() { albedo = funWaterWaves(funWaterBump()); }"),
                new Program("deferred", deferredVertex, deferred),
                new Program("composite", "", trace),
                new Program("composite1", "", consumer)));
        assertInstanceOf(SildurShaderAdapter.class, adapter);
        // Sildur works by rewriting the native scene passes, so nativeSceneInput is true and
        // nativeSceneFragment is what gets checked.
        assertTrue(adapter.nativeSceneInput());
        String traced = adapter.nativeSceneFragment(trace);
        // The expected texts have no spaces around = or after commas, matching how the rewrite
        // emits them. The traced result goes into buffer3.r, next to the original in buffer3.b.
        assertTrue(traced.contains("buffer3.r=extragore_sildur_volume_trace(noise,fragpos1,buffer3.b);"), traced);
        // The trace also gains a BloodWaterActive uniform and takes its screen position from its
        // own helper.
        assertTrue(traced.contains("uniform int BloodWaterActive;") && traced.contains("vec2 screen = extragore_sildur_volume_screen();"));
        String corrected = adapter.nativeSceneFragment(consumer);
        // The consumer's added volumetric light now passes through a correction taken at the same
        // position.
        assertTrue(corrected.contains("albedo.rgb+=extragore_sildur_volume_correct(funVL(fragpos1),fragpos1);"), corrected);
        // A pass the adapter does not recognise gives null, unlike particleFragment, which returns
        // the fallback.
        assertNull(adapter.nativeSceneFragment(PLAIN));
    }

    @Test
    void adaptersOfUnknownPackVersionsLeaveBloodAlone() {
        // A pack named like a family whose sources match none of its shapes configures nothing.
        for (String name : List.of("BSL_v8.zip", "Chocapic13 V9.zip", "ComplementaryReimagined_r5.zip",
                "MakeUp-UltraFast-9.zip", "Sildurs Vibrant Shaders v1.5.zip")) {
            // Each name picks its family, but both programs are the plain fragment, so none of the
            // family's shapes are found. Each install overwrites the last.
            ShaderAdapters.install(new Object(), new ShaderSources(name,
                    List.of(new Program("gbuffers_particles", "", PLAIN), new Program("composite", "", PLAIN))));
            ShaderAdapter adapter = ShaderAdapters.current();
            // The family's adapter is still current, rather than the generic FALLBACK.
            assertNotEquals(GenericShaderAdapter.FALLBACK, adapter, name);
            // Unconfigured, it reports an exponent of 0.
            assertEquals(0, adapter.sceneColorExponent(), name);
            assertSame(FALLBACK, adapter.particleFragment(PLAIN, FALLBACK), name);
            // The pre-water fragment comes back as the very object it was given.
            assertSame(PLAIN, adapter.preWaterParticleFragment(PLAIN), name);
        }
    }
}
