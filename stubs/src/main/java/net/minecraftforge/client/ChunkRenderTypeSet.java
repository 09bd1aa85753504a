// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

/** The chunk render layers a block model draws into, without duplicates and in the order given. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    /**
     * Keeps the order given, while the game's set iterates in the fixed chunk layer order.
     */
    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.copyOf(new LinkedHashSet<>(List.of(types))));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
