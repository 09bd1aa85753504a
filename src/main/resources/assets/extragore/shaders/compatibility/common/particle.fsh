#version 150
// Extra Gore: blood particle fragment stage under a shader pack. Pack adapters replace the
// marked lighting, water and fog sections with the pack's own code.
in vec2 BloodUv;
in vec4 BloodColor;
in vec2 BloodLightUv;
in float BloodDistance;
in vec3 BloodViewPosition;
in vec4 BloodWaterRect;
in vec3 BloodWaterPosition;
in vec3 BloodWaterView;
in vec4 BloodShadowPosition;
in vec4 BloodHostFootprint;
flat in int BloodAttached;
flat in float BloodShadowOwner;

uniform sampler2D BloodTexture;
uniform sampler2D BloodLightmap;
uniform sampler2D BloodAmbientLightmap;
uniform vec4 BloodColorModulator;
uniform mat4 BloodModelView;
uniform int BloodFogShape;
uniform float BloodFogStart;
uniform float BloodFogEnd;
uniform vec4 BloodFogColor;
uniform int BloodApplyFog;
uniform int BloodNativeScene;
uniform float BloodWaterDensity;
uniform vec4 BloodWaterColor;
uniform vec2 BloodDepthProjection;
uniform sampler2D BloodSceneDepth;
uniform int BloodLayerDepth;
uniform sampler2D BloodShadowDepth;
uniform sampler2D BloodShadowOwners;
uniform int BloodShadowEnabled;
uniform int BloodOwnersEnabled;
uniform sampler2D BloodNativeVisibility;
uniform int BloodNativeEnabled;
uniform sampler2D BloodNativeNoise;

out vec4 BloodFragColor;
out vec4 BloodFragDistance;

// View distance of a window depth, from the two projection terms m22 and m32.
float extragore_linear_depth(float depth) {
    return BloodDepthProjection.y / (depth * 2.0 - 1.0 + BloodDepthProjection.x);
}

// Share of a 3x3 footprint around the shadow position that the shadow map leaves lit. Texels
// whose occluder is the blood's own host cell count as lit.
float shadowVisibility(vec3 shadowPosition, vec3 shadowDx, vec3 shadowDy) {
    if (BloodShadowEnabled == 0 || BloodShadowPosition.w <= 0.0
            || any(lessThan(shadowPosition, vec3(0.0))) || any(greaterThan(shadowPosition, vec3(1.0)))) {
        return 1.0;
    }
    ivec2 size = textureSize(BloodShadowDepth, 0);
    float bias = 0.0002 + abs(shadowDx.z) + abs(shadowDy.z);
    float lit = 0.0;
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            ivec2 texel = clamp(ivec2(shadowPosition.xy * vec2(size)) + ivec2(x, y), ivec2(0), size - 1);
            bool owned = BloodOwnersEnabled != 0 && BloodShadowOwner > 0.0
                    && abs(texelFetch(BloodShadowOwners, texel, 0).r - BloodShadowOwner) < 0.25;
            lit += owned || shadowPosition.z - bias <= texelFetch(BloodShadowDepth, texel, 0).r ? 1.0 : 0.0;
        }
    }
    return lit / 9.0;
}

// Visibility the pack's deferred pass found for the surface under this pixel: (scene depth,
// visibility, 1 when a lookup ran, 0), or -1 in x where the pass wrote nothing.
float extragore_native_visibility() {
    if (BloodNativeEnabled == 0) return 1.0;
    ivec2 size = textureSize(BloodNativeVisibility, 0);
    vec4 native = texelFetch(BloodNativeVisibility, clamp(ivec2(gl_FragCoord.xy), ivec2(0), size - 1), 0);
    if (native.x < 0.0 || native.z < 0.5) return 1.0;
    // Only blood lying on that surface takes its visibility.
    float gap = abs(extragore_linear_depth(native.x) - extragore_linear_depth(gl_FragCoord.z));
    return gap < 0.05 + 0.01 * BloodDistance ? native.y : 1.0;
}

