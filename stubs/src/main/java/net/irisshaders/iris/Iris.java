// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris;

import java.util.Optional;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;

/** The loaded shader pack and pipeline; the stand-in starts with none. */
public class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    private static ShaderPack currentPack;
    private static String currentPackName = "(off)";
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
}
