// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;

/** A chunk of the level loaded or unloaded; the stand-in posts neither. */
public class ChunkEvent extends LevelEvent {
    /**
     * No chunk is kept here, while Forge's chunk events hold the chunk and return it.
     */
    public ChunkEvent(LevelAccessor level) {
        super(level);
    }

    public static class Load extends ChunkEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }
}
