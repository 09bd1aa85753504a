%s
// Extra Gore: the pack's shadow comparison for blood. Where the occluder stored in the shadow map
// is the blood's own host cell, the blood counts as lit.
float %sshadow(vec3 shadowPos) {
    if (BloodShadowEnabled != 0 && BloodOwnersEnabled != 0 && BloodShadowOwner > 0.0) {
        ivec2 size = textureSize(BloodShadowOwners, 0);
        ivec2 texel = clamp(ivec2(shadowPos.xy * vec2(size)), ivec2(0), size - 1);
        if (abs(texelFetch(BloodShadowOwners, texel, 0).r - BloodShadowOwner) < 0.25) return 1.0;
    }
    return vec4(%s(shadowtex0, shadowPos)).x;
}
