// Extra Gore: blood inputs and outputs added to the native particle vertex stage.
in vec4 BloodWaterSprite;
// Shadow-clip position of this vertex from the shadow replay; zero when none was made.
in vec4 BloodShadowClip;
uniform mat4 BloodModelView;
uniform int BloodWaterEye;
out vec2 BloodUv;
out vec4 BloodColor;
out vec2 BloodLightUv;
out float BloodDistance;
out vec3 BloodViewPosition;
out vec4 BloodWaterRect;
out vec3 BloodWaterPosition;
out vec3 BloodWaterView;
out vec4 BloodShadowPosition;
flat out int BloodAttached;
flat out float BloodShadowOwner;

