%s
%s
%s
%s
%s
%s
%s
// Extra Gore: direction towards the light source in world space, as the pack's terrain sets it up.
vec3 %ssunDirection() {
    vec4 lightCol;
    lightCol.a = %s;
    return %s;
}
%s
%s
// Raw shadow depth for the blocker search; the blood's own host reads as empty.
float %sblockerDepth(ivec2 texel, float depth) {
    ivec2 size = textureSize(BloodShadowDepth, 0);
    texel = clamp(texel, ivec2(0), size - 1);
    if (extragore_chocapic_receiverOwned((vec2(texel) + 0.5) / vec2(size))) return 1.0;
    return texelFetch(BloodShadowDepth, texel, 0).r;
}
// Extra Gore: the pack's terrain shadow receiver for blood lying on a surface; x is the light
// visibility.
vec2 %sreceiver(vec3 viewPosition, vec3 normal, float noise) {
    vec3 fragpos = viewPosition;
    vec2 lightmap = clamp((BloodLightUv * 256.0 - 8.0) / 240.0, vec2(0.0), vec2(1.0));
    float NdotLGeom = dot(mat3(gbufferModelViewInverse) * normal, extragore_chocapic_sunDirection());
    float NdotL = %s;
    float diffuseSun = clamp(NdotL, 0.0, 1.0);
    vec3 p3 = mat3(gbufferModelViewInverse) * fragpos + gbufferModelViewInverse[3].xyz;
    vec4 shadowClip = shadowProjection * (shadowModelView * vec4(p3, 1.0));
    float distort = calcDistort(shadowClip.xy);
    vec3 projectedShadowPosition = vec3(shadowClip.xy * distort, shadowClip.z) * 0.5 + 0.5;
    float pShadow = max(abs(shadowClip.x), abs(shadowClip.y));
    float rdMul = 4.0 / (distort * float(shadowMapResolution));
    float diffthresh = 0.0002 / distort;
    vec3 filtered = vec3(%s);
    %s
    float shading = %s;
    vec4 lightCol = vec4(0.0);
    lightCol.a = %s;
    %s
    %s
    return vec2(clamp(shading, 0.0, 1.0), filtered.x);
}
%s
