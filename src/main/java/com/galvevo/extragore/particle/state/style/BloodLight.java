/*
 * Keeps one attachment age per particle slot, with -1 meaning detached, and turns it into a glow
 * half size. halfSize eases from the source size toward a spread-scaled maximum between attachment
 * and the end of life. maximumHalfSize gives that maximum, and spread picks the configured spread
 * between two bounds.
 */
package com.galvevo.extragore.particle.state.style;

import java.util.Arrays;

public final class BloodLight {
	/**
	 * Growth factor at spread 1; grow scales the extra 0.8 by the spread, so spread 2 gives 2.6
	 * times the source.
	 */
	public static final float GROW_MUL = 1.8F;
	private static final float DEFAULT_SPREAD_MIN = 0.85F;
	private static final float DEFAULT_SPREAD_MAX = 1.25F;
	private static final float MAX_CONFIGURED_SPREAD = 5.0F;
	private static final float MAX_STYLE_SPREAD = MAX_CONFIGURED_SPREAD * 1.1F;
	private final int[] attachmentAge;

	public BloodLight(int capacity) {
		if (capacity < 1 || capacity > 66561) {
			throw new IllegalArgumentException("Invalid LIGHT capacity");
		}
		attachmentAge = new int[capacity];
		clear();
	}

	public void attach(int slot, int systemAge) {
		// Negative ages become 0, so -1 stays reserved for detached slots.
		attachmentAge[slot] = Math.max(0, systemAge);
	}

	public void detach(int slot) {
		attachmentAge[slot] = -1;
	}

	public int attachmentAge(int slot) {
		return attachmentAge[slot];
	}

	public float halfSize(int slot, float sourceHalfSize, int age, int lifetime,
			boolean expansion, float spread) {
		return halfSize(slot, sourceHalfSize, age, lifetime, expansion, spread, 1.0F);
	}

	/**
	 * Progress from the attach age to lifetime is scaled by expansionTime, clamped to 0..1 and
	 * eased by p(2-p). For example, source 0.1 attached at 10, with age 20 and lifetime 30, gives
	 * p 0.5 and eased 0.75; at spread 1 the result is 0.1 × (1 + 0.8 × 0.75) = 0.16.
	 */
	public float halfSize(int slot, float sourceHalfSize, int age, int lifetime,
			boolean expansion, float spread, float expansionTime) {
		float source = source(sourceHalfSize);
		int startAge = attachmentAge[slot];
		if (startAge < 0) {
			return source;
		}
		float progress = expansion
				? (float) Math.max(0.0, Math.min(1.0,
						(double) ((long) age - startAge) / Math.max(1L,
								(long) lifetime - startAge) * expansionTime))
				: 1.0F;
		float eased = progress * (2.0F - progress);
		return grow(source, styleSpread(spread) * eased);
	}

	public boolean animated(int slot, int age, int lifetime,
			boolean expansion, float spread) {
		return expansion && attachmentAge[slot] >= 0 &&
				age < lifetime && styleSpread(spread) > 0.0F;
	}

	/**
	 * Non-finite bounds fall back to the defaults, others clamp to 0..5, and reversed bounds are
	 * swapped. Without expansion the midpoint is used, so the defaults give 0.85 + 0.4 × 0.5 =
	 * 1.05.
	 */
	public static float spread(float min, float max, float expansionUnit,
			boolean expansion) {
		float first = configuredSpread(min, DEFAULT_SPREAD_MIN);
		float second = configuredSpread(max, DEFAULT_SPREAD_MAX);
		float low = Math.min(first, second);
		float high = Math.max(first, second);
		float unit = expansion && Float.isFinite(expansionUnit)
				? Math.max(0.0F, Math.min(1.0F, expansionUnit)) : 0.5F;
		return low + (high - low) * unit;
	}

	public static float maximumHalfSize(float sourceHalfSize,
			float spread) {
		return grow(source(sourceHalfSize), styleSpread(spread));
	}

	private static float grow(float source, float spread) {
		return (float) Math.min(Float.MAX_VALUE,
				source * (1.0D + (double) (GROW_MUL - 1.0F) * spread));
	}

	/**
	 * Non-finite or non-positive sizes become 0.0001, so growth always starts from a positive
	 * size.
	 */
	private static float source(float sourceHalfSize) {
		return Float.isFinite(sourceHalfSize) && sourceHalfSize > 0.0F
				? sourceHalfSize : 0.0001F;
	}

	private static float styleSpread(float expansionSpeed) {
		return Float.isFinite(expansionSpeed)
				? Math.max(0.0F, Math.min(MAX_STYLE_SPREAD, expansionSpeed)) : 0.0F;
	}

	private static float configuredSpread(float spread, float fallback) {
		return Float.isFinite(spread)
				? Math.max(0.0F, Math.min(MAX_CONFIGURED_SPREAD, spread)) : fallback;
	}

	public void copy(int from, int to) {
		attachmentAge[to] = attachmentAge[from];
	}

	public void clear(int slot) {
		attachmentAge[slot] = -1;
	}

	public void clear() {
		Arrays.fill(attachmentAge, -1);
	}
}
