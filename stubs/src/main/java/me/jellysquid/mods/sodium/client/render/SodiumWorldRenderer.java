// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render;

/** Embeddium's level renderer; the mod only checks that this class exists. */
public class SodiumWorldRenderer {
}
