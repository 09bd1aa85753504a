// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(null));
    public static final Fluid f_76193_ = register("water", new Fluid(() -> Blocks.f_49990_).bindTag(FluidTags.f_13131_));
    public static final Fluid f_76195_ = register("lava", new Fluid(() -> Blocks.f_49991_).bindTag(FluidTags.f_13132_));

    private Fluids() {}

    /** Forces the registrations above; BuiltInRegistries calls it. */
    public static void bootstrap() {}

    private static Fluid register(String id, Fluid fluid) {
        return BuiltInRegistries.f_257020_.register(new ResourceLocation(id), fluid);
    }
}
