// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

import org.lwjgl.system.MemoryUtil;

public class ChunkMeshFormats {
    /**
     * 20 bytes a vertex: the section-local position as three unsigned shorts ((p + 8) * 2048), a
     * zero byte, the section's index in its region, the colour (ABGR), the texture coordinates as two
     * unsigned shorts (times 32768) and the packed light.
     */
    public static final ChunkVertexType COMPACT = new ChunkVertexType() {
        @Override
        public int getVertexStride() {
            return 20;
        }

        @Override
        public ChunkVertexEncoder getEncoder() {
            return (pointer, material, vertex, section) -> {
                MemoryUtil.memPutShort(pointer, position(vertex.x));
                MemoryUtil.memPutShort(pointer + 2, position(vertex.y));
                MemoryUtil.memPutShort(pointer + 4, position(vertex.z));
                // Embeddium writes the material's bits into this byte, but this stub ignores the
                // material argument and writes zero.
                MemoryUtil.memPutByte(pointer + 6, (byte) 0);
                MemoryUtil.memPutByte(pointer + 7, (byte) section);
                MemoryUtil.memPutInt(pointer + 8, vertex.color);
                MemoryUtil.memPutShort(pointer + 12, (short) Math.round(vertex.u * 32768.0F));
                MemoryUtil.memPutShort(pointer + 14, (short) Math.round(vertex.v * 32768.0F));
                MemoryUtil.memPutInt(pointer + 16, vertex.light);
                return pointer + 20;
            };
        }
    };

    private static short position(float value) {
        return (short) Math.round((value + 8.0F) * 2048.0F);
    }
}
