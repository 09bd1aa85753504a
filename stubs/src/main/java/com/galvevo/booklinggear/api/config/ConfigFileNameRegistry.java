// Stand-in for booklinggear (stubs/): written from the mod's calls, not booklinggear's code.
package com.galvevo.booklinggear.api.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Translation keys that name a mod's config files (by path relative to the config folder). */
public final class ConfigFileNameRegistry {
    private static final Map<String, Map<String, String>> KEYS = new ConcurrentHashMap<>();

    private ConfigFileNameRegistry() {
    }

    public static void registerTranslatable(String modId, String relativePath, String langKey) {
        KEYS.computeIfAbsent(modId, id -> new ConcurrentHashMap<>()).put(relativePath, langKey);
    }

    /** The registered key, or null. */
    public static String translationKey(String modId, String relativePath) {
        Map<String, String> keys = KEYS.get(modId);
        return keys == null ? null : keys.get(relativePath);
    }
}
