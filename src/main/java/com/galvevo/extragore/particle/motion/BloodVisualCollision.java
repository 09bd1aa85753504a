/*
 * Answers collision, support, wall, ceiling, fluid, heat and light queries for client-side blood
 * particles against the loaded level. Each query works in one of two modes: a model mode that
 * samples block model faces through the model lookup and model collision helpers, and a cube mode
 * that uses full-cube tests and collision shapes. Results are memoised in per-tick maps capped at
 * CACHE_LIMIT entries, which beginTick empties. Several helpers read or write the shared mutable
 * `position` field, so each must set it before use and callers must not expect it to survive a
 * call.
 */
package com.galvevo.extragore.particle.motion;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.galvevo.extragore.particle.geometry.wall.BloodGeometryWall;
import com.galvevo.extragore.particle.model.SurfaceLookup;
import com.galvevo.extragore.particle.state.heat.BloodCachesHot;
import com.galvevo.extragore.particle.state.liquid.BloodLiquidUtil;
import com.galvevo.extragore.particle.state.surface.BloodSurfaceWall;
import com.galvevo.extragore.particle.surface.BloodSurfaceFilter;
import com.galvevo.extragore.particle.surface.BloodSurfaceModel;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Samples the requested visible collision layers for client-only simulations. */
public final class BloodVisualCollision implements BloodCollision {
  /**
   * Upper bound on entries in each memo map; once a map reaches it, new results are still computed
   * and returned but no longer stored.
   */
  private static final int CACHE_LIMIT = 4096;
  /**
   * Most block rows a wall may be stretched by extendWall (shared between downward and upward
   * growth) or checked below its host by wallHangingClear.
   */
  private static final int MAX_WALL_EXTENSION_ROWS = 32;
  /**
   * Small step along a surface normal, used to pick the cell just in front of or behind a hit
   * point.
   */
  private static final double WALL_SAMPLE_OFFSET = 1.0E-3D;
  /**
   * Bits 8 to 10 and 20 to 21 of a wallFaces entry. Bits 0 to 3 mark a side as sampled, 4 to 7
   * mark that side as open, 12 to 15 mark an edge as checked, and 16 to 19 mark that edge as open.
   * Each group is indexed by the WALL_DIRECTIONS slot.
   */
  private static final int WALL_HOST_CHECKED = 1 << 8;
  private static final int WALL_HOST_FULL = 1 << 9;
  private static final int WALL_DRIP_ALLOWED = 1 << 10;
  private static final int WALL_AIR_CHECKED = 1 << 20;
  private static final int WALL_AIR_OPEN = 1 << 21;
  /**
   * Wall direction index order: 0 is normal -X, 1 is +X, 2 is -Z, 3 is +Z, matching wallDirection.
   */
  private static final Direction[] WALL_DIRECTIONS = {
    Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH
  };
  private final ClientLevel level;
  private final BloodLiquidUtil liquids;
  private final SurfaceLookup models;
  private final BloodModelCollision modelCollision;
  private final BloodSurfaceModel modelSurfaces;
  /**
   * Scratch hit that ground and support samples write into; it is reused on every call.
   */
  private final BloodCollision.Hit modelSupport = new BloodCollision.Hit();
  /**
   * Scratch hit for the occluding-face probe in exposed.
   */
  private final BloodCollision.Hit modelOcclusion = new BloodCollision.Hit();
  private final BloodCollision.Fluid wallFluid = new BloodCollision.Fluid();
  /**
   * Shared scratch cell; most private helpers read it as their implicit input.
   */
  private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
  /**
   * The byte maps use 0 (the default return) for unknown, 1 for true and 2 for false.
   */
  private final Long2ByteOpenHashMap emptyCells = new Long2ByteOpenHashMap();
  private final Long2ByteOpenHashMap hotBlocks = new Long2ByteOpenHashMap();
  private final BloodCachesHot hotFilter = new BloodCachesHot();
  private final Long2ByteOpenHashMap supports = new Long2ByteOpenHashMap();
  private final Long2IntOpenHashMap wallFaces = new Long2IntOpenHashMap();
  private final Long2IntOpenHashMap lights = new Long2IntOpenHashMap();
  /**
   * Keys of blocks a piston is moving, mapped to the last movementTick at which their surface
   * still counts as present.
   */
  private final Long2LongOpenHashMap movingOwners = new Long2LongOpenHashMap();
  private long movementTick;
  private final BloodSurfaceFilter wallFilter = new BloodSurfaceFilter();
  private final BloodSurfaceFilter ceilingFilter = new BloodSurfaceFilter();
  private boolean modelSurfacesEnabled = true;
  /**
   * Counts every trace call; rayCasts counts only those that get past the cheap empty-cell early
   * exit.
   */
  long traces;
  long rayCasts;

  public BloodVisualCollision(ClientLevel level) {
    this.level = level;
    this.liquids = new BloodLiquidUtil(level);
    this.models = new SurfaceLookup(level);
    this.modelCollision = new BloodModelCollision(level, this.models);
    this.modelSurfaces = new BloodSurfaceModel(level, this.models);
    // Light values are cached as-is, so -1 marks an unknown cell instead of 0, which is a valid
    // light.
    lights.defaultReturnValue(-1);
  }

  public boolean configureWall(
      ModConfigurationClient.BlockListMode mode, List<? extends String> entries) {
    // The wall filter decides WALL_DRIP_ALLOWED, which wallFlags caches in wallFaces, so those
    // cached flags are dropped when the filter changes.
    if (!wallFilter.configure(mode, entries)) return false;
    wallFaces.clear();
    return true;
  }

  public boolean configureCeiling(
      ModConfigurationClient.BlockListMode mode, List<? extends String> entries) {
    // Ceiling permissions are not cached here; they are recomputed on each hit.
    return ceilingFilter.configure(mode, entries);
  }

