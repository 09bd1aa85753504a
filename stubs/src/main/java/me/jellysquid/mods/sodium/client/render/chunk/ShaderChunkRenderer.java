// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

/** A chunk renderer with a program whose uniforms are set between begin and end of a pass. */
public abstract class ShaderChunkRenderer {
    private final ChunkVertexType vertexType;
    protected final ChunkShaderInterface shader = new ChunkShaderInterface();

    protected ShaderChunkRenderer(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
    }

    public ChunkVertexType getVertexType() {
        return vertexType;
    }

    protected void begin(TerrainRenderPass pass) {
    }

    /** Mixins hook the call to end in render. */
    protected void end(TerrainRenderPass pass) {
    }
}
