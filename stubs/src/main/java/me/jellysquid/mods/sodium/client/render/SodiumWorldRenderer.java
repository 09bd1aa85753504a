// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render;

/** Embeddium's level renderer. */
public class SodiumWorldRenderer {
    /** Not stood in: rebuilding every section needs Embeddium's chunk builder. */
    public void reload() {
    }
}
