%s
// Extra Gore: MakeUp's per-vertex light setup, run per blood fragment. Fills the shadow position
// and diffuse factor and returns the direct light strength.
float %sreceiver(vec3 viewPosition, inout vec3 shadow_pos, inout float shadow_diffuse) {
    %s
    vec2 lightmap = lmcoord_alt;
    float visible_sky;
    %s
    float sun_light_strength = dot(normalize(normal), normalize(sunPosition));
    float direct_light_strength = mix(-sun_light_strength, sun_light_strength, light_mix);
    %s
    %s
    return direct_light_strength;
}
