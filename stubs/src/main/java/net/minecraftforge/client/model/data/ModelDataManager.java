// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.client.model.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** A level's model data, per chunk and position. */
public class ModelDataManager {
    /**
     * Nothing here ever fills this map, so getAt always gives an empty map, unlike Forge.
     */
    private final Map<ChunkPos, Map<BlockPos, ModelData>> chunks = new ConcurrentHashMap<>();

    /** The model data of a chunk by position; empty when it has none. */
    public Map<BlockPos, ModelData> getAt(ChunkPos pos) {
        return chunks.getOrDefault(pos, Map.of());
    }
}
