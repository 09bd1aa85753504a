// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side the game runs on; the stand-in loader sets it (the stand-in host is a client). */
    public static Dist dist = Dist.CLIENT;
}
