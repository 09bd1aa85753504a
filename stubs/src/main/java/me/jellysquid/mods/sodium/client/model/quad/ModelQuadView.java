// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.quad;

/** A quad the light pipelines can read. */
public interface ModelQuadView {
}
