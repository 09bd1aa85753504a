// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.terrain.material.parameters;

/** The alpha below which a material's fragments are discarded. */
public enum AlphaCutoffParameter {
    /**
     * Embeddium also has ONE_TENTH, HALF and ONE.
     */
    ZERO
}
