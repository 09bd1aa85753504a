// Stand-in for Embeddium (stubs/): the stand-in chunk program, written for the stand-in.
#version 330 core

in vec4 v_Color;

out vec4 fragColor;

void main() {
    fragColor = v_Color;
}
