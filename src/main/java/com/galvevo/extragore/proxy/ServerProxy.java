/*
 * Dedicated-server proxy that runs the shared setup once and then logs that the mod does nothing
 * on the server.
 */
package com.galvevo.extragore.proxy;

import com.galvevo.extragore.ExtraGore;

import javax.annotation.Nonnull;

import net.minecraftforge.eventbus.api.IEventBus;

public final class ServerProxy extends CommonProxy
{
    private boolean serverInitialized;

    @Override
    public synchronized void initialize(@Nonnull IEventBus modEventBus)
    {
        // A separate flag means repeat calls neither reach the parent nor log twice.
        if (serverInitialized)
        {
            return;
        }
        super.initialize(modEventBus);
        // The flag is set only after the parent call succeeds, so a call that threw on a null bus
        // can be retried.
        serverInitialized = true;
        ExtraGore.LOGGER.info("Extra Gore was loaded on a dedicated server. This mod is client side only, so it has disabled itself and will do nothing on the server.");
    }
}
