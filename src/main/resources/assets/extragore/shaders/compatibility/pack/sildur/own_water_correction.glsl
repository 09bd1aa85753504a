// Extra Gore: under water, blood in front of the scene is laid over the scene colour and fogged
// for its own distance.
vec3 extragore_sildur_own_water_correct(vec3 fogged, vec3 clear, vec3 inputColor, vec3 fragpos) {
    vec2 screen = OWN_SCREEN_POSITION;
    vec4 blood = texture(BloodWaterLayer, screen);
    float depth = texture(BloodWaterDistances, screen).r;
    float scene = min(texture(BloodWaterSceneDepth, screen).r, texture(BloodWaterOpaqueDepth, screen).r);
    if (BloodWaterActive == 0 || blood.a <= 0.0 || depth > scene + 1.0e-5) return fogged;
    vec3 bloodColor = blood.rgb / blood.a * BloodWaterScale;
    vec3 bloodFogged = extragore_sildur_own_water_fog(mix(clear, bloodColor, blood.a),
            utilScreenSpace(vec3(screen, depth)), inputColor);
    return mix(fogged, bloodFogged, blood.a);
}
