// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shaderpack.materialmap;

import java.util.Map;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;

/** The pack's block ids and render-layer overrides; both null while no pack sets them. */
public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    /**
     * Nothing here ever sets either map, so both getters always return null.
     */
    private Object2IntMap<BlockState> blockStateIds;
    private Map<Holder.Reference<Block>, ChunkRenderTypeSet> blockTypeIds;

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    public Map<Holder.Reference<Block>, ChunkRenderTypeSet> getBlockTypeIds() {
        return blockTypeIds;
    }
}
