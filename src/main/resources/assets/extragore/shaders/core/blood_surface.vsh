#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;
in ivec2 UV2;
in vec2 BloodRecord;

uniform sampler2D Sampler2;
uniform sampler2D BloodRecords;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;

out vec4 vertexColor;
out vec2 texCoord0;
out vec2 surfaceXZ;
out float vertexDistance;
flat out int mapping;

// A record is four RGBA32F texels; a row of 512 texels holds 128 records.
vec4 record(int index, int texel) {
    return texelFetch(BloodRecords, ivec2(index % 128 * 4 + texel, index / 128), 0);
}

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * view;
    vertexDistance = FogShape == 0 ? length(view.xyz) : max(length(view.xz), abs(view.y));
    // BloodRecord is (mapping record, style record). A styled vertex carries its shade, the style
    // record the colour and opacity of its source.
    int style = int(BloodRecord.y);
    vec4 color = style == 0 ? Color : record(style, 0) * Color;
    vertexColor = color * texelFetch(Sampler2, clamp(UV2 / 16, ivec2(0), ivec2(15)), 0);
    texCoord0 = UV0;
    surfaceXZ = Position.xz;
    mapping = int(BloodRecord.x);
}
