/*
 * Hooks Embeddium's region mesh upload so that blood culling learns each rebuilt section's
 * translucent mesh bounds before the meshes are uploaded. @Pseudo and string targets let the mixin
 * name classes that may be absent at run time.
 */
package com.galvevo.extragore.mixin.compatibility.embeddium;

import com.galvevo.extragore.particle.render.culling.BloodEmbeddiumMeshBounds;

import java.util.Collection;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager", remap = false)
public abstract class EmbeddiumMeshUploadMixin {
	/**
	 * Each rebuilt section takes the bounds of its new translucent mesh as the meshes go up; a
	 * build without a translucent mesh clears them.
	 */
	@Inject(method = "uploadMeshes(Lme/jellysquid/mods/sodium/client/gl/device/CommandList;"
			+ "Lme/jellysquid/mods/sodium/client/render/chunk/region/RenderRegion;Ljava/util/Collection;)V", at = @At("HEAD"))
	private void installMeshBounds(CommandList commandList, RenderRegion region, Collection<ChunkBuildOutput> results,
			CallbackInfo callback) {
		// Injected at HEAD, so every result of this upload is handled before any of its meshes
		// goes up.
		for (ChunkBuildOutput result : results) {
			// Casting through Object lets the pattern test compile on a type that doesn't declare
			// Holder; sections that don't implement it are left alone.
			if ((Object) result.render instanceof BloodEmbeddiumMeshBounds.Holder holder)
				BloodEmbeddiumMeshBounds.install(holder, result.getMesh(DefaultTerrainRenderPasses.TRANSLUCENT),
						result.render.getSectionIndex());
		}
	}
}
