// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package org.embeddedt.embeddium.api.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

/** Embeddium's addition to baked models. */
public interface EmbeddiumBakedModelExtension {
    /** Whether the model keeps ambient occlusion while its block emits light (by default it does not). */
    default boolean useAmbientOcclusionWithLightEmission(BlockState state, RenderType renderType) {
        return false;
    }
}
