// Extra Gore: where a blood vertex sits on its host quad. BloodHostFootprint carries the
// attachment weights (a, b, c) and 1 in w for an attached vertex, 0 otherwise; the fragment
// stage drops the slivers that numeric error pushes outside the host triangle.
out vec4 BloodHostFootprint;

vec4 extragore_host_footprint(vec4 clip) {
    return extragore_motion_attached(clip) ? vec4(extragore_motion_weights(clip), 1.0) : vec4(0.0);
}

// Lightmap (block, sky) of a water host under the attachment weights, in lightmap units (0-240).
vec2 extragore_water_light(int base, ivec3 corners, vec3 weights) {
    vec2 light = vec2(0.0);
    for (int i = 0; i < 3; i++) {
        float encoded = max(texelFetch(BloodMotionHosts, base + 8 + corners[i]).w, 0.0);
        light += weights[i] * vec2(mod(encoded, 256.0), floor(encoded / 256.0));
    }
    return light;
}
