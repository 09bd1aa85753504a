#version 150

in float AirSource;
in vec2 AirLod;
in vec2 AirVertex;

uniform samplerBuffer AirRecords;
uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;
uniform vec3 AirOrigin;
uniform vec3 AirRight;
uniform vec3 AirUp;
uniform float AirPartial;

out vec4 vertexColor;
out vec2 texCoord0;
out float vertexDistance;

// A record is six texels: [x y z half] [dx dy dz floor] [u0 u1 v0 v1] [r g b opacity]
// [cos sin age life] [fadeStart lightLow lightHigh 0]. Positions are relative to the origin that
// AirOrigin (the camera) is given in.
vec4 record(int texel) {
    return texelFetch(AirRecords, int(AirSource) * 6 + texel);
}

void main() {
    vec4 start = record(0);
    vec4 motion = record(1);
    vec4 uv = record(2);
    vec4 color = record(3);
    vec4 turn = record(4);
    vec4 light = record(5);
    vec3 center = start.xyz + motion.xyz * AirPartial;
    // A drop at its bounce floor is lifted so it does not sink into it.
    if (!isnan(motion.w)) center.y = max(center.y, motion.w + start.w);
    int corner = int(AirVertex.x);
    vec2 side = vec2(corner < 2 ? -1.0 : 1.0, corner == 1 || corner == 2 ? -1.0 : 1.0);
    vec2 turned = vec2(side.x * turn.x - side.y * turn.y, side.x * turn.y + side.y * turn.x);
    vec3 position = center - AirOrigin + (AirRight * turned.x + AirUp * turned.y) * start.w;
    vec4 view = ModelViewMat * vec4(position, 1.0);
    gl_Position = ProjMat * view;
    vertexDistance = FogShape == 0 ? length(view.xyz) : max(length(view.xz), abs(view.y));
    texCoord0 = vec2(side.x < 0.0 ? uv.x : uv.y, side.y > 0.0 ? uv.z : uv.w);
    // AirLod is (alpha, detail): the frame's fades. Retained drops have no overlay, so layer 1 is
    // transparent.
    float alpha = AirVertex.y < 0.5 ? color.a * AirLod.x : 0.0;
    vertexColor = vec4(color.rgb, alpha) * texelFetch(Sampler2, clamp(ivec2(light.yz) / 16, ivec2(0), ivec2(15)), 0);
}
