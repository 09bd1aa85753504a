/*
 * Limits embeddium terrain drawing to what the blood translucent layer needs. When that layer asks
 * for native terrain classification, each region's command buffer is filled only if its terrain
 * intersects the layer's bounds. While the translucent pass is being captured, only the
 * intersecting sections are drawn. beginPeelPass decides per render whether bounds tests apply.
 * boundPeelBatch tests each region and collects sections into selectedSections. The iterator
 * redirect substitutes that selection. The selection is cleared before and after every fill and
 * when the pass ends, and every executeDrawBatch runs inside a draw scope from the layer.
 */
package com.galvevo.extragore.mixin.compatibility.embeddium;

import com.galvevo.extragore.particle.render.culling.BloodEmbeddiumBounds;
import com.galvevo.extragore.particle.render.culling.BloodEmbeddiumMeshBounds;
import com.galvevo.extragore.particle.render.culling.BloodSectionIterator;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentProgram;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
public abstract class EmbeddiumTranslucentDrawMixin {
	/**
	 * Holds the scope opened at the head of executeDrawBatch until its return, and may be null.
	 */
	@Unique private static BloodTranslucentProgram.Scope peel;
	/**
	 * True only when bounds tests are valid for the current render. When false, every region
	 * counts as relevant without testing.
	 */
	@Unique private static boolean boundedTerrain;
	/**
	 * One static iterator is reused for every region, which is why each fill starts and ends by
	 * clearing it.
	 */
	@Unique private static final BloodSectionIterator selectedSections = new BloodSectionIterator();
	/**
	 * True only after a filtered test found at least one section in the current region.
	 */
	@Unique private static boolean filteredSections;

