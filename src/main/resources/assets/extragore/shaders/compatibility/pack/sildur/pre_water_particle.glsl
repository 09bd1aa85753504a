%s
%s
%s
// Extra Gore: blood drawn before water with Sildur's deferred lighting.
void main() {
    vec4 albedo = %s;
    vec3 extragore_sildur_fragpos0 = %s;
    vec3 extragore_sildur_surface = normalize(cross(dFdx(extragore_sildur_fragpos0), dFdy(extragore_sildur_fragpos0)));
    if (dot(extragore_sildur_surface, extragore_sildur_fragpos0) > 0.0) extragore_sildur_surface = -extragore_sildur_surface;
    %smaterial(albedo, extragore_sildur_fragpos0, extragore_sildur_surface, BloodNativeLight, false, true);
    albedo.rgb = pow(max(albedo.rgb, vec3(0.0)), vec3(0.454));
    %s = albedo;
}
