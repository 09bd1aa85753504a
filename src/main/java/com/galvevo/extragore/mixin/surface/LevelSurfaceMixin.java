/*
 * Hooks the return of Level.setBlock and reports each successful block change on a client level to
 * BloodParticleHandler.surfaceUpdated. The report carries the new state and the update flags after
 * they pass through PistonMovement.flags. Changes on server levels and calls that changed nothing
 * are not reported.
 */
package com.galvevo.extragore.mixin.surface;

import com.galvevo.extragore.compatibility.minecraft.PistonMovement;
import com.galvevo.extragore.particle.BloodParticleHandler;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells blood of each block the client's level changed, so blood on it falls, fades or settles
 * again; a change made while a piston moves blocks carries the piston flag.
 */
@Mixin(Level.class)
public abstract class LevelSurfaceMixin {
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN"))
    private void bloodSurfaceUpdated(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                     CallbackInfoReturnable<Boolean> callback) {
        // The cast through Object is needed because the mixin class is unrelated to ClientLevel at
        // compile time; a false return from setBlock means no change is reported.
        if (callback.getReturnValueZ() && (Object) this instanceof ClientLevel level)
            BloodParticleHandler.surfaceUpdated(level, pos, state, PistonMovement.flags(flags));
    }
}
