/*
 * Sets up the client side of the mod. `initialize` registers the config listeners and the client
 * config, attaches the stored profile data to the blood entity config, and registers display names
 * for the config files. The three listeners all call
 * `ModConfigurationClient.configurationChanged`: the load and reload listeners only for the client
 * spec, the edit listener for every config change event.
 */
package com.galvevo.extragore.proxy;

import com.galvevo.booklinggear.api.config.ConfigFileNameRegistry;
import com.galvevo.booklinggear.data.NbtDataStorage;
import com.galvevo.booklinggear.event.ConfigChangedEvent;
import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.json.BloodProfileSelection;
import com.galvevo.extragore.particle.BloodParticleHandler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Client-only part of mod initialisation.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientProxy {

    private ClientProxy() {
    }

    public static void initialize() {
        // Loading and reloading events are fired on the mod event bus, so these two listeners are
        // registered there.
        IEventBus events = FMLJavaModLoadingContext.get().getModEventBus();
        events.addListener(ClientProxy::configurationLoaded);
        events.addListener(ClientProxy::configurationReloaded);
        // Registered on the global Forge bus and not filtered by spec, so an edit to any config
        // triggers a refresh.
        MinecraftForge.EVENT_BUS.addListener(ClientProxy::configurationEdited);
        ModConfigurationClient.registerConfig(ModLoadingContext.get());

        // Stored profile data backing the blood entity profile selection.
        NbtDataStorage.RegisteredData profileData = NbtDataStorage.register("extragore", "profiles");
        // The selection is built from the registered storage before the reload listener is added,
        // so particle handling is notified only of later profile reloads.
        BloodEntityConfig.init(BloodProfileSelection.fromRegisteredData(profileData));
        BloodEntityConfig.registerReloadListener(BloodParticleHandler::profileReloaded);

        // Show translated names for the config files instead of their raw relative paths.
        ConfigFileNameRegistry.registerTranslatable("extragore",
            "extragore/general_blood_config.toml", "config.extragore.files.general");
        ConfigFileNameRegistry.registerTranslatable("extragore",
            "extragore/blood_entity_config.json", "config.extragore.files.profiles");
    }

    /**
     * The spec identity check keeps config events from other specs from triggering a refresh.
     */
    private static void configurationLoaded(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == ModConfigurationClient.SPEC) {
            ModConfigurationClient.configurationChanged();
        }
    }

    private static void configurationReloaded(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == ModConfigurationClient.SPEC) {
            ModConfigurationClient.configurationChanged();
        }
    }

    private static void configurationEdited(ConfigChangedEvent event) {
        ModConfigurationClient.configurationChanged();
    }
}
