if (BloodNativeScene != 0 && BloodAttached != 0 && BloodWaterRect.z > BloodWaterRect.x) {
        bloodSampleUv = BloodUv + extragore_makeup_water_shift(BloodWaterPosition, BloodWaterSky)
                * (BloodWaterRect.zw - BloodWaterRect.xy);
    }
