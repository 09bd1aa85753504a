/*
 * Answers client-side rendering questions about lava and lava-like liquids: whether a block state
 * counts as lava or as something that hides lava, how high its surface sits, and which XZ area it
 * covers. isLava and isLavaRenderOccluder sort states through fluid checks, registry names and
 * Forge fluid properties, and cache each result per state instance. Height queries build on those
 * checks, and getLavaSurfaceYAt blends four cached corner heights that are sampled from
 * neighbouring cells. Footprint queries turn a block's render bounds or its upward model
 * rectangles into clamped XZ rectangles. The footprint and corner caches are static, are keyed by
 * packed block positions, and are wiped whenever the level or its tick changes.
 */
package com.galvevo.extragore.particle.state.liquid.lava;

import com.galvevo.extragore.particle.common.BloodParticleHandler;
import com.galvevo.extragore.particle.common.MathUtil;
import com.galvevo.extragore.particle.common.SurfaceLookup;
import com.galvevo.extragore.particle.common.geometry.BloodGeometry;
import com.galvevo.extragore.particle.state.liquid.BloodLiquidUtil;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers only; the private constructor blocks instances, and every cache below is shared
 * class-wide.
 */
@OnlyIn(Dist.CLIENT)
public final class BloodLavaUtil {

    private BloodLavaUtil() {
    }

    /**
     * Substring tested against normalised registry names by nameLooksLikeLava.
     */
    private static final String LAVA_NAME = "lava";

    /**
     * Size cap for both state caches and for each corner-height map; a map is cleared, not
     * trimmed, once it holds more than 4096 entries.
     */
    private static final int STATE_CLASSIFY_CACHE_LIMIT = 4096;

    /**
     * Keyed by BlockState identity, so each state object is classified once and two distinct but
     * equal states get separate entries.
     */
    private static final Map<BlockState, Boolean> LAVA_STATE_CACHE = new IdentityHashMap<>(512);

    /**
     * Same identity-keyed scheme, holding isLavaRenderOccluder results.
     */
    private static final Map<BlockState, Boolean> LAVA_RENDER_OCCLUDER_STATE_CACHE = new IdentityHashMap<>(512);

    /**
     * Called just before a put, so a map can reach 4097 entries before the next insert empties it.
     * Both maps are checked together, so filling one cache can also clear the other.
     */
    private static void clearStateClassifyCacheIfLarge() {
        if (LAVA_STATE_CACHE.size() > STATE_CLASSIFY_CACHE_LIMIT) {
            LAVA_STATE_CACHE.clear();
        }
        if (LAVA_RENDER_OCCLUDER_STATE_CACHE.size() > STATE_CLASSIFY_CACHE_LIMIT) {
            LAVA_RENDER_OCCLUDER_STATE_CACHE.clear();
        }
    }

    /**
     * A null state is never lava. Otherwise the result comes from LAVA_STATE_CACHE or, on a miss,
     * from computeIsLava, and is then stored.
     */
    public static boolean isLava(@Nullable BlockState state) {
        if (state == null) {
            return false;
        }

        Boolean cachedResult = LAVA_STATE_CACHE.get(state);
        if (cachedResult != null) {
            return cachedResult;
        }

        boolean result = computeIsLava(state);
        clearStateClassifyCacheIfLarge();
        LAVA_STATE_CACHE.put(state, result);
        return result;
    }

