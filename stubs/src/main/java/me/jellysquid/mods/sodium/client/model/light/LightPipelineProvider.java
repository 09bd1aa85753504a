// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.light;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;

import net.minecraft.client.renderer.LevelRenderer;

/**
 * The light pipelines. Plain: both modes light a quad flat, every vertex with the light of the block
 * its light face looks into (the block's own for quads inside it) and the face's shade (1 up, 0.5
 * down, 0.8 north and south, 0.6 east and west, as the stand-in level renderer shades faces); the
 * smooth mode's ambient occlusion is not stood in.
 */
public class LightPipelineProvider {
    private final LightDataAccess lightData;

    public LightPipelineProvider(LightDataAccess lightData) {
        this.lightData = lightData;
    }

    public LightPipeline getLighter(LightMode mode) {
        return (quad, pos, out, cullFace, lightFace, shade) -> {
            float brightness = !shade || lightFace == null ? 1.0F : switch (lightFace) {
                case UP -> 1.0F;
                case DOWN -> 0.5F;
                case NORTH, SOUTH -> 0.8F;
                case EAST, WEST -> 0.6F;
            };
            int light = LevelRenderer.m_109541_(lightData.level(), cullFace == null ? pos : pos.m_121945_(lightFace));
            for (int vertex = 0; vertex < 4; vertex++) {
                out.br[vertex] = brightness;
                out.lm[vertex] = light;
            }
        };
    }
}
