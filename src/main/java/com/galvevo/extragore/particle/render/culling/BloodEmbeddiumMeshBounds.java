/*
 * Holds an axis-aligned box for one section's quad mesh, decoded from packed vertex data, and
 * optionally smaller boxes for up to 64 groups of quads. decode scans every vertex for the overall
 * bounds. groups then bins each quad by its center into a 4x4x4 grid over those bounds and keeps
 * only the occupied bins. intersects tests the overall box and then the groups against a
 * BloodCaptureVolume at a given origin, caching the last answer by volume identity, revision and
 * origin. install passes bounds from a built mesh on to a build result only when the section index
 * agrees.
 */
package com.galvevo.extragore.particle.render.culling;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/// Immutable bounds of one section's terrain mesh in section-local
/// coordinates. Meshes with more than one quad may also keep per-group
/// bounds, with quads binned four ways along each axis.
public final class BloodEmbeddiumMeshBounds {
    /**
     * Section index read from byte 7 of the vertices; install compares it with the caller's
     * section.
     */
    private final int section;
    private final float minX;
    private final float minY;
    private final float minZ;
    private final float maxX;
    private final float maxY;
    private final float maxZ;
    /**
     * Six floats per occupied bin (minimum x, y, z, then maximum x, y, z), or null when the
     * overall box is the only test.
     */
    private final float[] groups;
    /**
     * Single-entry memo of the last intersects call. The revision catches the same volume object
     * having been rebuilt or cleared since then.
     */
    private BloodCaptureVolume cachedVolume;
    private long cachedRevision;
    private double cachedX, cachedY, cachedZ;
    private boolean cachedIntersection;

    public BloodEmbeddiumMeshBounds(int section,
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this(section, minX, minY, minZ, maxX, maxY, maxZ, null);
    }

    private BloodEmbeddiumMeshBounds(int section,
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
            float[] groups) {
        this.section = section;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.groups = groups;
    }

    public int section() {
        return section;
    }

    public float minX() {
        return minX;
    }

    public float minY() {
        return minY;
    }

    public float minZ() {
        return minZ;
    }

    public float maxX() {
        return maxX;
    }

    public float maxY() {
        return maxY;
    }

    public float maxZ() {
        return maxZ;
    }

    /**
     * A hit requires the same volume object, an unchanged revision and exactly equal origin
     * values; any other call recomputes and replaces the memo.
     */
    public boolean intersects(BloodCaptureVolume volume, double x, double y, double z) {
        long stamp = volume.revision();
        if (cachedVolume == volume && cachedRevision == stamp
                && cachedX == x && cachedY == y && cachedZ == z) return cachedIntersection;
        boolean result = intersectsVolume(volume, x, y, z);
        cachedVolume = volume;
        cachedRevision = stamp;
        cachedX = x;
        cachedY = y;
        cachedZ = z;
        cachedIntersection = result;
        return result;
    }

    /**
     * The overall box is tested first and rejects on a miss. When groups exist, the mesh counts as
     * visible only if some group box intersects. This can cull a mesh whose overall box reaches
     * into the volume while every occupied bin stays outside it.
     */
    private boolean intersectsVolume(BloodCaptureVolume volume, double x, double y, double z) {
        if (!volume.intersects(x + minX, y + minY, z + minZ,
                x + maxX, y + maxY, z + maxZ)) return false;
        if (groups == null) return true;
        for (int i = 0; i < groups.length; i += 6)
            if (volume.intersects(x + groups[i], y + groups[i + 1], z + groups[i + 2],
                    x + groups[i + 3], y + groups[i + 4], z + groups[i + 5])) return true;
        return false;
    }

