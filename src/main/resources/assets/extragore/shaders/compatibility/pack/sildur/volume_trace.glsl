%s
%s
// Extra Gore: the volumetric light traced only up to the blood in front of the scene.
float extragore_sildur_volume_trace(float noise, vec3 fragpos, float full) {
    float depth;
    vec4 blood = extragore_sildur_volume_blood(depth);
    if (blood.a <= 0.0) return full;
    return funVL(noise, utilScreenSpace(vec3(extragore_sildur_volume_screen(), depth)));
}

