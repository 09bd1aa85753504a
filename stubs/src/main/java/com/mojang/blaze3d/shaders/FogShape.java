// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    /**
     * The game also has CYLINDER(1).
     */
    SPHERE(0);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    /** getIndex */
    public int m_202324_() {
        return index;
    }
}
