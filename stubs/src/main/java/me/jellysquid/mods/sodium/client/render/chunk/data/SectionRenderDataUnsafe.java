// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.data;

import org.lwjgl.system.MemoryUtil;

/** A section's draw data: the int bit mask of the facings (slices) that hold geometry. */
public class SectionRenderDataUnsafe {
    static final int STRIDE = Integer.BYTES;

    public static int getSliceMask(long pointer) {
        return MemoryUtil.memGetInt(pointer);
    }
}
