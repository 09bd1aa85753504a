/*
 * Collects two triangles of five floats per vertex, a position and a texture coordinate. pair()
 * then decides whether they form one flat quad and, on success, remaps the corners so the x, y, z,
 * u and v accessors read the quad in winding order. first fills slots 0-2 and second fills slots
 * 3-5 of one shared array; begin resets the corner map to the first triangle, which is what the
 * accessors return after a failed pair.
 */
package com.galvevo.extragore.particle.render.buffer;

/**
 * Reusable classifier that recognises two triangles forming one planar quad.
 */
public final class BloodTrianglePair {
    /**
     * Six vertices of five floats; vertex i starts at i*5.
     */
    private final float[] values = new float[5 * 6];
    /**
     * Maps quad corners 0-3 to vertex slots.
     */
    private final int[] corners = {0, 1, 2, 0};
    private final int[] matches = new int[3];

    public void begin() {
        corners[0] = 0;
        corners[1] = 1;
        corners[2] = 2;
        corners[3] = 0;
    }

    public void first(int vertex, float x, float y, float z, float u, float v) {
        set(vertex, x, y, z, u, v);
    }

    public void second(int vertex, float x, float y, float z, float u, float v) {
        set(vertex + 3, x, y, z, u, v);
    }

    private void set(int vertex, float x, float y, float z, float u, float v) {
        final int at = vertex * 5;
        values[at] = x;
        values[at + 1] = y;
        values[at + 2] = z;
        values[at + 3] = u;
        values[at + 4] = v;
    }

    public float x(int corner) {
        return values[this.corners[corner] * 5];
    }

    public float y(int corner) {
        return values[this.corners[corner] * 5 + 1];
    }

    public float z(int corner) {
        return values[this.corners[corner] * 5 + 2];
    }

    public float u(int corner) {
        return values[this.corners[corner] * 5 + 3];
    }

    public float v(int corner) {
        return values[this.corners[corner] * 5 + 4];
    }

    /**
     * Accepts the two triangles only if all values are finite, they share exactly one edge with
     * matching winding, the fourth vertex lies in the first triangle's plane and both triangles
     * face the same way. On success the four quad corners are ordered for the accessors.
     */
    public boolean pair() {
        begin();
        for (float value : values) {
            if (!java.lang.Float.isFinite(value)) return false;
        }

        int shared = 0;
        int independentA = -1;
        int consumed = 0;
        // Each first-triangle vertex is matched bit-exactly to a second vertex; matching a vertex
        // that is already used rejects the pair.
        for (int a = 0; a < 3; a++) {
            matches[a] = -1;
            for (int match = 0; match < 3; match++) {
                if (!equal(a, match + 3)) continue;
                if ((consumed & 1 << match) != 0) return false;
                matches[a] = match;
                consumed |= 1 << match;
                shared++;
                break;
            }
            if (matches[a] < 0) independentA = a;
        }
        // Exactly two shared vertices make one shared edge; identical triangles give three and
        // fail.
        if (shared != 2) return false;

        // independentB is the one second vertex left unmatched.
        int independentB = 0;
        while ((consumed & 1 << independentB) != 0) independentB++;

        // Example: independentA 0 gives prefix 2 and suffix 1, and with independentB 0 the checks
        // need matches 2 and 1, so the shared edge runs the opposite way in the second triangle.
        final int prefix = (independentA + 2) % 3;
        final int suffix = (independentA + 1) % 3;
        if (matches[suffix] != (independentB + 2) % 3 || matches[prefix] != (independentB + 1) % 3) {
            return false;
        }

        // The first triangle's normal comes from a cross product in double; zero length means a
        // degenerate triangle.
        final double abx = (double) values[5] - values[0];
        final double aby = (double) values[6] - values[1];
        final double abz = (double) values[7] - values[2];
        final double acx = (double) values[10] - values[0];
        final double acy = (double) values[11] - values[1];
        final double acz = (double) values[12] - values[2];
        final double normalX = aby * acz - abz * acy;
        final double normalY = abz * acx - abx * acz;
        final double normalZ = abx * acy - aby * acx;
        if (normalX * normalX + normalY * normalY + normalZ * normalZ <= 0.0D) return false;

        final int fourthAt = (3 + independentB) * 5;
        // The test is exact, so the fourth vertex must lie exactly in that plane.
        if (normalX * ((double) values[fourthAt] - values[0])
            + normalY * ((double) values[fourthAt + 1] - values[1])
            + normalZ * ((double) values[fourthAt + 2] - values[2]) != 0.0D
        ) return false;

        // The second triangle's cross product must point along the first normal, giving a positive
        // dot product.
        final double cdx = (double) values[20] - values[15];
        final double cdy = (double) values[21] - values[16];
        final double cdz = (double) values[22] - values[17];
        final double cex = (double) values[25] - values[15];
        final double cey = (double) values[26] - values[16];
        final double cez = (double) values[27] - values[17];
        if (normalX * (cdy * cez - cdz * cey)
            + normalY * (cdz * cex - cdx * cez)
            + normalZ * (cdx * cey - cdy * cex) <= 0.0D
        ) return false;

        // The order is prefix, free first vertex, suffix, then the free second vertex; with
        // independentA 0 this reads vertices 2, 0, 1 and the fourth.
        corners[0] = prefix;
        corners[1] = independentA;
        corners[2] = suffix;
        corners[3] = 3 + independentB;
        return true;
    }

    /**
     * Compares all five floats by raw bits, so 0.0 and -0.0 count as different.
     */
    private boolean equal(int a, int b) {
        a *= 5;
        b *= 5;
        for (int component = 0; component < 5; component++) {
            if (java.lang.Float.floatToRawIntBits(values[a + component])
                != java.lang.Float.floatToRawIntBits(values[b + component])) {
                return false;
            }
        }
        return true;
    }
}
