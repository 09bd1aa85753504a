
// Extra Gore: blood inputs of the native particle fragment stage drawn before water.
in vec2 BloodNativeUv;
in vec4 BloodNativeColor;
in vec2 BloodNativeLight;
in float BloodNativeOpacity;
in vec4 BloodWaterRect;
in vec3 BloodWaterPosition;
in vec3 BloodWaterView;
uniform int BloodWaterEye;
uniform sampler2D BloodTexture;
// Where the blood sprite is sampled; water motion may move it before the native stage runs.
vec2 BloodNativeSampleUv;

