// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The loaded shader pack and pipeline. The pack is a folder under the game folder's shaderpacks/,
 * named by config/oculus.properties (shaderPack, enableShaders), as Oculus's players choose one.
 */
public class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    private static ShaderPack currentPack;
    private static String currentPackName = "(off)";
    /**
     * This is fixed and never updated, whereas Iris reports the dimension of the level being
     * rendered.
     */
    private static String currentDimension = "minecraft:overworld";

    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.ofNullable(currentPack);
    }

    public static String getCurrentPackName() {
        return currentPackName;
    }

    public static String getCurrentDimension() {
        return currentDimension;
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    /** Loads the pack the settings name, or none when shaders are off or no pack is named. */
    public static void loadShaderpack() {
        Properties settings = settings();
        String name = settings.getProperty("shaderPack", "");
        currentPack = null;
        currentPackName = "(off)";
        if (name.isEmpty() || !Boolean.parseBoolean(settings.getProperty("enableShaders", "true"))) return;
        Path folder = FMLPaths.GAMEDIR.get().resolve("shaderpacks").resolve(name);
        // Iris also loads zipped packs, and when a pack can't be read it logs the error and runs
        // without one; this stub reads folders only and throws instead.
        if (!Files.isDirectory(folder.resolve("shaders"))) throw new IllegalArgumentException("No shader pack at " + folder);
        currentPack = new ShaderPack(folder);
        currentPackName = name;
    }

    /** The pack menu's apply: the pipeline is dropped, the pack loaded again, and the level's sections built again. */
    public static void reload() {
        PIPELINE_MANAGER.destroyPipeline();
        loadShaderpack();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) minecraft.f_91060_.allChanged();
    }

    /** What the pack menu does: stores the choice (a pack's folder name, or null for off) and reloads. */
    public static void setShaderPack(String name) {
        Properties settings = settings();
        if (name == null) {
            settings.setProperty("enableShaders", "false");
        } else {
            settings.setProperty("shaderPack", name);
            settings.setProperty("enableShaders", "true");
        }
        try (Writer writer = Files.newBufferedWriter(settingsFile())) {
            settings.store(writer, "Oculus settings");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        reload();
    }

    private static Path settingsFile() {
        return FMLPaths.CONFIGDIR.get().resolve("oculus.properties");
    }

    private static Properties settings() {
        Properties settings = new Properties();
        if (Files.isRegularFile(settingsFile())) {
            try (Reader reader = Files.newBufferedReader(settingsFile())) {
                settings.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return settings;
    }
}
