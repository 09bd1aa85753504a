// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.terrain;

import net.minecraft.client.renderer.RenderType;

/** A terrain draw pass: its render layer, whether sections draw back to front, whether fragments may be discarded. */
public class TerrainRenderPass {
    private final RenderType layer;
    private final boolean useReverseOrder;
    private final boolean allowFragmentDiscard;

    public TerrainRenderPass(RenderType layer, boolean useReverseOrder, boolean allowFragmentDiscard) {
        this.layer = layer;
        this.useReverseOrder = useReverseOrder;
        this.allowFragmentDiscard = allowFragmentDiscard;
    }

    public RenderType getLayer() {
        return layer;
    }

    public boolean isReverseOrder() {
        return useReverseOrder;
    }

    public boolean supportsFragmentDiscard() {
        return allowFragmentDiscard;
    }
}
