// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.resources.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.state.BlockState;

/** Picks one of its models at random, in proportion to the weights. */
public class WeightedBakedModel implements BakedModel {
    private final int totalWeight;
    private final List<WeightedEntry.Wrapper<BakedModel>> list;
    private final BakedModel wrapped;

    public WeightedBakedModel(List<WeightedEntry.Wrapper<BakedModel>> list) {
        this.list = list;
        this.totalWeight = list.stream().mapToInt(WeightedEntry::weight).sum();
        this.wrapped = list.get(0).m_146310_();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        if (totalWeight <= 0) return List.of();
        // Uses floorMod on the long; the game takes Math.abs of it cast to int, so a seed may pick
        // another model.
        long pick = Math.floorMod(random.m_188505_(), (long) totalWeight);
        for (WeightedEntry.Wrapper<BakedModel> entry : list) {
            pick -= entry.weight();
            if (pick < 0) return entry.m_146310_().getQuads(state, side, random);
        }
        return List.of();
    }

    @Override
    public boolean useAmbientOcclusion() {
        return wrapped.useAmbientOcclusion();
    }
}
