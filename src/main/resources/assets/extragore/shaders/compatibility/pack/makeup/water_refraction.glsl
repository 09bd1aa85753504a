vec3 %sscene = %s;
    vec4 extragore_makeup_blood = extragore_makeup_refracted_blood(pos.xy, color);
    return mix(extragore_makeup_scene, extragore_makeup_blood.rgb, extragore_makeup_blood.a);
