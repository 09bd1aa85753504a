package com.galvevo.extragore.particle.state.surface;

/* Stateless helpers for wall blood patches: fades, attachment and drip timing. */
public final class BloodSurfaceWall {
	/** Fade duration, in ticks, for patches washed off by water. */
	public static final int WATER_WASH_FADE_TICKS = 10;
	public static final double WATER_WASH_FADE_LEAD = 0.1d;
	/** Bounds used by {@link #cornerFadeTicks}. */
	public static final int CORNER_FADE_MIN_TICKS = 8, CORNER_FADE_MAX_TICKS = 12;
	public static final double CORNER_EPS = 0.0025d; /** Minimum alpha before a drip may detach. */
	public static final float DRIP_DETACH_MIN_ALPHA = 0.5f;

	private BloodSurfaceWall() { }

	/** Opacity fading smoothly from 1 to 0 over the given number of ticks. */
	public static float opacity(int ageTicks, int durationTicks) {
		// A duration of 0 or less counts as 1; at half the duration opacity is 0.5.
		float t = Math.max(0f, Math.min(1f, (float)ageTicks / Math.max(1, durationTicks)));
		return 1f - t * t * (3f - 2f * t);
	}

	/** Steps needed to cover the distance, clamped to the corner fade bounds. */
	public static int cornerFadeTicks(double shortestAxialDistance, double stepOverVisibleSize) {
		// Example: distance 0.3 with step 0.025 gives 12; the result always stays within 8 to 12.
		int cells = (int)Math.ceil(Math.max(0d, shortestAxialDistance)
				/ Math.max(1.0E-6d, stepOverVisibleSize));
		return Math.max(CORNER_FADE_MIN_TICKS, Math.min(CORNER_FADE_MAX_TICKS, cells));
	}

	/** Non-slimy blood always attaches; slimy blood attaches with a chance rising with viscosity. */
	public static boolean canAttach(boolean slimy, float viscosity, double unitSample) {
		// For slimy blood the attach chance runs from 0.34 up to 0.78.
		return !slimy || unitSample < 0.34d + 0.44d * smoothstep(viscosity);
	}

	/** Configured slide speed scaled by a jitter clamped to [0, 3]. */
	public static double slideStep(float authoringSpeed, float everyTickJitter) {
		return authoringSpeed * Math.max(0.0d, Math.min(3.0d, everyTickJitter));
	}

	/** Drip delay from a unit sample; slimy blood waits longer, more so with higher viscosity. */
	public static int dripDelay(float unitRate, boolean slimy, float viscosity) {
		// A rate at or below 0.75 gives 60 ticks, at or above 1.25 gives 200, and 1.0 gives 130.
		int delay = 60 + Math.round(140f * Math.max(0f, Math.min(1f, (unitRate - .75f) * 2f)));
		if (!slimy) return delay;
		// Example: delay 60 at viscosity 1 gives 87 + 10 = 97.
		return Math.round(delay * (1.35f + 0.1f * viscosity))
				+ Math.round(10f * (.5f + .5f * viscosity));
	}

	private static double smoothstep(float value) {
		double t = Math.max(0d, Math.min(1d, value)); return t * t * (3d - 2d * t);
	}
}
