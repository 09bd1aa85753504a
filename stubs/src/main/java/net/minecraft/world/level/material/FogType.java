// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

public enum FogType {
    /**
     * There is no POWDER_SNOW constant, unlike the game's enum.
     */
    LAVA, WATER, NONE
}
