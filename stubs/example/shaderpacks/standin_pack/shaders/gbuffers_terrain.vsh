#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.
// Opaque terrain: colour and view position for the fragment's lighting.

in vec3 iris_Position;
in vec4 iris_Color;

uniform mat4 iris_ModelViewMat;
uniform mat4 iris_ProjMat;

out vec4 color;
out vec3 viewPosition;

void main() {
    vec4 view = iris_ModelViewMat * vec4(iris_Position, 1.0);
    viewPosition = view.xyz;
    color = iris_Color;
    gl_Position = iris_ProjMat * view;
}
