// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk;

/** One 16x16x16 chunk section, by section coordinates. */
public class RenderSection {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }
}
