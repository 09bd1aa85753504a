#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.

uniform sampler2D gtexture;

in vec2 texcoord;
in vec4 color;

layout(location = 0) out vec4 fragColor;

void main() {
    fragColor = texture(gtexture, texcoord) * color;
}
