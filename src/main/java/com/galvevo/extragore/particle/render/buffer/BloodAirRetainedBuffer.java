/*
 * Keeps airborne blood particles as fixed 96-byte records in native memory, plus a per-frame list
 * of 12-byte visibility entries that point at those records, and draws every visible entry with
 * one instanced triangle call. Callers fill records with beginRecords and record, fill visibility
 * with begin and recordVisible, then call draw. draw prepares GL objects for the current context
 * and shader, uploads what changed and issues the draw; drawUploaded reuses the last upload.
 * Records reach the shader through a buffer texture on unit 12, visibility entries through
 * per-instance attributes 0 and 1, and a static corner buffer feeds attribute 2. Shader choice and
 * the capability check are static and shared by every buffer; a runtime failure while preparing or
 * drawing marks a context, and later calls on that context return false.
 */
package com.galvevo.extragore.particle.render.buffer;

import com.galvevo.extragore.particle.render.layer.BloodFabulousLayer;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Retained GPU storage for airborne blood records and their per-frame visibility, drawn with
 * one instanced call.
 */
public final class BloodAirRetainedBuffer implements AutoCloseable {
    /**
     * Attribute names in insertion order; prepareChecked requires the shader to place AirSource,
     * AirLod and AirVertex at locations 0, 1 and 2, which match the pointers it sets up.
     */
    public static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
        .put("AirSource", element(VertexFormatElement.Type.FLOAT, 1))
        .put("AirLod", element(VertexFormatElement.Type.FLOAT, 2))
        .put("AirVertex", element(VertexFormatElement.Type.UBYTE, 2))
        .build());
    /**
     * Bytes per visibility entry: source index, alpha and detail, stored as three floats.
     */
    public static final int STRIDE = 12;
    /**
     * Bytes per record: 24 floats, which the texture buffer reads as six RGBA32F texels (6 × 16 =
     * 96).
     */
    public static final int RECORD_STRIDE = 96;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Texture unit for the record buffer texture; supported() requires more combined units than
     * this index.
     */
    private static final int RECORD_UNIT = 12;
    /**
     * One quad as two triangles, 0-1-2 and 2-3-0, written once per layer into the static corner
     * buffer.
     */
    private static final int[] CORNERS = {0, 1, 2, 2, 3, 0};

    /**
     * These shaders are static and chosen per call by currentShader, so every buffer draws with
     * the same one.
     */
    private static ShaderInstance shader;
    private static ShaderInstance fabulousShader;
    private static ShaderInstance plainShader;

    /**
     * When set, drawing uses the fabulous shader.
     */
    private static boolean fabulous;
    /**
     * Capability set that supported() last checked; it is compared by identity, so the GL queries
     * run once per context.
     */
    private static GLCapabilities checkedCapabilities;
    private static boolean supported;
    /**
     * Number of records that fit in a texture buffer on the checked context, or 0 when
     * unsupported.
     */
    private static int maximumRecords;

    private final int capacity;
    private final BloodAirDrawState state = new BloodAirDrawState();
    private ByteBuffer records;
    private ByteBuffer visible;

    /**
     * Context that owns the GL names below; prepareChecked detects a change by identity.
     */
    private GLCapabilities context;
    /**
     * Context where a failure happened; prepareChecked refuses to work there again.
     */
    private GLCapabilities failedContext;
    /**
     * Shader last validated, so the attribute and uniform checks repeat only when the shader
     * changes.
     */
    private ShaderInstance checkedShader;
    private int recordBuffer;
    private int recordTexture;
    private int instances;
    private int vertices;
    private int vertexArray;
    private int recordCount;
    private int count;
    /**
     * Visibility entries held by the GPU instance buffer; drawUploaded draws this many instances.
     */
    private int uploadedCount;
    private int gpuRecordBytes;
    /**
     * Bytes last uploaded to the instance buffer; recordVisible treats any entry past this point
     * as changed.
     */
    private int gpuInstanceBytes;
    private int recordsUniform = -1;
    private boolean compatibleShader;
    /**
     * Also serves as the begun flag for record(), which throws while it is false.
     */
    private boolean recordsDirty;
    private boolean closed;
    /**
     * Starts true so the first draw always uploads visibility.
     */
    private boolean visibleDirty = true;
    private long recordUploads;
    private long visibleUploads;
    private long draws;

    public BloodAirRetainedBuffer(int capacity) {
        // The upper bounds keep both native allocations within int range.
        if (capacity < 1 || capacity > 16777216 || capacity > Integer.MAX_VALUE / (RECORD_STRIDE + STRIDE)) {
            throw new IllegalArgumentException("Invalid retained air capacity");
        }
        // No native memory is allocated here; allocateRecords does that lazily on first use.
        this.capacity = capacity;
    }

    private static VertexFormatElement element(VertexFormatElement.Type type, int count) {
        return new VertexFormatElement(0, type, VertexFormatElement.Usage.GENERIC, count);
    }

    public static void setShader(ShaderInstance value) {
        shader = value;
    }

    public static void setFabulousShader(ShaderInstance value) {
        fabulousShader = value;
    }

    public static void setPlainShader(ShaderInstance value) {
        plainShader = value;
    }

    public static void fabulous(boolean value) {
        fabulous = value;
    }

    /**
     * Fabulous mode returns the fabulous shader even when it is null. Otherwise the plain shader
     * is used unless it is unset or translucent composition is active, and then the default shader
     * is used.
     */
    private static ShaderInstance currentShader() {
        if (fabulous) return fabulousShader;
        return plainShader != null && !BloodTranslucentLayer.compositionActive() ? plainShader : shader;
    }

    /**
     * Requires GL 3.1 for instanced draws and texture buffers, divisors from GL 3.3 or the ARB
     * extension, three vertex attributes, a texture unit above 12 and two vertex texture units.
     */
    public static boolean supported() {
        try {
            final var capabilities = GL.getCapabilities();
            if (checkedCapabilities != capabilities) {
                checkedCapabilities = capabilities;
                supported = capabilities.OpenGL31
                    && (capabilities.OpenGL33 || capabilities.GL_ARB_instanced_arrays)
                    && GL11.glGetInteger(GL20.GL_MAX_VERTEX_ATTRIBS) >= 3
                    && GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) > RECORD_UNIT
                    && GL11.glGetInteger(GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS) >= 2;
                // Each record spans six RGBA32F texels of the record texture buffer.
                maximumRecords = supported
                    ? GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE) / 6
                    : 0;
                // A texture-buffer limit under six texels gives zero records, which also counts as
                // unsupported.
                supported &= maximumRecords > 0;
            }
            return supported;
        } catch (IllegalStateException unavailable) {
            return false;
        }
    }

    /**
     * Runtime failures are recorded against context through fail and reported as false.
     */
    public boolean prepare() {
        try {
            return prepareChecked();
        } catch (RuntimeException failure) {
            fail(context, failure);
            return false;
        }
    }

    /**
     * Prepares the GL resources and then allocates the CPU-side record and visibility storage.
     */
    public boolean prepareResources() {
        if (!prepare()) return false;
        allocateRecords();
        return true;
    }

    /**
     * Each native buffer is allocated once at full capacity and kept until close frees it; calling
     * this again leaves existing buffers alone.
     */
    private void allocateRecords() {
        if (records == null) {
            records = MemoryUtil.memAlloc(capacity * RECORD_STRIDE).order(ByteOrder.nativeOrder());
        }
        if (visible == null) {
            visible = MemoryUtil.memAlloc(capacity * STRIDE).order(ByteOrder.nativeOrder());
        }
    }

    private boolean prepareChecked() {
        final ShaderInstance currentShader = currentShader();
        // A capacity above maximumRecords is refused because the texture buffer could not address
        // every record.
        if (closed || currentShader == null || !supported() || capacity > maximumRecords) return false;
        final GLCapabilities current = GL.getCapabilities();
        // Once a context has failed, this buffer stays off on that context.
        if (failedContext == current) return false;
        if (context != current) {
            // GL object names belong to the previous context; forget them and re-upload the
            // CPU-side records on the next draw.
            context = current;
            gpuInstanceBytes = 0;
            gpuRecordBytes = 0;
            uploadedCount = 0;
            vertexArray = 0;
            vertices = 0;
            instances = 0;
            recordTexture = 0;
            recordBuffer = 0;
            recordsDirty = recordCount > 0;
            checkedShader = null;
        }
        if (checkedShader != currentShader) {
            checkedShader = currentShader;
            // The shader passes only if two uniform fields are non-null, the lookups for the four
            // Air uniforms succeed, each FORMAT attribute sits at its own index and an AirRecords
            // uniform exists.
            compatibleShader = currentShader.f_173308_ != null && currentShader.f_173309_ != null
                && currentShader.m_173348_("AirOrigin") != null
                && currentShader.m_173348_("AirRight") != null
                && currentShader.m_173348_("AirUp") != null
                && currentShader.m_173348_("AirPartial") != null;
            var attribute = 0;
            for (String name : FORMAT.m_166911_()) {
                compatibleShader &= GL20.glGetAttribLocation(currentShader.m_108943_(), name) == attribute++;
            }
            // The location is kept for the glUniform1i call in drawWithState.
            recordsUniform = GL20.glGetUniformLocation(currentShader.m_108943_(), "AirRecords");
            compatibleShader &= recordsUniform >= 0;
        }
        if (!compatibleShader) return false;
        // A nonzero vertex array means the GL objects already exist for this context.
        if (vertexArray != 0) return true;

        // The caller's vertex array and array buffer are saved here and restored in finally, so
        // surrounding rendering keeps its bindings.
        final int previousArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            vertexArray = GL30.glGenVertexArrays();
            recordBuffer = GL15.glGenBuffers();
            recordTexture = GL11.glGenTextures();
            instances = GL15.glGenBuffers();
            vertices = GL15.glGenBuffers();
            // glGen calls return 0 on failure; a single zero aborts, and the catch deletes the
            // names that were made.
            if (vertexArray == 0 || recordBuffer == 0 || recordTexture == 0 || instances == 0 || vertices == 0) {
                throw new IllegalStateException("Retained air allocation failed");
            }
            GL30.glBindVertexArray(vertexArray);
            // Attributes 0 and 1 read the 12-byte visibility entries: the source float at offset
            // 0, and alpha and detail at offset 4.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instances);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 1, GL11.GL_FLOAT, false, STRIDE, 0);
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, STRIDE, 4);
            // Divisor 1 advances these attributes once per instance instead of once per vertex.
            divisor(0, 1);
            divisor(1, 1);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertices);
            final ByteBuffer corners = MemoryUtil.memAlloc(CORNERS.length * 4);
            try {
                // Twelve (corner, layer) byte pairs fill the 24 bytes; layer 1 gives (0,1), (1,1),
                // (2,1), (2,1), (3,1), (0,1).
                for (int layer = 0; layer < 2; layer++) {
                    for (int corner : CORNERS) corners.put((byte) corner).put((byte) layer);
                }
                corners.flip();
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, corners, GL15.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(corners);
            }
            GL20.glEnableVertexAttribArray(2);
            // Attribute 2 reads unnormalized byte pairs with divisor 0, so vertex i of every
            // instance gets the i-th corner and layer.
            GL20.glVertexAttribPointer(2, 2, GL11.GL_UNSIGNED_BYTE, false, 2, 0);
            divisor(2, 0);
            return true;
        } catch (RuntimeException failure) {
            // The failure marks this context, and deleteGpu zeroes vertexArray so a later context
            // builds from scratch.
            fail(current, failure);
            deleteGpu();
            return false;
        } finally {
            GL30.glBindVertexArray(previousArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        }
    }

    /**
     * Uses core glVertexAttribDivisor on GL 3.3, otherwise the ARB extension that supported()
     * accepted.
     */
    private static void divisor(int attribute, int value) {
        if (GL.getCapabilities().OpenGL33) GL33.glVertexAttribDivisor(attribute, value);
        else ARBInstancedArrays.glVertexAttribDivisorARB(attribute, value);
    }

    /**
     * Starts a new record set: it resets all three counts and sets recordsDirty, which also lets
     * record() accept data.
     */
    public void beginRecords() {
        requireOpen();
        allocateRecords();
        uploadedCount = count = recordCount = 0;
        records.clear();
        visible.clear();
        recordsDirty = true;
    }

    public int record(float px, float py, float pz, float half, float dx, float dy, float dz,
        float floor, float u0, float u1, float v0, float v1, float red, float green, float blue,
        float opacity, float cos, float sin, float age, float life, float fadeStart, int light) {
        requireOpen();
        // Once an upload clears recordsDirty, record throws until beginRecords runs again.
        if (records == null || !recordsDirty) {
            throw new IllegalStateException("Retained air records have not begun");
        }
        if (recordCount >= capacity) throw new IllegalStateException("Retained air record capacity exceeded");
        records.putFloat(px).putFloat(py).putFloat(pz).putFloat(half);
        records.putFloat(dx).putFloat(dy).putFloat(dz).putFloat(floor);
        records.putFloat(u0).putFloat(u1).putFloat(v0).putFloat(v1);
        records.putFloat(red).putFloat(green).putFloat(blue).putFloat(opacity);
        records.putFloat(cos).putFloat(sin).putFloat(age).putFloat(life);
        // The light is split into its low and high 16 bits, stored as floats; 0x00F000F0 gives 240
        // and 240. The last float pads the record to 24.
        records.putFloat(fadeStart).putFloat(light & 65535).putFloat(light >>> 16).putFloat(0);
        // Returns the record's index, which recordVisible takes as source.
        return recordCount++;
    }

    /**
     * Starts a new visibility list but keeps the records; the old bytes stay in memory so
     * recordVisible can compare against them.
     */
    public void begin() {
        requireOpen();
        allocateRecords();
        uploadedCount = count = 0;
        visible.clear();
    }

    public void recordVisible(int source, float alpha, float detail) {
        requireOpen();
        if (visible == null) throw new IllegalStateException("Retained air visibility has not begun");
        if (source < 0 || source >= recordCount) {
            throw new IllegalArgumentException("Invalid retained air source");
        }
        if (count >= capacity) throw new IllegalStateException("Retained air visibility capacity exceeded");
        final int at = count * STRIDE;
        // An entry counts as changed if it lies past the uploaded bytes or if its bits differ from
        // the same slot last frame, so a frame identical to the last one skips the instance
        // upload.
        visibleDirty |= at >= gpuInstanceBytes
            || visible.getInt(at) != java.lang.Float.floatToRawIntBits(source)
            || visible.getInt(at + 4) != java.lang.Float.floatToRawIntBits(alpha)
            || visible.getInt(at + 8) != java.lang.Float.floatToRawIntBits(detail);
        // The capacity limit of 16777216 keeps every index below 2^24, so the float holds it
        // exactly.
        visible.putFloat(source).putFloat(alpha).putFloat(detail);
        count++;
    }

    public boolean draw(
        PoseStack pose, float originX, float originY, float originZ,
        float rightX, float rightY, float rightZ, float upX, float upY, float upZ,
        float partial
    ) {
        return draw(pose, originX, originY, originZ, rightX, rightY, rightZ, upX, upY, upZ, partial, true);
    }

    /**
     * Draws the most recently uploaded snapshot without uploading the current working buffers.
     */
    public boolean drawUploaded(
        PoseStack pose, float originX, float originY, float originZ,
        float rightX, float rightY, float rightZ, float upX, float upY, float upZ,
        float partial
    ) {
        return draw(pose, originX, originY, originZ, rightX, rightY, rightZ, upX, upY, upZ, partial, false);
    }

    private boolean draw(
        PoseStack pose, float originX, float originY, float originZ,
        float rightX, float rightY, float rightZ, float upX, float upY, float upZ,
        float partial, boolean upload
    ) {
        try {
            if (!prepare()) return false;
            // With nothing to draw this still reports success; drawUploaded tests the uploaded
            // count rather than the working count.
            if ((upload ? count : uploadedCount) == 0) return true;
            // Without an upload, dirty records would not reach the GPU, so drawUploaded fails
            // instead of drawing.
            if (!upload && recordsDirty) return false;
            return drawWithState(pose, originX, originY, originZ, rightX, rightY, rightZ,
                upX, upY, upZ, partial, upload);
        } catch (RuntimeException failure) {
            fail(context, failure);
            return false;
        }
    }

    private boolean drawWithState(
        PoseStack pose, float originX, float originY, float originZ,
        float rightX, float rightY, float rightZ, float upX, float upY, float upZ,
        float partial, boolean upload
    ) {
        final var current = currentShader();
        final boolean plain = current == plainShader;
        // The plain shader passes 2 to capture and the others pass 12; restore in the outer
        // finally runs even if drawing throws.
        state.capture(plain ? 2 : 12);
        try {
            GlStateManager._activeTexture(GL13.GL_TEXTURE12);
            // Unit 12 is made active first because the buffer-texture binding query reads the
            // active unit.
            final var previousRecordTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            try {
                // The upload runs inside the saved-state block because uploadInstances rebinds the
                // array buffer and unit 12's texture.
                if (upload) uploadInstances();
                // Samplers 0 and 2 always come from the render system's current textures; Sampler3
                // is set only for non-plain shaders.
                current.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
                current.m_173350_("Sampler2", RenderSystem.getShaderTexture(2));
                if (!plain) {
                    current.m_173350_("Sampler3", RenderSystem.getShaderTexture(3));
                }
                current.f_173308_.m_5679_(pose.m_85850_().m_252922_());
                current.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
                current.m_173356_("AirOrigin").m_5889_(originX, originY, originZ);
                current.m_173356_("AirRight").m_5889_(rightX, rightY, rightZ);
                current.m_173356_("AirUp").m_5889_(upX, upY, upZ);
                current.m_173356_("AirPartial").m_5985_(partial);
                if (current.f_173312_ != null) current.f_173312_.m_5941_(RenderSystem.getShaderColor());
                if (current.f_173315_ != null) current.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
                if (current.f_173316_ != null) current.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
                if (current.f_173317_ != null) current.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
                if (current.f_202432_ != null) {
                    current.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
                }
                RenderSystem.setupShaderLights(current);
                if (!plain) {
                    BloodTranslucentLayer.apply(current);
                    BloodFabulousLayer.apply(current);
                }
                current.m_173363_();
                // AirRecords is set to unit 12, and the record texture is rebound there just
                // before the draw, apart from any binding made during upload.
                GL20.glUniform1i(recordsUniform, RECORD_UNIT);
                GlStateManager._activeTexture(GL13.GL_TEXTURE12);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, recordTexture);
                // Each instance draws 12 vertices, which are two quads, so 500 entries give 6000
                // vertices from the shared corner buffer.
                GL30.glBindVertexArray(vertexArray);
                // Two layers of six corners each.
                GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, CORNERS.length * 2, uploadedCount);
                draws++;
                return true;
            } finally {
                // The nested finally restores unit 12's previous buffer texture even if the
                // shader's closing call throws.
                try {
                    current.m_173362_();
                } finally {
                    GlStateManager._activeTexture(GL13.GL_TEXTURE12);
                    GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousRecordTexture);
                }
            }
        } finally {
            state.restore();
        }
    }

    /**
     * Records upload only when dirty, and visibility uploads when an entry or the entry count
     * changed. uploadedCount then mirrors count for drawUploaded, and clearing recordsDirty ends
     * the record phase.
     */
    private void uploadInstances() {
        if (recordsDirty) {
            upload(recordBuffer, records, recordCount * RECORD_STRIDE, GL15.GL_DYNAMIC_DRAW);
            GlStateManager._activeTexture(GL13.GL_TEXTURE12);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, recordTexture);
            // The texture views the record buffer as RGBA32F texels, six per record.
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, recordBuffer);
            gpuRecordBytes = recordCount * RECORD_STRIDE;
            recordUploads++;
        }
        if (visibleDirty || gpuInstanceBytes != count * STRIDE) {
            upload(instances, visible, count * STRIDE, GL15.GL_STREAM_DRAW);
            gpuInstanceBytes = count * STRIDE;
            visibleUploads++;
            visibleDirty = false;
        }
        uploadedCount = count;
        recordsDirty = false;
    }

    /**
     * Sends only the first length bytes, then restores position and limit so writing resumes where
     * it stopped.
     */
    private static void upload(int buffer, ByteBuffer data, int length, int usage) {
        final int position = data.position();
        final int limit = data.limit();
        try {
            data.position(0).limit(length);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, usage);
        } finally {
            data.limit(limit).position(position);
        }
    }

    /**
     * Logs once per context, compared by identity. A zero uploadedCount stops drawUploaded from
     * drawing the old snapshot, and visibleDirty forces the next upload.
     */
    private void fail(GLCapabilities current, RuntimeException failure) {
        if (failedContext != current) {
            LOGGER.warn(
                "Extra Gore could not use retained airborne blood. It will use ordinary instanced rendering instead.",
                failure
            );
        }
        // The failed context is remembered by identity.
        failedContext = current;
        uploadedCount = 0;
        visibleDirty = true;
    }

    /**
     * Native CPU bytes, 108 per unit of capacity once allocated; capacity 1000 gives 108000.
     */
    public int allocatedBytes() {
        return (records == null ? 0 : records.capacity()) + (visible == null ? 0 : visible.capacity());
    }

    public long heapBytes() {
        return state.heapBytes();
    }

    /**
     * Each GPU buffer counts only while its name exists; the corner buffer is a fixed 24 bytes.
     */
    public long gpuBufferBytes() {
        return (recordBuffer == 0 ? 0L : gpuRecordBytes)
            + (instances == 0 ? 0L : gpuInstanceBytes)
            + (vertices == 0 ? 0L : (long) CORNERS.length * 4);
    }

    public long uploads() {
        return recordUploads + visibleUploads;
    }

    public long recordUploads() {
        return recordUploads;
    }

    public long visibleUploads() {
        return visibleUploads;
    }

    public long draws() {
        return draws;
    }

    /**
     * These are read-only views of the written part for code in this package; they share memory,
     * so later writes show through.
     */
    ByteBuffer recordedData() {
        return readOnly(records, recordCount * RECORD_STRIDE);
    }

    ByteBuffer visibleData() {
        return readOnly(visible, count * STRIDE);
    }

    private static ByteBuffer readOnly(ByteBuffer data, int length) {
        // Before allocation an empty view is returned.
        if (data == null) return ByteBuffer.allocate(0).asReadOnlyBuffer();
        final var result = data.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
        result.position(0).limit(length);
        return result;
    }

    /**
     * Invalidates the draw snapshot without deleting the GPU objects.
     */
    public void clear() {
        uploadedCount = count = recordCount = 0;
        // Both flags are set, so the next draw re-uploads, and once the buffers exist, record
        // accepts data without beginRecords.
        recordsDirty = visibleDirty = true;
        if (records != null) records.clear();
        if (visible != null) visible.clear();
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Retained air buffer closed");
    }

    /**
     * Must run with the owning context current; deletes only names that exist and zeroes them so a
     * later prepare builds fresh objects.
     */
    private void deleteGpu() {
        if (recordTexture != 0) GL11.glDeleteTextures(recordTexture);
        if (recordBuffer != 0) GL15.glDeleteBuffers(recordBuffer);
        if (instances != 0) GL15.glDeleteBuffers(instances);
        if (vertices != 0) GL15.glDeleteBuffers(vertices);
        if (vertexArray != 0) GL30.glDeleteVertexArrays(vertexArray);
        gpuInstanceBytes = gpuRecordBytes = uploadedCount = vertexArray = vertices = instances = recordTexture = recordBuffer = 0;
    }

    @Override
    public void close() {
        // A second close returns here; the first one frees native memory even when GL deletion is
        // skipped.
        if (closed) return;
        closed = true;
        try {
            if (context != null) {
                try {
                    // GL names are deleted only when their own context is current; otherwise they
                    // are dropped.
                    if (GL.getCapabilities() == context) deleteGpu();
                } catch (IllegalStateException ignored) {
                    // No GL context is current, so the GL objects cannot be deleted here.
                }
            }
        } finally {
            gpuInstanceBytes = gpuRecordBytes = uploadedCount = count = recordCount = vertexArray = vertices = instances =
                recordTexture = recordBuffer = 0;
            if (records != null) MemoryUtil.memFree(records);
            if (visible != null) MemoryUtil.memFree(visible);
            // Nulling the buffers makes allocatedBytes report 0 and makes later begin calls hit
            // requireOpen rather than freed memory.
            visible = records = null;
            failedContext = context = null;
            checkedShader = null;
        }
    }
}
