// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

/** The stand-in's items carry no enchantments, so every bonus sums to zero. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static float m_44833_(ItemStack stack, MobType type) {
        return 0.0F;
    }

    public static int m_44856_(Iterable<ItemStack> armor, DamageSource source) {
        return 0;
    }
}