    /// Each vertex is 20 bytes: three unsigned shorts of quantized position and
    /// the section index in byte 7; four vertices make a quad. The mesh is kept
    /// only if every vertex carries the same section index.
    public static BloodEmbeddiumMeshBounds decode(ByteBuffer vertices) {
        // Only whole quads of 80 bytes are accepted; an empty or ragged buffer yields null.
        if (vertices == null || vertices.remaining() == 0 || vertices.remaining() % 80 != 0) return null;
        // duplicate leaves the caller's position and byte order untouched. Reads use absolute
        // indices from position to limit.
        ByteBuffer source = vertices.duplicate().order(ByteOrder.nativeOrder());
        // Any later vertex with a different index rejects the whole mesh.
        int section = Byte.toUnsignedInt(source.get(source.position() + 7));
        // Minima start at the largest unsigned short and maxima at 0, so the first vertex sets
        // both.
        int minX = 0xffff, minY = 0xffff, minZ = 0xffff;
        int maxX = 0, maxY = 0, maxZ = 0;
        for (int vertex = source.position(); vertex < source.limit(); vertex += 20) {
            if (Byte.toUnsignedInt(source.get(vertex + 7)) != section) return null;
            int x = Short.toUnsignedInt(source.getShort(vertex));
            int y = Short.toUnsignedInt(source.getShort(vertex + 2));
            int z = Short.toUnsignedInt(source.getShort(vertex + 4));
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        // A single quad (80 bytes) gets no groups, because its one bin would equal the overall
        // box.
        float[] groups = source.remaining() == 80 ? null
                : groups(source, minX, minY, minZ, maxX, maxY, maxZ);
        // A quantized value q maps to q / 2048 - 8: q = 0 gives -8, q = 16384 gives 0, and q =
        // 65535 gives about 24.
        return new BloodEmbeddiumMeshBounds(section,
                minX / 2048.0f - 8.0f, minY / 2048.0f - 8.0f, minZ / 2048.0f - 8.0f,
                maxX / 2048.0f - 8.0f, maxY / 2048.0f - 8.0f, maxZ / 2048.0f - 8.0f, groups);
    }

    private static float[] groups(ByteBuffer source, int minX, int minY, int minZ,
                                   int maxX, int maxY, int maxZ) {
        // 0x10000 is above any unsigned short, so it marks a bin that no quad has reached. Maxima
        // start at 0 from array initialization.
        final int empty = 0x10000;
        int[] grouped = new int[64 * 6];
        for (int group = 0; group < grouped.length; group += 6)
            grouped[group] = grouped[group + 1] = grouped[group + 2] = empty;
        for (int quad = source.position(); quad < source.limit(); quad += 80) {
            int lowX = 0xffff, lowY = 0xffff, lowZ = 0xffff, highX = 0, highY = 0, highZ = 0;
            for (int corner = 0; corner < 4; corner++) {
                int vertex = quad + corner * 20;
                int x = Short.toUnsignedInt(source.getShort(vertex));
                int y = Short.toUnsignedInt(source.getShort(vertex + 2));
                int z = Short.toUnsignedInt(source.getShort(vertex + 4));
                lowX = Math.min(lowX, x); lowY = Math.min(lowY, y); lowZ = Math.min(lowZ, z);
                highX = Math.max(highX, x); highY = Math.max(highY, y); highZ = Math.max(highZ, z);
            }
            // The bin index packs the x bin in bits 0-1, y in bits 2-3 and z in bits 4-5, giving 0
            // to 63.
            int index = bin(lowX, highX, minX, maxX)
                    | bin(lowY, highY, minY, maxY) << 2
                    | bin(lowZ, highZ, minZ, maxZ) << 4;
            int group = index * 6;
            grouped[group] = Math.min(grouped[group], lowX);
            grouped[group + 1] = Math.min(grouped[group + 1], lowY);
            grouped[group + 2] = Math.min(grouped[group + 2], lowZ);
            grouped[group + 3] = Math.max(grouped[group + 3], highX);
            grouped[group + 4] = Math.max(grouped[group + 4], highY);
            grouped[group + 5] = Math.max(grouped[group + 5], highZ);
        }
        int count = 0;
        for (int group = 0; group < grouped.length; group += 6)
            if (grouped[group] != empty) count++;
        // With a single occupied bin, its box equals the overall box, so groups would add nothing.
        if (count < 2) return null;
        float[] result = new float[count * 6];
        int output = 0;
        for (int group = 0; group < grouped.length; group += 6) {
            if (grouped[group] == empty) continue;
            for (int axis = 0; axis < 6; axis++) result[output++] = grouped[group + axis] / 2048.0f - 8.0f;
        }
        return result;
    }

    /**
     * Returns the quarter of the axis range that holds the quad's center, computed as 4 * (center
     * - minimum) / range using low + high to stay in integers. Example: minimum 0, maximum 1000,
     * low 600 and high 700 give (1300 * 2) / 1000 = 2. A center at the maximum gives 4, which is
     * clamped to 3, and a flat axis puts every quad in bin 0.
     */
    private static int bin(int low, int high, int minimum, int maximum) {
        return maximum == minimum ? 0
                : Math.min(3, ((low + high - 2 * minimum) * 2) / (maximum - minimum));
    }

    /**
     * Lets a mesh object and a build result carry bounds through a getter and a setter.
     */
    public interface Holder {
        BloodEmbeddiumMeshBounds meshBounds();

        void meshBounds(BloodEmbeddiumMeshBounds bounds);
    }

    /**
     * Takes bounds from mesh when it implements Holder and passes them on only if their section
     * equals section. In every other case, including a mesh without bounds, buildResult receives
     * null.
     */
    public static void install(Holder buildResult, Object mesh, int section) {
        BloodEmbeddiumMeshBounds bounds = mesh instanceof Holder holder ? holder.meshBounds() : null;
        buildResult.meshBounds(bounds == null || bounds.section != section ? null : bounds);
    }
}
