/*
 * Resolves shader source text by relative path through a replaceable loader, which defaults to
 * classpath resources under /assets/extragore/shaders/. Each Sources instance pairs one loader
 * with its own cache. reload swaps in a fresh instance, so text read after a reload comes from the
 * new loader and nothing cached before it is reused.
 */
package com.galvevo.extragore.compatibility.shader.common.program;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Loads shader assets by validated path and caches one source string per asset.
 */
public final class ShaderAssets {
    /**
     * Only lowercase segments of letters, digits, _ and - joined by / and ending in .vsh, .fsh or
     * .glsl pass, so paths with .., a leading slash or uppercase letters are rejected.
     */
    private static final Pattern PATH =
            Pattern.compile("[a-z0-9_-]+(?:/[a-z0-9_-]+)*\\.(?:vsh|fsh|glsl)");

    /**
     * Volatile so that a replacement published by reload is seen by threads that read sources.
     */
    private static volatile Sources sources = new Sources(ShaderAssets::bundled);

    private ShaderAssets() {
    }

    public static String source(String path) {
        if (path == null || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid shader asset path: " + path);
        }
        return sources.read(path);
    }

    public static void reload(Loader loader) {
        sources = new Sources(Objects.requireNonNull(loader, "loader"));
    }

    /**
     * On every resource reload the shaders are read again through the resource manager, so a
     * resource pack can replace them.
     */
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // The reload runs on the apply executor once the future from barrier.m_6769_(null)
        // completes, and opens each path as extragore:shaders/<path> through resources.m_215595_.
        event.registerReloadListener((barrier, resources, prepareProfiler, applyProfiler, prepareExecutor, applyExecutor) ->
                barrier.m_6769_(null).thenRunAsync(() -> reload(path ->
                        resources.m_215595_(new ResourceLocation("extragore", "shaders/" + path))), applyExecutor));
    }

    private static InputStream bundled(String path) throws FileNotFoundException {
        final var stream = ShaderAssets.class.getResourceAsStream("/assets/extragore/shaders/" + path);
        if (stream == null) {
            throw new FileNotFoundException("Missing shader asset: extragore:shaders/" + path);
        }
        return stream;
    }

    @FunctionalInterface
    public interface Loader {
        InputStream open(String path) throws IOException;
    }

    private static final class Sources {
        private final Loader loader;
        private final Map<String, String> cache = new ConcurrentHashMap<>();

        private Sources(Loader loader) {
            this.loader = loader;
        }

        private String read(String path) {
            // If loading throws, computeIfAbsent records no mapping, so the next request for that
            // path tries again.
            return cache.computeIfAbsent(path, value -> {
                try (var stream = loader.open(value)) {
                    if (stream == null) {
                        throw new FileNotFoundException("Missing shader asset: extragore:shaders/" + value);
                    }
                    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException exception) {
                    throw new UncheckedIOException("Could not read shader asset extragore:shaders/" + value, exception);
                }
            });
        }
    }
}
