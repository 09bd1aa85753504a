// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

/** A consumer that can hold one colour used for every vertex while it is set. */
public abstract class DefaultedVertexConsumer implements VertexConsumer {
    /** defaultColorSet */
    protected boolean f_85824_;
    protected int f_85825_ = 255;
    protected int f_85826_ = 255;
    protected int f_85827_ = 255;
    protected int f_85828_ = 255;

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        f_85825_ = red;
        f_85826_ = green;
        f_85827_ = blue;
        f_85828_ = alpha;
        f_85824_ = true;
    }

    @Override
    public void m_141991_() {
        f_85824_ = false;
    }
}
