// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.Collection;

/** The sprites did not fit into the atlas. */
public class StitcherException extends RuntimeException {
    private final Collection<Stitcher.Entry> allSprites;

    public StitcherException(Stitcher.Entry entry, Collection<Stitcher.Entry> allSprites) {
        super("Unable to fit: " + entry.m_246162_());
        this.allSprites = allSprites;
    }
}
