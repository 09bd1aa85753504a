/*
 * Caches a BloodGeometryModel per block position, built from what a block entity's renderer draws,
 * and keeps it current under per-tick budgets. get finds or creates an entry in an
 * insertion-ordered map capped at 512, where a lookup moves the entry to the end and the first
 * entry is evicted. get also runs cold captures or timed refreshes, each rendering the entity
 * twice into capture buffers. beginTick advances the tick, prunes entries whose entity's m_58901_
 * is true and selects up to eight oldest-observed entries; renderObserved then refreshes those or
 * records their live draw through wrap. Each model change bumps an 8-bit version, and the
 * capturing flag makes get and renderObserved fall back while any capture runs.
 */
package com.galvevo.extragore.particle.model;

import com.galvevo.extragore.particle.common.BloodSurfaceQuality;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.galvevo.extragore.particle.model.BloodRendererCapture.Snapshot;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectCollection;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public final class BloodBlockEntityGeometry {
  /**
   * Bound on cached entries; removedPositions has this size, so pruning cannot overflow it.
   */
  public static final int CACHE_LIMIT = 512;
  
  /**
   * REFRESHES is shared by timed and draw-time refreshes; COLD limits first captures; OBSERVATIONS
   * limits live recordings and sets the slot count.
   */
  public static final int REFRESHES_PER_TICK = 4;
  public static final int COLD_CAPTURES_PER_TICK = 16;
  public static final int OBSERVATIONS_PER_TICK = 8;

  /**
   * Entries not requested by get for more than 40 ticks are neither selected nor observed.
   */
  private static final int MAX_IDLE_TICKS = 40;
  private static final int OFFSCREEN_REFRESH_TICKS = 20;
  
  private final Long2ObjectLinkedOpenHashMap<Entry> entries = new Long2ObjectLinkedOpenHashMap<>(CACHE_LIMIT);
  
  private final ObjectCollection<Entry> entryValues = entries.values();
  private final Entry[] observationSlots = new Entry[OBSERVATIONS_PER_TICK];
  private final long[] removedPositions = new long[CACHE_LIMIT];
  private final Consumer<Entry> observationSelector = this::selectObservation;
  private int observationSlotCount;
  private int removedCount;
  private final BloodRendererMaterials materials = new BloodRendererMaterials();
  private final BloodRendererCapture capture = new BloodRendererCapture(materials);
  
  private long tick;
  private long builds;
  private long captures;
  private long observations;
  private long drawRefreshes;
  
  private int coldThisTick;
  private int observedThisTick;
  private int refreshedThisTick;
  private int revisionSeed;
  private boolean capturing;
  private Thread observingThread;
  private final Matrix4f inversePose = new Matrix4f();
  private BloodSurfaceQuality surfaceQuality = BloodSurfaceQuality.DETAILED;

  /**
   * Only entries whose pending observation is 1 or 2 ticks after their capture are rescheduled
   * from the new quality; longer backoffs keep their time. A null quality throws.
   */
  public void configureQuality(final BloodSurfaceQuality quality) {
    Objects.requireNonNull(quality, "quality");
    if (surfaceQuality == quality) {
      return;
    }
    surfaceQuality = quality;
    var iterator = entryValues.iterator();
    while(iterator.hasNext()){
      var entry = iterator.next();
      final long interval = entry.observeAfter - entry.captured;
      if (entry.observeAfter > tick && interval > 0L && interval <= 2L) {
        entry.observeAfter = entry.captured + quality.interval((int)interval);
      }
    }
    
  }

  public int cacheSize() { return entries.size(); }
  public long modelBuilds() { return builds; }
  public long captureCount() { return captures; }
  public long observationCount() { return observations; }
  public long drawRefreshCount() { return drawRefreshes; }
  public int capturesThisTick() { return coldThisTick + refreshedThisTick; }
  public int observationsThisTick() { return observedThisTick; }

  /**
   * Removals are gathered during forEach and applied afterwards, because the map is being
   * iterated.
   */
  public void beginTick() {
    tick++;
    refreshedThisTick = 0;
    observedThisTick = 0;
    coldThisTick = 0;
    
    Arrays.fill(observationSlots, null);
    removedCount = 0;
    observationSlotCount = 0;
    entryValues.forEach(observationSelector);

    for (int i = 0; i < removedCount; i++) {
      entries.remove(removedPositions[i]);
    }
    removedCount = 0;
  }


  /**
   * Eligible entries were requested within 40 ticks, drawn within the last 2 ticks and are due.
   * Slots stay in ascending lastObservation, with ties placed behind earlier entries. Example:
   * with full slots holding 1 to 8, an entry at 3 lands in slot 3, shifts the rest and drops 8; an
   * entry at 9 is dropped.
   */
  private void selectObservation(Entry entry) {
    if (entry.entity.m_58901_()) {
      removedPositions[removedCount++] = entry.entity.m_58899_().m_121878_();
      return;
    }

    if (tick - entry.demanded > MAX_IDLE_TICKS ||
       (tick - entry.lastDraw > 2L) ||
       tick < entry.observeAfter) {
      return;
    }

    // Keep slots sorted by oldest observation first.
    int slot = 0;
    while (slot < observationSlotCount &&
        observationSlots[slot].lastObservation
        <= entry.lastObservation) {
      slot++;
    }

    if (slot == observationSlots.length) {
      return;
    }

    // When the array is full, the shift starts at the last index, so the newest-observed slot is
    // overwritten instead of shifted out of bounds.
    for (int i = Math.min(observationSlotCount,
          observationSlots.length - 1); i > slot; i--) {
      observationSlots[i] = observationSlots[i - 1];
    }
    observationSlots[slot] = entry;
    if (observationSlotCount < observationSlots.length) {
      observationSlotCount++;
    }
  }

  private boolean observationSelected(Entry entry) {
    for (int i = 0; i < observationSlotCount; i++) {
      if (observationSlots[i] == entry) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the REFRESHES_PER_TICK oldest selections may refresh at draw time.
   */
  private boolean drawRefreshSelected(Entry entry) {
    for (int i = 0; i < Math.min(observationSlotCount,
          REFRESHES_PER_TICK); i++) {
      if (observationSlots[i] == entry) {
        return true;
      }
    }
    return false;
  }

  public void clear() {
    entries.clear();
    materials.clear();
    capture.cancel();
    Arrays.fill(observationSlots, null);
    removedCount = 0;
    observationSlotCount = 0;
    drawRefreshes = observations = captures = builds = tick = 0L;
    revisionSeed = refreshedThisTick = observedThisTick = coldThisTick = 0;
    capturing = false;
    observingThread = null;
  }

  /**
   * Returns null when the state's m_155947_ is false or no renderer exists, and UNSUPPORTED while
   * a capture runs. Returns EMPTY when the block entity is missing, has m_58901_ true, or its type
   * rejects the state. Otherwise returns the entry's current model, possibly refreshed by this
   * call.
   */
  public BloodGeometryModel get(final ClientLevel level, final BlockPos pos, final BlockState state) {
    if(!state.m_155947_()) {
      return null;
    }
    if(capturing) {
      return BloodGeometryModel.UNSUPPORTED;
    }

    final BlockEntity entity = level.m_7702_(pos);
    if(entity == null || entity.m_58901_() || !entity.m_58903_().m_155262_(state)) {
      entries.remove(pos.m_121878_());
      return BloodGeometryModel.EMPTY;
    }

    final BlockEntityRenderer<BlockEntity> renderer = Minecraft.m_91087_().m_167982_().m_112265_(entity);
    if(renderer == null) {
      entries.remove(pos.m_121878_());
      return null;
    }

    final long key = pos.m_121878_();
    // Moving a hit to the end makes removeFirst evict the least recently requested position.
    Entry entry = entries.getAndMoveToLast(key);
    if(entry == null) {
      if(entries.size() == CACHE_LIMIT) {
        entries.removeFirst();
      }
      // A new entry's version comes from a running counter masked to 0 to 255.
      entry = new Entry(entity, renderer, state, ++revisionSeed & 0xFF);
      entries.putAndMoveToLast(key, entry);
    } else if(entry.entity != entity || entry.renderer != renderer || entry.state != state) {
      entry.entity = entity;
      entry.renderer = renderer;
      entry.state = state;
      entry.allowed = null;
      entry.last = null;
      entry.model = BloodGeometryModel.UNSUPPORTED;
      entry.version = entry.version + 1 & 0xFF;
      entry.moving = false;
      entry.stableRounds = 0;
      entry.observeAfter = tick;
      // Half of Long.MIN_VALUE means long ago: tick minus it stays positive without overflow, so
      // every age check passes.
      entry.lastObservation = entry.lastDraw = entry.validated = entry.captured = Long.MIN_VALUE >> 1;
    }
    entry.demanded = tick;

    // With no snapshot yet, a cold capture runs if it was not tried this tick, is due and fits the
    // 16-per-tick budget. With a snapshot, a refresh runs 20 ticks after capture, or 20 after
    // validation while moving, within the shared budget of 4.
    if(entry.last == null) {
      if(entry.captured != tick && tick >= entry.observeAfter && coldThisTick < COLD_CAPTURES_PER_TICK) {
        coldThisTick++;
        captureNow(entry);
      }
    } else if((tick - entry.captured >= OFFSCREEN_REFRESH_TICKS
        || (entry.moving && tick - entry.validated >= OFFSCREEN_REFRESH_TICKS))
        && refreshedThisTick < REFRESHES_PER_TICK) {
      refreshedThisTick++;
      captureNow(entry);
    }
    return entry.model;
  }

  /**
   * Runs get for its side effects, then reports 0 when no entry exists or the entry holds a
   * different state.
   */
  public int version(final ClientLevel level, final BlockPos pos, final BlockState state) {
    get(level, pos, state);
    final Entry entry = entries.get(pos.m_121878_());
    return entry == null || entry.state != state ? 0 : entry.version;
  }

  /**
   * On success, the intersection of the two snapshots becomes the allowed part, and a stable model
   * is rebuilt only when that part changed; the next observation is due after interval(1). A
   * RuntimeException drops the snapshots, sets UNSUPPORTED and retries in 20 ticks. The finally
   * block always cancels the capture and clears the flags.
   */
  private void captureNow(final Entry entry) {
    capturing = true;
    captures++;
    entry.lastObservation = tick;
    try {
      // Render twice at different partial ticks, with full-bright light, to find the static part.
      capture.begin(null, null);
      entry.renderer.m_6922_(entry.entity, 0.0F, new PoseStack(),
          capture.cpuBuffers(), 15728880, OverlayTexture.f_118083_);
      final Snapshot first = capture.finish(entry.last);
      capture.begin(null, null);
      entry.renderer.m_6922_(entry.entity, 1.0F, new PoseStack(),
          capture.cpuBuffers(), 15728880, OverlayTexture.f_118083_);
      final Snapshot second = capture.finish(first);

      final Snapshot allowed = capture.intersection(first, second, entry.allowed);
      if(allowed != entry.allowed) {
        final BloodGeometryModel stable = capture.stable(allowed, allowed, entry.model);
        replace(entry, stable);
      }
      entry.allowed = allowed;
      entry.last = second;
      // moving is set when the two renders produced different snapshot objects.
      entry.moving = first != second;
      entry.captured = entry.validated = tick;
      entry.stableRounds = 0;
      entry.observeAfter = tick + surfaceQuality.interval(1);
    } catch(RuntimeException exception) {
      entry.allowed = entry.last = null;
      replace(entry, BloodGeometryModel.UNSUPPORTED);
      entry.captured = tick;
      entry.observeAfter = tick + OFFSCREEN_REFRESH_TICKS;
    } finally {
      capture.cancel();
      capturing = false;
      observingThread = null;
    }
  }
  
  /**
   * Draws normally unless the entry is selected, due, within budget and not captured this tick. If
   * the buffers cannot be observed, one of the four oldest selections is re-captured off screen
   * and rescheduled at interval 1 if moving, else 4. Otherwise the live draw itself is recorded
   * and passed to observe.
   */
  public <T extends BlockEntity> void renderObserved(final BlockEntityRenderer<T> renderer, final T entity, final float partialTick, final PoseStack pose, final MultiBufferSource delegate, final int light, final int overlay) {
    final Entry entry = entries.get(entity.m_58899_().m_121878_());

    if(!capturing && entry != null && entry.entity == entity && entry.renderer == renderer) {
      // lastDraw feeds the drawn-within-2-ticks check in selectObservation.
      entry.lastDraw = tick;
    }

    if(capturing || entry == null || entry.entity != entity || entry.renderer != renderer || tick - entry.demanded > MAX_IDLE_TICKS ||
        entry.captured == tick ||
        tick < entry.observeAfter ||
        observedThisTick >= OBSERVATIONS_PER_TICK ||
        !observationSelected(entry)) {
      renderer.m_6922_(entity, partialTick, pose, delegate, light, overlay);
      return;
    }

    
    if(!BloodRendererCapture.observesBuffers(delegate)) {
      if(refreshedThisTick < REFRESHES_PER_TICK && drawRefreshSelected(entry)) {
        refreshedThisTick++;
        drawRefreshes++;
        captureNow(entry);
        if(entry.last != null) {
          entry.observeAfter = tick + surfaceQuality.interval(entry.moving ? 1 : 4);
        }
      }
      renderer.m_6922_(entity, partialTick, pose, delegate, light, overlay);
      return;
    }

    observedThisTick++;
    observations++;
    entry.lastObservation = tick;

    capturing = true;
    try {
      // The capture receives the inverse of the current pose matrix.
      inversePose.set(pose.m_85850_().m_252922_());
      inversePose.invert();
      capture.begin(null, inversePose);
      // Set only around the real render, so wrap diverts buffers requested on this thread during
      // that call and at no other time.
      observingThread = Thread.currentThread();

      renderer.m_6922_(entity, partialTick, pose, delegate, light, overlay);

      // Cleared before finish, so later wrap calls pass straight through.
      observingThread = null;
      try {
        final Snapshot next = capture.finish(entry.last);
        observe(entry, next);
      } catch(RuntimeException captureFailure) {
        entry.allowed = entry.last = null;
        replace(entry, BloodGeometryModel.UNSUPPORTED);
        entry.captured = tick;
        entry.observeAfter = tick + OFFSCREEN_REFRESH_TICKS;
      }
    } finally {
      capture.cancel();
      capturing = false;
      observingThread = null;
    }
  }

  public VertexConsumer wrap(final RenderType type, final VertexConsumer delegate) {
    return observingThread == Thread.currentThread() ? capture.wrap(type, delegate) : delegate;
  }

  /**
   * A changed snapshot narrows allowed, rebuilds the model if needed and marks the entry moving,
   * which lasts until the next captureNow or a replaced entity. Unchanged rounds back off while
   * not moving: the interval argument goes to 2, then 4, and stays at 4. Moving entries stay at 1.
   */
  private void observe(final Entry entry, final Snapshot next) {
    boolean changed = entry.last != next;
    if(changed) {
      final Snapshot allowed = capture.intersection(entry.allowed, next, entry.allowed);
      if(allowed != entry.allowed) {
        final BloodGeometryModel stable = capture.stable(allowed, allowed, entry.model);
        replace(entry, stable);
      }
      entry.allowed = allowed;
      entry.moving = true;
    }
    entry.last = next;
    entry.stableRounds = changed ? 0 : Math.min(2, entry.stableRounds + 1);
    entry.captured = tick;
    entry.observeAfter = tick + surfaceQuality.interval(entry.moving ? 1 : 1 << entry.stableRounds);
  }

  /**
   * Counts and versions only real model swaps; the version wraps from 255 to 0.
   */
  private void replace(final Entry entry, final BloodGeometryModel model) {
    if(entry.model != model) {
      entry.model = model;
      entry.version = entry.version + 1 & 0xFF;
      builds++;
    }
  }

  /**
   * Per-position cache state; all timestamps are values of this class's tick counter.
   */
  private static final class Entry {
    BlockEntity entity;
    BlockEntityRenderer<BlockEntity> renderer;
    BlockState state;
    Snapshot last;
    Snapshot allowed;
    /**
     * Stays UNSUPPORTED until a capture builds a model.
     */
    BloodGeometryModel model = BloodGeometryModel.UNSUPPORTED;
    long captured = Long.MIN_VALUE >> 1;
    long validated = Long.MIN_VALUE >> 1;
    long lastDraw = Long.MIN_VALUE >> 1;
    long lastObservation = Long.MIN_VALUE >> 1;
    long demanded;
    long observeAfter;
    int version;
    int stableRounds;
    boolean moving;

    Entry(final BlockEntity entity, final BlockEntityRenderer<BlockEntity> renderer, final BlockState state, final int version) {
      this.entity = entity; this.renderer = renderer; this.state = state; this.version = version;
    }
  }
}
