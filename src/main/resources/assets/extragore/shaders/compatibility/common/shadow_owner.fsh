#version 150
// Extra Gore: a quad owns a shadow texel when its own depth there is the stored one, within one
// depth step plus the sub-pixel error along its depth slope.
uniform sampler2D OwnerDepth;
uniform vec2 OwnerPrecision;
flat in float OwnerId;
out vec4 Owner;

void main() {
    float stored = texelFetch(OwnerDepth, ivec2(gl_FragCoord.xy), 0).r;
    float slope = abs(dFdx(gl_FragCoord.z)) + abs(dFdy(gl_FragCoord.z));
    if (abs(gl_FragCoord.z - stored) > OwnerPrecision.x + slope * (0.5 + OwnerPrecision.y)) discard;
    Owner = vec4(OwnerId, 0.0, 0.0, 0.0);
}
