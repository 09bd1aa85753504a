// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Vector3f;

/**
 * Collects vertex bytes in the layout of the format given to begin: each attribute call writes its
 * element of the current vertex, m_5752_ moves to the next vertex, putBulkData appends whole vertices.
 */
public class BufferBuilder extends DefaultedVertexConsumer {
    private ByteBuffer buffer;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private VertexSorting sorting;
    private int vertices;
    private boolean building;

    public BufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(Math.max(capacity, 1)).order(ByteOrder.nativeOrder());
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.sorting = null;
        this.vertices = 0;
        buffer.clear();
    }

    /** Drops the vertices and ends building without producing a batch. */
    public void discard() {
        building = false;
        vertices = 0;
        buffer.clear();
    }

    /** setQuadSorting */
    public void m_277127_(VertexSorting sorting) {
        this.sorting = sorting;
    }

    /** end: the vertices written since begin and their primitive order, with the quad sorting applied */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        int size = format.m_86020_();
        ByteBuffer data = ByteBuffer.allocateDirect(vertices * size).order(ByteOrder.nativeOrder());
        data.put(0, buffer, 0, vertices * size);
        int primitives = vertices / mode.primitiveLength;
        int[] order = new int[primitives];
        for (int i = 0; i < primitives; i++) order[i] = i;
        int position = format.getOffset(DefaultVertexFormat.f_85804_);
        if (sorting != null && mode == VertexFormat.Mode.QUADS && position >= 0) {
            Vector3f[] centroids = new Vector3f[primitives];
            for (int quad = 0; quad < primitives; quad++) {
                Vector3f sum = new Vector3f();
                for (int corner = 0; corner < 4; corner++) {
                    int at = (quad * 4 + corner) * size + position;
                    sum.add(data.getFloat(at), data.getFloat(at + 4), data.getFloat(at + 8));
                }
                centroids[quad] = sum.div(4.0F);
            }
            order = sorting.sort(centroids);
        }
        vertices = 0;
        buffer.clear();
        return new RenderedBuffer(data, format, mode, order);
    }

    /** The result of end: vertex bytes plus the order in which their primitives are drawn. */
    public static final class RenderedBuffer {
        private final ByteBuffer vertexData;
        private final VertexFormat format;
        private final VertexFormat.Mode mode;
        private final int[] primitiveOrder;

        RenderedBuffer(ByteBuffer vertexData, VertexFormat format, VertexFormat.Mode mode, int[] primitiveOrder) {
            this.vertexData = vertexData;
            this.format = format;
            this.mode = mode;
            this.primitiveOrder = primitiveOrder;
        }

        public ByteBuffer vertexData() {
            return vertexData.duplicate().order(ByteOrder.nativeOrder());
        }

        public VertexFormat format() {
            return format;
        }

        public VertexFormat.Mode mode() {
            return mode;
        }

        /** Element indices of the primitives in drawing order; quads become two triangles each. */
        public int[] indices() {
            int length = mode.primitiveLength;
            boolean quads = mode == VertexFormat.Mode.QUADS;
            int[] indices = new int[primitiveOrder.length * (quads ? 6 : length)];
            int at = 0;
            for (int primitive : primitiveOrder) {
                int first = primitive * length;
                if (quads) {
                    indices[at++] = first;
                    indices[at++] = first + 1;
                    indices[at++] = first + 2;
                    indices[at++] = first + 2;
                    indices[at++] = first + 3;
                    indices[at++] = first;
                } else {
                    for (int vertex = 0; vertex < length; vertex++) indices[at++] = first + vertex;
                }
            }
            return indices;
        }
    }

    public int vertexCount() {
        return vertices;
    }

    /** Forge: appends whole vertices in this builder's format. */
    public void putBulkData(ByteBuffer data) {
        int size = format.m_86020_();
        if (data.remaining() % size != 0) throw new IllegalArgumentException("Bulk data is not whole vertices");
        int count = data.remaining() / size;
        ensureCapacity((vertices + count) * size);
        buffer.put(vertices * size, data, data.position(), data.remaining());
        vertices += count;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        int offset = offset(DefaultVertexFormat.f_85804_);
        if (offset >= 0) buffer.putFloat(offset, (float) x).putFloat(offset + 4, (float) y).putFloat(offset + 8, (float) z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        if (f_85824_) throw new IllegalStateException();
        putColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        int offset = offset(DefaultVertexFormat.f_85806_);
        if (offset >= 0) buffer.putFloat(offset, u).putFloat(offset + 4, v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        putShorts(offset(DefaultVertexFormat.ELEMENT_UV1), u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        putShorts(offset(DefaultVertexFormat.f_85808_), u, v);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        int offset = offset(DefaultVertexFormat.ELEMENT_NORMAL);
        if (offset >= 0) {
            // Components are not clamped to -1..1 before scaling by 127 in this stub, unlike
            // Minecraft, which clamps each one first.
            buffer.put(offset, (byte) ((int) (x * 127.0F) & 255));
            buffer.put(offset + 1, (byte) ((int) (y * 127.0F) & 255));
            buffer.put(offset + 2, (byte) ((int) (z * 127.0F) & 255));
        }
        return this;
    }

    /** Forge: writes a generic element of the current vertex. */
    @Override
    public VertexConsumer misc(VertexFormatElement element, int... values) {
        int offset = offset(element);
        if (offset < 0) return this;
        int size = element.getType().getSize();
        for (int i = 0; i < Math.min(values.length, element.getCount()); i++) {
            int at = offset + i * size;
            switch (element.getType()) {
                case FLOAT -> buffer.putFloat(at, values[i]);
                case UBYTE, BYTE -> buffer.put(at, (byte) values[i]);
                case USHORT, SHORT -> buffer.putShort(at, (short) values[i]);
                case UINT, INT -> buffer.putInt(at, values[i]);
            }
        }
        return this;
    }

    @Override
    public void m_5752_() {
        if (f_85824_) putColor(f_85825_, f_85826_, f_85827_, f_85828_);
        // This stub counts the vertex without checking that every element was written, and it
        // accepts attributes in any order. Minecraft expects them in format order and throws
        // IllegalStateException when a vertex is ended before all its elements are filled.
        vertices++;
    }

    private void putColor(int red, int green, int blue, int alpha) {
        int offset = offset(DefaultVertexFormat.f_85805_);
        if (offset < 0) return;
        buffer.put(offset, (byte) red).put(offset + 1, (byte) green).put(offset + 2, (byte) blue).put(offset + 3, (byte) alpha);
    }

    private void putShorts(int offset, int first, int second) {
        if (offset >= 0) buffer.putShort(offset, (short) first).putShort(offset + 2, (short) second);
    }

    /** Absolute byte position of the element in the current vertex, or -1 when the format lacks it. */
    private int offset(VertexFormatElement element) {
        if (!building) throw new IllegalStateException("Not building!");
        int offset = format.getOffset(element);
        if (offset < 0) return -1;
        int start = vertices * format.m_86020_();
        ensureCapacity(start + format.m_86020_());
        return start + offset;
    }

    private void ensureCapacity(int bytes) {
        if (bytes <= buffer.capacity()) return;
        ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(bytes, buffer.capacity() * 2)).order(ByteOrder.nativeOrder());
        grown.put(0, buffer, 0, buffer.capacity());
        buffer = grown;
    }
}
