#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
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
in float vertexDistance;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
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
        // Every layer in front of the blood is laid over it again, the deepest first.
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
