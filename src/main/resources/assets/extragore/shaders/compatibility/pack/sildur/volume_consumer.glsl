%s
%s
%s
// Extra Gore: where blood lies in front of the scene, its pixel takes the volumetric light traced
// up to the blood.
vec3 extragore_sildur_volume_correct(vec3 light, vec3 fragpos1) {
    float depth;
    vec4 blood = extragore_sildur_volume_blood(depth);
    if (blood.a <= 0.0) return light;
    return mix(light, extragore_sildur_volume_own(fragpos1), clamp(blood.a, 0.0, 1.0));
}

