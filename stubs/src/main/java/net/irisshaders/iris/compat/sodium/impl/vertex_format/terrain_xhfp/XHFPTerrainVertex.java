// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.compat.sodium.impl.vertex_format.terrain_xhfp;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.irisshaders.iris.compat.sodium.impl.block_context.BlockContextHolder;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

/**
 * Encodes terrain vertices with the shader pack's extra attributes, 40 bytes each: Embeddium's
 * compact vertex (position and section index, colour, texture coordinates, light), then
 * mc_midTexCoord (2 shorts), at_tangent (4 bytes), the normal (3 bytes and a pad), mc_Entity (the
 * block id and render type) and at_midBlock (the block's centre from the vertex, in 64ths, then the
 * block's light emission). The fourth vertex of a quad completes it: the quad's normal, tangent and
 * middle texture coordinate are then written into all four.
 */
public class XHFPTerrainVertex implements ChunkVertexEncoder {
    private static final int STRIDE = 40;
    /** The first 20 bytes are Embeddium's compact vertex. */
    private static final ChunkVertexEncoder COMPACT = ChunkMeshFormats.COMPACT.getEncoder();

    private BlockContextHolder context;
    private int vertexInQuad;
    private final float[] positions = new float[12];
    private float uSum;
    private float vSum;

    public void iris$setContextHolder(BlockContextHolder holder) {
        context = holder;
    }

    @Override
    public long write(long pointer, Material material, Vertex vertex, int sectionIndex) {
        COMPACT.write(pointer, material, vertex, sectionIndex);
        MemoryUtil.memPutShort(pointer + 32, context.blockId);
        MemoryUtil.memPutShort(pointer + 34, context.renderType);
        MemoryUtil.memPutByte(pointer + 36, midBlock(context.localPosX + 0.5F - vertex.x));
        MemoryUtil.memPutByte(pointer + 37, midBlock(context.localPosY + 0.5F - vertex.y));
        MemoryUtil.memPutByte(pointer + 38, midBlock(context.localPosZ + 0.5F - vertex.z));
        MemoryUtil.memPutByte(pointer + 39, context.lightValue);
        positions[vertexInQuad * 3] = vertex.x;
        positions[vertexInQuad * 3 + 1] = vertex.y;
        positions[vertexInQuad * 3 + 2] = vertex.z;
        uSum += vertex.u;
        vSum += vertex.v;
        if (++vertexInQuad == 4) completeQuad(pointer - 3 * STRIDE);
        return pointer + STRIDE;
    }

    /** Writes the quad's shared attributes into its four vertices, the first at start. */
    private void completeQuad(long start) {
        Vector3f along = new Vector3f(positions[6] - positions[0], positions[7] - positions[1], positions[8] - positions[2]);
        Vector3f across = new Vector3f(positions[9] - positions[3], positions[10] - positions[4], positions[11] - positions[5]);
        Vector3f normal = along.cross(across, new Vector3f()).normalize();
        // Iris derives the tangent, and the sign in its fourth byte, from the quad's positions and
        // texture coordinates; this stub takes the direction of the first edge and always writes
        // 127.
        Vector3f tangent = new Vector3f(positions[3] - positions[0], positions[4] - positions[1], positions[5] - positions[2]).normalize();
        for (int vertex = 0; vertex < 4; vertex++) {
            long at = start + (long) vertex * STRIDE;
            MemoryUtil.memPutShort(at + 20, texture(uSum / 4.0F));
            MemoryUtil.memPutShort(at + 22, texture(vSum / 4.0F));
            MemoryUtil.memPutByte(at + 24, normalized(tangent.x));
            MemoryUtil.memPutByte(at + 25, normalized(tangent.y));
            MemoryUtil.memPutByte(at + 26, normalized(tangent.z));
            MemoryUtil.memPutByte(at + 27, (byte) 127);
            MemoryUtil.memPutByte(at + 28, normalized(normal.x));
            MemoryUtil.memPutByte(at + 29, normalized(normal.y));
            MemoryUtil.memPutByte(at + 30, normalized(normal.z));
            MemoryUtil.memPutByte(at + 31, (byte) 0);
        }
        vertexInQuad = 0;
        uSum = vSum = 0.0F;
    }

    private static short texture(float value) {
        return (short) Math.round(value * 32768.0F);
    }

    private static byte normalized(float value) {
        return (byte) Math.round(Float.isFinite(value) ? value * 127.0F : 0.0F);
    }

    private static byte midBlock(float offset) {
        return (byte) Math.round(offset * 64.0F);
    }
}
