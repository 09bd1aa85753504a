
// Extra Gore: entry of a native translucent program. Blood captured in front of this surface
// is laid over the surface's colour, so the surface does not cover it.
${SAMPLERS}
void main() {
    extragore_native_translucent();
    ivec2 extragore_pixel = ivec2(gl_FragCoord.xy);
    vec4 extragore_blood = texelFetch(BloodRefractionLayer, extragore_pixel, 0);
    float extragore_depth = texelFetch(BloodRefractionDistances, extragore_pixel, 0).r;
    if (extragore_blood.a > 0.0 && extragore_depth < gl_FragCoord.z) {
        vec4 extragore_surface = ${PRIMARY_OUTPUT};
        float extragore_alpha = extragore_blood.a + extragore_surface.a * (1.0 - extragore_blood.a);
        vec3 extragore_color = extragore_blood.rgb
                + extragore_surface.rgb * extragore_surface.a * (1.0 - extragore_blood.a);
        ${PRIMARY_OUTPUT} = vec4(extragore_alpha > 0.0 ? extragore_color / extragore_alpha
                : extragore_surface.rgb, extragore_alpha);
    }
}
