// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.biome;

public class Biome {
    private final int waterFogColor;

    /**
     * Takes the water fog colour directly, while the game's Biome reads it from its special
     * effects settings.
     */
    public Biome(int waterFogColor) {
        this.waterFogColor = waterFogColor;
    }

    public int m_47561_() { return waterFogColor; }
}
