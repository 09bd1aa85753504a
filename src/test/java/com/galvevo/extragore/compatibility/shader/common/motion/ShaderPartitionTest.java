/*
 * Checks ShaderPartition.Host.rejectionCondition on quads whose corners serve both as vertex
 * positions and as the two triangle bases. The expected results are the condition of the worse
 * half, or NaN for a basis that is too skewed or has no area.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShaderPartitionTest {
    /** A host quad whose two triangles are (0, 1, 2) and (0, 2, 3) of the given corners. */
    private static ShaderPartition.Host host(double[][] corners) {
        // ready() always reports true here, so rejectionCondition works from the corners alone.
        return new ShaderPartition.Host() {
            @Override public double position(int vertex, int axis) { return corners[vertex][axis]; }
            @Override public boolean ready() { return true; }
            @Override public ShaderGeometry.Basis triangle(int triangle) {
                // Triangle 0 takes corners 0, 1 and 2, and any other index takes 0, 2 and 3, so
                // both halves share the diagonal from corner 0 to corner 2.
                double[] a = corners[0], b = corners[triangle == 0 ? 1 : 2], c = corners[triangle == 0 ? 2 : 3];
                return new ShaderGeometry.Basis().set(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]);
            }
        };
    }

    /**
     * All corners lie in the plane y = 0, so the quads differ only in how their x and z
     * coordinates skew the two halves.
     */
    @Test
    void hostConditionGrowsWithSkewAndRejectsDegenerateTriangles() {
        // A square's right-angled halves are as well conditioned as a basis gets.
        assertEquals(2.0, host(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}}).rejectionCondition(), 1e-12);
        // A sheared quad takes the worse of its halves: 9.25 * 4.25 / 0.25.
        assertEquals(157.25, host(new double[][] {{0, 0, 0}, {1, 0, 0}, {3, 0, 0.5}, {2, 0, 0.5}}).rejectionCondition(), 1e-9);
        // Past a condition of 1e6 the basis is too weak to trust.
        assertTrue(Double.isNaN(host(new double[][] {{0, 0, 0}, {1, 0, 0}, {11, 0, 0.1}, {10, 0, 0.1}}).rejectionCondition()));
        // A sliver without area has no basis: culling never relies on it.
        assertTrue(Double.isNaN(host(new double[][] {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 0, 1}}).rejectionCondition()));
    }
}
