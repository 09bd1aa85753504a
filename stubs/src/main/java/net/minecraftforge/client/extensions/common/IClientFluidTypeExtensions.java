// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Client rendering facts of a fluid. The stand-in keeps them per fluid, set with
 * {@link #register}; a fluid without any gets {@link #DEFAULT} (white tint).
 */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(FluidState state) {
        return of(state.m_76152_());
    }

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return Registered.EXTENSIONS.getOrDefault(fluid, DEFAULT);
    }

    static void register(Fluid fluid, IClientFluidTypeExtensions extensions) {
        Registered.EXTENSIONS.put(fluid, extensions);
    }

    /** ARGB. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    /** ARGB tint of the fluid at this position. */
    default int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return getTintColor();
    }

    final class Registered {
        private static final Map<Fluid, IClientFluidTypeExtensions> EXTENSIONS = new ConcurrentHashMap<>();

        private Registered() {
        }
    }
}
