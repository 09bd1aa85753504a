// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.client.model.lighting;

import net.minecraft.client.renderer.block.ModelBlockRenderer;

/** The model renderer Forge installs; it lights like vanilla unless the experimental pipeline is on. */
public class ForgeModelBlockRenderer extends ModelBlockRenderer {
}
