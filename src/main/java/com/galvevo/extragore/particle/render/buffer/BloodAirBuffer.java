/*
 * Collects blood billboards into a native CPU buffer of 64-byte records, uploads them to an
 * instance buffer tied to the current GL context, and draws each record as two stacked quads with
 * one instanced call. prepare checks GL support and the shader's attribute layout, then builds the
 * vertex array, the instance buffer and a static 24-byte corner buffer on first use. begin and
 * recordBillboard fill the records; draw uploads and then draws, while drawUploaded redraws the
 * last upload. The static shader setters and the fabulous flag are shared by every buffer and
 * choose the shader on each call. Runtime failures mark the context as failed, so later calls
 * return false and callers fall back to ordinary rendering.
 */
package com.galvevo.extragore.particle.render.buffer;

import com.galvevo.extragore.particle.render.layer.BloodFabulousLayer;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;
import com.google.common.collect.ImmutableMap;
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
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/** Persistent CPU and GPU storage for instanced air-blood billboards. */
public final class BloodAirBuffer implements AutoCloseable {
    /**
     * Bytes per instance record: three 12-byte float vectors at offsets 0, 12 and 24, a 16-byte UV
     * block at 36, base and overlay colours at 52 and 56, and two light shorts at 60, ending at
     * 64.
     */
    public static final int STRIDE = 64;
    /**
     * Names must keep this order, because the shader check requires the n-th name to sit at
     * attribute location n, matching the pointers set up in prepareChecked. Location 7 (AirVertex)
     * comes from the corner buffer; the rest come from instance records.
     */
    public static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("AirCenter", element(VertexFormatElement.Type.FLOAT, 3))
            .put("AirRight", element(VertexFormatElement.Type.FLOAT, 3))
            .put("AirUp", element(VertexFormatElement.Type.FLOAT, 3))
            .put("AirUV", element(VertexFormatElement.Type.FLOAT, 4))
            .put("AirBaseColor", element(VertexFormatElement.Type.UBYTE, 4))
            .put("AirOverlayColor", element(VertexFormatElement.Type.UBYTE, 4))
            .put("AirLight", element(VertexFormatElement.Type.SHORT, 2))
            .put("AirVertex", element(VertexFormatElement.Type.UBYTE, 2))
            .build());

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * recordBillboard uses this so the low byte of each colour int comes first in memory on either
     * byte order.
     */
    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    /**
     * Two triangles per quad, 0-1-2 and 2-3-0; prepareChecked writes this list once for each
     * layer.
     */
    private static final int[] CORNERS = { 0, 1, 2, 2, 3, 0 };
    /**
     * Shared by every buffer and set through the static setters; currentShader picks one of these
     * three on each prepare and draw.
     */
    private static ShaderInstance shader;
    private static ShaderInstance plainShader;
    private static ShaderInstance fabulousShader;
    private static boolean fabulous;
    /**
     * supported is recomputed only when the current capabilities object changes, so the GL query
     * runs once per context.
     */
    private static GLCapabilities checkedCapabilities;
    private static boolean supported;

    private final int capacity;
    private final BloodAirDrawState drawState = new BloodAirDrawState();
    private ByteBuffer data;
    /**
     * context owns the GL names below; failedContext is a context where a failure happened and
     * instancing is no longer tried.
     */
    private GLCapabilities context;
    private GLCapabilities failedContext;
    private ShaderInstance checkedShader;
    private int instances;
    private int vertices;
    private int vertexArray;
    private int count;
    /**
     * Number of instances in the last upload, which is what drawUploaded draws. It is zeroed by
     * begin, clear, fail and context changes, so old data is not drawn.
     */
    private int uploadedCount;
    private int gpuInstanceBytes;
    private boolean compatibleShader;
    private boolean closed;
    private long uploads;
    private long draws;

    public BloodAirBuffer(int capacity) {
        // The upper bound keeps capacity * STRIDE within int range for memAlloc, allowing at most
        // 33554431 records of 64 bytes.
        if (capacity < 1 || capacity > Integer.MAX_VALUE / STRIDE)
            throw new IllegalArgumentException("Invalid air instance capacity");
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
     * Fabulous mode wins. Otherwise the plain shader is used only while BloodTranslucentLayer
     * composition is inactive, with shader as the fallback. A null result makes prepareChecked
     * report the buffer as unavailable.
     */
    private static ShaderInstance currentShader() {
        if (fabulous) return fabulousShader;
        return plainShader != null && !BloodTranslucentLayer.compositionActive() ? plainShader : shader;
    }

    public static boolean supported() {
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            if (checkedCapabilities != capabilities) {
                checkedCapabilities = capabilities;
                // Needs GL 3.1 for glDrawArraysInstanced, per-instance divisors from GL 3.3 or the
                // ARB extension, and at least eight vertex attributes for locations 0 to 7.
                supported = capabilities.OpenGL31
                        && (capabilities.OpenGL33 || capabilities.GL_ARB_instanced_arrays)
                        && GL11.glGetInteger(GL20.GL_MAX_VERTEX_ATTRIBS) >= 8;
            }
            return supported;
        } catch (IllegalStateException unavailable) {
            // No OpenGL context is current yet; use ordinary rendering.
            return false;
        }
    }

    /**
     * Returns false instead of throwing, so callers can fall back to ordinary rendering;
     * exceptions are recorded against the last prepared context.
     */
    public boolean prepare() {
        try {
            return prepareChecked();
        } catch (RuntimeException failure) {
            fail(context, failure);
            return false;
        }
    }

    /** Precheck that also allocates the CPU record buffer. */
    public boolean prepareResources() {
        if (!prepare()) return false;
        allocateRecords();
        return true;
    }

    private void allocateRecords() {
        // Allocated once and reused by later batches; this native memory is freed only in close.
        if (data == null) data = MemoryUtil.memAlloc(capacity * STRIDE).order(ByteOrder.nativeOrder());
    }

    private boolean prepareChecked() {
        ShaderInstance shader = currentShader();
        if (closed || shader == null || !supported()) return false;
        GLCapabilities current = GL.getCapabilities();
        // A context that failed earlier stays rejected until a different context becomes current.
        if (failedContext == current) return false;
        // A new context cannot see the old GL names, so they are forgotten instead of deleted, and
        // are rebuilt below.
        if (context != current) {
            context = current;
            gpuInstanceBytes = uploadedCount = 0;
            vertexArray = vertices = instances = 0;
            checkedShader = null;
        }
        if (checkedShader != shader) {
            checkedShader = shader;
            // Both matrix uniforms must exist, because drawWithState sets them without null
            // checks. Each name FORMAT yields must also have the location equal to its position.
            compatibleShader = shader.f_173308_ != null && shader.f_173309_ != null;
            int attribute = 0;
            for (String name : FORMAT.m_166911_())
                compatibleShader &= GL20.glGetAttribLocation(shader.m_108943_(), name) == attribute++;
        }
        // A shader whose attribute locations don't match this layout falls back to ordinary rendering.
        if (!compatibleShader) return false;
        if (vertexArray != 0) return true;

        // The caller's bindings are saved here and restored in finally, so building the vertex
        // array leaves them unchanged even on failure.
        final int previousArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            vertexArray = GL30.glGenVertexArrays();
            instances = GL15.glGenBuffers();
            vertices = GL15.glGenBuffers();
            if (vertexArray == 0 || instances == 0 || vertices == 0)
                throw new IllegalStateException("Air instance allocation failed");
            GL30.glBindVertexArray(vertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instances);
            pointer(0, 3, GL11.GL_FLOAT, false, 0L);
            pointer(1, 3, GL11.GL_FLOAT, false, 12L);
            pointer(2, 3, GL11.GL_FLOAT, false, 24L);
            pointer(3, 4, GL11.GL_FLOAT, false, 36L);
            pointer(4, 4, GL11.GL_UNSIGNED_BYTE, true, 52L);
            pointer(5, 4, GL11.GL_UNSIGNED_BYTE, true, 56L);
            GL20.glEnableVertexAttribArray(6);
            // Light is read as integers rather than converted to floats, so it uses the integer
            // pointer form.
            GL30.glVertexAttribIPointer(6, 2, GL11.GL_SHORT, STRIDE, 60L);
            // Attributes 0 to 6 advance once per instance, not once per vertex.
            for (int attribute = 0; attribute < 7; attribute++) divisor(attribute, 1);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertices);
            ByteBuffer corners = MemoryUtil.memAlloc(24);
            try {
                // Writes corner and layer byte pairs: corners 0,1,2,2,3,0 for layer 0, then the
                // same for layer 1. That gives 12 vertices of 2 bytes each, 24 bytes in all.
                for (int layer = 0; layer < 2; layer++)
                    for (int corner : CORNERS) corners.put((byte) corner).put((byte) layer);
                corners.flip();
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, corners, GL15.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(corners);
            }
            GL20.glEnableVertexAttribArray(7);
            GL20.glVertexAttribPointer(7, 2, GL11.GL_UNSIGNED_BYTE, false, 2, 0L);
            divisor(7, 0);
            return true;
        } catch (RuntimeException failure) {
            // The context is marked failed so it is not retried, and any names created before the
            // failure are deleted.
            fail(current, failure);
            deleteGpu();
            return false;
        } finally {
            GL30.glBindVertexArray(previousArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        }
    }

    private static void pointer(int attribute, int size, int type, boolean normalized, long offset) {
        GL20.glEnableVertexAttribArray(attribute);
        GL20.glVertexAttribPointer(attribute, size, type, normalized, STRIDE, offset);
    }

    private static void divisor(int attribute, int value) {
        // Uses the core call when GL 3.3 is present, otherwise the ARB extension that supported()
        // required.
        if (GL.getCapabilities().OpenGL33) GL33.glVertexAttribDivisor(attribute, value);
        else ARBInstancedArrays.glVertexAttribDivisorARB(attribute, value);
    }

    public void begin() {
        requireOpen();
        allocateRecords();
        // Starts an empty batch and drops the previous upload count, so drawUploaded draws nothing
        // until the next upload.
        uploadedCount = count = 0;
        data.clear();
    }

    public void recordBillboard(float x, float y, float z, float rx, float ry, float rz,
            float ux, float uy, float uz, float u0, float u1, float v0, float v1,
            int base, int overlay, int light) {
        requireOpen();
        if (data == null) throw new IllegalStateException("Air batch has not begun");
        // A full batch throws instead of growing.
        if (count >= capacity) throw new IllegalStateException("Air instance capacity exceeded");
        data.putFloat(x).putFloat(y).putFloat(z);
        data.putFloat(rx).putFloat(ry).putFloat(rz).putFloat(ux).putFloat(uy).putFloat(uz);
        data.putFloat(u0).putFloat(u1).putFloat(v0).putFloat(v1);
        // On big-endian hosts the reversal cancels the native order, so the low byte of base is
        // always the first colour byte in the record.
        data.putInt(LITTLE_ENDIAN ? base : Integer.reverseBytes(base));
        data.putInt(LITTLE_ENDIAN ? overlay : Integer.reverseBytes(overlay));
        // Low 16 bits first, then high 16 bits; for example, 0x00F000A0 writes 0x00A0 and then
        // 0x00F0.
        data.putShort((short) (light & 0xFFFF)).putShort((short) (light >>> 16));
        ++count;
    }

    public boolean draw(PoseStack pose) {
        try {
            return uploadAndDraw(pose);
        } catch (RuntimeException failure) {
            fail(context, failure);
            return false;
        }
    }

    private boolean uploadAndDraw(PoseStack pose) {
        if (!prepare()) return false;
        // An empty batch counts as success, with nothing uploaded or drawn.
        return count == 0 || drawWithState(pose, true);
    }

    private boolean uploadInstances() {
        // The write position marks the end of the recorded data, so flip uploads bytes 0 up to it;
        // three records upload 192 bytes. finally restores the limit and position so more records
        // can still be written.
        final int position = data.position();
        try {
            data.flip();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instances);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
            gpuInstanceBytes = data.remaining();
            uploadedCount = count;
            ++uploads;
        } catch (RuntimeException failure) {
            fail(context, failure);
            return false;
        } finally {
            data.limit(data.capacity()).position(position);
        }
        return true;
    }

    /**
     * Redraws the last uploaded instances without sending the CPU records again.
     */
    public boolean drawUploaded(PoseStack pose) {
        try {
            return drawUploadedChecked(pose);
        } catch (RuntimeException failure) {
            fail(context, failure);
            return false;
        }
    }

    private boolean drawUploadedChecked(PoseStack pose) {
        if (!prepare()) return false;
        return uploadedCount == 0 || drawWithState(pose, false);
    }

    private boolean drawWithState(PoseStack pose, boolean upload) {
        ShaderInstance current = currentShader();
        boolean plain = current == plainShader;
        boolean applied = false;
        // The plain shader saves two texture units and the others twelve; the saved state is
        // restored in finally.
        drawState.capture(plain ? 2 : 12);
        try {
            if (upload && !uploadInstances()) return false;
            // Textures the caller bound in RenderSystem units 0 and 2, plus unit 3 for non-plain
            // shaders, are handed to the shader's samplers.
            current.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
            current.m_173350_("Sampler2", RenderSystem.getShaderTexture(2));
            if (!plain) {
                current.m_173350_("Sampler3", RenderSystem.getShaderTexture(3));
            }
            // The top pose matrix goes to f_173308_ and the projection to f_173309_.
            // prepareChecked guaranteed both exist; the optional uniforms below are set only when
            // present.
            current.f_173308_.m_5679_(pose.m_85850_().m_252922_());
            current.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
            if (current.f_173312_ != null) current.f_173312_.m_5941_(RenderSystem.getShaderColor());
            if (current.f_173315_ != null) current.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
            if (current.f_173316_ != null) current.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
            if (current.f_173317_ != null) current.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
            if (current.f_202432_ != null)
                current.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
            RenderSystem.setupShaderLights(current);
            if (!plain) {
                BloodTranslucentLayer.apply(current);
                BloodFabulousLayer.apply(current);
            }
            applied = true;
            // m_173363_ runs only after every uniform is set; applied guards the matching
            // m_173362_ in finally.
            current.m_173363_();
            GL30.glBindVertexArray(vertexArray);
            // 12 vertices per instance: two quads of six vertices, one quad per corner-buffer
            // layer.
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 12, uploadedCount);
            ++draws;
            return true;
        } catch (RuntimeException failure) {
            fail(context, failure);
            return false;
        } finally {
            try {
                // Match Blaze3D ownership: only balance a successful apply().
                if (applied) current.m_173362_();
            } finally {
                drawState.restore();
            }
        }
    }

    private void fail(GLCapabilities current, RuntimeException failure) {
        // Remember the rejected context so the warning is logged once instead of every frame.
        if (failedContext != current)
            LOGGER.warn("Extra Gore could not use instanced blood. It will use ordinary vertex rendering instead.", failure);
        // This becomes the rejected context, so prepare returns false while it stays current.
        failedContext = current;
        // Uploaded data is no longer trusted, so drawUploaded draws nothing until the next
        // successful upload.
        uploadedCount = 0;
    }

    public int count() {
        return count;
    }

    public int allocatedBytes() {
        return data == null ? 0 : data.capacity();
    }

    public long heapBytes() {
        return drawState.heapBytes();
    }

    public long gpuBufferBytes() {
        // The corner buffer holds 24 bytes once it exists.
        return (instances == 0 ? 0L : gpuInstanceBytes) + (vertices == 0 ? 0L : 24L);
    }

    public long uploads() {
        return uploads;
    }

    public long draws() {
        return draws;
    }

    /** Read-only view of the recorded bytes with its own position and limit. */
    ByteBuffer recordedData() {
        if (data == null) return ByteBuffer.allocate(0).asReadOnlyBuffer();
        ByteBuffer result = data.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
        // Covers only the recorded instances, independent of the write position in data; two
        // records give a limit of 128.
        result.position(0).limit(count * STRIDE);
        return result;
    }

    /**
     * Unlike begin, this works after close and never allocates.
     */
    public void clear() {
        uploadedCount = count = 0;
        if (data != null) data.clear();
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Air buffer closed");
    }

    private void deleteGpu() {
        if (instances != 0) GL15.glDeleteBuffers(instances);
        if (vertices != 0) GL15.glDeleteBuffers(vertices);
        if (vertexArray != 0) GL30.glDeleteVertexArrays(vertexArray);
        // Zeroing the names makes prepare build them again in this context.
        uploadedCount = gpuInstanceBytes = vertexArray = vertices = instances = 0;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            if (context != null) {
                try {
                    // GL names can only be deleted in the context that owns them; when another
                    // context is current they are left alone.
                    if (GL.getCapabilities() == context) deleteGpu();
                } catch (IllegalStateException ignored) {
                    // GL capabilities can disappear during client shutdown. The CPU record must
                    // still be released; there is no safe current context to delete GPU names.
                }
            }
        } finally {
            // Runs even if deletion throws, so the native record buffer is freed exactly once;
            // closed then makes prepare return false and recording throw.
            uploadedCount = gpuInstanceBytes = count = vertexArray = vertices = instances = 0;
            if (data != null) MemoryUtil.memFree(data);
            data = null;
            failedContext = context = null;
            checkedShader = null;
        }
    }
}
