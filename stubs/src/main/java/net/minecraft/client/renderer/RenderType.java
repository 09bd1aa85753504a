// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A vertex format and primitive mode with the state shards drawn around its batches. */
public abstract class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new CompositeRenderType("solid", DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS, 2097152, true, false, new CompositeState(ImmutableList.of()), false);
    private static final RenderType TRANSLUCENT = new CompositeRenderType("translucent", DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS, 2097152, true, true, new CompositeState(ImmutableList.of()), false);
    /** An opaque block entity model: its state holds the shards the mod reads on a surface blood rests on. */
    private static final RenderType ENTITY_SOLID = new CompositeRenderType("entity_solid", DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS, 256, true, false, new CompositeState(ImmutableList.of(f_173112_, f_110113_, f_110114_,
            f_110117_, f_110123_, f_110134_, f_110148_, f_285585_)), false);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    /** solid */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** translucent */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** entitySolid */
    public static RenderType entitySolid() {
        return ENTITY_SOLID;
    }

    /** format */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** isOutline */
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
        private final boolean isOutline;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state, boolean isOutline) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
            this.isOutline = isOutline;
        }

        @Override
        public boolean m_5492_() {
            return isOutline;
        }
    }
}
