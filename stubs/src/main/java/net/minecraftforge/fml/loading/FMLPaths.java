// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Folders under the game directory, which the stand-in client sets with {@link #setGameDir(Path)}. */
public enum FMLPaths {
    /**
     * Only these two folders exist here; Forge's FMLPaths also has others, MODSDIR among them.
     */
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get() {
        if (gameDir == null) throw new IllegalStateException("The game directory has not been set");
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
