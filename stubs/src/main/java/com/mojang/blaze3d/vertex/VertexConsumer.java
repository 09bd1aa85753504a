// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Receives vertices attribute by attribute; m_5752_ closes one vertex. */
public interface VertexConsumer {
    /** vertex(double, double, double) */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color(int, int, int, int) */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv(float, float) */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords(int, int) */
    VertexConsumer m_7122_(int u, int v);

    /** uv2(int, int): lightmap coordinates */
    VertexConsumer m_7120_(int u, int v);

    /** normal(float, float, float) */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex */
    void m_5752_();

    /** defaultColor */
    void m_7404_(int red, int green, int blue, int alpha);

    /** unsetDefaultColor */
    void m_141991_();

    /** vertex(...): one whole vertex through the single-attribute calls. */
    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u,
            float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_7122_(overlay & 0xFFFF, overlay >>> 16 & 0xFFFF);
        m_85969_(light);
        m_5601_(normalX, normalY, normalZ);
        m_5752_();
    }

    /** color(float, float, float, float) */
    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** uv2(int): packed lightmap coordinates, block in the low and sky in the high 16 bits */
    default VertexConsumer m_85969_(int light) {
        return m_7120_(light & 0xFFFF, light >>> 16 & 0xFFFF);
    }

    /**
     * Forge's putBulkData with alpha: writes the quad's four vertices, moved by the pose, tinted by
     * the colour and the per-vertex brightness, with the larger of given and baked light.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
            float blue, float alpha, int[] lights, int overlay, boolean readExistingColor) {
        int[] vertices = quad.m_111303_();
        Direction direction = quad.m_111306_();
        // A quad with no direction gets an up normal in this stub. Minecraft reads the direction's
        // normal directly, so a null direction fails there with a NullPointerException.
        Vector3f faceNormal = direction == null ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
        Matrix3f normalMatrix = pose.m_252943_();
        int stride = DefaultVertexFormat.BLOCK.m_86020_() / 4;
        ByteBuffer data = ByteBuffer.allocate(stride * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < vertices.length / stride; i++) {
            data.clear();
            data.asIntBuffer().put(vertices, i * stride, stride);
            float r = red;
            float g = green;
            float b = blue;
            float a = alpha;
            if (readExistingColor) {
                r *= (data.get(12) & 255) / 255.0F;
                g *= (data.get(13) & 255) / 255.0F;
                b *= (data.get(14) & 255) / 255.0F;
                a *= (data.get(15) & 255) / 255.0F;
            }
            Vector4f position = pose.m_252922_().transform(new Vector4f(data.getFloat(0), data.getFloat(4), data.getFloat(8), 1.0F));
            Vector3f normal = normalMatrix.transform(new Vector3f(faceNormal));
            applyBakedNormals(normal, data, normalMatrix);
            int light = applyBakedLighting(lights[i], data);
            m_5954_(position.x(), position.y(), position.z(), r * brightness[i], g * brightness[i], b * brightness[i],
                    a, data.getFloat(16), data.getFloat(20), overlay, light, normal.x(), normal.y(), normal.z());
        }
    }

    /** Forge: extra element data; ignored unless the consumer stores it. */
    default VertexConsumer misc(VertexFormatElement element, int... values) {
        return this;
    }

    /** Forge: block and sky light each the larger of the given and the baked value. */
    default int applyBakedLighting(int light, ByteBuffer data) {
        int baked = data.getInt(24);
        int block = Math.max(light & 0xFFFF, baked & 0xFFFF);
        int sky = Math.max(light >>> 16 & 0xFFFF, baked >>> 16 & 0xFFFF);
        return block | sky << 16;
    }

    /** Forge: a baked non-zero normal replaces the face normal. */
    default void applyBakedNormals(Vector3f normal, ByteBuffer data, Matrix3f normalMatrix) {
        byte x = data.get(28);
        byte y = data.get(29);
        byte z = data.get(30);
        if (x != 0 || y != 0 || z != 0) normalMatrix.transform(normal.set(x / 127.0F, y / 127.0F, z / 127.0F));
    }
}
