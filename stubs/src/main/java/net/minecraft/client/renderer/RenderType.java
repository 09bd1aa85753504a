// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A vertex format and primitive mode with the state shards drawn around its batches. */
public abstract class RenderType extends RenderStateShard {
    /**
     * These two set up no state, unlike Minecraft's, which select a shader, the block atlas and
     * the lightmap, plus blending for translucent.
     */
    private static final RenderType SOLID = new CompositeRenderType("solid", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, new CompositeState(ImmutableList.of()));
    private static final RenderType TRANSLUCENT = new CompositeRenderType("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, new CompositeState(ImmutableList.of()));
    /** An opaque block entity model: its state holds the shards the mod reads on a surface blood rests on. */
    private static final RenderType ENTITY_SOLID = new CompositeRenderType("entity_solid", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, new CompositeState(ImmutableList.of(f_173112_, f_110113_, f_110114_,
            f_110117_, f_110123_, f_110134_, f_110148_, f_285585_)));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static RenderType solid() {
        return SOLID;
    }

    /** translucent */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** entitySolid */
    public static RenderType entitySolid() {
        // Minecraft's entitySolid takes a texture and uses the entity vertex format; this one has
        // neither.
        return ENTITY_SOLID;
    }

    public VertexFormat format() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** isOutline: the stand-in has no outline render types */
    public boolean m_5492_() {
        return false;
    }

    public static final class CompositeState {
        final ImmutableList<RenderStateShard> states;

        public CompositeState(ImmutableList<RenderStateShard> states) {
            this.states = states;
        }
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
            super(name, format, mode, () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }
    }
}
