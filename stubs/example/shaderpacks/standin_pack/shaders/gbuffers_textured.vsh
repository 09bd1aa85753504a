#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.
// Textured geometry, particles among them.

in vec3 iris_Position;
in vec2 iris_UV0;
in vec4 iris_Color;

uniform mat4 iris_ModelViewMat;
uniform mat4 iris_ProjMat;

out vec2 texcoord;
out vec4 color;

void main() {
    texcoord = iris_UV0;
    color = iris_Color;
    gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(iris_Position, 1.0);
}
