/*
 * Static helpers with no state. unit maps three integers to a repeatable fraction through a 64-bit
 * mixing function. The clamp and interpolation helpers hold their results to a range and turn NaN,
 * infinite or degenerate inputs into defined values. Because nothing is stored, the result depends
 * on the arguments alone.
 */
package com.galvevo.extragore.particle.common;

/** Small numeric helpers shared by the simulation and the hit scaling. */
public final class MathUtil {
	private MathUtil() {}

	/** Inclusive float range with min <= max as built by its callers. */
	public record FloatRange(float min, float max) {}

	/**
	 * Deterministic sample in [0, 1) from a stable seed, a time or index value and a salt; equal
	 * arguments always give the same sample, and neighbouring ones unrelated samples.
	 */
	public static double unit(long seed, long value, long salt) {
		// Two mix rounds run here: the first over the value and the salt, each multiplied by its
		// own odd constant, and the second over that result XOR-ed with the seed.
		long mixed = mix(seed ^ mix(value * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL));
		// The top 53 bits fill a double's mantissa exactly.
		return (mixed >>> 11) * 0x1.0p-53;
	}

	public static float clamp(float value, float min, float max) {
		// When min is above max the result is min. A NaN value passes through unchanged, because
		// both Math calls return NaN.
		return Math.max(min, Math.min(max, value));
	}

	/** Linear interpolation with the fraction held to [0, 1]. */
	public static float lerpClamped(float start, float end, float fraction) {
		return start + (end - start) * clamp(fraction, 0.0F, 1.0F);
	}

	/**
	 * Position of value between start and end as a fraction in [0, 1]. A span shorter than epsilon
	 * acts as a step at start: 0 before it, 1 from it on.
	 */
	public static float inverseLerpClamped(float start, float end, float value, float epsilon) {
		float span = end - start;
		// Example with epsilon 1e-6: start and end both 2 give 0 for value 1.9 and 1 for value 2,
		// instead of dividing by a zero span.
		if (Math.abs(span) < epsilon) return value < start ? 0.0F : 1.0F;
		return clamp((value - start) / span, 0.0F, 1.0F);
	}

	/** Negative and non-finite values become 0. */
	public static float nonNegativeFinite(float value) {
		// NaN fails the finiteness test and negative zero fails the comparison, so both also
		// become 0.
		return Float.isFinite(value) && value > 0.0F ? value : 0.0F;
	}

	/** True when one value is positive and the other negative; zero has no sign. */
	public static boolean hasOppositeSign(float first, float second) {
		return first > 0.0F && second < 0.0F || first < 0.0F && second > 0.0F;
	}

	/** A non-finite value takes the fallback; the result is clamped to [min, max]. */
	public static double clampFinite(double value, double fallback, double min, double max) {
		// Infinity also takes the fallback rather than the nearer bound. Example: NaN or positive
		// infinity with fallback 0.5 in [0, 1] both give 0.5.
		return Math.max(min, Math.min(max, Double.isFinite(value) ? value : fallback));
	}

	/**
	 * Three rounds of xor-shift and multiply that spread every input bit over the result; only
	 * unit calls it.
	 */
	private static long mix(long value) {
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		value *= 0xC4CEB9FE1A85EC53L;
		return value ^ value >>> 33;
	}
}
