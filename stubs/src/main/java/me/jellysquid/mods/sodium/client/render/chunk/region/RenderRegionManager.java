// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.region;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/** The regions by their coordinates, and the finished section builds moved into them. */
public class RenderRegionManager {
    /** Quads of a full section: 4096 blocks, six faces each. */
    private static final int MAX_QUADS = 4096 * 6;

    private final Map<Long, RenderRegion> regions = new HashMap<>();
    private final ChunkVertexType vertexType;
    private int indexBuffer;

    public RenderRegionManager(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
    }

    /** The region holding the section at these section coordinates, made when missing. */
    public RenderRegion createForChunk(int chunkX, int chunkY, int chunkZ) {
        int x = chunkX >> 3, y = chunkY >> 2, z = chunkZ >> 3;
        return regions.computeIfAbsent(((long) x & 0x1FFFFF) << 42 | ((long) y & 0x1FFFFF) << 21 | (long) z & 0x1FFFFF,
                key -> new RenderRegion(x, y, z));
    }

    /** Each built section becomes the region's section at its index, and its meshes go up into the region's buffers. */
    public void uploadMeshes(CommandList commandList, RenderRegion region, Collection<ChunkBuildOutput> results) {
        if (indexBuffer == 0) indexBuffer = quadIndices();
        // Embeddium also uploads its cutout pass, but this stub handles only the solid and
        // translucent passes.
        for (TerrainRenderPass pass : List.of(DefaultTerrainRenderPasses.SOLID, DefaultTerrainRenderPasses.TRANSLUCENT)) {
            Map<Integer, BuiltSectionMeshParts> meshes = new HashMap<>();
            for (ChunkBuildOutput result : results) meshes.put(result.render.getSectionIndex(), result.getMesh(pass));
            region.upload(pass, meshes, vertexType.getVertexStride(), indexBuffer);
        }
        for (ChunkBuildOutput result : results) region.setSection(result.render.getSectionIndex(), result.render);
    }

    public void delete() {
        regions.values().forEach(RenderRegion::delete);
        regions.clear();
        if (indexBuffer != 0) GL15.glDeleteBuffers(indexBuffer);
        indexBuffer = 0;
    }

    /** Two triangles a quad, for the largest section: 0 1 2, 2 3 0, then the next four vertices. */
    private static int quadIndices() {
        // Embeddium's shared quad index buffer grows to fit the largest draw, but this one is
        // filled once for a fixed number of quads.
        IntBuffer indices = MemoryUtil.memAllocInt(MAX_QUADS * 6);
        for (int quad = 0; quad < MAX_QUADS; quad++) {
            int base = quad * 4;
            indices.put(base).put(base + 1).put(base + 2).put(base + 2).put(base + 3).put(base);
        }
        int buffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, indices.flip(), GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        MemoryUtil.memFree(indices);
        return buffer;
    }
}
