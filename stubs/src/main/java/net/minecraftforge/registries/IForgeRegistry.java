// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);

    /** The value, or null. */
    V getValue(ResourceLocation key);

    /** The key, or null when the value is not registered. */
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    /** The one holder of a registered value; throws for a value that is not registered. */
    Holder.Reference<V> getDelegateOrThrow(V value);
}
