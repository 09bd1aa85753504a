/*
 * Turns squared camera distances into visibility, thinning masks and fade factors from four
 * ascending thresholds set by configure. reject is a cheap cutoff at the hide distance. visible
 * adds a no-thinning radius and a per-identity test that takes rank bits from rank and a mask from
 * sampleMask. alpha and detail give smoothstep fades ending at hide and first.
 */
package com.galvevo.extragore.particle.common;

/**
 * Deterministic distance-based level of detail for blood particles.
 * Underwater particles thin out sooner than dry ones; both fade smoothly far away.
 */
public final class BloodLod {
	private static final double JITTER = 1.35D;
	private double full = 20.0D;
	private double first = 25.0D;
	private double second = 30.0D;
	private double hide = 40.0D;
	/**
	 * Defaults match the thresholds above: 19.325² = 373.455625 and 24.325² = 591.705625, as
	 * configure would compute them.
	 */
	private double fullSquared = 400.0D;
	private double firstSquared = 625.0D;
	private double hideSquared = 1600.0D;
	private double dryDensitySquared = 591.7056249999999D;
	private double waterDensitySquared = 373.455625D;

	/** @return true when any visibility or fade threshold changed */
	public boolean configure(double full, double first, double second, double hide) {
		// Clamping starts at hide and keeps each lower threshold at least 0.25 below the next.
		// Non-finite inputs take the default. Example: (50, 10, 5, 40) becomes full 4.5, first
		// 4.75, second 5, hide 40.
		hide = finite(hide, 40.0D, 1.0D, 512.0D);
		second = finite(second, 30.0D, 0.5D, hide - 0.25D);
		first = finite(first, 25.0D, 0.25D, second - 0.25D);
		full = finite(full, 20.0D, 0.0D, first - 0.25D);
		// The comparison uses the clamped values, so repeating the same out-of-range input returns
		// false.
		if (this.full == full && this.first == first && this.second == second && this.hide == hide) return false;
		this.full = full;
		this.first = first;
		this.second = second;
		this.hide = hide;
		fullSquared = full * full;
		firstSquared = first * first;
		hideSquared = hide * hide;
		// 0.675 is half of JITTER. Inside these radii the jittered distance cannot exceed the
		// first threshold that gives a nonzero mask (first when dry, full underwater), so visible
		// can skip the hash.
		double dryNear = Math.max(0.0D, first - 0.675D);
		double waterNear = Math.max(0.0D, full - 0.675D);
		dryDensitySquared = dryNear * dryNear;
		waterDensitySquared = waterNear * waterNear;
		return true;
	}

	public double full() {return full;}

	public double first() {return first;}

	public double second() {return second;}

	public double hide() {return hide;}

	/** Conservative candidate rejection; magic particles are never rejected. */
	public boolean reject(double distanceSquared, boolean magic) {
		return !magic && Double.isFinite(distanceSquared) && distanceSquared >= hideSquared;
	}

	/** Exact per-instance visibility predicate. */
	public boolean visible(double distanceSquared, long identity, boolean underwater,
								  boolean magic, boolean fallingDrip) {
		// Non-finite or negative distances are treated as visible, matching reject, which never
		// drops them.
		if (magic || !Double.isFinite(distanceSquared) || distanceSquared < 0.0D) return true;
		if (distanceSquared >= hideSquared) return false;
		// Falling drips stay visible up to the first LOD distance; beyond it the mask thins them.
		if (fallingDrip && distanceSquared <= firstSquared) return true;
		double density = underwater ? waterDensitySquared : dryDensitySquared;
		// A particle is kept when its rank has no bit set under the mask, so mask m keeps about 1
		// in m+1. For example, mask 7 keeps an eighth.
		return distanceSquared <= density || (rank(identity) & sampleMask(distanceSquared, identity, underwater)) == 0;
	}

	/** Bit mask over the rank that selects which particles are dropped at the jittered distance. */
	public int sampleMask(double distanceSquared, long identity, boolean underwater) {
		if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) return 0;
		// The low 16 bits of the rank move the distance by between -0.675 and +0.675, so the band
		// edges differ per particle but stay the same for a given identity.
		double distance = distanceSquared <= 0.0D ? 0.0D : Math.max(
			0.0D, Math.sqrt(distanceSquared) + (((rank(identity) & 0xFFFF) / 65535.0D - 0.5D) * JITTER));
		// Masks grow with distance: dry keeps all, 1/2, 1/8, then 1/32 past hide; underwater keeps
		// all, 1/2, 1/4, 1/16, then 1/32.
		if (distance <= full) return 0x00000000;
		if (distance <= first) return underwater ? 0x00000001 : 0x00000000;
		if (distance <= second) return underwater ? 0x00000003 : 0x00000001;
		if (distance <= hide) return underwater ? 0x0000000F : 0x00000007;
		return 0x0000001F;
	}

	public float alpha(double distanceSquared, boolean magic) {
		return magic ? 1.0F : fade(distanceSquared, hide, hideSquared);
	}

	public float detail(double distanceSquared, boolean magic) {
		return magic ? 1.0F : fade(distanceSquared, first, firstSquared);
	}

	private float fade(double distanceSquared, double end, double endSquared) {
		if (!Double.isFinite(distanceSquared) || distanceSquared <= fullSquared) return 1.0F;
		if (distanceSquared >= endSquared) return 0.0F;
		// configure keeps end at least 0.25 above full, so the divisor is never zero. Example:
		// full 20, end 40, distance 30 gives fraction 0.5 and result 0.5.
		float fraction = (float) ((Math.sqrt(distanceSquared) - full) / (end - full));
		fraction = Math.max(0.0F, Math.min(1.0F, fraction));
		return 1.0F - fraction * fraction * (3.0F - 2.0F * fraction);
	}

	/**
	 * Long.hashCode folds both halves of identity, then xor-shift and multiply rounds spread the
	 * bits. The same identity always gives the same rank.
	 */
	public static int rank(long identity) {
		int key = Long.hashCode(identity);
		key ^= key >>> 16;
		key *= 0x7FEB352D;
		key ^= key >>> 15;
		key *= 0x846CA68B;
		return key ^ (key >>> 16);
	}

	private static double finite(double value, double fallback, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, Double.isFinite(value) ? value : fallback));
	}
}
