
// Extra Gore: capture of the blood behind water for the translucent pass. Colour is written
// premultiplied; the distances keep the nearest blood (MIN blending).
out vec4 BloodRefractionDepth;

void main() {
    extragore_refraction_capture();
    ${PRIMARY_OUTPUT} = vec4(${PRIMARY_OUTPUT}.rgb * ${PRIMARY_OUTPUT}.a, ${PRIMARY_OUTPUT}.a);
    BloodRefractionDepth = vec4(gl_FragCoord.z, ${PRIMARY_OUTPUT}.a >= 0.5 ? gl_FragCoord.z : 1.0, 0.0, 1.0);
}
