// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.tuple.Pair;

/** The quads of every part whose condition the state meets, each part drawn from the same seed. */
public class MultiPartBakedModel implements BakedModel {
    private final List<Pair<Predicate<BlockState>, BakedModel>> selectors;
    private final boolean hasAmbientOcclusion;

    public MultiPartBakedModel(List<Pair<Predicate<BlockState>, BakedModel>> selectors) {
        this.selectors = selectors;
        this.hasAmbientOcclusion = selectors.get(0).getRight().useAmbientOcclusion();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        if (state == null) return List.of();
        long seed = random.m_188505_();
        List<BakedQuad> quads = new ArrayList<>();
        for (Pair<Predicate<BlockState>, BakedModel> selector : selectors) {
            if (selector.getLeft().test(state))
                quads.addAll(selector.getRight().getQuads(state, side, RandomSource.m_216335_(seed)));
        }
        return quads;
    }

    @Override
    public boolean useAmbientOcclusion() {
        return hasAmbientOcclusion;
    }
}
