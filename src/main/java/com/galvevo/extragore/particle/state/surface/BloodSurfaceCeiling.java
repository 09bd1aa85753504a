/*
 * Tracks, per particle slot, a blood drop stuck to a ceiling that may grow a hanging tail and then
 * let it fall as a shrinking column. A slot is cleared or reset, then rolled once by prepare.
 * After that, attach starts the tail and updateAttached grows it each tick until it reports
 * readiness. drop then passes the tail length to the falling state, which updateFalling shrinks to
 * nothing. Ages are tick counts, -1 marks an inactive phase, and all state sits in parallel arrays
 * so slots are cleared and copied without allocation.
 */
package com.galvevo.extragore.particle.state.surface;

import com.galvevo.extragore.particle.common.MathUtil;

/* Per-slot ceiling drip state, stored as parallel arrays indexed by particle slot. */
public final class BloodSurfaceCeiling {
	/**
	 * A slot drips only when its seeded sample at salt 0x191 falls below this value.
	 */
	public static final float DRIP_CHANCE = 0.4f;
	/* Small overlap for the tail's upper end against the ceiling. */
	public static final double DRIP_TOP_OVERLAP = 0.00015d;
	/**
	 * attached: on the ceiling now; selected: rolled to drip; enabled: tail active for the current
	 * attachment; consumed: already dropped, so later attaches cannot re-enable it; expansion: the
	 * tail grows over time rather than appearing at full length; planned: prepare has run.
	 */
	private final boolean[] attached, selected, enabled, consumed, expansion, planned;
	/**
	 * Tick ages and durations; attachAge, startAge and fallingAge hold -1 while their phase is
	 * inactive.
	 */
	private final int[] attachAge, startAge, delay, grow, hang, shrink, fallingAge;
	private final float[] viscosity, target, body, dropSpeed, narrowing, savedWallStretch,
			tailLength, tailWidth, fallingStartLength, fallingLength, fallingWidth, fallingBlob, fallingCap;

	/** Allocates every state field for a fixed pool once; later calls only mutate slots. */
	public BloodSurfaceCeiling(int maxParticles) {
		attached = new boolean[maxParticles]; selected = new boolean[maxParticles];
		enabled = new boolean[maxParticles]; consumed = new boolean[maxParticles];
		expansion = new boolean[maxParticles]; planned = new boolean[maxParticles];
		attachAge = new int[maxParticles]; startAge = new int[maxParticles];
		delay = new int[maxParticles]; grow = new int[maxParticles];
		hang = new int[maxParticles]; shrink = new int[maxParticles];
		fallingAge = new int[maxParticles]; viscosity = new float[maxParticles];
		target = new float[maxParticles]; body = new float[maxParticles];
		dropSpeed = new float[maxParticles]; narrowing = new float[maxParticles];
		savedWallStretch = new float[maxParticles]; tailLength = new float[maxParticles];
		tailWidth = new float[maxParticles]; fallingStartLength = new float[maxParticles];
		fallingLength = new float[maxParticles]; fallingWidth = new float[maxParticles];
		fallingBlob = new float[maxParticles]; fallingCap = new float[maxParticles];
		// Puts every slot in the cleared state, so the -1 markers are set before any use.
		clear();
	}

	/** Clears the slot and stores its wall stretch. */
	public void reset(int index, float wallStretch) {
		clear(index);
		// Stored after clear, which zeroes it, so that prepare can read it later.
		savedWallStretch[index] = wallStretch;
	}

