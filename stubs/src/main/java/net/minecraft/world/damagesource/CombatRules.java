// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

public final class CombatRules {
    private CombatRules() {}

    /**
     * Armor reduction: each effective armor point removes 4% (up to 20 points); toughness keeps
     * more of the armor effective against big hits, and at least a fifth of the armor always counts.
     */
    public static float m_19272_(float damage, float armor, float toughness) {
        float keep = 2.0F + toughness / 4.0F;
        float effective = armor - damage / keep;
        effective = effective < armor * 0.2F ? armor * 0.2F : Math.min(effective, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }

    /** Protection reduction: 4% per point, capped at 20 points. */
    public static float m_19269_(float damage, float protection) {
        return damage * (1.0F - Math.max(0.0F, Math.min(protection, 20.0F)) / 25.0F);
    }
}
