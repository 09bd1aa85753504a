/*
 * Mixin accessor that reads the optional ShaderInstance supplier from a ShaderStateShard, so
 * callers can find the shader that a render type binds.
 */
package com.galvevo.extragore.mixin.surface;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderStateShard.ShaderStateShard.class)
public interface ShaderStateSurfaceAccessor {
    @Accessor("shader")
    Optional<Supplier<ShaderInstance>> surfaceShader();
}
