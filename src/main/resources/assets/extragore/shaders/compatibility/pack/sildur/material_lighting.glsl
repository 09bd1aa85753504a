// Extra Gore: Sildur's deferred lighting and fog for blood in the pack's scene.
if (BloodNativeScene != 0) {
    %smaterial(color, %sfragpos0, extragore_sildur_surface,
            clamp((BloodLightUv * 256.0 - 8.0) / 240.0, vec2(0.0), vec2(1.0)), extragore_sildur_attached,
            BloodApplyFog != 0);
} else {
%s
}
