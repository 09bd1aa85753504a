// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Draw calls of the GUI; text and image drawing come with the renderer. */
public class GuiGraphics {
    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }
}
