if (GATEBloodWaterRect.z > BloodWaterRect.x) {
        // Blood floating on water moves with the pack's water surface.
        vec3 extragore_sildur_water_at = extragore_sildur_water_parallax(BloodWaterPosition, true, BloodWaterView.xy);
        vec2 extragore_sildur_water_shift = clamp(extragore_sildur_water_at.xz - BloodWaterPosition.xz,
                -vec2(PADDING), vec2(PADDING));
        SAMPLE = INPUT + extragore_sildur_water_shift * (BloodWaterRect.zw - BloodWaterRect.xy);
    }
