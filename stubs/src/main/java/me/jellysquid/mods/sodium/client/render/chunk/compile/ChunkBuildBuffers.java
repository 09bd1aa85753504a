// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.compile;

import java.util.HashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

/** The vertices of one section build, per pass, in one vertex layout. */
public class ChunkBuildBuffers {
    private final ChunkVertexType vertexType;
    private final Map<TerrainRenderPass, NativeBuffer> vertices = new HashMap<>();

    public ChunkBuildBuffers(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
    }

    public ChunkVertexType getVertexType() {
        return vertexType;
    }

    /** The pass's mesh, or null when the build wrote no vertices for it. */
    public BuiltSectionMeshParts createMesh(TerrainRenderPass pass) {
        NativeBuffer data = vertices.get(pass);
        return data == null ? null : new BuiltSectionMeshParts(data);
    }
}
