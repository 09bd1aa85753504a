// Extra Gore: blood drawn before water with Complementary's lighting and fog.
void main() {
    vec4 color = texture(BloodTexture, BloodNativeSampleUv) * BloodNativeColor;
    if (color.a < 0.004) discard;
    vec4 extragore_complementary_view = gbufferProjectionInverse
            * vec4(vec3(gl_FragCoord.xy / vec2(viewWidth, viewHeight), gl_FragCoord.z) * 2.0 - 1.0, 1.0);
    vec3 viewPos = extragore_complementary_view.xyz / extragore_complementary_view.w;
    float lViewPos = length(viewPos);
    vec3 playerPos = ViewToPlayer(viewPos);
    %s
    vec3 geoNormal = normalize(cross(dFdx(viewPos), dFdy(viewPos)));
    if (dot(geoNormal, viewPos) > 0.0) geoNormal = -geoNormal;
    vec3 normalM = geoNormal;
    vec3 worldGeoNormal = mat3(gbufferModelViewInverse) * geoNormal;
    vec2 lmCoordM = BloodNativeLight;
    vec3 shadowMult = vec3(1.0);
    float emission = BloodNativeFullbright != 0 ? 1.0 : 0.0;
    float prevAlpha = color.a;
    %slighting(color, shadowMult, playerPos, viewPos, lViewPos, geoNormal, normalM, dither, worldGeoNormal,
            lmCoordM, %s, false, true, false, 0, 0.0, 1.0, emission);
    vec3 nViewPos = normalize(viewPos);
    float VdotU = dot(nViewPos, upVec);
    float VdotS = dot(nViewPos, sunVec);
    float sky = 0.0;
    DoFog(color, sky, lViewPos, playerPos, VdotU, VdotS, dither%s);
    color.a = prevAlpha;
    %s
    %s
}
