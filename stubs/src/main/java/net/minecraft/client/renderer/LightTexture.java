// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * The 16x16 lightmap: pixel (block, sky) holds the grey brightness of the brighter of the two
 * light levels. The texture is made and filled on first use, since that needs a GL context.
 */
public class LightTexture implements AutoCloseable {
    /** lightPixels */
    private final NativeImage f_109871_ = new NativeImage(16, 16, false);
    private int texture;

    /** updateLightTexture: computes the pixels and sends them to the texture */
    public void updateLightTexture(float partialTick) {
        // partialTick is unused and each pixel is plain grey from the brighter level (level 7
        // gives 7 * 255 / 15 = 119), unlike Minecraft, whose lightmap also follows sky darkness,
        // gamma, night vision and torch flicker.
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                int value = Math.max(block, sky) * 255 / 15;
                f_109871_.m_84988_(block, sky, 0xFF000000 | value << 16 | value << 8 | value);
            }
        }
        if (texture == 0) {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        ByteBuffer pixels = BufferUtils.createByteBuffer(16 * 16 * 4);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int abgr = f_109871_.m_84985_(x, y);
            pixels.put((byte) abgr).put((byte) (abgr >>> 8)).put((byte) (abgr >>> 16)).put((byte) (abgr >>> 24));
        }
        pixels.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** turnOnLightLayer: the lightmap becomes shader texture 2 */
    public void m_109896_() {
        if (texture == 0) updateLightTexture(0.0F);
        RenderSystem.setShaderTexture(2, texture);
    }

    /** turnOffLightLayer */
    public void m_109891_() {
        RenderSystem.setShaderTexture(2, 0);
    }

    @Override
    public void close() {
        f_109871_.close();
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
    }
}
