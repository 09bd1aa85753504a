// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.network.syncher;

/** Key of one synced entity value. */
public class EntityDataAccessor<T> {
    private final int id;

    /**
     * No serializer, unlike the game's accessor.
     */
    public EntityDataAccessor(int id) {
        this.id = id;
    }

    public int m_135015_() { return id; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof EntityDataAccessor<?> other && other.id == id;
    }

    @Override
    public int hashCode() { return id; }
}
