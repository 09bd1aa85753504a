%s
bool %sattached;
vec3 %sfragpos0;
vec3 %ssurface;
void main() {
    extragore_sildur_attached = BloodAttached != 0 && BloodLayerDepth != 2 && BloodWaterDensity <= 0.0;
    %sfragpos0 = BloodViewPosition;
    // Surface normal of the blood itself, facing the camera.
    %ssurface = normalize(cross(dFdx(BloodViewPosition), dFdy(BloodViewPosition)));
    if (dot(extragore_sildur_surface, BloodViewPosition) > 0.0) extragore_sildur_surface = -extragore_sildur_surface;
