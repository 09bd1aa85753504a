#version 150
// Extra Gore: full-screen triangle for publishing blood depth to the pack's fog.
out vec2 FogUv;

void main() {
    vec2 corner = vec2(gl_VertexID == 1 ? 2.0 : 0.0, gl_VertexID == 2 ? 2.0 : 0.0);
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
    FogUv = corner;
}
