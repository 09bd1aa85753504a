if (BloodNativeScene != 0 && BloodAttached != 0 && BloodWaterRect.z > BloodWaterRect.x) {
        // Blood floating on water moves with the pack's water surface.
        vec3 extragore_chocapic_posxz = BloodWaterPosition;
        extragore_chocapic_posxz.xz -= extragore_chocapic_posxz.y;
        float extragore_chocapic_bump = (0.360 * (1.0 + float(BloodWaterEye) * 2.0));
        vec3 extragore_chocapic_moved = extragore_chocapic_getParallaxDisplacement(extragore_chocapic_posxz, 1.0,
                extragore_chocapic_bump, normalize(BloodWaterView + vec3(0.0, 0.0, 1.0e-6)));
        vec2 extragore_chocapic_shift = clamp(extragore_chocapic_moved.xz - extragore_chocapic_posxz.xz,
                -vec2(1.1), vec2(1.1));
        bloodSampleUv = BloodUv + extragore_chocapic_shift * (BloodWaterRect.zw - BloodWaterRect.xy);
    }
