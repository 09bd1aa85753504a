
// Extra Gore: entry of the native particle program drawn before water. Only blood at or beyond
// the water surface is drawn here, before the water covers it; blood floating on the surface
// gets a margin for depth precision.
void main() {
    float extragore_water = texelFetch(BloodNativeWaterDepth, ivec2(gl_FragCoord.xy), 0).r;
    if (gl_FragCoord.z < extragore_water - (BloodWaterRect.z > BloodWaterRect.x ? 5.0e-5 : 0.0)) discard;
    BloodNativeSampleUv = BloodNativeUv;
    /* EXTRAGORE_WATER_MOTION */
    // Shared atlas rectangle guard: a moved sample stays inside the blood sprite on water.
    if (BloodWaterRect.z > BloodWaterRect.x && (any(lessThan(BloodNativeSampleUv, BloodWaterRect.xy))
            || any(greaterThan(BloodNativeSampleUv, BloodWaterRect.zw)))) {
        BloodNativeSampleUv = BloodNativeUv;
    }
    extragore_native_fragment();
    ${PRIMARY_OUTPUT}.a *= BloodNativeOpacity;
}
