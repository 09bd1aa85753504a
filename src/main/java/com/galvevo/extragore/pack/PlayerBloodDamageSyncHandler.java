/*
 * Player-only subclass of the damage-to-packet handler; it listens at lowest priority so it runs
 * after other subscribers and reads the damage amount they leave.
 */
package com.galvevo.extragore.pack;

import javax.annotation.Nonnull;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class PlayerBloodDamageSyncHandler extends AbstractBloodDamageSyncHandler {
    @Override
    protected boolean handlesTarget(@Nonnull EntityLivingBase target) {
        return target instanceof EntityPlayer;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDamage(LivingDamageEvent event) {
        onLivingDamage0(event);
    }
}
