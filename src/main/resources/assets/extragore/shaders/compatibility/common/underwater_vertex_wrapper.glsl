
// Extra Gore: the pack's composite vertex stage, drawn as one full-screen triangle with no
// vertex arrays. The native main still sets up everything else it passes on.
void main() {
    extragore_water_layer_native_main();
    gl_Position = vec4(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0, 0.0, 1.0);
}
