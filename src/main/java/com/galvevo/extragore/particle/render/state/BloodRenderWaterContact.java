package com.galvevo.extragore.particle.render.state;

import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.render.culling.BloodRenderBounds;
import com.galvevo.extragore.particle.render.parts.BloodLavaRendering;
import com.galvevo.extragore.particle.state.liquid.BloodLiquidUtil;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Visual water-membership policy for blood particles. */
@Mod.EventBusSubscriber(modid="extragore", value=Dist.CLIENT)
public final class BloodRenderWaterContact {

	/// Upper bound for one inclusive render AABB before block traversal.
	///
	/// Larger boxes count as touching water without probing cells.
	private static final long MAX_SOURCE_CELLS = 4096L;

	/// Bounded sparse sampler memory and per-refresh cell probes.
	private static final int MAX_FRAME_QUERIES = 65_536;
	/**
	 * Shared across instances and bumped by client chunk load and unload events. Each refresh
	 * compares it with its own cachedChanges, so one event invalidates every instance's cached
	 * heights.
	 */
	private static long worldChanges;

	private final boolean[] membership;
	private final BloodRenderBounds bounds;
	private final double[] box = new double[6];
	private final Long2DoubleOpenHashMap heights = new Long2DoubleOpenHashMap(512);
	private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
	/**
	 * Bound once so the convenience path passes the same reader object every frame. This lets the
	 * cachedCells identity check keep the height cache across frames.
	 */
	private final WaterCells nativeCells = this::height;
	private Level level;
	private Object cachedWorld;
	private WaterCells cachedCells;
	private long cachedTick, cachedChanges;
	private int count, cellQueries;

	/** @param capacity maximum particles (1 through 66,561) */
	public BloodRenderWaterContact(int capacity) {
		this(capacity, new BloodRenderBounds(capacity));
	}

	/** @param capacity maximum particles (1 through 66,561)
	 *  @param bounds shared prepared geometry matching that capacity */
	public BloodRenderWaterContact(int capacity, BloodRenderBounds bounds) {
		if(capacity < 1 || capacity > 66561
				|| bounds == null) throw new IllegalArgumentException("Invalid capacity or bounds for water contact");
		membership = new boolean[capacity];
		this.bounds = bounds;
		// NEGATIVE_INFINITY marks a cache miss. Stored values are only NaN or in [0,1], so they
		// never collide with the marker.
		heights.defaultReturnValue(Double.NEGATIVE_INFINITY);
	}

	/** Non-allocating water cell reader used by the production render path. */
	@FunctionalInterface
	public interface WaterCells {
		/** @param x x @param y y @param z z @return clamped [0,1] fill, 0 for dry or non-water,
		 *  or NaN for unloaded or invalid cells */
		double height(int x, int y, int z);
	}

	/**
	 * @param simulation current pool and liquid classification
	 * @param partial frame partial tick for exact render positions and bounds
	 * @param heat lava-conversion marks passed to the render bounds
	 * @param lodAlpha optional frame alpha mask rejecting invisible particles
	 * @param viewVisible optional distance mask rejecting off-view particles
	 * @param cells loaded-only cell reader; the convenience overload uses the
	 *  resident client level
	 * @return reusable membership valid until the next call; count is the number
	 *         of true slots. Equivalent to {@link #count()}
	 * @throws IllegalArgumentException for a null simulation, simulation larger
	 *  than the configured capacity, null reader, too-short alpha, or too-short
	 *  visibility.
	 */
	public boolean[] refresh(ParticleBlood simulation, float partial, BloodLavaRendering heat, float[] lodAlpha,
			boolean[] viewVisible) {
		// The level is held only for this call so height() can read it. The finally block drops it
		// so no world reference outlives the refresh.
		level = Minecraft.m_91087_().f_91073_;
		try {
			return refresh(simulation, partial, heat, lodAlpha, viewVisible, nativeCells,
					level, level == null ? 0L : level.m_46467_());
		} finally { level = null; }
	}

	/** Uncached reader path. */
	public boolean[] refresh(ParticleBlood simulation, float partial, BloodLavaRendering heat, float[] lodAlpha,
			boolean[] viewVisible, WaterCells cells) {
		cachedWorld = null;
		cachedCells = null;
		heights.clear();
		return refreshCells(simulation, partial, heat, lodAlpha, viewVisible, cells);
	}

	/** Reuses cell probes only by explicitly supplied world/tick/chunk identity. */
	public boolean[] refresh(ParticleBlood simulation, float partial, BloodLavaRendering heat, float[] lodAlpha,
			boolean[] viewVisible, WaterCells cells, Object world, long tick) {
		// Cached heights survive only for the same non-null world, reader, tick and chunk-change
		// count. The map is also cleared once it reaches 65,536 entries, because further puts are
		// skipped.
		if(world == null || cachedWorld != world || cachedCells != cells || cachedTick != tick
				|| cachedChanges != worldChanges
				|| heights.size() == MAX_FRAME_QUERIES) heights.clear();
		cachedWorld = world;
		cachedCells = cells;
		cachedTick = tick;
		cachedChanges = worldChanges;
		return refreshCells(simulation, partial, heat, lodAlpha, viewVisible, cells);
	}

