// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Ticks the eyes have been under water. */
    protected int waterVisionTime;

    public LocalPlayer(EntityType<? extends Player> type, ClientLevel level) {
        super(type, level);
    }

    /** Underwater clarity, rising linearly from 0 to 1 over 600 ticks under water. */
    public float m_108639_() {
        // This rises linearly and is not zero out of water, unlike the game's curve.
        return Math.min(1.0F, waterVisionTime / 600.0F);
    }
}
