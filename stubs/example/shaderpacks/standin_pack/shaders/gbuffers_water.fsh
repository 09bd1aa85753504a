#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.
// Plain lighting: an ambient part and the sun's diffuse part, from the face's normal.

in vec4 color;
in vec3 viewPosition;

uniform vec3 shadowLightPosition;

layout(location = 0) out vec4 fragColor;

void main() {
    vec3 normal = normalize(cross(dFdx(viewPosition), dFdy(viewPosition)));
    float diffuse = max(dot(normal, normalize(shadowLightPosition)), 0.0);
    fragColor = vec4(color.rgb * (0.55 + 0.45 * diffuse), color.a);
}
