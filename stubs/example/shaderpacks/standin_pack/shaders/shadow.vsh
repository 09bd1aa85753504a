#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.
// The shadow map: depth seen from the sun.

in vec3 iris_Position;

uniform mat4 iris_ModelViewMat;
uniform mat4 iris_ProjMat;

void main() {
    gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(iris_Position, 1.0);
}
