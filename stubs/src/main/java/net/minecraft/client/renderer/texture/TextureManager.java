// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Textures by location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /** register: a texture replaced under the same location is closed */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) previous.close();
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation location) {
        // Unknown locations give null here; the game's getTexture creates and registers a
        // SimpleTexture for them instead.
        return byPath.get(location);
    }

    /** release: forgets the texture and frees its GL id */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.m_117964_();
    }
}