  public boolean configureHot(boolean enabled, List<? extends String> entries) {
    // Hotness feeds both hotBlocks and the WALL_HOST_FULL bit in wallFaces, so both caches are
    // cleared.
    if (!hotFilter.configure(enabled, entries)) return false;
    hotBlocks.clear();
    wallFaces.clear();
    return true;
  }

  public SurfaceLookup models() {
    return models;
  }

  public long modelGeneration() {
    return models.generation();
  }

  /**
   * Loads block models for the 3x3x3 cells around center, then pre-samples the ground under center
   * when its column is ready.
   */
  public void prepareContact(BlockPos center) {
    // The results of these two calls are discarded; they run before the early return, so they
    // execute even when model surfaces are off or center is null.
    BloodSurfaceWall.canAttach(true, 0.5F, 0.5D);
    BloodGeometryWall.halfWidth(
        0.5D, BloodGeometryWall.stretch(0.5F, 1, 100, true, 1.0F, 1.0F, false));
    if (!modelSurfacesEnabled || center == null) return;
    // The loads are wrapped in a dependency scope that the finally block always closes, even if
    // sampling throws.
    models.beginDependencies(null);
    try {
      int x = center.m_123341_();
      int y = center.m_123342_();
      int z = center.m_123343_();
      boolean groundReady = true;
      for (int ox = -1; ox <= 1; ox++) {
        for (int oy = -1; oy <= 1; oy++) {
          for (int oz = -1; oz <= 1; oz++) {
            position.m_122178_(x + ox, y + oy, z + oz);
            BlockState state = models.stateIfLoaded(position);
            // Any null or rejected state in the center column (ox and oz both zero, oy from -1 to
            // 1) cancels the ground sample.
            if (ox == 0 && oz == 0 && (state == null || state.m_155947_())) groundReady = false;
            if (state != null && !state.m_60795_() && !state.m_155947_())
              models.getForTick(position, state);
          }
        }
      }
      // The result goes into the scratch modelSupport hit and is not returned.
      if (groundReady) sampleGround(center.m_121878_(), x + 0.5D, z + 0.5D, modelSupport);
    } finally {
      models.endDependencies();
    }
  }

  public boolean passableBlockCollision() {
    return models.passableBlockCollision();
  }

  public boolean configurePassableBlockCollision(boolean enabled) {
    // A change in passable-block handling invalidates the prepared surfaces and every per-tick
    // cache; if the setting did not change, nothing is cleared.
    if (!models.configurePassableBlockCollision(enabled)) return false;
    modelSurfaces.clear();
    beginTick();
    return true;
  }

  public boolean configureModelGroundEdges(boolean enabled) {
    return modelSurfaces.configureGroundEdges(enabled);
  }

  public boolean modelGroundEdges() {
    return modelSurfaces.groundEdges();
  }

  public void setModelSurfacesEnabled(boolean enabled) {
    if (modelSurfacesEnabled == enabled) return;
    modelSurfacesEnabled = enabled;
    // Turning models off also zeroes the motion population, so the model collision helper holds no
    // shared motion cells.
    if (!enabled) modelCollision.configureMotionPopulation(0);
    invalidateModels();
  }

  /**
   * Drops loaded models, piston ownership, prepared surfaces and all per-tick caches; movementTick
   * still advances through beginTick.
   */
  public void invalidateModels() {
    models.clear();
    movingOwners.clear();
    modelSurfaces.clear();
    modelCollision.beginTick();
    beginTick();
  }

  @Override
  public void beginSurfaceDependencies(Object previous) {
    if (modelSurfacesEnabled) models.beginDependencies(previous);
  }

  @Override
  public Object endSurfaceDependencies() {
    // With models off, null is returned and surfaceDependenciesUnchanged reports false, so cached
    // surfaces always count as stale.
    return modelSurfacesEnabled ? models.endDependencies() : null;
  }

  @Override
  public boolean surfaceDependenciesUnchanged(Object dependencies) {
    return modelSurfacesEnabled && models.dependenciesUnchanged(dependencies);
  }

  @Override
  public boolean prepareModelSurface(
      long key,
      int face,
      double x,
      double y,
      double z,
      double halfWidth,
      double bottom,
      double top,
      double rotation,
      double offset,
      boolean edges,
      BloodGeometry out,
      int index) {
    // Each prepare method short-circuits when models are off: the boolean forms return false and
    // the wall forms return 0, without touching out.
    return modelSurfacesEnabled
        && modelSurfaces.prepare(
            key, face, x, y, z, halfWidth, bottom, top, rotation, offset, edges, out, index);
  }

  @Override
  public boolean prepareGroundSurface(
      long key,
      double x,
      double y,
      double z,
      double halfWidth,
      double rotation,
      double offset,
      boolean edges,
      boolean sourceStamp,
      BloodGeometry out,
      int index) {
    return modelSurfacesEnabled
        && modelSurfaces.prepareGround(
            key, x, y, z, halfWidth, rotation, offset, edges, sourceStamp, out, index);
  }

  @Override
  public int prepareModelWall(
      long key,
      int face,
      double x,
      double y,
      double z,
      double halfWidth,
      double bottom,
      double top,
      double offset,
      BloodGeometry out,
      int index) {
    return modelSurfacesEnabled
        ? modelSurfaces.prepareWall(key, face, x, y, z, halfWidth, bottom, top, offset, out, index)
        : 0;
  }

  @Override
  public int prepareModelWall(
      long key,
      int face,
      double x,
      double y,
      double z,
      double halfWidth,
      double bottom,
      double top,
      double offset,
      boolean allowHanging,
      BloodGeometry out,
      int index) {
    return modelSurfacesEnabled
        ? modelSurfaces.prepareWall(
            key, face, x, y, z, halfWidth, bottom, top, offset, allowHanging, out, index)
        : 0;
  }

