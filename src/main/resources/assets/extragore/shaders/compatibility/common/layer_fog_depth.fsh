#version 150
// Extra Gore: writes the depth of mostly opaque blood outside water, so the pack fogs the blood
// at its own distance. Depth testing (LEQUAL) keeps whatever lies nearer.
uniform sampler2D FogLayer;
uniform sampler2D FogDistances;
uniform sampler2D FogWaterMask;
uniform float FogWaterThreshold;
in vec2 FogUv;

void main() {
    float depth = texture(FogDistances, FogUv).g;
    if (depth >= 1.0 || texture(FogLayer, FogUv).a < 0.5
            || texture(FogWaterMask, FogUv).a > FogWaterThreshold) {
        discard;
    }
    gl_FragDepth = depth;
}
