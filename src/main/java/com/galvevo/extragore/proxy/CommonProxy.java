/*
 * Runs shared setup once: the first initialize call sets up the mod network, and any later call
 * returns without doing anything.
 */
package com.galvevo.extragore.proxy;

import com.galvevo.extragore.pack.ExtraGoreNetwork;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraftforge.eventbus.api.IEventBus;

public class CommonProxy
{
    private boolean initialized;

    public synchronized void initialize(@Nonnull IEventBus modEventBus)
    {
        // This check runs before the guard, so a null bus throws even on repeat calls.
        Objects.requireNonNull(modEventBus, "modEventBus");
        if (initialized)
        {
            return;
        }
        initialized = true;
        ExtraGoreNetwork.init();
    }
}
