%s
%s// Extra Gore: blood seen from under water, through MakeUp's atmosphere pass.
uniform sampler2D BloodWaterLayer;
uniform sampler2D BloodWaterDistances;
uniform sampler2D BloodWaterSceneDepth;
uniform sampler2D BloodWaterOpaqueDepth;
uniform float BloodWaterScale;
out vec4 BloodWaterOutput;

void main() {
    ivec2 extragore_makeup_pixel = ivec2(gl_FragCoord.xy);
    texcoord = gl_FragCoord.xy / vec2(textureSize(BloodWaterLayer, 0));
    vec4 blood = texelFetch(BloodWaterLayer, extragore_makeup_pixel, 0);
    float d = texelFetch(BloodWaterDistances, extragore_makeup_pixel, 0).r;
    if (blood.a <= 0.0 || d > min(texelFetch(BloodWaterSceneDepth, extragore_makeup_pixel, 0).r,
            texelFetch(BloodWaterOpaqueDepth, extragore_makeup_pixel, 0).r) + 1.0e-5) discard;
    // The layer is linear; the pack's scene colour here is still gamma encoded.
    vec4 block_color = vec4(pow(max(blood.rgb / blood.a * BloodWaterScale, vec3(0.0)), vec3(1.0 / 2.2)), 1.0);
%s
%s}
