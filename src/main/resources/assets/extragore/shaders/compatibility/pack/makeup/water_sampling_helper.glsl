// Extra Gore: shift of a blood sample floating on water, from MakeUp's wave normal at the blood.
vec2 extragore_makeup_water_shift(vec3 position, float hostSky) {
    return extragore_makeup_normal_waves(position.xzy, hostSky).xy * 0.075;
}
