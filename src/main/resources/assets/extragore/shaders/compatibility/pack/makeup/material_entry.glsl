vec3 %snormal;
void main() {
    // Surface normal of the blood itself, facing the camera.
    %snormal = normalize(cross(dFdx(BloodViewPosition), dFdy(BloodViewPosition)));
    if (dot(%snormal, BloodViewPosition) > 0.0) %snormal = -%snormal;
