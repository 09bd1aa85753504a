%s
// Extra Gore: blood seen from under water, through Complementary's underwater volumetrics.
uniform sampler2D BloodWaterLayer;
uniform sampler2D BloodWaterDistances;
uniform sampler2D BloodWaterSceneDepth;
uniform sampler2D BloodWaterOpaqueDepth;
uniform float BloodWaterScale;
out vec4 BloodWaterOutput;

void main() {
    ivec2 texelCoord = ivec2(gl_FragCoord.xy);
    vec2 texCoord = gl_FragCoord.xy / vec2(textureSize(BloodWaterLayer, 0));
    vec4 blood = texelFetch(BloodWaterLayer, texelCoord, 0);
    float z0 = texelFetch(BloodWaterDistances, texelCoord, 0).r;
    float z1 = texelFetch(BloodWaterOpaqueDepth, texelCoord, 0).r;
    if (blood.a <= 0.0 || z0 > texelFetch(BloodWaterSceneDepth, texelCoord, 0).r + 1.0e-5) discard;
    // The layer is linear; the pack's scene input here is still gamma encoded.
    vec3 color = pow(max(blood.rgb / blood.a * BloodWaterScale, vec3(0.0)), vec3(1.0 / 2.2));
    vec4 screenPos = vec4(texCoord, z0, 1.0);
    vec4 viewPos = gbufferProjectionInverse * (screenPos * 2.0 - 1.0);
    viewPos /= viewPos.w;
    float lViewPos = length(viewPos.xyz);
    vec4 viewPos1 = gbufferProjectionInverse * (vec4(texCoord, z1, 1.0) * 2.0 - 1.0);
    viewPos1 /= viewPos1.w;
    float lViewPos1 = length(viewPos1.xyz);
    vec3 nViewPos = normalize(viewPos.xyz);
    float VdotL = dot(nViewPos, lightVec), VdotU = dot(nViewPos, upVec);
    %s
    vec3 translucentMult = vec3(1.0);
    float vlFactorM = vlFactor;
    vec4 volumetricEffect = GetVolumetricLight(color, vlFactorM, translucentMult, lViewPos, lViewPos1, nViewPos,
            VdotL, VdotU, texCoord, z0, z1, dither);
    %s
    color = pow(color, vec3(2.2));
    color += volumetricEffect.rgb;
    // Bloom sees the blood through the same fog as the scene.
    color *= GetBloomFog(lViewPos);
    BloodWaterOutput = vec4(color * blood.a, blood.a);
}
