%s
float noise = %s();
vec3 np3 = normVec(mat3(gbufferModelViewInverse) * fragpos);
%s
waterVolumetrics(%swaterColor, fragpos0, fragpos, estimatedDepth, estimatedSunDepth, Vdiff, noise,
        totEpsilon, scatterCoef, ambientColVol, lightColVol, dot(np3, WsunVec));
