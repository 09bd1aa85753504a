// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.tessellation;

public enum GlIndexType {
    UNSIGNED_INT
}
