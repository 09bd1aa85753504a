/*
 * Binds the vertices of captured quads to the two host triangles of shader-deformed terrain quads,
 * then moves those vertices with their hosts each frame. build and buildFluid read a vertex
 * buffer, query host quads around its bounds and attach each quad through an anchored, fluid or
 * clipping path. The resulting pieces and barycentric bindings stream into static staging lists,
 * which the constructor copies into a new table; any Limit, or a terrain generation change during
 * the build, yields null. Per frame, Frame captures the inverse camera matrix, Triangle.update
 * unprojects each host once per frame serial, and animate writes the followed positions back,
 * while motionData and relativeData pack the same bindings for GPU use. The staging lists and
 * GPU_INDICES are shared by every build, so builds and table construction must not overlap.
 */
package com.galvevo.extragore.particle.render.buffer;

import com.galvevo.extragore.compatibility.optifine.BloodShaderTerrain;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

/**
 * Bindings of static quads to the deformable shader terrain triangles they lie on.
 *
 * <p>Each vertex either keeps its captured position or follows a host triangle through its
 * barycentric weights and its offset along the triangle normal.
 */
final class BloodShaderAttachments {
    /**
     * Bytes per vertex: three position floats, two more floats, four bytes, two shorts and two
     * trailing floats, giving 28 + 4 + 4 = 36. These are the offsets that read and
     * VertexOutput.add use.
     */
    private static final int STRIDE = 7 * Float.BYTES + 4 * Byte.BYTES + 2 * Short.BYTES;
    /**
     * Largest accepted input in vertices, 2048 quads of four; build rejects larger counts before
     * doing any work.
     */
    private static final int MAX_INPUT = 2048 * 4;
    /**
     * Hard cap on vertices in one table. VertexOutput and BindingOutput size their arrays to it
     * and throw Limit when full, and outputLimit never returns more.
     */
    private static final int MAX_OUTPUT = 16384;
    /**
     * More host quads than this inside the padded bounds make build give up, which bounds the
     * per-triangle scans over hosts.
     */
    private static final int MAX_HOSTS = 256;
    /**
     * Cap on clipped pieces waiting for the next host while one triangle is split; going over it
     * aborts the whole build.
     */
    private static final int MAX_PENDING = 256;
    /**
     * Total Budget.step calls allowed in one build, summed over every host test and clipping step;
     * the 131,073rd call throws Limit.
     */
    private static final int MAX_OPERATIONS = 131_072;
    /**
     * Tolerance for edge-side tests, vertex coincidence, barycentric containment and the host
     * orientation comparison.
     */
    private static final double EPS = 1.0e-8D;
    /**
     * Padding added to the host query box, and extra slack on the fluid height test.
     */
    private static final double PLANE_TOLERANCE = 1.0e-2D;
    private static final Map<BloodShaderTerrain.Quad, WeakReference<Triangle[]>> TRIANGLES =
            new WeakHashMap<>();

    /**
     * Scratch output reused by every build. begin clears it, and build's finally clears it again,
     * so nothing stays in it between builds.
     */
    private static final VertexOutput STAGING = new VertexOutput();
    private static final BindingOutput STAGED_BINDINGS = new BindingOutput();
    /**
     * Scratch map from host quad to GPU slot, used only while motionData runs and emptied when it
     * exits. Identity keys give a separate slot to quads that are equal but are not the same
     * object.
     */
    private static final Map<BloodShaderTerrain.Quad, Integer> GPU_INDICES = new IdentityHashMap<>();

    /**
     * Vertex bytes in STRIDE layout, with positions relative to originX/Y/Z. Capacity is a power
     * of two, and after construction or updateAnchoredVertices the position sits at count *
     * STRIDE.
     */
    final ByteBuffer data;
    /**
     * Four floats per vertex as written by motionVertex: code, weightB, weightC and offset, or -1
     * followed by zeros for a vertex without usable motion.
     */
    final FloatBuffer motionData;
    /**
     * Three floats per vertex holding the offset of the binding from its anchor; zero for unbound
     * vertices and plain bindings.
     */
    final FloatBuffer relativeData;
    /**
     * Translation currently represented by {@link #data}, {@link #relativeData}, and every
     * {@link Anchor}.
     */
    private double originX;
    private double originY;
    private double originZ;

    /**
     * Face of the single shared anchor recorded by retainAnchored. It stays -1 when the table
     * cannot be updated in place, and then anchoredLayout always fails.
     */
    private byte retainedFace = -1;
    private double retainedX;
    private double retainedY;
    private double retainedZ;
    private double retainedOffset;
    /**
     * Cache for anchor(): the last result, which may be null, and the query point that produced
     * it. The NaN starts and anchorSelected being false keep the first call from hitting the
     * cache.
     */
    private Anchor selectedAnchor;
    private boolean anchorSelected;
    private double selectedAnchorStartX = Double.NaN;
    private double selectedAnchorStartY = Double.NaN;
    private double selectedAnchorStartZ = Double.NaN;
    /**
     * Host quads that hold a GPU slot, in slot order, alongside the code each one reported when
     * motionData ran; prepareGpu compares these codes with the current ones.
     */
    private BloodShaderTerrain.Quad[] gpuQuads;
    private float[] gpuCodes;
    /**
     * Set when a bound vertex got no usable slot, because its triangle index was unknown or all
     * slots were already taken.
     */
    private boolean gpuUnsupported;
    /**
     * Vertices in the table after clipping and culling. This can differ from the input count but
     * is always a multiple of four, because every emit path writes four vertices at a time.
     */
    final int count;
    /**
     * Terrain generation read at the start of build. Frames and updates from any other generation
     * leave vertices at their captured positions.
     */
    final long generation;
    /**
     * Captured local positions, three floats per vertex. restoreOriginal writes them back, and
     * animate falls back to them.
     */
    private final float[] original;
    /**
     * One binding per vertex; null means the vertex always keeps its captured position.
     */
    private final Binding[] bindings;

    /**
     * Copies the staged vertices and bindings out of the shared staging lists, which build clears
     * right afterwards, then derives the GPU motion buffer and the relative-offset buffer from
     * them.
     */
    private BloodShaderAttachments(
            VertexOutput data,
            BindingOutput bindings,
            long generation) {
        this.originX = data.ox;
        this.originY = data.oy;
        this.originZ = data.oz;
        this.generation = generation;
        this.count = data.size();
        // Rounds the capacity up to a power of two of at least 8. Count 12 gives highestOneBit(11)
        // << 1 = 16, and count 8 gives highestOneBit(7) << 1 = 8.
        int capacity = Integer.highestOneBit(Math.max(8, count) - 1) << 1;
        this.data = BufferUtils.createByteBuffer(capacity * STRIDE);
        // Limits the staging buffer to the vertices actually written, so the bulk put copies only
        // them.
        data.data.position(0).limit(count * STRIDE);
        this.data.put(data.data);
        this.original = java.util.Arrays.copyOf(data.original, count * 3);
        this.bindings = java.util.Arrays.copyOf(bindings.items, count);
        // relativeData stamps each anchor with originX/Y/Z, so those fields must already be
        // assigned before this call.
        this.motionData = this.motionData();
        this.relativeData = this.relativeData();
    }

    /**
     * Builds a binding table, or returns {@code null} when the input cannot be bound safely.
     */
    static BloodShaderAttachments build(
            ByteBuffer data,
            int count,
            double ox,
            double oy,
            double oz,
            double offset,
            byte[] anchorFaces,
            double[] anchorCoordinates) {
        // Terrain builds pass fluid type 0, so only hosts whose quads report fluid type 0 can
        // carry them.
        return build(
                data,
                count,
                ox,
                oy,
                oz,
                offset,
                anchorFaces,
                anchorCoordinates,
                (byte) 0);
    }

    /**
     * Builds a table whose pieces are projected onto fluid host surfaces of one type. It takes no
     * anchors, so every quad goes through attachFluid.
     */
    static BloodShaderAttachments buildFluid(
            ByteBuffer data,
            int count,
            double ox,
            double oy,
            double oz,
            double offset,
            byte fluidType) {
        if (fluidType != 1 && fluidType != 2) {
            return null;
        }
        return build(
                data,
                count,
                ox,
                oy,
                oz,
                offset,
                null,
                null,
                fluidType);
    }

    /**
     * True only when the requested type is 0, 1 or 2 and the quad reports exactly that type; type
     * 0 therefore selects the non-fluid hosts.
     */
    private static boolean matchesFluid(BloodShaderTerrain.Quad quad, byte fluidType) {
        return quad != null && (fluidType == 0 || fluidType == 1 || fluidType == 2)
                && quad.fluidType() == fluidType;
    }

