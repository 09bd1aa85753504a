// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.compile;

import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/** The meshes one section build produced, per pass. */
public class ChunkBuildOutput {
    public final RenderSection render;
    private final Map<TerrainRenderPass, BuiltSectionMeshParts> meshes;

    public ChunkBuildOutput(RenderSection render, Map<TerrainRenderPass, BuiltSectionMeshParts> meshes) {
        this.render = render;
        this.meshes = Map.copyOf(meshes);
    }

    /** The pass's mesh, or null when the build made none for it. */
    public BuiltSectionMeshParts getMesh(TerrainRenderPass pass) {
        return meshes.get(pass);
    }
}
