/*
 * Remembers up to 512 positions whose processing failed, together with the state and model data
 * objects seen at that time. blocked drops an entry once either object differs by identity, and
 * record evicts the first entry in insertion order when a new position would exceed the limit.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

/**
 * Bounded memory of failed positions, keyed by the identity of their state and model data.
 */
final class ShaderHostFailures {
    private static final int CAPACITY = 512;

    private final Long2ObjectLinkedOpenHashMap<Failure> failures = new Long2ObjectLinkedOpenHashMap<>();

    boolean contains(long position) {
        return failures.containsKey(position);
    }

    boolean blocked(long position, Object state, Object modelData, int capacity) {
        final var failure = failures.get(position);
        if (failure == null) return false;
        // For a capacity-limited failure, a request with at least the recorded capacity stays
        // blocked, and a smaller one clears the entry.
        if (failure.state == state && failure.modelData == modelData
                && (!failure.capacityLimited || capacity >= failure.capacity)) return true;
        failures.remove(position);
        return false;
    }

    void record(long position, Object state, Object modelData, boolean capacityLimited, int capacity) {
        if (!failures.containsKey(position) && failures.size() >= CAPACITY) failures.removeFirst();
        failures.put(position, new Failure(state, modelData, capacityLimited, capacity));
    }

    void clear() {
        failures.clear();
    }

    private record Failure(Object state, Object modelData, boolean capacityLimited, int capacity) {
    }

}
