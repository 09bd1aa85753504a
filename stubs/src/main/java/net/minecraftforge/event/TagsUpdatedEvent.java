// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted after tags were bound; the stand-in posts none. */
public class TagsUpdatedEvent extends Event {
    private final UpdateCause updateCause;

    public TagsUpdatedEvent(UpdateCause updateCause) {
        this.updateCause = updateCause;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }

    public enum UpdateCause {
        /**
         * Only this cause exists here, while Forge also has SERVER_DATA_LOAD.
         */
        CLIENT_PACKET_RECEIVED
    }
}
