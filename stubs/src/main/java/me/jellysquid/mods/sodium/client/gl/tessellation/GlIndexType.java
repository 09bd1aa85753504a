// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.tessellation;

import org.lwjgl.opengl.GL11;

/** The type of the element indices a draw reads. */
public enum GlIndexType {
    UNSIGNED_INT(GL11.GL_UNSIGNED_INT);

    private final int format;

    GlIndexType(int format) {
        this.format = format;
    }

    public int getFormatId() {
        return format;
    }
}