	/** Rolls the drip appearance for a slot once. */
	public void prepare(int index, long seed, float viscosity, float halfSize,
			boolean fill, float fillVariance) {
		// Repeat calls keep the first roll until clear resets planned.
		if (planned[index]) return;
		planned[index] = true;
		expansion[index] = fill;
		float wallStretch = savedWallStretch[index];
		// gel is the smoothstepped viscosity, and it drives the delay, length, growth and hang
		// ranges below; a viscosity of 0.5 gives a gel of 0.5.
		float gelatin = clamp01(viscosity); float gel = smooth(gelatin); this.viscosity[index] = gel;
		selected[index] = unit(seed, 0x191) < DRIP_CHANCE;
		dropSpeed[index] = 0.040f + 0.040f * clamp01(unit(seed, 0x193)
				+ (1f - gelatin) * 0.25f - gelatin * 0.08f);
		shrink[index] = integer(seed, 0x195, 6, 9);
		// With gel 0.5 the delay bound is drawn from 10..43 ticks, and the delay itself from 0 up
		// to that bound.
		int maxDelay = integer(seed, 0x197, Math.round(20f * gel), Math.round(lerp(6f, 80f, gel)));
		delay[index] = integer(seed, 0x199, 0, maxDelay);
		float lowerClearance = lerp(0.05f, 0.9375f, gel);
		// Without fill the source sits midway; with gel 0.5, lowerClearance is 0.49375 and source
		// is 0.261875.
		float source = lerp(0.03f, lowerClearance, fill ? unit(seed, 0x19b) : 0.5f);
		float length = lerp(0.7f, 1.0f, clamp01(halfSize * 10.0f));
		float roughWall = Math.max(0.5f, Math.min(2.25f, wallStretch));
		float particleStretch = lerp(0.65f, 1.0f, gel);
		float wall = roughWall * particleStretch;
		// Continuing gel 0.5 with halfSize 0.05 (length 0.85) and wall stretch 1 (wall 0.825)
		// gives about 0.1836, which lies inside the clamp below.
		float fullLength = source * length * wall * (fill ? fillVariance : 1f);
		target[index] = Math.max(0.03f, Math.min(lowerClearance, fullLength));
		// 0.9075 is the span from the 0.03 floor to the largest lowerClearance, 0.9375, so a
		// 0.1836 target gives a growthT of about 0.169.
		float growthT = clamp01((target[index] - 0.03f) / 0.9075f);
		int baseGrow = integer(seed, 0x19d,
				Math.round(lerp(6f, 40f, gel)),
				Math.round(lerp(24f, 160f, gel)));
		// Longer targets lengthen growth by up to 1.3 times, and growth never drops below 6 ticks.
		grow[index] = Math.max(6, Math.round(baseGrow * (0.85f + 0.45f * growthT)));
		int baseHang = 2 + Math.round(78f * gel);
		// With gel 0.5 baseHang is 41; it is scaled down for short tails, jittered by 0.75..1.25
		// and clamped to 1..80 ticks.
		hang[index] = Math.max(1, Math.min(80, Math.round(baseHang * (0.15f + 0.85f * growthT)
				* lerp(0.75f, 1.25f, unit(seed, 0x19f)))));
		narrowing[index] = lerp(0.20f, 0.55f, unit(seed, 0x1a1));
	}

	public boolean attached(int index) { return attached[index]; }
	public boolean consumed(int index) { return consumed[index]; }
	public float tailLength(int index) { return tailLength[index]; }
	public float tailWidth(int index) { return tailWidth[index]; }
	public float fallingLength(int index) { return fallingLength[index]; }
	public float fallingWidth(int index) { return fallingWidth[index]; }
	public float fallingBlob(int index) { return fallingBlob[index]; }
	public float dropSpeed(int index) { return dropSpeed[index]; }

	/** Returns the surface opacity, fading in after attachment. */
	public float surfaceAlpha(int index, float renderTime) {
		// Detached slots draw at full opacity; attached ones fade in over 6 ticks from attachAge.
		return !attached[index] ? 1f : smooth(clamp01((renderTime - attachAge[index]) / 6f));
	}

	/** Returns the tail opacity, fading in after the tail starts. */
	public float tailAlpha(int index, float renderTime) {
		if (startAge[index] < 0 || tailLength[index] <= 0f) return 0f;
		// A tail that starts on the attach tick (zero delay) shows at once; otherwise it fades in
		// over 4 ticks.
		return startAge[index] == attachAge[index] ? 1f : smooth(clamp01((renderTime - startAge[index]) / 4f));
	}

