// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** An item kept as the attribute modifiers it gives per equipment slot; it carries no enchantments. */
public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack();

    private final Map<EquipmentSlot, Multimap<Attribute, AttributeModifier>> modifiers = new EnumMap<>(EquipmentSlot.class);

    public ItemStack addModifier(EquipmentSlot slot, Attribute attribute, AttributeModifier modifier) {
        modifiers.computeIfAbsent(slot, s -> HashMultimap.create()).put(attribute, modifier);
        return this;
    }

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> slotModifiers = modifiers.get(slot);
        return slotModifiers == null ? ImmutableMultimap.of() : ImmutableMultimap.copyOf(slotModifiers);
    }
}
