#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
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
in float vertexDistance;

out vec4 fragColor;

// A peeled translucent layer lying in front of the blood is laid over it again. The layers are
// drawn with blending off, so their colours are not premultiplied.
vec3 over(vec3 color, sampler2D depth, sampler2D layer, ivec2 pixel) {
    if (texelFetch(depth, pixel, 0).r >= gl_FragCoord.z) return color;
    vec4 front = texelFetch(layer, pixel, 0);
    return mix(color, front.rgb, front.a);
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (color.a < 0.01) discard;
    gl_FragDepth = gl_FragCoord.z;
    if (BloodTranslucentEnabled != 0) {
        // The depth buffer also holds the translucent terrain, which must not hide the blood: the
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
