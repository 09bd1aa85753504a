/*
 * Static entry points that patched rendering code calls; they forward to particle, piston and
 * probe helpers.
 */
package com.galvevo.extragore.compatibility.minecraft.render;

import com.galvevo.extragore.compatibility.minecraft.PistonMovement;
import com.galvevo.extragore.compatibility.optifine.BloodShaderCompatibility;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.galvevo.extragore.particle.motion.BloodVisualCollision;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;

/**
 * Lightweight bridges invoked from patched Minecraft rendering methods.
 */
public final class RenderHooks {

    private RenderHooks() {
    }

    public static void shutdown() {
        // The finally block releases the probe framebuffer even if the particle shutdown throws.
        try {
            BloodParticleHandler.shutdown();
        } finally {
            RenderProbe.release();
        }
    }

    public static int movingFlags(int flags) {
        return PistonMovement.flags(flags);
    }

    public static void skippedDraw(BufferBuilder buffer) {
        buffer.func_178965_a();
    }

    public static <T extends TileEntity> void renderFast(TileEntitySpecialRenderer<T> renderer, T tile,
            double x, double y, double z, float partialTicks, int destroyStage, float alpha,
            BufferBuilder output) {
        // When a collision object exists and this is not a shadow pass reported by
        // BloodShaderCompatibility, the draw is routed through the collision models with every
        // original argument; otherwise the renderer is called directly.
        BloodVisualCollision collision = BloodParticleHandler.collision();
        if (collision != null && !BloodShaderCompatibility.shadowPass())
            collision.models().observeRendererFast(renderer, tile, x, y, z, partialTicks,
                    destroyStage, alpha, output);
        else
            renderer.renderTileEntityFast(tile, x, y, z, partialTicks, destroyStage, alpha, output);
    }
}
