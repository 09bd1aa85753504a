// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.client.event;

import java.util.ArrayList;

import net.minecraftforge.eventbus.api.Event;

public class CustomizeGuiOverlayEvent extends Event {
    /** Posted while the debug screen (F3) is drawn; listeners add lines to its left side. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> left;

        /**
         * Only the left list is kept, while Forge's DebugText also holds the right list and the
         * drawing context.
         */
        public DebugText(ArrayList<String> left) {
            this.left = left;
        }

        public ArrayList<String> getLeft() {
            return left;
        }
    }
}
