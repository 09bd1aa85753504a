/*
 * Decides, per render type, whether captured quads may feed a blood geometry builder. add rejects
 * malformed input, then looks up a Material in a cache ordered by recent use, holding at most 128
 * entries, and resolves it on a miss. It then filters each quad by its four vertex alphas. resolve
 * checks the vertex mode and the render type's composite state through mixin accessors. StateRules
 * then classifies by state shards and, failing that, by shader identity. clear empties the cache.
 */
package com.galvevo.extragore.particle.model;

import com.galvevo.extragore.mixin.surface.RenderStateSurfaceAccessor;
import com.galvevo.extragore.mixin.surface.RenderTypeSurfaceAccessor;
import com.galvevo.extragore.mixin.surface.ShaderStateSurfaceAccessor;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

/** Classifies render types for blood surface capture, caching up to {@link #MAX_TYPES} results. */
public final class BloodRendererMaterials implements BloodRendererCapture.Materials {
    private static final int MAX_TYPES = 128;

    /**
     * Map order is recency of use: hits move to the end, so the first entry is always the least
     * recently used.
     */
    private final Reference2ObjectLinkedOpenHashMap<RenderType, Material> materials =
            new Reference2ObjectLinkedOpenHashMap<>();

    @Override
    public void add(BloodGeometryModel.Builder builder,
                    RenderType renderType,
                    int direction,
                    int[] vertices) {
        // Each quad is 32 ints, four vertices of 8 ints each; any other length is reported as
        // unsupported instead of being read.
        if (renderType == null || vertices == null || vertices.length != 32) {
            builder.markUnsupported(direction);
            return;
        }
        Material material = materials.getAndMoveToLast(renderType);
        if (material == null) {
            material = resolve(renderType);
            // Evicting before the put keeps the size at most MAX_TYPES; on the 129th distinct
            // type, the least recently used one is dropped.
            if (materials.size() == MAX_TYPES) materials.removeFirst();
            materials.putAndMoveToLast(renderType, material);
        }
        // IGNORED drops the quad silently, while UNKNOWN marks the whole direction unsupported.
        if (material == Material.IGNORED) return;
        if (material == Material.UNKNOWN) {
            builder.markUnsupported(direction);
            return;
        }
        int minAlpha = 255;
        int maxAlpha = 0;
        for (int i = 0; i < 4; i++) {
            // The alpha is the top byte of each vertex's fourth int; for example, 0x80FFFFFF gives
            // 128.
            int alpha = vertices[i * 8 + 3] >>> 24;
            minAlpha = Math.min(minAlpha, alpha);
            maxAlpha = Math.max(maxAlpha, alpha);
        }
        // A fully transparent quad is skipped. A quad with any zero alpha is unsupported.
        // OPAQUE_VERTEX_SURFACE also needs all four alphas at 255: alphas 255, 255, 255, 200 pass
        // for SURFACE but are unsupported there.
        if (maxAlpha == 0) return;
        if (minAlpha == 0 || (material == Material.OPAQUE_VERTEX_SURFACE && minAlpha != 255)) {
            builder.markUnsupported(direction);
            return;
        }
        builder.addQuad(direction, vertices);
    }

    public void clear() {
        materials.clear();
    }

    private static Material resolve(RenderType renderType) {
        VertexFormat.Mode mode = renderType.m_173186_();
        // Only QUADS and TRIANGLES modes can produce capturable faces; every other mode is
        // ignored.
        if (mode != VertexFormat.Mode.QUADS && mode != VertexFormat.Mode.TRIANGLES) return Material.IGNORED;
        if (renderType.m_5492_()) return Material.IGNORED;
        // If either accessor is absent at runtime, the pattern match fails and the type counts as
        // UNKNOWN rather than being guessed.
        if (!(renderType instanceof RenderTypeSurfaceAccessor typeAccess)) return Material.UNKNOWN;
        Object surfaceState = typeAccess.surfaceState();
        if (!(surfaceState instanceof RenderStateSurfaceAccessor stateAccess)) return Material.UNKNOWN;
        return StateRules.policy(stateAccess.surfaceStates());
    }

    /**
     * Outcomes of classification, as consumed by add: skip silently, mark unsupported, accept, or
     * accept only fully opaque quads.
     */
    private enum Material {
        IGNORED,
        UNKNOWN,
        SURFACE,
        OPAQUE_VERTEX_SURFACE
    }

    private static final class StateRules extends RenderStateShard {
        private StateRules() {
            // Never instantiated; subclassing only grants access to the shared state constants.
            super("blood_surface_state", () -> {}, () -> {});
        }

