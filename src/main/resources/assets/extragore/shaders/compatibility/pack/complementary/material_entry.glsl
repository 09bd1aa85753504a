vec3 %s;
void main() {
    // Surface normal of the blood itself, facing the camera.
    %s = normalize(cross(dFdx(BloodViewPosition), dFdy(BloodViewPosition)));
    if (dot(%s, BloodViewPosition) > 0.0) %s = -%s;
