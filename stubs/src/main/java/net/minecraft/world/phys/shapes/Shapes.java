// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** All boxes of the given shapes in one shape. */
    public static VoxelShape or(VoxelShape... shapes) {
        List<AABB> boxes = new java.util.ArrayList<>();
        for (VoxelShape shape : shapes) boxes.addAll(shape.toAabbs());
        return boxes.isEmpty() ? EMPTY : new VoxelShape(boxes);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Inverted bounds give the empty shape here, while the game's box throws
        // IllegalArgumentException; a flat box gives empty in both.
        return x1 < x2 && y1 < y2 && z1 < z2 ? new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))) : EMPTY;
    }

    /**
     * True when op(inside first, inside second) holds somewhere: every cell of the grid formed by
     * all box faces of both shapes is tested at its centre.
     */
    public static boolean m_83157_(VoxelShape first, VoxelShape second, BooleanOp op) {
        // There is no check that op(false, false) is false, while the game's joinIsNotEmpty throws
        // IllegalArgumentException for such an op.
        double[] xs = cuts(first, second, 0), ys = cuts(first, second, 1), zs = cuts(first, second, 2);
        for (int i = 1; i < xs.length; i++) {
            double x = (xs[i - 1] + xs[i]) * 0.5D;
            for (int j = 1; j < ys.length; j++) {
                double y = (ys[j - 1] + ys[j]) * 0.5D;
                for (int k = 1; k < zs.length; k++) {
                    double z = (zs[k - 1] + zs[k]) * 0.5D;
                    if (op.apply(first.contains(x, y, z), second.contains(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    private static double[] cuts(VoxelShape first, VoxelShape second, int axis) {
        TreeSet<Double> values = new TreeSet<>();
        for (VoxelShape shape : new VoxelShape[] {first, second}) {
            for (AABB box : shape.toAabbs()) {
                values.add(axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_);
                values.add(axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_);
            }
        }
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
