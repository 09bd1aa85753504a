// Extra Gore: Complementary's own lighting for blood in the pack's scene.
if (%s) {
    %s
    bool extragore_complementary_attached = %s;
    vec3 geoNormal = %s;
    vec3 normalM = geoNormal;
    vec3 worldGeoNormal = mat3(gbufferModelViewInverse) * geoNormal;
    vec2 lmCoordM = clamp((BloodLightUv * 256.0 - 8.0) / 240.0, vec2(0.0), vec2(1.0));
    vec3 shadowMult = vec3(1.0);
    float emission = fullbright ? 1.0 : 0.0;
    %s%slighting(color, shadowMult, playerPos, viewPos, lViewPos, geoNormal, normalM, dither, worldGeoNormal,
            lmCoordM, %s, false, true, extragore_complementary_attached, 0, 0.0, 1.0, emission);
} else {
%s
}
