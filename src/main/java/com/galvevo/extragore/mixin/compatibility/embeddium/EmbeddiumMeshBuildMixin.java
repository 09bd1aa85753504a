/*
 * After embeddium builds a section mesh, decodes the translucent mesh's vertex buffer into bounds
 * and stores them on the mesh through the Holder slot. EmbeddiumTranslucentDrawMixin later reads
 * these bounds to cull individual sections.
 */
package com.galvevo.extragore.mixin.compatibility.embeddium;

import com.galvevo.extragore.particle.render.culling.BloodEmbeddiumMeshBounds;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers", remap = false)
public abstract class EmbeddiumMeshBuildMixin {
	@Inject(method = "createMesh", at = @At("RETURN"))
	private void measureMesh(TerrainRenderPass pass, CallbackInfoReturnable<BuiltSectionMeshParts> callback) {
		BuiltSectionMeshParts mesh = callback.getReturnValue();
		// Only translucent meshes in the compact vertex format are decoded. Any other pass or
		// format leaves the bounds unchanged, so decode never sees a layout it does not expect.
		if (pass != DefaultTerrainRenderPasses.TRANSLUCENT || mesh == null || ((ChunkBuildBuffers) (Object) this).getVertexType() != ChunkMeshFormats.COMPACT)
			return;
		// The instanceof check covers a mesh object the bounds mixin was not applied to, and the
		// null check covers a mesh with no vertex data.
		if (mesh instanceof BloodEmbeddiumMeshBounds.Holder holder && mesh.getVertexData() != null)
			holder.meshBounds(BloodEmbeddiumMeshBounds.decode(mesh.getVertexData().getDirectBuffer()));
	}
}
