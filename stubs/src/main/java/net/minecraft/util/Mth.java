// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }
}
