// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

/** One config file of a mod; {@link ConfigTracker} loads it. */
public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedConfig configData;
    private Path fullPath;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    ModContainer getContainer() {
        return container;
    }

    /** Relative to the config folder. */
    public String getFileName() {
        return fileName;
    }

    /** The loaded data, or null before loading. */
    public CommentedConfig getConfigData() {
        return configData;
    }

    /** The file it was loaded from, or null before loading. */
    public Path getFullPath() {
        return fullPath;
    }

    void setConfigData(CommentedConfig configData, Path fullPath) {
        this.configData = configData;
        this.fullPath = fullPath;
        spec.setConfig(configData);
    }

    public enum Type {
        /**
         * CLIENT is the only type here; Forge's ModConfig.Type also has COMMON and SERVER.
         */
        CLIENT;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
