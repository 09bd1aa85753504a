// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

/** The sprites did not fit into the atlas. */
public class StitcherException extends RuntimeException {
    public StitcherException(Stitcher.Entry entry) {
        super("Unable to fit: " + entry.m_246162_());
    }
}
