// Stand-in for Minecraft 1.20.1 (stubs/): the stand-in's Fabulous transparency composition.
#version 150

// One triangle covering the screen, without vertex attributes.
void main() {
    gl_Position = vec4(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0, 0.0, 1.0);
}
