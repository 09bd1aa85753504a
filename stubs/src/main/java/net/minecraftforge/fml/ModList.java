// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The mods that were loaded; the stand-in loader sets it with {@link #set(List)}. */
public class ModList {
    private static ModList instance = new ModList(List.of());

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<ModContainer> containers) {
        for (ModContainer container : containers) mods.put(container.getModId(), container);
    }

    public static ModList get() {
        return instance;
    }

    public static ModList set(List<ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }
}
