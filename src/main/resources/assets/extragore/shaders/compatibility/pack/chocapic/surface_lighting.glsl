// Extra Gore: the pack's terrain lighting for blood lying on a surface.
vec3 %ssurfaceLighting(vec3 albedo, float shading, vec3 normal) {
    %s
    float diffuseSun = clamp(dot(mat3(gbufferModelViewInverse) * normal, %ssunDirection()), 0.0, 1.0);
    %s
    float SSS = 0.0;
    vec2 lightmap = clamp((BloodLightUv * 256.0 - 8.0) / 240.0, vec2(0.0), vec2(1.0));
    albedo = toLinear(albedo);
    %s
    %s
    %s
    %s
    return %s;
}
