// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268490_ = tag("bypasses_armor");
    public static final TagKey<DamageType> f_268437_ = tag("bypasses_effects");
    public static final TagKey<DamageType> f_268630_ = tag("bypasses_resistance");
    public static final TagKey<DamageType> f_268413_ = tag("bypasses_enchantments");
    public static final TagKey<DamageType> f_273918_ = tag("bypasses_cooldown");
    public static final TagKey<DamageType> f_268415_ = tag("is_explosion");
    public static final TagKey<DamageType> f_268549_ = tag("is_fall");
    public static final TagKey<DamageType> f_268745_ = tag("is_fire");
    public static final TagKey<DamageType> f_268524_ = tag("is_projectile");

    private DamageTypeTags() {}

    private static TagKey<DamageType> tag(String id) {
        return TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation(id));
    }
}
