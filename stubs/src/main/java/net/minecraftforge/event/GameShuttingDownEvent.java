// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted once as the game closes. */
public class GameShuttingDownEvent extends Event {
}
