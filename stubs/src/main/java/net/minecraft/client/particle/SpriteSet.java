// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** get(int age, int lifetime) */
    TextureAtlasSprite m_5819_(int age, int lifetime);

    /** get(RandomSource) */
    TextureAtlasSprite m_213979_(RandomSource random);
}
