// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.compat.sodium.impl.vertex_format.terrain_xhfp;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.irisshaders.iris.compat.sodium.impl.block_context.BlockContextHolder;

/** Encodes terrain vertices with the shader pack's extra attributes. */
public class XHFPTerrainVertex implements ChunkVertexEncoder {
    public void iris$setContextHolder(BlockContextHolder holder) {
    }

    /** Not stood in: Oculus's vertex layout cannot be had here. */
    public long write(long pointer, Material material, Vertex vertex, int sectionIndex) {
        throw new UnsupportedOperationException("The Oculus terrain vertex encoding is not part of the stand-in");
    }
}
