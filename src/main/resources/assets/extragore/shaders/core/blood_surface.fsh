#version 150

uniform sampler2D Sampler0;
uniform sampler2D BloodRecords;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float BloodPartial;
uniform int BloodTranslucentEnabled;
uniform sampler2D BloodDepths;
uniform sampler2D BloodLayerDepth0;
uniform sampler2D BloodLayerDepth1;
uniform sampler2D BloodLayerDepth2;
uniform sampler2D BloodLayerDepth3;
uniform sampler2D BloodLayerColor0;
uniform sampler2D BloodLayerColor1;
uniform sampler2D BloodLayerColor2;
uniform sampler2D BloodLayerColor3;

in vec4 vertexColor;
in vec2 texCoord0;
in vec2 surfaceXZ;
in float vertexDistance;
flat in int mapping;

out vec4 fragColor;

vec4 record(int index, int texel) {
    return texelFetch(BloodRecords, ivec2(index % 128 * 4 + texel, index / 128), 0);
}

// A peeled translucent layer lying in front of the splat is laid over it again. The layers are
// drawn with blending off, so their colours are not premultiplied.
vec3 over(vec3 color, sampler2D depth, sampler2D layer, ivec2 pixel) {
    if (texelFetch(depth, pixel, 0).r >= gl_FragCoord.z) return color;
    vec4 front = texelFetch(layer, pixel, 0);
    return mix(color, front.rgb, front.a);
}

void main() {
    vec2 uv = texCoord0;
    float opacity = 1.0;
    if (mapping > 0) {
        // The footprint UV placed in the record's atlas rectangle (u0, du, v0, dv).
        vec4 atlas = record(mapping, 2);
        uv = atlas.xz + atlas.yw * clamp(uv, 0.0, 1.0);
    } else if (mapping < 0) {
        // Water: the footprint moves and grows between ticks, so this fragment's place in it comes
        // from its position and the footprint interpolated by the partial tick.
        vec4 previous = record(-mapping, 0);
        vec4 current = record(-mapping, 1);
        vec4 atlas = record(-mapping, 2);
        vec4 turn = record(-mapping, 3);
        vec2 center = mix(previous.xy, current.xy, BloodPartial);
        float size = mix(previous.z, current.z, BloodPartial);
        opacity = mix(previous.w, current.w, BloodPartial);
        vec2 offset = surfaceXZ - center;
        vec2 local = 0.5 + vec2(offset.x * turn.x + offset.y * turn.y, offset.y * turn.x - offset.x * turn.y)
                / (2.0 * size);
        if (any(lessThan(local, vec2(0.0))) || any(greaterThan(local, vec2(1.0)))) discard;
        uv = atlas.xz + atlas.yw * local;
    }
    vec4 color = texture(Sampler0, uv) * vertexColor * ColorModulator;
    color.a *= opacity;
    if (color.a < 0.01) discard;
    gl_FragDepth = gl_FragCoord.z;
    if (BloodTranslucentEnabled != 0) {
        // The depth buffer also holds the translucent terrain, which must not hide the splat: the
        // composed depth (BloodDepths.x) decides here and the depth test always passes.
        ivec2 pixel = ivec2(gl_FragCoord.xy);
        if (gl_FragCoord.z > texelFetch(BloodDepths, pixel, 0).x) discard;
        gl_FragDepth = 0.0;
        // Layer 0 is the nearest translucent surface, so the layers go back to front.
        color.rgb = over(color.rgb, BloodLayerDepth3, BloodLayerColor3, pixel);
        color.rgb = over(color.rgb, BloodLayerDepth2, BloodLayerColor2, pixel);
        color.rgb = over(color.rgb, BloodLayerDepth1, BloodLayerColor1, pixel);
        color.rgb = over(color.rgb, BloodLayerDepth0, BloodLayerColor0, pixel);
    }
    float fog = vertexDistance <= FogStart ? 0.0 : smoothstep(FogStart, FogEnd, vertexDistance);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
