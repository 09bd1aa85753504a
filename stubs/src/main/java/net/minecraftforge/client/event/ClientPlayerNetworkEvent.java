// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * LoggingOut carries nothing here, while Forge's event also exposes the player, game mode and
 * connection.
 */
public class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves a server or world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
