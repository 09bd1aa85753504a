// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.device;

import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;

/** Issues GL commands for the chunk renderer. */
public interface CommandList {
    /** Binds the tessellation for the draws of the returned list, until it is closed. */
    DrawCommandList beginTessellating(GlTessellation tessellation);
}
