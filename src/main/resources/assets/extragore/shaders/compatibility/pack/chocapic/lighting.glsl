%s
%s
// Extra Gore: Chocapic's particle lighting for one blood fragment, with the blood's own shadow
// term in place of the particle's.
vec3 %slighting(vec3 albedo, float visible, bool fullbright) {
    albedo = toLinear(albedo);
    if (fullbright) return albedo * %s%s;
    float diffuseSun = %s;
    vec3 direct = %s;
    vec3 ambient = %s;
    direct *= diffuseSun;
    direct *= visible;
    vec3 diffuseLight = %s;
    return %s;
}
