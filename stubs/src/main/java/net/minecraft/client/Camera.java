// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** Where the view is, which entity it follows and which fluid (if any) it is in. */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private FogType fluidInCamera = FogType.NONE;

    /** Places the camera; the game does this once per frame. */
    public void setup(Entity entity, Vec3 position, FogType fluidInCamera) {
        this.entity = entity;
        this.position = position;
        this.blockPosition.m_122169_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.fluidInCamera = fluidInCamera;
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getBlockPosition */
    public BlockPos m_90588_() {
        return blockPosition;
    }

    /** getEntity */
    public Entity m_90592_() {
        return entity;
    }

    /** getFluidInCamera */
    public FogType m_167685_() {
        return fluidInCamera;
    }
}
