// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.Objects;

import org.lwjgl.opengl.GL11;

/** One vertex attribute: component type, meaning, usage index and component count. */
public class VertexFormatElement {
    private final int index;
    private final Type type;
    private final Usage usage;
    private final int count;

    public VertexFormatElement(int index, Type type, Usage usage, int count) {
        // This stub does not check the index. Minecraft throws IllegalStateException when an
        // element other than UV is given an index other than 0.
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public Type getType() {
        return type;
    }

    public Usage getUsage() {
        return usage;
    }

    public int getCount() {
        return count;
    }

    public int getByteSize() {
        return type.getSize() * count;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VertexFormatElement element && index == element.index && type == element.type
                && usage == element.usage && count == element.count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, type, usage, count);
    }

    public enum Type {
        FLOAT(4, GL11.GL_FLOAT),
        UBYTE(1, GL11.GL_UNSIGNED_BYTE),
        BYTE(1, GL11.GL_BYTE),
        USHORT(2, GL11.GL_UNSIGNED_SHORT),
        SHORT(2, GL11.GL_SHORT),
        UINT(4, GL11.GL_UNSIGNED_INT),
        INT(4, GL11.GL_INT);

        private final int size;
        private final int glType;

        Type(int size, int glType) {
            this.size = size;
            this.glType = glType;
        }

        public int getSize() {
            return size;
        }

        public int getGlType() {
            return glType;
        }
    }

    public enum Usage {
        POSITION,
        NORMAL,
        COLOR,
        UV,
        PADDING,
        GENERIC
    }
}
