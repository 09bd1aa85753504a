// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Keeps every registered config. {@link #loadConfigs} opens the TOML files (writing defaults and
 * correcting bad values) and posts ModConfigEvent.Loading; {@link #reloadChanged} loads again the
 * files whose time or size changed since and posts ModConfigEvent.Reloading.
 */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    static {
        // Tables read back from a file keep their key order as well.
        System.setProperty("nightconfig.preserveInsertionOrder", "true");
    }

    private final Map<ModConfig.Type, List<ModConfig>> configs = new EnumMap<>(ModConfig.Type.class);
    private final Map<ModConfig, FileTime> loadedTimes = new HashMap<>();
    private final Map<ModConfig, Long> loadedSizes = new HashMap<>();

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) configs.put(type, new CopyOnWriteArrayList<>());
    }

    public void trackConfig(ModConfig config) {
        configs.get(config.getType()).add(config);
    }

    /** Loads every config of this type from configDir, creating missing folders and files. */
    public synchronized void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs.get(type)) {
            Path file = configDir.resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException("Could not create the folder of config " + file, e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                    .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
            read(config, data);
            config.setConfigData(data, file);
            config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    /** Loads again each loaded config whose file changed. */
    public synchronized void reloadChanged() {
        // Forge watches config files and reloads them by itself when they change; this stub
        // reloads only when reloadChanged is called, and it notices a change only by the file's
        // modification time or size.
        for (List<ModConfig> ofType : configs.values()) {
            for (ModConfig config : ofType) {
                if (config.getConfigData() == null || !changed(config)) continue;
                read(config, (CommentedFileConfig) config.getConfigData());
                config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
            }
        }
    }

    private void read(ModConfig config, CommentedFileConfig data) {
        data.load();
        if (config.getSpec().correct(data) > 0) data.save();
        try {
            loadedTimes.put(config, Files.getLastModifiedTime(data.getNioPath()));
            loadedSizes.put(config, Files.size(data.getNioPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean changed(ModConfig config) {
        Path file = config.getFullPath();
        try {
            return !Files.exists(file) || !Files.getLastModifiedTime(file).equals(loadedTimes.get(config))
                    || Files.size(file) != loadedSizes.get(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
