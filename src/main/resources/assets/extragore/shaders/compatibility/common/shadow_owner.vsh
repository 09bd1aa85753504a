#version 150
// Extra Gore: draws each shadow-replayed host quad (two triangles, six vertices per
// descriptor) with the owner id of its cell. A descriptor is (first shadow feedback vertex, owner).
uniform samplerBuffer OwnerFeedback;
uniform samplerBuffer OwnerDescriptors;
flat out float OwnerId;

void main() {
    int slot = gl_VertexID % 6;
    int corner = slot == 3 ? 0 : slot > 3 ? slot - 2 : slot;
    vec2 descriptor = texelFetch(OwnerDescriptors, gl_VertexID / 6).rg;
    OwnerId = descriptor.y;
    gl_Position = texelFetch(OwnerFeedback, int(descriptor.x + 0.5) + corner);
}
