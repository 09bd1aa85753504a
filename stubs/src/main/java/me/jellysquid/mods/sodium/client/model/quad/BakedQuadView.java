// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.quad;

import net.minecraft.core.Direction;

/** Embeddium's view of a baked quad. */
public interface BakedQuadView extends ModelQuadView {
    boolean hasAmbientOcclusion();

    Direction getLightFace();

    boolean hasShade();
}