  /**
   * Must run once per simulation tick. Incrementing movementTick first is what lets piston entries
   * in movingOwners expire.
   */
  public void beginTick() {
    movementTick++;
    models.beginTick();
    if (modelSurfacesEnabled) modelCollision.beginTick();
    hotBlocks.clear();
    emptyCells.clear();
    supports.clear();
    wallFaces.clear();
    lights.clear();
    liquids.beginTick();
  }

  public void configureMotionPopulation(int live) {
    // The live population is passed through only when models are on; otherwise 0 is sent.
    modelCollision.configureMotionPopulation(modelSurfacesEnabled ? live : 0);
  }

  public int motionSharingTier() {
    return modelCollision.motionSharingTier();
  }

  public int motionSharedCellLimit() {
    return modelCollision.motionSharedCellLimit();
  }

  public int motionSharedCellCount() {
    return modelCollision.motionSharedCellCount();
  }

  public long motionSharedCellHits() {
    return modelCollision.motionSharedCellHits();
  }

  public long motionSharedModelLookupsAvoided() {
    return modelCollision.motionSharedModelLookupsAvoided();
  }

  public int motionPreparedModelCount() {
    return modelCollision.motionPreparedModelCount();
  }

  public int motionPreparedTriangleCount() {
    return modelCollision.motionPreparedTriangleCount();
  }

  public long motionPreparedBytes() {
    return modelCollision.motionPreparedBytes();
  }

  /**
   * Leaves out cleared when either end is non-finite or outside the horizontal bounds, when the
   * end cell fails the level check, or when both ends lie in one cell that is cached as empty.
   * Only the remaining calls reach a ray cast and add to rayCasts.
   */
  @Override
  public void trace(
      double x0,
      double y0,
      double z0,
      double x1,
      double y1,
      double z1,
      BloodCollision.Hit out) {
    out.clear();
    traces++;
    if (!finite(x0, y0, z0) || !finite(x1, y1, z1)) return;
    int x = Mth.m_14107_(x1);
    int y = Mth.m_14107_(y1);
    int z = Mth.m_14107_(z1);
    // position is left on the end cell here, which isEmptyCell's cube branch relies on.
    position.m_122178_(x, y, z);
    if (!level.m_46749_(position)) return;
    boolean sameCell = Mth.m_14107_(x0) == x && Mth.m_14107_(y0) == y && Mth.m_14107_(z0) == z;
    if (sameCell && isEmptyCell(position.m_121878_())) return;
    rayCasts++;
    if (modelSurfacesEnabled) {
      // When both ends floor to the same cell, the cheaper in-cell model trace is used.
      if (sameCell) {
        modelCollision.traceWithinCell(x, y, z, x0, y0, z0, x1, y1, z1, out);
      } else {
        modelCollision.trace(x0, y0, z0, x1, y1, z1, out);
      }
    } else {
      traceCubes(x0, y0, z0, x1, y1, z1, out);
    }
    // Traces are the only path that drops a wall hit under water.
    if (out.hit) finishModelHit(out, true);
  }

  @Override
  public boolean canRetainClippedWall(long surfaceKey) {
    // True only for a model whose raw data is complete, that is not a full cube and has at least
    // one quad; in cube mode this is always false.
    if (!modelSurfacesEnabled) return false;
    position.m_122188_(surfaceKey);
    BloodGeometryModel model = models.getForTick(position);
    return model.rawComplete() && !model.fullCube() && model.quadCount() > 0;
  }

  /**
   * Reads position, which the caller must already have set to the block under test.
   */
  private boolean fullCubeAtPosition() {
    return modelSurfacesEnabled
        ? models.getForTick(position).fullCube()
        : level.m_8055_(position).m_60838_(level, position);
  }

  private void traceCubes(
      double x0,
      double y0,
      double z0,
      double x1,
      double y1,
      double z1,
      BloodCollision.Hit out) {
    // Vanilla clip against collider shapes only, ignoring fluids.
    BlockHitResult result =
        level.m_45547_(
            new ClipContext(
                new Vec3(x0, y0, z0),
                new Vec3(x1, y1, z1),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null));
    if (result.m_6662_() != HitResult.Type.BLOCK) return;
    position.m_122190_(result.m_82425_());
    if (!level.m_46749_(position)) return;
    Vec3 point = result.m_82450_();
    Direction face = result.m_82434_();
    long key = position.m_121878_();
    // Full cubes snap the hit onto the exact face plane through writeCubeFace; other shapes keep
    // the raw clip point, and their bounds cover the block's X and Z columns.
    if (fullCubeAtPosition()) {
      writeCubeFace(key, face, point.f_82479_, point.f_82480_, point.f_82481_, out);
    } else {
      out.set(
          point.f_82479_,
          point.f_82480_,
          point.f_82481_,
          face.m_122429_(),
          face.m_122430_(),
          face.m_122431_(),
          false,
          key,
          position.m_123341_(),
          position.m_123341_() + 1,
          position.m_123343_(),
          position.m_123343_() + 1);
    }
  }

