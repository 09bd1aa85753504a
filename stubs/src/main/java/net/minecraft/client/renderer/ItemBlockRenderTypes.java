// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Render layers per block and per fluid; blocks and fluids without an entry draw as solid. */
public class ItemBlockRenderTypes {
    /**
     * Starts empty, unlike the game, which fills in its own cutout and translucent blocks and
     * fluids.
     */
    private static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();
    private static final Map<Fluid, RenderType> TYPE_BY_FLUID = new HashMap<>();

    public static RenderType getChunkRenderType(BlockState state) {
        RenderType type = TYPE_BY_BLOCK.get(state.m_60734_());
        return type != null ? type : RenderType.solid();
    }

    /** getRenderLayer(FluidState) */
    public static RenderType m_109287_(FluidState fluidState) {
        RenderType type = TYPE_BY_FLUID.get(fluidState.m_76152_());
        return type != null ? type : RenderType.solid();
    }

    public static void setRenderLayer(Block block, RenderType type) {
        TYPE_BY_BLOCK.put(block, type);
    }

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        TYPE_BY_FLUID.put(fluid, type);
    }

    /** Whether leaves draw as cutout; the stand-in has no block whose layer depends on it. */
    public static boolean isFancy() {
        return false;
    }
}