    /**
     * Shared build. It validates the input, gathers hosts around the absolute bounds of the
     * vertices and anchors, attaches each quad through the anchored, fluid or terrain path, and
     * copies the staged result into a table. It returns null for invalid input, no usable hosts, a
     * Limit, a build that neither attached nor removed anything, or a terrain change while
     * building.
     */
    private static BloodShaderAttachments build(
            ByteBuffer data,
            int count,
            double ox,
            double oy,
            double oz,
            double offset,
            byte[] anchorFaces,
            double[] anchorCoordinates,
            byte fluidType) {
        boolean fluidSurface = fluidType != 0;
        // The vertices are consumed as quads, so count must be a positive multiple of four no
        // larger than MAX_INPUT.
        if (!BloodShaderTerrain.available() || count <= 0
                || count > MAX_INPUT || (count & 3) != 0 || !Double.isFinite(offset)) {
            return null;
        }
        // Read before any work so that a terrain change during the build can be detected at the
        // end.
        long generation = BloodShaderTerrain.generation();
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        // Absolute bounds are each local position plus the origin. A single non-finite vertex
        // rejects the whole input.
        for (int vertex = 0; vertex < count; vertex++) {
            int base = vertex * STRIDE;
            double x = data.getFloat(base) + ox;
            double y = data.getFloat(base + 4) + oy;
            double z = data.getFloat(base + 8) + oz;
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                return null;
            }
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        if (anchorCoordinates != null) {
            // One anchor triple is used per quad, and triples past count / 4 quads are ignored.
            // With count 8, only entries 0 to 5 are read. Non-finite triples are skipped instead
            // of rejected, because those quads later take the unanchored path.
            for (int coordinate = 0; coordinate + 2 < anchorCoordinates.length
                    && coordinate < count / 4 * 3; coordinate += 3) {
                double x = anchorCoordinates[coordinate];
                double y = anchorCoordinates[coordinate + 1];
                double z = anchorCoordinates[coordinate + 2];
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                    continue;
                }
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
        }
        // Pads every side of the box by PLANE_TOLERANCE so that hosts just touching the bounds are
        // still returned.
        List<BloodShaderTerrain.Quad> hosts = BloodShaderTerrain.find(
                minX - PLANE_TOLERANCE, minY - PLANE_TOLERANCE, minZ - PLANE_TOLERANCE,
                maxX + PLANE_TOLERANCE, maxY + PLANE_TOLERANCE, maxZ + PLANE_TOLERANCE);
        // An empty host list is accepted only when anchor faces are given; every other request
        // needs at least one host.
        if (hosts == null || hosts.size() > MAX_HOSTS
                || hosts.isEmpty() && anchorFaces == null) {
            return null;
        }

        try {
            // Largest distance of the bounds from the origin on any axis, which is the largest
            // local coordinate the float buffer will hold.
            double localCoordinate = Math.max(Math.max(
                    Math.max(Math.abs(minX - ox), Math.abs(maxX - ox)),
                            Math.max(Math.abs(minY - oy), Math.abs(maxY - oy))),
                    Math.max(Math.abs(minZ - oz), Math.abs(maxZ - oz)));
            // The matching tolerance grows with float rounding at that size. For a local
            // coordinate of 16, ulp is 2^-19 ≈ 1.9e-6, so precision ≈ 2e-5 + 7.6e-6 ≈ 2.76e-5.
            double precision = 2.0e-5D + 4.0F * Math.ulp((float) localCoordinate);
            // Terrain matching compares host distances with the absolute offset, while the fluid
            // path keeps the signed offset for projection.
            Budget budget = new Budget(outputLimit(count, hosts.size()),
                    Math.abs(offset), precision);
            budget.fluid = fluidSurface;
            budget.fluidOffset = offset;
            List<Triangle> triangles = new ArrayList<>(hosts.size() * 2);
            // Skips hosts with fewer than four corners or of another fluid type, and leaves out
            // degenerate triangles so that later code can rely on their normals and inverse
            // denominators.
            for (BloodShaderTerrain.Quad quad : hosts) {
                if (quad == null || quad.position == null || quad.position.length < 12
                        || !matchesFluid(quad, fluidType)) {
                    continue;
                }
                Triangle[] quadTriangles = triangles(quad);
                Triangle first = quadTriangles[0];
                Triangle second = quadTriangles[1];
                if (first.valid) {
                    triangles.add(first);
                }
                if (second.valid) {
                    triangles.add(second);
                }
            }
            VertexOutput output = STAGING;
            BindingOutput bindings = STAGED_BINDINGS;
            output.begin(ox, oy, oz);
            bindings.clear();
            // These four vertices are reused for every quad. Earlier output is unaffected because
            // VertexOutput.add serialises a vertex at once, and each Binding reads the vertex
            // values when it is created.
            Vertex v0 = output.input[0];
            Vertex v1 = output.input[1];
            Vertex v2 = output.input[2];
            Vertex v3 = output.input[3];
            for (int i = 0; i < count; i += 4) {
                // Quads past the end of anchorFaces get face -1, which turns off both anchoring
                // and native culling for them.
                budget.face = anchorFaces == null || i / 4 >= anchorFaces.length
                        ? -1 : anchorFaces[i / 4];
                read(data, i, ox, oy, oz, v0);
                read(data, i + 1, ox, oy, oz, v1);
                read(data, i + 2, ox, oy, oz, v2);
                read(data, i + 3, ox, oy, oz, v3);
                // Quad i / 4 uses anchor entries 3 * (i / 4) to 3 * (i / 4) + 2; for vertex 8 that
                // is entries 6 to 8.
                int anchor = i / 4 * 3;
                if (anchorCoordinates != null && anchor + 2 < anchorCoordinates.length
                        && Double.isFinite(anchorCoordinates[anchor])
                        && Double.isFinite(anchorCoordinates[anchor + 1])
                        && Double.isFinite(anchorCoordinates[anchor + 2])) {
                    // A finite anchor binds all four corners to one shared point. Otherwise the
                    // quad is split into corners 0-1-2 and 0-2-3, the same split the hosts use.
                    attachAnchored(v0, v1, v2, v3,
                            anchorCoordinates[anchor], anchorCoordinates[anchor + 1],
                            anchorCoordinates[anchor + 2], triangles, output, bindings, budget);
                } else if (fluidSurface) {
                    attachFluid(v0, v1, v2, triangles, output, bindings, budget);
                    attachFluid(v0, v2, v3, triangles, output, bindings, budget);
                } else {
                    attach(v0, v1, v2, triangles, output, bindings, budget);
                    attach(v0, v2, v3, triangles, output, bindings, budget);
                }
            }
            // A build that attached nothing and culled nothing would only copy its input, so it
            // returns null, as does a build overtaken by a terrain change.
            if (budget.attached == 0 && budget.removed == 0
                    || generation != BloodShaderTerrain.generation()) {
                return null;
            }
            BloodShaderAttachments result =
                    new BloodShaderAttachments(output, bindings, generation);
            // Fluid tables never record a retained layout, so updateAnchored always fails for
            // them.
            if (!fluidSurface) {
                result.retainAnchored(count, anchorFaces, anchorCoordinates, offset);
            }
            return result;
        } catch (Limit exceeded) {
            return null;
        } finally {
            // Runs on success, on a null return and on Limit alike, so no staged vertex or binding
            // outlives the build.
            STAGING.clear();
            STAGED_BINDINGS.clear();
        }
    }

    /**
     * Records the shared face, anchor and offset only when the table maps the input one to one
     * (same vertex count) and every vertex is anchored. Otherwise retainedFace stays at -1.
     */
    private void retainAnchored(
            int sourceCount,
            byte[] faces,
            double[] coordinates,
            double offset) {
        if (count != sourceCount || count == 0 || faces == null || coordinates == null
                || faces.length < count / 4 || coordinates.length < count / 4 * 3) {
            return;
        }
        byte face = faces[0];
        double x = coordinates[0];
        double y = coordinates[1];
        double z = coordinates[2];
        if (face < 0 || face > 5 || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z)) {
            return;
        }
        // Only a table whose quads share one face and one anchor can be updated in place.
        for (int quad = 0; quad < count / 4; quad++) {
            if (faces[quad] != face || coordinates[quad * 3] != x
                    || coordinates[quad * 3 + 1] != y || coordinates[quad * 3 + 2] != z) {
                return;
            }
        }
        // updateAnchoredVertices dereferences each binding's anchor, so one null binding or one
        // plain binding disqualifies the table.
        for (Binding binding : bindings) {
            if (binding == null || binding.anchor == null) {
                return;
            }
        }

