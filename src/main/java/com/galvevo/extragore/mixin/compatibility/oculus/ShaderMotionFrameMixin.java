/*
 * Brackets each call to LevelRenderer.renderLevel with the blood and shader frame hooks. At the
 * start, unless ShaderPipeline reports a shadow pass, it begins the blood shader frame with
 * Minecraft.m_91087_().f_91073_, the camera, the pose stack and the partial tick, then resets
 * shadow and native shadow state. Motion and surface preparation run on every call, shadow passes
 * included. At return it ends the blood shader frame on every call.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadows;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class ShaderMotionFrameMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void beginShaderMotion(PoseStack poseStack, float partialTick, long finishNanos,
            boolean drawBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
            Matrix4f projectionMatrix, CallbackInfo callback) {
        // Only a non-shadow pass begins the blood frame and resets the shadow state. A call made
        // during a shadow pass leaves that state as it was.
        if (!ShaderPipeline.shadowPass()) {
            BloodParticleHandler.beginShaderFrame(
                    Minecraft.m_91087_().f_91073_, camera, poseStack, partialTick);
            ShaderShadows.beginFrame();
            ShaderNativeShadow.beginFrame();
        }
        // Motion begins before surfaces are prepared, and both run on every call, shadow pass or
        // not.
        ShaderMotion.beginFrame(Minecraft.m_91087_().f_91073_, camera);
        BloodParticleHandler.prepareShaderSurfaces(
                Minecraft.m_91087_().f_91073_, camera, partialTick);
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void endShaderFrame(PoseStack poseStack, float partialTick, long finishNanos,
            boolean drawBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
            Matrix4f projectionMatrix, CallbackInfo callback) {
        // Runs on each normal return, whether or not this call began a blood frame at its start.
        BloodParticleHandler.endShaderFrame();
    }
}
