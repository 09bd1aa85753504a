// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * GL one-liners plus the shader state the renderer sets and reads back. The stand-in game sets no
 * shader colour, fog or lights, so those keep their starting values.
 */
public class RenderSystem {
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final float shaderFogStart = 0.0F;
    private static final float shaderFogEnd = 1.0F;
    private static final FogShape shaderFogShape = FogShape.SPHERE;
    private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};
    private static Matrix4f projectionMatrix = new Matrix4f();
    /**
     * Stays identity here, with no setter; the game changes it through setTextureMatrix and
     * resetTextureMatrix.
     */
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static ShaderInstance shader;

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    public static void setShaderTexture(int unit, int texture) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = texture;
    }

    /** The texture registered under the location in the game's texture manager; 0 when none is. */
    public static void setShaderTexture(int unit, ResourceLocation location) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().getTexture(location);
        setShaderTexture(unit, texture == null ? 0 : texture.getId());
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    /** Copies the two light directions into the shader's Light0/Light1_Direction uniforms. */
    public static void setupShaderLights(ShaderInstance instance) {
        for (int i = 0; i < 2; i++) {
            AbstractUniform uniform = instance.m_173348_("Light" + i + "_Direction");
            if (uniform != null) {
                Vector3f direction = shaderLightDirections[i];
                uniform.m_5889_(direction.x(), direction.y(), direction.z());
            }
        }
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    /** The sorting is the game's for translucent quads; nothing in the stand-in sorts by it. */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
    }

    public static Matrix4f getTextureMatrix() {
        return textureMatrix;
    }

    public static int maxSupportedTextureSize() {
        // Returns GL_MAX_TEXTURE_SIZE as is, where the game probes sizes with proxy textures down
        // to 1024 and caches the largest that fits.
        return GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    public static void enableScissor(int x, int y, int width, int height) {
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(x, y, width, height);
    }

    public static void disableScissor() {
        GlStateManager._disableScissorTest();
    }

    public static void enableDepthTest() {
        // Calls GL every time, where the game skips enable and disable calls that leave its cached
        // state unchanged.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean mask) {
        GL11.glDepthMask(mask);
    }

    public static void depthFunc(int function) {
        GL11.glDepthFunc(function);
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void blendFuncSeparate(int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha) {
        GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
    }

    public static void enablePolygonOffset() {
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
    }

    public static void disablePolygonOffset() {
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        GL11.glClearColor(red, green, blue, alpha);
    }

    public static void clearDepth(double depth) {
        GL11.glClearDepth(depth);
    }

    /** The second argument (macOS error check) has no use here. */
    public static void clear(int mask, boolean checkError) {
        GL11.glClear(mask);
    }
}