        this.retainedFace = face;
        this.retainedX = x;
        this.retainedY = y;
        this.retainedZ = z;
        this.retainedOffset = offset;
    }

    /**
     * True when a new request matches the layout that retainAnchored recorded: same vertex count,
     * terrain generation and offset, and every quad on the retained face and anchor. All
     * comparisons are exact, so an offset that differs only in the last bit fails.
     */
    private boolean anchoredLayout(
            int sourceCount,
            long shaderGeneration,
            byte[] faces,
            double[] coordinates,
            double offset) {
        if (retainedFace < 0 || count != sourceCount || generation != shaderGeneration
                || retainedOffset != offset || faces == null
                || coordinates == null || faces.length < count / 4
                || coordinates.length < count / 4 * 3) {
            return false;
        }
        for (int quad = 0; quad < count / 4; quad++) {
            if (faces[quad] != retainedFace
                    || coordinates[quad * 3] != retainedX
                    || coordinates[quad * 3 + 1] != retainedY
                    || coordinates[quad * 3 + 2] != retainedZ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the vertices in place without rebinding. The checks run in order: the layout first,
     * then prepareGpu must report every host quad current with an unchanged code, then the
     * generation is checked again. Only after all three pass are the vertices copied and the
     * anchors re-originated.
     */
    boolean updateAnchored(
            ByteBuffer data,
            int sourceCount,
            long shaderGeneration,
            double ox,
            double oy,
            double oz,
            double offset,
            byte[] faces,
            double[] coordinates) {
        return anchoredLayout(sourceCount, shaderGeneration, faces, coordinates, offset)
                && prepareGpu() == 1
                && generation == BloodShaderTerrain.generation()
                && updateAnchoredVertices(data, ox, oy, oz);
    }

    /**
     * Validates the whole source before touching any state, so a false return leaves the table
     * unchanged. It then copies the buffer, moves the table to the new origin and recomputes each
     * vertex's offset from its anchor.
     */
    private boolean updateAnchoredVertices(
            ByteBuffer source,
            double sourceX,
            double sourceY,
            double sourceZ) {
        for (int vertex = 0; vertex < count; vertex++) {
            int base = vertex * STRIDE;
            // Byte offset of the first vertex of this vertex's quad; clearing the low two bits of
            // vertex 6 gives vertex 4.
            int faceBase = (vertex & ~3) * STRIDE;
            // The trailing floats at bytes 28 and 32 must match across each quad, the same rule
            // attachAnchored enforces while building.
            if (!Double.isFinite(source.getFloat(base) + sourceX)
                    || !Double.isFinite(source.getFloat(base + 4) + sourceY)
                    || !Double.isFinite(source.getFloat(base + 8) + sourceZ)
                    || source.getFloat(base + 7 * 4) != source.getFloat(faceBase + 7 * 4)
                    || source.getFloat(base + 8 * 4) != source.getFloat(faceBase + 8 * 4)) {
                return false;
            }
        }

        // When the source is another buffer, its position and limit are restored afterwards, so
        // the caller sees them unchanged.
        if (source != data) {
            int position = source.position();
            int limit = source.limit();
            try {
                source.position(0).limit(count * STRIDE);
                data.clear();
                data.put(source);
            } finally {
                source.limit(limit).position(position);
            }
        }
        originX = sourceX;
        originY = sourceY;
        originZ = sourceZ;
        for (int vertex = 0; vertex < count; vertex++) {
            int base = vertex * STRIDE;
            int component = vertex * 3;
            // x, y and z are absolute positions. They give both the local float written back and
            // the offset from the anchor's absolute position.
            double x = data.getFloat(base) + sourceX;
            double y = data.getFloat(base + 4) + sourceY;
            double z = data.getFloat(base + 8) + sourceZ;
            float localX = (float) (x - sourceX);
            float localY = (float) (y - sourceY);
            float localZ = (float) (z - sourceZ);
            original[component] = localX;
            original[component + 1] = localY;
            original[component + 2] = localZ;
            data.putFloat(base, localX);
            data.putFloat(base + 4, localY);
            data.putFloat(base + 8, localZ);
            Binding binding = bindings[vertex];
            Anchor anchor = binding.anchor;
            // The weights stay those of the anchor; only the offset from the anchor's captured
            // position changes. For example, an anchor at x 10.5 and a vertex at 10.75 give
            // relativeX 0.25.
            binding.relativeX = (float) (x - anchor.originalX);
            binding.relativeY = (float) (y - anchor.originalY);
            binding.relativeZ = (float) (z - anchor.originalZ);
            relativeData.put(component, binding.relativeX);
            relativeData.put(component + 1, binding.relativeY);
            relativeData.put(component + 2, binding.relativeZ);
            // Stamps every anchor with the new origin so that Anchor.sample reports displacements
            // against it.
            anchor.origin(generation, sourceX, sourceY, sourceZ);
        }
        // Leaves both buffers in the same position and limit state as after construction.
        data.position(count * STRIDE).limit(data.capacity());
        relativeData.position(0).limit(count * 3);
        return true;
    }

    /**
     * Binds a whole quad to the one best host point near its anchor; its four corners share one
     * Anchor and differ only in their relative offsets. A quad with no matching host is still
     * written, unbound, and is not counted as attached.
     */
    private static void attachAnchored(
            Vertex v0,
            Vertex v1,
            Vertex v2,
            Vertex v3,
            double faceX,
            double faceY,
            double faceZ,
            List<Triangle> triangles,
            List<Vertex> output,
            List<Binding> bindings,
            Budget budget) {
        // The two trailing attributes must be the same on all four corners of the quad.
        for (int field = 11; field < 13; field++) {
            if (v0.values[field] != v1.values[field]
                    || v0.values[field] != v2.values[field]
                    || v0.values[field] != v3.values[field]) {
                throw new Limit();
            }
        }

        // The quad needs four slots, and running out aborts the build instead of dropping the
        // quad.
        if (output.size() + 4 > budget.maximum) {
            throw new Limit();
        }

        Anchor anchor = findAnchor(faceX, faceY, faceZ, triangles, budget);
        appendAnchored(v0, anchor, output, bindings);
        appendAnchored(v1, anchor, output, bindings);
        appendAnchored(v2, anchor, output, bindings);
        appendAnchored(v3, anchor, output, bindings);
        if (anchor != null) {
            budget.attached += 4;
        }
    }

    /**
     * Each vertex gets its own Binding so that it can carry its own offset from the shared anchor.
     */
    private static void appendAnchored(
            Vertex vertex,
            Anchor anchor,
            List<Vertex> output,
            List<Binding> bindings) {
        output.add(vertex);
        bindings.add(anchor == null ? null : new Binding(anchor, vertex));
    }

    /**
     * Searches the hosts for the point that best fits the anchor, among hosts facing mainly along
     * the face's axis. It returns null for faces outside 0 to 5 or when no host passes every test.
     */
    private static Anchor findAnchor(
            double x,
            double y,
            double z,
            List<Triangle> triangles,
            Budget budget) {
        if (budget.face < 0 || budget.face > 5) {
            return null;
        }
        // Faces 0 and 1 map to the Y axis, 2 and 3 to Z, and 4 and 5 to X.
        int axis = budget.face < 2 ? 1 : budget.face < 4 ? 2 : 0;
        Vertex point = new Vertex();
        point.values[0] = x;
        point.values[1] = y;
        point.values[2] = z;
        Anchor best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Triangle triangle : triangles) {
            budget.step();
            // A box test of the anchor point against the host bounds, padded by planeDistance,
            // rejects far hosts cheaply.
            if (!triangle.valid || !triangle.overlaps(
                    x, y, z, x, y, z, budget.planeDistance)) {
                continue;
            }
            // The host must face mainly along the axis of the anchor's face.
            double orientation = Math.abs(axis == 0 ? triangle.nx
                    : axis == 1 ? triangle.ny : triangle.nz);
            // For example, with the Y axis a host normal of (0.6, 0.8, 0) passes because 0.8 is
            // its largest component, while (0.8, 0.6, 0) fails.
            if (orientation + EPS < Math.max(Math.abs(triangle.nx),
                    Math.max(Math.abs(triangle.ny), Math.abs(triangle.nz)))) {
                continue;
            }
            double distance = triangle.distance(point);
            if (Math.abs(distance) > budget.planeDistance) {
                continue;
            }
            Binding grid = triangle.bind(point);
            // Negative weights are clamped to zero and the rest rescaled, which pulls the point
            // onto the triangle. The weights sum to 1 before clamping, so at least one is positive
            // and the clamped sum is at least 1, never zero.
            double wa = Math.max(0.0D, grid.weightA);
            double wb = Math.max(0.0D, grid.weightB);
            double wc = Math.max(0.0D, grid.weightC);
            double sum = wa + wb + wc;
            wa /= sum;
            wb /= sum;
            wc /= sum;
            double gridX = wa * triangle.original[0] + wb * triangle.original[3]
                    + wc * triangle.original[6] + triangle.nx * distance;
            double gridY = wa * triangle.original[1] + wb * triangle.original[4]
                    + wc * triangle.original[7] + triangle.ny * distance;
            double gridZ = wa * triangle.original[2] + wb * triangle.original[5]
                    + wc * triangle.original[8] + triangle.nz * distance;
            // Squared distance from the anchor to the clamped point. An anchor lying outside the
            // triangle by more than precision rejects this host.
            double error = (gridX - x) * (gridX - x)
                    + (gridY - y) * (gridY - y)
                    + (gridZ - z) * (gridZ - z);
            if (error > budget.precision * budget.precision) {
                continue;
            }
            // Prefers a host whose plane distance equals the expected offset, then the smaller
            // error. With offset 0.01, a host at distance 0.01 and error 0 scores 0, while a host
            // at distance 0 scores 0.01, so the first wins.
            double score = Math.abs(Math.abs(distance) - budget.offset) + Math.sqrt(error);
            if (score < bestScore) {
                bestScore = score;
                best = new Anchor(triangle, wa, wb, wc, distance, gridX, gridY, gridZ);
            }
        }
        return best;
    }

    /**
     * Allows eight output vertices per input vertex or 32 per host, at least 128 and at most
     * MAX_OUTPUT. Four vertices and two hosts give max(32, 64) = 64, raised to 128; 4096 vertices
     * give 32768, capped at 16384.
     */
    private static int outputLimit(int inputVertices, int hosts) {
        return Math.min(MAX_OUTPUT, Math.max(128, Math.max(inputVertices * 8, hosts * 32)));
    }

    /**
     * Returns the cached triangle pair of a quad, so that bindings from separate builds share
     * the same {@link Triangle} instances. Both the keys and the pairs are held weakly.
     */
    private static Triangle[] triangles(BloodShaderTerrain.Quad quad) {
        WeakReference<Triangle[]> reference = TRIANGLES.get(quad);
        Triangle[] triangles = reference == null ? null : reference.get();
        if (triangles == null) {
            // triangleFlag recognises exactly these two corner orders, so they must stay in step
            // with it.
            triangles = new Triangle[] {
                    new Triangle(quad, 0, 1, 2),
                    new Triangle(quad, 0, 2, 3)
            };
            TRIANGLES.put(quad, new WeakReference<>(triangles));
            // The shared pair array keeps both triangles reachable from any binding that holds
            // either one, so the weak reference is not cleared while such a binding exists.
            triangles[0].pair = triangles;
            triangles[1].pair = triangles;
        }
        return triangles;
    }

    /**
     * Expands one stored vertex into the 13 doubles of a Vertex. The masks make a stored byte of
     * -56 read as 200, which the cast in VertexOutput.add turns back into the same bits.
     */
    private static void read(
            ByteBuffer data, int vertex, double ox, double oy, double oz,
            Vertex output) {
        int base = vertex * STRIDE;
        output.values[0] = data.getFloat(base) + ox;
        output.values[1] = data.getFloat(base + 4) + oy;
        output.values[2] = data.getFloat(base + 8) + oz;
        output.values[3] = data.getFloat(base + 12);
        output.values[4] = data.getFloat(base + 16);
        for (int i = 0; i < 4; i++) {
            output.values[5 + i] = data.get(base + 20 + i) & 0xFFL;
        }
        output.values[9] = data.getShort(base + 24) & 0xFFFFL;
        output.values[10] = data.getShort(base + 26) & 0xFFFFL;
        output.values[11] = data.getFloat(base + 28);
        output.values[12] = data.getFloat(base + 32);
    }

    /**
     * Attaches one input triangle to terrain hosts. If one coplanar host contains it entirely, it
     * is emitted whole. Otherwise it is clipped against the coplanar hosts, best plane match
     * first, and each piece is bound to the host it fell inside. Pieces no host covers are culled
     * through nativeCulled or emitted unbound.
     */
    private static void attach(
            Vertex a,
            Vertex b,
            Vertex c,
            List<Triangle> triangles,
            List<Vertex> staging,
            List<Binding> staged,
            Budget budget) {
        // Degenerate triangles are dropped silently and count neither as attached nor as removed.
        if (!area(a, b, c)) {
            return;
        }
        for (int i = 11; i < 13; i++) {
            if (a.values[i] != b.values[i] || a.values[i] != c.values[i]) {
                // The trailing attributes must not vary across a triangle that may be split.
                throw new Limit();
            }
        }

        Triangle direct = null;
        double directScore = Double.POSITIVE_INFINITY;
        double minX = Math.min(a.values[0], Math.min(b.values[0], c.values[0]));
        double maxX = Math.max(a.values[0], Math.max(b.values[0], c.values[0]));
        double minY = Math.min(a.values[1], Math.min(b.values[1], c.values[1]));
        double maxY = Math.max(a.values[1], Math.max(b.values[1], c.values[1]));
        double minZ = Math.min(a.values[2], Math.min(b.values[2], c.values[2]));
        double maxZ = Math.max(a.values[2], Math.max(b.values[2], c.values[2]));
        // Picks the best host that could cover part of the triangle; excludes rejects hosts that
        // have all three corners beyond one of their edges.
        for (Triangle triangle : triangles) {
            budget.step();
            if (!triangle.overlaps(minX, minY, minZ,
                    maxX, maxY, maxZ, budget.planeDistance)
                    || !triangle.coplanar(a, b, c, budget.planeDistance)
                    || triangle.excludes(a, b, c)) {
                continue;
            }
            double score = Math.abs(
                    Math.abs(triangle.distance(a)) - budget.offset);
            if (score < directScore) {
                directScore = score;
                direct = triangle;
            }
        }
        // Full containment avoids clipping and the extra vertices it would create.
        if (direct != null && direct.contains(a)
                && direct.contains(b) && direct.contains(c)) {
            emit(a, b, c, direct, staging, staged, budget);
            return;
        }

        // Reuses the budget's three-element list instead of allocating one per triangle; the next
        // call refills it.
        List<Vertex> polygon = budget.initial;
        polygon.clear();
        polygon.add(a);
        polygon.add(b);
        polygon.add(c);
        // With no host at all, the triangle is dropped and counted as removed when nativeCulled
        // reports its box complete, and kept unbound otherwise.
        if (direct == null) {
            if (nativeCulled(polygon, budget)) {
                budget.removed++;
            } else {
                emit(a, b, c, null, staging, staged, budget);
            }
            return;
        }

        List<List<Vertex>> pending = new ArrayList<>();
        pending.add(polygon);
        List<Triangle> nearby = new ArrayList<>();
        // Unlike the direct search, this list keeps hosts that excludes would reject; clipping
        // against such a host produces no inside piece, so they bind nothing.
        for (Triangle triangle : triangles) {
            budget.step();
            if (triangle.overlaps(minX, minY, minZ, maxX, maxY, maxZ, budget.planeDistance)
                    && triangle.coplanar(a, b, c, budget.planeDistance)) {
                nearby.add(triangle);
            }
        }
        // Sorting by the same score as the direct search lets the best-matching host claim
        // overlapping areas first.
        nearby.sort((first, second) -> Double.compare(
                Math.abs(Math.abs(first.distance(a)) - budget.offset),
                Math.abs(Math.abs(second.distance(a)) - budget.offset)));
        for (Triangle triangle : nearby) {
            budget.step();
            if (pending.isEmpty()) {
                break;
            }
            List<List<Vertex>> remaining = new ArrayList<>();

            for (List<Vertex> shape : pending) {
                if (triangle.contains(shape)) {
                    emit(shape, triangle, staging, staged, budget);
                    continue;
                }

                List<Vertex> inside = shape;
                // Cuts the shape along the host's three edges in turn. The part outside each edge
                // is kept for later hosts and the rest goes on to the next edge, so the outside
                // pieces and the final inside piece never overlap.
                for (int edge = 0; edge < 3 && inside.size() >= 3; edge++) {
                    Split split = split(inside, triangle, edge, budget);
                    if (split.outside.size() >= 3) {
                        // Pieces outside this host are retried against the remaining hosts.
                        remaining.add(split.outside);
                    }
                    inside = split.inside;
                }
                if (inside.size() >= 3) {
                    emit(inside, triangle, staging, staged, budget);
                }
                // Checked inside the loop so that a runaway split count aborts as soon as it
                // appears.
                if (remaining.size() > MAX_PENDING) {
                    throw new Limit();
                }
            }
            pending = remaining;
        }
        // Anything that no host claimed is handled like a triangle that had no host.
        for (List<Vertex> shape : pending) {
            if (nativeCulled(shape, budget)) {
                budget.removed++;
            } else {
                emit(shape, null, staging, staged, budget);
            }
        }
    }

    /**
     * Fluid counterpart of attach. It clips the triangle by each upward-facing host's outline in
     * the XZ plane and projects the inside piece onto that host, provided every vertex of the
     * piece lies within offset + PLANE_TOLERANCE of the host height. Hosts are tried in list
     * order, without sorting.
     */
    private static void attachFluid(
            Vertex a,
            Vertex b,
            Vertex c,
            List<Triangle> triangles,
            List<Vertex> staging,
            List<Binding> staged,
            Budget budget) {
        if (!area(a, b, c)) {
            return;
        }

        List<List<Vertex>> pending = new ArrayList<>();
        pending.add(Arrays.asList(a, b, c));
        for (Triangle triangle : triangles) {
            budget.step();
            // Only hosts whose normal points up (ny > EPS) qualify, which also keeps fluidHeight
            // and bindFluid away from a zero divisor.
            if (!triangle.valid || !(triangle.ny > EPS)) {
                continue;
            }
            if (pending.isEmpty()) {
                break;
            }

            List<List<Vertex>> remaining = new ArrayList<>();
            for (List<Vertex> shape : pending) {
                List<Vertex> inside = shape;
                List<List<Vertex>> outside = new ArrayList<>();
                for (int edge = 0; edge < 3 && inside.size() >= 3; edge++) {
                    Split split = split(inside, triangle, edge, budget);
                    if (split.outside.size() >= 3) {
                        outside.add(split.outside);
                    }
                    inside = split.inside;
                }
                // The clipped piece is projected only if every vertex lies close to this host's
                // surface height.
                boolean projectable = inside.size() >= 3;
                if (projectable) {
                    for (Vertex vertex : inside) {
                        budget.step();
                        if (Math.abs(vertex.values[1] - triangle.fluidHeight(vertex))
                                > budget.offset + PLANE_TOLERANCE) {
                            projectable = false;
                            break;
                        }
                    }
                }
                // When the height test fails, the split is discarded and the original shape is
                // retried whole against the next host.
                if (projectable) {
                    emitFluid(inside, triangle, staging, staged, budget);
                    remaining.addAll(outside);
                } else {
                    remaining.add(shape);
                }
                if (remaining.size() > MAX_PENDING) {
                    throw new Limit();
                }
            }
            pending = remaining;
        }

        // Unlike ordinary terrain, an unsupported fluid border is not culled against block
        // coverage.
        for (List<Vertex> shape : pending) {
            emit(shape, null, staging, staged, budget);
        }
    }

    /**
     * Fan-triangulates a polygon and writes each triangle projected onto the host. Each vertex
     * keeps its attributes but takes the host-plane position at its XZ barycentric weights, lifted
     * by the signed fluid offset along the normal.
     */
    private static void emitFluid(
            List<Vertex> polygon,
            Triangle triangle,
            List<Vertex> staging,
            List<Binding> staged,
            Budget budget) {
        for (int i = 1; i + 1 < polygon.size(); i++) {
            Vertex a = polygon.get(0);
            Vertex b = polygon.get(i);
            Vertex c = polygon.get(i + 1);
            if (!area(a, b, c)) {
                continue;
            }
            if (staging.size() + 4 > budget.maximum) {
                throw new Limit();
            }

            Vertex lastVertex = null;
            Binding lastBinding = null;
            for (int vertex = 0; vertex < 3; vertex++) {
                Vertex source = vertex == 0 ? a : vertex == 1 ? b : c;
                Binding fluidBinding = triangle.bindFluid(source, budget.fluidOffset);
                Vertex projected = new Vertex();
                System.arraycopy(source.values, 0, projected.values, 0, source.values.length);
                // For example, on a flat host at y = 64 with normal (0, 1, 0) and offset 0.01,
                // every projected vertex gets y = 64.01 whatever its input y was.
                projected.values[0] = fluidBinding.weightA * triangle.original[0]
                        + fluidBinding.weightB * triangle.original[3]
                        + fluidBinding.weightC * triangle.original[6]
                        + triangle.nx * fluidBinding.offset;
                projected.values[1] = fluidBinding.weightA * triangle.original[1]
                        + fluidBinding.weightB * triangle.original[4]
                        + fluidBinding.weightC * triangle.original[7]
                        + triangle.ny * fluidBinding.offset;
                projected.values[2] = fluidBinding.weightA * triangle.original[2]
                        + fluidBinding.weightB * triangle.original[5]
                        + fluidBinding.weightC * triangle.original[8]
                        + triangle.nz * fluidBinding.offset;
                staging.add(projected);
                staged.add(fluidBinding);
                lastVertex = projected;
                lastBinding = fluidBinding;
            }

            // Repeat the last vertex and its binding so the triangle fills a whole quad.
            staging.add(lastVertex);
            staged.add(lastBinding);
            budget.attached += 4;
        }
    }

    /**
     * Decides whether an unhosted piece may be dropped. It must lie flat in the plane of its
     * anchor face within precision, and the box of its corners, pushed off that plane by offset +
     * precision and shrunk slightly toward the centroid, must be reported complete by the budget's
     * coverage check.
     */
    private static boolean nativeCulled(List<Vertex> polygon, Budget budget) {
        if (budget.face < 0 || budget.face > 5 || polygon.size() < 3) {
            return false;
        }
        int axis = budget.face < 2 ? 1 : budget.face < 4 ? 2 : 0;
        double plane = polygon.get(0).values[axis];
        double centerX = 0.0D;
        double centerY = 0.0D;
        double centerZ = 0.0D;
        for (Vertex vertex : polygon) {
            if (Math.abs(vertex.values[axis] - plane) > budget.precision) {
                return false;
            }
            centerX += vertex.values[0];
            centerY += vertex.values[1];
            centerZ += vertex.values[2];
        }
        centerX /= polygon.size();
        centerY /= polygon.size();
        centerZ /= polygon.size();
        // Even faces push toward the positive axis and odd ones toward the negative. Face 0 with
        // offset 0.01 and precision 2.76e-5 moves the samples by +0.0100276 on Y.
        double depth = (budget.face & 1) == 0 ? 1.0D : -1.0D;
        depth *= budget.offset + budget.precision;
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (Vertex vertex : polygon) {
            // Moving each in-plane coordinate a millionth of the way toward the centroid shrinks
            // the box slightly, so corners lying exactly on a boundary do not reach past it.
            double sampleX = vertex.values[0]
                    + (axis == 0 ? depth : (centerX - vertex.values[0]) * 1.0e-6D);
            double sampleY = vertex.values[1]
                    + (axis == 1 ? depth : (centerY - vertex.values[1]) * 1.0e-6D);
            double sampleZ = vertex.values[2]
                    + (axis == 2 ? depth : (centerZ - vertex.values[2]) * 1.0e-6D);
            minX = Math.min(minX, sampleX);
            minY = Math.min(minY, sampleY);
            minZ = Math.min(minZ, sampleZ);
            maxX = Math.max(maxX, sampleX);
            maxY = Math.max(maxY, sampleY);
            maxZ = Math.max(maxZ, sampleZ);
        }
        return budget.coverage.complete(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Splits a convex polygon by one host edge into the part on the inner side (side ≥ -EPS) and
     * the rest. When all vertices fall on one side, the input list itself goes to that side and an
     * immutable empty list to the other, so callers must not modify the results.
     */
    private static Split split(
            List<Vertex> polygon,
            Triangle triangle,
            int edge,
            Budget budget) {
        boolean inside = false;
        boolean outside = false;
        for (Vertex vertex : polygon) {
            budget.step();
            if (triangle.clipSide(vertex, edge, budget.fluid) >= -EPS) {
                inside = true;
            } else {
                outside = true;
            }
        }
        if (!outside) {
            return new Split(polygon, Collections.emptyList());
        }
        if (!inside) {
            return new Split(Collections.emptyList(), polygon);
        }

        Split result = new Split(new ArrayList<>(), new ArrayList<>());
        // Starts from the last vertex so that the closing edge back to the first vertex is handled
        // too.
        Vertex previous = polygon.get(polygon.size() - 1);
        double previousSide = triangle.clipSide(previous, edge, budget.fluid);
        boolean previousInside = previousSide >= -EPS;

        for (Vertex current : polygon) {
            budget.step();
            double side = triangle.clipSide(current, edge, budget.fluid);
            boolean currentInside = side >= -EPS;
            if (currentInside != previousInside) {
                // Crossing point along the edge: previous side 0.2 and current side -0.6 give 0.2
                // / 0.8 = 0.25. One side is at least -EPS and the other below it, so the divisor
                // is never zero, and the clamp absorbs rounding outside [0, 1].
                double factor = previousSide / (previousSide - side);
                factor = Math.max(0.0D, Math.min(1.0D, factor));
                Vertex cut = interpolate(previous, current, factor);
                append(result.inside, cut);
                append(result.outside, cut);
            }
            append(currentInside ? result.inside : result.outside, current);
            previous = current;
            previousSide = side;
            previousInside = currentInside;
        }
        close(result.inside);
        close(result.outside);
        // Each cut adds vertices; more than 16 on either side aborts the build.
        if (result.inside.size() > 16 || result.outside.size() > 16) {
            throw new Limit();
        }
        return result;
    }

    /**
     * Blends all 13 values linearly, including the byte and short attributes, which
     * VertexOutput.add rounds back to integers.
     */
    private static Vertex interpolate(Vertex a, Vertex b, double factor) {
        Vertex result = new Vertex();
        for (int i = 0; i < result.values.length; i++) {
            result.values[i] = a.values[i] + (b.values[i] - a.values[i]) * factor;
        }
        return result;
    }

    /**
     * Skips a vertex that repeats the previous one within EPS, judged on position alone, so that a
     * cut landing on a corner does not duplicate it.
     */
    private static void append(List<Vertex> polygon, Vertex vertex) {
        if (polygon.isEmpty() || !same(polygon.get(polygon.size() - 1), vertex)) {
            polygon.add(vertex);
        }
    }

    /**
     * Removes a last vertex equal to the first, which appears when the walk both starts and ends
     * at the same cut.
     */
    private static void close(List<Vertex> polygon) {
        if (polygon.size() > 1 && same(polygon.get(0), polygon.get(polygon.size() - 1))) {
            polygon.remove(polygon.size() - 1);
        }
    }

    private static boolean same(Vertex a, Vertex b) {
        return Math.abs(a.values[0] - b.values[0]) < EPS
                && Math.abs(a.values[1] - b.values[1]) < EPS
                && Math.abs(a.values[2] - b.values[2]) < EPS;
    }

    /**
     * True when twice the triangle's area exceeds 1e-10, that is, when the squared cross product
     * exceeds 1e-20. Two perpendicular legs of 1e-5 give a cross length of exactly 1e-10, which
     * counts as degenerate.
     */
    private static boolean area(Vertex a, Vertex b, Vertex c) {
        double ux = b.values[0] - a.values[0];
        double uy = b.values[1] - a.values[1];
        double uz = b.values[2] - a.values[2];
        double vx = c.values[0] - a.values[0];
        double vy = c.values[1] - a.values[1];
        double vz = c.values[2] - a.values[2];
        double cx = uy * vz - uz * vy;
        double cy = uz * vx - ux * vz;
        double cz = ux * vy - uy * vx;
        return cx * cx + cy * cy + cz * cz > 1.0e-20D;
    }

    /**
     * Fan-triangulates from the first vertex. This works because the pieces produced by split stay
     * convex.
     */
    private static void emit(
            List<Vertex> polygon, Triangle triangle, List<Vertex> staging,
            List<Binding> staged, Budget budget) {
        for (int i = 1; i + 1 < polygon.size(); i++) {
            Vertex a = polygon.get(0);
            Vertex b = polygon.get(i);
            Vertex c = polygon.get(i + 1);
            if (area(a, b, c)) {
                emit(a, b, c, triangle, staging, staged, budget);
            }
        }
    }

    /**
     * Writes a triangle as a quad by repeating its third vertex. The repeated vertex shares the
     * third vertex's Binding object, which lets animate reuse the position it has just computed.
     */
    private static void emit(
            Vertex a,
            Vertex b,
            Vertex c,
            Triangle triangle,
            List<Vertex> staging,
            List<Binding> staged,
            Budget budget) {
        if (staging.size() + 4 > budget.maximum) {
            throw new Limit();
        }
        staging.add(a);
        staged.add(triangle == null ? null : triangle.bind(a));
        staging.add(b);
        staged.add(triangle == null ? null : triangle.bind(b));
        staging.add(c);
        Binding cBinding = triangle == null ? null : triangle.bind(c);
        staged.add(cBinding);
        staging.add(c);
        staged.add(cBinding);
        if (triangle != null) {
            budget.attached += 4;
        }
    }

    /**
     * Packs each binding into four floats and gives each distinct host quad a GPU slot, filling
     * gpuQuads and gpuCodes. The motion code is the quad's code plus the triangle index, so a quad
     * code of 6 gives 7 for the second triangle. A negative quad code leaves the vertex at -1
     * without setting gpuUnsupported; prepareGpu reports that case instead.
     */
    private FloatBuffer motionData() {
        // Each distinct host quad gets one GPU slot; bindings beyond the slot limit mark the
        // table as unsupported.
        FloatBuffer output = BufferUtils.createFloatBuffer(Math.max(1, count * 4));
        BloodShaderTerrain.Quad[] staged =
                new BloodShaderTerrain.Quad[Math.min(256, count)];
        float[] stagedCodes = new float[staged.length];
        int gpuTriangles = 0;
        try {
        for (Binding binding : bindings) {
            int code = binding == null ? -1 : triangleFlag(binding.triangle);
            float motionCode = -1.0F;
            if (binding != null && code < 0) {
                gpuUnsupported = true;
            }
            if (binding != null && code >= 0) {
                BloodShaderTerrain.Quad quad = binding.triangle.quad;
                Integer index = GPU_INDICES.get(quad);
                if (index == null && gpuTriangles < staged.length) {
                    index = gpuTriangles++;
                    GPU_INDICES.put(quad, index);
                    staged[index] = quad;
                    stagedCodes[index] = quad.gpuCode(0);
                }
                if (index != null && stagedCodes[index] >= 0.0F) {
                    motionCode = stagedCodes[index] + code;
                } else if (index == null) {
                    gpuUnsupported = true;
                }
            }
            motionVertex(output, binding, motionCode);
        }
        output.flip();
        gpuQuads = java.util.Arrays.copyOf(staged, gpuTriangles);
        gpuCodes = java.util.Arrays.copyOf(stagedCodes, gpuTriangles);
        return output;
        } finally {
            // GPU_INDICES is static scratch, so it is emptied even when packing throws.
            GPU_INDICES.clear();
        }
    }

    /**
     * Index of the triangle within its quad: {@code 0} for corners 0, 1, 2, {@code 1} for
     * corners 0, 2, 3, otherwise {@code -1}.
     */
    private static int triangleFlag(Triangle triangle) {
        if (triangle.fx == 0 && triangle.fy == 1 && triangle.fz == 2) {
            return 0;
        }
        if (triangle.fx == 0 && triangle.fy == 2 && triangle.fz == 3) {
            return 1;
        }
        return -1;
    }

    /**
     * Only weightB and weightC are written. Every binding built here has weights summing to one,
     * so weightA follows from the other two.
     */
    private static void motionVertex(FloatBuffer output, Binding binding, float code) {
        if (binding == null || code < 0.0F) {
            output.put(-1.0F).put(0.0F).put(0.0F).put(0.0F);
        } else {
            output.put(code).put((float) binding.weightB)
                    .put((float) binding.weightC).put((float) binding.offset);
        }
    }

    /**
     * Packs each binding's relative offset and stamps every anchor with this table's generation
     * and origin, which Anchor.sample needs.
     */
    private FloatBuffer relativeData() {
        FloatBuffer output = BufferUtils.createFloatBuffer(Math.max(1, count * 3));
        for (Binding binding : bindings) {
            output.put(binding == null ? 0.0F : binding.relativeX)
                    .put(binding == null ? 0.0F : binding.relativeY)
                    .put(binding == null ? 0.0F : binding.relativeZ);
            if (binding != null && binding.anchor != null) {
                binding.anchor.origin(generation, originX, originY, originZ);
            }
        }
        output.flip();
        return output;
    }

    /**
     * Returns the anchor nearest to the given point, or the first anchor when the point is not
     * finite. Without anchors, one is built from the nearest bound vertex. The result is cached
     * for repeated queries with the same point.
     */
    Anchor anchor(double blockX, double blockY, double blockZ) {
        boolean exact = Double.isFinite(blockX)
                && Double.isFinite(blockY) && Double.isFinite(blockZ);
        // Every non-finite query is turned into NaN so that all such queries share one cache
        // entry; Double.compare treats NaN as equal to itself.
        if (!exact) {
            blockX = Double.NaN;
            blockY = Double.NaN;
            blockZ = Double.NaN;
        }
        if (anchorSelected && Double.compare(blockX, selectedAnchorStartX) == 0
                && Double.compare(blockY, selectedAnchorStartY) == 0
                && Double.compare(blockZ, selectedAnchorStartZ) == 0) {
            return selectedAnchor;
        }

        Anchor nearest = null;
        Anchor previous = null;
        Binding fallback = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        double fallbackDistance = Double.POSITIVE_INFINITY;
        double fallbackX = 0.0D;
        double fallbackY = 0.0D;
        double fallbackZ = 0.0D;
        for (Binding binding : bindings) {
            if (binding == null) {
                continue;
            }
            if (binding.anchor != null) {
                Anchor anchor = binding.anchor;
                // Consecutive bindings usually share an anchor, so the distance is measured only
                // when the anchor changes.
                if (anchor != previous) {
                    previous = anchor;
                    double distance = exact
                            ? squaredDistance(anchor.originalX, anchor.originalY,
                                    anchor.originalZ, blockX, blockY, blockZ) : 0.0D;
                    if (nearest == null || distance < nearestDistance) {
                        nearest = anchor;
                        nearestDistance = distance;
                    }
                    // Without a point every anchor scores 0, so the first anchor found is taken.
                    if (!exact) {
                        break;
                    }
                }
            } else if (nearest == null && (exact || fallback == null)) {
                // Fallback for tables without anchors: the binding's captured position on its
                // host, lifted by its offset. Once any anchor has been found these are no longer
                // measured, and without a point only the first such binding is used.
                Triangle triangle = binding.triangle;
                double x = binding.weightA * triangle.original[0]
                        + binding.weightB * triangle.original[3]
                        + binding.weightC * triangle.original[6]
                        + triangle.nx * binding.offset;
                double y = binding.weightA * triangle.original[1]
                        + binding.weightB * triangle.original[4]
                        + binding.weightC * triangle.original[7]
                        + triangle.ny * binding.offset;
                double z = binding.weightA * triangle.original[2]
                        + binding.weightB * triangle.original[5]
                        + binding.weightC * triangle.original[8]
                        + triangle.nz * binding.offset;
                double distance = exact
                        ? squaredDistance(x, y, z, blockX, blockY, blockZ) : 0.0D;
                if (fallback == null || distance < fallbackDistance) {
                    fallback = binding;
                    fallbackDistance = distance;
                    fallbackX = x;
                    fallbackY = y;
                    fallbackZ = z;
                }
            }
        }
        // The fallback anchor is stamped here, because it did not exist when relativeData ran.
        if (nearest == null && fallback != null) {
            nearest = new Anchor(
                    fallback.triangle,
                    fallback.weightA,
                    fallback.weightB,
                    fallback.weightC,
                    fallback.offset,
                    fallbackX,
                    fallbackY,
                    fallbackZ);
            nearest.origin(generation, originX, originY, originZ);
        }
        // A null result is cached too, so repeated misses for the same point do not rescan the
        // bindings.
        anchorSelected = true;
        selectedAnchorStartX = blockX;
        selectedAnchorStartY = blockY;
        selectedAnchorStartZ = blockZ;
        return selectedAnchor = nearest;
    }

    private static double squaredDistance(
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz) {
        double x = ax - bx;
        double y = ay - by;
        double z = az - bz;
        return x * x + y * y + z * z;
    }

    /**
     * Whether any vertex is bound to a host quad, whether or not that host has GPU motion data.
     */
    boolean hasMotionBindings() {
        return gpuUnsupported || gpuQuads.length != 0;
    }

    /**
     * {@code -1}: a host quad is gone or its GPU code changed; {@code -2}: some binding has no
     * GPU code; {@code 1}: every host quad is current; {@code 0}: there are no host quads.
     */
    int prepareGpu() {
        boolean retry = false;
        boolean replace = false;
        boolean refreshed = gpuUnsupported;
        for (int i = 0; i < gpuQuads.length; i++) {
            BloodShaderTerrain.Quad quad = gpuQuads[i];
            // touch is called for every slot, because the loop never stops early.
            boolean present = quad.touch();
            if (gpuCodes[i] < 0.0F) {
                refreshed = true;
            } else if (present && quad.gpuCode(0) == gpuCodes[i]) {
                replace = true;
            } else {
                retry = true;
            }
        }
        // A stale quad outranks a missing code, which outranks current quads. One current quad and
        // one whose code changed give -1.
        return retry ? -1 : refreshed ? -2 : replace ? 1 : 0;
    }

    /**
     * Writes every vertex's captured position back into the buffer.
     *
     * @return {@code true} if any vertex changed
     */
    boolean restoreOriginal(ByteBuffer output) {
        boolean changed = false;

        for (int vertex = 0; vertex < count; vertex++) {
            int base = vertex * STRIDE;
            int component = vertex * 3;
            // put skips floats whose bits already match, so a buffer that already holds the
            // captured positions reports false.
            changed |= put(output, base, original[component]);
            changed |= put(output, base + 4, original[component + 1]);
            changed |= put(output, base + 8, original[component + 2]);
        }

        return changed;
    }

    /**
     * Writes the positions of bound vertices, following their deformed host triangles in this
     * frame; other vertices keep their captured positions.
     *
     * @return {@code true} if any position changed
     */
    boolean animate(ByteBuffer output, Frame frame) {
        // A frame from another terrain generation, or one whose matrices could not be inverted,
        // leaves every vertex at its captured position.
        boolean available = frame.enabled && generation == frame.generation;
        boolean changed = false;
        Binding cachedBinding = null;
        float cachedOffsetX = 0.0F;
        float cachedOffsetY = 0.0F;
        float cachedOffsetZ = 0.0F;

        for (int vertex = 0; vertex < count; vertex++) {
            Binding binding = bindings[vertex];
            float offsetX = original[vertex * 3];
            float offsetY = original[vertex * 3 + 1];
            float offsetZ = original[vertex * 3 + 2];

            // The fourth vertex of each emitted triangle repeats the third one's Binding, so it
            // reuses that result instead of recomputing it.
            if (binding != null && binding == cachedBinding) {
                offsetX = cachedOffsetX;
                offsetY = cachedOffsetY;
                offsetZ = cachedOffsetZ;
            } else if (available && binding != null
                    && binding.triangle.update(frame)) {
                Triangle triangle = binding.triangle;
                // Interpolates the homogeneous corners with the barycentric weights and divides by
                // the interpolated w, rather than dividing each corner first.
                double vertexW = binding.weightA * triangle.deformed[3]
                        + binding.weightB * triangle.deformed[7]
                        + binding.weightC * triangle.deformed[11];
                if (Double.isFinite(vertexW) && Math.abs(vertexW) > 1.0e-10D) {
                    // The position is the deformed host point plus the deformed normal times the
                    // offset, plus the anchor-relative offset, minus the frame offset. The
                    // relative part is zero for plain bindings.
                    double modelX = (binding.weightA * triangle.deformed[0]
                            + binding.weightB * triangle.deformed[4]
                            + binding.weightC * triangle.deformed[8]) / vertexW
                            + triangle.normalX * binding.offset + binding.relativeX
                            - frame.offsetX;
                    double modelY = (binding.weightA * triangle.deformed[1]
                            + binding.weightB * triangle.deformed[5]
                            + binding.weightC * triangle.deformed[9]) / vertexW
                            + triangle.normalY * binding.offset + binding.relativeY
                            - frame.offsetY;
                    double modelZ = (binding.weightA * triangle.deformed[2]
                            + binding.weightB * triangle.deformed[6]
                            + binding.weightC * triangle.deformed[10]) / vertexW
                            + triangle.normalZ * binding.offset + binding.relativeZ
                            - frame.offsetZ;
                    // Results that overflow float keep the captured position.
                    if (Float.isFinite((float) modelX) && Float.isFinite((float) modelY)
                            && Float.isFinite((float) modelZ)) {
                        offsetX = (float) modelX;
                        offsetY = (float) modelY;
                        offsetZ = (float) modelZ;
                    }
                }
            }

            cachedBinding = binding;
            cachedOffsetX = offsetX;
            cachedOffsetY = offsetY;
            cachedOffsetZ = offsetZ;

            int base = vertex * STRIDE;
            changed |= put(output, base, offsetX);
            changed |= put(output, base + 4, offsetY);
            changed |= put(output, base + 8, offsetZ);
        }

        return changed;
    }

    /**
     * Compares raw bits, so 0.0 against -0.0, or two different NaN payloads, count as a change and
     * are written.
     */
    private static boolean put(ByteBuffer output, int position, float value) {
        if (Float.floatToRawIntBits(output.getFloat(position))
                == Float.floatToRawIntBits(value)) {
            return false;
        }
        output.putFloat(position, value);
        return true;
    }

    /**
     * Camera matrices captured for one frame.
     */
    static final class Frame {
        private final FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
        private final Matrix4f modelView = new Matrix4f();
        private final Matrix4f projection = new Matrix4f();
        private final Matrix4f matrix = new Matrix4f();
        private final Matrix4f inverse = new Matrix4f();
        /**
         * Incremented by each begin. Triangle.update caches per frame and serial, so each begin
         * makes every host recompute once.
         */
        long serial;
        long generation;
        /**
         * True only when the terrain is available and projection times model-view is invertible.
         */
        boolean enabled;
        double offsetX;
        double offsetY;
        double offsetZ;

        /**
         * Reads the projection and model-view matrices from the current GL context, so it must run
         * with that context current and the wanted matrices loaded.
         */
        void begin(double ox, double oy, double oz) {
            serial++;
            offsetX = ox;
            offsetY = oy;
            offsetZ = oz;
            enabled = false;
            generation = BloodShaderTerrain.generation();
            if (!BloodShaderTerrain.available()) {
                return;
            }
            buffer.clear();
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, buffer);
            modelView.load(buffer);
            buffer.clear();
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, buffer);
            projection.load(buffer);
            // Matrix4f.mul(left, right, dest) stores left times right, so matrix maps model space
            // to clip space.
            Matrix4f.mul(projection, modelView, matrix);
            // invert returns null for a singular matrix, which leaves the frame disabled.
            enabled = Matrix4f.invert(matrix, inverse) != null;
        }

        /**
         * Stores the inverse of projection times model-view into the buffer.
         */
        void inverse(FloatBuffer output) {
            output.clear();
            inverse.store(output);
            output.flip();
        }

        /**
         * Multiplies one corner's clip coordinates, four floats per corner, by the inverse matrix.
         * LWJGL's mIJ is column I, row J, so each line is one row of the product. The result stays
         * homogeneous, and the divide by w happens later.
         */
        void unproject(float[] clip, int vertex, double[] deformed, int offset) {
            int base = vertex * 4;
            double x = clip[base];
            double y = clip[base + 1];
            double z = clip[base + 2];
            double w = clip[base + 3];
            deformed[offset] = inverse.m00 * x + inverse.m10 * y + inverse.m20 * z + inverse.m30 * w;
            deformed[offset + 1] = inverse.m01 * x + inverse.m11 * y + inverse.m21 * z + inverse.m31 * w;
            deformed[offset + 2] = inverse.m02 * x + inverse.m12 * y + inverse.m22 * z + inverse.m32 * w;
            deformed[offset + 3] = inverse.m03 * x + inverse.m13 * y + inverse.m23 * z + inverse.m33 * w;
        }
    }

    /**
     * One half of a host quad, holding corners fx, fy and fz with precomputed plane data: the unit
     * normal from (b - a) × (c - a), the dot products for barycentric solving, the inward edge
     * planes and the bounds. deformed and the normal fields hold the per-frame state filled in by
     * update.
     */
    private static final class Triangle {
        final BloodShaderTerrain.Quad quad;
        final int fx;
        final int fy;
        final int fz;
        final double[] original = new double[9];
        final double[] deformed = new double[12];
        /**
         * Per edge, an in-plane inward normal n × e and a constant such that side(p) = (n × e) ·
         * (p - edge start). The values scale with edge length.
         */
        final double[] edges = new double[12];
        final double ux;
        final double uy;
        final double uz;
        final double vx;
        final double vy;
        final double vz;
        final double nx;
        final double ny;
        final double nz;
        final double uu;
        final double uv;
        final double vv;
        /**
         * Equals |u × v|², the squared length of the unnormalised normal (Lagrange's identity).
         */
        final double denominator;
        final double inverseDenominator;
        final double minX;
        final double minY;
        final double minZ;
        final double maxX;
        final double maxY;
        final double maxZ;
        /**
         * False for degenerate triangles, which build leaves out of the host list.
         */
        final boolean valid;
        /**
         * Cache key for update: the frame and its serial when the deformed corners were last
         * computed.
         */
        long updatedSerial = Long.MIN_VALUE;
        Frame updatedFrame;
        /**
         * Shared array of both triangles of the quad, which keeps the sibling and the cache entry
         * reachable.
         */
        Triangle[] pair;
        boolean deformedValid;
        double normalX;
        double normalY;
        double normalZ;

        Triangle(BloodShaderTerrain.Quad quad, int a, int b, int c) {
            this.quad = quad;
            fx = a;
            fy = b;
            fz = c;
            // Corner k of the quad occupies position[3k] to position[3k + 2].
            System.arraycopy(quad.position, a * 3, original, 0, 3);
            System.arraycopy(quad.position, b * 3, original, 3, 3);
            System.arraycopy(quad.position, c * 3, original, 6, 3);

            minX = Math.min(original[0], Math.min(original[3], original[6]));
            maxX = Math.max(original[0], Math.max(original[3], original[6]));
            minY = Math.min(original[1], Math.min(original[4], original[7]));
            maxY = Math.max(original[1], Math.max(original[4], original[7]));
            minZ = Math.min(original[2], Math.min(original[5], original[8]));
            maxZ = Math.max(original[2], Math.max(original[5], original[8]));
            ux = original[3] - original[0];
            uy = original[4] - original[1];
            uz = original[5] - original[2];
            vx = original[6] - original[0];
            vy = original[7] - original[1];
            vz = original[8] - original[2];
            double cx = uy * vz - uz * vy;
            double cy = uz * vx - ux * vz;
            double cz = ux * vy - uy * vx;
            double length = Math.sqrt(cx * cx + cy * cy + cz * cz);
            nx = cx / length;
            ny = cy / length;
            nz = cz / length;
            uu = ux * ux + uy * uy + uz * uz;
            uv = ux * vx + uy * vy + uz * vz;
            vv = vx * vx + vy * vy + vz * vz;
            denominator = uu * vv - uv * uv;
            inverseDenominator = 1.0D / denominator;

            // For edge 0 with n = (0, 1, 0) and e = (0, 0, 1), the edge normal is (1, 0, 0), so
            // points with larger x lie on the inner side.
            for (int edge = 0; edge < 3; edge++) {
                int from = edge * 3;
                int to = ((edge + 1) % 3) * 3;
                double ex = original[to] - original[from];
                double ey = original[to + 1] - original[from + 1];
                double ez = original[to + 2] - original[from + 2];
                edges[edge * 4] = ny * ez - nz * ey;
                edges[edge * 4 + 1] = nz * ex - nx * ez;
                edges[edge * 4 + 2] = nx * ey - ny * ex;
                edges[edge * 4 + 3] = -(edges[edge * 4]
                        * (original[from] - original[0])
                        + edges[edge * 4 + 1] * (original[from + 1] - original[1])
                        + edges[edge * 4 + 2] * (original[from + 2] - original[2]));
            }
            this.valid = Double.isFinite(length) && length > 1.0e-10D
                    && denominator > 1.0e-20D;
        }

        /**
         * Box test with the host box grown by padding on every side.
         */
        boolean overlaps(
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ,
                double padding) {
            return maxX >= this.minX - padding && minX <= this.maxX + padding
                    && maxY >= this.minY - padding && minY <= this.maxY + padding
                    && maxZ >= this.minZ - padding && minZ <= this.maxZ + padding;
        }

        boolean contains(List<Vertex> polygon) {
            for (Vertex vertex : polygon) {
                if (!contains(vertex)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Inside test on the plane projection only; distance from the plane is checked separately
         * by coplanar.
         */
        boolean contains(Vertex vertex) {
            return side(vertex, 0) >= -EPS
                    && side(vertex, 1) >= -EPS
                    && side(vertex, 2) >= -EPS;
        }

        /**
         * True when all three points lie beyond the same edge. This is a conservative test: a
         * triangle can miss the host without being excluded.
         */
        boolean excludes(Vertex a, Vertex b, Vertex c) {
            for (int edge = 0; edge < 3; edge++) {
                if (side(a, edge) < -EPS
                        && side(b, edge) < -EPS
                        && side(c, edge) < -EPS) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Signed distance along the unit normal from the plane through corner 0.
         */
        double distance(Vertex vertex) {
            return nx * (vertex.values[0] - original[0])
                    + ny * (vertex.values[1] - original[1])
                    + nz * (vertex.values[2] - original[2]);
        }

        /**
         * Requires point a within planeDistance of the plane, and b and c at the same distance as
         * a within 1e-5, so the triangle must run parallel to the host.
         */
        boolean coplanar(Vertex a, Vertex b, Vertex c, double planeDistance) {
            double da = distance(a);
            double db = distance(b);
            double dc = distance(c);
            return Math.abs(da) <= planeDistance
                    && Math.abs(db - da) < 1.0e-5D
                    && Math.abs(dc - da) < 1.0e-5D;
        }

        double side(Vertex vertex, int edge) {
            int base = edge * 4;
            return edges[base] * (vertex.values[0] - original[0])
                    + edges[base + 1] * (vertex.values[1] - original[1])
                    + edges[base + 2] * (vertex.values[2] - original[2])
                    + edges[base + 3];
        }

        /**
         * Solves p - a = B·u + C·v in the plane through the dot-product normal equations and keeps
         * the signed plane distance as offset. Corners (0,0,0), (1,0,0), (0,0,1) and point (0.25,
         * 0.1, 0.5) give B 0.25, C 0.5, A 0.25 and offset -0.1, since the normal is (0, -1, 0).
         */
        Binding bind(Vertex vertex) {
            double dx = vertex.values[0] - original[0];
            double dy = vertex.values[1] - original[1];
            double dz = vertex.values[2] - original[2];
            double du = dx * ux + dy * uy + dz * uz;
            double dv = dx * vx + dy * vy + dz * vz;
            double weightB = (vv * du - uv * dv) * inverseDenominator;
            double weightC = (uu * dv - uv * du) * inverseDenominator;
            return new Binding(this, 1.0D - weightB - weightC, weightB,
                    weightC, distance(vertex));
        }

        /**
         * In fluid mode, positive values lie inside for hosts whose normal points up, which
         * matches the filter in attachFluid. With corners (0,0,0), (0,0,1), (1,0,0), edge 0
         * returns the vertex's x.
         */
        double clipSide(Vertex vertex, int edge, boolean fluid) {
            if (!fluid) {
                return side(vertex, edge);
            }

            // Fluid surfaces are clipped by the host's edges projected onto the XZ plane.
            int from = edge * 3;
            int to = ((edge + 1) % 3) * 3;
            return (original[to + 2] - original[from + 2])
                    * (vertex.values[0] - original[from])
                    - (original[to] - original[from]) * (vertex.values[2] - original[from + 2]);
        }

        /**
         * Y of the host plane at the vertex's X and Z, solved from n · (p - corner 0) = 0; callers
         * only pass hosts with ny > EPS.
         */
        double fluidHeight(Vertex vertex) {
            return original[1] - (nx * (vertex.values[0] - original[0])
                    + nz * (vertex.values[2] - original[2])) / ny;
        }

        /**
         * Barycentric weights from X and Z alone. The denominator equals minus the Y component of
         * the unnormalised normal, so it is nonzero for upward hosts. The given offset takes the
         * place of the plane distance.
         */
        Binding bindFluid(Vertex vertex, double offset) {
            double dx = vertex.values[0] - original[0];
            double dz = vertex.values[2] - original[2];
            double denominator = ux * vz - uz * vx;
            double weightB = (dx * vz - dz * vx) / denominator;
            double weightC = (ux * dz - uz * dx) / denominator;
            return new Binding(this, 1.0D - weightB - weightC, weightB, weightC, offset);
        }

        /**
         * Computes the deformed corners once per frame serial. deformedValid is cleared before the
         * checks, so a failure is remembered for the rest of the frame. It needs a current quad
         * with at least 16 clip floats, four per corner.
         */
        boolean update(Frame frame) {
            if (updatedFrame == frame && updatedSerial == frame.serial) {
                return deformedValid;
            }

            updatedFrame = frame;
            updatedSerial = frame.serial;
            deformedValid = false;
            if (!quad.current() || quad.clip == null || quad.clip.length < 16) {
                return false;
            }
            frame.unproject(quad.clip, fx, deformed, 0);
            frame.unproject(quad.clip, fy, deformed, 4);
            frame.unproject(quad.clip, fz, deformed, 8);
            for (double value : deformed) {
                if (!Double.isFinite(value)) {
                    return false;
                }
            }
            if (Math.abs(deformed[3]) < 1.0e-10D
                    || Math.abs(deformed[7]) < 1.0e-10D
                    || Math.abs(deformed[11]) < 1.0e-10D) {
                return false;
            }

            // Divides each corner by its w to get the deformed normal, with the same (b - a) × (c
            // - a) winding as the constructor's normal.
            double ax = deformed[0] / deformed[3];
            double ay = deformed[1] / deformed[3];
            double az = deformed[2] / deformed[3];
            double bx = deformed[4] / deformed[7] - ax;
            double by = deformed[5] / deformed[7] - ay;
            double bz = deformed[6] / deformed[7] - az;
            double cx = deformed[8] / deformed[11] - ax;
            double cy = deformed[9] / deformed[11] - ay;
            double cz = deformed[10] / deformed[11] - az;
            double tx = by * cz - bz * cy;
            double ty = bz * cx - bx * cz;
            double tz = bx * cy - by * cx;
            double length = Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (!Double.isFinite(length) || length < 1.0e-10D) {
                return false;
            }

            normalX = tx / length;
            normalY = ty / length;
            normalZ = tz / length;
            deformedValid = true;
            return true;
        }
    }

    /**
     * Point on a host triangle whose position follows the deformed triangle.
     */
    static final class Anchor {
        final Triangle triangle;
        final double weightA;
        final double weightB;
        final double weightC;
        final double offset;
        /**
         * Absolute position captured at build time: the host point plus the normal times the
         * offset.
         */
        final double originalX;
        final double originalY;
        final double originalZ;
        /**
         * Generation and table origin set by origin(); sample works only for frames of that
         * generation.
         */
        private long generation;
        private double originX;
        private double originY;
        private double originZ;

        Anchor(Triangle triangle, double weightA, double weightB, double weightC, double offset,
                double originalX, double originalY, double originalZ) {
            this.triangle = triangle;
            this.weightA = weightA;
            this.weightB = weightB;
            this.weightC = weightC;
            this.offset = offset;
            this.originalX = originalX;
            this.originalY = originalY;
            this.originalZ = originalZ;
        }

        private void origin(long generation, double x, double y, double z) {
            this.generation = generation;
            originX = x;
            originY = y;
            originZ = z;
        }

        /**
         * Writes the delta from this anchor's starting position to its current deformed
         * position. A miss leaves zeros.
         *
         * @param delta output delta for x, y, and z; it is set to a zero vector before solving
         * @return {@code true} when the host triangle was current in this frame
         * @throws IllegalArgumentException if {@code delta} cannot hold three components
         */
        boolean sample(Frame frame, double[] delta) {
            if (delta == null || delta.length < 3) {
                throw new IllegalArgumentException("Three displacement components required");
            }

            delta[0] = 0.0D;
            delta[1] = 0.0D;
            delta[2] = 0.0D;
            if (!frame.enabled || generation != frame.generation
                    || !triangle.update(frame)) {
                return false;
            }

            double vertexW = weightA * triangle.deformed[3]
                    + weightB * triangle.deformed[7]
                    + weightC * triangle.deformed[11];
            if (!Double.isFinite(vertexW) || Math.abs(vertexW) < 1.0e-10D) {
                return false;
            }

            // Uses the same expression animate writes for a vertex, shifted into absolute
            // coordinates by this anchor's recorded origin, minus the captured absolute position.
            double x = (weightA * triangle.deformed[0]
                    + weightB * triangle.deformed[4]
                    + weightC * triangle.deformed[8]) / vertexW
                    + triangle.normalX * offset - frame.offsetX + originX - originalX;
            double y = (weightA * triangle.deformed[1]
                    + weightB * triangle.deformed[5]
                    + weightC * triangle.deformed[9]) / vertexW
                    + triangle.normalY * offset - frame.offsetY + originY - originalY;
            double z = (weightA * triangle.deformed[2]
                    + weightB * triangle.deformed[6]
                    + weightC * triangle.deformed[10]) / vertexW
                    + triangle.normalZ * offset - frame.offsetZ + originZ - originalZ;
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                return false;
            }

            delta[0] = x;
            delta[1] = y;
            delta[2] = z;
            return true;
        }
    }

    /**
     * Barycentric position of a vertex on a host triangle, plus its offset along the normal.
     */
    private static final class Binding {
        final Triangle triangle;
        final double weightA;
        final double weightB;
        final double weightC;
        final double offset;
        final Anchor anchor;
        /**
         * Offset of an anchored vertex from its anchor's captured position; zero for plain
         * bindings.
         */
        float relativeX;
        float relativeY;
        float relativeZ;

        Binding(Triangle triangle, double weightA, double weightB, double weightC, double offset) {
            this.triangle = triangle;
            this.weightA = weightA;
            this.weightB = weightB;
            this.weightC = weightC;
            this.offset = offset;
            anchor = null;
        }

        /**
         * Anchored binding: it reuses the anchor's host point, so every corner of a quad follows
         * the same deformed point, each shifted by its own relative offset.
         */
        Binding(Anchor anchor, Vertex vertex) {
            triangle = anchor.triangle;
            weightA = anchor.weightA;
            weightB = anchor.weightB;
            weightC = anchor.weightC;
            offset = anchor.offset;
            this.anchor = anchor;
            relativeX = (float) (vertex.values[0] - anchor.originalX);
            relativeY = (float) (vertex.values[1] - anchor.originalY);
            relativeZ = (float) (vertex.values[2] - anchor.originalZ);
        }
    }

    /**
     * Slots 0-2 hold the absolute position, 3-4 floats, 5-8 unsigned bytes, 9-10 unsigned shorts
     * and 11-12 the trailing floats, all as doubles so that clipping can interpolate them.
     */
    private static final class Vertex {
        final double[] values = new double[13];
    }

    /**
     * Write-only list that serialises each added vertex straight into a STRIDE-layout buffer,
     * relative to the origin set by begin. get throws, so only add, size and clear may be used.
     */
    private static final class VertexOutput extends AbstractList<Vertex> {
        final ByteBuffer data = BufferUtils.createByteBuffer(MAX_OUTPUT * STRIDE);
        final float[] original = new float[MAX_OUTPUT * 3];
        final Vertex[] input = { new Vertex(), new Vertex(), new Vertex(), new Vertex() };
        int count;
        double ox;
        double oy;
        double oz;

        void begin(double ox, double oy, double oz) {
            clear();
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
        }

        @Override
        public int size() {
            return count;
        }

        @Override
        public Vertex get(int index) {
            throw new UnsupportedOperationException("Streaming vertex output");
        }

        @Override
        public void clear() {
            count = 0;
            data.clear();
        }

        @Override
        public boolean add(Vertex vertex) {
            if (count == MAX_OUTPUT) {
                throw new Limit();
            }
            float relX = (float) (vertex.values[0] - ox);
            float relY = (float) (vertex.values[1] - oy);
            float relZ = (float) (vertex.values[2] - oz);
            int component = count * 3;
            original[component] = relX;
            original[component + 1] = relY;
            original[component + 2] = relZ;
            data.putFloat(relX).putFloat(relY).putFloat(relZ)
                    .putFloat((float) vertex.values[3])
                    .putFloat((float) vertex.values[4]);
            for (int i = 5; i < 9; i++) {
                // Math.round followed by the narrowing cast restores the bits that read() masked,
                // so 200.0 becomes byte -56.
                data.put((byte) Math.round(vertex.values[i]));
            }
            data.putShort((short) Math.round(vertex.values[9]))
                    .putShort((short) Math.round(vertex.values[10]))
                    .putFloat((float) vertex.values[11])
                    .putFloat((float) vertex.values[12]);
            count++;
            return true;
        }
    }

    /**
     * Fixed-capacity list of bindings parallel to VertexOutput. clear nulls the used slots so that
     * the staging array holds no bindings between builds.
     */
    private static final class BindingOutput extends AbstractList<Binding> {
        final Binding[] items = new Binding[MAX_OUTPUT];
        int count;

        @Override
        public int size() {
            return count;
        }

        @Override
        public Binding get(int index) {
            if (index < 0 || index >= count) {
                throw new IndexOutOfBoundsException();
            }
            return items[index];
        }

        @Override
        public void clear() {
            Arrays.fill(items, 0, count, null);
            count = 0;
        }

        @Override
        public boolean add(Binding binding) {
            if (count == MAX_OUTPUT) {
                throw new Limit();
            }
            items[count++] = binding;
            return true;
        }
    }

    private static final class Split {
        final List<Vertex> inside;
        final List<Vertex> outside;

        Split(List<Vertex> inside, List<Vertex> outside) {
            this.inside = inside;
            this.outside = outside;
        }
    }

    /**
     * Per-build limits and counters. It holds the output cap, the absolute offset, the precision
     * and their sum planeDistance, the operation count, and the attached and removed tallies that
     * decide whether build returns a table. It also carries the per-quad face, the fluid mode and
     * the signed fluid offset.
     */
    private static final class Budget {
        final int maximum;
        final double offset;
        final double precision;
        final double planeDistance;
        final List<Vertex> initial = new ArrayList<>(3);
        int operations;
        int attached;
        int removed;
        int face = -1;
        boolean fluid;
        double fluidOffset;
        Coverage coverage = BloodShaderTerrain::supportComplete;

        Budget(int maximum, double offset, double precision) {
            this.maximum = maximum;
            this.offset = offset;
            this.precision = precision;
            this.planeDistance = offset + precision;
        }

        /**
         * Called for each host test and clipping step, so the limit bounds the whole build rather
         * than a single triangle.
         */
        void step() {
            if (++operations > MAX_OPERATIONS) {
                throw new Limit();
            }
        }
    }

    /**
     * Unchecked, so it can unwind from deep inside clipping; build catches it and returns null.
     */
    private static final class Limit extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Checks whether the given box is completely supported.
     */
    private interface Coverage {
        boolean complete(
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ);
    }
}
