// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /** Opens the resource; FileNotFoundException when absent. */
    InputStream m_215595_(ResourceLocation location) throws IOException;
}
