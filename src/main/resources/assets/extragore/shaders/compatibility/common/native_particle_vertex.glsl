
// Extra Gore: blood inputs of the native particle program drawn before water. The native main
// runs as extragore_native_vertex and sees an opaque colour, so a pack's alpha test keeps
// translucent blood; the blood's own opacity is applied after the native fragment stage.
${LIGHT_INPUT}in vec4 BloodClip;
in vec4 BloodWaterSprite;
uniform float BloodNativeAlpha;
uniform mat4 BloodModelView;
uniform int BloodWaterEye;
uniform sampler2D BloodTexture;
${GPU_MOTION}
out vec2 BloodNativeUv;
out vec4 BloodNativeColor;
out vec2 BloodNativeLight;
out float BloodNativeOpacity;
out vec4 BloodWaterRect;
out vec3 BloodWaterPosition;
out vec3 BloodWaterView;
flat out int BloodNativeFullbright;

void main() {
    BloodNativeOpaqueColor = vec4(iris_Color.rgb, 1.0);
    extragore_native_vertex();
    vec4 moved = extragore_gpu_motion(BloodClip, iris_Position);
    if (extragore_motion_finite(moved) && moved.w != 0.0) gl_Position = moved;
    BloodNativeUv = iris_UV0;
    BloodNativeColor = BloodNativeOpaqueColor;
    BloodNativeLight = clamp(vec2(iris_UV2) / 240.0, vec2(0.0), vec2(1.0));
    BloodNativeOpacity = iris_Color.a * BloodNativeAlpha;
    BloodNativeFullbright = all(greaterThanEqual(iris_UV2, ivec2(240))) ? 1 : 0;
    // The water sprite rectangle, pulled in by half a texel so filtering stays inside it.
    vec2 texel = 0.5 / vec2(textureSize(BloodTexture, 0));
    BloodWaterRect = BloodWaterSprite.z > BloodWaterSprite.x
            ? vec4(BloodWaterSprite.xy + texel, BloodWaterSprite.zw - texel) : vec4(0.0);
    BloodWaterPosition = iris_Position + BloodMotionOrigin.xyz;
    // Seen from below the surface the view runs the other way through the water.
    vec3 view = (BloodModelView * vec4(iris_Position, 1.0)).xyz;
    BloodWaterView = BloodWaterEye != 0 ? -view : view;
}
