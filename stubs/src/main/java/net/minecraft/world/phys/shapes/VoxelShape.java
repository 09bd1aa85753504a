// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape as a plain list of boxes in block-local coordinates. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** Smallest coordinate on the axis; +infinity for an empty shape. */
    public double m_83288_(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) min = Math.min(min, box.min(axis));
        return min;
    }

    /** Largest coordinate on the axis; -infinity for an empty shape. */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, box.max(axis));
        return max;
    }

    /**
     * Returns the boxes as given, unmerged, while the game's toAabbs rebuilds merged boxes from
     * its voxel grid.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    boolean contains(double x, double y, double z) {
        for (AABB box : boxes) {
            if (x > box.f_82288_ && x < box.f_82291_ && y > box.f_82289_ && y < box.f_82292_
                    && z > box.f_82290_ && z < box.f_82293_) return true;
        }
        return false;
    }
}