        /** Classifies by the composite state's shards first, then by its shader. */
        static Material policy(List<RenderStateShard> states) {
            if (states == null) return Material.IGNORED;
            // Every listed shard must be present, together with at least one shard from each
            // alternative group; otherwise the state is ignored.
            if (!states.contains(f_110113_)
                    || !states.contains(f_110114_)
                    || !states.contains(f_110117_)
                    || !states.contains(f_110148_)
                    || !states.contains(f_285585_)
                    || (!states.contains(f_110123_)
                    && !states.contains(f_110125_)
                    && !states.contains(f_110129_))
                    || (!states.contains(f_110134_)
                    && !states.contains(f_110139_))) {
                return Material.IGNORED;
            }
            // Any one of these shards excludes the state, even when the required set above
            // matched.
            if (states.contains(f_173068_)
                    || states.contains(f_173073_)
                    || states.contains(f_173086_)
                    || states.contains(f_173087_)
                    || states.contains(f_268568_)
                    || states.contains(f_234323_)
                    || states.contains(f_173071_)
                    || states.contains(f_173069_)
                    || states.contains(f_173074_)) {
                return Material.IGNORED;
            }
            // Checks run in order and the first match wins, so a list holding shards from several
            // groups gets the earliest group's result.
            if (states.contains(f_173112_)
                    || states.contains(f_173105_)
                    || states.contains(f_173108_)
                    || states.contains(f_173109_)
                    || states.contains(f_173110_)) {
                return Material.SURFACE;
            }
            if (states.contains(f_173113_)
                    || states.contains(f_173114_)
                    || states.contains(f_173067_)
                    || states.contains(f_173066_)) {
                return Material.SURFACE;
            }
            if (states.contains(f_173107_)
                    || states.contains(f_173065_)
                    || states.contains(f_173064_)) {
                return Material.OPAQUE_VERTEX_SURFACE;
            }
            if (states.contains(f_173106_)) return Material.OPAQUE_VERTEX_SURFACE;
            // Only the first shader shard exposing the accessor decides; the loop returns on it
            // and never inspects later shader shards.
            for (RenderStateShard state : states) if (state instanceof ShaderStateShard
                    && (Object) state instanceof ShaderStateSurfaceAccessor shaderAccess) {
                try {
                    @SuppressWarnings("unchecked")
                    Supplier<ShaderInstance> shader = shaderAccess.surfaceShader().orElse(null);
                    // An empty optional yields UNKNOWN; otherwise the supplied shader is
                    // classified by identity.
                    return shader == null ? Material.UNKNOWN : shaderPolicy(shader.get());
                } catch (RuntimeException exception) {
                    return Material.UNKNOWN; // A failing shader lookup counts as unsupported.
                }
            }
            return Material.UNKNOWN;
        }

        /**
         * Compares by reference against the shader instances GameRenderer currently returns, so it
         * reads them on every call.
         */
        private static Material shaderPolicy(ShaderInstance shader) {
            if (shader == null) return Material.UNKNOWN;
            if (shader == GameRenderer.m_172661_()
                    || shader == GameRenderer.m_172640_()
                    || shader == GameRenderer.m_172649_()
                    || shader == GameRenderer.m_172652_()
                    || shader == GameRenderer.m_172655_()) return Material.SURFACE;
            if (shader == GameRenderer.m_172664_()
                    || shader == GameRenderer.m_172667_()
                    || shader == GameRenderer.m_172682_()
                    || shader == GameRenderer.m_172679_()) return Material.SURFACE;
            if (shader == GameRenderer.m_172646_()
                    || shader == GameRenderer.m_172676_()
                    || shader == GameRenderer.m_172673_()) {
                return Material.OPAQUE_VERTEX_SURFACE;
            }
            if (shader == GameRenderer.m_172643_()) return Material.OPAQUE_VERTEX_SURFACE;
            if (shader == GameRenderer.m_172685_()
                    || shader == GameRenderer.m_172700_()
                    || shader == GameRenderer.m_172749_()
                    || shader == GameRenderer.m_172750_()
                    || shader == GameRenderer.m_269563_()
                    || shader == GameRenderer.m_234223_()
                    || shader == GameRenderer.m_172694_()
                    || shader == GameRenderer.m_172688_()
                    || shader == GameRenderer.m_172703_()) return Material.IGNORED;
            // A shader outside every list is UNKNOWN, which add reports as an unsupported
            // direction.
            return Material.UNKNOWN;
        }
    }
}