	@Inject(method = "render", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/shader/ChunkShaderInterface;setModelViewMatrix(Lorg/joml/Matrix4fc;)V", shift = At.Shift.AFTER))
	private void beginPeelPass(ChunkRenderMatrices matrices, CommandList commands, ChunkRenderListIterable lists, TerrainRenderPass pass, CameraTransform camera, CallbackInfo callback) {
		if (BloodTranslucentLayer.prepareProgram())
			BloodEmbeddiumBounds.supported();
		boundedTerrain = false;
		// Bounds are trusted only for compact vertices and a matching transform and camera. For
		// example, a camera mismatch leaves boundedTerrain false for the whole render.
		if (BloodTranslucentLayer.nativeTerrainClassificationNeeded())
			boundedTerrain = ((ShaderChunkRenderer) (Object) this).getVertexType() == ChunkMeshFormats.COMPACT
				&& BloodTranslucentLayer.nativeTerrainTransformMatches(matrices.projection(), matrices.modelView())
				&& BloodTranslucentLayer.nativeTerrainCameraMatches(camera.x, camera.y, camera.z)
				&& BloodEmbeddiumBounds.supported();
		if (BloodTranslucentLayer.capturing())
			BloodTranslucentProgram.beginPass();
	}

	@Inject(method = "render", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/ShaderChunkRenderer;end(Lme/jellysquid/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;)V"))
	private void endPeelPass(CallbackInfo callback) {
		boundedTerrain = false;
		clearSections();
		// Once the pass ends, the layer is told the terrain is unbounded and relevant.
		BloodTranslucentLayer.nativeTerrainRelevant(false, true);
		if (BloodTranslucentLayer.capturing())
			BloodTranslucentProgram.endPass();
	}

	@Inject(method = "fillCommandBuffer", at = @At("HEAD"), cancellable = true)
	private static void boundPeelBatch(MultiDrawBatch batch, RenderRegion region, SectionRenderDataStorage storage, ChunkRenderList list, CameraTransform camera, TerrainRenderPass pass, boolean faceCull, CallbackInfo callback) {
		// Discards any selection from the previous region before this one is tested.
		clearSections();
		if (!BloodTranslucentLayer.nativeTerrainClassificationNeeded())
			return;
		// Per-section filtering applies only while capturing the translucent pass. Other passes
		// need only a yes or no for the whole region.
		boolean filter = BloodTranslucentLayer.capturing() && pass == DefaultTerrainRenderPasses.TRANSLUCENT;
		boolean relevant = !boundedTerrain || terrainIntersects(region, storage, list, pass, filter);
		boolean render = BloodTranslucentLayer.nativeTerrainRelevant(boundedTerrain, relevant);
		// Clearing the batch and cancelling at the head means nothing from this region is queued
		// for drawing.
		if (!render) {
			batch.clear();
			callback.cancel();
		}
	}

	@Redirect(method = "fillCommandBuffer", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/lists/ChunkRenderList;sectionsWithGeometryIterator(Z)Lme/jellysquid/mods/sodium/client/util/iterator/ByteIterator;"))
	private static ByteIterator filteredPeelSections(ChunkRenderList list, boolean reverse) {
		// The filtered selection is used only while all three conditions hold. Otherwise
		// embeddium's own iterator is passed through unchanged.
		return filteredSections && BloodTranslucentLayer.capturing() && boundedTerrain ? selectedSections : list.sectionsWithGeometryIterator(reverse);
	}

	@Inject(method = "fillCommandBuffer", at = @At("RETURN"))
	private static void finishPeelBatch(CallbackInfo callback) {
		clearSections();
	}

	@Unique
	private static boolean terrainIntersects(RenderRegion region, SectionRenderDataStorage storage, ChunkRenderList list, TerrainRenderPass pass, boolean filter) {
		double x = region.getOriginX();
		double y = region.getOriginY();
		double z = region.getOriginZ();
		// The region covers 128 by 64 by 128 blocks from its origin, padded by 8 on each side. For
		// an origin x of 0, x spans -8 to 136.
		if (!BloodTranslucentLayer.nativeTerrainIntersects(x - 8, y - 8, z - 8, x + 136, y + 72, z + 136))
			return false;
		var sections = list.sectionsWithGeometryIterator(pass.isReverseOrder());
		if (sections == null)
			return false;
		boolean relevant = false;
		while (sections.hasNext()) {
			int section = sections.nextByteAsInt();
			// A zero slice mask marks a section with no geometry in this storage, so it is
			// skipped.
			if (SectionRenderDataUnsafe.getSliceMask(storage.getDataPointer(section)) != 0 && sectionIntersects(region, section, pass, x, y, z)) {
				if (!filter)
					return true;
				relevant = true;
				// If the iterator refuses a section, the selection is dropped and the whole region
				// is drawn unfiltered.
				if (!selectedSections.add(section)) {
					clearSections();
					return true;
				}
			}
		}
		// The flag is set only when filtering found something. An irrelevant region is cleared and
		// cancelled by the caller anyway.
		filteredSections = filter && relevant;
		return relevant;
	}

	@Unique
	private static boolean sectionIntersects(RenderRegion region, int section, TerrainRenderPass pass, double x, double y, double z) {
		// Local section indices are scaled by 16 blocks from the region origin. For example, local
		// x 3 gives origin plus 48.
		double sx = x + LocalSectionIndex.unpackX(section) * 16;
		double sy = y + LocalSectionIndex.unpackY(section) * 16;
		double sz = z + LocalSectionIndex.unpackZ(section) * 16;
		// Measured mesh bounds are used only for the translucent pass, and only when they were
		// recorded for this same local section index.
		if (pass == DefaultTerrainRenderPasses.TRANSLUCENT && region.getSection(section) instanceof BloodEmbeddiumMeshBounds.Holder holder) {
			BloodEmbeddiumMeshBounds bounds = holder.meshBounds();
			if (bounds != null && bounds.section() == section)
				return BloodTranslucentLayer.nativeTerrainIntersects(bounds, sx, sy, sz);
		}
		// Without mesh bounds, the whole 16-block cell is used, padded by 8 blocks on each side:
		// sx - 8 to sx + 24.
		return BloodTranslucentLayer.nativeTerrainIntersects(sx - 8, sy - 8, sz - 8, sx + 24, sy + 24, sz + 24);
	}

	@Unique
	private static void clearSections() {
		filteredSections = false;
		selectedSections.clear();
	}

	@Inject(method = "executeDrawBatch", at = @At("HEAD"))
	private static void beginPeel(CallbackInfo callback) {
		peel = BloodTranslucentLayer.beginDraw();
	}

	@Inject(method = "executeDrawBatch", at = @At("RETURN"))
	private static void endPeel(CallbackInfo callback) {
		// beginDraw may return no scope, so only a non-null scope is closed before the field is
		// reset.
		if (peel != null)
			peel.close();
		peel = null;
	}
}
