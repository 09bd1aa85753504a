// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;

/** Packs sprite contents into the layout of one atlas with a Stitcher. */
public class SpriteLoader {
    private final ResourceLocation location;
    private final int maxSupportedTextureSize;
    private final int minWidth;
    private final int minHeight;

    public SpriteLoader(ResourceLocation location, int maxSupportedTextureSize, int minWidth, int minHeight) {
        this.location = location;
        this.maxSupportedTextureSize = maxSupportedTextureSize;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    /** stitch: lays the sprites out; throws StitcherException when they do not fit */
    public Preparations m_261295_(List<SpriteContents> contents, int mipLevel, Executor executor) {
        // The mip level goes through as given; the game's stitch lowers it when a sprite's width
        // or height has fewer trailing zero bits than the level needs, and turns a
        // StitcherException into a crash report.
        Stitcher<SpriteContents> stitcher = new Stitcher<>(maxSupportedTextureSize, maxSupportedTextureSize, mipLevel);
        for (SpriteContents sprite : contents) stitcher.m_246099_(sprite);
        stitcher.m_118193_();
        int width = Math.max(minWidth, stitcher.width()), height = Math.max(minHeight, stitcher.height());
        Map<ResourceLocation, TextureAtlasSprite> regions = new HashMap<>();
        for (SpriteContents sprite : contents) {
            int[] at = stitcher.position(sprite);
            regions.put(sprite.m_246162_(), new TextureAtlasSprite(location, sprite, width, height, at[0], at[1]));
        }
        // The images are already whole; the upload makes the smaller mipmap levels.
        CompletableFuture<Void> ready = CompletableFuture.runAsync(() -> { }, executor);
        return new Preparations(width, height, mipLevel, regions, ready);
    }

    /** width, height, mipLevel, sprites by name, ready for upload */
    public record Preparations(int f_243669_, int f_244632_, int mipLevel,
            Map<ResourceLocation, TextureAtlasSprite> f_243807_, CompletableFuture<Void> f_244415_) {
    }
}
