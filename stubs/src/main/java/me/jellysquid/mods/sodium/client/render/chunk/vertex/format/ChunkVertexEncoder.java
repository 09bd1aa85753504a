// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;

/** Writes one vertex at a native address and returns the address after it. */
public interface ChunkVertexEncoder {
    long write(long pointer, Material material, Vertex vertex, int sectionIndex);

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
