// Stand-in for Minecraft 1.20.1 (stubs/): the stand-in level renderer's plain terrain shader.
#version 150

in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vertexColor;
}
