// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;

public class ProgramManager {
    /** glUseProgram */
    public static void m_85578_(int program) {
        GlStateManager._glUseProgram(program);
    }
}
