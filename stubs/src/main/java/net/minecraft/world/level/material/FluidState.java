// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FluidState {
    private final Fluid type;
    private final int amount;

    /** @param amount fluid level 0..8, 8 being a full block */
    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid m_76152_() { return type; }

    public boolean m_76178_() { return type == Fluids.EMPTY; }

    public boolean m_205070_(TagKey<Fluid> tag) { return type.is(tag); }

    /** Height of this fluid's own surface inside its block, amount / 9. */
    public float m_76182_() { return amount / 9.0F; }

    /** A full block when the same fluid lies above, else the fluid's own height. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        return type.m_6212_(level.m_6425_(pos.m_121945_(Direction.UP)).type) && !m_76178_() ? 1.0F : m_76182_();
    }

    /**
     * Horizontal flow as a unit vector: each side neighbour of the same fluid pulls toward itself
     * by how much lower its surface is; zero for no fluid or a level surface.
     */
    public Vec3 m_76179_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) return Vec3.f_82478_;
        double x = 0.0D, z = 0.0D;
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            FluidState neighbour = level.m_6425_(pos.m_121945_(side));
            // Only neighbours of the same fluid count here. The game's flow also weighs open
            // neighbouring cells and points downwards for falling fluid.
            if (!neighbour.type.m_6212_(type)) continue;
            float drop = m_76182_() - neighbour.m_76182_();
            x += side.m_122429_() * drop;
            z += side.m_122431_() * drop;
        }
        double length = Math.sqrt(x * x + z * z);
        return length == 0.0D ? Vec3.f_82478_ : new Vec3(x / length, 0.0D, z / length);
    }

    public BlockState m_76188_() { return type.legacyBlock(); }
}
