// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

/** A GL texture object, created on first use of its id. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = GL11.glGenTextures();
        return id;
    }

    /** releaseId */
    public void m_117964_() {
        if (id != -1) {
            GL11.glDeleteTextures(id);
            id = -1;
        }
    }

    @Override
    public void close() {
    }
}
