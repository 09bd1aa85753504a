    extragore_particle_main();
    vec3 position = iris_Position + BloodMotionOrigin.xyz;
    mat4 modelView = BloodModelView;
    mat3 normalMatrix = mat3(BloodModelView);
    vec4 extragore_moved = extragore_gpu_motion(BloodClip, iris_Position);
    bool extragore_attached = extragore_motion_finite(extragore_moved) && extragore_moved.w != 0.0;
    if (extragore_attached) gl_Position = extragore_moved;
    vec4 extragore_view = BloodModelView * vec4(iris_Position, 1.0);
    BloodViewPosition = extragore_view.xyz;
    BloodDistance = length(extragore_view.xyz);
    BloodUv = iris_UV0;
    BloodColor = iris_Color;
    BloodLightUv = clamp((vec2(iris_UV2) + 8.0) / 256.0, vec2(0.0), vec2(1.0));
    BloodWaterRect = BloodWaterSprite;
    BloodAttached = extragore_attached ? 1 : 0;
    BloodHostFootprint = extragore_host_footprint(BloodClip);
    BloodShadowPosition = BloodShadowClip;
    BloodShadowOwner = 0.0;
    vec3 waterPosition = position;
    vec3 waterView = vec3(0.0);
    vec2 waterLight = vec2(iris_UV2);
    if (extragore_motion_attached(BloodClip)) {
        int base = extragore_motion_quad(BloodClip) * 12;
        ivec3 corners = extragore_motion_corners(BloodClip);
        vec3 weights = extragore_motion_weights(BloodClip);
        BloodShadowOwner = texelFetch(BloodMotionHosts, base + 3).w;
        // A water host (kind 2) carries tangent frames: blood on it takes the host's view vector
        // in tangent space, as the pack's water does.
        if (texelFetch(BloodMotionHosts, base + 1).w > 1.5) {
            vec3 nativeView = vec3(0.0);
            for (int i = 0; i < 3; i++) {
                vec4 packedTangent = texelFetch(BloodMotionHosts, base + 4 + corners[i]);
                vec3 packedNormal = texelFetch(BloodMotionHosts, base + 8 + corners[i]).xyz;
                vec3 normal = normalize(normalMatrix * packedNormal);
                vec3 tangent = normalize(normalMatrix * packedTangent.xyz);
                vec3 binormal = cross(tangent, normal) * packedTangent.w;
                mat3 tbn = mat3(tangent.x, binormal.x, normal.x,
                        tangent.y, binormal.y, normal.y,
                        tangent.z, binormal.z, normal.z);
                vec3 view = tbn * (modelView * vec4(position - BloodMotionOrigin.xyz, 1.0)).xyz;
                nativeView += weights[i] * normalize(view);
            }
            waterView = nativeView;
            waterLight = extragore_water_light(base, corners, weights);
        }
    }
    BloodWaterPosition = waterPosition; BloodWaterView = waterView;
