// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Optional;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** A buffer source with the one shared builder. */
    static BufferSource immediate(BufferBuilder builder) {
        return new BufferSource(builder, Map.of());
    }

    /**
     * One shared builder, holding one render type's batch at a time (the stand-in's callers give no
     * fixed buffers). Ending a batch closes the builder; drawing the batch is the renderer's work
     * and not done here.
     */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected Optional<RenderType> lastState = Optional.empty();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            // fixedBuffers is ignored, whereas Minecraft keeps one builder per listed type.
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return getBuffer(type);
        }

        /** getBuffer, the name mixins target */
        public VertexConsumer getBuffer(RenderType type) {
            // Switching away from the builder's type ends that batch.
            if (lastState.isPresent() && !lastState.get().equals(type)) m_109912_(lastState.get());
            if (lastState.isEmpty()) builder.m_166779_(type.m_173186_(), type.format());
            lastState = Optional.of(type);
            return builder;
        }

        /** endLastBatch */
        public void m_173043_() {
            lastState.ifPresent(this::m_109912_);
        }

        /** endBatch: every open batch */
        public void m_109911_() {
            m_173043_();
        }

        /** endBatch(RenderType): the shared builder's batch ends whichever type is given */
        public void m_109912_(RenderType type) {
            // The vertices are discarded rather than drawn with the type's state as in Minecraft,
            // and the open batch ends even when another type is named.
            if (lastState.isPresent()) builder.discard();
            lastState = Optional.empty();
        }
    }
}
