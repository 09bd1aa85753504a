%s
// Extra Gore: the pack's shadow reads for blood. Where the occluder stored in the shadow map is
// the blood's own host cell, the blood counts as unshadowed.
bool extragore_sildur_ownedAt(vec2 uv);
bool %sownedTexel(ivec2 p) {
    if (!(%s)) return false;
    ivec2 size = textureSize(BloodSildurShadowDepth, 0);
    return %s;
}
vec4 %sraw(vec2 uv) {
    ivec2 size = textureSize(BloodSildurShadowDepth, 0);
    ivec2 texel = clamp(ivec2(uv * vec2(size)), ivec2(0), size - 1);
    return %sownedTexel(texel) ? vec4(1.0) : texelFetch(BloodSildurShadowDepth, texel, 0);
}
vec4 %sshadow0(vec3 p) {
    return (%s) && %sownedAt(p.xy) ? vec4(1.0) : vec4(texture(BloodSildurShadow0, p));
}
vec4 %sshadow1(vec3 p) {
    return %sownedAt(p.xy) ? vec4(1.0) : vec4(texture(BloodSildurShadow1, p));
}
bool %sownedAt(vec2 uv) {
    bool %sowner = false;
    ivec2 size = textureSize(BloodSildurShadowDepth, 0);
    ivec2 p = clamp(ivec2(uv * vec2(size)), ivec2(0), size - 1);
    if ((%s) && (%s)) extragore_sildur_owner = true;
    return extragore_sildur_owner;
}
