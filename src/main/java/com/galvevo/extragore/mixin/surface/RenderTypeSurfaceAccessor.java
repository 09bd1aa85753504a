/*
 * Mixin accessor that reads the CompositeState stored in the state field of RenderType's inner
 * CompositeRenderType class.
 */
package com.galvevo.extragore.mixin.surface;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface RenderTypeSurfaceAccessor {
    @Accessor("state")
    RenderType.CompositeState surfaceState();
}
