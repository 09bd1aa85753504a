// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Typed key/value storage. Type ids: 1 byte, 8 string. */
public class CompoundTag {
    static final byte BYTE = 1;
    static final byte STRING = 8;

    final Map<String, Object> values = new LinkedHashMap<>();

    public void putByte(String key, byte value) { values.put(key, value); }

    public void m_128379_(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }

    public void m_128359_(String key, String value) { values.put(key, value); }

    public boolean m_128441_(String key) { return values.containsKey(key); }

    /**
     * Type 99, which the game accepts for any number tag, never matches here.
     */
    public boolean m_128425_(String key, int type) { return typeOf(values.get(key)) == type; }

    /** 0 when absent or of another type. */
    public byte m_128445_(String key) { return values.get(key) instanceof Byte b ? b : 0; }

    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    /** "" when absent or of another type. */
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }

    static byte typeOf(Object value) {
        return value instanceof Byte ? BYTE : value instanceof String ? STRING : 0;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map, as {k=1}, not the game's SNBT text.
        return values.toString();
    }
}
