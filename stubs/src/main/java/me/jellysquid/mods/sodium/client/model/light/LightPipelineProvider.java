// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.light;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;

public class LightPipelineProvider {
    public LightPipelineProvider(LightDataAccess lightData) {
    }

    /** Not stood in: Embeddium's smooth and flat lighting cannot be had here. */
    public LightPipeline getLighter(LightMode mode) {
        return (quad, pos, out, cullFace, lightFace, shade) -> {
            throw new UnsupportedOperationException("Embeddium " + mode + " lighting is not part of the stand-in");
        };
    }
}