	/**
	 * Starts a new attachment at age, after stop clears any earlier tail or fall. The tail is
	 * enabled only for a selected slot that has not been consumed, is on a roof, and can finish
	 * its delay, growth, hang and shrink before maximumAge.
	 */
	public void attach(int index, int age, int maximumAge, boolean roof, float particleSize) {
		stop(index); attached[index] = true; attachAge[index] = age;
		int startAge = age + delay[index];
		// Summed as a long so large tick values cannot overflow int before the comparison.
		long completion = (long) startAge + grow[index] + hang[index] + shrink[index] + 1L;
		enabled[index] = selected[index] && !consumed[index] && roof && completion < maximumAge;
		if (enabled[index]) this.startAge[index] = startAge;
		// Runs the first growth step at once so the tail fields are valid on the attach tick.
		updateAttached(index, age, particleSize, roof);
	}

	/** Grows the hanging tail; returns true once it has grown and hung long enough to drop. */
	public boolean updateAttached(int index, int age, float particleSize, boolean roof) {
		if (!attached[index]) return false;
		// Leaving the roof ends the tail, because enabled stays false until the next attach.
		if (!roof) cancelTail(index);
		if (!enabled[index] || startAge[index] < 0 || age < startAge[index]) return false;
		float t = clamp01((age - startAge[index]) / (float)Math.max(1, grow[index]));
		// Expanding tails blend smoothstep and ease-out cubic growth by viscosity, with a 0.002
		// minimum; other tails take the full target at once.
		body[index] = expansion[index] ? Math.max(0.002f,
				target[index] * lerp(smooth(t), cubic(t), viscosity[index])) : target[index];
		body[index] = Math.min(target[index], body[index]);
		float cap = capHeight(particleSize);
		// The tail includes a cap of three quarters of the particle size, at least 0.03.
		tailLength[index] = cap + body[index];
		float shapeLength = target[index] > 0f ? body[index] / target[index] : 0f;
		// With cap 0.075, narrowing 0.4 and a fully grown tail, the half width is 0.045 times 0.6,
		// or 0.027.
		tailWidth[index] = halfWidth(cap, shapeLength, narrowing[index]);
		// True once grow plus hang ticks have passed since startAge, which marks the point where
		// drop may follow.
		return age - startAge[index] >= grow[index] + hang[index];
	}

	public void drop(int index, int age, float particleSize) {
		// Read before stop, because stop zeroes the tail fields.
		float length = tailLength[index], cap = capHeight(particleSize);
		// consumed stops any later attach from enabling another tail for this slot until it is
		// cleared.
		stop(index); consumed[index] = true; fallingAge[index] = age;
		fallingStartLength[index] = fallingLength[index] = length; fallingCap[index] = cap;
		updateFalling(index, age, particleSize);
	}

	/** Shrinks the falling column until it has fully detached. */
	public void updateFalling(int index, int age, float particleSize) {
		if (fallingAge[index] < 0) return;
		// Example: with shrink 8, four ticks after the drop give t = 0.5, so remaining is (1 -
		// 0.5) cubed, which is 0.125 of the starting length.
		float t = clamp01((age - fallingAge[index]) / (float)Math.max(1, shrink[index]));
		// Once shrink ticks have passed, the falling state is cleared and fallingAge returns to
		// -1.
		if (t >= 1f) { stopFalling(index); return; }
		float remaining = 1f - cubic(t); fallingLength[index] = fallingStartLength[index] * remaining;
		fallingWidth[index] = halfWidth(fallingCap[index], remaining, narrowing[index]);
		float spherical = Math.max(0.01f, Math.min(0.12f, particleSize));
		/* The blob blends from the column width toward the particle size as the column shrinks. */
		fallingBlob[index] = Math.max(0.01f, Math.min(0.12f, lerp(fallingWidth[index],
				spherical, 1f - remaining)));
	}