  /**
   * Succeeds only for a full cube in the build range whose neighbour across face has an empty
   * collision shape, and only when the point lies within the block on the two axes parallel to
   * face. For example, for the EAST face of block x=4, y=64, z=7, y must be in [64,65] and z in
   * [7,8]; x is not checked, and writeCubeFace then moves it to 5.
   */
  private boolean sampleCube(
      long key, Direction face, double x, double y, double z, BloodCollision.Hit out) {
    out.clear();
    position.m_122188_(key);
    if (!finite(x, y, z)
        || position.m_123342_() < level.m_141937_()
        || position.m_123342_() >= level.m_151558_()
        || !level.m_46749_(position)
        || !fullCubeAtPosition()) return false;
    int bx = position.m_123341_();
    int by = position.m_123342_();
    int bz = position.m_123343_();
    if (face.m_122434_() != Direction.Axis.X && (x < bx || x > bx + 1)
        || face.m_122434_() != Direction.Axis.Y && (y < by || y > by + 1)
        || face.m_122434_() != Direction.Axis.Z && (z < bz || z > bz + 1)) return false;
    // This moves position to the neighbour across face; after this line it no longer holds key.
    position.m_122173_(face);
    if (!level.m_46749_(position)
        || !level.m_8055_(position).m_60812_(level, position).m_83281_()) return false;
    writeCubeFace(key, face, x, y, z, out);
    return true;
  }

  private static void writeCubeFace(
      long key, Direction face, double x, double y, double z, BloodCollision.Hit out) {
    int bx = BlockPos.m_121983_(key);
    int by = BlockPos.m_122008_(key);
    int bz = BlockPos.m_122015_(key);
    // UP puts y on the block top and DOWN on the block bottom. Side faces keep y and the parallel
    // coordinate, but set the face-axis coordinate to the block's near or far edge.
    if (face == Direction.UP) {
      out.set(x, by + 1, z, 0.0D, 1.0D, 0.0D, true, key, bx, bx + 1, bz, bz + 1);
    } else if (face == Direction.DOWN) {
      out.setCeiling(x, by, z, key, bx, bx + 1, bz, bz + 1);
    } else {
      if (face.m_122434_() == Direction.Axis.X) x = bx + (face == Direction.EAST ? 1 : 0);
      else z = bz + (face == Direction.SOUTH ? 1 : 0);
      out.setWall(x, y, z, face.m_122429_(), face.m_122431_(), key, bx, bx + 1, by, by + 1, bz, bz + 1);
    }
  }

  /**
   * Adds hotness and filter permissions to a hit. A hot block never keeps a wall flag.
   */
  private void finishModelHit(BloodCollision.Hit out, boolean rejectWater) {
    out.hot = isHotBlock(out.surfaceKey);
    position.m_122188_(out.surfaceKey);
    if (!out.wall && !out.ceiling) return;
    BlockState state = level.m_8055_(position);
    if (out.wall) {
      out.wallDripAllowed = wallFilter.allows(state.m_60734_());
      if (out.hot) out.wall = false;
      if (rejectWater && out.wall) {
        liquids.fluidAt(
            out.x + out.normalX * WALL_SAMPLE_OFFSET,
            out.y,
            out.z + out.normalZ * WALL_SAMPLE_OFFSET,
            wallFluid);
        // The fluid is sampled just in front of the wall face. For example, with water whose
        // surface is 64.9, a wall hit at y=64.5 loses its wall flag, but one at y=65.2 keeps it.
        if (wallFluid.type == BloodCollision.Fluid.WATER && out.y <= wallFluid.surfaceY) out.wall = false;
      }
    }
    if (out.ceiling) {
      out.ceilingAttachAllowed = ceilingFilter.allows(state.m_60734_());
      out.ceilingDripAllowed = wallFilter.allows(state.m_60734_());
    }
  }

  /**
   * A face is hidden when the cell just beyond it has a face pointing the opposite way at the same
   * plane.
   */
  private boolean exposed(BloodCollision.Hit hit) {
    // Maps the normal to face indices 0 to 5 (down, up, -Z, +Z, -X, +X). XOR with 1 swaps each
    // pair, so 1 (up) pairs with 0 (down).
    int face =
        hit.normalY < 0.0D
            ? 0
            : hit.normalY > 0.0D
                ? 1
                : hit.normalZ < 0.0D ? 2 : hit.normalZ > 0.0D ? 3 : hit.normalX < 0.0D ? 4 : 5;
    int opposite = face ^ 1;
    long key =
        BlockPos.m_121882_(
            Mth.m_14107_(hit.x + hit.normalX * 0.0001D),
            Mth.m_14107_(hit.y + hit.normalY * 0.0001D),
            Mth.m_14107_(hit.z + hit.normalZ * 0.0001D));
    // Probes with a 0.0002 tolerance; a facing surface less than 1e-5 away along the normal counts
    // as covering the hit. For example, a top face at y=65.0 is hidden by a bottom face at y=65.0
    // in the cell above.
    if (modelCollision.sample(key, opposite, hit.x, hit.y, hit.z, 0.0002D, modelOcclusion)) {
      double distance =
          Math.abs(
              (modelOcclusion.x - hit.x) * hit.normalX
                  + (modelOcclusion.y - hit.y) * hit.normalY
                  + (modelOcclusion.z - hit.z) * hit.normalZ);
      if (distance < 1.0E-5D) return false;
    }
    return true;
  }

  @Override
  public boolean isSurfacePresent(long key, double x, double y, double z) {
    // In cube mode the point must lie within 5e-3 of the block top and inside its X and Z span
    // before the cached support check runs.
    if (!modelSurfacesEnabled)
      return finite(x, y, z)
          && Math.abs(y - BlockPos.m_122008_(key) - 1.0D) < 5.0E-3D
          && x >= BlockPos.m_121983_(key)
          && x <= BlockPos.m_121983_(key) + 1
          && z >= BlockPos.m_122015_(key)
          && z <= BlockPos.m_122015_(key) + 1
          && isSurfacePresent(key);
    // Sampling face index 1 (up) with a 0.01 tolerance; the found height must match y within 5e-3,
    // and the face must not be covered.
    return modelCollision.sample(key, 1, x, y, z, 0.01D, modelSupport)
        && Math.abs(modelSupport.y - y) < 5.0E-3D
        && exposed(modelSupport);
  }

