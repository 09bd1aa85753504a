// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.world.entity.Entity;

/**
 * Applies the server's packets to the client's level and player, on the client thread. Packets
 * for an entity the level does not hold are dropped.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The stand-in keeps no hurt animation, so nothing is applied. */
    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
    }

    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        // Nothing moves this call onto the client thread; the game's handlers make sure they run
        // on it before acting.
        Entity entity = minecraft.f_91073_.m_6815_(packet.f_133143_());
        if (entity != null) entity.getEntityData().assignValues(packet.f_133144_());
    }

    public void handleSetHealth(ClientboundSetHealthPacket packet) {
        // Only health is set; the game also applies the packet's food level and saturation.
        minecraft.f_91074_.setHealth(packet.health());
    }

    /** The server's block change, applied with the flags of a server-verified update. */
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        minecraft.f_91073_.setBlock(packet.pos(), packet.state(), 19);
    }

    public void handleBlockEvent(ClientboundBlockEventPacket packet) {
        minecraft.f_91073_.blockEvent(packet.pos(), packet.block(), packet.id(), packet.param());
    }

    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        Entity entity = packet.m_132094_(minecraft.f_91073_);
        if (entity != null) entity.handleEntityEvent(packet.m_132102_());
    }
}
