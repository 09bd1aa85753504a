/*
 * Forwards four client packet handlers to BloodClientDamage, each at the point where the game
 * state is what blood needs: after damage events, entity data and health updates, and just before
 * an entity reacts to an event.
 */
package com.galvevo.extragore.mixin.damage;

import com.galvevo.extragore.event.BloodClientDamage;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the client's damage, entity data, health and entity event packets to BloodClientDamage. */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketDamageMixin {
    /**
     * At TAIL the vanilla handling of the damage event has finished.
     */
    @Inject(method = "handleDamageEvent", at = @At("TAIL"))
    private void bloodDamage(ClientboundDamageEventPacket packet, CallbackInfo callback) {
        BloodClientDamage.damage(packet);
    }

    /** At TAIL the packet's values are assigned, so metadata reads the new health. */
    @Inject(method = "handleSetEntityData", at = @At("TAIL"))
    private void bloodMetadata(ClientboundSetEntityDataPacket packet, CallbackInfo callback) {
        BloodClientDamage.metadata(packet);
    }

    @Inject(method = "handleSetHealth", at = @At("TAIL"))
    private void bloodPlayerHealth(ClientboundSetHealthPacket packet, CallbackInfo callback) {
        // The packet isn't passed on; BloodClientDamage is only told that the local player's
        // health was updated.
        BloodClientDamage.playerHealth();
    }

    /** Before the entity handles the event, so a death still reads the health it had. */
    @Inject(method = "handleEntityEvent", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;handleEntityEvent(B)V"))
    private void bloodEntityEvent(ClientboundEntityEventPacket packet, CallbackInfo callback) {
        // Only events that reach the entity's own handleEntityEvent call are forwarded.
        BloodClientDamage.entityEvent(packet);
    }
}
