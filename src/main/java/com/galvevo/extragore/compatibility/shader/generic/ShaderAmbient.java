/*
 * Turns a 16 by 16 lightmap image into a float RGBA texture, where each texel holds a clamped
 * running mean of its block-light column down the sky rows. updated and closed only track the
 * current image and mark it dirty. texture() reads the pixels lazily, lets Lookup decide whether
 * anything changed, and uploads only then. The handle, both flags and the lookup are static and
 * shared, and reset deletes the handle so the next texture() call builds it again.
 */
package com.galvevo.extragore.compatibility.shader.generic;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Builds a 16 by 16 float ambient lookup texture from the vanilla lightmap,
 * falling back to the bound lightmap texture when no suitable image is known.
 */
public final class ShaderAmbient {
    private static final int SIZE = 16;
    private static final Lookup LOOKUP = new Lookup();
    /**
     * Scratch copy of the image, laid out as index sky * 16 + block and reused on every rebuild.
     */
    private static final int[] pixels = new int[SIZE * SIZE];
    private static NativeImage source;
    /**
     * dirty means the image may have changed since the last read; uploadDirty means the GL texture
     * is behind the lookup values or does not exist yet.
     */
    private static boolean dirty = true;
    private static boolean uploadDirty = true;
    private static int texture;

    private ShaderAmbient() {}

    /**
     * Only stores the reference; the pixels are read later, on the next texture() call.
     */
    public static void updated(NativeImage image) {
        source = image;
        dirty = true;
    }

    /**
     * Closing any image other than the current one keeps the texture.
     */
    public static void closed(NativeImage image) {
        if (source == image) {
            source = null;
            reset();
        }
    }

    public static int texture() {
        NativeImage image = source;
        // When there is no image, or m_84982_ or m_85084_ differs from SIZE, nothing is built and
        // the texture in RenderSystem's shader texture slot 2 is returned.
        if (image == null || image.m_84982_() != SIZE || image.m_85084_() != SIZE) {
            return RenderSystem.getShaderTexture(2);
        }
        if (!dirty && texture != 0) {
            return texture;
        }

        for (int sky = 0; sky < SIZE; sky++) {
            for (int block = 0; block < SIZE; block++) {
                pixels[sky * SIZE + block] = image.m_84985_(block, sky);
            }
        }
        // Uploads when the lookup changed or no handle exists yet, so an unchanged lightmap with a
        // live texture skips the GL work; OR-ing keeps an upload already requested by reset.
        uploadDirty |= LOOKUP.update(pixels) || texture == 0;
        if (uploadDirty) {
            upload();
            uploadDirty = false;
        }
        dirty = false;
        return texture;
    }

    private static void upload() {
        // Every binding and unpack setting changed below is saved here and restored in finally,
        // leaving the caller's GL state as it was.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int imageHeight = GL11.glGetInteger(GL12.GL_UNPACK_IMAGE_HEIGHT);
        int skipImages = GL11.glGetInteger(GL12.GL_UNPACK_SKIP_IMAGES);
        int swap = GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES);
        int lsb = GL11.glGetInteger(GL11.GL_UNPACK_LSB_FIRST);
        int candidate = texture;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // With no pixel unpack buffer bound, the GL calls read from the client buffer, and the
            // default settings below make them read the 16 x 16 x 4 floats as tightly packed rows.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_LSB_FIRST, 0);
            // Stack copy of the 1024 lookup floats, flipped so the GL calls read from its start.
            FloatBuffer data = stack.mallocFloat(LOOKUP.values.length).put(LOOKUP.values).flip();
            // The first upload allocates RGBA16F storage with linear filtering, edge clamping and
            // a single mip level; later uploads overwrite that storage in place.
            if (candidate == 0) {
                candidate = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, candidate);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                GL11.glTexImage2D(
                        GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, SIZE, SIZE,
                        0, GL11.GL_RGBA, GL11.GL_FLOAT, data);
                // Assigned only after allocation, so finally can tell a handle made in this call
                // that was not kept.
                texture = candidate;
            } else {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                GL11.glTexSubImage2D(
                        GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
                        GL11.GL_RGBA, GL11.GL_FLOAT, data);
            }
        } finally {
            // Deletes a handle generated here when an exception skipped the assignment above; a
            // kept handle equals texture and survives.
            if (candidate != 0 && candidate != texture) GL11.glDeleteTextures(candidate);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, imageHeight);
            GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, skipImages);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, swap);
            GL11.glPixelStorei(GL11.GL_UNPACK_LSB_FIRST, lsb);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
        }
    }

    /**
     * Deletes the handle and sets both flags, so the next texture() call rebuilds and re-uploads
     * from scratch.
     */
    public static void reset() {
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
        uploadDirty = true;
        dirty = true;
    }

    static final class Lookup {
        private final int[] previous = new int[SIZE * SIZE];
        final float[] values = new float[SIZE * SIZE * 4];
        private boolean initialized;

        /**
         * Throws unless given 256 entries. After the first run, input equal to the previous input
         * returns false and leaves values untouched. Otherwise values are rebuilt and true is
         * returned.
         */
        boolean update(int[] current) {
            if (current.length != previous.length) {
                throw new IllegalArgumentException("Expected a 16 by 16 lightmap");
            }
            if (initialized && Arrays.equals(previous, current)) return false;
            System.arraycopy(current, 0, previous, 0, previous.length);

            for (int block = 0; block < SIZE; block++) {
                int red = 0;
                int green = 0;
                int blue = 0;
                // The sky 0 row of this column is the lower reference passed to bounded.
                int baseline = current[block];
                for (int sky = 0; sky < SIZE; sky++) {
                    int pixel = current[sky * SIZE + block];
                    int at = (sky * SIZE + block) * 4;
                    // Channels come from the low byte up as red, green and blue; the top byte is
                    // ignored and alpha is always 1.
                    red += pixel & 0xff;
                    green += (pixel >>> 8) & 0xff;
                    blue += (pixel >>> 16) & 0xff;
                    values[at] = bounded(red, sky, baseline & 0xff, pixel & 0xff);
                    values[at + 1] = bounded(green, sky, (baseline >>> 8) & 0xff, (pixel >>> 8) & 0xff);
                    values[at + 2] = bounded(blue, sky, (baseline >>> 16) & 0xff, (pixel >>> 16) & 0xff);
                    values[at + 3] = 1.0f;
                }
            }
            initialized = true;
            return true;
        }

        // Running mean over the sky levels seen so far, never above the lit
        // value and never below the smaller of the block-only and lit values.
        private static float bounded(int sum, int sky, int blockOnly, int lit) {
            // Example: a channel of 40 at sky 0 and 100 at sky 1 gives sum 140, mean 70, blockOnly
            // 40 and lit 100, so max(min(40, 100), min(100, 70)) = 70, and the result is 70 / 255,
            // about 0.275. At sky 0 all three inputs are the same pixel.
            float mean = (float) sum / (sky + 1);
            return Math.max(Math.min(blockOnly, lit), Math.min(lit, mean)) / 255.0f;
        }
    }
}
