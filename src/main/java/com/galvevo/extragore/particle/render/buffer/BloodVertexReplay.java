/*
 * Keeps a per-source table of byte ranges into an encoded vertex buffer and, on capture, packs the
 * valid ranges back to back into one native block so each source can be appended to a builder
 * again. Calls run begin, record for each source, capture, then contains, replay and sourceBytes
 * until the next begin; a source with length -1 is unavailable.
 */
package com.galvevo.extragore.particle.render.buffer;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.lwjgl.system.MemoryUtil;

/**
 * Copies recorded byte ranges of an encoded vertex buffer into a direct
 * buffer so each source can later be appended to a builder again.
 */
public final class BloodVertexReplay implements AutoCloseable {
    /**
     * Ceiling on the packed block, 64 MiB.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    private final int[] starts;
    private final int[] lengths;
    /**
     * Offset of each source inside data after packing.
     */
    private final int[] replayStarts;
    /**
     * Cached views over each source's packed bytes, rebuilt when data moves or a length changes.
     */
    private final ByteBuffer[] views;
    private final int maximumBytes;
    private ByteBuffer data;
    /**
     * True only after a successful capture and until the next begin or capture.
     */
    private boolean ready;

    public BloodVertexReplay(int sourceCapacity) {
        this(sourceCapacity, MAX_BYTES);
    }

    BloodVertexReplay(int sourceCapacity, int allocationLimit) {
        if (sourceCapacity < 1 || allocationLimit < 1 || allocationLimit > MAX_BYTES)
            throw new IllegalArgumentException("Invalid vertex replay capacity");
        starts = new int[sourceCapacity];
        lengths = new int[sourceCapacity];
        replayStarts = new int[sourceCapacity];
        views = new ByteBuffer[sourceCapacity];
        maximumBytes = allocationLimit;
        begin();
    }

    public void begin() {
        ready = false;
        Arrays.fill(lengths, -1);
    }

    /**
     * Out-of-range sources are ignored; an invalid range still removes an earlier record for that
     * source.
     */
    public void record(int source, int byteStart, int byteEnd) {
        if (source < 0 || source >= starts.length) return;
        lengths[source] = -1;
        if (byteStart < 0 || byteEnd < byteStart) return;
        starts[source] = byteStart;
        lengths[source] = byteEnd - byteStart;
    }

    public boolean capture(ByteBuffer encoded, int stride) {
        ready = false;
        int encodedBytes = encoded.remaining();
        // Offsets are relative to the encoded buffer's position, which must cover whole vertices.
        if (!encoded.isDirect() || stride <= 0 || encodedBytes % stride != 0) return false;
        int total = 0;
        boolean any = false;
        for (int i = 0; i < lengths.length; ++i) {
            if (lengths[i] < 0) continue;
            // Ranges must start and end on quad boundaries, lie inside the encoded bytes and fit
            // under the limit together; e.g. at stride 28, start 112 with length 224 is two quads
            // from vertex 4, while start 56 begins at vertex 2 and is dropped.
            if (starts[i] % stride != 0 || lengths[i] % stride != 0
                    || starts[i] / stride % 4 != 0 || lengths[i] / stride % 4 != 0
                    || starts[i] > encodedBytes - lengths[i]
                    || lengths[i] > maximumBytes - total) {
                lengths[i] = -1;
                continue;
            }
            replayStarts[i] = total;
            total += lengths[i];
            any = true;
        }
        if (!any) return false;
        // Only empty ranges: ready without touching memory.
        if (total == 0) {
            ready = true;
            return true;
        }
        if (data == null || data.capacity() < total) {
            // Grows to at least total, doubling the old capacity and capping at the limit; e.g.
            // 4096 bytes needing 5000 becomes 8192. An allocation failure keeps the old block and
            // leaves nothing ready.
            int growth = Math.min(maximumBytes, Math.max(total, data == null ? 4096 : data.capacity() * 2));
            ByteBuffer allocated;
            try {
                allocated = MemoryUtil.memAlloc(growth);
            }
            catch (OutOfMemoryError out) {
                return false;
            }
            if (data != null) MemoryUtil.memFree(data);
            data = allocated;
            // Old views pointed into the freed block.
            Arrays.fill(views, null);
        }
        data.clear();
        data.limit(total);
        long source = MemoryUtil.memAddress(encoded);
        long target = MemoryUtil.memAddress(data);
        for (int i = 0; i < lengths.length; ++i) {
            if (lengths[i] <= 0) continue;
            MemoryUtil.memCopy(source + starts[i], target + replayStarts[i], lengths[i]);
            if (views[i] == null || views[i].capacity() != lengths[i]
                    || MemoryUtil.memAddress0(views[i]) != target + replayStarts[i])
                views[i] = MemoryUtil.memByteBuffer(target + replayStarts[i], lengths[i]);
        }
        ready = true;
        return true;
    }

    public boolean replay(BufferBuilder out, int source) {
        if (!contains(source)) return false;
        if (lengths[source] != 0) {
            // Resets the view's position and limit in case an earlier bulk put consumed it.
            views[source].clear();
            out.putBulkData(views[source]);
        }
        return true;
    }

    public boolean contains(int source) {
        return ready && source >= 0 && source < lengths.length && lengths[source] >= 0;
    }
    public int sourceBytes(int source) { return contains(source) ? lengths[source] : 0; }

    public int allocatedBytes() { return data == null ? 0 : data.capacity(); }

    /** VM heap retained independently of the direct replay payload. */
    public long heapBytes() {
        return ((long) starts.length + lengths.length + replayStarts.length) * Integer.BYTES;
    }

    @Override
    public void close() {
        // Invalidates all sources before the memory they view is freed.
        begin();
        Arrays.fill(views, null);
        if (data != null) MemoryUtil.memFree(data);
        data = null;
    }
}
