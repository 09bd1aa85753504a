%s
    %s
    vec2 texcoord = gl_FragCoord.xy * texelSize;
    float z = bloodDepth.r;
    vec3 color = blood.rgb / blood.a * BloodWaterScale;
%s
    BloodWaterOutput = vec4(clamp(color, %s) * blood.a, blood.a);
