// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.core;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** Number of entries. */
    int m_13562_();

    /** Entry by numeric id, null outside 0..size-1. */
    @Nullable
    T m_7942_(int id);

    /** Numeric id of the entry, -1 when absent. */
    int m_7447_(T value);

    @Nullable
    T get(ResourceLocation id);

    @Nullable
    ResourceLocation getKey(T value);
}
