// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.light.data;

import net.minecraft.world.level.BlockAndTintGetter;

/** Light data of the blocks of a level, for the light pipelines. */
public abstract class LightDataAccess {
    protected final BlockAndTintGetter level;

    protected LightDataAccess(BlockAndTintGetter level) {
        this.level = level;
    }

    public BlockAndTintGetter level() {
        return level;
    }
}
