/*
 * Brackets PistonBaseBlock.moveBlocks between PistonMovement.begin at its start and
 * PistonMovement.end at its return. The block changes the piston makes in between reach
 * LevelSurfaceMixin's setBlock hook while that bracket is open, which is how those changes get the
 * piston flag.
 */
package com.galvevo.extragore.mixin.surface;

import com.galvevo.extragore.compatibility.minecraft.PistonMovement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The block changes a piston makes while it moves blocks are marked as piston moves. */
@Mixin(PistonBaseBlock.class)
public abstract class PistonSurfaceMixin {
    @Inject(method = "moveBlocks", at = @At("HEAD"))
    private void beginBloodPistonMove(Level level, BlockPos pos, Direction direction, boolean extending,
                                      CallbackInfoReturnable<Boolean> callback) {
        PistonMovement.begin();
    }

    /**
     * RETURN covers every return of moveBlocks, so each begin is matched by an end whatever the
     * move's result.
     */
    @Inject(method = "moveBlocks", at = @At("RETURN"))
    private void endBloodPistonMove(Level level, BlockPos pos, Direction direction, boolean extending,
                                    CallbackInfoReturnable<Boolean> callback) {
        PistonMovement.end();
    }
}
