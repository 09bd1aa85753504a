/*
 * Sets up the mod when Forge constructs it: on a server only the server proxy registers on the mod
 * event bus, while on the client the common proxy registers, the client proxy initializes, and
 * reload listeners for the blood textures and shader assets are added to the same bus.
 */
package com.galvevo.extragore;

import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.galvevo.extragore.particle.render.texture.BloodTextures;
import com.galvevo.extragore.proxy.ClientProxy;
import com.galvevo.extragore.proxy.CommonProxy;
import com.galvevo.extragore.proxy.ServerProxy;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * The mod's entry point. The common part runs on both sides; the client part, the atlas and
 * shader-asset reload listeners and everything that draws blood run on the client only.
 */
@Mod("extragore")
public final class ExtraGore {
    public static final Logger LOGGER = LogUtils.getLogger();

    public ExtraGore() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // The early return keeps every call below, all of them client work, from running on a
        // server.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            new ServerProxy().initialize(modBus);
            return;
        }
        new CommonProxy().initialize(modBus);
        ClientProxy.initialize();
        modBus.addListener(BloodTextures::registerReloadListener);
        modBus.addListener(ShaderAssets::registerReloadListener);
    }
}
