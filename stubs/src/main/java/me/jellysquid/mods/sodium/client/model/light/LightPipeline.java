// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.light;

import me.jellysquid.mods.sodium.client.model.light.data.QuadLightData;
import me.jellysquid.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Computes per-vertex brightness and lightmap values of a quad into out. */
public interface LightPipeline {
    void calculate(ModelQuadView quad, BlockPos pos, QuadLightData out, Direction cullFace, Direction lightFace, boolean shade);
}
