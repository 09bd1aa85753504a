// Stand-in for Embeddium (stubs/): the stand-in chunk program, written for the stand-in.
#version 330 core

in uvec4 a_PosId;
in vec4 a_Color;

uniform mat4 u_ModelViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform vec3 u_RegionOffset;

out vec4 v_Color;

void main() {
    // Position: (p + 8) * 2048 per axis; the section's index in its region in the fourth short's high byte.
    uint section = a_PosId.w >> 8u;
    vec3 sectionOffset = vec3(float((section >> 5u) & 7u), float((section >> 3u) & 3u), float(section & 7u)) * 16.0;
    vec3 position = vec3(a_PosId.xyz) / 2048.0 - 8.0 + sectionOffset + u_RegionOffset;
    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(position, 1.0);
    v_Color = a_Color;
}
