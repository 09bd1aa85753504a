// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19606_ = new MobEffect();
    public static final MobEffect f_19610_ = new MobEffect();

    private MobEffects() {}
}
