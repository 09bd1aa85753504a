// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.util;

import java.nio.ByteBuffer;

/** A direct (off-heap) byte buffer. */
public class NativeBuffer {
    private final ByteBuffer buffer;

    public NativeBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getDirectBuffer() {
        return buffer;
    }
}
