// Stand-in for booklinggear (stubs/): written from the mod's calls, not booklinggear's code.
package com.galvevo.booklinggear.api.extragore;

import java.util.List;
import java.util.ServiceLoader;

import net.minecraft.resources.ResourceLocation;

public final class ExtraGoreIntegration {
    private static List<Provider> providers;

    private ExtraGoreIntegration() {
    }

    /** The providers mods name in META-INF/services, loaded on first use. */
    public static synchronized List<Provider> providers() {
        if (providers == null) {
            providers = ServiceLoader.load(Provider.class, Provider.class.getClassLoader()).stream()
                    .map(ServiceLoader.Provider::get).toList();
        }
        return providers;
    }

    /** What Extra Gore offers booklinggear. */
    public interface Provider {
        /** Preview textures of a texture group. */
        List<Texture> textures(String group);

        void reload();

        /** Bit set of features turned off. */
        int disabledFeatures();
    }

    /** A region of a texture atlas and its size in pixels. */
    public record Texture(ResourceLocation atlas, float minU, float minV, float maxU, float maxV, int width, int height) {
    }
}
