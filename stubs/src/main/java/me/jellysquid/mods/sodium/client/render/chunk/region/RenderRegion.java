// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.region;

import java.util.HashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/** 8x4x8 sections (128x64x128 blocks) drawn together; x, y, z are region coordinates. */
public class RenderRegion {
    private final int x;
    private final int y;
    private final int z;
    private final RenderSection[] sections = new RenderSection[256];
    private final Map<TerrainRenderPass, SectionRenderDataStorage> storage = new HashMap<>();

    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getOriginX() {
        return x << 7;
    }

    public int getOriginY() {
        return y << 6;
    }

    public int getOriginZ() {
        return z << 7;
    }

    /** The section at a local index, or null. */
    public RenderSection getSection(int index) {
        return sections[index];
    }

    void setSection(int index, RenderSection section) {
        sections[index] = section;
    }

    /** The pass's per-section draw data, or null when the region has none for it. */
    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        return storage.get(pass);
    }
}
