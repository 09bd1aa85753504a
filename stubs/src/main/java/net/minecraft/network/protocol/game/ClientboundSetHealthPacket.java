// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.network.protocol.game;

/** The local player's health as the server sets it. */
public record ClientboundSetHealthPacket(float health) {
}
