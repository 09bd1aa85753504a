
// Extra Gore: replays the pack's shadow particle vertex stage for blood. Only gl_Position is
// captured. Attached blood is moved by as much as the host point under it moved in the shadow
// pass, found by running the native stage once more at that point.
${GPU_MOTION}
in vec4 BloodShadowClip;
vec3 extragore_shadow_input;

vec3 extragore_shadow_position() {
    return extragore_shadow_input;
}

void main() {
    extragore_shadow_input = BloodShadowPosition;
    extragore_shadow_native_main();
    if (extragore_motion_attached(BloodShadowClip)) {
        int quad = extragore_motion_quad(BloodShadowClip);
        int first = int(texelFetch(BloodMotionHosts, quad * 12 + 2).w + 0.5);
        if (first > 0) {
            ivec3 corners = extragore_motion_corners(BloodShadowClip);
            vec3 weights = extragore_motion_weights(BloodShadowClip);
            vec4 moved = weights.x * texelFetch(BloodMotionFeedback, first + corners.x)
                    + weights.y * texelFetch(BloodMotionFeedback, first + corners.y)
                    + weights.z * texelFetch(BloodMotionFeedback, first + corners.z);
            vec4 blood = gl_Position;
            extragore_shadow_input = extragore_motion_rest(BloodShadowClip);
            extragore_shadow_native_main();
            vec4 rest = gl_Position;
            if (extragore_motion_finite(moved - rest)) gl_Position = blood + (moved - rest);
            else gl_Position = blood;
        }
    }
}
