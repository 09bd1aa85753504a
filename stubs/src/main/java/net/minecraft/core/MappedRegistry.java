// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Registry kept as maps: id <-> value <-> numeric id in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> byId = new ArrayList<>();
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> locations = new IdentityHashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public <V extends T> V register(ResourceLocation id, V value) {
        // Only the id is checked: a null or already registered value is accepted, where the game's
        // registry rejects both.
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate registry entry " + id);
        ids.put(value, byId.size());
        byId.add(value);
        byLocation.put(id, value);
        locations.put(value, id);
        return value;
    }

    /** Number of entries. */
    public int m_13562_() { return byId.size(); }

    /** Entry by numeric id, null outside 0..size-1. */
    @Nullable
    public T m_7942_(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    /** Numeric id of the entry, -1 when absent. */
    public int m_7447_(T value) { return ids.getOrDefault(value, -1); }

    @Nullable
    public T get(ResourceLocation id) { return byLocation.get(id); }

    @Nullable
    public ResourceLocation getKey(T value) { return locations.get(value); }

    @Override
    public Iterator<T> iterator() { return byId.iterator(); }
}