	private boolean[] refreshCells(ParticleBlood simulation, float partial, BloodLavaRendering heat, float[] lodAlpha,
			boolean[] viewVisible, WaterCells cells) {
		if(simulation == null || simulation.size() > membership.length || cells == null)
			throw new IllegalArgumentException("Invalid simulation or cell reader for water contact");
		if((lodAlpha != null && lodAlpha.length < simulation.size())
				|| (viewVisible != null && viewVisible.length < simulation.size()))
			throw new IllegalArgumentException("Water contact visibility does not cover the simulation");
		Arrays.fill(membership, false);
		cellQueries = 0;
		count = 0;
		// An empty pool drops cached heights and the world identity so nothing keeps the world
		// alive.
		if(simulation.size() == 0) {
			heights.clear();
			cachedWorld = null;
			cachedCells = null;
			return membership;
		}
		for(int i = 0; i < simulation.size(); i++) {
			// The negated comparison also rejects NaN alpha.
			if((lodAlpha != null && !(lodAlpha[i] > 0.001F)) || (viewVisible != null && !viewVisible[i])) continue;
			// A fluid class of 1 is membership without any bounds or cell probe.
			boolean touches = simulation.fluid(i)==1;
			if(!touches) {
				// A false result from worldBounds counts as touching instead of probing cells.
				touches = !bounds.worldBounds(simulation, i, partial, heat, box) || intersects(cells);
			}
			if(touches) {
				membership[i]=true;
				count++;
			}
		}
		return membership;
	}

	/** @return true for water-visible pool slots; entries past the pool size are false. */
	public boolean[] membership() { return membership; }
	/** @return count of true active membership slots */
	public int count() { return count; }
	/** @return distinct cells queried by the last refresh, bounded by 65,536 */
	public int cellQueries() { return cellQueries; }

	/** Clears membership and every world reference. */
	public void clear() {
		Arrays.fill(membership, false);
		heights.clear();
		level = null;
		cachedWorld = null;
		cachedCells = null;
		cellQueries = 0;
		count = 0;
	}

	/** Invalidates cached cell heights when client chunks change. */
	public static void changed() { worldChanges += 1L; }
	/**
	 * Chunk events from non-client levels leave the counter unchanged.
	 */
	@SubscribeEvent public static void chunkLoaded(ChunkEvent.Load e) {
		if(e.getLevel() instanceof ClientLevel) changed(); }
	@SubscribeEvent public static void chunkUnloaded(ChunkEvent.Unload e) {
		if(e.getLevel() instanceof ClientLevel) changed(); }

	private boolean intersects(WaterCells cells) {
		// Boxes beyond ±3e7 horizontally, or outside [-2048, 2048) vertically, count as touching.
		// This also keeps the floor casts below within int range.
		if(box[0]<-3e7 || box[3]>3e7 || box[2]<-3e7 || box[5]>3e7
				|| box[1]<-2048 || box[4]>=2048) return true;
		int x0=(int)Math.floor(box[0]), y0=(int)Math.floor(box[1]), z0=(int)Math.floor(box[2]),
				x1=(int)Math.floor(box[3]), y1=(int)Math.floor(box[4]), z1=(int)Math.floor(box[5]);
		// Extents are inclusive cell counts in long. For example, x from 0.2 to 1.7 floors to 0
		// and 1, giving width 2.
		long width = (long)x1-x0+1L;
		long height = (long)y1-y0+1L;
		long depth = (long)z1-z0+1L;
		// Each side is capped first, so the product fits in a long. 16x16x16 = 4096 is probed;
		// 17x16x16 = 4352 is not.
		if(width > MAX_SOURCE_CELLS || height > MAX_SOURCE_CELLS || depth > MAX_SOURCE_CELLS
				|| width * height * depth > MAX_SOURCE_CELLS) return true;
		for(int y=y0; y<=y1; y++) for(int z=z0; z<=z1; z++) for(int x=x0; x<=x1; x++){
			long key=BlockPos.m_121882_(x,y,z);
			double v=heights.get(key);
			if(v==Double.NEGATIVE_INFINITY) {
				// After 65,536 distinct probes in this refresh, any further uncached cell counts
				// as touching.
				if(cellQueries==MAX_FRAME_QUERIES) return true;
				cellQueries++;
				v=cells.height(x,y,z);
				// Non-finite or out-of-range reader output becomes NaN. NaN means unknown, which
				// counts as touching, and is cached like any other value.
				if(!Double.isFinite(v)||v<0||v>1) v=Double.NaN;
				if(heights.size()<MAX_FRAME_QUERIES) heights.put(key,v);
			}
			if(Double.isNaN(v)) return true;
			// The water top is y+v. A cell at y=10 with fill 0.5 is touched by a box whose bottom
			// is at most 10.5 and whose top is at least 10.
			if(v>0 && box[1]<=y+v && box[4]>=y) return true;
		}
		return false;
	}

	/**
	 * A true m_151570_ result reads as dry (0), and a false m_46749_ result as unknown (NaN).
	 * Material other than 1 is dry. The fluid height is clamped to [0,1].
	 */
	private double height(int x, int y, int z){
		if(level == null) return Double.NaN;
		position.m_122178_(x,y,z);
		if(level.m_151570_(position)) return 0;
		if(!level.m_46749_(position)) return Double.NaN;
		BlockState state = level.m_8055_(position);
		if(BloodLiquidUtil.material(state, level, position) != 1) return 0;
		float h = state.m_60819_().m_76155_(level, position);
		return Float.isFinite(h) ? Math.max(0, Math.min(1, h)) : Double.NaN;
	}
}
