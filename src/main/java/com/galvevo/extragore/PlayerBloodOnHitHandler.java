/*
 * Client-only singleton that limits blood-on-hit handling to player targets; the static
 * handleSyncedDamage forwards each received PacketBloodDamage to the shared instance's inherited
 * handleSyncedDamage0.
 */
package com.galvevo.extragore;

import com.galvevo.extragore.pack.PacketBloodDamage;

import javax.annotation.Nonnull;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class PlayerBloodOnHitHandler extends AbstractBloodOnHitHandler {
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final PlayerBloodOnHitHandler INSTANCE = new PlayerBloodOnHitHandler();

    private PlayerBloodOnHitHandler() {
    }

    public static PlayerBloodOnHitHandler getInstance() {
        return INSTANCE;
    }

    public static void handleSyncedDamage(@Nonnull PacketBloodDamage message) {
        INSTANCE.handleSyncedDamage0(message);
    }

    @Override
    protected boolean handlesTargetType(@Nonnull EntityLivingBase target) {
        return target instanceof EntityPlayer;
    }
}
