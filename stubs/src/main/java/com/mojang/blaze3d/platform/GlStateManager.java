// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** One GL call per method; the active unit and the 2D binding per unit are remembered. */
public class GlStateManager {
    private static final TextureState[] TEXTURES = new TextureState[12];
    private static int activeTexture;

    static {
        for (int i = 0; i < TEXTURES.length; i++) TEXTURES[i] = new TextureState();
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture - GL13.GL_TEXTURE0;
        GL13.glActiveTexture(texture);
    }

    public static int _getActiveTexture() {
        return activeTexture + GL13.GL_TEXTURE0;
    }

    /**
     * Always calls GL, where the game skips the call when the unit already holds that texture;
     * likewise _activeTexture always calls GL here, while the game skips an unchanged unit.
     */
    public static void _bindTexture(int texture) {
        if (activeTexture >= 0 && activeTexture < TEXTURES.length) TEXTURES[activeTexture].binding = texture;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static int glGenFramebuffers() {
        return GL30.glGenFramebuffers();
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        GL30.glDeleteFramebuffers(framebuffer);
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void _glDeleteVertexArrays(int array) {
        GL30.glDeleteVertexArrays(array);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static void _enableScissorTest() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    public static void _disableScissorTest() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        GL11.glScissor(x, y, width, height);
    }

    public static class TextureState {
        public int binding;
    }
}
