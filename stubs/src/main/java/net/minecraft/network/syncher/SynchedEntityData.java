// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.network.syncher;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

/** An entity's synced values by accessor id. */
public class SynchedEntityData {
    private final Int2ObjectOpenHashMap<Object> values = new Int2ObjectOpenHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values.get(key.m_135015_());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        values.put(key.m_135015_(), value);
    }

    /** Takes each value a packet carries under its id. */
    public void assignValues(List<DataValue<?>> items) {
        // Keeps any id, notifies no one; the game skips undefined ids and notifies the entity.
        for (DataValue<?> item : items) values.put(item.f_252469_(), item.value());
    }

    /** One value as a packet carries it. */
    public record DataValue<T>(int f_252469_, T value) {
    }
}
