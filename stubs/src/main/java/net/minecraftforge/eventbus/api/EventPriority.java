// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.eventbus.api;

/** Listeners run in declaration order: HIGH before NORMAL. */
public enum EventPriority {
    HIGH,
    /**
     * Forge also has HIGHEST, LOW and LOWEST.
     */
    NORMAL
}
