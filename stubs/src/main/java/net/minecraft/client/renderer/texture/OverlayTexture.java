// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: overlay coordinates (0, 10), u in the low and v in the high 16 bits */
    public static final int f_118083_ = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
