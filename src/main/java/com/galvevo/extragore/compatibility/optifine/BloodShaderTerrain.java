/*
 * Captures the rendered model quads of individual blocks near a query box, keeps them in a bounded
 * static cache of cells, and replays the captured geometry through the BloodShaderMotion terrain
 * listener while each render layer is drawn. find and primeFluid capture and touch cells; terrain
 * replays cells touched within the last two frames; resolve then copies that frame's per-vertex
 * output into each quad's clip array. Quads can also claim numbered GPU slots, and prepareGpu
 * publishes a slot texture that maps each live slot to its feedback index and revision. Every
 * cache is shared static state, and clear() empties it and bumps epoch so that older cells and
 * quads stop passing their checks.
 */
package com.galvevo.extragore.compatibility.optifine;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class BloodShaderTerrain {
    /**
     * Caps the cells, the total quads across them and the blocks one query may scan.
     */
    private static final int MAX_CELLS = 256;
    private static final int MAX_QUADS = 4096;
    private static final int MAX_QUERY_CELLS = 512;
    private static final Map<BlockPos, Cell> CELLS = new LinkedHashMap<BlockPos, Cell>();
    private static final Map<BlockPos, IBlockState> EMPTY = new LinkedHashMap<BlockPos, IBlockState>();
    private static final Map<BlockPos, IBlockState> UNSUPPORTED = new LinkedHashMap<BlockPos, IBlockState>();
    /**
     * Sixteen floats per quad, four clip components for each of its four vertices, read back by
     * resolve.
     */
    private static final FloatBuffer OUTPUT = BufferUtils.createFloatBuffer(MAX_QUADS * 16);
    private static final List<Batch> SUBMITTED = new ArrayList<Batch>();
    /**
     * Batches replayed this frame, waiting for resolve; PENDING_BASES holds each one's absolute
     * first vertex at the same index.
     */
    private static final List<Batch> PENDING = new ArrayList<Batch>();
    private static final int[] PENDING_BASES = new int[MAX_QUADS];
    /**
     * Frame, epoch and shader generation that PENDING belongs to; if any of them changes, the
     * pending batches are dropped.
     */
    private static long pendingFrame = Long.MIN_VALUE;
    private static long pendingEpoch = Long.MIN_VALUE;
    private static long pendingGeneration = Long.MIN_VALUE;
    private static final int GPU_SLOTS = MAX_QUADS;
    /**
     * Weak owners, so a slot whose quad has been collected can be reclaimed; slot 0 is never
     * handed out and a gpuSlot of 0 means no slot.
     */
    private static final WeakReference<Quad>[] SLOT_OWNERS =
            (WeakReference<Quad>[]) new WeakReference[GPU_SLOTS];
    /**
     * Bumped each time a slot is freed, so codes built from an older revision no longer match the
     * published data.
     */
    private static final int[] SLOT_REVISIONS = new int[GPU_SLOTS];
    /**
     * Four floats per slot, which fills the 64 by 64 float texture exactly (4096 texels).
     */
    private static final FloatBuffer SLOT_DATA =
            BufferUtils.createFloatBuffer(SLOT_OWNERS.length * 4);
    private static final SlotPublication SLOT_PUBLICATION =
            new SlotPublication(SLOT_DATA.capacity());
    /**
     * Round-robin cursor for claimSlot, always between 1 and GPU_SLOTS - 1.
     */
    private static int nextSlot = 1;
    private static int slotTexture;
    private static WorldClient world;
    private static long shaderGeneration = Long.MIN_VALUE;
    /**
     * Incremented by every clear(); cells record it at construction and are stale once it moves
     * on.
     */
    private static long epoch;
    private static int quadCount;
    private static boolean enabled;

    static {
        // Runs on class initialisation, so the terrain callback is registered as soon as any
        // member of this class is first used.
        BloodShaderMotion.setTerrainListener(BloodShaderTerrain::terrain);
    }

    private BloodShaderTerrain() {
    }

    /**
     * Resets every cache whenever the client world, the motion shader's availability or its
     * generation differs from what was last seen, and returns whether capture can run now.
     */
    public static boolean available() {
        Minecraft minecraft = Minecraft.func_71410_x();
        WorldClient next = minecraft == null ? null : minecraft.field_71441_e;
        boolean active = next != null && BloodShaderMotion.available();
        long shader = BloodShaderMotion.generation();
        if (world != next || active != enabled || shaderGeneration != shader) {
            clear();
            world = next;
            enabled = active;
            shaderGeneration = shader;
        }
        return active;
    }

    /**
     * Because available() may clear and bump epoch, callers can compare the returned value to
     * detect that previously returned quads were invalidated.
     */
    public static long generation() {
        available();
        return epoch;
    }

    public static void clear() {
        // Marking the cells invalid before dropping them makes Quad.touch refuse them, because
        // their generation will no longer match the incremented epoch.
        for (Cell cell : CELLS.values()) {
            cell.valid = false;
        }
        CELLS.clear();
        clearGpuSlots();
        SLOT_PUBLICATION.invalidate();
        EMPTY.clear();
        UNSUPPORTED.clear();
        PENDING.clear();
        pendingFrame = Long.MIN_VALUE;
        quadCount = 0;
        ++epoch;
    }

    /**
     * Does the same as clear(), and also forgets the world and deletes the slot texture so the
     * next prepareGpu creates a new one.
     */
    public static void release() {
        clear();
        world = null;
        enabled = false;
        if (slotTexture != 0) {
            GL11.glDeleteTextures(slotTexture);
            slotTexture = 0;
        }
    }

    private static void clearGpuSlots() {
        // Slot 0 is skipped because it is reserved as "no slot"; each freed slot gets a new
        // revision and its quad is told it has no slot.
        for (int slot = 1; slot < GPU_SLOTS; ++slot) {
            WeakReference<Quad> reference = SLOT_OWNERS[slot];
            if (reference == null) {
                continue;
            }
            Quad quad = reference.get();
            if (quad != null) {
                quad.gpuSlot = 0;
            }
            SLOT_OWNERS[slot] = null;
            ++SLOT_REVISIONS[slot];
        }
    }

    /**
     * Tries at most GPU_SLOTS - 1 slots in round-robin order and returns false when every one is
     * live or retired.
     */
    private static boolean claimSlot(Quad quad) {
        for (int count = 1; count < GPU_SLOTS; ++count) {
            int slot = nextSlot++;
            if (nextSlot == GPU_SLOTS) {
                nextSlot = 1;
            }
            // A slot whose revision is above 2047 is retired for good; this keeps the largest
            // gpuCode at 2047 * 8192 + 4095 * 2 + 1 = 16777215, within 24 bits.
            if (SLOT_REVISIONS[slot] > 0xFFFF >> 5) {
                continue;
            }
            WeakReference<Quad> reference = SLOT_OWNERS[slot];
            if (reference != null) {
                // The slot still has a live owner, so it is skipped.
                if (reference.get() != null) {
                    continue;
                }
                SLOT_OWNERS[slot] = null;
                // The previous owner was collected; freeing it bumps the revision, which may
                // itself retire the slot.
                if (++SLOT_REVISIONS[slot] > 0xFFFF >> 5) {
                    continue;
                }
            }
            SLOT_OWNERS[slot] = new WeakReference<Quad>(quad);
            quad.gpuSlot = slot;
            quad.gpuRevision = SLOT_REVISIONS[slot];
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the slot table from scratch each call and uploads it only when it differs from the
     * last successful upload or no texture exists yet.
     */
    public static boolean prepareGpu() {
        if (!available() || !BloodShaderMotion.prepareGpu()) {
            return false;
        }
        long frame = BloodShaderMotion.frame();
        long shader = BloodShaderMotion.generation();
        SLOT_DATA.clear();
        for (int i = 0; i < SLOT_DATA.capacity(); ++i) {
            SLOT_DATA.put(i, 0f);
        }
        // A slot is published only if its quad is still alive, belongs to a valid current-epoch
        // cell, still owns the slot and was replayed this frame under the current shader
        // generation; every other slot stays zero.
        for (int slot = 1; slot < GPU_SLOTS; ++slot) {
            WeakReference<Quad> reference = SLOT_OWNERS[slot];
            Quad quad = reference == null ? null : reference.get();
            if (quad == null || quad.cell == null || !quad.cell.valid
                    || quad.cell.generation != epoch || quad.gpuSlot != slot
                    || quad.gpuFrame != frame || quad.gpuGeneration != shader) {
                continue;
            }
            int raw = BloodShaderMotion.feedbackIndex(quad.gpuVertex);
            if (raw < 0) {
                continue;
            }
            // The feedback index is stored plus one so that 0 can mean an empty slot; for example
            // raw 0 is written as 1.
            SLOT_DATA.put(slot * 4, raw + 1f);
            SLOT_DATA.put(slot * 4 + 1, quad.gpuRevision);
        }
        if (slotTexture != 0 && SLOT_PUBLICATION.matches(SLOT_DATA)) {
            return true;
        }
        // Invalidated first so that a failed upload never leaves an old copy marked as matching.
        SLOT_PUBLICATION.invalidate();
        try {
            slotTexture = BloodShaderMotion.uploadFloatTexture(
                    slotTexture, 64, 64, SLOT_DATA, 0);
            SLOT_PUBLICATION.uploaded(SLOT_DATA);
            return true;
        } catch (RuntimeException unsupported) {
            return false;
        }
    }

    /**
     * CPU copy of the last uploaded slot table, used to skip identical re-uploads; it compares
     * each float with !=.
     */
    static final class SlotPublication {
        private final float[] data;
        private boolean valid;

        SlotPublication(int values) {
            data = new float[values];
        }

        boolean matches(FloatBuffer desired) {
            if (!valid) {
                return false;
            }
            for (int i = 0; i < data.length; ++i) {
                if (data[i] != desired.get(i)) {
                    return false;
                }
            }
            return true;
        }

        void uploaded(FloatBuffer desired) {
            for (int i = 0; i < data.length; ++i) {
                data[i] = desired.get(i);
            }
            valid = true;
        }

        void invalidate() {
            valid = false;
        }
    }

    public static int positionTexture() {
        return BloodShaderMotion.positionTexture();
    }

    public static int slotTexture() {
        return slotTexture;
    }

    /**
     * Drops every cached cell when a block change lands within two blocks on each axis of a cached
     * cell or of a cached empty result; for example a change at (10, 64, 10) affects a cell at
     * (12, 62, 9) but not one at (13, 64, 10).
     */
    public static void changed(BlockPos position) {
        // Failed captures are forgotten after any change at all, so they are retried later.
        UNSUPPORTED.clear();
        boolean removedEmpty = false;
        Iterator<BlockPos> missing = EMPTY.keySet().iterator();
        while (missing.hasNext()) {
            BlockPos cached = missing.next();
            if (Math.abs(cached.func_177958_n() - position.func_177958_n()) <= 2
                    && Math.abs(cached.func_177956_o() - position.func_177956_o()) <= 2
                    && Math.abs(cached.func_177952_p() - position.func_177952_p()) <= 2) {
                missing.remove();
                removedEmpty = true;
            }
        }
        if (removedEmpty) {
            clear();
            return;
        }
        if (CELLS.isEmpty()) {
            return;
        }
        for (Cell cell : CELLS.values()) {
            if (Math.abs(cell.position.func_177958_n() - position.func_177958_n()) <= 2
                    && Math.abs(cell.position.func_177956_o() - position.func_177956_o()) <= 2
                    && Math.abs(cell.position.func_177952_p() - position.func_177952_p()) <= 2) {
                clear();
                return;
            }
        }
    }

    /**
     * Returns the captured quads whose bounding boxes overlap the given box and touches their
     * cells, capturing blocks that are not yet cached.
     */
    public static List<Quad> find(double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ) {
        // Any NaN or infinite coordinate makes the sum non-finite, so a single check covers all
        // six.
        if (!available()
                || !Double.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) {
            return Collections.emptyList();
        }
        // The box is widened by 0.01 and then by one whole block on every side, with y clamped to
        // 0..255; for example 0.2..0.8 on every axis scans x and z from -1 to 1 and y from 0 to 1,
        // giving 18 blocks.
        int x0 = MathHelper.func_76128_c(minX - 1e-2) - 1;
        int y0 = Math.max(0, MathHelper.func_76128_c(minY - 1e-2) - 1);
        int z0 = MathHelper.func_76128_c(minZ - 1e-2) - 1;
        int x1 = MathHelper.func_76128_c(maxX + 1e-2) + 1;
        int y1 = Math.min(255, MathHelper.func_76128_c(maxY + 1e-2) + 1);
        int z1 = MathHelper.func_76128_c(maxZ + 1e-2) + 1;
        long cells = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // Queries that would scan more than 512 blocks return nothing instead of capturing a
        // partial result.
        if (cells < 1 || cells > MAX_QUERY_CELLS) {
            return Collections.emptyList();
        }
        List<Quad> result = new ArrayList<Quad>();
        for (int y = y0; y <= y1; ++y) {
            for (int z = z0; z <= z1; ++z) {
                for (int x = x0; x <= x1; ++x) {
                    BlockPos position = new BlockPos(x, y, z);
                    if (!world.func_175667_e(position)) {
                        continue;
                    }
                    IBlockState state = world.func_180495_p(position);
                    if (!nativeSurface(state)) {
                        continue;
                    }
                    long frame = BloodShaderMotion.frame();
                    Cell cell = findOrCaptureCell(position, state, frame);
                    // A cell already in CELLS is used as it is; a new capture is admitted only if
                    // there is room, or if it has a quad in the box, in which case stale cells may
                    // be evicted to make room.
                    if (cell == null
                            || (CELLS.get(position) != cell
                                && !admit(cell,
                                        intersects(cell, minX, minY,
                                                minZ, maxX, maxY, maxZ),
                                        frame))) {
                        continue;
                    }
                    for (Quad quad : cell.quads) {
                        if (quad.intersects(minX, minY, minZ,
                                maxX, maxY, maxZ)) {
                            cell.touched = BloodShaderMotion.frame();
                            result.add(quad);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Captures and touches the fluid block at a position so terrain replays it, but only when kind
     * is 1 or 2 and matches the block's fluid type.
     */
    public static void primeFluid(int x, int y, int z, byte kind) {
        if (kind != 1 && kind != 2) return;
        if (y < 0 || y > 255 || !available()) return;
        BlockPos position = new BlockPos(x, y, z);
        if (!world.func_175667_e(position)) return;
        IBlockState state = world.func_180495_p(position);
        if (!nativeFluid(state, kind)) return;

        long frame = BloodShaderMotion.frame();
        Cell cell = findOrCaptureCell(position, state, frame);
        if (cell == null
                || (CELLS.get(position) != cell && !admit(cell, true, frame))) return;
        cell.touched = frame;
    }

    /**
     * Returns a cached cell, or captures one; returns null when the block is known empty or
     * unsupported, when there is no room, or when capture yields no quads.
     */
    private static Cell findOrCaptureCell(BlockPos position, IBlockState state, long frame) {
        Cell cell = CELLS.get(position);
        // States are compared by identity; a cached cell whose block state changed clears every
        // cache, not only this cell.
        if (cell != null && cell.state != state) {
            clear();
            cell = null;
        }
        if (cell != null) return cell;
        if (EMPTY.get(position) == state || UNSUPPORTED.get(position) == state) return null;
        // When full, capture goes ahead only if some cell could be evicted later, so no capture
        // work is wasted.
        if ((CELLS.size() >= MAX_CELLS || quadCount >= MAX_QUADS)
                && oldestUnused(frame) == null) return null;

        cell = capture(position, state);
        if (cell != null && !cell.quads.isEmpty()) return cell;
        // A failed capture goes to UNSUPPORTED and a capture with no quads goes to EMPTY; each is
        // capped at 256 entries by dropping the earliest inserted key.
        Map<BlockPos, IBlockState> cache = cell == null ? UNSUPPORTED : EMPTY;
        if (cache.size() >= MAX_CELLS) cache.remove(cache.keySet().iterator().next());
        cache.put(position, state);
        return null;
    }

    private static boolean intersects(Cell cell, double minX, double minY, double minZ,
                                      double maxX, double maxY, double maxZ) {
        for (Quad quad : cell.quads) {
            if (quad.intersects(minX, minY, minZ, maxX, maxY, maxZ)) return true;
        }
        return false;
    }

    /**
     * Adds a freshly captured cell, evicting cells that were last touched at least three frames
     * ago while the cell or quad limit would be exceeded; without need, nothing is evicted.
     */
    private static boolean admit(Cell cell, boolean needed, long frame) {
        int quads = cell.quads.size();
        // A cell that alone exceeds the quad budget can never fit.
        if (quads > MAX_QUADS) return false;
        while (CELLS.size() >= MAX_CELLS || quadCount + quads > MAX_QUADS) {
            if (!needed) return false;
            Cell oldest = oldestUnused(frame);
            if (oldest == null) return false;
            CELLS.remove(oldest.position);
            oldest.valid = false;
            quadCount -= oldest.quads.size();
        }
        cell.valid = true;
        CELLS.put(cell.position, cell);
        quadCount += quads;
        return true;
    }

    /**
     * Returns the least recently touched cell among those not touched in the last two frames; a
     * cell never touched (Long.MIN_VALUE) always qualifies.
     */
    private static Cell oldestUnused(long frame) {
        Cell oldest = null;
        for (Cell candidate : CELLS.values()) {
            if (candidate.touched < frame - 2
                    && (oldest == null || candidate.touched < oldest.touched)) {
                oldest = candidate;
            }
        }
        return oldest;
    }

    /**
     * Reports whether every block in the box, with no widening, is loaded, renderable and already
     * covered by a current cell or a known-empty entry; it captures nothing and does not call
     * available().
     */
    public static boolean supportComplete(double minX, double minY, double minZ,
                                          double maxX, double maxY, double maxZ) {
        if (!enabled || world == null
                || !Double.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) {
            return false;
        }
        int x0 = MathHelper.func_76128_c(minX);
        int y0 = MathHelper.func_76128_c(minY);
        int z0 = MathHelper.func_76128_c(minZ);
        int x1 = MathHelper.func_76128_c(maxX);
        int y1 = MathHelper.func_76128_c(maxY);
        int z1 = MathHelper.func_76128_c(maxZ);
        long count = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // Boxes outside the 0..255 height range, or over 512 blocks, are treated as incomplete.
        if (count < 1 || count > MAX_QUERY_CELLS || y0 < 0 || y1 > 255) {
            return false;
        }
        for (int y = y0; y <= y1; ++y) {
            for (int z = z0; z <= z1; ++z) {
                for (int x = x0; x <= x1; ++x) {
                    BlockPos position = new BlockPos(x, y, z);
                    if (!world.func_175667_e(position)) return false;
                    IBlockState state = world.func_180495_p(position);
                    if (!nativeSurface(state)) return false;
                    Cell cell = CELLS.get(position);
                    // Every block must be a current captured cell or known to render nothing.
                    if ((cell == null || !cell.valid || cell.state != state
                            || cell.generation != epoch)
                            && EMPTY.get(position) != state) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Accepts model blocks, and liquid blocks only when their material is one of the two
     * recognised by fluidType.
     */
    private static boolean nativeSurface(IBlockState state) {
        if (state == null) return false;
        EnumBlockRenderType type = state.func_185901_i();
        return type == EnumBlockRenderType.MODEL
                || (type == EnumBlockRenderType.LIQUID && fluidType(state) != 0);
    }

    /**
     * Returns 1 or 2 for the two recognised fluid materials and 0 for anything else, including
     * null.
     */
    private static byte fluidType(IBlockState state) {
        if (state == null) return 0;
        Material material = state.func_185904_a();
        return material == Material.field_151586_h ? (byte) 1
                : material == Material.field_151587_i ? (byte) 2 : (byte) 0;
    }

    private static boolean nativeFluid(IBlockState state, byte kind) {
        return (kind == 1 || kind == 2)
                && fluidType(state) == kind
                && nativeSurface(state);
    }

    /**
     * Renders the block through the block renderer once per render layer it uses, then keeps a
     * private copy of the vertex bytes as one Batch per layer plus one Quad per four vertices.
     */
    private static Cell capture(BlockPos position, IBlockState state) {
        Cell cell = new Cell(position, state);
        // The active render layer is changed for each pass, so the previous one is saved and
        // restored in the finally block even on failure.
        BlockRenderLayer previousLayer = MinecraftForgeClient.getRenderLayer();
        try {
            for (BlockRenderLayer layer : BlockRenderLayer.values()) {
                if (!state.func_177230_c().canRenderInLayer(state, layer)) continue;
                BufferBuilder builder = new BufferBuilder(0x1000);
                // Mode 7 builds GL quads; the translation makes the rendered positions relative to
                // the cell's chunk origin.
                builder.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                builder.func_178969_c(-cell.chunkX, -cell.chunkY, -cell.chunkZ);
                ForgeHooksClient.setRenderLayer(layer);
                Minecraft.func_71410_x().func_175602_ab()
                        .func_175018_a(state, position, world, builder);
                builder.func_178977_d();
                int count = builder.func_178989_h();
                // Each vertex must take 56 bytes, the stride used below for copying and reading
                // positions; an odd vertex count or more than 1024 vertices makes the whole
                // capture fail.
                if (builder.func_178973_g().func_177338_f() != 56
                        || (count & 3) != 0 || count > 1024) return null;
                if (count == 0) continue;
                // The builder's buffer is duplicated so that setting position and limit leaves the
                // builder's own buffer untouched, and the copy keeps only count * 56 bytes.
                ByteBuffer nativeData = builder.func_178966_f().duplicate();
                nativeData.position(0).limit(count * 56);
                ByteBuffer copy = BufferUtils.createByteBuffer(count * 56);
                copy.put(nativeData).flip();
                Batch batch = new Batch(cell, layer, copy, count);
                cell.batches.add(batch);
                for (int first = 0; first < count; first += 4) {
                    Quad quad = new Quad(cell, batch, first);
                    for (int v = 0; v < 4; ++v) {
                        // Vertex positions are relative to the cell's chunk origin.
                        int at = (first + v) * 56;
                        quad.position[v * 3] = copy.getFloat(at) + cell.chunkX;
                        quad.position[v * 3 + 1] = copy.getFloat(at + 4) + cell.chunkY;
                        quad.position[v * 3 + 2] = copy.getFloat(at + 8) + cell.chunkZ;
                    }
                    quad.bounds();
                    cell.quads.add(quad);
                }
            }
            return cell;
        } catch (RuntimeException unsupported) {
            return null;
        } finally {
            ForgeHooksClient.setRenderLayer(previousLayer);
        }
    }

    /**
     * Called for each render layer; it drops stale cells, replays cells touched in the last two
     * frames that have batches for this layer, and records where each quad's vertices landed.
     */
    private static void terrain(BlockRenderLayer layer, BloodShaderMotion.Replay replay) {
        if (!available()) return;
        long frame = BloodShaderMotion.frame();
        if (pendingFrame != frame || pendingEpoch != epoch
                || pendingGeneration != BloodShaderMotion.generation()) {
            PENDING.clear();
            pendingFrame = frame;
            pendingEpoch = epoch;
            pendingGeneration = BloodShaderMotion.generation();
        }
        SUBMITTED.clear();
        for (Iterator<Cell> iterator = CELLS.values().iterator();
                iterator.hasNext(); ) {
            Cell cell = iterator.next();
            // A cell is dropped when its block is unloaded or changed, or when it has gone
            // untouched for more than 120 frames.
            if (!world.func_175667_e(cell.position)
                    || world.func_180495_p(cell.position) != cell.state
                    || (cell.touched != Long.MIN_VALUE
                        && frame - cell.touched > 120)) {
                cell.valid = false;
                quadCount -= cell.quads.size();
                iterator.remove();
                continue;
            }
            if (cell.touched == Long.MIN_VALUE
                    || frame - cell.touched > 2) continue;
            for (Batch batch : cell.batches) {
                if (batch.layer != layer) continue;
                // replay.add returns the batch's vertex offset within this layer, or a negative
                // value when it was not accepted.
                batch.base = replay.add(batch.data, batch.count,
                        cell.chunkX, cell.chunkY, cell.chunkZ);
                if (batch.base >= 0) SUBMITTED.add(batch);
            }
        }
        if (SUBMITTED.isEmpty()) return;
        // Only after submit is the layer's base known, so absolute vertex indices are set here:
        // layerBase plus batch.base plus the quad's first vertex.
        int layerBase = replay.submit();
        if (layerBase < 0) return;
        for (Batch batch : SUBMITTED) {
            PENDING_BASES[PENDING.size()] = layerBase + batch.base;
            PENDING.add(batch);
            for (Quad quad : batch.cell.quads) {
                if (quad.batch != batch) continue;
                quad.gpuVertex = layerBase + batch.base + quad.first;
                quad.gpuFrame = frame;
                quad.gpuGeneration = BloodShaderMotion.generation();
            }
        }
    }

    /**
     * Reads the transformed output for the pending batches and stores 16 clip values per quad, but
     * only for the frame, epoch and shader generation they were replayed under.
     */
    public static void resolve() {
        if (PENDING.isEmpty()) return;
        if (!available() || pendingFrame != BloodShaderMotion.frame()
                || pendingEpoch != epoch
                || pendingGeneration != BloodShaderMotion.generation()) {
            PENDING.clear();
            return;
        }
        OUTPUT.clear();
        if (!BloodShaderMotion.resolve(OUTPUT)) {
            PENDING.clear();
            return;
        }
        for (int index = 0; index < PENDING.size(); ++index) {
            Batch batch = PENDING.get(index);
            if (!batch.cell.valid || batch.cell.generation != epoch) continue;
            for (Quad quad : batch.cell.quads) {
                if (quad.batch != batch) continue;
                boolean finite = true;
                // Four floats per vertex; for example layer base 100, batch offset 8 and first
                // vertex 4 give vertex 112 and float offset 448.
                int base = (PENDING_BASES[index] + quad.first) * 4;
                for (int n = 0; n < 16; ++n) {
                    float value = OUTPUT.get(base + n);
                    quad.clip[n] = value;
                    finite &= Float.isFinite(value);
                }
                // A quad with any non-finite value gets frame Long.MIN_VALUE, so current() reports
                // false for it.
                quad.frame = finite ? pendingFrame : Long.MIN_VALUE;
            }
        }
        PENDING.clear();
    }

    /**
     * Four captured vertices in world coordinates (x, y, z each) with their bounding box, the clip
     * output from the last resolve, and the GPU slot and revision state used by gpuCode.
     */
    public static final class Quad {
        public final double[] position = new double[12];
        public final float[] clip = new float[16];
        private final Cell cell;
        private final Batch batch;
        private final int first;
        private long frame = Long.MIN_VALUE;
        private long gpuFrame = Long.MIN_VALUE;
        private long gpuGeneration = Long.MIN_VALUE;
        private int gpuVertex;
        private int gpuSlot;
        private int gpuRevision;
        private double minX, minY, minZ, maxX, maxY, maxZ;

        private void bounds() {
            minX = maxX = position[0];
            minY = maxY = position[1];
            minZ = maxZ = position[2];
            for (int n = 3; n < 12; n += 3) {
                minX = Math.min(minX, position[n]);
                maxX = Math.max(maxX, position[n]);
                minY = Math.min(minY, position[n + 1]);
                maxY = Math.max(maxY, position[n + 1]);
                minZ = Math.min(minZ, position[n + 2]);
                maxZ = Math.max(maxZ, position[n + 2]);
            }
        }

        private boolean intersects(double x0, double y0, double z0,
                                   double x1, double y1, double z1) {
            return maxX >= x0 && minX <= x1 && maxY >= y0 && minY <= y1
                    && maxZ >= z0 && minZ <= z1;
        }

        private Quad(Cell cell, Batch batch, int first) {
            this.cell = cell;
            this.batch = batch;
            this.first = first;
        }

        public byte fluidType() {
            return BloodShaderTerrain.fluidType(cell == null ? null : cell.state);
        }

        /**
         * Packs revision, slot and triangle into one int: revision 3, slot 10 and triangle 1 give
         * 3 * 8192 + 20 + 1 = 24597; returns -1 when the quad is stale or no slot is free.
         */
        public int gpuCode(int triangle) {
            if (triangle < 0 || triangle > 1 || !touch()) return -1;
            if (gpuSlot == 0 && !BloodShaderTerrain.claimSlot(this)) return -1;
            return gpuRevision * (GPU_SLOTS * 2) + gpuSlot * 2 + triangle;
        }

        /**
         * True only when touch succeeds and resolve filled clip with finite values during the
         * current frame.
         */
        public boolean current() {
            return touch() && frame == BloodShaderMotion.frame();
        }

        /**
         * Marks the cell as used this frame, first re-admitting it if it had been evicted,
         * provided there is room and the block is still loaded and unchanged.
         */
        public boolean touch() {
            if (cell == null || !BloodShaderTerrain.enabled
                    || cell.generation != BloodShaderTerrain.epoch
                    || BloodShaderTerrain.shaderGeneration
                            != BloodShaderMotion.generation()) {
                return false;
            }
            if (!cell.valid) {
                Cell replacement = CELLS.get(cell.position);
                // Another cell has taken this position, so every cache is cleared and this quad is
                // rejected.
                if (replacement != null && replacement != cell) {
                    BloodShaderTerrain.clear();
                    return false;
                }
                // Unlike admit, nothing is evicted here; without room the quad is simply refused.
                if (CELLS.size() >= MAX_CELLS
                        || BloodShaderTerrain.quadCount + cell.quads.size()
                                > MAX_QUADS
                        || !BloodShaderTerrain.world.func_175667_e(cell.position)
                        || BloodShaderTerrain.world.func_180495_p(cell.position)
                                != cell.state) {
                    return false;
                }
                cell.valid = true;
                CELLS.put(cell.position, cell);
                quadCount += cell.quads.size();
            }
            cell.touched = BloodShaderMotion.frame();
            return true;
        }
    }

    /**
     * One captured block: its state at capture time, the chunk origin its vertices were built
     * relative to, and its per-layer batches and quads.
     */
    private static final class Cell {
        final BlockPos position;
        final IBlockState state;
        final int chunkX, chunkY, chunkZ;
        final long generation = epoch;
        final List<Batch> batches = new ArrayList<Batch>();
        final List<Quad> quads = new ArrayList<Quad>();
        long touched = Long.MIN_VALUE;
        boolean valid = true;

        Cell(BlockPos position, IBlockState state) {
            this.position = position;
            this.state = state;
            // Masking rounds down to a multiple of 16, including for negatives: x = 37 gives 32
            // and x = -3 gives -16.
            chunkX = position.func_177958_n() & ~15;
            chunkY = position.func_177956_o() & ~15;
            chunkZ = position.func_177952_p() & ~15;
        }
    }

    /**
     * Vertex bytes of one cell in one render layer; base is the offset replay.add returned in the
     * latest terrain pass.
     */
    private static final class Batch {
        final Cell cell;
        final BlockRenderLayer layer;
        final ByteBuffer data;
        final int count;
        int base;

        Batch(Cell cell, BlockRenderLayer layer, ByteBuffer data, int count) {
            this.cell = cell;
            this.layer = layer;
            this.data = data;
            this.count = count;
        }
    }
}
