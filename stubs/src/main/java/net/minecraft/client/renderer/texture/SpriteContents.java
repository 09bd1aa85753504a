// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

/** The image of one sprite before it is placed in an atlas; owns the image. */
public class SpriteContents implements Stitcher.Entry, AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;

    /** The stand-in's sprites are still images; the animation metadata is not read. */
    public SpriteContents(ResourceLocation name, FrameSize frameSize, NativeImage originalImage,
            AnimationMetadataSection metadata) {
        this.name = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = originalImage;
    }

    /** width */
    @Override
    public int m_246492_() {
        return width;
    }

    /** height */
    @Override
    public int m_245330_() {
        return height;
    }

    /** name */
    @Override
    public ResourceLocation m_246162_() {
        return name;
    }

    public NativeImage image() {
        return originalImage;
    }

    @Override
    public void close() {
        originalImage.close();
    }
}
