package com.galvevo.extragore.particle.common;

/** Shared local-blood density and update-interval policy. */
public enum BloodSurfaceQuality {
	DETAILED(1),
	BALANCED(2),
	AUTO(2);

	/**
	 * Must stay a power of two, because refreshAt masks with intervalTicks - 1.
	 */
	private final int intervalTicks;

	BloodSurfaceQuality(int intervalTicks) {this.intervalTicks = intervalTicks;}

	public BloodSurfaceQuality resolve(boolean fancyGraphics) {
		return this == AUTO ? (fancyGraphics ? DETAILED : BALANCED) : this;
	}

	public int interval(int ticks) {
		// Values above 2 override; smaller ones use this quality's default.
		return ticks > 2 ? ticks : intervalTicks;
	}

	/** Deterministic refresh cohort selected by the stable seed. */
	public boolean refreshAt(long tick, long stableSeed) {return ((tick + stableSeed) & (long) (intervalTicks - 1)) == 0L;}
}
