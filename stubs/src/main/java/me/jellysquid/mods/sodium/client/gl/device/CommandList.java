// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.device;

/** Issues GL commands for the chunk renderer. */
public interface CommandList {
    DrawCommandList beginTessellating();
}
