#version 150

uniform sampler2D OpaqueDepth;
uniform sampler2D TerrainDepth0;
uniform sampler2D TerrainDepth1;
uniform sampler2D TerrainDepth2;
uniform sampler2D TerrainDepth3;
uniform sampler2D ItemDepth;
uniform sampler2D ParticleDepth;
uniform sampler2D WeatherDepth;
uniform sampler2D CloudDepth;
uniform int SceneHeight;

out vec4 fragColor;

// The target stacks three scene-high groups of rows: the depths of the four peeled terrain layers,
// then those of the item, particle, weather and cloud targets, then the opaque depth.
void main() {
    int group = int(gl_FragCoord.y) / SceneHeight;
    ivec2 pixel = ivec2(int(gl_FragCoord.x), int(gl_FragCoord.y) - group * SceneHeight);
    if (group == 0) {
        fragColor = vec4(texelFetch(TerrainDepth0, pixel, 0).r, texelFetch(TerrainDepth1, pixel, 0).r,
                texelFetch(TerrainDepth2, pixel, 0).r, texelFetch(TerrainDepth3, pixel, 0).r);
    } else if (group == 1) {
        fragColor = vec4(texelFetch(ItemDepth, pixel, 0).r, texelFetch(ParticleDepth, pixel, 0).r,
                texelFetch(WeatherDepth, pixel, 0).r, texelFetch(CloudDepth, pixel, 0).r);
    } else {
        fragColor = vec4(vec3(texelFetch(OpaqueDepth, pixel, 0).r), 1.0);
    }
}
