#version 150

// One triangle covering the screen, drawn without vertex attributes: vertices 0, 1 and 2 sit at
// (-1, -1), (3, -1) and (-1, 3).
void main() {
    gl_Position = vec4(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0, 0.0, 1.0);
}
