package com.galvevo.extragore.json;

import com.galvevo.booklinggear.data.NbtDataStorage;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/** Durable blood-profile selection. */
public interface BloodProfileSelection {

    /** {@code null} means the player has no selected profile; {@link IOException} means selection was unreadable. */
    String load() throws IOException;

    /** Whether the generated Verdant Blood grant has already been recorded. */
    boolean verdantGenerated() throws IOException;

    /**
     * Writes both fields together, with the name stored under "active".
     */
    void save(String name, boolean verdantGenerated) throws IOException;

    /** Saves the name while keeping the stored grant state. */
    default void save(String name) throws IOException { save(name, verdantGenerated()); }

    /** Backs the selection with a registered NBT data slot. */
    static BloodProfileSelection fromRegisteredData(NbtDataStorage.RegisteredData data) {
        return new Registered(data);
    }

    final class Registered implements BloodProfileSelection {
        private final NbtDataStorage.RegisteredData data;
        private Registered(NbtDataStorage.RegisteredData data) { this.data = Objects.requireNonNull(data, "data"); }
        @Override public String load() throws IOException {
            CompoundTag value = read();
            // An empty data slot means no selected profile.
            return value == null ? null : value.m_128461_("active");
        }
        @Override public boolean verdantGenerated() throws IOException {
            CompoundTag value = read();
            // With no stored data, the grant counts as not yet recorded.
            return value != null && value.m_128471_("verdant_generated");
        }
        private CompoundTag read() throws IOException {
            CompoundTag value = data.read();
            if (value == null) return null;
            // Tag type ids: 8 = string, 1 = byte
            if (!value.m_128425_("active", 8)) throw new IOException("The selected blood profile name is invalid.");
            // The grant flag is optional, but when present it must be a byte holding 0 or 1.
            if (value.m_128441_("verdant_generated") && (!value.m_128425_("verdant_generated", 1) || value.m_128445_("verdant_generated") < 0 || value.m_128445_("verdant_generated") > 1))
                throw new IOException("The Verdant Blood generation status is invalid.");
            return value;
        }
        @Override public void save(String name, boolean verdantGenerated) throws IOException {
            data.update(value -> {
                value.m_128359_("active", name);
                value.m_128379_("verdant_generated", verdantGenerated);
            });
        }
    }
}
