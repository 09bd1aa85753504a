// Stand-in for Minecraft 1.20.1 (stubs/): the stand-in's Fabulous transparency composition.
#version 150

uniform sampler2D MainColor;
uniform sampler2D MainDepth;
uniform sampler2D TranslucentColor;
uniform sampler2D TranslucentDepth;
uniform sampler2D ItemColor;
uniform sampler2D ItemDepth;
uniform sampler2D ParticleColor;
uniform sampler2D ParticleDepth;
uniform sampler2D WeatherColor;
uniform sampler2D WeatherDepth;
uniform sampler2D CloudColor;
uniform sampler2D CloudDepth;

out vec4 fragColor;

// The layers' colours were blended onto clear targets, so they are premultiplied. Each layer in
// front of the main image is laid over it, the farthest first.
void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    vec4 colors[5] = vec4[5](texelFetch(TranslucentColor, pixel, 0), texelFetch(ItemColor, pixel, 0),
            texelFetch(ParticleColor, pixel, 0), texelFetch(WeatherColor, pixel, 0), texelFetch(CloudColor, pixel, 0));
    float depths[5] = float[5](texelFetch(TranslucentDepth, pixel, 0).r, texelFetch(ItemDepth, pixel, 0).r,
            texelFetch(ParticleDepth, pixel, 0).r, texelFetch(WeatherDepth, pixel, 0).r, texelFetch(CloudDepth, pixel, 0).r);
    vec3 color = texelFetch(MainColor, pixel, 0).rgb;
    float limit = texelFetch(MainDepth, pixel, 0).r;
    for (int step = 0; step < 5; step++) {
        int pick = -1;
        float farthest = -1.0;
        for (int i = 0; i < 5; i++) {
            if (depths[i] < limit && depths[i] > farthest) {
                farthest = depths[i];
                pick = i;
            }
        }
        if (pick < 0) break;
        color = color * (1.0 - colors[pick].a) + colors[pick].rgb;
        limit = farthest;
    }
    fragColor = vec4(color, 1.0);
}
