// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** An item. The stand-in's entities hold only the empty stack: no attribute modifiers, no enchantments. */
public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack();

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }
}
