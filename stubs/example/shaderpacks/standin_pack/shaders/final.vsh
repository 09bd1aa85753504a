#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.
// A full-screen pass over the unit square.

in vec3 iris_Position;
in vec2 iris_UV0;

out vec2 texcoord;

void main() {
    texcoord = iris_UV0;
    gl_Position = vec4(iris_Position.xy * 2.0 - 1.0, 0.0, 1.0);
}