	/**
	 * Ends both phases while keeping the rolled plan, selected and consumed, so a later attach
	 * reuses them.
	 */
	public void stop(int index) { attached[index] = false; attachAge[index] = -1; cancelTail(index); stopFalling(index); }
	/** Cancels the ceiling tail only; a falling drop is left untouched. */
	public void cancelDrip(int index) { cancelTail(index); }
	private void cancelTail(int index) {
		enabled[index] = false; startAge[index] = -1; body[index] = tailWidth[index] = tailLength[index] = 0f;
	}
	private void stopFalling(int index) { fallingAge[index] = -1; fallingStartLength[index] = fallingLength[index]= fallingWidth[index] = fallingBlob[index] = fallingCap[index] = 0f; }
	/** Returns the particle state to its canonical reusable value. */
	public void clear(int index) {
		// Resetting planned lets the next prepare roll a fresh appearance.
		stop(index); planned[index] = expansion[index] = consumed[index] = selected[index] = false;
		savedWallStretch[index] = 0f; delay[index] = grow[index] = hang[index] = shrink[index] = 0;
		viscosity[index] = target[index] = dropSpeed[index] = narrowing[index] = 0f;
	}
	public void clear() { for (int i = 0; i < attached.length; ++i) clear(i); }

	/** Copies every field from one slot to another. */
	public void copy(int source, int target) {
		attached[target] = attached[source]; selected[target] = selected[source];
		enabled[target] = enabled[source]; consumed[target] = consumed[source];
		expansion[target] = expansion[source]; planned[target] = planned[source];
		savedWallStretch[target] = savedWallStretch[source]; attachAge[target] = attachAge[source];
		startAge[target] = startAge[source]; delay[target] = delay[source];
		grow[target] = grow[source]; hang[target] = hang[source];
		shrink[target] = shrink[source]; fallingAge[target] = fallingAge[source];
		viscosity[target] = viscosity[source]; this.target[target] = this.target[source];
		body[target] = body[source]; dropSpeed[target] = dropSpeed[source];
		narrowing[target] = narrowing[source]; tailLength[target] = tailLength[source];
		tailWidth[target] = tailWidth[source]; fallingStartLength[target] = fallingStartLength[source];
		fallingLength[target] = fallingLength[source]; fallingWidth[target] = fallingWidth[source];
		fallingBlob[target] = fallingBlob[source]; fallingCap[target] = fallingCap[source];
	}

	private static float capHeight(float particleSize) {
		return Math.max(0.03f, particleSize * 0.75f);
	}

	/* Half width of the tail, narrowed in proportion to how far it has grown. */
	private static float halfWidth(float cap, float shapeLength, float narrowing) {
		// The widest half size is 0.6 of the cap, kept within 0.012..0.08, and the result is kept
		// within 0.01..0.08.
		float largestHalf = Math.max(0.012f, Math.min(0.08f, cap * 0.6f));
		return Math.max(0.01f, Math.min(0.08f, largestHalf * (1f - clamp01(narrowing) * clamp01(shapeLength))));
	}
	private static float unit(long seed, int salt) {
		return (float)MathUtil.unit(seed, 0L, salt);
	}
	private static int integer(long seed, int salt, int min, int maxInclusive) {
		// Spreads the sample over min..maxInclusive in equal steps, and Math.min keeps a sample of
		// 1 at maxInclusive; for example, 6..9 with a sample of 0.99 gives 6 + 3 = 9.
		return min + Math.min(maxInclusive - min, (int)(unit(seed, salt) * (maxInclusive - min + 1)));
	}
	private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }
	/**
	 * Smoothstep: 0 and 1 stay fixed, 0.5 maps to 0.5, and the curve is flat at both ends.
	 */
	private static float smooth(float value) { return value * value * (3f - 2f * value); }
	/**
	 * Ease-out cubic, 1 - (1 - t)^3, so 0.5 maps to 0.875.
	 */
	private static float cubic(float value) { float u = 1f - value; return 1f - u * u * u; }
	private static float lerp(float start, float end, float delta) { return start + (end - start) * delta; }
}
