// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4f;

/** Draws the level; the fabulous-mode targets exist only while fabulous graphics are on. */
public class LevelRenderer {
    @Nullable
    private RenderTarget translucentTarget;
    @Nullable
    private RenderTarget itemEntityTarget;
    @Nullable
    private RenderTarget particlesTarget;
    @Nullable
    private RenderTarget weatherTarget;
    @Nullable
    private RenderTarget cloudsTarget;

    /** Mixins wrap this method by name; drawing the world is the renderer's work, not this stand-in's. */
    public void renderLevel(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projectionMatrix) {
    }

    /** getLightColor: sky light in bits 20-23, block light (at least the block's own emission) in bits 4-7 */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.m_45517_(LightLayer.SKY, pos);
        int block = Math.max(level.m_45517_(LightLayer.BLOCK, pos), level.m_8055_(pos).getLightEmission(level, pos));
        return sky << 20 | block << 4;
    }

    /** getTranslucentTarget */
    @Nullable
    public RenderTarget m_109828_() {
        return translucentTarget;
    }

    /** getItemEntityTarget */
    @Nullable
    public RenderTarget m_109829_() {
        return itemEntityTarget;
    }

    /** getParticlesTarget */
    @Nullable
    public RenderTarget m_109830_() {
        return particlesTarget;
    }

    /** getWeatherTarget */
    @Nullable
    public RenderTarget m_109831_() {
        return weatherTarget;
    }

    /** getCloudsTarget */
    @Nullable
    public RenderTarget m_109832_() {
        return cloudsTarget;
    }
}
