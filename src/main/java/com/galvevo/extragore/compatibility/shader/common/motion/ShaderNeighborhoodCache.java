/*
 * Memoizes integer samples by coordinate between begin and end calls, and outside that window
 * every call goes straight to the sampler.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

import java.util.Arrays;

/** Direct-mapped cache in front of a sampler, invalidated by bumping the generation. */
final class ShaderNeighborhoodCache {
    private static final int CAPACITY = 8192;

    private final int[] xs = new int[CAPACITY];
    private final int[] ys = new int[CAPACITY];
    private final int[] zs = new int[CAPACITY];
    private final int[] values = new int[CAPACITY];
    private final int[] generations = new int[CAPACITY];
    private final Sampler source;
    private int generation;
    private boolean active;

    ShaderNeighborhoodCache(Sampler source) {
        this.source = source;
    }

    void begin() {
        // When the counter wraps to 0, all tags are reset and the counter restarts at 1, so no
        // slot from an earlier pass can match; tag 0 is never current, so untouched slots always
        // miss.
        if (++generation == 0) {
            Arrays.fill(generations, 0);
            generation = 1;
        }
        active = true;
    }

    void end() {
        active = false;
    }

    int sample(int x, int y, int z) {
        if (!active) return source.sample(x, y, z);

        final var hash = x * -1640531527 + y * -2048144789 + z * -1028477387;
        // The slot is picked with a mask, which needs CAPACITY to be a power of two; coordinates
        // that land on the same slot overwrite each other.
        final var slot = (hash ^ hash >>> 16) & CAPACITY - 1;
        if (generations[slot] == generation && xs[slot] == x && ys[slot] == y && zs[slot] == z) {
            return values[slot];
        }

        final var value = source.sample(x, y, z);
        xs[slot] = x;
        ys[slot] = y;
        zs[slot] = z;
        values[slot] = value;
        generations[slot] = generation;
        return value;
    }

    @FunctionalInterface
    interface Sampler {
        int sample(int x, int y, int z);
    }

}
