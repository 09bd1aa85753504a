// Extra Gore stand-in: no Sildur's Vibrant release is known here, so this matches no pack's
// funWaterWaves and water motion stays off.
float funWaterWaves(vec2 coord0, bool iswater) {
    coord0 *= SIZE;
    return extragore_unknown_pack_version;
}
