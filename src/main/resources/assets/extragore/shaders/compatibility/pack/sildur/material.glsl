// Extra Gore: Sildur's deferred lighting for one blood fragment; the adapter keeps the text from
// the function on.
void material(inout vec4 albedo, vec3 fragpos0, vec3 normal, vec2 lightmap, bool attached, bool applyFog) {
    own = attached;
%s
    float noise = %s;
    float skyL = %s;
    albedo.rgb = pow(albedo.rgb, vec3(2.2));
%s
%s
%s
%s
}
