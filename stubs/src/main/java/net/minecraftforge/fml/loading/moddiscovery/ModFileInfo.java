// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

/** A mod file and the ids of the mods its mods.toml declares. */
public class ModFileInfo {
    private final ModFile file;
    private final List<String> modIds;

    public ModFileInfo(ModFile file, List<String> modIds) {
        this.file = file;
        this.modIds = List.copyOf(modIds);
    }

    public ModFile getFile() {
        return file;
    }

    public List<String> getModIds() {
        return modIds;
    }
}
