{
    // Surface normal of the blood itself, facing the camera.
    vec3 %s = cross(dFdx(BloodViewPosition), dFdy(BloodViewPosition));
    bool %sflip = dot(%s, BloodViewPosition) > 0.0;
    %s = normalize(%s);
    %s *= %sflip ? -1.0 : 1.0;
    // Blood lying on its host takes the terrain's own shadow receiver.
    bool %s = BloodAttached != 0 && BloodLayerDepth != 2 && BloodWaterDensity <= 0.0
            && %sreceiverOwnedHost();
