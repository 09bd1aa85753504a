// Extra Gore: shadow texels whose occluder is the blood's own host cell do not shadow the blood.
bool extragore_chocapic_receiverOwnedHost() {
    return BloodShadowEnabled != 0 && BloodOwnersEnabled != 0 && BloodShadowOwner > 0.0;
}

bool extragore_chocapic_receiverOwned(vec2 position) {
    if (!extragore_chocapic_receiverOwnedHost()) return false;
    ivec2 size = textureSize(BloodShadowOwners, 0);
    ivec2 texel = clamp(ivec2(position * vec2(size)), ivec2(0), size - 1);
    return abs(texelFetch(BloodShadowOwners, texel, 0).r - BloodShadowOwner) < 0.25;
}

float extragore_chocapic_receiverCompare(sampler2DShadow map, vec3 position) {
    return extragore_chocapic_receiverOwned(position.xy) ? 1.0 : texture(map, position);
}
