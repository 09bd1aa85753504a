// Extra Gore: MakeUp's particle lighting, run for one blood fragment. Returns the shadow term.
float %slighting(inout vec4 block_color, vec3 viewPosition, vec3 surfaceNormal) {
%s
    vec3 receiverPosition = %s;
    float receiverDiffuse = %s;
    vec3 receiverNormal = %s;
    vec3 receiverView = %s;
    float receiverStrength = %sreceiver(viewPosition, receiverPosition, receiverDiffuse);
    if (dot(receiverNormal, receiverNormal) < 1.0e-6) receiverNormal = surfaceNormal;
%s
    return %s;
}
