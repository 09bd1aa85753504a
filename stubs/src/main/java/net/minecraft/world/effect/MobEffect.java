// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.effect;

import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** An effect kind. The stand-in's effects carry no attribute modifiers. */
public class MobEffect {
    public Map<Attribute, AttributeModifier> m_19485_() { return Map.of(); }

    /** The template amount scaled by the effect level (amplifier + 1). */
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }
}
