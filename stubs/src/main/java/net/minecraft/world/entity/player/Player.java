// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /** Ticks since the last swing. */
    protected int attackStrengthTicker;

    public Player(EntityType<? extends Player> type, Level level) {
        // Eyes stay at 85% of the height, and the player is never a spectator; Minecraft puts a
        // standing player's eyes at a fixed 1.62.
        super(type, level);
        attributes().put(Attributes.ATTACK_SPEED, new AttributeInstance(Attributes.ATTACK_SPEED, instance -> {}));
    }

    /** A tick of the player: the swing recharges. */
    public void tick() { attackStrengthTicker++; }

    /** A swing starts the recharge over. */
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** Swing recharge in [0, 1]: ticks since the last swing over the ticks one swing takes (20 / attack speed). */
    public float m_36403_(float partialTicks) {
        float delay = (float) (20.0D / m_21133_(Attributes.ATTACK_SPEED));
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTicks) / delay));
    }
}
