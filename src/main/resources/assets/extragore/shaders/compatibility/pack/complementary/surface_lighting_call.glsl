if (%s) %ssurface_lighting(color, shadowMult, playerPos, viewPos, lViewPos, geoNormal, normalM, dither,
            worldGeoNormal, lmCoordM, false, false, true, true, 0, 0.0, %s, emission);
    else 
