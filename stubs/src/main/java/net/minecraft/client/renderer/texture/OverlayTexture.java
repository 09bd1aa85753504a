// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: overlay coordinates (0, 10), u in the low and v in the high 16 bits */
    public static final int f_118083_ = m_118093_(0, 10);

    /** pack */
    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }
}
