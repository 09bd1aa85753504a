// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.light.data;

import net.minecraft.world.level.BlockAndTintGetter;

/** Light data cached by position. */
public class HashLightDataCache extends LightDataAccess {
    /**
     * This stub caches nothing and keeps only the level; Embeddium's class stores computed light
     * per packed block position.
     */
    public HashLightDataCache(BlockAndTintGetter level) {
        super(level);
    }
}
