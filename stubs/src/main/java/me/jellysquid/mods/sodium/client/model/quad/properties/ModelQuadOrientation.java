// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.model.quad.properties;

/**
 * Which diagonal a quad is split along: NORMAL keeps the vertex order, FLIP starts at vertex 1,
 * so the split runs along the brighter diagonal.
 */
public enum ModelQuadOrientation {
    NORMAL,
    FLIP;

    public int getVertexIndex(int index) {
        return this == NORMAL ? index : index + 1 & 3;
    }

    public static ModelQuadOrientation orientByBrightness(float[] brightness, int[] lightmap) {
        return brightness[0] + brightness[2] >= brightness[1] + brightness[3] ? NORMAL : FLIP;
    }
}
