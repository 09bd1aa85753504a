/*
 * Keeps a private copy of the vanilla lightmap so blood particles can keep their normal lighting
 * while a lightning flash brightens the world. prepare copies the 256 lightmap colors only while
 * no flash is active and marks them dirty when any changed. texture returns the vanilla lightmap's
 * GL id except during a flash, when it returns a 16x16 texture built from the saved colors. The
 * saved state belongs to one world and one lightmap object, and clear drops it when either changes
 * or no world is rendering.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.compatibility.optifine.BloodShaderCompatibility;

import java.lang.reflect.Field;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GLContext;

public final class BloodLightmap {
    /**
     * Reflective handle to the renderer's lightmap texture field, looked up once when the class
     * loads.
     */
    private static final Field LIGHTMAP_TEXTURE = ObfuscationReflectionHelper.findField(
            EntityRenderer.class, "field_78513_d");
    /**
     * Last unflashed colors, one packed int per texel; the BGRA 8_8_8_8_REV upload reads each int
     * in ARGB order.
     */
    private static final int[] colors = new int[256];
    private static final IntBuffer pixels = BufferUtils.createIntBuffer(256);
    private static WorldClient world;
    private static DynamicTexture source;
    /**
     * GL name of the private copy, or 0 when none exists.
     */
    private static int texture;
    private static boolean ready;
    private static boolean dirty;

    private BloodLightmap() {
    }

    public static void prepare() {
        // Shadow passes leave the cached colors and texture untouched.
        if (BloodShaderCompatibility.shadowPass()) return;

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71441_e == null || !BloodShaderCompatibility.worldPass()) {
            clear();
            return;
        }

        DynamicTexture lightmap = nativeLightmap(minecraft);
        // A new world or lightmap object invalidates the saved colors and deletes the copy
        // texture.
        if (world != minecraft.field_71441_e || source != lightmap) {
            clear();
            world = minecraft.field_71441_e;
            source = lightmap;
        }
        // While a lightning flash brightens the vanilla lightmap, keep the last unflashed colors.
        if (world.func_175658_ac() > 0) return;

        int[] data = lightmap.func_110565_c();
        // A short data array leaves ready false, so texture falls back to the vanilla lightmap.
        if (data.length < colors.length) {
            ready = false;
            return;
        }
        for (int i = 0; i < colors.length; i++) {
            // dirty is set only when a color actually changed, so texture re-uploads only then.
            if (colors[i] != data[i]) {
                colors[i] = data[i];
                dirty = true;
            }
        }
        ready = true;
    }

    static int texture() {
        Minecraft minecraft = Minecraft.func_71410_x();
        DynamicTexture lightmap = nativeLightmap(minecraft);
        // The copy is used only during a flash, with colors saved for this same world and
        // lightmap; every other case returns the vanilla id.
        if (!ready || world != minecraft.field_71441_e || source != lightmap ||
                !BloodShaderCompatibility.worldPass() || world.func_175658_ac() <= 0) {
            return lightmap.func_110552_b();
        }

        boolean created = texture == 0;
        // Created on the first flash that needs it; if glGenTextures yields 0 the vanilla lightmap
        // is used instead.
        if (created) texture = GL11.glGenTextures();
        if (texture == 0) return lightmap.func_110552_b();

        // The copy stays bound to GL_TEXTURE_2D on the active unit after this call.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        if (created) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        // A new texture needs a full glTexImage2D allocation; later changes replace the data in
        // place with glTexSubImage2D.
        if (created || dirty) upload(created);
        return texture;
    }

    private static void upload(boolean created) {
        boolean unpackBuffers = GLContext.getCapabilities().OpenGL21 ||
                GLContext.getCapabilities().GL_ARB_pixel_buffer_object;
        // While a pixel unpack buffer is bound, the pixels argument is read as an offset into it,
        // so the buffer is unbound for the upload and the previous one restored afterwards.
        int previous = unpackBuffers ? GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) : 0;
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        try {
            if (unpackBuffers) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Unpack state is reset so the 256 ints are read as a tightly packed 16x16 image.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);

            pixels.clear();
            // Filled and flipped so the upload reads all 256 values from position 0.
            pixels.put(colors).flip();
            if (created) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0,
                        GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
            } else {
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 16, 16,
                        GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
            }
            dirty = false;
        } finally {
            if (unpackBuffers) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previous);
            GL11.glPopClientAttrib();
        }
    }

    private static DynamicTexture nativeLightmap(Minecraft minecraft) {
        try {
            return (DynamicTexture) LIGHTMAP_TEXTURE.get(minecraft.field_71460_t);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot access the native blood lightmap", failure);
        }
    }

    public static void clear() {
        // Deletes a GL texture, so when a copy exists this needs a current GL context.
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
        world = null;
        source = null;
        dirty = false;
        ready = false;
    }
}
