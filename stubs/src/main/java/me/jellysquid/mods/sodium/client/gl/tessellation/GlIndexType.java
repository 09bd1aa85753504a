// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.tessellation;

import org.lwjgl.opengl.GL11;

/** The type of the element indices a draw reads. */
public enum GlIndexType {
    UNSIGNED_INT(GL11.GL_UNSIGNED_INT, Integer.BYTES);

    private final int format;
    private final int stride;

    GlIndexType(int format, int stride) {
        this.format = format;
        this.stride = stride;
    }

    public int getFormatId() {
        return format;
    }

    public int getStride() {
        return stride;
    }
}
