// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** An atlas texture and the sprites placed in it. */
public class TextureAtlas extends AbstractTexture {
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private int width;
    private int height;
    private int mipLevel;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /**
     * upload: takes over the prepared layout and sends every sprite's pixels to this texture,
     * with mipmaps down to the prepared level.
     */
    public void m_247065_(SpriteLoader.Preparations preparations) {
        width = preparations.f_243669_();
        height = preparations.f_244632_();
        mipLevel = preparations.mipLevel();
        // Contents of the sprites replaced here are not closed; the game's upload first calls
        // clearTextureData, which closes them.
        texturesByName.clear();
        texturesByName.putAll(preparations.f_243807_());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, getId());
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mipLevel);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                mipLevel > 0 ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        for (TextureAtlasSprite sprite : texturesByName.values()) {
            NativeImage image = sprite.contents().image();
            int w = image.m_84982_(), h = image.m_85084_();
            ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
            // A pixel int holds red in its low byte, so the bytes go out as R, G, B, A.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int abgr = image.m_84985_(x, y);
                pixels.put((byte) abgr).put((byte) (abgr >>> 8)).put((byte) (abgr >>> 16)).put((byte) (abgr >>> 24));
            }
            pixels.flip();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, sprite.x(), sprite.y(), w, h, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, pixels);
        }
        // The driver builds the mip levels from level 0; the game uploads levels that
        // SpriteContents computed itself and also sets up sprite animation, which this stub skips.
        if (mipLevel > 0) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** clearTextureData: forgets the sprites and closes their contents */
    public void m_118329_() {
        for (TextureAtlasSprite sprite : texturesByName.values()) sprite.contents().close();
        texturesByName.clear();
    }
}
