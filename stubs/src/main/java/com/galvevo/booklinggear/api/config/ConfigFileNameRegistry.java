// Stand-in for booklinggear (stubs/): written from the mod's calls, not booklinggear's code.
package com.galvevo.booklinggear.api.config;

/**
 * Translation keys that name a mod's config files (by path relative to the config folder), for
 * booklinggear's config screens, which the stand-in does not have.
 */
public final class ConfigFileNameRegistry {
    private ConfigFileNameRegistry() {
    }

    public static void registerTranslatable(String modId, String relativePath, String langKey) {
    }
}
