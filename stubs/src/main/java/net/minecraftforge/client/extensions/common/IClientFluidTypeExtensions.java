// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;

/** Client rendering facts of a fluid. The stand-in's fluids have none of their own: each gets DEFAULT. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(FluidState state) {
        // The state is ignored and DEFAULT is always returned, while Forge returns the extensions
        // of the state's fluid type.
        return DEFAULT;
    }

    /** ARGB tint of the fluid at this position: white, no tint. */
    default int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return 0xFFFFFFFF;
    }
}
