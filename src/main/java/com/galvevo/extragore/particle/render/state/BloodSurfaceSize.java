/*
 * Caches a render half size per particle slot and recomputes it only when the slot's particle id,
 * its contact flags, its geometry revision or a refresh since its prepared tick changes. A
 * different simulation or a new surface refresh revision marks every slot unprepared, so each slot
 * recomputes on its next sample.
 */
package com.galvevo.extragore.particle.render.state;

import com.galvevo.extragore.particle.ParticleBlood;

import java.util.Arrays;

/** Prepared render-half cache invalidated by refresh and owner identity. */
public final class BloodSurfaceSize {
	private final long[] identity, geometryRevision, preparedTick;
	private final double[] half;
	/**
	 * Contact flags per slot: 1 settled, 2 wall, 4 ceiling, 8 fluid surface; a settled wall
	 * particle stores 3.
	 */
	private final int[] state;
	private ParticleBlood owner;
	private long surfaceRevision=Long.MIN_VALUE;

	public BloodSurfaceSize(int capacity) {
		if(capacity < 1 || capacity > 66561)
			throw new IllegalArgumentException("Invalid capacity for the surface size cache");
		identity = new long[capacity];
		geometryRevision = new long[capacity];
		preparedTick = new long[capacity];
		half = new double[capacity];
		state = new int[capacity];
	}

	/** @return the cached render half size, recomputed when state, geometry or refresh schedule changes */
	public double sample(ParticleBlood simulation, int index) {
		if(simulation.size() > half.length)
			throw new IllegalArgumentException("Surface size cache is smaller than the particle pool");
		// Switching owner or surface revision wipes all identities at once rather than per slot,
		// so stale sizes from another pool are not reused.
		if(owner != simulation || surfaceRevision != simulation.surfaceRefreshRevision()) {
			owner = simulation;
			surfaceRevision = simulation.surfaceRefreshRevision();
			Arrays.fill(identity, Long.MIN_VALUE);
		}
		int currentState = (simulation.settled(index) ? 1 : 0) | (simulation.wall(index) ? 2 : 0)
				| (simulation.ceiling(index) ? 4 : 0) | (simulation.fluidSurface(index) ? 8 : 0);
		// A fluid surface takes the liquid geometry revision even when settled; a slot that is
		// neither uses 0.
		long currentGeometryRevision = simulation.fluidSurface(index)
				? simulation.liquidGeometry().revision(index)
				: simulation.settled(index)
						? simulation.surfaceGeometry().revision(index) : 0L;
		if(identity[index] != simulation.particleId(index) || state[index] != currentState
				|| geometryRevision[index] != currentGeometryRevision
				|| simulation.refreshedSince(index, preparedTick[index])) {
			identity[index] = simulation.particleId(index);
			state[index] = currentState;
			geometryRevision[index] = currentGeometryRevision;
			// refreshedSince is checked against this tick on later samples.
			preparedTick[index] = simulation.tickIndex();
			// Wall slots use the wall half width whatever their other flags are.
			half[index] = simulation.wall(index) ? simulation.wallHalfWidth(index)
					: simulation.surfaceHalfSize(index);
		}
		return half[index];
	}

	/** Drops the owner/revision identity without changing array capacity. */
	public void clear() { owner = null; surfaceRevision = Long.MIN_VALUE; }
}
