// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    /** The stand-in's clips test collision shapes and hit no fluid. */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 from() { return from; }

    public Vec3 to() { return to; }

    /** Which block shape a clip tests. */
    public enum Block {
        COLLIDER
    }

    /** Which fluids a clip hits; this stand-in's clip hits none. */
    public enum Fluid {
        NONE
    }
}
