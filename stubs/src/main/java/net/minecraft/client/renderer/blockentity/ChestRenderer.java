// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A closed chest: a base box and a lid box on top of it, in an entity's solid render type. */
public class ChestRenderer implements BlockEntityRenderer<BlockEntity> {
    /** Corners of each face in Direction order, counter-clockwise from outside; bit 1 is x, 2 is y, 4 is z at the high end. */
    private static final int[][] FACES = {{4, 0, 1, 5}, {2, 6, 7, 3}, {3, 1, 0, 2}, {6, 4, 5, 7}, {2, 0, 4, 6}, {7, 5, 1, 3}};

    @Override
    public void m_6922_(BlockEntity chest, float partialTick, PoseStack pose, MultiBufferSource buffers, int light,
            int overlay) {
        // Always one closed chest in a single brown colour with no texture; the game's renderer
        // draws textured base, lid and lock models, opens the lid by its animation and joins
        // double chests.
        VertexConsumer out = buffers.m_6299_(RenderType.entitySolid());
        box(pose, out, 1.0F, 0.0F, 1.0F, 15.0F, 10.0F, 15.0F, light, overlay);
        box(pose, out, 1.0F, 10.0F, 1.0F, 15.0F, 14.0F, 15.0F, light, overlay);
    }

    /** A box given in 1/16 block units. */
    private static void box(PoseStack pose, VertexConsumer out, float x0, float y0, float z0, float x1, float y1,
            float z1, int light, int overlay) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();
        for (Direction side : Direction.values()) {
            Vector3f normal = normals.transform(new Vector3f(side.m_122429_(), side.m_122430_(), side.m_122431_()));
            int[] face = FACES[side.ordinal()];
            for (int i = 0; i < 4; i++) {
                int c = face[i];
                Vector3f at = matrix.transformPosition(new Vector3f((c & 1) == 0 ? x0 : x1, (c & 2) == 0 ? y0 : y1,
                        (c & 4) == 0 ? z0 : z1).div(16.0F));
                out.m_5954_(at.x, at.y, at.z, 0.55F, 0.36F, 0.2F, 1.0F, i >> 1, (i + 1 >> 1) & 1, overlay, light,
                        normal.x, normal.y, normal.z);
            }
        }
    }
}
