%s
    // Sky light of the water host under the blood, as MakeUp's water takes it.
    BloodWaterSky = clamp((iris_LightmapTextureMatrix * vec4(waterLight, 0.0, 1.0)).y, 0.0, 1.0);
