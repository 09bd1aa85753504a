// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /**
     * No bounds here; the game's ranged attributes clamp their values (max health to 1–1024).
     */
    public static final Attribute MAX_HEALTH = new Attribute("attribute.name.generic.max_health", 20.0D);
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0D);
    public static final Attribute ATTACK_SPEED = new Attribute("attribute.name.generic.attack_speed", 4.0D);
    public static final Attribute ARMOR = new Attribute("attribute.name.generic.armor", 0.0D);
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0D);

    private Attributes() {}
}
