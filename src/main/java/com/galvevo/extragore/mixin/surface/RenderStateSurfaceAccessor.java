/*
 * Mixin accessor that reads the immutable list of render state shards from a
 * RenderType.CompositeState through its states field.
 */
package com.galvevo.extragore.mixin.surface;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface RenderStateSurfaceAccessor {
    @Accessor("states")
    ImmutableList<RenderStateShard> surfaceStates();
}
