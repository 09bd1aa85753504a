// Extra Gore: blood that follows shader-moved terrain.
// BloodMotionFeedback holds one clip-space vec4 per replayed host vertex: quad q, corner c at
// texel q * 4 + c; the eight projection probes of a replay start at the slot its hosts name.
// BloodMotionHosts holds twelve texels per quad: four corners (camera-relative xyz, one field in
// w), then the water context. BloodMotionOrigin.xyz is the world origin of the blood buffer.
uniform samplerBuffer BloodMotionFeedback;
uniform samplerBuffer BloodMotionHosts;
uniform vec4 BloodMotionOrigin;

bool extragore_motion_finite(vec4 value) {
    return !any(isnan(value)) && !any(isinf(value));
}

// The projection a replay used, solved from its first four probes exactly as the CPU does:
// probe 0 at (0, 0, -0.125), probes 1 to 3 two units along x, y and -z.
mat4 extragore_motion_projection(int probe) {
    vec4 origin = texelFetch(BloodMotionFeedback, probe);
    vec4 x = (texelFetch(BloodMotionFeedback, probe + 1) - origin) * 0.5;
    vec4 y = (texelFetch(BloodMotionFeedback, probe + 2) - origin) * 0.5;
    vec4 z = (origin - texelFetch(BloodMotionFeedback, probe + 3)) * 0.5;
    return mat4(x, y, z, origin + z * 0.125);
}

// A GPU attachment is encoded as (quad * 2 + 1 or 2, weight b, weight c, 0); the triangle is
// corners 0, 1, 2 for 1 and 0, 2, 3 for 2.
bool extragore_motion_attached(vec4 clip) {
    return clip.w == 0.0 && clip.x >= 0.5;
}

int extragore_motion_quad(vec4 clip) {
    return (int(clip.x + 0.5) - 1) / 2;
}

ivec3 extragore_motion_corners(vec4 clip) {
    return (int(clip.x + 0.5) - 1) % 2 == 0 ? ivec3(0, 1, 2) : ivec3(0, 2, 3);
}

vec3 extragore_motion_weights(vec4 clip) {
    return vec3(1.0 - clip.y - clip.z, clip.y, clip.z);
}

// Point of the undeformed host triangle under the attachment weights, camera-relative.
vec3 extragore_motion_rest(vec4 clip) {
    int base = extragore_motion_quad(clip) * 12;
    ivec3 corners = extragore_motion_corners(clip);
    vec3 weights = extragore_motion_weights(clip);
    return weights.x * texelFetch(BloodMotionHosts, base + corners.x).xyz
            + weights.y * texelFetch(BloodMotionHosts, base + corners.y).xyz
            + weights.z * texelFetch(BloodMotionHosts, base + corners.z).xyz;
}

// Clip-space position of a blood vertex at the camera-relative position. A clip with w set was
// resolved on the CPU and is used as it is; an unattached vertex gives vec4(0).
vec4 extragore_gpu_motion(vec4 clip, vec3 position) {
    if (clip.w != 0.0) return clip;
    if (!extragore_motion_attached(clip)) return vec4(0.0);
    int quad = extragore_motion_quad(clip);
    ivec3 corners = extragore_motion_corners(clip);
    vec3 weights = extragore_motion_weights(clip);
    vec4 moved = weights.x * texelFetch(BloodMotionFeedback, quad * 4 + corners.x)
            + weights.y * texelFetch(BloodMotionFeedback, quad * 4 + corners.y)
            + weights.z * texelFetch(BloodMotionFeedback, quad * 4 + corners.z);
    int probe = int(texelFetch(BloodMotionHosts, quad * 12).w + 0.5);
    // The offset from the host surface keeps its size: it is projected with w = 0.
    return moved + extragore_motion_projection(probe) * vec4(position - extragore_motion_rest(clip), 0.0);
}
