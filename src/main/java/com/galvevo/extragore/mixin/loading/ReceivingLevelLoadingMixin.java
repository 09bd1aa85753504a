/*
 * Cancels ReceivingLevelScreen.onClose at its head while BloodParticleHandler.preparingShaders()
 * is true, so the level-loading screen stays open until blood shader preparation is done.
 * Otherwise closing runs as normal.
 */
package com.galvevo.extragore.mixin.loading;

import com.galvevo.extragore.particle.BloodParticleHandler;

import net.minecraft.client.gui.screens.ReceivingLevelScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReceivingLevelScreen.class)
public abstract class ReceivingLevelLoadingMixin {
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true)
    private void finishPreparingBlood(CallbackInfo callback) {
        if (BloodParticleHandler.preparingShaders()) callback.cancel();
    }
}
