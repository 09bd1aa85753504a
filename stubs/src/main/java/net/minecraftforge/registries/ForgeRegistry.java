// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A Forge view of a vanilla registry: same entries, plus one holder per value. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final MappedRegistry<V> registry;
    private final Map<V, Holder.Reference<V>> holders = Collections.synchronizedMap(new IdentityHashMap<>());

    public ForgeRegistry(MappedRegistry<V> registry) {
        this.registry = registry;
    }

    /**
     * Registration is accepted at any time here, whereas Forge's registry refuses new entries once
     * it is locked after the registry phase.
     */
    @Override
    public void register(ResourceLocation key, V value) {
        registry.register(key, value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.get(key) != null;
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.get(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.getKey(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        Set<ResourceLocation> keys = new LinkedHashSet<>();
        for (V value : registry) keys.add(registry.getKey(value));
        return Collections.unmodifiableSet(keys);
    }

    @Override
    public Holder.Reference<V> getDelegateOrThrow(V value) {
        ResourceLocation key = registry.getKey(value);
        if (key == null) throw new IllegalArgumentException("Not registered: " + value);
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(ResourceKey.create(registry.key(), key), v));
    }
}
