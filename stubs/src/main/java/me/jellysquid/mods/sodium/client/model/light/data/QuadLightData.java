// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.light.data;

/** Per-vertex brightness (br) and packed lightmap coordinates (lm) of a quad. */
public class QuadLightData {
    public final float[] br = new float[4];
    public final int[] lm = new int[4];
}
