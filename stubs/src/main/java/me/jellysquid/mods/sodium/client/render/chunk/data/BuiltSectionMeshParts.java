// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.data;

import me.jellysquid.mods.sodium.client.util.NativeBuffer;

/** The vertices a section build produced for one pass. */
public class BuiltSectionMeshParts {
    private final NativeBuffer vertexData;

    public BuiltSectionMeshParts(NativeBuffer vertexData) {
        this.vertexData = vertexData;
    }

    public NativeBuffer getVertexData() {
        return vertexData;
    }
}
