// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

/** The sprite shown for a missing texture: 16x16, magenta and black 8x8 checks. */
public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = new ResourceLocation("missingno");

    /** create: a new contents object holding its own image */
    public static SpriteContents m_246104_() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) image.m_84988_(x, y, (x < 8) != (y < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        return new SpriteContents(MISSING_TEXTURE_LOCATION, new FrameSize(16, 16), image, AnimationMetadataSection.f_119012_);
    }
}
