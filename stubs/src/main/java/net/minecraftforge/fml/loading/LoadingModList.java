// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/** The mod files found before loading; null until the stand-in loader sets it with {@link #set(List)}. */
public class LoadingModList {
    private static LoadingModList instance;

    private final List<ModFileInfo> modFiles;

    private LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    public static LoadingModList get() {
        return instance;
    }

    public static LoadingModList set(List<ModFileInfo> modFiles) {
        instance = new LoadingModList(modFiles);
        return instance;
    }

    /** The file that holds the mod with this id, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : modFiles) {
            if (file.getModIds().contains(modId)) return file;
        }
        return null;
    }
}
