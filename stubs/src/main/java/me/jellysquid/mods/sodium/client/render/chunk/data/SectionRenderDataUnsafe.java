// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.data;

import org.lwjgl.system.MemoryUtil;

/**
 * A section's draw data in native memory: the int bit mask of the slices that hold geometry (the
 * stand-in has one slice, bit 0, for all its faces), its base vertex in the region's buffer and its
 * element count.
 */
public class SectionRenderDataUnsafe {
    static final int STRIDE = 3 * Integer.BYTES;

    public static int getSliceMask(long pointer) {
        return MemoryUtil.memGetInt(pointer);
    }

    public static int getBaseVertex(long pointer) {
        return MemoryUtil.memGetInt(pointer + 4);
    }

    public static int getElementCount(long pointer) {
        return MemoryUtil.memGetInt(pointer + 8);
    }

    /** A section with no vertices gets an empty mask. */
    public static void set(long pointer, int baseVertex, int vertexCount) {
        MemoryUtil.memPutInt(pointer, vertexCount == 0 ? 0 : 1);
        MemoryUtil.memPutInt(pointer + 4, baseVertex);
        MemoryUtil.memPutInt(pointer + 8, vertexCount / 4 * 6);
    }
}
