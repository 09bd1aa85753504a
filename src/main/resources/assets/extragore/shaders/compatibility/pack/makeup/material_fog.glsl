// Extra Gore: MakeUp's own fog for blood in the pack's scene.
if (BloodNativeScene != 0) {
    if (BloodApplyFog != 0) %sfog(color, BloodViewPosition);
} else {
%s
}