  /**
   * In cube mode this reads position instead of decoding key, so callers must already have set
   * position to key.
   */
  private boolean isEmptyCell(long key) {
    byte cached = emptyCells.get(key);
    if (cached != 0) return cached == 1;
    boolean empty;
    if (modelSurfacesEnabled) {
      empty = modelCollision.isEmptyCell(key);
    } else {
      BlockState state = level.m_8055_(position);
      empty = state.m_60795_() || state.m_60812_(level, position).m_83281_();
    }
    if (emptyCells.size() < CACHE_LIMIT) emptyCells.put(key, (byte) (empty ? 1 : 2));
    return empty;
  }

  @Override
  public int surfaceStateToken(long key) {
    position.m_122188_(key);
    return models.surfaceStateToken(position);
  }

  @Override
  public boolean surfaceAnimationOnlyChanged(int previous, int current) {
    // True when both tokens are positive and differ only in their low 8 bits. For example, 0x1203
    // and 0x1207 give true, while 0x1203 and 0x1303 give false.
    return previous > 0 && current > 0 && previous != current && (previous >>> 8) == (current >>> 8);
  }

  public void surfaceUpdated(BlockPos pos, BlockState state, int flags) {
    long key = pos.m_121878_();
    // 0x40: the block is being moved by a piston
    if ((flags & 0x40) != 0) {
      // A full map is emptied wholesale rather than evicting single entries.
      if (movingOwners.size() >= CACHE_LIMIT && !movingOwners.containsKey(key)) movingOwners.clear();
      // With movementTick at 10 the entry is 12, so surfaceRemoved keeps reporting false through
      // tick 12 and can report true from tick 13.
      movingOwners.put(key, movementTick + 2);
    } else if (!state.m_60795_()) {
      movingOwners.remove(key);
    }
  }

  @Override
  public boolean surfaceRemoved(long key) {
    position.m_122188_(key);
    BlockState state = models.stateIfLoaded(position);
    // An unloaded cell or an absent entry gives -1, which is below any movementTick, so a loaded
    // air cell with no piston entry always reads as removed.
    return state != null
        && state.m_60795_()
        && movingOwners.getOrDefault(key, -1L) < movementTick;
  }

  /**
   * Support means a full cube whose cell above has an empty collision shape; the result is cached
   * per key.
   */
  @Override
  public boolean isSurfacePresent(long key) {
    byte cached = supports.get(key);
    if (cached != 0) return cached == 1;
    position.m_122188_(key);
    boolean valid = false;
    if (level.m_46749_(position)) {
      valid = fullCubeAtPosition();
      if (valid) {
        position.m_122173_(Direction.UP);
        valid =
            level.m_46749_(position)
                && level.m_8055_(position).m_60812_(level, position).m_83281_();
      }
    }
    if (supports.size() < CACHE_LIMIT) supports.put(key, (byte) (valid ? 1 : 2));
    return valid;
  }

  @Override
  public void sampleGround(long surfaceKey, double x, double z, BloodCollision.Hit out) {
    out.clear();
    // Only the Y of surfaceKey is used; X and Z come from the sample point, so the column can
    // differ from the key's.
    int y = BlockPos.m_122008_(surfaceKey);
    if (!finite(x, y, z) || y < level.m_141937_() || y >= level.m_151558_()) return;
    long key = BlockPos.m_121882_(Mth.m_14107_(x), y, Mth.m_14107_(z));
    if (!modelSurfacesEnabled) {
      // The y argument is ignored for UP faces, since writeCubeFace always uses the block top.
      if (isSurfacePresent(key)) writeCubeFace(key, Direction.UP, x, y + 1.0D, z, out);
      if (out.hit) finishModelHit(out, false);
      return;
    }
    // Samples the up face from mid-cell with a 0.501 tolerance, which reaches both the top and
    // bottom of the cell.
    if (!modelCollision.sample(key, 1, x, y + 0.5D, z, 0.501D, out) || !exposed(out)) {
      out.clear();
      return;
    }
    finishModelHit(out, false);
  }

  @Override
  public void sampleCeiling(long surfaceKey, double x, double z, BloodCollision.Hit out) {
    out.clear();
    int y = BlockPos.m_122008_(surfaceKey);
    if (!finite(x, y, z) || y < level.m_141937_() || y >= level.m_151558_()) return;
    // Like sampleGround, the ceiling cell takes Y from surfaceKey and X and Z from the point.
    writeCeiling(BlockPos.m_121882_(Mth.m_14107_(x), y, Mth.m_14107_(z)), x, z, out);
  }

  @Override
  public void sampleCeiling(long key, double x, double y, double z, BloodCollision.Hit out) {
    if (!modelSurfacesEnabled) {
      out.clear();
      // Cube mode only accepts y within 5e-3 of the block bottom.
      if (!Double.isFinite(y) || Math.abs(y - BlockPos.m_122008_(key)) >= 5.0E-3D) return;
      writeCeiling(key, x, z, out);
    } else if (!modelCollision.sample(key, 0, x, y, z, 0.01D, out) || !exposed(out)) {
      out.clear();
    } else {
      finishModelHit(out, false);
    }
  }

  /**
   * Returns whether the hit still carries a ceiling flag after finishModelHit; the callers here
   * ignore the result.
   */
  private boolean writeCeiling(long key, double x, double z, BloodCollision.Hit out) {
    if (!modelSurfacesEnabled) {
      if (!sampleCube(key, Direction.DOWN, x, BlockPos.m_122008_(key), z, out)) return false;
      finishModelHit(out, false);
      return out.ceiling;
    }
    if (!modelCollision.sample(key, 0, x, BlockPos.m_122008_(key) + 0.5D, z, 0.501D, out)
        || !exposed(out)) {
      out.clear();
      return false;
    }
    finishModelHit(out, false);
    return out.ceiling;
  }

