%s
// Extra Gore: blood seen from under water, through the pack's underwater volumetrics.
uniform sampler2D BloodWaterLayer;
uniform sampler2D BloodWaterDistances;
uniform sampler2D BloodWaterSceneDepth;
uniform sampler2D BloodWaterOpaqueDepth;
uniform float BloodWaterScale;
out vec4 BloodWaterOutput;

void main() {
    ivec2 extragore_chocapic_pixel = ivec2(gl_FragCoord.xy);
    vec4 blood = texelFetch(BloodWaterLayer, extragore_chocapic_pixel, 0);
    vec4 bloodDepth = texelFetch(BloodWaterDistances, extragore_chocapic_pixel, 0);
    // Blood that the scene covers is left to the scene.
    if (blood.a <= 0.0 || bloodDepth.r > min(texelFetch(BloodWaterSceneDepth, extragore_chocapic_pixel, 0).r,
            texelFetch(BloodWaterOpaqueDepth, extragore_chocapic_pixel, 0).r) + 1.0e-5) discard;
    %s
}
