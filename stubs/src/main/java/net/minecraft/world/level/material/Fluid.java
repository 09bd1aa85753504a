// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A still fluid; the stand-in has no flowing forms, so a fluid is only the same as itself. */
public class Fluid {
    @Nullable
    private final Supplier<Block> block;
    private final Set<TagKey<Fluid>> tags = new HashSet<>();

    /** @param block the block a state of this fluid stands in, or null for no fluid */
    public Fluid(@Nullable Supplier<Block> block) {
        this.block = block;
    }

    /** Whether the other fluid is this one. */
    public boolean m_6212_(Fluid other) {
        return this == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    /**
     * Tags are bound by hand here, while the game's fluids take theirs from tag data when tags
     * load.
     */
    public Fluid bindTag(TagKey<Fluid> tag) {
        tags.add(tag);
        return this;
    }

    BlockState legacyBlock() {
        return (block == null ? Blocks.f_50016_ : block.get()).m_49966_();
    }
}
