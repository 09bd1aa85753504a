// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown while the client waits for the level; mixins hook onClose by that name. */
public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.m_237119_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        onClose();
    }

    public void onClose() {
        super.m_7379_();
    }
}
