// Extra Gore: appended to a translucent terrain fragment shader whose main was renamed. A fragment
// behind the opaque depth is dropped, and after the first layer so is one at or in front of the
// previous layer's depth, so each layer keeps the nearest surface the layers before it left.
uniform sampler2D BloodTranslucentPeelOpaque;
uniform sampler2D BloodTranslucentPeelPrevious;
uniform int BloodTranslucentPeelFirst;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    if (gl_FragCoord.z > texelFetch(BloodTranslucentPeelOpaque, pixel, 0).r) discard;
    if (BloodTranslucentPeelFirst == 0 && gl_FragCoord.z <= texelFetch(BloodTranslucentPeelPrevious, pixel, 0).r) discard;
    BloodTranslucentPeelNativeMain();
}
