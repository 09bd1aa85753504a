// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

public final class CombatRules {
    private CombatRules() {}

    /**
     * The stand-in's own armour rule: each armour point takes 4% off, at most 80%, and each point
     * of toughness counts as half an armour point.
     */
    public static float m_19272_(float damage, float armor, float toughness) {
        // Unlike Minecraft, the reduction here does not shrink as the damage grows.
        return damage * (1.0F - Math.max(0.0F, Math.min(armor + toughness * 0.5F, 20.0F)) / 25.0F);
    }

    /** Protection reduction: 4% per point, capped at 20 points. */
    public static float m_19269_(float damage, float protection) {
        return damage * (1.0F - Math.max(0.0F, Math.min(protection, 20.0F)) / 25.0F);
    }
}
