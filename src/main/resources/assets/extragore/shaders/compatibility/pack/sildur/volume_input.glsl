// Extra Gore: screen position of this pixel in the pack's scene.
vec2 extragore_sildur_volume_screen() {
    return SCREEN;
}

// Extra Gore: the blood over this pixel, premultiplied in scene units, and its depth; depth is 1
// where no blood lies in front of the scene.
vec4 extragore_sildur_volume_blood(out float depth) {
    vec2 screen = extragore_sildur_volume_screen();
    vec4 blood = texture(BloodWaterLayer, screen);
    depth = texture(BloodWaterDistances, screen).r;
    float scene = min(texture(BloodWaterSceneDepth, screen).r, texture(BloodWaterOpaqueDepth, screen).r);
    if (BloodWaterActive == 0 || blood.a <= 0.0 || depth > scene + 1.0e-5) {
        depth = 1.0;
        return vec4(0.0);
    }
    return vec4(blood.rgb * BloodWaterScale, blood.a);
}
