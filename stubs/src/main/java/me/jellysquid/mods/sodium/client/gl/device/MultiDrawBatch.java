// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.device;

/** The sections (local indices 0-255) of one region that one draw call covers. */
public class MultiDrawBatch {
    private final int[] sections = new int[256];
    private int size;

    public void add(int section) {
        sections[size++] = section;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }
}
