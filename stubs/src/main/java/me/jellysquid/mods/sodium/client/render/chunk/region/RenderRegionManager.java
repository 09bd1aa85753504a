// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.region;

import java.util.Collection;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;

/** Moves finished section builds into their regions. */
public class RenderRegionManager {
    /**
     * Each built section becomes the region's section at its index. Not stood in: copying the
     * vertex data into Embeddium's region buffers.
     */
    public void uploadMeshes(CommandList commandList, RenderRegion region, Collection<ChunkBuildOutput> results) {
        for (ChunkBuildOutput result : results) region.setSection(result.render.getSectionIndex(), result.render);
    }
}
