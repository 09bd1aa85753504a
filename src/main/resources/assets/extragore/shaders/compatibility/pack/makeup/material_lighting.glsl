// Extra Gore: MakeUp's own lighting for blood in the pack's scene.
if (BloodNativeScene != 0) {
    if (!fullbright) visible = %slighting(color, BloodViewPosition, %snormal);
} else {
%s
}
