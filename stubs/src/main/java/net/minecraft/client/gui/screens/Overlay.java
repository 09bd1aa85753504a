// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

/** Drawn over everything, such as the resource loading overlay. */
public abstract class Overlay {
}
