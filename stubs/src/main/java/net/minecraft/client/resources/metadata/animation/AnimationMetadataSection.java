// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.resources.metadata.animation;

/** Animation frames of a sprite; EMPTY means a still image. */
public class AnimationMetadataSection {
    /** EMPTY */
    public static final AnimationMetadataSection f_119012_ = new AnimationMetadataSection();
}
