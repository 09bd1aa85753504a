// Stand-in for booklinggear (stubs/): written from the mod's calls, not booklinggear's code.
package com.galvevo.booklinggear.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.fml.loading.FMLPaths;

/** Named NBT data of a mod, kept in <game dir>/booklinggear/<mod id>/<name>.dat. */
public final class NbtDataStorage {
    private static final Map<String, RegisteredData> REGISTERED = new ConcurrentHashMap<>();

    private NbtDataStorage() {
    }

    public static RegisteredData register(String modId, String name) {
        return REGISTERED.computeIfAbsent(modId + "/" + name, key -> new RegisteredData(modId, name));
    }

    public static final class RegisteredData {
        private final String modId;
        private final String name;

        private RegisteredData(String modId, String name) {
            this.modId = modId;
            this.name = name;
        }

        public Path file() {
            return FMLPaths.GAMEDIR.get().resolve("booklinggear").resolve(modId).resolve(name + ".dat");
        }

        /** The stored tag, or null when nothing was stored yet. */
        public synchronized CompoundTag read() throws IOException {
            return NbtIo.read(file().toFile());
        }

        /** Reads the stored tag (an empty one if none), lets the updater change it and stores it. */
        public synchronized void update(Consumer<CompoundTag> updater) throws IOException {
            CompoundTag value = read();
            if (value == null) value = new CompoundTag();
            updater.accept(value);
            Path file = file();
            Files.createDirectories(file.getParent());
            File temporary = file.resolveSibling(file.getFileName() + ".tmp").toFile();
            NbtIo.write(value, temporary);
            Files.move(temporary.toPath(), file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
