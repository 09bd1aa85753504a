#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.
// The scene after the translucent terrain and particles, passed on as it is.

uniform sampler2D colortex0;

in vec2 texcoord;

layout(location = 0) out vec4 fragColor;

void main() {
    fragColor = texture(colortex0, texcoord);
}
