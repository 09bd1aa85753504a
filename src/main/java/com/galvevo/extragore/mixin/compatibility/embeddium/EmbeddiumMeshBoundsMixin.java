/*
 * Adds a mesh bounds slot to both embeddium mesh classes so they can be used as
 * BloodEmbeddiumMeshBounds.Holder. EmbeddiumMeshBuildMixin writes the slot and
 * EmbeddiumTranslucentDrawMixin reads it. Pseudo lets this load when the targets are absent.
 */
package com.galvevo.extragore.mixin.compatibility.embeddium;

import com.galvevo.extragore.particle.render.culling.BloodEmbeddiumMeshBounds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = {"me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts", "me.jellysquid.mods.sodium.client.render.chunk.RenderSection"}, remap = false)
public abstract class EmbeddiumMeshBoundsMixin implements BloodEmbeddiumMeshBounds.Holder {
	// Stays null until a translucent, compact-format mesh has been measured.
	@Unique private BloodEmbeddiumMeshBounds meshBounds;

	@Override
	public BloodEmbeddiumMeshBounds meshBounds() {
		return meshBounds;
	}

	@Override
	public void meshBounds(BloodEmbeddiumMeshBounds value) {
		meshBounds = value;
	}
}
