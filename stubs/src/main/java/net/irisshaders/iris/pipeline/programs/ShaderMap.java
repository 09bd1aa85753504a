// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline.programs;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

/** A pipeline's programs by key. */
public class ShaderMap {
    private final Map<ShaderKey, ShaderInstance> shaders = new EnumMap<>(ShaderKey.class);

    /** The program, or null when the pack has none for this key. */
    public ShaderInstance getShader(ShaderKey key) {
        return shaders.get(key);
    }

    public void put(ShaderKey key, ShaderInstance shader) {
        shaders.put(key, shader);
    }
}
