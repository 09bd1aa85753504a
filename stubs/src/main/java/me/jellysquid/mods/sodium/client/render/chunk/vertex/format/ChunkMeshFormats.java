// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

public class ChunkMeshFormats {
    public static final ChunkVertexType COMPACT = new ChunkVertexType() {
    };
}
