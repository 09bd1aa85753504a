// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.data;

import org.lwjgl.system.MemoryUtil;

/** Per-section draw data of one region and pass, in native memory (see SectionRenderDataUnsafe). */
public class SectionRenderDataStorage {
    private final long pointer = MemoryUtil.nmemCalloc(256, SectionRenderDataUnsafe.STRIDE);

    public long getDataPointer(int section) {
        return pointer + (long) section * SectionRenderDataUnsafe.STRIDE;
    }

    public void delete() {
        MemoryUtil.nmemFree(pointer);
    }
}
