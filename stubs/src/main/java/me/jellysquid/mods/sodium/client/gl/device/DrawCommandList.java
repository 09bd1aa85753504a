// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.device;

import me.jellysquid.mods.sodium.client.gl.tessellation.GlIndexType;

public interface DrawCommandList extends AutoCloseable {
    /** Draws every section of the batch. */
    void multiDrawElementsBaseVertex(MultiDrawBatch batch, GlIndexType indexType);

    @Override
    void close();
}
