// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate: a buffer source with the one shared builder */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder, Map.of());
    }

    /**
     * One builder per fixed render type, one shared builder for all others. Ending a batch closes
     * its builder; drawing the batch is the renderer's work and not done here.
     */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        protected Optional<RenderType> lastState = Optional.empty();
        protected final Set<BufferBuilder> startedBuffers = new HashSet<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return getBuffer(type);
        }

        /** getBuffer, the name mixins target */
        public VertexConsumer getBuffer(RenderType type) {
            // The shared builder holds one type at a time, so switching away from its type ends that batch.
            if (lastState.isPresent() && !lastState.get().equals(type) && !fixedBuffers.containsKey(lastState.get()))
                m_109912_(lastState.get());
            BufferBuilder target = fixedBuffers.getOrDefault(type, builder);
            if (startedBuffers.add(target)) target.m_166779_(type.m_173186_(), type.m_110508_());
            lastState = Optional.of(type);
            return target;
        }

        /** endLastBatch */
        public void m_173043_() {
            lastState.ifPresent(this::m_109912_);
            lastState = Optional.empty();
        }

        /** endBatch: every open batch */
        public void m_109911_() {
            m_173043_();
            for (RenderType type : fixedBuffers.keySet()) m_109912_(type);
        }

        /** endBatch(RenderType) */
        public void m_109912_(RenderType type) {
            BufferBuilder target = fixedBuffers.getOrDefault(type, builder);
            if (startedBuffers.remove(target)) target.discard();
            if (lastState.equals(Optional.of(type))) lastState = Optional.empty();
        }
    }
}
