// Extra Gore stand-in: no Sildur's Vibrant release is known here, so this matches no pack's
// funFog and the underwater correction stays off.
vec3 funFog(vec3 albedo, vec3 fragpos) {
    TOGGLE
    return vec3(UNDERWATER, AIR, extragore_unknown_pack_version);
}
