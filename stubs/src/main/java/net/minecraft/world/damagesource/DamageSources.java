// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;

/** Builds damage sources from a level's damage type holders. */
public class DamageSources {
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> types;

    public DamageSources(Map<ResourceKey<DamageType>, Holder<DamageType>> types) {
        this.types = Map.copyOf(types);
    }

    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        Holder<DamageType> holder = types.get(key);
        if (holder == null) throw new IllegalStateException("Missing damage type " + key);
        return holder;
    }

    public DamageSource m_269075_(Player player) {
        return new DamageSource(type(DamageTypes.f_268464_), player, player);
    }
}
