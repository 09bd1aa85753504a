// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

/** A chunk vertex layout: its size in bytes and the encoder that writes it. */
public interface ChunkVertexType {
    int getVertexStride();

    ChunkVertexEncoder getEncoder();
}
