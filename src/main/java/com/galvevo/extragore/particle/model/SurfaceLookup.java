/*
 * Builds blood-particle collision geometry for block positions in a client level. It reads block
 * states through a per-tick cache, resolves each state's baked model and captures its quads into a
 * BloodGeometryModel, and merges in geometry captured from block entity renderers. Results are
 * cached per position for the current tick, per state for plain SimpleBakedModel results, and per
 * position for weighted or multipart models built only from simple models. Between
 * beginDependencies and endDependencies, every state and model read is recorded into a snapshot;
 * dependenciesUnchanged later re-checks it, and a DependencyGroup stands in for a whole box of
 * positions. beginTick must run once per tick to drop per-tick caches, and clear drops everything
 * and makes all earlier snapshots and groups stale.
 */
package com.galvevo.extragore.particle.model;

import com.galvevo.extragore.particle.common.BloodSurfaceQuality;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.model.data.ModelData;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class SurfaceLookup {
   /**
    * Size of the per-tick position and world-state slot pools; once a pool is full, later
    * positions share that pool's single overflow cell, and canShareMotionModels and groupUnchanged
    * refuse to vouch for results.
    */
   private static final int POSITION_LIMIT = 4096;
   /**
    * Most block states kept in the persistent cache before the least recently accessed one is
    * evicted.
    */
   private static final int PERSISTENT_LIMIT = 512;
   /**
    * Cap on quads examined in one capture, counted across every render layer and side; the quad
    * past the cap marks the model incomplete and stops the capture.
    */
   private static final int QUAD_QUERY_LIMIT = 4096;
   /**
    * Cached direction array; captureLayer uses the index equal to its length for the query with no
    * side.
    */
   private static final Direction[] DIRECTIONS = Direction.values();
   /**
    * Full 16 by 16 footprint two units tall; eligible compares thin passable shapes against it.
    */
   private static final VoxelShape PASSABLE_LAYER_SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D);
   private final ClientLevel level;
   /**
    * Maps a packed position key to a Cell taken from the cells pool; the Cell objects are reused
    * across ticks and only cleared.
    */
   private final Long2ObjectOpenHashMap<Cell> positions = new Long2ObjectOpenHashMap(256);
   private final Cell[] cells = new Cell[POSITION_LIMIT];
   /**
    * Holds only the latest position stored after the pool fills; it is matched by its position
    * field, never through the map.
    */
   private final Cell overflow = new Cell();
   /**
    * World-state cache with the same pool-and-overflow scheme as positions, filled by worldState.
    */
   private final Long2ObjectOpenHashMap<WorldCell> worldCells = new Long2ObjectOpenHashMap(256);
   private final WorldCell[] worldSlots = new WorldCell[POSITION_LIMIT];
   private final WorldCell worldOverflow = new WorldCell();
   /**
    * Access-ordered map (third constructor argument true), so iteration starts at the least
    * recently used state; get evicts from there once PERSISTENT_LIMIT is reached.
    */
   private final LinkedHashMap<BlockState, Persistent> persistent = new LinkedHashMap(64, 0.75F, true);
   /**
    * Per-position results for weighted or multipart models, kept in recency order; beginTick
    * leaves it alone, and at 512 entries the oldest cell is taken and reused.
    */
   private final Long2ObjectLinkedOpenHashMap<Cell> composites = new Long2ObjectLinkedOpenHashMap(512);
   private final StaticModels staticModels = new StaticModels();
   /**
    * Reusable ChunkPos objects for model-data lookups, wiped entirely once 64 are held.
    */
   private final Long2ObjectOpenHashMap<ChunkPos> dataChunks = new Long2ObjectOpenHashMap(64);
   /**
    * Scratch builder reused by every capture; finish produces the returned model.
    */
   private final BloodGeometryModel.Builder builder = new BloodGeometryModel.Builder();
   private final BloodBlockEntityGeometry blockEntities = new BloodBlockEntityGeometry();
   /**
    * Cached unions of model and renderer geometry per position, capped at 512 with oldest-first
    * eviction.
    */
   private final Long2ObjectLinkedOpenHashMap<Combined> rendererComposites = new Long2ObjectLinkedOpenHashMap(512);
   private final BloodGeometryModel.Builder unionBuilder = new BloodGeometryModel.Builder();
   /**
    * Scratch for appendModel: four corners times x, y, z as raw float bits.
    */
   private final int[] unionQuad = new int[12];
   /**
    * Fixed-seed random that capture reseeds from each position's seed before every model query, so
    * repeated captures see the same sequence.
    */
   private final RandomSource random = RandomSource.m_216335_(0L);
   /**
    * Number of pool cells handed out this tick; beginTick clears only this many.
    */
   private int used;
   private int examined;
   private int worldUsed;
   /**
    * Set false when either model-data step throws; get then treats the data as non-empty, so such
    * a result never enters the persistent or composite caches.
    */
   private boolean dataResolved;
   private boolean passableBlockCollision = true;
   private long modelBuilds;
   private long cacheHits;
   private long worldCellReads;
   private long worldCellCacheHits;
   /**
    * Maps a position key to its recorder slot plus one, so the map's default 0 for an absent key
    * reads as slot -1.
    */
   private final Long2IntOpenHashMap dependencySlots = new Long2IntOpenHashMap(256);
   private final BlockPos.MutableBlockPos dependencyPosition = new BlockPos.MutableBlockPos();
   /**
    * Active recorder between beginDependencies and endDependencies, null otherwise; recordState
    * only writes while it is set and valid.
    */
   private Dependencies collecting;
   /**
    * Bumped only by clear; snapshots and groups stamped with an older value are rejected.
    */
   private long dependencyGeneration;
   /**
    * Bumped by beginTick, by each get(BlockPos), and by store when a cached entry changes;
    * groupUnchanged re-validates a group at most once per value.
    */
   private long motionSnapshotRevision;

   /**
    * The level is required because every state, shape and model-data read goes through it.
    */
   public SurfaceLookup(ClientLevel level) {
      this.level = Objects.requireNonNull(level, "level");
   }

   public void configureQuality(BloodSurfaceQuality quality) {
      this.blockEntities.configureQuality(quality);
   }

   public boolean passableBlockCollision() {
      return this.passableBlockCollision;
   }

   /**
    * Returns whether the setting changed; a change wipes every cache and bumps the generation,
    * because eligible's answers depend on this flag.
    */
   public boolean configurePassableBlockCollision(boolean enabled) {
      if (this.passableBlockCollision == enabled) {
         return false;
      } else {
         this.passableBlockCollision = enabled;
         this.clear();
         return true;
      }
   }

   /**
    * Sum of block-model captures here and renderer captures counted by the block entity helper.
    */
   public long modelBuilds() {
      return this.modelBuilds + this.blockEntities.modelBuilds();
   }

   public long generation() {
      return this.dependencyGeneration;
   }

   public long motionSnapshotRevision() {
      return this.motionSnapshotRevision;
   }

   /**
    * True only while nothing is being recorded and neither slot pool has reached POSITION_LIMIT,
    * so each position read this tick still has its own cached cell.
    */
   public boolean canShareMotionModels() {
      return this.collecting == null && this.used < POSITION_LIMIT && this.worldUsed < POSITION_LIMIT;
   }

   public long cacheHits() {
      return this.cacheHits;
   }

   public int positionCacheSize() {
      return this.positions.size();
   }

   public int persistentCacheSize() {
      return this.persistent.size();
   }

   public int compositeCacheSize() {
      return this.composites.size();
   }

   public int blockEntityCacheSize() {
      return this.blockEntities.cacheSize();
   }

   public long worldCellReads() {
      return this.worldCellReads;
   }

   public long worldCellCacheHits() {
      return this.worldCellCacheHits;
   }

   public int worldCellCacheSize() {
      return this.worldCells.size();
   }

   /**
    * Per-tick reset: per-position and world-state caches are emptied and their pool cells cleared
    * for reuse, while the persistent, composite and renderer-union caches carry over.
    */
   public void beginTick() {
      ++this.motionSnapshotRevision;
      this.blockEntities.beginTick();
      this.positions.clear();

      for(int i = 0; i < this.used; ++i) {
         this.cells[i].clear();
      }

      this.used = 0;
      this.overflow.clear();
      this.worldCells.clear();

      for(int i = 0; i < this.worldUsed; ++i) {
         this.worldSlots[i].clear();
      }

      this.worldUsed = 0;
      this.worldOverflow.clear();
   }

   /**
    * Full reset; bumping the generation first makes every existing snapshot and group fail its
    * generation check, and any active recorder is invalidated rather than left half-filled.
    */
   public void clear() {
      ++this.dependencyGeneration;
      if (this.collecting != null) {
         this.collecting.valid = false;
      }

      this.beginTick();
      this.persistent.clear();
      this.composites.clear();
      this.staticModels.clear();
      this.dataChunks.clear();
      this.builder.clear();
      this.blockEntities.clear();
      this.rendererComposites.clear();
      this.unionBuilder.clear();
      this.worldCellCacheHits = 0L;
      this.worldCellReads = 0L;
      this.cacheHits = 0L;
      this.modelBuilds = 0L;
   }

   /**
    * An active recorder is invalidated rather than nested; the previous snapshot object is reused
    * only if it came from this lookup, and its arrays are wiped by begin.
    */
   public void beginDependencies(Object previous) {
      if (this.collecting != null) {
         this.collecting.valid = false;
      }

      this.collecting = previous instanceof Dependencies && ((Dependencies)previous).owner == this ? (Dependencies)previous : new Dependencies(this);
      this.collecting.begin(this.dependencyGeneration);
      this.dependencySlots.clear();
   }

   /**
    * Returns the recorder as an opaque snapshot, possibly marked invalid. It is invalid when
    * nothing was recorded and no group is attached, when the attached group was rebuilt or
    * invalidated, or when an entry has a null state, an incomplete model, or no model and a state
    * failing the m_60795_ test that get also uses to return EMPTY.
    */
   public Object endDependencies() {
      Dependencies result = this.collecting;
      this.collecting = null;
      this.dependencySlots.clear();
      if (result == null) {
         return null;
      } else {
         if (result.count == 0 && result.group == null) {
            result.valid = false;
         }

         if (result.group != null && (!result.group.valid || result.group.version != result.groupVersion)) {
            result.valid = false;
         }

         for(int i = 0; i < result.count && result.valid; ++i) {
            BlockState state = result.states[i];
            // A null state means the position was unloaded or rejected by worldState, so it cannot
            // be re-checked later and the loop stops.
            if (state != null && (result.models[i] == null || result.models[i].rawComplete())) {
               if (result.models[i] == null) {
                  this.dependencyPosition.m_122178_(BlockPos.m_121983_(result.positions[i]), BlockPos.m_122008_(result.positions[i]), BlockPos.m_122015_(result.positions[i]));

                  try {
                     if (!state.m_60795_()) {
                        result.valid = false;
                     }
                  } catch (RuntimeException failure) {
                     result.valid = false;
                  }
               }
            } else {
               result.valid = false;
               break;
            }
         }

         return result;
      }
   }

   /**
    * Valid only for a snapshot from this lookup in the current generation. Each recorded position
    * is re-read through the tick cache and compared by identity, and each recorded model is
    * recomputed with getForTick and compared by reference; these reads are themselves recorded
    * into any recorder that is active.
    */
   public boolean dependenciesUnchanged(Object snapshot) {
      if (snapshot instanceof Dependencies saved) {
         if (!saved.valid || saved.owner != this || saved.generation != this.dependencyGeneration) {
            return false;
         } else {
            if (saved.group != null && (saved.group.version != saved.groupVersion || !this.groupUnchanged(saved.group))) {
               return false;
            } else {
               for(int i = 0; i < saved.count; ++i) {
                  this.dependencyPosition.m_122178_(BlockPos.m_121983_(saved.positions[i]), BlockPos.m_122008_(saved.positions[i]), BlockPos.m_122015_(saved.positions[i]));
                  BlockState state = this.stateIfLoaded(this.dependencyPosition);
                  if (state != saved.states[i]) {
                     return false;
                  }

                  if (saved.models[i] == null) {
                     try {
                        // state equals the saved one, which endDependencies required to be
                        // non-null before leaving the snapshot valid.
                        if (!state.m_60795_()) {
                           return false;
                        }
                     } catch (RuntimeException failure) {
                        return false;
                     }
                  } else if (this.getForTick(this.dependencyPosition, state) != saved.models[i]) {
                     return false;
                  }
               }

               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Attaches an already validated group to the active recorder in place of recording each of its
    * positions; with no recorder active it only reports whether the group still holds.
    */
   public boolean reuseDependencies(DependencyGroup group) {
      if (!this.groupUnchanged(group)) {
         return false;
      } else if (this.collecting == null) {
         return true;
      } else if (this.collecting.valid && (this.collecting.group == null || this.collecting.group == group && this.collecting.groupVersion == group.version)) {
         int overlap = 0;

         for(int i = 0; i < this.collecting.count; ++i) {
            int slot = group.slot(this.collecting.positions[i]);
            // Any position recorded so far inside the group must agree with it on state and, where
            // both sides hold a model, on the model.
            if (slot >= 0 && (group.states[slot] != this.collecting.states[i] || group.models[slot] != null && this.collecting.models[i] != null && group.models[slot] != this.collecting.models[i])) {
               return false;
            }

            if (slot >= 0) {
               ++overlap;
            }
         }

         // Distinct positions across recorder and group must fit LIMIT: 200 recorded plus a
         // 100-cell group overlapping 50 gives 250 and passes, while an overlap of 40 gives 260
         // and fails.
         if (this.collecting.count + group.count - overlap > Dependencies.LIMIT) {
            return false;
         } else {
            this.collecting.group = group;
            this.collecting.groupVersion = group.version;
            this.collecting.groupOverlap = overlap;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Re-reads every cell of the group unless it was already checked in this motion revision.
    * Recording is suspended during the re-read so these reads do not land in the active recorder,
    * and the finally block restores it even on an early return.
    */
   private boolean groupUnchanged(DependencyGroup group) {
      if (group != null && group.owner == this && group.valid && group.generation == this.dependencyGeneration && this.used < POSITION_LIMIT && this.worldUsed < POSITION_LIMIT) {
         if (group.validatedRevision == this.motionSnapshotRevision) {
            return true;
         } else {
            Dependencies previous = this.collecting;
            this.collecting = null;

            boolean complete;
            try {
               for(int i = 0; i < group.count; ++i) {
                  // Slot i decodes as x = i % columns, y = i / layer, z = (i / columns) % rows;
                  // with 3 columns and 2 rows, i = 10 gives x 1, y 1, z 1, matching slot 6 + 3 +
                  // 1.
                  this.dependencyPosition.m_122178_(group.firstX + i % group.columns, group.firstY + i / group.layer, group.firstZ + i / group.columns % group.rows);
                  BlockState state = this.stateIfLoaded(this.dependencyPosition);
                  if (state != group.states[i] || group.models[i] != null && this.getForTick(this.dependencyPosition, state) != group.models[i]) {
                     return false;
                  }
               }

               // The re-read itself may have filled a pool, after which later reads would share an
               // overflow cell, so the group is not vouched for.
               if (this.used >= POSITION_LIMIT || this.worldUsed >= POSITION_LIMIT) {
                  return false;
               }

               group.validatedRevision = this.motionSnapshotRevision;
               complete = true;
            } finally {
               this.collecting = previous;
            }

            return complete;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns the recorder slot for the position, or -1 when nothing is recording, the recorder is
    * already invalid, or it just became full.
    */
   private int recordState(BlockPos position, BlockState state) {
      if (this.collecting != null && this.collecting.valid) {
         if (position == null) {
            this.collecting.valid = false;
            return -1;
         } else {
            long key = position.m_121878_();
            if (this.collecting.group != null) {
               int shared = this.collecting.group.slot(key);
               // A rebuilt group, or a group cell whose state differs from what is read now, means
               // the world changed since the group was validated.
               if (this.collecting.group.version != this.collecting.groupVersion || shared >= 0 && this.collecting.group.states[shared] != state) {
                  this.collecting.valid = false;
               }
            }

            int slot = this.dependencySlots.get(key) - 1;
            if (slot >= 0) {
               // The same position read twice with different states within one recording cannot be
               // captured by a single snapshot.
               if (this.collecting.states[slot] != state) {
                  this.collecting.valid = false;
               }

               return slot;
            } else {
               if (this.collecting.group != null) {
                  boolean shared = this.collecting.group.slot(key) >= 0;
                  // New positions outside the group count against LIMIT together with the group's
                  // cells not yet overlapped, so the snapshot never covers more than LIMIT
                  // positions.
                  if (!shared && this.collecting.count + this.collecting.group.count - this.collecting.groupOverlap == Dependencies.LIMIT) {
                     this.collecting.valid = false;
                     return -1;
                  }

                  if (shared) {
                     // A new position inside the group is already counted by the group, so the
                     // overlap grows and the combined count stays exact.
                     ++this.collecting.groupOverlap;
                  }
               }

               slot = this.collecting.add(key, state);
               if (slot >= 0) {
                  this.dependencySlots.put(key, slot + 1);
               }

               return slot;
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Records the state first, then the model in the same slot; a model differing from the group's
    * or from an earlier read of the same slot invalidates the recorder. The model is passed
    * through unchanged.
    */
   private BloodGeometryModel recordModel(BlockPos position, BlockState state, BloodGeometryModel model) {
      int slot = this.recordState(position, state);
      if (slot >= 0) {
         if (this.collecting.group != null) {
            int shared = this.collecting.group.slot(position.m_121878_());
            if (shared >= 0 && this.collecting.group.models[shared] != null && this.collecting.group.models[shared] != model) {
               this.collecting.valid = false;
            }
         }

         if (this.collecting.models[slot] != null && this.collecting.models[slot] != model) {
            this.collecting.valid = false;
         }

         this.collecting.models[slot] = model;
      }

      return model;
   }

   /**
    * Cached read that is also recorded; null when the position is not available.
    */
   public BlockState stateIfLoaded(BlockPos position) {
      BlockState state = this.worldState(position, false);
      this.recordState(position, state);
      return state;
   }

   /**
    * Returns null, without caching, for a null position or one the level's m_151570_ check flags;
    * a position failing m_46749_ is cached as null. With refresh set, the cached cell is
    * overwritten with a fresh read, and any rewrite resets animationState to unknown.
    */
   private BlockState worldState(BlockPos position, boolean refresh) {
      if (position != null && !this.level.m_151570_(position)) {
         long key = position.m_121878_();
         WorldCell cached = this.worldCells.get(key);
         if (cached == null && this.worldOverflow.valid && this.worldOverflow.position == key) {
            cached = this.worldOverflow;
         }

         if (cached != null && !refresh) {
            ++this.worldCellCacheHits;
            return cached.state;
         } else {
            ++this.worldCellReads;
            BlockState state = this.level.m_46749_(position) ? this.level.m_8055_(position) : null;
            WorldCell cell;
            if (cached != null) {
               cell = cached;
            } else if (this.worldUsed == POSITION_LIMIT) {
               cell = this.worldOverflow;
            } else {
               cell = this.worldSlots[this.worldUsed];
               if (cell == null) {
                  cell = new WorldCell();
                  this.worldSlots[this.worldUsed] = cell;
               }

               ++this.worldUsed;
               this.worldCells.put(key, cell);
            }

            cell.position = key;
            cell.state = state;
            cell.valid = true;
            cell.animationState = -1;
            return state;
         }
      } else {
         return null;
      }
   }

   /**
    * States failing m_155947_ get 0. Otherwise the block entity helper's version is computed once
    * per world cell per tick and cached, with -1 meaning not yet computed; ineligible states and
    * thrown errors yield 0, and a position without a cached cell is computed without storing.
    */
   private int animationState(BlockPos position, BlockState state) {
      if (!state.m_155947_()) {
         return 0;
      } else {
         long key = position.m_121878_();
         WorldCell cell = this.worldCells.get(key);
         if (cell == null && this.worldOverflow.valid && this.worldOverflow.position == key) {
            cell = this.worldOverflow;
         }

         if (cell != null && cell.animationState >= 0) {
            return cell.animationState;
         } else {
            int animation = 0;

            try {
               if (this.eligible(position, state)) {
                  animation = this.blockEntities.version(this.level, position, state);
               }
            } catch (RuntimeException exception) {
            }

            if (cell != null) {
               cell.animationState = animation;
            }

            return animation;
         }
      }
   }

   /**
    * Returns -1 for an unavailable position; otherwise, for state id 5 and animation version 3,
    * the token is (5 + 1) << 8 | 3 = 1539, the +1 keeping id 0 distinct from the -1 case.
    */
   public int surfaceStateToken(BlockPos position) {
      BlockState state = this.stateIfLoaded(position);
      // State id in the upper bits, block entity animation version in the low byte.
      return state == null ? -1 : Block.m_49956_(state) + 1 << 8 | this.animationState(position, state);
   }

   /**
    * Forces a fresh world read and bumps the motion revision, and skips the same-tick shortcut in
    * the private get, so the result is rebuilt from the current state.
    */
   public BloodGeometryModel get(BlockPos position) {
      ++this.motionSnapshotRevision;
      BlockState state = this.worldState(position, true);
      return this.recordModel(position, state, this.get(position, state, false));
   }

   /**
    * Uses the cached world state for this tick and allows the same-tick cached shape.
    */
   public BloodGeometryModel getForTick(BlockPos position) {
      return this.getForTick(position, this.worldState(position, false));
   }

   public BloodGeometryModel getForTick(BlockPos position, BlockState state) {
      return this.recordModel(position, state, this.get(position, state, true));
   }

   /**
    * A state whose m_60812_ shape is not m_83281_ qualifies outright. Otherwise, and only with
    * passableBlockCollision on, its m_60808_ shape must span the full block in X and Z and exactly
    * 0 to 0.125 in Y, two sixteenths like PASSABLE_LAYER_SHAPE, and the final comparison against
    * that shape must come out false.
    */
   private boolean eligible(BlockPos position, BlockState state) {
      if (!state.m_60812_(this.level, position).m_83281_()) {
         return true;
      } else if (!this.passableBlockCollision) {
         return false;
      } else {
         VoxelShape shape = state.m_60808_(this.level, position);
         return !shape.m_83281_() && shape.m_83288_(Direction.Axis.Y) == 0.0D && shape.m_83297_(Direction.Axis.Y) == 0.125D && shape.m_83288_(Direction.Axis.X) == 0.0D && shape.m_83297_(Direction.Axis.X) == 1.0D && shape.m_83288_(Direction.Axis.Z) == 0.0D && shape.m_83297_(Direction.Axis.Z) == 1.0D && !Shapes.m_83157_(shape, PASSABLE_LAYER_SHAPE, BooleanOp.f_82687_);
      }
   }

   /**
    * Resolution order: null state gives UNSUPPORTED without caching; a same-tick hit for the
    * identical state is returned as is; m_60795_ and ineligible states store EMPTY; errors give
    * UNSUPPORTED; non-MODEL render shapes go through memo so block entity geometry can still
    * apply; otherwise the baked model is resolved, captured and cached.
    */
   private BloodGeometryModel get(BlockPos position, BlockState state, boolean tickSnapshot) {
      if (state == null) {
         return BloodGeometryModel.UNSUPPORTED;
      } else {
         long key = position.m_121878_();
         Cell cached = this.positions.get(key);
         if (cached == null && this.overflow.shape != null && this.overflow.position == key) {
            cached = this.overflow;
         }

         if (tickSnapshot && cached != null && cached.state == state && cached.shape != null) {
            ++this.cacheHits;
            return cached.shape;
         } else if (state.m_60795_()) {
            // EMPTY goes straight to store, skipping memo, so no renderer geometry is attached.
            this.composites.remove(key);
            return this.store(key, state, null, BloodGeometryModel.EMPTY, BloodGeometryModel.EMPTY);
         } else {
            try {
               if (!this.eligible(position, state)) {
                  this.composites.remove(key);
                  this.rendererComposites.remove(key);
                  return this.store(key, state, null, BloodGeometryModel.EMPTY, BloodGeometryModel.EMPTY);
               }
            } catch (RuntimeException exception) {
               this.composites.remove(key);
               return this.store(key, state, null, BloodGeometryModel.UNSUPPORTED, BloodGeometryModel.UNSUPPORTED);
            }

            if (state.m_60799_() != RenderShape.MODEL) {
               this.composites.remove(key);
               // INVISIBLE states yield EMPTY and other non-model shapes UNSUPPORTED, but memo may
               // still replace either with renderer geometry.
               return this.memo(key, state, null, state.m_60799_() == RenderShape.INVISIBLE ? BloodGeometryModel.EMPTY : BloodGeometryModel.UNSUPPORTED);
            } else {
               BakedModel model;
               try {
                  model = Minecraft.m_91087_().m_91289_().m_110910_(state);
               } catch (RuntimeException exception) {
                  this.composites.remove(key);
                  return this.memo(key, state, null, BloodGeometryModel.UNSUPPORTED);
               }

               if (model == null) {
                  this.composites.remove(key);
                  return this.memo(key, state, null, BloodGeometryModel.UNSUPPORTED);
               } else if (cached != null && cached.state == state && cached.model == model && cached.shape != null) {
                  ++this.cacheHits;
                  // Same state and model as before: block entity states are re-memoized from the
                  // cached block-model part so renderer geometry is re-fetched, while other states
                  // reuse the finished shape.
                  return state.m_155947_() ? this.memo(key, state, model, cached.baked) : cached.shape;
               } else {
                  ModelData data = this.resolveData(model, state, position);

                  Vec3 offset;
                  try {
                     offset = state.m_271730_() ? state.m_60824_(this.level, position) : Vec3.f_82478_;
                  } catch (RuntimeException exception) {
                     this.composites.remove(key);
                     return this.memo(key, state, model, BloodGeometryModel.UNSUPPORTED);
                  }

                  if (offset != null && Double.isFinite(offset.f_82479_) && Double.isFinite(offset.f_82480_) && Double.isFinite(offset.f_82481_)) {
                     // Geometry depends only on state and model when model data resolved cleanly
                     // to EMPTY and there is no offset; only then may results be shared through
                     // the persistent or composite caches.
                     boolean emptyData = this.dataResolved && data == ModelData.EMPTY && offset.f_82479_ == 0.0D && offset.f_82480_ == 0.0D && offset.f_82481_ == 0.0D;
                     // A plain SimpleBakedModel result is shared across all positions with the
                     // same state; weighted or multipart models that StaticModels accepts are
                     // cached per position, since their capture is seeded per position.
                     boolean fixed = model.getClass() == SimpleBakedModel.class && emptyData;
                     boolean composite = !fixed && emptyData && this.staticModels.eligible(model);
                     if (composite) {
                        Cell previous = this.composites.getAndMoveToLast(key);
                        if (previous != null && previous.state == state && previous.model == model) {
                           ++this.cacheHits;
                           return this.memo(key, state, model, previous.shape);
                        }
                     } else {
                        this.composites.remove(key);
                     }

                     if (fixed) {
                        Persistent previous = this.persistent.get(state);
                        if (previous != null && previous.model == model) {
                           ++this.cacheHits;
                           return this.memo(key, state, model, previous.shape);
                        }
                     }

                     BloodGeometryModel result = this.capture(model, state, data, state.m_60726_(position), offset);
                     if (fixed) {
                        // Full cache and a new state: the first key of the access-ordered map, the
                        // least recently used, is evicted.
                        if (this.persistent.size() == PERSISTENT_LIMIT && !this.persistent.containsKey(state)) {
                           Iterator<BlockState> oldest = this.persistent.keySet().iterator();
                           if (oldest.hasNext()) {
                              oldest.next();
                              oldest.remove();
                           }
                        }

                        this.persistent.put(state, new Persistent(model, result));
                     }

                     if (composite) {
                        Cell cell = this.composites.getAndMoveToLast(key);
                        if (cell == null) {
                           // At capacity the oldest composite cell is removed and its object
                           // reused for this position.
                           cell = this.composites.size() == 512 ? this.composites.removeFirst() : new Cell();
                           this.composites.putAndMoveToLast(key, cell);
                        }

                        cell.position = key;
                        cell.state = state;
                        cell.model = model;
                        cell.shape = result;
                     }

                     return this.memo(key, state, model, result);
                  } else {
                     this.composites.remove(key);
                     return this.memo(key, state, model, BloodGeometryModel.UNSUPPORTED);
                  }
               }
            }
         }
      }
   }

   /**
    * Chunk coordinates come from an arithmetic shift, which floors: x = 37 gives chunk 2 and x =
    * -1 gives chunk -1.
    */
   private ChunkPos dataChunk(BlockPos position) {
      int x = position.m_123341_() >> 4;
      int z = position.m_123343_() >> 4;
      long key = ChunkPos.m_45589_(x, z);
      ChunkPos chunk = this.dataChunks.get(key);
      if (chunk == null) {
         if (this.dataChunks.size() == 64) {
            this.dataChunks.clear();
         }

         chunk = new ChunkPos(x, z);
         this.dataChunks.put(key, chunk);
      }

      return chunk;
   }

   /**
    * Starts from the level's stored model data for the position (null becomes EMPTY), then lets
    * the model derive its own data from it (null falls back to the base); either failure leaves
    * dataResolved false so get will not share the result.
    */
   private ModelData resolveData(BakedModel model, BlockState state, BlockPos position) {
      this.dataResolved = true;

      ModelData base;
      try {
         base = Objects.requireNonNullElse(this.level.getModelDataManager().getAt(this.dataChunk(position)).get(position), ModelData.EMPTY);
      } catch (RuntimeException exception) {
         this.dataResolved = false;
         base = ModelData.EMPTY;
      }

      try {
         return Objects.requireNonNullElse(model.getModelData(this.level, position, state, base), base);
      } catch (RuntimeException exception) {
         this.dataResolved = false;
         return base;
      }
   }

   /**
    * Resets the quad counter and builder, then captures each non-null render layer the model
    * reports. An error while listing layers marks the whole model incomplete; if no layer was
    * captured, including when listing threw first, one capture runs with a null layer.
    */
   private BloodGeometryModel capture(BakedModel model, BlockState state, ModelData data, long seed, Vec3 offset) {
      ++this.modelBuilds;
      this.examined = 0;
      this.builder.clear();
      boolean queriedLayer = false;

      try {
         this.random.m_188584_(seed);

         for(RenderType layer : model.getRenderTypes(state, this.random, data)) {
            if (layer != null) {
               queriedLayer = true;
               if (!this.captureLayer(model, state, data, seed, offset, layer)) {
                  break;
               }
            }
         }
      } catch (RuntimeException exception) {
         this.builder.markIncomplete(-1);
      }

      if (!queriedLayer) {
         this.captureLayer(model, state, data, seed, offset, null);
      }

      return this.builder.finish();
   }

   /**
    * Queries the six sides and then, at index DIRECTIONS.length, the quads with no side, reseeding
    * before each query so every query sees the same random sequence. A failing query marks only
    * that side incomplete, or -1 for the side-less query.
    */
   private boolean captureLayer(BakedModel model, BlockState state, ModelData data, long seed, Vec3 offset, RenderType layer) {
      for(int side = 0; side <= DIRECTIONS.length; ++side) {
         this.random.m_188584_(seed);

         try {
            List<BakedQuad> quads = model.getQuads(state, side == DIRECTIONS.length ? null : DIRECTIONS[side], this.random, data, layer);
            if (quads == null) {
               continue;
            }

            for(BakedQuad quad : quads) {
               // examined is shared across layers, so the 4097th quad of a whole capture, not of
               // one layer, stops it and returns false to end the layer loop.
               if (++this.examined > QUAD_QUERY_LIMIT) {
                  this.builder.markIncomplete(-1);
                  return false;
               }

               if (quad == null) {
                  this.builder.markIncomplete(-1);
               } else {
                  Direction direction = quad.m_111306_();
                  // Quads without a face are stored with face -1, and the vertex data is shifted
                  // by the state's offset.
                  this.builder.addQuad(direction == null ? -1 : direction.ordinal(), quad.m_111303_(), offset.f_82479_, offset.f_82480_, offset.f_82481_);
               }
            }
         } catch (RuntimeException exception) {
            this.builder.markIncomplete(side == DIRECTIONS.length ? -1 : side);
         }
      }

      return true;
   }

   public long rendererCaptures() {
      return this.blockEntities.captureCount();
   }

   public long rendererObservations() {
      return this.blockEntities.observationCount();
   }

   public long rendererDrawRefreshes() {
      return this.blockEntities.drawRefreshCount();
   }

   public int rendererCapturesThisTick() {
      return this.blockEntities.capturesThisTick();
   }

   public int rendererObservationsThisTick() {
      return this.blockEntities.observationsThisTick();
   }

   public <T extends BlockEntity> void observeRenderer(BlockEntityRenderer<T> renderer, T entity, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
      this.blockEntities.renderObserved(renderer, entity, partial, pose, buffers, light, overlay);
   }

   public VertexConsumer wrapRendererVertices(RenderType type, VertexConsumer vertices) {
      return this.blockEntities.wrap(type, vertices);
   }

   /**
    * When either part is EMPTY the other is returned without caching. Otherwise the union is
    * cached per position and reused while both inputs are the identical objects; a new position at
    * 512 entries evicts the oldest.
    */
   private BloodGeometryModel mergeRenderer(long position, BloodGeometryModel baked, BloodGeometryModel emitted) {
      if (emitted == BloodGeometryModel.EMPTY) {
         return baked;
      } else if (baked == BloodGeometryModel.EMPTY) {
         return emitted;
      } else {
         Combined old = this.rendererComposites.getAndMoveToLast(position);
         if (old != null && old.baked == baked && old.emitted == emitted) {
            return old.shape;
         } else {
            this.unionBuilder.clear();
            this.appendModel(baked);
            this.appendModel(emitted);
            BloodGeometryModel shape = this.unionBuilder.finish();
            if (old == null && this.rendererComposites.size() == 512) {
               this.rendererComposites.removeFirst();
            }

            this.rendererComposites.putAndMoveToLast(position, new Combined(baked, emitted, shape));
            return shape;
         }
      }
   }

   /**
    * Copies each quad's four corners as raw float bits with the face kept, and carries any
    * incompleteness into the union as -1.
    */
   private void appendModel(BloodGeometryModel model) {
      for(int quad = 0; quad < model.quadCount(); ++quad) {
         for(int corner = 0; corner < 4; ++corner) {
            this.unionQuad[corner * 3] = Float.floatToRawIntBits(model.quadX(quad, corner));
            this.unionQuad[corner * 3 + 1] = Float.floatToRawIntBits(model.quadY(quad, corner));
            this.unionQuad[corner * 3 + 2] = Float.floatToRawIntBits(model.quadZ(quad, corner));
         }

         this.unionBuilder.addQuad(model.quadFace(quad), this.unionQuad);
      }

      if (!model.rawComplete()) {
         this.unionBuilder.markIncomplete(-1);
      }

   }

   /**
    * baked is the block-model-only result. For non-m_60795_ states passing m_155947_, renderer
    * geometry from the block entity helper is merged into MODEL shapes and replaces other shapes;
    * a null from the helper keeps baked. Both parts are stored so a later hit can redo the merge
    * from baked.
    */
   private BloodGeometryModel memo(long position, BlockState state, BakedModel model, BloodGeometryModel shape) {
      BloodGeometryModel baked = shape;
      if (state.m_155947_() && !state.m_60795_()) {
         BloodGeometryModel emitted = this.blockEntities.get(this.level, BlockPos.m_122022_(position), state);
         if (emitted != null) {
            shape = state.m_60799_() == RenderShape.MODEL ? this.mergeRenderer(position, baked, emitted) : emitted;
         }
      }

      return this.store(position, state, model, baked, shape);
   }

   /**
    * A changed state or shape for an already cached position bumps the motion revision, so groups
    * validated earlier are re-read. A new position takes a pool cell, or the overflow cell once
    * the pool is full.
    */
   private BloodGeometryModel store(long position, BlockState state, BakedModel model, BloodGeometryModel baked, BloodGeometryModel shape) {
      Cell cell = this.positions.get(position);
      if (cell != null && (cell.state != state || cell.shape != shape)) {
         ++this.motionSnapshotRevision;
      }

      if (cell == null) {
         if (this.used == POSITION_LIMIT) {
            cell = this.overflow;
         } else {
            cell = this.cells[this.used];
            if (cell == null) {
               cell = new Cell();
               this.cells[this.used] = cell;
            }

            ++this.used;
            this.positions.put(position, cell);
         }
      }

      cell.position = position;
      cell.state = state;
      cell.model = model;
      cell.baked = baked;
      cell.shape = shape;
      return shape;
   }

   /**
    * Per-position cache entry; clear keeps the position but nulls shape, so a cleared overflow
    * cell never matches in get.
    */
   private static final class Cell {
      long position;
      BlockState state;
      BakedModel model;
      BloodGeometryModel shape;
      BloodGeometryModel baked;

      void clear() {
         this.state = null;
         this.model = null;
         this.baked = null;
         this.shape = null;
      }
   }

   /**
    * World-state cache entry; valid gates overflow matching, because a cached null state is also a
    * legitimate value.
    */
   private static final class WorldCell {
      long position;
      BlockState state;
      int animationState = -1;
      boolean valid;

      void clear() {
         this.state = null;
         this.valid = false;
         this.animationState = -1;
      }
   }

   /**
    * Parallel arrays of position keys, states and models, doubling from 16 up to LIMIT (16, 32,
    * 64, 128, 256).
    */
   private static final class Dependencies {
      private static final int LIMIT = 256;
      final SurfaceLookup owner;
      long[] positions = new long[16];
      BlockState[] states = new BlockState[16];
      BloodGeometryModel[] models = new BloodGeometryModel[16];
      int count;
      long generation;
      boolean valid;
      DependencyGroup group;
      long groupVersion;
      int groupOverlap;

      Dependencies(SurfaceLookup owner) {
         this.owner = owner;
      }

      /**
       * Nulls only the used prefix so the reused arrays drop references, then restarts as a valid,
       * empty, group-free recording.
       */
      void begin(long generation) {
         Arrays.fill(this.states, 0, this.count, null);
         Arrays.fill(this.models, 0, this.count, null);
         this.count = 0;
         this.group = null;
         this.groupVersion = 0L;
         this.groupOverlap = 0;
         this.generation = generation;
         this.valid = true;
      }

      /**
       * Fills position and state only; the model slot stays null until recordModel sets it. A full
       * recorder invalidates itself.
       */
      int add(long position, BlockState state) {
         if (this.count == LIMIT) {
            this.valid = false;
            return -1;
         } else {
            if (this.count == this.positions.length) {
               int size = Math.min(LIMIT, this.count * 2);
               this.positions = Arrays.copyOf(this.positions, size);
               this.states = Arrays.copyOf(this.states, size);
               this.models = Arrays.copyOf(this.models, size);
            }

            int slot = this.count++;
            this.positions[slot] = position;
            this.states[slot] = state;
            return slot;
         }
      }
   }

   private record Combined(BloodGeometryModel baked, BloodGeometryModel emitted, BloodGeometryModel shape) {
   }

   /**
    * Box of positions whose states and models the caller fills in y, then z, then x order via
    * begin, add and finish; the box is valid only when every cell arrived in order, and version
    * changes on every rebuild so recorders can detect it.
    */
   public static final class DependencyGroup {
      private final SurfaceLookup owner;
      private final BlockState[] states;
      private final BloodGeometryModel[] models;
      private int firstX;
      private int firstY;
      private int firstZ;
      private int columns;
      private int rows;
      private int layer;
      private int count;
      private int expected;
      private long generation;
      private long version;
      private long validatedRevision;
      private boolean valid;

      /**
       * Capacity 1 to 256 matches Dependencies.LIMIT, so a valid group always fits in one
       * snapshot.
       */
      public DependencyGroup(SurfaceLookup owner, int capacity) {
         if (capacity >= 1 && capacity <= 256) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.states = new BlockState[capacity];
            this.models = new BloodGeometryModel[capacity];
         } else {
            throw new IllegalArgumentException("Invalid dependency group capacity");
         }
      }

      /**
       * Bumping version makes recorders that attached the earlier contents invalid.
       */
      public void clear() {
         ++this.version;
         Arrays.fill(this.states, 0, this.count, null);
         Arrays.fill(this.models, 0, this.count, null);
         this.count = 0;
         this.valid = false;
      }

      /**
       * Volume is computed in long so huge ranges cannot overflow; x 0 to 2, z 0 to 1, y 0 to 3
       * gives columns 3, rows 2, layer 6 and volume 24, valid only if capacity is at least 24. The
       * owner's current generation is stamped.
       */
      public void begin(int firstX, int lastX, int firstY, int lastY, int firstZ, int lastZ) {
         this.clear();
         this.firstX = firstX;
         this.firstY = firstY;
         this.firstZ = firstZ;
         this.columns = lastX - firstX + 1;
         this.rows = lastZ - firstZ + 1;
         this.layer = this.columns * this.rows;
         long volume = (long)this.layer * (long)(lastY - firstY + 1);
         this.valid = this.columns > 0 && this.rows > 0 && lastY >= firstY && volume > 0L && volume <= this.states.length;
         this.expected = this.valid ? (int)volume : 0;
         this.generation = this.owner.dependencyGeneration;
      }

      /**
       * Each position must be exactly the next slot, with a non-null state, a model unless the
       * state passes m_60795_, and a complete model if one is given; any deviation invalidates the
       * whole group.
       */
      public void add(BlockPos position, BlockState state, BloodGeometryModel model) {
         if (this.valid) {
            int slot = this.slot(position.m_121878_());
            if (slot == this.count && state != null && (model != null || state.m_60795_()) && (model == null || model.rawComplete())) {
               this.states[this.count] = state;
               this.models[this.count++] = model;
            } else {
               this.valid = false;
            }

         }
      }

      /**
       * Valid only when every expected cell was added; stamping the current revision lets
       * groupUnchanged skip the re-read within the same revision.
       */
      public boolean finish() {
         this.valid &= this.count == this.expected && this.count > 0;
         this.validatedRevision = this.owner.motionSnapshotRevision;
         return this.valid;
      }

      /**
       * Copies only a valid group of the same owner that fits; otherwise this group stays cleared
       * and invalid. Its own version was bumped by clear and is not copied.
       */
      public void copyFrom(DependencyGroup source) {
         this.clear();
         if (source.owner == this.owner && source.valid && source.count <= this.states.length) {
            this.firstX = source.firstX;
            this.firstY = source.firstY;
            this.firstZ = source.firstZ;
            this.columns = source.columns;
            this.rows = source.rows;
            this.layer = source.layer;
            this.count = source.count;
            this.expected = this.count;
            this.generation = source.generation;
            this.validatedRevision = source.validatedRevision;
            System.arraycopy(source.states, 0, this.states, 0, this.count);
            System.arraycopy(source.models, 0, this.models, 0, this.count);
            this.valid = true;
         }
      }

      /**
       * The Y extent is expected / layer; the layer check keeps a group that was never begun from
       * dividing by zero, and positions outside the box give -1.
       */
      private int slot(long key) {
         int x = BlockPos.m_121983_(key) - this.firstX;
         int y = BlockPos.m_122008_(key) - this.firstY;
         int z = BlockPos.m_122015_(key) - this.firstZ;
         if (x >= 0 && x < this.columns && z >= 0 && z < this.rows && y >= 0 && this.layer > 0 && y < this.expected / this.layer) {
            return y * this.layer + z * this.columns + x;
         } else {
            return -1;
         }
      }
   }

   private record Persistent(BakedModel model, BloodGeometryModel shape) {
   }

   /**
    * Decides whether a weighted or multipart model's whole tree ends only in SimpleBakedModel
    * leaves, reading child lists reflectively, and remembers the answer per model instance by
    * identity, wiping the memo at 512 entries.
    */
   private static final class StaticModels {
      private static final int MAX_DEPTH = 16;
      private static final int MAX_VISITS = 256;
      private static final Field WEIGHTED_CHILDREN = childrenField(WeightedBakedModel.class);
      private static final Field MULTIPART_CHILDREN = childrenField(MultiPartBakedModel.class);
      private final Reference2ByteOpenHashMap<BakedModel> parents = new Reference2ByteOpenHashMap(512);
      private int visits;

      boolean eligible(BakedModel model) {
         Class<?> type = model.getClass();
         // Only these exact classes qualify; subclasses are rejected here and in visit.
         if (type != WeightedBakedModel.class && type != MultiPartBakedModel.class) {
            return false;
         } else {
            // 0 = unknown, 1 = static, 2 = not static
            byte known = this.parents.getByte(model);
            if (known != 0) {
               return known == 1;
            } else {
               this.visits = 0;
               boolean valid = this.visit(model, 0);
               if (this.parents.size() == 512) {
                  this.parents.clear();
               }

               this.parents.put(model, (byte)(valid ? 1 : 2));
               return valid;
            }
         }
      }

      void clear() {
         this.parents.clear();
         this.visits = 0;
      }

      /**
       * Walks at most MAX_VISITS models in total and MAX_DEPTH levels deep. Weighted children must
       * be exactly WeightedEntry.Wrapper, unwrapped with m_146310_; multipart children must be
       * exactly ImmutablePair with the model on the right. An empty list, a missing field, a
       * non-model child or a reflection failure rejects the tree.
       */
      private boolean visit(BakedModel model, int depth) {
         if (model != null && ++this.visits <= MAX_VISITS && depth <= MAX_DEPTH) {
            Class<?> type = model.getClass();
            if (type == SimpleBakedModel.class) {
               return true;
            } else {
               boolean weighted = type == WeightedBakedModel.class;
               Field field = weighted ? WEIGHTED_CHILDREN : (type == MultiPartBakedModel.class ? MULTIPART_CHILDREN : null);
               if (field == null) {
                  return false;
               } else {
                  try {
                     Object value = field.get(model);
                     // The child count must fit the remaining budget: after 250 visits only 6
                     // remain, so a node with 7 children is rejected before any child is walked.
                     if (value instanceof List<?> children && !children.isEmpty() && children.size() <= MAX_VISITS - this.visits) {
                        for(int i = 0; i < children.size(); ++i) {
                           Object entry = children.get(i);
                           Object child;
                           if (weighted) {
                              if (entry == null || entry.getClass() != WeightedEntry.Wrapper.class) {
                                 return false;
                              }

                              child = ((WeightedEntry.Wrapper)entry).m_146310_();
                           } else {
                              if (entry == null || entry.getClass() != ImmutablePair.class) {
                                 return false;
                              }

                              child = ((ImmutablePair)entry).getRight();
                           }

                           if (!(child instanceof BakedModel baked) || !this.visit(baked, depth + 1)) {
                              return false;
                           }
                        }

                        return true;
                     } else {
                        return false;
                     }
                  } catch (IllegalAccessException | RuntimeException exception) {
                     return false;
                  }
               }
            }
         } else {
            return false;
         }
      }

      private static Field childrenField(Class<?> type) {
         try {
            Field selected = null;

            // Only a single non-static List field is accepted as the children holder.
            for(Field field : type.getDeclaredFields()) {
               if (field.getType() == List.class && !Modifier.isStatic(field.getModifiers())) {
                  if (selected != null) {
                     return null;
                  }

                  selected = field;
               }
            }

            // A class with no such field, or one that cannot be opened, yields null, and visit
            // then rejects every model of that class.
            return selected != null && selected.trySetAccessible() ? selected : null;
         } catch (RuntimeException exception) {
            return null;
         }
      }
   }
}