  @Override
  public void sampleWall(
      long surfaceKey,
      double normalX,
      double normalZ,
      double x,
      double y,
      double z,
      BloodCollision.Hit out) {
    // The public entry point rejects walls under water; sampleWallSupport below does not.
    sampleWall(surfaceKey, normalX, normalZ, x, y, z, out, true);
  }

  @Override
  public void sampleWallSupport(
      long surfaceKey,
      double normalX,
      double normalZ,
      double x,
      double y,
      double z,
      BloodCollision.Hit out) {
    sampleWall(surfaceKey, normalX, normalZ, x, y, z, out, false);
  }

  private void sampleWall(
      long surfaceKey,
      double normalX,
      double normalZ,
      double x,
      double y,
      double z,
      BloodCollision.Hit out,
      boolean rejectWater) {
    out.clear();
    // Only an exact unit normal on X or Z gives a direction; any other normal leaves out cleared.
    int direction = wallDirection(normalX, normalZ);
    if (direction < 0 || !finite(x, y, z) || y < level.m_141937_() || y >= level.m_151558_())
      return;
    // The host keeps surfaceKey's coordinate on the normal axis and follows the point on the other
    // axes. For example, with key (4,64,7), normal (1,0) and point (5.0,65.3,8.2), the candidate
    // is (4,65,8).
    int hostX = normalX == 0.0D ? Mth.m_14107_(x) : BlockPos.m_121983_(surfaceKey);
    int hostZ = normalZ == 0.0D ? Mth.m_14107_(z) : BlockPos.m_122015_(surfaceKey);
    int hostY = Mth.m_14107_(y);
    long candidate = BlockPos.m_121882_(hostX, hostY, hostZ);
    // In model mode the original host is tried first, and the candidate is used only if that
    // fails. Cube mode always uses the candidate.
    if (modelSurfacesEnabled && candidate != surfaceKey) {
      if (writeWall(surfaceKey, direction, x, y, z, out, rejectWater)) return;
    }
    writeWall(candidate, direction, x, y, z, out, rejectWater);
  }

  @Override
  public boolean wallEdgeOpen(long key, double normalX, double normalZ) {
    int direction = wallDirection(normalX, normalZ);
    if (direction < 0) return false;
    int flags = wallFlags(key, direction);
    int checked = 1 << (12 + direction);
    int open = 1 << (16 + direction);
    if ((flags & checked) != 0) return (flags & open) != 0;
    flags |= checked;
    // The side-open bit is set by the wallFlags call above; a side that is not open is cached as
    // checked but closed.
    if ((flags & (1 << (4 + direction))) != 0) {
      int x = BlockPos.m_121983_(key);
      int y = BlockPos.m_122008_(key);
      int z = BlockPos.m_122015_(key);
      Direction face = WALL_DIRECTIONS[direction];
      if (wallAir(x, y - 1, z)
          && wallAir(x + face.m_122429_(), y, z + face.m_122431_())
          && wallAir(x + face.m_122429_(), y - 1, z + face.m_122431_())) flags |= open;
    }
    // Existing keys are always updated even when the map is full, so flags already cached for a
    // key are not lost.
    if (wallFaces.containsKey(key) || wallFaces.size() < CACHE_LIMIT) wallFaces.put(key, flags);
    return (flags & open) != 0;
  }

  @Override
  public boolean wallHangingClear(long key, double normalX, double normalZ, double bottom) {
    int direction = wallDirection(normalX, normalZ);
    if (direction < 0 || !Double.isFinite(bottom) || bottom < level.m_141937_()) return false;
    int x = BlockPos.m_121983_(key);
    int y = BlockPos.m_122008_(key);
    int z = BlockPos.m_122015_(key);
    // Requires bottom strictly below the host row and an open edge, which already covers row y-1.
    if (!(bottom < y) || !wallEdgeOpen(key, normalX, normalZ)) return false;
    int last = Mth.m_14107_(bottom);
    // The long cast keeps the row difference from overflowing when bottom is far below the host.
    if ((long) y - last > MAX_WALL_EXTENSION_ROWS) return false;
    Direction face = WALL_DIRECTIONS[direction];
    // For example, with y=70 and bottom 66.4, rows 68, 67 and 66 are checked in both the host
    // column and the column in front.
    for (int row = y - 2; row >= last; row--)
      if (!wallAir(x, row, z) || !wallAir(x + face.m_122429_(), row, z + face.m_122431_())) return false;
    return true;
  }

  /**
   * A cell counts as air only when it is loaded, inside the build height, reads as air and holds
   * no fluid. Its bits share the wallFaces entry with host flags.
   */
  private boolean wallAir(int x, int y, int z) {
    if (y < level.m_141937_() || y >= level.m_151558_()) return false;
    long key = BlockPos.m_121882_(x, y, z);
    int flags = wallFaces.get(key);
    if ((flags & WALL_AIR_CHECKED) != 0) return (flags & WALL_AIR_OPEN) != 0;
    flags |= WALL_AIR_CHECKED;
    position.m_122178_(x, y, z);
    if (level.m_46749_(position)) {
      BlockState state = level.m_8055_(position);
      if (state.m_60795_() && state.m_60819_().m_76178_()) flags |= WALL_AIR_OPEN;
    }
    if (wallFaces.containsKey(key) || wallFaces.size() < CACHE_LIMIT) wallFaces.put(key, flags);
    return (flags & WALL_AIR_OPEN) != 0;
  }

