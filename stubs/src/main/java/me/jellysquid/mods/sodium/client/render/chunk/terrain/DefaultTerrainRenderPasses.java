// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.terrain;

import net.minecraft.client.renderer.RenderType;

/**
 * Embeddium also has a cutout pass, with fragment discard on.
 */
public class DefaultTerrainRenderPasses {
    /** Drawn front to back, not blended. */
    public static final TerrainRenderPass SOLID = new TerrainRenderPass(RenderType.solid(), false, false);
    /** Drawn back to front and blended, so nothing is discarded. */
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass(RenderType.m_110466_(), true, false);
}
