#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.
// Shadows on the opaque scene: each pixel's position is looked up in the shadow map, and pixels
// the sun does not reach are darkened by shadowDarkness (a custom uniform of shaders.properties).

uniform sampler2D colortex0;
uniform sampler2D depthtex0;
uniform sampler2DShadow shadowtex0;
uniform mat4 gbufferProjectionInverse;
uniform mat4 gbufferModelViewInverse;
uniform mat4 shadowModelView;
uniform mat4 shadowProjection;
uniform float shadowDarkness;

in vec2 texcoord;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 color = texture(colortex0, texcoord);
    float depth = texture(depthtex0, texcoord).r;
    if (depth < 1.0) {
        vec4 view = gbufferProjectionInverse * vec4(vec3(texcoord, depth) * 2.0 - 1.0, 1.0);
        vec4 player = gbufferModelViewInverse * vec4(view.xyz / view.w, 1.0);
        vec4 shadowClip = shadowProjection * shadowModelView * player;
        vec3 shadowPosition = shadowClip.xyz / shadowClip.w * 0.5 + 0.5;
        float lit = texture(shadowtex0, vec3(shadowPosition.xy, shadowPosition.z - 0.001));
        color.rgb *= mix(1.0 - shadowDarkness, 1.0, lit);
    }
    fragColor = color;
}
