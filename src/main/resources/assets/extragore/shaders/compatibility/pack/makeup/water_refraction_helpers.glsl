uniform sampler2D BloodRefractionLayer;
uniform sampler2D BloodRefractionDistances;
uniform int BloodRefractionLinear;
uniform ivec2 BloodRefractionWrap;

// Extra Gore: texel of the captured blood, wrapped like the pack's scene sampler (0 clamp,
// 1 repeat, 2 mirrored repeat).
ivec2 extragore_makeup_refraction_texel(vec2 uv, ivec2 size) {
    vec2 wrapped = uv;
    for (int axis = 0; axis < 2; axis++) {
        int mode = BloodRefractionWrap[axis];
        if (mode == 1) wrapped[axis] = fract(uv[axis]);
        else if (mode == 2) wrapped[axis] = 1.0 - abs(mod(uv[axis], 2.0) - 1.0);
        else wrapped[axis] = clamp(uv[axis], 0.0, 1.0);
    }
    return clamp(ivec2(wrapped * vec2(size)), ivec2(0), size - 1);
}

// Extra Gore: the blood behind the water surface at the refracted position, seen through the
// stretch of water in front of it with the pack's absorption. Returns colour and coverage.
vec4 extragore_makeup_refracted_blood(vec2 pos, vec3 waterColor) {
    ivec2 size = textureSize(BloodRefractionLayer, 0);
    ivec2 texel = extragore_makeup_refraction_texel(pos, size);
    vec4 blood = texelFetch(BloodRefractionLayer, texel, 0);
    if (BloodRefractionLinear != 0) {
        vec2 corner = pos * vec2(size) - 0.5;
        vec2 f = fract(corner);
        ivec2 base = ivec2(floor(corner));
        vec4 a = texelFetch(BloodRefractionLayer, extragore_makeup_refraction_texel((vec2(base) + 0.5) / vec2(size), size), 0);
        vec4 b = texelFetch(BloodRefractionLayer, extragore_makeup_refraction_texel((vec2(base + ivec2(1, 0)) + 0.5) / vec2(size), size), 0);
        vec4 c = texelFetch(BloodRefractionLayer, extragore_makeup_refraction_texel((vec2(base + ivec2(0, 1)) + 0.5) / vec2(size), size), 0);
        vec4 d = texelFetch(BloodRefractionLayer, extragore_makeup_refraction_texel((vec2(base + ivec2(1, 1)) + 0.5) / vec2(size), size), 0);
        blood = mix(mix(a, b, f.x), mix(c, d, f.x), f.y);
    }
    vec4 bloodDepth = texelFetch(BloodRefractionDistances, texel, 0);
    if (blood.a <= 0.0 || bloodDepth.r >= 1.0) return vec4(0.0);
    float ownDistance = 2.0 * near * far / (far + near - (2.0 * bloodDepth.r - 1.0) * (far - near));
    float surfaceDistance = 2.0 * near * far / (far + near - (2.0 * gl_FragCoord.z - 1.0) * (far - near));
    float ownAbsorption;
    %s
    return vec4(mix(blood.rgb / blood.a, waterColor, clamp(ownAbsorption, 0.0, 1.0)), blood.a);
}

