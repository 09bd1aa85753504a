// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block f_50016_ = new Block(new Block.Properties().air());
    /**
     * A plain Block holding a fluid state, where the game uses a LiquidBlock.
     */
    public static final Block f_49990_ = new Block(new Block.Properties().shape(Shapes.empty(), Shapes.empty())
            .noOcclusion().renderShape(RenderShape.INVISIBLE).fluid(new FluidState(Fluids.f_76193_, 8)));
    public static final Block f_49991_ = new Block(new Block.Properties().shape(Shapes.empty(), Shapes.empty())
            .noOcclusion().renderShape(RenderShape.INVISIBLE).fluid(new FluidState(Fluids.f_76195_, 8)));

    private Blocks() {}
}
