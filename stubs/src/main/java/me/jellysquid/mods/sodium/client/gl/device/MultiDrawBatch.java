// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.device;

/** The sections (local indices 0-255) of one region that one draw call covers; the stand-in counts them. */
public class MultiDrawBatch {
    private int size;

    public void add(int section) {
        size++;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }
}
