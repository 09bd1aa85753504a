/*
 * Encodes blood particle vertices into a surface target, straight into a builder, or through a
 * reusable native scratch buffer that is bulk-copied into the builder when full or on flush. begin
 * decides whether the bulk path is usable. Each vertex call then routes by priority: target first,
 * optional capture of ground positions, then per-element builder calls or bulk collection. With
 * shader motion the record grows to carry clip and water sprite data, and with deformation each
 * collected quad can be split into fan-triangulated pieces with interpolated attributes. Ground
 * sorting runs beginGroundSorting, vertices, sortGround, then applyGroundSorting.
 */
package com.galvevo.extragore.particle.render.buffer;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderAttachments;
import com.galvevo.extragore.particle.ParticleBlood;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

/**
 * Buffers blood particle quads in the ordinary vertex format or, when
 * shader motion is active, in a 60-byte format that adds clip and water
 * sprite attributes. Vertices are collected in a reusable direct buffer and
 * handed to the builder in bulk. With deformation enabled, collected quads
 * may be subdivided into pieces before they are written.
 */
public final class BloodVertexBuffer implements AutoCloseable {
    /**
     * Capacity of the scratch buffer in vertices; its byte size is this times the current stride,
     * so 28672 bytes ordinary or 61440 with shader motion.
     */
    public static final int VERTEX_CAPACITY = 1024;
    /**
     * Position 12, UV 8, packed color 4 and two light shorts 4 bytes, matching what write emits.
     */
    private static final int STRIDE = 28;
    /**
     * The 28 ordinary bytes plus four clip floats and four water sprite floats.
     */
    private static final int SHADER_STRIDE = 60;
    // Largest piece that is emitted through the duplicated-vertex path.
    private static final int MAX_PIECE_VERTICES = 12;
    /**
     * Shader motion layout: the ordinary four elements followed by two four-float generic
     * attributes, in the order write puts them.
     */
    public static final VertexFormat SHADER_FORMAT = new VertexFormat(
            ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Color", DefaultVertexFormat.f_85805_)
            .put("UV2", DefaultVertexFormat.f_85808_)
            .put("BloodClip", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                    VertexFormatElement.Usage.GENERIC, 4))
            .put("BloodWaterSprite", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                    VertexFormatElement.Usage.GENERIC, 4))
            .build());
    /**
     * Supplies clip transforms, subdivision pieces and interpolation weights; its per-particle
     * state is set through surface, tail and air.
     */
    private final ShaderAttachments attachments = new ShaderAttachments();
    private boolean shaderMotion;
    private boolean deformation;
    /**
     * Bytes per vertex for the current mode; the scratch buffer is sized from it, so it only
     * changes while that buffer is freed.
     */
    private int stride = STRIDE;
    // Position and UV of the four collected vertices of a quad.
    private final float[] quad = new float[20];
    private final int[] quadColor = new int[4]; // packed ABGR
    private final int[] quadLight = new int[4]; // packed lightmap coordinates
    /**
     * Number of vertices collected toward the current quad, 0 to 3 between calls.
     */
    private int quadCount;
    /**
     * Water sprite bounds written into shader records; all zero means no sprite.
     */
    private float waterMinU;
    private float waterMinV;
    private float waterMaxU;
    private float waterMaxV;
    /**
     * Created lazily on the first ground pass and dropped by releaseGroundSorting.
     */
    private BloodDistanceOrder groundOrder;
    /**
     * Holds the positions of the ground quad being captured at STRIDE spacing for groundOrder.add;
     * only the first 12 bytes of each slot are filled.
     */
    private final ByteBuffer groundQuad = ByteBuffer.allocate(4 * STRIDE).order(ByteOrder.nativeOrder());
    /**
     * Quad indices in sorted order, reused while the count stays the same.
     */
    private int[] groundQuads = new int[0];
    private int groundVertexCount;
    /**
     * Identity, plane and layer of the current surface, passed with each captured ground quad;
     * axis -1 means no plane.
     */
    private long surfaceIdentity;
    private int surfaceAxis = -1;
    private int surfaceSign;
    private double surfacePlane;
    private double surfaceLayer;
    private boolean sortingGround;
    /**
     * Ignores the supplied points and returns the order from sortGround; a count mismatch throws
     * rather than returning an order for other quads.
     */
    private final VertexSorting groundSorting = points -> {
        if (points.length != groundQuads.length)
            throw new IllegalStateException("Ground ordering does not match emitted quads");
        return groundQuads;
    };

    /**
     * Switching mode discards pending data and frees the scratch buffer because its capacity was
     * sized for the old stride; deformation is turned off and must be enabled again.
     */
    public void shaderMotion(boolean value) {
        if (shaderMotion == value) return;
        clear();
        shaderMotion = value;
        deformation = false;
        stride = value ? SHADER_STRIDE : STRIDE;
        if (buffer != null) {
            MemoryUtil.memFree(buffer);
            buffer = null;
        }
        attachments.clear();
    }

    public void deformation(boolean value) {
        // Deformation needs the shader record's clip fields, so it stays off without shader
        // motion.
        value = shaderMotion && value;
        if (deformation == value) return;
        deformation = value;
        // Turning it off drops the water sprite and attachment state.
        if (!value) {
            clearWaterSprite();
            attachments.reset();
        }
    }
    public VertexFormat format() {
        return shaderMotion ? SHADER_FORMAT : DefaultVertexFormat.f_85813_;
    }
    public boolean deformationEnabled() { return deformation; }
    public void prepareSurface(ParticleBlood p, int i) { attachments.prepare(p, i); }
    /**
     * Starts a particle's surface: water sprite and plane are reset, and deformed attachments
     * begin unless the particle is on a fluid surface with fluid 1 while water rendering is
     * disabled.
     */
    public void surface(ParticleBlood p, int i, double cx, double cy, double cz) {
        clearWaterSprite();
        surfaceIdentity = p.particleId(i);
        surfaceLayer = p.surfaceOffset(i);
        surface(-1, 0, 0D);
        if (deformation && (!p.fluidSurface(i) || p.fluid(i) != 1
                || ModConfigurationClient.WATER_RENDERING_ENABLED.get()))
            attachments.begin(p, i, cx, cy, cz);
        else attachments.clear();
    }
    /**
     * Axis -1 clears the plane; otherwise axis must be 0 to 2, sign -1 or 1 and the plane finite.
     * The plane is forwarded to any target.
     */
    public void surface(int axis, int sign, double plane) {
        if (axis != -1 && (axis < 0 || axis > 2 || (sign != -1 && sign != 1) || !Double.isFinite(plane)))
            throw new IllegalArgumentException("Invalid surface layer plane");
        surfaceAxis = axis;
        surfaceSign = sign;
        surfacePlane = plane;
        if (target != null) target.surface(axis, sign, plane);
    }
    /**
     * Ground capture records positions from the ordinary 28-byte path only, so it is refused with
     * shader motion or a surface target.
     */
    public void beginGroundSorting() {
        requireOpen();
        if (shaderMotion || target != null)
            throw new IllegalStateException("Ground ordering requires the ordinary native vertex path");
        if (groundOrder == null) groundOrder = new BloodDistanceOrder(1198372);
        groundOrder.begin();
        groundVertexCount = 0;
        groundQuad.clear();
        sortingGround = true;
    }
    /** Sorts the collected ground quads and reports whether their order changed. */
    public boolean sortGround(double cx, double cy, double cz) {
        // Each captured quad is added on its fourth vertex, so a partial quad would be missing
        // from the order.
        if ((groundVertexCount & 3) != 0)
            throw new IllegalStateException("Incomplete ground ordering quad");
        sortingGround = false;
        groundOrder.sort(cx, cy, cz);
        int count = groundOrder.count();
        boolean changed = groundQuads.length != count;
        if (changed) groundQuads = new int[count];
        for (int n = 0; n < count; n++) {
            // first gives a starting vertex index; dividing by 4 turns it into a quad index, e.g.
            // vertex 12 is quad 3.
            int quad = groundOrder.first(n) / 4;
            changed |= groundQuads[n] != quad;
            groundQuads[n] = quad;
        }
        return changed;
    }
    public void applyGroundSorting(BufferBuilder out) {
        out.m_277127_(groundSorting);
    }
    /**
     * Drops the order object; the next beginGroundSorting creates a new one.
     */
    public void releaseGroundSorting() {
        groundOrder = null;
        if (groundQuads.length != 0) groundQuads = new int[0];
        groundVertexCount = 0;
        sortingGround = false;
        groundQuad.clear();
    }
    /**
     * Writes into slot count mod 4; on the fourth vertex the quad is handed over with its first
     * vertex index, e.g. the eighth vertex adds the quad starting at vertex 4.
     */
    private void groundVertex(float x, float y, float z) {
        groundQuad.position((groundVertexCount & 3) * STRIDE);
        groundQuad.putFloat(x).putFloat(y).putFloat(z);
        if ((++groundVertexCount & 3) != 0) return;
        groundOrder.add(groundVertexCount - 4, groundQuad, 0, STRIDE, surfaceIdentity,
                surfaceAxis, surfaceSign, surfacePlane, surfaceLayer);
        groundQuad.clear();
    }
    /**
     * Tail vertices reset the water sprite and, with deformation, use the attachment's tail
     * transform.
     */
    public void tail(ParticleBlood p, int i, double cx, double cy, double cz) {
        clearWaterSprite();
        if (deformation) attachments.tail(p, i, cx, cy, cz);
        else attachments.clear();
    }
    public void air() {
        clearWaterSprite();
        attachments.clear();
    }

    /**
     * A sprite is kept only for shader records without a target and with finite, non-empty bounds;
     * anything else zeroes it.
     */
    public void waterSprite(float minU, float minV, float maxU, float maxV) {
        if (!shaderMotion || target != null || !Float.isFinite(minU) || !Float.isFinite(minV)
                || !Float.isFinite(maxU) || !Float.isFinite(maxV) || maxU <= minU || maxV <= minV) {
            clearWaterSprite();
            return;
        }
        waterMinU = minU;
        waterMinV = minV;
        waterMaxU = maxU;
        waterMaxV = maxV;
    }

    private void clearWaterSprite() { waterMinU = waterMinV = waterMaxU = waterMaxV = 0F; }

    public void released(ParticleBlood p) { if (deformation) attachments.released(p); }

    public void resetAttachments() {
        clearWaterSprite();
        attachments.reset();
    }

    /**
     * Fills the 16 clip bytes after color and light: zeros without deformation, otherwise the
     * attachment transform of the vertex, per piece when piece is not -1.
     */
    private void clip(float x, float y, float z, int piece, int vertexOffset) {
        if (!shaderMotion) return;
        if (!deformation) {
            buffer.putFloat(0F).putFloat(0F).putFloat(0F).putFloat(0F);
            return;
        }
        if (piece >= 0) attachments.transformPiece(piece, x, y, z);
        else attachments.transform(x, y, z);
        buffer.putFloat(attachments.clipX())
                .putFloat(attachments.clipY())
                .putFloat(attachments.clipZ())
                .putFloat(attachments.clipW());
        // A clipped vertex also gets its transformed position written back.
        if (attachments.clipW() != 0F) buffer.putFloat(vertexOffset, attachments.x())
                .putFloat(vertexOffset + 4, attachments.y()).putFloat(vertexOffset + 8, attachments.z());
    }
    /**
     * Packed colors hold red in the low byte, so on big-endian hosts they are byte-reversed to
     * keep memory order red, green, blue, alpha.
     */
    private static final boolean NATIVE_LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    private ByteBuffer buffer;
    private boolean bulk;
    private boolean closed;
    /**
     * Bytes already handed to the builder since the last clear, including replayed sources.
     */
    private int flushedBytes;
    private BloodSurfaceBuffer target;
    /**
     * With a target, vertices bypass this buffer, so no water sprite is written.
     */
    public void target(BloodSurfaceBuffer next) {
        target = next;
        if (next != null) clearWaterSprite();
    }
    public void mapping(int n) { if (target != null) target.mapping(n); }
    public void style(int n) { if (target != null) target.style(n); }
    /**
     * Chooses the bulk path when shader motion is on or the default format has exactly the 28-byte
     * layout that write produces; otherwise vertex uses per-element builder calls.
     */
    public void begin() {
        requireOpen();
        clear();
        VertexFormat format = DefaultVertexFormat.f_85813_;
        ImmutableList<VertexFormatElement> elements = format.m_86023_();
        bulk = shaderMotion || (format.m_86020_() == STRIDE && elements.size() == 4
                && elements.get(0).equals(DefaultVertexFormat.f_85804_)
                && elements.get(1).equals(DefaultVertexFormat.f_85806_)
                && elements.get(2).equals(DefaultVertexFormat.f_85805_)
                && elements.get(3).equals(DefaultVertexFormat.f_85808_));
    }
    /**
     * Routing order: a target takes the vertex; otherwise ground capture records its position,
     * then it goes to the builder element by element or to bulk collection.
     */
    public void vertex(BufferBuilder builder, float x, float y, float z, float u, float v,
                       float red, float green, float blue, float alpha, int light) {
        requireOpen();
        if (target != null) {
            target.vertex(x, y, z, u, v, packColor(red, green, blue, alpha), light);
            return;
        }
        if (sortingGround) groundVertex(x, y, z);
        if (!bulk) {
            builder.m_5483_(x, y, z).m_7421_(u, v).m_85950_(red, green, blue, alpha).m_85969_(light).m_5752_();
            return;
        }
        collect(builder, x, y, z, u, v, packColor(red, green, blue, alpha), light);
    }
    /**
     * Each channel is truncated and masked to 8 bits, not clamped, red low and alpha high; e.g.
     * red 1, green 0, blue 0, alpha 0.5 gives 0x7F0000FF.
     */
    public static int packColor(float red, float green, float blue, float alpha) {
        return ((int)(red   * 255F) & 255)        | ((int)(green * 255F) & 255) << 8 |
               ((int)(blue  * 255F) & 255) << 16  | ((int)(alpha * 255F) & 255) << 24;
    }
    /**
     * Same routing as vertex with a color already in packColor's layout.
     */
    public void vertexPacked(BufferBuilder builder, float x, float y, float z, float u, float v,
                             int rgba, int light) {
        requireOpen();
        if (target != null) {
            target.vertex(x, y, z, u, v, rgba, light);
            return;
        }
        if (sortingGround) groundVertex(x, y, z);
        if (!bulk) {
            builder.m_5483_(x, y, z).m_7421_(u, v).m_6122_(rgba & 255, rgba >>> 8 & 255, rgba >>> 16 & 255, rgba >>> 24).m_85969_(light).m_5752_();
            return;
        }
        collect(builder, x, y, z, u, v, rgba, light);
    }
    /**
     * Without subdivision each vertex is written at once; otherwise four are gathered and the quad
     * is written unchanged when subdivide declines, or split into pieces.
     */
    private void collect(BufferBuilder builder, float x, float y, float z, float u, float v,
                         int rgba, int light) {
        if (!deformation || !attachments.canSubdivide()) { write(builder, x, y, z, u, v, rgba, light, -1); return; }
        int at = quadCount++;
        int q = at * 5;
        quad[q] = x; quad[q + 1] = y; quad[q + 2] = z; quad[q + 3] = u; quad[q + 4] = v;
        quadColor[at] = rgba;
        quadLight[at] = light;
        if (quadCount != 4) return;
        quadCount = 0;
        if (!attachments.subdivide(quad)) {
            for (int i = 0; i < 4; i++) original(builder, i);
            return;
        }
        for (int piece = 0; piece < attachments.pieces(); piece++)
            emitPiece(builder, piece, attachments.pieceSize(piece));
    }

    /**
     * A piece is a polygon drawn as a fan of triangles, each emitted as a quad with its last
     * vertex repeated, so n vertices give n - 2 quads; e.g. 5 vertices make 12 records, 720 bytes
     * at stride 60. Pieces under 3 vertices are skipped.
     */
    private void emitPiece(BufferBuilder builder, int piece, int vertices) {
        if (vertices < 3) return;
        // The copying path is used only for shader records of at most 12 vertices whose whole fan
        // fits in the scratch buffer.
        if (vertices > MAX_PIECE_VERTICES || stride != SHADER_STRIDE || (this.buffer != null
                && this.buffer.capacity() < (vertices - 2) * 4 * stride)) {
            // Each fan triangle becomes a quad whose last vertex is repeated.
            for (int triangle = 1; triangle + 1 < vertices; triangle++) {
                interpolated(builder, piece, 0);
                interpolated(builder, piece, triangle);
                interpolated(builder, piece, triangle + 1);
                interpolated(builder, piece, triangle + 1);
            }
            return;
        }
        // Reserving the whole fan up front prevents a flush mid-piece, which would clear the
        // records that duplicateVertex copies from.
        ensureSpace(builder, (vertices - 2) * 4 * stride);
        // Same fan of repeated-vertex quads, copying already written vertices
        // instead of interpolating them again.
        int first = this.buffer.position();
        interpolated(builder, piece, 0);
        interpolated(builder, piece, 1);
        interpolated(builder, piece, 2);
        // Repeats vertex 2, completing the quad 0, 1, 2, 2.
        duplicateVertex(this.buffer.position() - stride);
        // Each further slot forms quad 0, slot-1, slot, slot; the previous record is the repeated
        // copy of slot-1.
        for (int slot = 3; slot < vertices; slot++) {
            int previous = this.buffer.position() - stride;
            duplicateVertex(first);
            duplicateVertex(previous);
            interpolated(builder, piece, slot);
            duplicateVertex(this.buffer.position() - stride);
        }
    }
    /**
     * Copies one full record within the scratch buffer, including the clip and water data already
     * written for it.
     */
    private void duplicateVertex(int source) {
        int destination = buffer.position();
        MemoryUtil.memCopy(MemoryUtil.memAddress(buffer, source),
                MemoryUtil.memAddress(buffer, destination), stride);
        buffer.position(destination + stride);
    }
    /**
     * Writes collected vertex 0 to 3 as it was, with no piece transform.
     */
    private void original(BufferBuilder builder, int vertex) {
        int q = vertex * 5;
        write(builder, quad[q], quad[q + 1], quad[q + 2], quad[q + 3], quad[q + 4],
                quadColor[vertex], quadLight[vertex], -1);
    }
    /**
     * b and c are weights from the piece and a is the rest; the source triangle is corners 0, 1, 2
     * when pieceSource is 0 and 0, 2, 3 otherwise.
     */
    private void interpolated(BufferBuilder builder, int piece, int vertex) {
        double b = attachments.pieceWeightB(piece, vertex);
        double c = attachments.pieceWeightC(piece, vertex);
        double a = 1D - b - c;
        int vb = attachments.pieceSource(piece) == 0 ? 1 : 2;
        int vc = attachments.pieceSource(piece) == 0 ? 2 : 3;
        // Inside the source triangle with equal corners, color and light are
        // taken as they are; otherwise each channel is interpolated.
        boolean exact = a >= 0D && a <= 1D && b >= 0D && b <= 1D
                && c >= 0D && c <= 1D;
        int rgba = quadColor[0];
        if (!exact || rgba != quadColor[vb] || rgba != quadColor[vc]) {
            rgba = 0;
            // Each byte is blended separately and clamped, e.g. weights 0.5, 0.25, 0.25 on 255, 0,
            // 0 give 127.5, rounded to 128.
            for (int shift = 0; shift < 32; shift += 8)
                rgba |= channel(quadColor[0] >>> shift & 255, quadColor[vb] >>> shift & 255,
                        quadColor[vc] >>> shift & 255, a, b, c, 255) << shift;
        }
        int light = quadLight[0];
        if (!exact || light != quadLight[vb] || light != quadLight[vc]) {
            // Light is blended as two independent 16-bit halves so one half cannot spill into the
            // other.
            light = channel(quadLight[0] & 65535, quadLight[vb] & 65535, quadLight[vc] & 65535,
                    a, b, c, 65535)
                    | channel(quadLight[0] >>> 16, quadLight[vb] >>> 16,
                            quadLight[vc] >>> 16, a, b, c, 65535) << 16;
        }
        write(builder, attribute(0, vb, vc, a, b, c), attribute(1, vb, vc, a, b, c),
                attribute(2, vb, vc, a, b, c), attribute(3, vb, vc, a, b, c),
                attribute(4, vb, vc, a, b, c), rgba, light, piece);
    }
    /**
     * offset 0 to 4 selects x, y, z, u or v within a 5-float vertex.
     */
    private float attribute(int offset, int vb, int vc, double a, double b, double c) {
        return (float)(a * quad[offset] + b * quad[vb * 5 + offset] + c * quad[vc * 5 + offset]);
    }
    private static int channel(int a, int b, int c, double wa, double wb, double wc, int max) {
        return Math.max(0, Math.min(max, (int)Math.round(wa * a + wb * b + wc * c)));
    }
    /**
     * clipSource -1 marks a vertex that is not part of a subdivided piece.
     */
    private void write(BufferBuilder builder, float x, float y, float z, float u, float v,
                       int rgba, int light, int clipSource) {
        ensureSpace(builder);
        // Kept so clip can overwrite this record's position.
        int vertex = buffer.position();
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v);
        buffer.putInt(NATIVE_LITTLE_ENDIAN ? rgba : Integer.reverseBytes(rgba));
        buffer.putShort((short)(light & 65535)).putShort((short)(light >>> 16));
        clip(x, y, z, clipSource, vertex);
        if (shaderMotion) buffer.putFloat(waterMinU).putFloat(waterMinV)
                .putFloat(waterMaxU).putFloat(waterMaxV);
    }
    private void ensureSpace(BufferBuilder builder) {
        ensureSpace(builder, stride);
    }

    /**
     * Allocates lazily in native byte order to match the builder's layout; a length larger than
     * the remaining space forces a flush, which empties the buffer.
     */
    private void ensureSpace(BufferBuilder builder, int length) {
        if (buffer == null) buffer = MemoryUtil.memAlloc(VERTEX_CAPACITY * stride)
                .order(ByteOrder.nativeOrder());
        if (buffer.remaining() >= length) return;
        flush(builder);
    }
    /**
     * Writes any partially collected quad unchanged first, then hands the scratch bytes to the
     * builder.
     */
    public void flush(BufferBuilder builder) {
        requireOpen();
        if (quadCount != 0) {
            int count = quadCount;
            // Zeroed before writing because write may flush again through ensureSpace, which must
            // not repeat these vertices.
            quadCount = 0;
            for (int i = 0; i < count; i++) original(builder, i);
        }
        if (buffer == null || buffer.position() == 0) return;
        buffer.flip();
        // The buffer is cleared even if the builder throws.
        try {
            flushedBytes += buffer.remaining();
            builder.putBulkData(buffer);
        }
        finally { buffer.clear(); }
    }
    /** Flushes pending vertices and appends the recorded bytes of one replay source. */
    public boolean replay(BufferBuilder out, BloodVertexReplay replay, int slot) {
        requireOpen();
        // Not replayed while writing to a surface target or collecting ground sort data.
        if (!bulk || target != null || sortingGround || !replay.contains(slot)) return false;
        // Flushing first keeps buffered vertices ahead of the replayed bytes.
        flush(out);
        if (!replay.replay(out, slot)) return false;
        // Counted so writtenBytes includes replayed data.
        flushedBytes += replay.sourceBytes(slot);
        return true;
    }
    /**
     * Resets per-pass state without freeing the scratch buffer; the ground order and attachments
     * are kept.
     */
    public void clear() {
        clearWaterSprite();
        surfaceAxis = -1;
        sortingGround = false;
        quadCount = 0;
        flushedBytes = 0;
        if (buffer != null) buffer.clear();
    }

    /** Bytes written through the bulk path, or -1 when that count is not available. */
    public int writtenBytes() {
        // -1 when bytes went elsewhere, or when a partial quad is still in the collection arrays
        // and not yet in the buffer.
        return !bulk || target != null || quadCount != 0
                ? -1 : flushedBytes + (buffer == null ? 0 : buffer.position());
    }
    /**
     * Counts collected quad vertices plus whole records in the scratch buffer.
     */
    public int pendingVertices() { return quadCount + (buffer == null ? 0 : buffer.position() / stride); }

    /** Scratch bytes retained by this reusable direct buffer. */
    public int allocatedBytes() { return buffer == null ? 0 : buffer.capacity(); }

    /** VM heap retained for subdivision scratch and the ground-sort data. */
    public long heapBytes() {
        // e.g. 80 bytes of quad floats, 32 for color and light, four per sorted quad, 112 for the
        // ground quad buffer, plus attachment bounds.
        return (long) quad.length * Float.BYTES
                + ((long) quadColor.length + quadLight.length + groundQuads.length) * Integer.BYTES
                + groundQuad.capacity() + attachments.dryBoundsBytes();
    }
    public boolean bulkEnabled() { return bulk; }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Blood vertex buffer is closed");
    }

    @Override
    public void close() {
        // Closing twice is ignored; afterwards requireOpen rejects further use, and the native
        // buffer is freed after bulk is turned off.
        if (closed) return;
        closed = true;
        releaseGroundSorting();
        target = null;
        attachments.reset();
        bulk = false;
        ByteBuffer previous = buffer;
        buffer = null;
        if (previous != null) MemoryUtil.memFree(previous);
    }
}
