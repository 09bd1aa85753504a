// Extra Gore: BSL's own lighting for blood in the pack's scene.
bool %s = BloodNativeScene != 0 && (%s);
if (%s) {
    vec3 viewPos = BloodViewPosition;
    vec3 worldPos = ToWorld(viewPos);
    vec2 lightmap = clamp((BloodLightUv * 256.0 - 8.0) / 240.0, vec2(0.0), vec2(1.0));
    %s
    vec3 normal = normalize(cross(dFdx(viewPos), dFdy(viewPos)));
    if (dot(normal, viewPos) > 0.0) normal = -normal;
    float NoL = 1.0;
    vec3 shadow = vec3(0.0);
    vec4 albedo = color;
    albedo.rgb = pow(albedo.rgb, vec3(2.2));
    %slighting(albedo.rgb, shadow, viewPos, worldPos, normal, lightmap, 1.0, NoL, 1.0, 1.0,
            fullbright ? 1.0 : 0.0, 0.0, 0.0, visible);
    color.rgb = albedo.rgb;
} else {
%s
}
