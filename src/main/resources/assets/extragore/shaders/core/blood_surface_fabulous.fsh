#version 150

uniform sampler2D Sampler0;
uniform sampler2D BloodRecords;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float BloodPartial;
uniform int BloodFabulousEnabled;
uniform int SceneHeight;
uniform sampler2D BloodFabulousDepths;
uniform sampler2D BloodLayerColor0;
uniform sampler2D BloodLayerColor1;
uniform sampler2D BloodLayerColor2;
uniform sampler2D BloodLayerColor3;
uniform sampler2D BloodItemColor;
uniform sampler2D BloodParticleColor;
uniform sampler2D BloodWeatherColor;
uniform sampler2D BloodCloudColor;

in vec4 vertexColor;
in vec2 texCoord0;
in vec2 surfaceXZ;
in float vertexDistance;
flat in int mapping;

out vec4 fragColor;

vec4 record(int index, int texel) {
    return texelFetch(BloodRecords, ivec2(index % 128 * 4 + texel, index / 128), 0);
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
    if (BloodFabulousEnabled != 0) {
        // BloodFabulousDepths stacks scene-high groups: rows [0, SceneHeight) hold the depths of
        // the four terrain layers, the next SceneHeight rows those of the item, particle, weather
        // and cloud targets.
        ivec2 pixel = ivec2(gl_FragCoord.xy);
        vec4 terrain = texelFetch(BloodFabulousDepths, pixel, 0);
        vec4 others = texelFetch(BloodFabulousDepths, pixel + ivec2(0, SceneHeight), 0);
        float depths[8] = float[8](terrain.x, terrain.y, terrain.z, terrain.w, others.x, others.y, others.z, others.w);
        vec4 colors[8] = vec4[8](texelFetch(BloodLayerColor0, pixel, 0), texelFetch(BloodLayerColor1, pixel, 0),
                texelFetch(BloodLayerColor2, pixel, 0), texelFetch(BloodLayerColor3, pixel, 0),
                texelFetch(BloodItemColor, pixel, 0), texelFetch(BloodParticleColor, pixel, 0),
                texelFetch(BloodWeatherColor, pixel, 0), texelFetch(BloodCloudColor, pixel, 0));
        // The peeled terrain layers are drawn with blending off, so they are premultiplied here like
        // the other targets' colours.
        for (int i = 0; i < 4; i++) colors[i].rgb *= colors[i].a;
        // Every layer in front of the splat is laid over it again, the deepest first.
        float limit = gl_FragCoord.z;
        for (int step = 0; step < 8; step++) {
            int pick = -1;
            float deepest = -1.0;
            for (int i = 0; i < 8; i++) {
                if (depths[i] < limit && depths[i] > deepest) {
                    deepest = depths[i];
                    pick = i;
                }
            }
            if (pick < 0) break;
            color.rgb = color.rgb * (1.0 - colors[pick].a) + colors[pick].rgb;
            limit = deepest;
        }
    }
    float fog = vertexDistance <= FogStart ? 0.0 : smoothstep(FogStart, FogEnd, vertexDistance);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
