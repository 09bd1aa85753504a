// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Stores a CompoundTag in this stand-in's own binary layout: per entry a type id, the key (UTF) and
 * the value; a 0 type id ends the tag.
 */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            writeCompound(tag, out);
        }
    }

    /** Null when the file does not exist. */
    @Nullable
    public static CompoundTag read(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            return readCompound(in);
        }
    }

    private static void writeCompound(CompoundTag tag, DataOutputStream out) throws IOException {
        for (Map.Entry<String, Object> entry : tag.values.entrySet()) {
            Object value = entry.getValue();
            byte type = CompoundTag.typeOf(value);
            out.writeByte(type);
            out.writeUTF(entry.getKey());
            switch (type) {
                case CompoundTag.BYTE -> out.writeByte((Byte) value);
                default -> out.writeUTF((String) value);
            }
        }
        out.writeByte(0);
    }

    private static CompoundTag readCompound(DataInputStream in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, switch (type) {
                case CompoundTag.BYTE -> in.readByte();
                case CompoundTag.STRING -> in.readUTF();
                default -> throw new IOException("Unknown tag type " + type);
            });
        }
        return tag;
    }
}