  @Override
  public void extendWall(BloodCollision.Hit out, double wantedBottom, double wantedTop) {
    // Grows a wall hit up and down one block row at a time, from the same X and Z column, while
    // each row has an open side for the hit's direction.
    if (!out.hit || !out.wall || !Double.isFinite(wantedBottom) || !Double.isFinite(wantedTop)
        || wantedBottom >= wantedTop) return;
    int direction = wallDirection(out.normalX, out.normalZ);
    if (direction < 0) return;
    int x = BlockPos.m_121983_(out.surfaceKey);
    int z = BlockPos.m_122015_(out.surfaceKey);
    position.m_122188_(out.surfaceKey);
    if (!fullCubeAtPosition()) return;
    int validBit = 1 << (4 + direction);
    // A single budget covers both loops, so growing downward can use up the upward rows.
    int remaining = MAX_WALL_EXTENSION_ROWS;
    while (wantedBottom < out.minY && out.minY > level.m_141937_() && remaining-- > 0) {
      // For example, with minY 64 and wantedBottom 62.5, rows 63 and then 62 are tested, and
      // growth stops once minY reaches 62.
      int y = Mth.m_14107_(out.minY) - 1;
      if ((wallFlags(BlockPos.m_121882_(x, y, z), direction) & validBit) == 0) break;
      out.minY = y;
    }
    while (wantedTop > out.maxY && out.maxY < level.m_151558_() && remaining-- > 0) {
      int y = Mth.m_14107_(out.maxY);
      if ((wallFlags(BlockPos.m_121882_(x, y, z), direction) & validBit) == 0) break;
      out.maxY = y + 1.0D;
    }
  }

  private boolean writeWall(
      long key,
      int direction,
      double x,
      double y,
      double z,
      BloodCollision.Hit out,
      boolean rejectWater) {
    if (direction < 0) return false;
    Direction face = WALL_DIRECTIONS[direction];
    if (!modelSurfacesEnabled) {
      if (!sampleCube(key, face, x, y, z, out)) return false;
      finishModelHit(out, rejectWater);
      return out.wall;
    }
    // face.ordinal() gives 4, 5, 2 or 3 for WEST, EAST, NORTH and SOUTH, matching the face indices
    // in exposed; walls are sampled with a 0.02 tolerance.
    if (!modelCollision.sample(key, face.ordinal(), x, y, z, 0.02D, out) || !exposed(out)) {
      out.clear();
      return false;
    }
    finishModelHit(out, rejectWater);
    return out.wall;
  }

  /**
   * Host bits are filled once per key, and a side is sampled once per direction. Sides are only
   * sampled when the host is a full cube that is not hot, so hot blocks never get open sides.
   */
  private int wallFlags(long key, int direction) {
    int flags = wallFaces.get(key);
    if ((flags & WALL_HOST_CHECKED) == 0) {
      flags |= WALL_HOST_CHECKED;
      position.m_122188_(key);
      if (position.m_123342_() >= level.m_141937_()
          && position.m_123342_() < level.m_151558_()
          && level.m_46749_(position)) {
        BlockState state = level.m_8055_(position);
        if (!hotFilter.contains(state.m_60734_()) && fullCubeAtPosition()) flags |= WALL_HOST_FULL;
        if (wallFilter.allows(state.m_60734_())) flags |= WALL_DRIP_ALLOWED;
      }
    }
    int sampledBit = 1 << direction;
    if ((flags & WALL_HOST_FULL) != 0 && (flags & sampledBit) == 0) {
      flags |= sampledBit;
      // This leaves position on the neighbour cell.
      position.m_122188_(key).m_122173_(WALL_DIRECTIONS[direction]);
      if (level.m_46749_(position)
          && level.m_8055_(position).m_60812_(level, position).m_83281_()) {
        flags |= 1 << (4 + direction);
      }
    }
    if (wallFaces.containsKey(key) || wallFaces.size() < CACHE_LIMIT) wallFaces.put(key, flags);
    return flags;
  }

  @Override
  public boolean isHotBlock(long key) {
    // With the filter disabled the answer is false and nothing is cached.
    if (!hotFilter.enabled()) return false;
    byte cached = hotBlocks.get(key);
    if (cached != 0) return cached == 1;
    position.m_122188_(key);
    boolean hot = level.m_46749_(position) && hotFilter.contains(level.m_8055_(position).m_60734_());
    if (hotBlocks.size() < CACHE_LIMIT) hotBlocks.put(key, (byte) (hot ? 1 : 2));
    return hot;
  }

  @Override
  public double hotGapBelow(double x, double feetY, double z, double maximumGap) {
    // Returns the height of the feet above the first non-air block below them, or NaN if that
    // block is not hot or the gap is out of range.
    if (!hotFilter.enabled() || !finite(x, feetY, z) || !Double.isFinite(maximumGap))
      return Double.NaN;
    // The allowed gap is clamped to [0, 0.7].
    double gapLimit = Math.max(0.0D, Math.min(0.7D, maximumGap));
    int first = Math.min(level.m_151558_() - 1, Mth.m_14107_(feetY - 1.0E-6D));
    int last = Math.max(level.m_141937_(), Mth.m_14107_(feetY - gapLimit - 1.0D));
    // At most three rows are scanned. For example, with feetY 65.2 and maximumGap 0.5, rows 65, 64
    // and 63 are candidates; if row 64 is the first hot block with a top of 65.0, the gap is 0.2.
    for (int row = first, checks = 0; row >= last && checks < 3; row--, checks++) {
      position.m_122178_(Mth.m_14107_(x), row, Mth.m_14107_(z));
      if (!level.m_46749_(position)) return Double.NaN;
      BlockState state = level.m_8055_(position);
      if (state.m_60795_()) continue;
      if (!hotFilter.contains(state.m_60734_())) return Double.NaN;
      VoxelShape shape = state.m_60812_(level, position);
      // An empty collision shape counts as a full-height top; otherwise the shape's Y bound is
      // used.
      double top = row + (shape.m_83281_() ? 1.0D : shape.m_83297_(Direction.Axis.Y));
      double gap = feetY - top;
      // A top up to 0.05 above the feet is still accepted, as a small negative gap.
      return gap >= -0.05D && gap <= gapLimit + 1.0E-6D ? gap : Double.NaN;
    }
    return Double.NaN;
  }

