// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

/** Writes one vertex at a native address and returns the address after it. */
public interface ChunkVertexEncoder {
    /** Position (section-local), texture coordinates, colour (ABGR) and packed light. */
    class Vertex {
        public float x;
        public float y;
        public float z;
        public int color;
        public float u;
        public float v;
        public int light;
    }
}
