/*
 * Dedicated-server proxy that runs the common pre-initialisation, then logs that the mod does
 * nothing there.
 */
package com.galvevo.extragore;

import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

public class ServerProxy extends CommonProxy {
	@Override
	public void preInit(FMLPreInitializationEvent event) {
		super.preInit(event);
		ExtraGore.LOGGER.warn("Extra Gore was loaded on a dedicated server. This mod is client side only, so it has disabled itself and will do nothing on the server.");
	}
}