void main() {
    // Slivers that rounding pushed outside the host triangle are dropped.
    if (BloodHostFootprint.w > 0.5
            && min(BloodHostFootprint.x, min(BloodHostFootprint.y, BloodHostFootprint.z)) < -0.01) {
        discard;
    }
    vec2 bloodSampleUv = BloodUv;
    /* EXTRAGORE_WATER_MOTION */
    // Shared atlas rectangle guard: a moved sample stays inside the blood sprite on water.
    if (BloodWaterRect.z > BloodWaterRect.x && (any(lessThan(bloodSampleUv, BloodWaterRect.xy))
            || any(greaterThan(bloodSampleUv, BloodWaterRect.zw)))) {
        bloodSampleUv = BloodUv;
    }
    vec4 color = texture(BloodTexture, bloodSampleUv) * BloodColor * BloodColorModulator;
    if (color.a < 0.004) discard;
    bool fullbright = all(greaterThanEqual(BloodLightUv, vec2(0.968)));
    vec3 shadowPosition = BloodShadowPosition.w > 0.0
            ? BloodShadowPosition.xyz / BloodShadowPosition.w * 0.5 + 0.5 : vec3(-1.0);
    vec3 shadowDx = dFdx(shadowPosition);
    vec3 shadowDy = dFdy(shadowPosition);
    float visible = shadowVisibility(shadowPosition, shadowDx, shadowDy);
    visible = min(visible, extragore_native_visibility());
    /* EXTRAGORE_LIGHTING_BEGIN */
    if (!fullbright) {
        vec3 light = texture(BloodLightmap, BloodLightUv).rgb;
        if (BloodShadowEnabled != 0 || BloodNativeEnabled != 0) {
            // Shadowed blood keeps the ambient share of its light levels.
            light = mix(texture(BloodAmbientLightmap, BloodLightUv).rgb, light, visible);
        }
        color.rgb *= light;
    }
    // A layer for the pack's own scene holds linear colour.
    if (BloodNativeScene != 0) color.rgb = pow(color.rgb, vec3(2.2));
    /* EXTRAGORE_LIGHTING_END */
    /* EXTRAGORE_WATER_BEGIN */
    if (BloodWaterDensity > 0.0) {
        float path = BloodDistance;
        vec3 water = BloodFogColor.rgb;
        if (BloodLayerDepth == 2) {
            // Seen from air: only the stretch of water between the surface and the blood.
            path = max(BloodDistance - extragore_linear_depth(texelFetch(BloodSceneDepth, ivec2(gl_FragCoord.xy), 0).r), 0.0);
            water = BloodWaterColor.rgb;
        }
        color.rgb = mix(water, color.rgb, exp(-BloodWaterDensity * path));
    }
    /* EXTRAGORE_WATER_END */
    /* EXTRAGORE_FOG_BEGIN */
    if (BloodApplyFog != 0 && BloodNativeScene == 0 && BloodFogEnd > BloodFogStart) {
        vec3 offset = transpose(mat3(BloodModelView)) * BloodViewPosition;
        float fogDistance = BloodFogShape == 0 ? length(offset) : max(length(offset.xz), abs(offset.y));
        float fog = clamp((fogDistance - BloodFogStart) / (BloodFogEnd - BloodFogStart), 0.0, 1.0);
        color.rgb = mix(color.rgb, BloodFogColor.rgb, fog * BloodFogColor.a);
    }
    /* EXTRAGORE_FOG_END */
    BloodFragColor = color;
    // Layer distances, kept by MIN blending: nearest blood, and nearest mostly opaque blood.
    BloodFragDistance = vec4(gl_FragCoord.z, color.a >= 0.5 ? gl_FragCoord.z : 1.0, 0.0, 1.0);
}