  private static int wallDirection(double normalX, double normalZ) {
    // Only exact values of -1 and 1 match; a diagonal or non-unit normal gives -1.
    if (normalZ == 0.0D) return normalX == -1.0D ? 0 : normalX == 1.0D ? 1 : -1;
    if (normalX == 0.0D) return normalZ == -1.0D ? 2 : normalZ == 1.0D ? 3 : -1;
    return -1;
  }

  private static boolean finite(double x, double y, double z) {
    // Y only has to be finite; X and Z must also lie within ±3.0E7.
    return Double.isFinite(x)
        && Double.isFinite(y)
        && Double.isFinite(z)
        && x >= -3.0E7D
        && x < 3.0E7D
        && z >= -3.0E7D
        && z < 3.0E7D;
  }

  @Override
  public boolean sameFluid(int firstIdentity, int secondIdentity) {
    if (firstIdentity == secondIdentity) return true;
    // Identities are registry indexes plus one, so 0 and anything above the registry size never
    // match unless both identities are equal.
    int count = BuiltInRegistries.f_257020_.m_13562_();
    return firstIdentity > 0
        && secondIdentity > 0
        && firstIdentity <= count
        && secondIdentity <= count
        && BuiltInRegistries.f_257020_
            .m_7942_(firstIdentity - 1)
            .m_6212_(BuiltInRegistries.f_257020_.m_7942_(secondIdentity - 1));
  }

  @Override
  public void fluidAt(double x, double y, double z, BloodCollision.Fluid out) {
    liquids.fluidAt(x, y, z, out);
  }

  @Override
  public void traceFluid(
      double x0,
      double y0,
      double z0,
      double x1,
      double y1,
      double z1,
      BloodCollision.Fluid out) {
    liquids.traceFluid(x0, y0, z0, x1, y1, z1, out);
  }

  @Override
  public int reachedSurfaceLightAt(
      int face, double x, double y, double z, double nx, double ny, double nz) {
    // The owner cell lies just behind the hit point and the light is read just in front of it.
    long owner =
        BlockPos.m_121882_(
            Mth.m_14107_(x - nx * WALL_SAMPLE_OFFSET),
            Mth.m_14107_(y - ny * WALL_SAMPLE_OFFSET),
            Mth.m_14107_(z - nz * WALL_SAMPLE_OFFSET));
    return surfaceLightAt(
        owner,
        face,
        x + nx * WALL_SAMPLE_OFFSET,
        y + ny * WALL_SAMPLE_OFFSET,
        z + nz * WALL_SAMPLE_OFFSET);
  }

  @Override
  public boolean surfaceLightUsesBlockCells() {
    return true;
  }

  @Override
  public float surfaceShadeAt(double nx, double ny, double nz) {
    float top = level.m_7717_(Direction.UP, true);
    // A directional shade on the up face that is not positive and finite turns shading off.
    if (!(top > 0.0F && Float.isFinite(top))) return 1.0F;
    // Each directional shade is weighted by the squared normal component and divided by the up
    // shade, so the normal (0,1,0) always gives 1.0.
    double shade =
        nx * nx * level.m_7717_(nx < 0.0D ? Direction.WEST : Direction.EAST, true)
            + ny * ny * level.m_7717_(ny < 0.0D ? Direction.DOWN : Direction.UP, true)
            + nz * nz * level.m_7717_(nz < 0.0D ? Direction.NORTH : Direction.SOUTH, true);
    return (float) (shade / top);
  }

  @Override
  public int surfaceLightAt(long key, int face, double x, double y, double z) {
    int local = lightAt(x, y, z);
    // A point outside key's cell just uses its own light.
    if (BlockPos.m_121882_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)) != key) return local;
    int bx = BlockPos.m_121983_(key);
    int by = BlockPos.m_122008_(key);
    int bz = BlockPos.m_122015_(key);
    // Steps just outside the face named by the index, using the same 0 to 5 order as exposed.
    double sx =
        face == 4 ? bx - WALL_SAMPLE_OFFSET : face == 5 ? bx + 1.001D : x;
    double sy = face == 0 ? by - WALL_SAMPLE_OFFSET : face == 1 ? by + 1.001D : y;
    double sz =
        face == 2 ? bz - WALL_SAMPLE_OFFSET : face == 3 ? bz + 1.001D : z;
    int exposed = lightAt(sx, sy, sz);
    // Takes the brighter value separately for each 16-bit half. For example, 0x00F00050 and
    // 0x00A000F0 combine to 0x00F000F0.
    return Math.max(local & 0xFFFF, exposed & 0xFFFF)
        | (Math.max((local >>> 16) & 0xFFFF, (exposed >>> 16) & 0xFFFF) << 16);
  }

  @Override
  public int lightAt(double x, double y, double z) {
    // The cache is per block cell, so every point within a cell shares one value; an unloaded cell
    // gives 0.
    position.m_122169_(x, y, z);
    long key = position.m_121878_();
    int cached = lights.get(key);
    if (cached != -1) return cached;
    int light = level.m_46749_(position) ? LevelRenderer.m_109541_(level, position) : 0;
    if (lights.size() < CACHE_LIMIT) lights.put(key, light);
    return light;
  }
}
