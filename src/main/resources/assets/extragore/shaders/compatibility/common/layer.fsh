#version 150
// Extra Gore: composites the premultiplied blood layer. Blood that anything drawn after it
// covers is left out; the colour is re-encoded with the output exponent and scale.
uniform sampler2D BloodLayer;
uniform sampler2D BloodDistances;
uniform sampler2D SceneDepth;
uniform sampler2D OpaqueDepth;
uniform float BloodOutputExponent;
uniform float BloodOutputScale;
in vec2 BloodLayerUv;
out vec4 BloodOutput;

void main() {
    vec4 blood = texture(BloodLayer, BloodLayerUv);
    if (blood.a <= 0.0) discard;
    float depth = texture(BloodDistances, BloodLayerUv).r;
    if (depth > texture(SceneDepth, BloodLayerUv).r + 1.0e-5
            || depth > texture(OpaqueDepth, BloodLayerUv).r + 1.0e-5) {
        discard;
    }
    vec3 color = pow(max(blood.rgb / blood.a, vec3(0.0)), vec3(BloodOutputExponent)) * BloodOutputScale;
    BloodOutput = vec4(color * blood.a, blood.a);
}
