// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.terrain.material;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;

/** How terrain quads are drawn: their pass and alpha cutoff. */
public class Material {
    public final TerrainRenderPass pass;
    public final AlphaCutoffParameter alphaCutoff;

    public Material(TerrainRenderPass pass, AlphaCutoffParameter alphaCutoff) {
        this.pass = pass;
        this.alphaCutoff = alphaCutoff;
    }
}
