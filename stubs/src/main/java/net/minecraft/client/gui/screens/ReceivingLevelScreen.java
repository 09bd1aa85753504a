// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Shown while the client joins a level; it closes itself once the player is in the level and the
 * player's chunk is there. Mixins hook onClose by that name.
 */
public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.empty());
    }

    /** tick */
    @Override
    public void m_86600_() {
        // There is no thirty-second timeout here, unlike the game, so the screen stays open until
        // this check passes.
        LocalPlayer player = f_96541_.f_91074_;
        if (player != null && f_96541_.f_91073_ != null
                && f_96541_.f_91073_.m_46749_(new BlockPos.MutableBlockPos().m_122169_(player.m_20185_(),
                player.m_20186_(), player.m_20189_()))) {
            onClose();
        }
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Declared here for the mixins that hook it. */
    @Override
    public void onClose() {
        super.onClose();
    }
}
