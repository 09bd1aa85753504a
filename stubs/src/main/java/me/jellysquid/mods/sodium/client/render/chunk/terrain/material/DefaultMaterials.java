// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.terrain.material;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.material.FluidState;

/** The stand-in has the solid and the translucent material; other layers are not stood in. */
public class DefaultMaterials {
    public static final Material SOLID = new Material(DefaultTerrainRenderPasses.SOLID, AlphaCutoffParameter.ZERO);
    public static final Material TRANSLUCENT = new Material(DefaultTerrainRenderPasses.TRANSLUCENT, AlphaCutoffParameter.ZERO);

    public static Material forRenderLayer(RenderType layer) {
        if (layer == DefaultTerrainRenderPasses.SOLID.getLayer()) return SOLID;
        if (layer == DefaultTerrainRenderPasses.TRANSLUCENT.getLayer()) return TRANSLUCENT;
        // Embeddium maps the cutout, cutout-mipped and tripwire layers to materials of its own,
        // but this stub throws for them.
        throw new UnsupportedOperationException("Only the solid and translucent Embeddium materials are part of the stand-in: " + layer);
    }

    public static Material forFluidState(FluidState state) {
        return forRenderLayer(ItemBlockRenderTypes.m_109287_(state));
    }
}
