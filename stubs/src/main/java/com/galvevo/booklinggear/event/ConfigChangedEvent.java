// Stand-in for booklinggear (stubs/): written from the mod's calls, not booklinggear's code.
package com.galvevo.booklinggear.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted on MinecraftForge.EVENT_BUS after booklinggear's editor changed a config. */
public class ConfigChangedEvent extends Event {
}
