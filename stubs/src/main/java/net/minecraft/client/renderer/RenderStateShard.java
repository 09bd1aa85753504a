// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.function.Supplier;

/** One piece of GL state a render type switches on before drawing and off after. */
public class RenderStateShard {
    /**
     * This is both action of every plain shard below, so unlike Minecraft's shards, which switch
     * blending, depth testing, culling, textures and the like, they change no GL state.
     */
    private static final Runnable NOTHING = () -> {};

    // Shards that RenderTypes combine; the mod tells them apart by identity only.
    protected static final RenderStateShard f_110113_ = shard("f_110113_");
    protected static final RenderStateShard f_110114_ = shard("f_110114_");
    protected static final RenderStateShard f_110117_ = shard("f_110117_");
    protected static final RenderStateShard f_110123_ = shard("f_110123_");
    protected static final RenderStateShard f_110125_ = shard("f_110125_");
    protected static final RenderStateShard f_110129_ = shard("f_110129_");
    protected static final RenderStateShard f_110134_ = shard("f_110134_");
    protected static final RenderStateShard f_110139_ = shard("f_110139_");
    protected static final RenderStateShard f_110148_ = shard("f_110148_");
    protected static final RenderStateShard f_285585_ = shard("f_285585_");

    // Shader shards, each selecting the GameRenderer shader the mod pairs it with.
    protected static final ShaderStateShard f_173112_ = new ShaderStateShard(GameRenderer::m_172661_);
    protected static final ShaderStateShard f_173105_ = new ShaderStateShard(GameRenderer::m_172640_);
    protected static final ShaderStateShard f_173108_ = new ShaderStateShard(GameRenderer::m_172649_);
    protected static final ShaderStateShard f_173109_ = new ShaderStateShard(GameRenderer::m_172652_);
    protected static final ShaderStateShard f_173110_ = new ShaderStateShard(GameRenderer::m_172655_);
    protected static final ShaderStateShard f_173113_ = new ShaderStateShard(GameRenderer::m_172664_);
    protected static final ShaderStateShard f_173114_ = new ShaderStateShard(GameRenderer::m_172667_);
    protected static final ShaderStateShard f_173067_ = new ShaderStateShard(GameRenderer::m_172682_);
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard(GameRenderer::m_172679_);
    protected static final ShaderStateShard f_173107_ = new ShaderStateShard(GameRenderer::m_172646_);
    protected static final ShaderStateShard f_173065_ = new ShaderStateShard(GameRenderer::m_172676_);
    protected static final ShaderStateShard f_173064_ = new ShaderStateShard(GameRenderer::m_172673_);
    protected static final ShaderStateShard f_173106_ = new ShaderStateShard(GameRenderer::m_172643_);
    protected static final ShaderStateShard f_173068_ = new ShaderStateShard(GameRenderer::m_172685_);
    protected static final ShaderStateShard f_173073_ = new ShaderStateShard(GameRenderer::m_172700_);
    protected static final ShaderStateShard f_173086_ = new ShaderStateShard(GameRenderer::m_172749_);
    protected static final ShaderStateShard f_173087_ = new ShaderStateShard(GameRenderer::m_172750_);
    protected static final ShaderStateShard f_268568_ = new ShaderStateShard(GameRenderer::m_269563_);
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard(GameRenderer::m_234223_);
    protected static final ShaderStateShard f_173071_ = new ShaderStateShard(GameRenderer::m_172694_);
    protected static final ShaderStateShard f_173069_ = new ShaderStateShard(GameRenderer::m_172688_);
    protected static final ShaderStateShard f_173074_ = new ShaderStateShard(GameRenderer::m_172703_);

    private final Runnable setupState;
    private final Runnable clearState;

    /** The name is the game's; the stand-in tells shards apart by identity. */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        // The name is not kept, so toString gives Object's default rather than the name as in
        // Minecraft.
        this.setupState = setupState;
        this.clearState = clearState;
    }

    private static RenderStateShard shard(String name) {
        return new RenderStateShard(name, NOTHING, NOTHING);
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), NOTHING);
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> RenderSystem.setShader(() -> null), NOTHING);
            this.shader = Optional.empty();
        }
    }
}