    /**
     * Tries three routes in order, each guarded so that a throwing call only skips that route: the
     * state's fluid is lava or lava-like hot, or else m_278721_ is true and the block's registry
     * name contains "lava".
     */
    private static boolean computeIsLava(@Nonnull BlockState state) {
        boolean liquidMaterial = false;

        try {
            FluidState fluidState = state.m_60819_();
            if (!fluidState.m_76178_()) {
                Fluid fluid = fluidState.m_76152_();
                if (isLavaFluid(fluid) || isLavaLikeHotFluid(fluid)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        // liquidMaterial keeps its false default if m_278721_ throws, and the name test then
        // cannot pass.
        try {
            liquidMaterial = state.m_278721_();
        } catch (Throwable ignored) {
        }

        // Both conditions are needed here; a lava-named block that fails m_278721_ is not lava.
        try {
            Block block = state.m_60734_();
            return liquidMaterial && isLavaNamedBlock(block)
                    ? true
                    : false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Caches computeIsLavaRenderOccluder the same way isLava caches its result; a null state is
     * never an occluder.
     */
    public static boolean isLavaRenderOccluder(@Nullable BlockState state) {
        if (state == null) {
            return false;
        }

        Boolean cached = LAVA_RENDER_OCCLUDER_STATE_CACHE.get(state);
        if (cached != null) {
            return cached;
        }

        boolean result = computeIsLavaRenderOccluder(state);
        clearStateClassifyCacheIfLarge();
        LAVA_RENDER_OCCLUDER_STATE_CACHE.put(state, result);
        return result;
    }

    /**
     * Lava always occludes. After that the order matters: a fluid in the fluid state decides the
     * answer first, so water-like fluids return false before the LiquidBlock and name checks are
     * reached.
     */
    private static boolean computeIsLavaRenderOccluder(@Nonnull BlockState state) {
        if (isLava(state)) {
            return true;
        }

        // Any fluid reported here that isWaterFluidSafe rejects counts as an occluder, whatever
        // its name or temperature.
        try {
            FluidState fluidState = state.m_60819_();
            if (!fluidState.m_76178_()) {
                return !isWaterFluidSafe(fluidState.m_76152_());
            }
        } catch (Throwable ignored) {
        }

        boolean liquidMaterial = false;

        try {
            liquidMaterial = state.m_278721_();
        } catch (Throwable ignored) {
        }

        // With no deciding fluid, a LiquidBlock or a lava-named block occludes; otherwise the
        // m_278721_ result stands, which is also the answer if reading the block throws.
        try {
            Block block = state.m_60734_();
            if (block instanceof LiquidBlock) {
                return true;
            }
            return isLavaNamedBlock(block) ? true : liquidMaterial;
        } catch (Throwable ignored) {
            return liquidMaterial;
        }
    }

    /**
     * Occluders other than the block Blocks.f_49991_; these get footprint and bounds-based
     * handling elsewhere. If reading the block throws, the state is treated as custom.
     */
    public static boolean isCustomLavaRenderOccluder(@Nullable BlockState state) {
        if (!isLavaRenderOccluder(state)) {
            return false;
        }

        try {
            Block block = state.m_60734_();
            return block != Blocks.f_49991_;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Matches the two Fluids constants or the FluidTags.f_13132_ tag first. Failing that, it falls
     * back to the registry key containing "lava" once normalised.
     */
    private static boolean isLavaFluid(@Nullable Fluid fluid) {
        if (fluid == null) {
            return false;
        }

        try {
            if (fluid == Fluids.f_76195_
                    || fluid == Fluids.f_76194_
                    || fluid.m_76145_().m_205070_(FluidTags.f_13132_)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // Reached when the direct checks fail or throw; an unregistered fluid, which has a null
        // key, is not lava.
        try {
            ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid);
            return key != null && nameLooksLikeLava(key.toString())
                    ? true
                    : false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same shape as isLavaFluid: two Fluids constants or FluidTags.f_13131_, then a registry name
     * containing "water". Any exception yields false.
     */
    private static boolean isWaterFluidSafe(@Nullable Fluid fluid) {
        if (fluid == null) {
            return false;
        }

        try {
            if (fluid == Fluids.f_76193_
                    || fluid == Fluids.f_76192_
                    || fluid.m_76145_().m_205070_(FluidTags.f_13131_)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid);
            return key != null
                    && BloodLiquidUtil.normalizeFluidName(key.toString()).contains("water");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Water-like fluids are rejected first, so a hot or glowing water variant never counts. Any
     * one of the remaining tests is enough on its own.
     */
    private static boolean isLavaLikeHotFluid(@Nullable Fluid fluid) {
        if (fluid == null) {
            return false;
        }

        if (isWaterFluidSafe(fluid)) {
            return false;
        }

        // Forge fluid type temperature of 700 or more; for example 1300 passes and 300 falls
        // through to the light check.
        try {
            int temp = fluid.getFluidType().getTemperature();
            if (temp >= 700) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (fluid.getFluidType().getLightLevel() > 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // Last resort is the name list in nameLooksLikeHotLavaFluid, which is wider than the
        // single "lava" substring.
        try {
            ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid);
            return key != null && nameLooksLikeHotLavaFluid(key.toString())
                    ? true
                    : false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Name-only test on the block registry key; used by the material-gated paths in computeIsLava
     * and computeIsLavaRenderOccluder.
     */
    private static boolean isLavaNamedBlock(@Nullable Block block) {
        if (block == null) {
            return false;
        }

        try {
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
            return key != null && nameLooksLikeLava(key.toString())
                    ? true
                    : false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean nameLooksLikeLava(@Nullable String name) {
        String normalized = BloodLiquidUtil.normalizeFluidName(name);
        return normalized.contains(LAVA_NAME);
    }

    /**
     * Any one of these substrings in the normalised name qualifies, so "molten_iron" or
     * "liquid_magma" would match.
     */
    private static boolean nameLooksLikeHotLavaFluid(@Nullable String name) {
        String normalized = BloodLiquidUtil.normalizeFluidName(name);

        return normalized.contains("lava")
                || normalized.contains("molten")
                || normalized.contains("magma")
                || normalized.contains("pyrotheum")
                || normalized.contains("blazing")
                || normalized.contains("hotfluid")
                || normalized.contains("seared")
                || normalized.contains("smeltery");
    }

    /**
     * Decides whether the space above lava leaves its surface exposed. Null is open; lava, or a
     * state with m_278721_ true, closes it. Otherwise the answer is the negation of m_280555_, and
     * an exception counts as open.
     */
    public static boolean isLavaSurfaceOpen(@Nullable BlockState aboveState) {
        if (aboveState == null) {
            return true;
        }

        if (isLava(aboveState)) {
            return false;
        }

        try {
            if (aboveState.m_278721_()) {
                return false;
            }

            return !aboveState.m_280555_();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Thin alias so lava code reads the raw level through the shared liquid helper.
     */
    public static int getLavaLevelRaw(@Nullable BlockState state) {
        return BloodLiquidUtil.getFluidLevelRaw(state);
    }

    /**
     * Height of the surface within the block, from 0 to 1. Each source is tried in priority order
     * and the first usable answer wins.
     */
    public static float getLavaHeightForRender(@Nullable Level level,
                                               @Nullable BlockPos pos,
                                               @Nullable BlockState state) {
        if (state == null) {
            return 0.0F;
        }

        // A NaN from the Forge helper means it had no answer, and the code falls through to the
        // lava-specific paths.
        float forgeHeight = BloodLiquidUtil.getForgeFluidHeightForRender(level, pos, state);
        if (!Float.isNaN(forgeHeight)) {
            return forgeHeight;
        }

        // For custom occluders whose fluid state passes m_76178_, the height is the top of the
        // render bounds above the block's base. A top no more than LAVA_SHAPE_EPS above the
        // bottom, or a near-zero height, is skipped.
        if (level != null
                && pos != null
                && isCustomLavaRenderOccluder(state)) {
            try {
                if (state.m_60819_().m_76178_()) {
                    AABB bb = getRenderBounds(level, pos, state);
                    if (bb != null && bb.f_82292_ > bb.f_82289_ + LAVA_SHAPE_EPS) {
                        double topY = blockShapeCoordToWorld(bb.f_82292_, pos.m_123342_());
                        double height = topY - pos.m_123342_();
                        if (Double.isFinite(height) && height > LAVA_SHAPE_EPS) {
                            return (float) MathUtil.clamp01(height);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Real lava uses the clamped fluid height when the fluid state is non-empty by m_76178_;
        // otherwise it derives a height from the raw level.
        if (isLava(state)) {
            try {
                FluidState fluidState = state.m_60819_();
                if (!fluidState.m_76178_()) {
                    return MathUtil.clamp01(fluidState.m_76182_());
                }
            } catch (Throwable ignored) {
            }

            // Levels of 8 or more are treated as 0. Level 0 gives 1 - 1/9 ≈ 0.889, level 3 gives 1
            // - 4/9 ≈ 0.556, and level 7 gives 1 - 8/9 ≈ 0.111.
            int fluidLevel = getLavaLevelRaw(state);
            int normalizedLevel = fluidLevel >= 8 ? 0 : fluidLevel;
            return MathUtil.clamp01(1.0F - (normalizedLevel + 1.0F) / 9.0F);
        }

        return 0.0F;
    }

    /**
     * World Y of the flat surface: block Y plus getLavaHeightForRender. A null level reaches the
     * raw-level fallback.
     */
    public static double getLavaSurfaceY(@Nullable Level level,
                                         @Nonnull BlockPos pos,
                                         @Nonnull BlockState state) {
        return (double) pos.m_123342_() + getLavaHeightForRender(level, pos, state);
    }

    /**
     * Surface Y at one XZ point. NaN means the point is not over this occluder; finite results lie
     * between pos.y and pos.y + 1.
     */
    public static double getLavaSurfaceYAt(@Nullable Level level,
                                           @Nonnull BlockPos pos,
                                           @Nonnull BlockState state,
                                           double worldX,
                                           double worldZ) {
        if (!isLavaRenderOccluder(state)
                || !Double.isFinite(worldX)
                || !Double.isFinite(worldZ)) {
            return Double.NaN;
        }

        if (level == null) {
            return getLavaSurfaceY(null, pos, state);
        }

        // Uses the tight LAVA_SURFACE_QUERY_PAD, so points just past the shape edge return NaN
        // rather than a height.
        if (!isPointInsideLavaShapeXZ(level, pos, state, worldX, worldZ, LAVA_SURFACE_QUERY_PAD)) {
            return Double.NaN;
        }

        // If the block above is also an occluder covering the same point, this cell is full to its
        // top. The checks on the position above (m_151570_, m_46749_) come before reading it.
        try {
            BlockPos up = pos.m_7494_();
            if (!level.m_151570_(up) && level.m_46749_(up)) {
                BlockState upState = level.m_8055_(up);
                if (isLavaRenderOccluder(upState)
                        && isPointInsideLavaShapeXZ(level, up, upState,
                        worldX, worldZ, LAVA_SURFACE_QUERY_PAD)) {
                    return pos.m_123342_() + 1.0D;
                }
            }
        } catch (Throwable ignored) {
        }

        // Non-lava occluders have no corner data, so they use the occlusion top instead of
        // interpolation.
        if (!isLava(state)) {
            return getLavaRenderTopYForOcclusion(level, pos, state);
        }

        // lx and lz are the point's fraction across the cell, clamped to 0..1; worldX 10.25 with x
        // = 10 gives lx = 0.25.
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        double lx = MathUtil.clamp01(worldX - x);
        double lz = MathUtil.clamp01(worldZ - z);

        // Four corner heights, each shared with up to three neighbouring cells and cached per
        // tick, so adjacent cells meet at matching edges.
        double hNW = getLavaCornerHeightForCell(level, x, y, z, false, false);
        double hNE = getLavaCornerHeightForCell(level, x, y, z, true, false);
        double hSW = getLavaCornerHeightForCell(level, x, y, z, false, true);
        double hSE = getLavaCornerHeightForCell(level, x, y, z, true, true);

        // A blended height at or below LAVA_SHAPE_EPS, or a non-finite one, is treated as unusable
        // rather than as an empty cell.
        double h = MathUtil.triangularQuadInterpolation(lx, lz, hNW, hNE, hSW, hSE);
        if (Double.isFinite(h) && h > LAVA_SHAPE_EPS) {
            return y + MathUtil.clamp01(h);
        }

        // The flat surface is clamped into [y, y + 1]; only a non-finite flat surface falls
        // through to the occlusion top.
        double fallback = getLavaSurfaceY(level, pos, state);
        if (Double.isFinite(fallback)) {
            return Math.max(y, Math.min(y + 1.0D, fallback));
        }
        return getLavaRenderTopYForOcclusion(level, pos, state);
    }

    /**
     * Y that lava in this cell should be treated as reaching for occlusion. NaN for non-occluders;
     * otherwise the result is clamped into [pos.y, pos.y + 1].
     */
    public static double getLavaRenderTopYForOcclusion(@Nullable Level level,
                                                       @Nonnull BlockPos pos,
                                                       @Nonnull BlockState state) {
        if (!isLavaRenderOccluder(state)) {
            return Double.NaN;
        }

        double baseY = pos.m_123342_();
        double fullTop = baseY + 1.0D;

        // An occluder stacked above makes this cell full height regardless of its own level.
        if (level != null) {
            try {
                BlockPos up = pos.m_7494_();
                if (!level.m_151570_(up)
                        && level.m_46749_(up)
                        && isLavaRenderOccluder(level.m_8055_(up))) {
                    return fullTop;
                }
            } catch (Throwable ignored) {
            }
        }

        // Custom occluders use their render-bounds top. A missing, flat or non-finite top yields
        // the full block, so they never come out lower than their shape suggests.
        if (isCustomLavaRenderOccluder(state)) {
            if (level != null) {
                try {
                    AABB bb = getRenderBounds(level, pos, state);
                    if (bb != null && bb.f_82292_ > bb.f_82289_ + LAVA_SHAPE_EPS) {
                        double top = blockShapeCoordToWorld(bb.f_82292_, pos.m_123342_());
                        if (!Double.isFinite(top) || !(top > baseY + LAVA_SHAPE_EPS)) {
                            return fullTop;
                        }
                        return Math.max(baseY, Math.min(fullTop, top));
                    }
                } catch (Throwable ignored) {
                }
            }
            return fullTop;
        }

        // Ordinary lava uses its flat surface, and a non-finite value is replaced by the full top
        // before clamping.
        double surfaceY = getLavaSurfaceY(level, pos, state);
        if (!Double.isFinite(surfaceY)) {
            surfaceY = fullTop;
        }
        return Math.max(baseY, Math.min(fullTop, surfaceY));
    }

    /**
     * Shared tolerance for degenerate shapes, rectangle growth and duplicate detection; sizes at
     * or below it count as zero.
     */
    private static final double LAVA_SHAPE_EPS = 1e-05;

    /**
     * Looser pad used by isPointOutsideLavaShapeXZ, so points within 0.004 of a footprint edge
     * still count as inside.
     */
    private static final double LAVA_VOLUME_FOOTPRINT_PAD = 0.004;
    /**
     * Tighter pad for getLavaSurfaceYAt queries.
     */
    private static final double LAVA_SURFACE_QUERY_PAD = 0.001;
    /**
     * Most rectangles kept per footprint; model rectangles beyond the sixteenth are dropped.
     */
    private static final int LAVA_FOOTPRINT_RECT_LIMIT = 16;
    /**
     * Size at which a footprint hit map or miss set is cleared before the next insert.
     */
    private static final int LAVA_FOOTPRINT_CACHE_LIMIT = 4096;

    /**
     * Level and tick the footprint caches were filled for; prepareLavaFootprintCache wipes all
     * four when either differs.
     */
    private static Level lavaFootprintCacheLevel = null;
    private static long lavaFootprintCacheTick = Long.MIN_VALUE;
    /**
     * Non-empty footprint lists for full-volume queries, keyed by packed block position.
     */
    private static final Long2ObjectOpenHashMap<List<FootprintRect>> LAVA_FOOTPRINT_HIT =
            new Long2ObjectOpenHashMap<>(512);
    /**
     * Positions whose full-volume footprint came out empty or null, so they are not recomputed
     * within the tick.
     */
    private static final LongOpenHashSet LAVA_FOOTPRINT_MISS = new LongOpenHashSet(512);

    /**
     * Same pair for surface-only footprints, kept apart because the two are built in different
     * orders.
     */
    private static final Long2ObjectOpenHashMap<List<FootprintRect>> LAVA_SURFACE_FOOTPRINT_HIT =
            new Long2ObjectOpenHashMap<>(512);
    private static final LongOpenHashSet LAVA_SURFACE_FOOTPRINT_MISS =
            new LongOpenHashSet(512);

    /**
     * XZ rectangle in world coordinates, always kept inside the owning block cell.
     */
    public record FootprintRect(double minX, double maxX, double minZ, double maxZ) {
    }

    /**
     * Inverse of the padded inside test; null inputs count as outside.
     */
    public static boolean isPointOutsideLavaShapeXZ(@Nullable Level level,
                                                    @Nullable BlockPos pos,
                                                    @Nullable BlockState state,
                                                    double wx,
                                                    double wz) {
        return !isPointInsideLavaShapeXZ(level, pos, state, wx, wz, LAVA_VOLUME_FOOTPRINT_PAD);
    }

    /**
     * Null level, position or state means not inside; everything else goes to the render-shape
     * test with the given pad.
     */
    public static boolean isPointInsideLavaShapeXZ(@Nullable Level level,
                                                   @Nullable BlockPos pos,
                                                   @Nullable BlockState state,
                                                   double wx,
                                                   double wz,
                                                   double pad) {
        if (level == null || pos == null || state == null) {
            return false;
        }

        return isPointInsideLavaRenderShapeXZ(level, pos, state, wx, wz, pad);
    }

    /**
     * Custom occluders first try their footprint rectangles. Otherwise the single render-bounds
     * box is clipped to the cell. A missing or degenerate box falls back to the whole cell.
     */
    private static boolean isPointInsideLavaRenderShapeXZ(@Nonnull Level level,
                                                          @Nonnull BlockPos pos,
                                                          @Nonnull BlockState state,
                                                          double wx,
                                                          double wz,
                                                          double pad) {
        if (!isLavaRenderOccluder(state)) {
            return false;
        }

        if (!Double.isFinite(wx) || !Double.isFinite(wz)) {
            return false;
        }

        // Only custom occluders honour the caller's pad, with negatives raised to 0; ordinary lava
        // always uses LAVA_SHAPE_EPS.
        boolean customLava = isCustomLavaRenderOccluder(state);

        if (customLava) {
            List<FootprintRect> rects = customLavaFootprintRects(level, pos);
            if (rects != null && !rects.isEmpty()) {
                return isPointInsideFootprintRects(rects, wx, wz, Math.max(0.0D, pad));
            }
        }

        AABB bb = null;
        try {
            bb = getRenderBounds(level, pos, state);
        } catch (Throwable ignored) {
        }

        // With no render bounds at all, the whole cell counts as the footprint.
        if (bb == null) {
            return isPointInsideFullBlockXZ(pos, wx, wz, customLava ? Math.max(pad, 0.0D) : LAVA_SHAPE_EPS);
        }

        // Bounds are block-local, so each edge is clamped to 0..1 and offset by the block
        // coordinate.
        double minX = blockShapeCoordToWorld(bb.f_82288_, pos.m_123341_());
        double maxX = blockShapeCoordToWorld(bb.f_82291_, pos.m_123341_());
        double minZ = blockShapeCoordToWorld(bb.f_82290_, pos.m_123343_());
        double maxZ = blockShapeCoordToWorld(bb.f_82293_, pos.m_123343_());

        // min and max are re-sorted and clipped to the cell, so a box that extends past the block
        // never widens the footprint.
        double loX = Math.max(pos.m_123341_(), Math.min(minX, maxX));
        double hiX = Math.min(pos.m_123341_() + 1.0D, Math.max(minX, maxX));
        double loZ = Math.max(pos.m_123343_(), Math.min(minZ, maxZ));
        double hiZ = Math.min(pos.m_123343_() + 1.0D, Math.max(minZ, maxZ));

        // A box no wider than LAVA_SHAPE_EPS on either axis is treated as the full cell, not as
        // empty.
        if (hiX <= loX + LAVA_SHAPE_EPS || hiZ <= loZ + LAVA_SHAPE_EPS) {
            return isPointInsideFullBlockXZ(pos, wx, wz, customLava ? Math.max(0.0D, pad) : LAVA_SHAPE_EPS);
        }

        // The bounds test is inclusive on both edges after padding.
        double p = customLava ? Math.max(pad, 0.0D) : LAVA_SHAPE_EPS;
        return wx >= loX - p
                && wx <= hiX + p
                && wz >= loZ - p
                && wz <= hiZ + p;
    }

    /**
     * Full-volume footprint for the block at lavaPos, read from the level; null when none applies.
     */
    @Nullable
    public static List<FootprintRect> customLavaFootprintRects(@Nullable Level level,
                                                               @Nullable BlockPos lavaPos) {
        return getCustomLavaFootprintRects(level, lavaPos, false);
    }

    /**
     * Surface footprint variant, which prefers the model's upward rectangles over the bounding
     * box.
     */
    @Nullable
    public static List<FootprintRect> customLavaSurfaceFootprintRects(@Nullable Level level,
                                                                      @Nullable BlockPos lavaPos) {
        return getCustomLavaFootprintRects(level, lavaPos, true);
    }

    /**
     * Shared cached lookup. A non-empty list is stored as a hit, and anything else is stored as a
     * miss and returned as null.
     */
    @Nullable
    private static List<FootprintRect> getCustomLavaFootprintRects(@Nullable Level level,
                                                                   @Nullable BlockPos lavaPos,
                                                                   boolean surfaceOnly) {
        if (level == null || lavaPos == null) {
            return null;
        }

        // Must run before any cache access so that entries from another tick or level are never
        // returned.
        prepareLavaFootprintCache(level);

        Long2ObjectOpenHashMap<List<FootprintRect>> hitCache = surfaceOnly
                ? LAVA_SURFACE_FOOTPRINT_HIT
                : LAVA_FOOTPRINT_HIT;
        LongOpenHashSet missCache = surfaceOnly
                ? LAVA_SURFACE_FOOTPRINT_MISS
                : LAVA_FOOTPRINT_MISS;

        // Positions are packed into a long with m_121878_ and used as the cache key.
        long key = lavaPos.m_121878_();
        List<FootprintRect> cached = hitCache.get(key);
        if (cached != null) {
            return cached;
        }

        if (missCache.contains(key)) {
            return null;
        }

        List<FootprintRect> rects = surfaceOnly
                ? computeCustomLavaSurfaceFootprintRects(level, lavaPos)
                : computeCustomLavaFootprintRects(level, lavaPos);
        // Only non-empty lists are cached as hits, so a hit is always usable by callers that check
        // for emptiness.
        if (rects != null && !rects.isEmpty()) {
            if (hitCache.size() > LAVA_FOOTPRINT_CACHE_LIMIT) {
                hitCache.clear();
            }
            hitCache.put(key, rects);
            return rects;
        }

        // Misses share the same clear-when-over-limit policy as hits but are counted separately.
        if (missCache.size() > LAVA_FOOTPRINT_CACHE_LIMIT) {
            missCache.clear();
        }
        missCache.add(key);
        return null;
    }

    /**
     * Surface variant of the outside test. It returns true when the level or position is null or
     * the state is not an occluder. Custom surface rectangles are tested with no pad; otherwise it
     * defers to the padded volume test.
     */
    public static boolean isPointOutsideLavaSurfaceShapeXZ(@Nullable Level level,
                                                           @Nullable BlockPos pos,
                                                           @Nullable BlockState state,
                                                           double wx,
                                                           double wz) {
        if (level == null || pos == null || !isLavaRenderOccluder(state)) {
            return true;
        }

        // Only when no surface rectangles exist does a custom occluder fall back to the volume
        // footprint.
        if (isCustomLavaRenderOccluder(state)) {
            List<FootprintRect> rects = customLavaSurfaceFootprintRects(level, pos);
            if (rects != null && !rects.isEmpty()) {
                return !isPointInsideFootprintRects(rects, wx, wz, 0.0D);
            }
        }

        return isPointOutsideLavaShapeXZ(level, pos, state, wx, wz);
    }

    /**
     * Prefers the render bounding box when it is already smaller than the cell. Only a full-cell
     * box makes it try the model's upward rectangles, and if those yield nothing it goes back to
     * the box.
     */
    @Nullable
    private static List<FootprintRect> computeCustomLavaFootprintRects(@Nonnull Level level,
                                                                       @Nonnull BlockPos lavaPos) {
        BlockState state = getCustomLavaFootprintState(level, lavaPos);
        if (state == null) {
            return null;
        }

        ArrayList<FootprintRect> out = new ArrayList<>(4);

        // This yields at most one rectangle, which is then judged by hasNonFullLavaFootprint.
        addBoundingBoxLavaFootprintRect(level, lavaPos, state, out);

        // A partial box is returned as is and the model is never consulted.
        if (hasNonFullLavaFootprint(out, lavaPos)) {
            return out;
        }

        // The full-cell box is discarded so that model rectangles are not mixed with it.
        out.clear();
        addModelLavaFootprintRects(lavaPos, state, out);

        if (out.isEmpty()) {
            addBoundingBoxLavaFootprintRect(level, lavaPos, state, out);
        }

        return out.isEmpty() ? null : out;
    }

    /**
     * Unlike the volume variant, this one looks at model rectangles first and uses the box only
     * when the model gives none.
     */
    @Nullable
    private static List<FootprintRect> computeCustomLavaSurfaceFootprintRects(@Nonnull Level level,
                                                                              @Nonnull BlockPos lavaPos) {
        BlockState state = getCustomLavaFootprintState(level, lavaPos);
        if (state == null) {
            return null;
        }

        ArrayList<FootprintRect> out = new ArrayList<>(4);

        // Model rectangles may describe only the top surface, which can be narrower than the full
        // volume.
        addModelLavaFootprintRects(lavaPos, state, out);

        if (out.isEmpty()) {
            addBoundingBoxLavaFootprintRect(level, lavaPos, state, out);
        }

        return out.isEmpty() ? null : out;
    }

    /**
     * Returns the state at lavaPos only when the position passes m_151570_ and m_46749_ and the
     * state is a custom occluder; anything else, including a throwing read, yields null.
     */
    @Nullable
    private static BlockState getCustomLavaFootprintState(@Nonnull Level level,
                                                          @Nonnull BlockPos lavaPos) {
        if (level.m_151570_(lavaPos)
                || !level.m_46749_(lavaPos)) {
            return null;
        }

        BlockState state;
        try {
            state = level.m_8055_(lavaPos);
        } catch (Throwable ignored) {
            return null;
        }

        if (!isCustomLavaRenderOccluder(state)) {
            return null;
        }

        return state;
    }

    /**
     * True when some rectangle stops short of the cell on any side. An empty list, or one with
     * only null entries, counts as full-cell.
     */
    private static boolean hasNonFullLavaFootprint(@Nonnull List<FootprintRect> rects,
                                                   @Nonnull BlockPos lavaPos) {
        if (rects.isEmpty()) {
            return false;
        }

        double fullMinX = lavaPos.m_123341_() + LAVA_SHAPE_EPS;
        double fullMaxX = lavaPos.m_123341_() + 1.0D - LAVA_SHAPE_EPS;
        double fullMinZ = lavaPos.m_123343_() + LAVA_SHAPE_EPS;
        double fullMaxZ = lavaPos.m_123343_() + 1.0D - LAVA_SHAPE_EPS;

        for (FootprintRect rect : rects) {
            if (rect == null) {
                continue;
            }

            // A rectangle from x + 0.0625 to x + 1 fails the minX test (0.0625 > 0.00001), so the
            // footprint is partial.
            if (rect.minX() > fullMinX
                    || rect.maxX() < fullMaxX
                    || rect.minZ() > fullMinZ
                    || rect.maxZ() < fullMaxZ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends up to LAVA_FOOTPRINT_RECT_LIMIT rectangles taken from the block model's upward
     * faces. Any failure leaves out unchanged from that point.
     */
    private static void addModelLavaFootprintRects(@Nonnull BlockPos lavaPos,
                                                   @Nonnull BlockState state,
                                                   @Nonnull List<FootprintRect> out) {
        if (out.size() >= LAVA_FOOTPRINT_RECT_LIMIT) {
            return;
        }

        try {
            // Footprint comes from the upward-facing rectangles of the block's model.
            if (!SurfaceLookup.usesModelRendering(state)) {
                return;
            }

            // The last argument is derived from the cell coordinates with Mth.m_14130_, so a given
            // position always passes the same value.
            List<BloodGeometry.FaceRect> rects = SurfaceLookup.getModelRectangles(
                    lavaPos,
                    state,
                    Direction.UP,
                    Mth.m_14130_(lavaPos.m_123341_(), lavaPos.m_123342_(), lavaPos.m_123343_())
            );

            if (rects == null || rects.isEmpty()) {
                return;
            }

            for (BloodGeometry.FaceRect r : rects) {
                if (r == null) {
                    continue;
                }

                // pMin and pMax are passed as the X range and qMin and qMax as the Z range;
                // addLavaFootprintRect clamps them to the cell.
                addLavaFootprintRect(
                        out,
                        lavaPos,
                        r.pMin(),
                        r.pMax(),
                        r.qMin(),
                        r.qMax()
                );

                if (out.size() >= LAVA_FOOTPRINT_RECT_LIMIT) {
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds at most one rectangle made from the render bounds converted to world XZ; without bounds
     * it adds nothing.
     */
    private static void addBoundingBoxLavaFootprintRect(@Nonnull Level level,
                                                        @Nonnull BlockPos lavaPos,
                                                        @Nonnull BlockState state,
                                                        @Nonnull List<FootprintRect> out) {
        if (out.size() >= LAVA_FOOTPRINT_RECT_LIMIT) {
            return;
        }

        try {
            AABB bb = getRenderBounds(level, lavaPos, state);
            if (bb == null) {
                return;
            }

            addLavaFootprintRect(
                    out,
                    lavaPos,
                    blockShapeCoordToWorld(bb.f_82288_, lavaPos.m_123341_()),
                    blockShapeCoordToWorld(bb.f_82291_, lavaPos.m_123341_()),
                    blockShapeCoordToWorld(bb.f_82290_, lavaPos.m_123343_()),
                    blockShapeCoordToWorld(bb.f_82293_, lavaPos.m_123343_())
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Normalises one candidate rectangle and appends it. It is skipped when the list is already at
     * the limit, when the rectangle is degenerate, or when it nearly duplicates an existing one.
     */
    private static void addLavaFootprintRect(@Nonnull List<FootprintRect> out,
                                             @Nonnull BlockPos lavaPos,
                                             double minXIn,
                                             double maxXIn,
                                             double minZIn,
                                             double maxZIn) {
        if (out.size() >= LAVA_FOOTPRINT_RECT_LIMIT) {
            return;
        }

        // Swapped inputs are tolerated. For example, min 0.9 and max 0.1 (plus x) become 0.1 to
        // 0.9, clipped to [x, x + 1].
        double minX = Math.max(lavaPos.m_123341_(), Math.min(minXIn, maxXIn));
        double maxX = Math.min(lavaPos.m_123341_() + 1.0D, Math.max(minXIn, maxXIn));
        double minZ = Math.max(lavaPos.m_123343_(), Math.min(minZIn, maxZIn));
        double maxZ = Math.min(lavaPos.m_123343_() + 1.0D, Math.max(minZIn, maxZIn));

        // Rectangles no wider than LAVA_SHAPE_EPS on either axis are dropped.
        if (maxX <= minX + LAVA_SHAPE_EPS || maxZ <= minZ + LAVA_SHAPE_EPS) {
            return;
        }

        // Each edge grows by LAVA_SHAPE_EPS to close hairline gaps between neighbouring
        // rectangles, but never past the cell.
        minX = Math.max(lavaPos.m_123341_(), minX - LAVA_SHAPE_EPS);
        maxX = Math.min(lavaPos.m_123341_() + 1.0D, maxX + LAVA_SHAPE_EPS);
        minZ = Math.max(lavaPos.m_123343_(), minZ - LAVA_SHAPE_EPS);
        maxZ = Math.min(lavaPos.m_123343_() + 1.0D, maxZ + LAVA_SHAPE_EPS);

        // Skip rectangles that duplicate one already collected.
        for (FootprintRect old : out) {
            if (old == null) {
                continue;
            }

            if (Math.abs(old.minX() - minX) <= LAVA_SHAPE_EPS
                    && Math.abs(old.maxX() - maxX) <= LAVA_SHAPE_EPS
                    && Math.abs(old.minZ() - minZ) <= LAVA_SHAPE_EPS
                    && Math.abs(old.maxZ() - maxZ) <= LAVA_SHAPE_EPS) {
                return;
            }
        }

        out.add(new FootprintRect(minX, maxX, minZ, maxZ));
    }

    /**
     * A point is inside when any non-null rectangle, widened by pad on every side, contains it
     * inclusively.
     */
    private static boolean isPointInsideFootprintRects(@Nonnull List<FootprintRect> rects,
                                                       double wx,
                                                       double wz,
                                                       double pad) {
        for (FootprintRect rect : rects) {
            if (rect == null) {
                continue;
            }

            if (wx >= rect.minX() - pad
                    && wx <= rect.maxX() + pad
                    && wz >= rect.minZ() - pad
                    && wz <= rect.maxZ() + pad) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inclusive test against the cell [x, x + 1] × [z, z + 1], widened by pad.
     */
    private static boolean isPointInsideFullBlockXZ(@Nonnull BlockPos pos,
                                                    double wx,
                                                    double wz,
                                                    double pad) {
        return wx >= pos.m_123341_() - pad
                && wx <= pos.m_123341_() + 1.0D + pad
                && wz >= pos.m_123343_() - pad
                && wz <= pos.m_123343_() + 1.0D + pad;
    }

    /**
     * Bounds of the state's block shape from m_60808_. If that shape fails m_83281_ or throws, the
     * bounds of the fluid shape from m_76183_ are used instead; null when neither is usable.
     */
    @Nullable
    private static AABB getRenderBounds(@Nonnull Level level,
                                        @Nonnull BlockPos pos,
                                        @Nonnull BlockState state) {
        try {
            VoxelShape shape = state.m_60808_(level, pos);
            if (!shape.m_83281_()) {
                return shape.m_83215_();
            }
        } catch (Throwable ignored) {
        }

        // A fluid state that passes m_76178_ has no fluid shape to fall back on.
        try {
            FluidState fluidState = state.m_60819_();
            if (fluidState.m_76178_()) {
                return null;
            }

            VoxelShape shape = fluidState.m_76183_(level, pos);
            if (shape.m_83281_()) {
                return null;
            }

            return shape.m_83215_();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Turns a block-local coordinate into world space after clamping it to 0..1; for example 0.5
     * in block 12 gives 12.5, and 1.3 gives 13.0.
     */
    private static double blockShapeCoordToWorld(double coord, int blockCoord) {
        return blockCoord + MathUtil.clamp01(coord);
    }

    /**
     * Empties all four footprint caches whenever the level instance or its tick differs from the
     * last call, so cached footprints last for one tick at most.
     */
    private static void prepareLavaFootprintCache(@Nonnull Level level) {
        long tick = BloodParticleHandler.BloodLevelUtil.safeLevelTick(level);

        if (lavaFootprintCacheLevel != level
                || lavaFootprintCacheTick != tick) {
            LAVA_FOOTPRINT_HIT.clear();
            LAVA_FOOTPRINT_MISS.clear();
            LAVA_SURFACE_FOOTPRINT_HIT.clear();
            LAVA_SURFACE_FOOTPRINT_MISS.clear();
            lavaFootprintCacheLevel = level;
            lavaFootprintCacheTick = tick;
        }
    }

    /**
     * Level and tick that the corner-height maps belong to; prepareLavaCornerHeightCache resets
     * them together.
     */
    private static Level lavaCornerHeightCacheLevel = null;
    private static long lavaCornerHeightCacheTick = Long.MIN_VALUE;
    /**
     * One map per corner, indexed by cornerIndex in getLavaCornerHeightForCell: 0 for north-west,
     * 1 for north-east, 2 for south-west and 3 for south-east.
     */
    private static final Long2FloatOpenHashMap[] LAVA_CELL_CORNER_HEIGHT_CACHE = {
            new Long2FloatOpenHashMap(256),
            new Long2FloatOpenHashMap(256),
            new Long2FloatOpenHashMap(256),
            new Long2FloatOpenHashMap(256)
    };

    static {
        // NaN as the default return lets a lookup tell a missing key apart from a stored height,
        // which is always finite.
        for (Long2FloatOpenHashMap cache : LAVA_CELL_CORNER_HEIGHT_CACHE) {
            cache.defaultReturnValue(Float.NaN);
        }
    }

    /**
     * Surface height from 0 to 1 at one corner of a cell, computed once per tick and corner and
     * then reused.
     */
    public static float getLavaCornerHeightForCell(@Nonnull Level level,
                                                   int cellX,
                                                   int cellY,
                                                   int cellZ,
                                                   boolean east,
                                                   boolean south) {
        prepareLavaCornerHeightCache(level);

        // east sets bit 0 and south sets bit 1, so east with south gives index 3.
        int cornerIndex = (east ? 1 : 0) | (south ? 2 : 0);
        Long2FloatOpenHashMap cornerCache = LAVA_CELL_CORNER_HEIGHT_CACHE[cornerIndex];
        long key = blockPosLong(cellX, cellY, cellZ);
        float cached = cornerCache.get(key);
        if (!Float.isNaN(cached)) {
            return cached;
        }

        float height = computeLavaCornerHeightForCell(level, cellX, cellY, cellZ, east, south);
        // The map is cleared once it holds more than STATE_CLASSIFY_CACHE_LIMIT entries, before
        // the new height is stored.
        if (cornerCache.size() > STATE_CLASSIFY_CACHE_LIMIT) {
            cornerCache.clear();
        }
        cornerCache.put(key, height);
        return height;
    }

    /**
     * Returns 0 unless the cell is loaded lava. Otherwise it samples the cell, its two cardinal
     * neighbours toward the corner and, when allowed, the diagonal one, then averages them with
     * calculateLavaCornerHeightForRender.
     */
    private static float computeLavaCornerHeightForCell(@Nonnull Level level,
                                                        int cellX,
                                                        int cellY,
                                                        int cellZ,
                                                        boolean east,
                                                        boolean south) {
        // The two mutable positions are reused by every sample in this call, so each sample
        // overwrites the previous coordinates.
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos samplePosUp = new BlockPos.MutableBlockPos();

        samplePos.m_122178_(cellX, cellY, cellZ);
        if (level.m_151570_(samplePos) || !level.m_46749_(samplePos)) {
            return 0.0F;
        }

        BlockState ownerState;
        try {
            ownerState = level.m_8055_(samplePos);
        } catch (Throwable ignored) {
            return 0.0F;
        }
        if (!isLava(ownerState)) {
            return 0.0F;
        }

        // Neighbours are compared against the owner's own fluid; a null owner fluid makes the
        // comparison fall back to isLava.
        Fluid ownerFluid = getCornerOwnerFluid(ownerState);
        int xDirection = east ? 1 : -1;
        int zDirection = south ? 1 : -1;
        float centerHeight = sampleLavaCornerHeight(level, samplePos, samplePosUp, ownerFluid,
                cellX, cellY, cellZ);
        float xHeight = sampleLavaCornerHeight(level, samplePos, samplePosUp, ownerFluid,
                cellX + xDirection, cellY, cellZ);
        float zHeight = sampleLavaCornerHeight(level, samplePos, samplePosUp, ownerFluid,
                cellX, cellY, cellZ + zDirection);
        // The diagonal neighbour only counts when a cardinal neighbour carries lava.
        float diagonalHeight = xHeight > 0.0F || zHeight > 0.0F
                ? sampleLavaCornerHeight(level, samplePos, samplePosUp, ownerFluid,
                cellX + xDirection, cellY, cellZ + zDirection)
                : -1.0F;

        return calculateLavaCornerHeightForRender(centerHeight, xHeight, zHeight, diagonalHeight);
    }

    /**
     * The fluid of the owner's fluid state, or null when m_76178_ is true or reading it throws.
     */
    @Nullable
    private static Fluid getCornerOwnerFluid(@Nonnull BlockState ownerState) {
        try {
            FluidState fluidState = ownerState.m_60819_();
            return fluidState.m_76178_() ? null : fluidState.m_76152_();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns -1 for samples to ignore: positions that fail m_151570_ or m_46749_, failed reads,
     * or non-matching states whose m_280296_ is true. It returns 0 for a non-matching state whose
     * m_280296_ is false, 1 when matching lava continues in the block above, and otherwise that
     * lava's render height.
     */
    private static float sampleLavaCornerHeight(@Nonnull Level level,
                                                @Nonnull BlockPos.MutableBlockPos samplePos,
                                                @Nonnull BlockPos.MutableBlockPos samplePosUp,
                                                @Nullable Fluid ownerFluid,
                                                int x,
                                                int y,
                                                int z) {
        samplePos.m_122178_(x, y, z);
        if (level.m_151570_(samplePos) || !level.m_46749_(samplePos)) {
            return -1.0F;
        }

        BlockState state;
        try {
            state = level.m_8055_(samplePos);
        } catch (Throwable ignored) {
            return -1.0F;
        }

        // A 0 from here counts with weight 1 and pulls the corner average down, while -1 drops out
        // of the average entirely.
        if (!isSameCornerLava(state, ownerFluid)) {
            try {
                return !state.m_280296_() ? 0.0F : -1.0F;
            } catch (Throwable ignored) {
                return -1.0F;
            }
        }

        // Matching lava stacked above means this sample is full height, so the corner is forced to
        // 1.
        samplePosUp.m_122178_(x, y + 1, z);
        if (!level.m_151570_(samplePosUp) && level.m_46749_(samplePosUp)) {
            try {
                if (isSameCornerLava(level.m_8055_(samplePosUp), ownerFluid)) {
                    return 1.0F;
                }
            } catch (Throwable ignored) {
            }
        }

        // This can recurse into the Forge and bounds paths of getLavaHeightForRender for the
        // neighbour.
        return getLavaHeightForRender(level, samplePos, state);
    }

    /**
     * With a known owner fluid, a match requires a fluid in the fluid state for which m_6212_
     * holds against the owner; otherwise any lava state matches.
     */
    private static boolean isSameCornerLava(@Nonnull BlockState state, @Nullable Fluid ownerFluid) {
        if (ownerFluid == null) {
            return isLava(state);
        }

        try {
            FluidState fluidState = state.m_60819_();
            return !fluidState.m_76178_() && ownerFluid.m_6212_(fluidState.m_76152_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Pure averaging step with package visibility. Inputs are heights from 0 to 1, or -1 for
     * samples to ignore.
     */
    static float calculateLavaCornerHeightForRender(float centerHeight,
                                                    float cardinalAHeight,
                                                    float cardinalBHeight,
                                                    float diagonalHeight) {
        // Any full-height centre or cardinal sample pins the corner to 1.
        if (centerHeight >= 1.0F || cardinalAHeight >= 1.0F || cardinalBHeight >= 1.0F) {
            return 1.0F;
        }

        // The diagonal counts only when a cardinal neighbour has positive height, matching the
        // condition under which it was sampled.
        boolean includeDiagonal = cardinalAHeight > 0.0F || cardinalBHeight > 0.0F;
        if (includeDiagonal && diagonalHeight >= 1.0F) {
            return 1.0F;
        }

        // Weighted mean. For example, centre 0.5, x 0.9, z 0 and an ignored diagonal give (0.5 +
        // 9.0 + 0) / (1 + 10 + 1) = 9.5 / 12 ≈ 0.792.
        float heightSum = weightedLavaCornerHeight(centerHeight)
                + weightedLavaCornerHeight(cardinalAHeight)
                + weightedLavaCornerHeight(cardinalBHeight);
        int sampleWeight = lavaCornerHeightWeight(centerHeight)
                + lavaCornerHeightWeight(cardinalAHeight)
                + lavaCornerHeightWeight(cardinalBHeight);

        if (includeDiagonal) {
            heightSum += weightedLavaCornerHeight(diagonalHeight);
            sampleWeight += lavaCornerHeightWeight(diagonalHeight);
        }

        // When every sample is ignored the total weight is 0, and the corner height is 0.
        return sampleWeight > 0
                ? MathUtil.clamp01(heightSum / sampleWeight)
                : 0.0F;
    }

    /**
     * Sample times its weight; ignored samples contribute nothing to the sum.
     */
    private static float weightedLavaCornerHeight(float height) {
        int weight = lavaCornerHeightWeight(height);
        return weight > 0 ? height * weight : 0.0F;
    }

    // Negative or non-finite samples are ignored; near-full samples dominate the average.
    private static int lavaCornerHeightWeight(float height) {
        if (!Float.isFinite(height) || height < 0.0F) {
            return 0;
        }
        return height >= 0.8F ? 10 : 1;
    }

    /**
     * Clears all four corner maps whenever the level instance or its tick changes, so corner
     * heights are reused within a single tick only.
     */
    private static void prepareLavaCornerHeightCache(@Nonnull Level level) {
        long tick = BloodParticleHandler.BloodLevelUtil.safeLevelTick(level);
        if (lavaCornerHeightCacheLevel != level
                || lavaCornerHeightCacheTick != tick) {
            for (Long2FloatOpenHashMap cache : LAVA_CELL_CORNER_HEIGHT_CACHE) {
                cache.clear();
            }
            lavaCornerHeightCacheLevel = level;
            lavaCornerHeightCacheTick = tick;
        }
    }

    /**
     * Packs coordinates with BlockPos.m_121882_, the same scheme used for keys in the corner
     * caches.
     */
    private static long blockPosLong(int x, int y, int z) {
        return BlockPos.m_121882_(x, y, z);
    }
}
