// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

/** A mod file's contents, rooted at a folder or at the root of a jar's file system. */
public class ModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    /** The path of a resource in this file, whether or not it exists; "a/b", "c" gives a/b/c. */
    public Path findResource(String... path) {
        Path result = root;
        for (String part : path) result = result.resolve(part);
        return result;
    }
}
