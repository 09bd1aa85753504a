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

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkY() {
        return chunkY;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    /** Index inside its region, packed as LocalSectionIndex reads it. */
    public int getSectionIndex() {
        return (chunkX & 7) << 5 | (chunkY & 3) << 3 | chunkZ & 7;
    }
}
