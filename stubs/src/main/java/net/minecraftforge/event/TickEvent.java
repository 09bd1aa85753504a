// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted twice per tick: phase START before the tick's work, END after it. */
public class TickEvent extends Event {
    public final Phase phase;

    /**
     * Only the phase is kept, while Forge's tick events also carry a type and a side.
     */
    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START,
        END
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
