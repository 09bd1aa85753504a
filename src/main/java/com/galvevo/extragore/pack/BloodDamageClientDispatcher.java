/*
 * Client-only entry point that passes a received blood-damage packet to
 * BloodOnHitHandler.handleSyncedDamage, with no logic of its own.
 */
package com.galvevo.extragore.pack;

import com.galvevo.extragore.event.BloodOnHitHandler;

import javax.annotation.Nonnull;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BloodDamageClientDispatcher {

    private BloodDamageClientDispatcher() {}

    public static void handle(@Nonnull PacketBloodDamage message) {
        BloodOnHitHandler.handleSyncedDamage(message);
    }
}
