%s
    vec4 extragore_chocapic_volume = %s;
    vec3 extragore_chocapic_seen = blood.rgb / blood.a * BloodWaterScale * exp(-length(fragpos) * totEpsilon)
            + extragore_chocapic_volume.rgb;
    extragore_chocapic_seen = clamp(extragore_chocapic_seen, %s);
%s
    BloodWaterOutput = vec4(extragore_chocapic_seen * blood.a, blood.a);
