// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.device;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;

/**
 * The sections (at most 256, one region's) that one draw call covers: per section its element count
 * and base vertex; every section reads the shared quad indices from the start.
 */
public class MultiDrawBatch {
    private final IntBuffer elementCounts = BufferUtils.createIntBuffer(256);
    private final IntBuffer baseVertices = BufferUtils.createIntBuffer(256);
    private final PointerBuffer elementPointers = BufferUtils.createPointerBuffer(256);

    public void add(int baseVertex, int elementCount) {
        elementCounts.put(elementCount);
        baseVertices.put(baseVertex);
        elementPointers.put(0L);
    }

    public boolean isEmpty() {
        return elementCounts.position() == 0;
    }

    public void clear() {
        elementCounts.clear();
        baseVertices.clear();
        elementPointers.clear();
    }

    IntBuffer elementCounts() {
        return elementCounts.duplicate().flip();
    }

    IntBuffer baseVertices() {
        return baseVertices.duplicate().flip();
    }

    PointerBuffer elementPointers() {
        return elementPointers.duplicate().flip();
    }
}
