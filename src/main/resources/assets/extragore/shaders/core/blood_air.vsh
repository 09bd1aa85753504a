#version 150

in vec3 AirCenter;
in vec3 AirRight;
in vec3 AirUp;
in vec4 AirUV;
in vec4 AirBaseColor;
in vec4 AirOverlayColor;
in ivec2 AirLight;
in vec2 AirVertex;

uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;

out vec4 vertexColor;
out vec2 texCoord0;
out float vertexDistance;

void main() {
    // AirVertex is (corner, layer); corners run top-left, bottom-left, bottom-right, top-right.
    int corner = int(AirVertex.x);
    vec2 side = vec2(corner < 2 ? -1.0 : 1.0, corner == 1 || corner == 2 ? -1.0 : 1.0);
    vec4 view = ModelViewMat * vec4(AirCenter + AirRight * side.x + AirUp * side.y, 1.0);
    gl_Position = ProjMat * view;
    vertexDistance = FogShape == 0 ? length(view.xyz) : max(length(view.xz), abs(view.y));
    // AirUV is (u0, u1, v0, v1), u0 at the left edge and v0 at the top.
    texCoord0 = vec2(side.x < 0.0 ? AirUV.x : AirUV.y, side.y > 0.0 ? AirUV.z : AirUV.w);
    // Layer 1 repeats the quad in the overlay colour; a transparent overlay draws nothing.
    vec4 color = AirVertex.y < 0.5 ? AirBaseColor : AirOverlayColor;
    vertexColor = color * texelFetch(Sampler2, clamp(AirLight / 16, ivec2(0), ivec2(15)), 0);
}
