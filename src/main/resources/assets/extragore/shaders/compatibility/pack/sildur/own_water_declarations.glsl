uniform sampler2D BloodWaterLayer;
uniform sampler2D BloodWaterDistances;
uniform sampler2D BloodWaterSceneDepth;
uniform sampler2D BloodWaterOpaqueDepth;
uniform float BloodWaterScale;
uniform int BloodWaterActive;
%s
%s
