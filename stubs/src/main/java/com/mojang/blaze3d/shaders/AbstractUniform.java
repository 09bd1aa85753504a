// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.shaders;

/** Setters that do nothing; ShaderInstance.m_173356_ hands this out for an unknown name. */
public class AbstractUniform {
    /** set(float) */
    public void m_5985_(float value) {
    }

    /** set(float, float, float) */
    public void m_5889_(float x, float y, float z) {
    }

    /** set(int) */
    public void m_142617_(int value) {
    }
}
