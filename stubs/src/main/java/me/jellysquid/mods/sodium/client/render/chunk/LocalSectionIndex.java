// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk;

/** A section's index inside its 8x4x8-section region: x in bits 5-7, y in bits 3-4, z in bits 0-2. */
public class LocalSectionIndex {
    public static int unpackX(int index) {
        return index >> 5 & 7;
    }

    public static int unpackY(int index) {
        return index >> 3 & 3;
    }

    public static int unpackZ(int index) {
        return index & 7;
    }
}
