// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client;

/** The client options the mod reads, starting at the game's defaults. */
public class Options {
    /**
     * Fixed at these defaults; the game reads them from options.txt.
     */
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);
    private final OptionInstance<Integer> mipmapLevels = new OptionInstance<>(4);

    /** graphicsMode */
    public OptionInstance<GraphicsStatus> m_232060_() {
        return graphicsMode;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    /** mipmapLevels */
    public OptionInstance<Integer> m_232119_() {
        return mipmapLevels;
    }
}
