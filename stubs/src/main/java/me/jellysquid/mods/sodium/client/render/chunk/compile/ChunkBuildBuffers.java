// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.compile;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import org.lwjgl.system.MemoryUtil;

/** The vertices of one section build, per pass, in one vertex layout. */
public class ChunkBuildBuffers {
    private final ChunkVertexType vertexType;
    private final ChunkVertexEncoder encoder;
    private final Map<TerrainRenderPass, ByteBuffer> vertices = new HashMap<>();

    public ChunkBuildBuffers(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
        this.encoder = vertexType.getEncoder();
    }

    public ChunkVertexType getVertexType() {
        return vertexType;
    }

    /** Appends one vertex of the section at this index in its region to its material's pass. */
    public void push(Material material, ChunkVertexEncoder.Vertex vertex, int sectionIndex) {
        ByteBuffer buffer = vertices.get(material.pass);
        int stride = vertexType.getVertexStride();
        if (buffer == null) buffer = MemoryUtil.memAlloc(stride * 1024);
        else if (buffer.remaining() < stride) {
            int used = buffer.position();
            buffer = MemoryUtil.memRealloc(buffer, buffer.capacity() * 2).position(used);
        }
        encoder.write(MemoryUtil.memAddress(buffer), material, vertex, sectionIndex);
        buffer.position(buffer.position() + stride);
        vertices.put(material.pass, buffer);
    }

    /** The pass's mesh (its own copy of the vertices), or null when the build wrote none for it. */
    public BuiltSectionMeshParts createMesh(TerrainRenderPass pass) {
        ByteBuffer data = vertices.get(pass);
        return data == null ? null : new BuiltSectionMeshParts(NativeBuffer.copy(data.duplicate().flip()));
    }

    public void destroy() {
        vertices.values().forEach(MemoryUtil::memFree);
        vertices.clear();
    }
}
