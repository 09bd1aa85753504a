// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Fixed quads: one list per cullable side and one that is never culled. */
public class SimpleBakedModel implements BakedModel {
    protected final List<BakedQuad> unculledFaces;
    protected final Map<Direction, List<BakedQuad>> culledFaces;
    protected final boolean hasAmbientOcclusion;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
            boolean hasAmbientOcclusion) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /**
     * A model of the faces of a shape's boxes. Face parts that another box of the shape covers are
     * left out; faces on the block's boundary are culled by their side, the others never.
     */
    public static SimpleBakedModel ofShape(VoxelShape shape) {
        // The game's SimpleBakedModel has no such factory.
        List<BakedQuad> unculled = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<AABB> boxes = shape.toAabbs();
        for (AABB box : boxes) {
            for (Direction side : Direction.values()) {
                int axis = side.m_122434_().ordinal();
                boolean positive = side.m_122429_() + side.m_122430_() + side.m_122431_() > 0;
                double plane = positive ? box.max(side.m_122434_()) : box.min(side.m_122434_());
                List<double[]> pieces = new ArrayList<>();
                pieces.add(new double[] {bound(box, axis + 1, false), bound(box, axis + 1, true),
                        bound(box, axis + 2, false), bound(box, axis + 2, true)});
                for (AABB other : boxes) {
                    if (other == box || (positive ? bound(other, axis, false) : bound(other, axis, true)) != plane) continue;
                    pieces = subtract(pieces, bound(other, axis + 1, false), bound(other, axis + 1, true),
                            bound(other, axis + 2, false), bound(other, axis + 2, true));
                }
                boolean boundary = plane == (positive ? 1.0D : 0.0D);
                for (double[] piece : pieces) {
                    int[] vertices = new int[32];
                    for (int corner = 0; corner < 4; corner++) {
                        double[] point = new double[3];
                        point[axis] = plane;
                        point[(axis + 1) % 3] = corner < 2 ? piece[0] : piece[1];
                        point[(axis + 2) % 3] = corner == 0 || corner == 3 ? piece[2] : piece[3];
                        // Only the position and a white colour (-1) are written, and the UV and
                        // light ints stay 0; quads baked by the game from block models carry their
                        // sprite's texture coordinates.
                        for (int i = 0; i < 3; i++) vertices[corner * 8 + i] = Float.floatToRawIntBits((float) point[i]);
                        vertices[corner * 8 + 3] = -1;
                    }
                    BakedQuad quad = new BakedQuad(vertices, -1, side, true);
                    if (boundary) culled.computeIfAbsent(side, key -> new ArrayList<>()).add(quad);
                    else unculled.add(quad);
                }
            }
        }
        return new SimpleBakedModel(unculled, culled, true);
    }

    private static double bound(AABB box, int axis, boolean max) {
        Direction.Axis value = Direction.Axis.values()[axis % 3];
        return max ? box.max(value) : box.min(value);
    }

    /** Rectangles {u0, u1, v0, v1} minus one rectangle. */
    private static List<double[]> subtract(List<double[]> pieces, double u0, double u1, double v0, double v1) {
        List<double[]> left = new ArrayList<>();
        for (double[] piece : pieces) {
            if (u1 <= piece[0] || u0 >= piece[1] || v1 <= piece[2] || v0 >= piece[3]) {
                left.add(piece);
                continue;
            }
            if (u0 > piece[0]) left.add(new double[] {piece[0], u0, piece[2], piece[3]});
            if (u1 < piece[1]) left.add(new double[] {u1, piece[1], piece[2], piece[3]});
            double a = Math.max(u0, piece[0]), b = Math.min(u1, piece[1]);
            if (v0 > piece[2]) left.add(new double[] {a, b, piece[2], v0});
            if (v1 < piece[3]) left.add(new double[] {a, b, v1, piece[3]});
        }
        return left;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override
    public boolean useAmbientOcclusion() {
        return hasAmbientOcclusion;
    }
}
