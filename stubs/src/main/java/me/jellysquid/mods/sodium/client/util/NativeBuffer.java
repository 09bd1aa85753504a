// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.util;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/** A direct (off-heap) byte buffer, freed by its owner. */
public class NativeBuffer {
    private final ByteBuffer buffer;

    /** A copy of the bytes from the source's position to its limit. */
    public static NativeBuffer copy(ByteBuffer source) {
        ByteBuffer copy = MemoryUtil.memAlloc(source.remaining());
        MemoryUtil.memCopy(source, copy);
        return new NativeBuffer(copy);
    }

    public NativeBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getDirectBuffer() {
        return buffer;
    }

    public void free() {
        MemoryUtil.memFree(buffer);
    }
}
