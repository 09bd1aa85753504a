// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    /**
     * Not defaulted: unknown ids give null, not the game's empty fluid.
     */
    public static final MappedRegistry<Fluid> f_257020_ = new MappedRegistry<>(Registries.FLUID);

    static {
        // Fluids registers its entries into f_257020_ while it initialises.
        Fluids.bootstrap();
    }

    private BuiltInRegistries() {}
}
