#version 150
// Extra Gore: full-screen triangle for compositing the blood layer. When a projection probe is
// given, the layer is read shifted by the difference between the pack's projection and the
// game's own one at the probe point, so jittered blood lands where the unjittered image has it.
${GPU_MOTION}
uniform int BloodProjectionProbe;
uniform mat4 BloodCanonicalInverse;
out vec2 BloodLayerUv;

void main() {
    vec2 corner = vec2(gl_VertexID == 1 ? 2.0 : 0.0, gl_VertexID == 2 ? 2.0 : 0.0);
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
    vec2 shift = vec2(0.0);
    if (BloodProjectionProbe >= 0) {
        vec4 pack = texelFetch(BloodMotionFeedback, BloodProjectionProbe);
        vec4 game = inverse(BloodCanonicalInverse) * vec4(0.0, 0.0, -0.125, 1.0);
        if (extragore_motion_finite(pack) && extragore_motion_finite(game) && pack.w != 0.0 && game.w != 0.0) {
            shift = (pack.xy / pack.w - game.xy / game.w) * 0.5;
        }
    }
    BloodLayerUv = corner + shift;
}
