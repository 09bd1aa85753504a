// Extra Gore: Complementary's own fog for blood in the pack's scene.
if (%s) {
    %s
    vec3 nViewPos = normalize(viewPos);
    float VdotU = dot(nViewPos, upVec);
    float VdotS = dot(nViewPos, sunVec);
    float sky = 0.0;
    if (BloodApplyFog != 0) DoFog(color, sky, lViewPos, playerPos, VdotU, VdotS, dither%s);
} else {
%s
}
