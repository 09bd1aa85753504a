/*
 * Keeps per-particle heat-reaction state in parallel arrays indexed by slot, where a startAge of
 * -1 marks a slot with no recorded contact. contact records ground contact, and groundGate and
 * magicGate decide whether to react. launch and lift then set velocities and start a burst, which
 * move applies and tick counts down. Random values come from MathUtil.unit, with the seed, the age
 * and a distinct salt for each use. progress and alpha turn the ticks since startAge into a smooth
 * fade over the remaining life.
 */
package com.galvevo.extragore.particle.state.heat;

import com.galvevo.extragore.particle.common.MathUtil;

import java.util.Arrays;

public final class BloodHotBlocks
{
	/**
	 * Every array has the same capacity and one entry per slot; startAge is -1 until first contact
	 * or lift.
	 */
	private final int								startAge[];
	private final int								cooldown[];
	private final int								visualTicks[];
	private final int								visualTotal[];
	private final int								burstTicks[];
	private final int								burstTotal[];
	private final float								power[];
	private final float								dirX[];
	private final float								dirZ[];
	private final boolean							ground[];

	/**
	 * Style indices into BURSTS; JUMPS has entries only for the first three, and groundGate
	 * rejects MAGIC before indexing it.
	 */
	public static final byte						LIGHT		= 0,
			SLIMY		= 1,
			HEAVY		= 2,
			MAGIC		= 3;
	public static final double						MAGIC_MAX_GAP	= 0.70D;

	public BloodHotBlocks(final int capacity)
	{
		this.startAge = new int[capacity];
		this.cooldown = new int[capacity];
		this.visualTicks = new int[capacity];
		this.visualTotal = new int[capacity];
		this.burstTicks = new int[capacity];
		this.burstTotal = new int[capacity];
		this.power = new float[capacity];
		this.dirX = new float[capacity];
		this.dirZ = new float[capacity];
		this.ground = new boolean[capacity];
		Arrays.fill(this.startAge, -1);
	}

	public boolean active(final int i)
	{
		return this.startAge[i] >= 0;
	}

	public boolean ground(final int i)
	{
		return this.ground[i];
	}

	public int startAge(final int i)
	{
		return this.startAge[i];
	}

	public int cooldown(final int i)
	{
		return this.cooldown[i];
	}

	public float power(final int i)
	{
		// The stored power applies only while a visual burst runs; otherwise the neutral value 1
		// is returned.
		return this.visualTicks[i] > 0 ? this.power[i] : 1F;
	}

	public boolean air(final int i)
	{
		return !this.ground[i] && this.visualTicks[i] > 0 && this.startAge[i] >= 0;
	}

	public float progress(final int i, final float age, final int life)
	{
		return BloodHotBlocks.fadeProgress(this.startAge[i], age, life);
	}

	public float alpha(final int i, final float age, final int life, final boolean heavy)
	{
		return BloodHotBlocks.multiplier(this.startAge[i], age, life, heavy);
	}

	public float burst(final int i, final float partial)
	{
		if(this.visualTotal[i] <= 0)
			return 0F;
		// The remaining visual fraction is interpolated within the tick by partial and eased with
		// smoothstep. For example, 9 of 18 ticks left with partial 0 gives 0.5.
		final float p = Math.max(0F, Math.min(1F, (this.visualTicks[i] - partial) / this.visualTotal[i]));
		return p * p * (3F - 2F * p);
	}

	public void contact(final int i, final int age)
	{
		// Only the first contact sets startAge, so the fade keeps its origin across repeated
		// landings.
		if(this.startAge[i] < 0)
			this.startAge[i] = age;
		this.ground[i] = true;
		this.burstTicks[i] = this.burstTotal[i] = 0;
	}

	public void leaveGround(final int i)
	{
		this.ground[i] = false;
	}

	public void stop(final int i)
	{
		this.leaveGround(i);
		this.visualTicks[i] = this.visualTotal[i] = this.burstTicks[i] = this.burstTotal[i] = 0;
	}

	public void tick(final int i, final boolean attached)
	{
		if(this.cooldown[i] > 0)
			this.cooldown[i]--;
		// When the visual timer reaches zero, total and power reset, so power() and burst() fall
		// back to neutral values.
		if(this.visualTicks[i] > 0 && --this.visualTicks[i] == 0)
		{
			this.visualTotal[i] = 0;
			this.power[i] = 1F;
		}
		if(this.burstTicks[i] > 0)
			this.burstTicks[i]--;
		// An attached slot or a finished burst drops both burst counters, which makes move a
		// no-op.
		if(attached || this.burstTicks[i] == 0)
			this.burstTicks[i] = this.burstTotal[i] = 0;
	}

	public boolean groundGate(final int i, final byte style, final long seed, final int age, final int life,
			final float predictedAlpha, final double frequency)
	{
		return this.ground[i]
				&& BloodHotBlocks.groundGate(style, seed, age, this.cooldown[i], this.alpha(i, age, life, style == HEAVY), predictedAlpha,
						frequency);
	}

	public void groundCooldown(final int i, final byte style, final long seed, final int age)
	{
		final Jump p = BloodHotBlocks.jump(style);
		// Picks an inclusive cooldown from the style's range. For LIGHT (14..22) with a unit value
		// of 0.5: 14 + (int)(0.5 * 9) = 18.
		this.cooldown[i] = BloodHotBlocks.integer(seed, age, 409, p.cooldownMin(), p.cooldownMax());
	}

	public void launch(final int i, final byte style, final long seed, final int age, final double vx[],
			final double vy[], final double vz[])
	{
		final Jump profile = BloodHotBlocks.jump(style);
		// The horizontal kick is centred on zero, so its sign is random and its size is at most
		// half the jitter.
		vx[i] = (MathUtil.unit(seed, age, 411) - 0.5D) * profile.jitter();
		vz[i] = (MathUtil.unit(seed, age, 413) - 0.5D) * profile.jitter();
		vy[i] = BloodHotBlocks.between(seed, age, 415, profile.upMin(), profile.upMax());
		this.leaveGround(i);
		// Must follow the velocity writes, because the burst direction is taken from the new
		// horizontal velocity.
		this.startBurst(i, style, seed, age, vx[i], vz[i]);
	}

	public void lift(final int i, final long seed, final int age, final double gap, final double vx[],
			final double vy[], final double vz[])
	{
		// heat falls linearly with gap: 1 at gap 0 and 0 at MAGIC_MAX_GAP or beyond. A gap of 0.35
		// gives heat 0.5 and a lift factor of 1.025.
		final double heat = 1D - Math.max(0D, Math.min(1D, gap / BloodHotBlocks.MAGIC_MAX_GAP));
		final double up = BloodHotBlocks.between(seed, age, 417, 0.072D, 0.098D) * (0.9D + 0.25D * heat);
		// Downward speed is first cut to 35%. A slower particle is then set to exactly up, and a
		// faster one gains only 35% of up.
		if(vy[i] < 0D)
			vy[i] *= 0.35D;
		vy[i] = vy[i] < up ? up : vy[i] + up * 0.35D;
		vx[i] = (vx[i] + (MathUtil.unit(seed, age, 419) - 0.5D) * 0.0035D) * 0.96D;
		vz[i] = (vz[i] + (MathUtil.unit(seed, age, 421) - 0.5D) * 0.0035D) * 0.96D;
		BloodHotBlocks.clampHorizontal(i, 0.03D, vx, vz);
		this.cooldown[i] = BloodHotBlocks.integer(seed, age, 423, 12, 18);
		if(this.startAge[i] < 0)
			this.startAge[i] = age;
		this.startBurst(i, MAGIC, seed, age, vx[i], vz[i]);
	}

	private void startBurst(final int i, final byte style, final long seed, final int age, final double vx,
			final double vz)
	{
		final Burst p = BloodHotBlocks.burst(style);
		this.visualTotal[i] = this.visualTicks[i] = BloodHotBlocks.integer(seed, age, 425, p.visualMin(), p.visualMax());
		this.burstTotal[i] = this.burstTicks[i] = BloodHotBlocks.integer(seed, age, 427, p.ticksMin(), p.ticksMax());
		this.power[i] = (float) BloodHotBlocks.between(seed, age, 429, 0.92D, 1.14D);
		final double square = vx * vx + vz * vz;
		// At horizontal speeds up to 1e-5, normalising is unreliable, so a random compass
		// direction is used instead.
		if(square <= 1e-10D)
		{
			final double angle = MathUtil.unit(seed, age, 431) * StrictMath.PI * 2D;
			this.dirX[i] = (float) Math.cos(angle);
			this.dirZ[i] = (float) Math.sin(angle);
		}
		else
		{
			final double inverse = 1D / Math.sqrt(square);
			this.dirX[i] = (float) (vx * inverse);
			this.dirZ[i] = (float) (vz * inverse);
		}
	}

	public void move(final int i, final byte style, final long seed, final int age, final float stretchSeed,
			final double vx[], final double vy[], final double vz[])
	{
		// Nothing happens unless a burst started by launch or lift is still counting down.
		if(this.burstTicks[i] <= 0 || this.burstTotal[i] <= 0)
			return;
		final Burst p = BloodHotBlocks.burst(style);
		// k is the remaining fraction, so push and lift start near their maxima and ease toward
		// their minima.
		final double k = this.burstTicks[i] / (double) this.burstTotal[i];
		// Power above 1 is capped, giving strength in 0.70..1; a power of 0.92 gives 0.976.
		final double strength = 0.70D + 0.30D * Math.min(1F, this.power[i]);
		final double push = (p.pushMin() + (p.pushMax() - p.pushMin()) * k) * strength;
		final double up = (p.upMin() + (p.upMax() - p.upMin()) * k) * strength;
		vx[i] += this.dirX[i] * push + (MathUtil.unit(seed, age, 433) - 0.5D) * p.jitter();
		vz[i] += this.dirZ[i] * push + (MathUtil.unit(seed, age, 435) - 0.5D) * p.jitter();
		if(style == SLIMY)
		{
			// The wobble is applied along (-dirZ, dirX), perpendicular to the burst direction, so
			// it sways the path sideways.
			final double wobble = Math.sin((age + stretchSeed * 10F) * 0.85D) * p.jitter();
			vx[i] -= this.dirZ[i] * wobble;
			vz[i] += this.dirX[i] * wobble;
		}
		else if(style == MAGIC)
		{
			vx[i] *= 0.985D;
			vz[i] *= 0.985D;
		}
		else if(style == HEAVY)
		{
			vx[i] *= 0.95D;
			vz[i] *= 0.95D;
		}
		// The cap applies to the summed vertical speed, so an existing fast rise is also cut to
		// upwardMax.
		vy[i] = Math.min(p.upwardMax(), vy[i] + up);
		BloodHotBlocks.clampHorizontal(i, p.horizontalMax(), vx, vz);
	}

	public void clear(final int i)
	{
		this.stop(i);
		// Fully resets the slot to its inactive state, including the neutral power of 1.
		this.startAge[i] = -1;
		this.cooldown[i] = 0;
		this.dirX[i] = this.dirZ[i] = 0F;
		this.power[i] = 1F;
	}

	public void clear()
	{
		for (int i = 0; i < this.startAge.length; i++)
			this.clear(i);
	}

	public void copy(final int from, final int to)
	{
		// Copies every per-slot field, so slot to matches slot from afterwards; slot from is left
		// unchanged.
		this.startAge[to] = this.startAge[from];
		this.cooldown[to] = this.cooldown[from];
		this.visualTicks[to] = this.visualTicks[from];
		this.visualTotal[to] = this.visualTotal[from];
		this.burstTicks[to] = this.burstTicks[from];
		this.burstTotal[to] = this.burstTotal[from];
		this.power[to] = this.power[from];
		this.dirX[to] = this.dirX[from];
		this.dirZ[to] = this.dirZ[from];
		this.ground[to] = this.ground[from];
	}

	public static record Jump(int interval, int cooldownMin, int cooldownMax, float chance, float minimumAlpha,
			double upMin, double upMax, double jitter)
	{}

	public static record Burst(int visualMin, int visualMax, int ticksMin, int ticksMax, double pushMin, double pushMax,
			double upMin, double upMax, double jitter, double horizontalMax, double upwardMax)
	{}

	/**
	 * Jump entries are ordered LIGHT, SLIMY, HEAVY; BURSTS adds MAGIC as a fourth entry.
	 */
	private static final Jump	JUMPS[]	= {new Jump(6, 14, 22, 0.18F, 0.22F, 0.060D, 0.086D, 0.010D),
			new Jump(5, 12, 18, 0.22F, 0.20F, 0.056D, 0.080D, 0.016D),
			new Jump(10, 20, 30, 0.10F, 0.28F, 0.042D, 0.060D, 0.005D)};
	private static final Burst	BURSTS[]	= {new Burst(12, 18, 3, 5, 0.0035D, 0.0095D, 0.003D, 0.009D, 0.0035D, 0.055D, 0.22D),
			new Burst(14, 20, 4, 6, 0.002D, 0.0065D, 0.002D, 0.0075D, 0.006D, 0.06D, 0.2D),
			new Burst(10, 14, 2, 4, 0.0015D, 0.004D, 0.0018D, 0.005D, 0.0015D, 0.035D, 0.16D),
			new Burst(12, 18, 3, 5, 0.0008D, 0.003D, 0.0045D, 0.012D, 0.0012D, 0.03D, 0.26D)};

	public static Jump jump(final byte style)
	{
		return BloodHotBlocks.JUMPS[style];
	}

	public static Burst burst(final byte style)
	{
		return BloodHotBlocks.BURSTS[style];
	}

	public static boolean groundGate(final byte style, final long seed, final int age, final int cooldown,
			final float hold, final float predictedAlpha)
	{
		return BloodHotBlocks.groundGate(style, seed, age, cooldown, hold, predictedAlpha, 1D);
	}

	public static boolean groundGate(final byte style, final long seed, final int age, final int cooldown,
			final float hold, final float predictedAlpha, final double frequency)
	{
		// Frequency is checked first, and MAGIC is rejected before jump() would index past JUMPS.
		if(frequency <= 0D || style == MAGIC || cooldown > 0)
			return false;
		final Jump p = BloodHotBlocks.jump(style);
		if(predictedAlpha < p.minimumAlpha())
			return false;
		// The phase uses age 0, so it is fixed per seed and staggers particles across the
		// interval. A reaction is possible only on ages where age + phase is a multiple of
		// interval.
		final int phase = (int) (MathUtil.unit(seed, 0, 401) * p.interval());
		if(Math.floorMod(age + phase, p.interval()) != 0)
			return false;
		final double gate = MathUtil.unit(seed, age, 403);
		// The chance scales by 0.70..1.0 from gate and drops by up to 35% with hold. For LIGHT,
		// 0.18 * 1.0 * 0.65 = 0.117 at gate 1 and hold 1, before frequency is applied and capped
		// at 1.
		final double chance = p.chance() * (0.70D + 0.30D * gate) * (1D - 0.35D * hold);
		return MathUtil.unit(seed, age, 405) < Math.min(1D, chance * frequency);
	}

	public static boolean magicGate(final long seed, final int age, final int cooldown, final double vy,
			final double frequency)
	{
		// The base odds are 1 in 24 per call, scaled by frequency. They apply only when the
		// cooldown has expired and vy is at most 0.020.
		return frequency > 0D && cooldown == 0 && vy <= 0.020D && MathUtil.unit(seed, age, 407) < Math.min(1D, 1D / 24D * frequency);
	}

	public static int integer(final long seed, final int age, final long salt, final int low, final int high)
	{
		return low + (int) (MathUtil.unit(seed, age, salt) * (high - low + 1));
	}

	public static double between(final long seed, final int age, final long salt, final double low, final double high)
	{
		return low + MathUtil.unit(seed, age, salt) * (high - low);
	}

	public static void clampHorizontal(final int i, final double maximum, final double vx[], final double vz[])
	{
		final double square = vx[i] * vx[i] + vz[i] * vz[i];
		// The vector is scaled down to length maximum while keeping its direction. vx 0.06, vz
		// 0.08 (length 0.1) with maximum 0.05 becomes 0.03, 0.04.
		if(square > maximum * maximum)
		{
			final double scale = maximum / Math.sqrt(square);
			vx[i] *= scale;
			vz[i] *= scale;
		}
	}

	public static float fadeProgress(final int startAge, final float atAge, final int lifetime)
	{
		if(startAge < 0)
			return 0F;
		// The fade spans from startAge to lifetime, with the span at least 1 to avoid dividing by
		// zero. startAge 20, lifetime 60 and age 40 give 0.5.
		final float p = Math.max(0F, Math.min(1F, (atAge - startAge) / Math.max(1, lifetime - startAge)));
		return p * p * (3F - 2F * p);
	}

	public static float multiplier(final int startAge, final float atAge, final int lifetime, final boolean heavy)
	{
		final float remaining = 1F - BloodHotBlocks.fadeProgress(startAge, atAge, lifetime);
		// Heavy blood fades linearly; other styles square the remainder, so progress 0.5 gives 0.5
		// versus 0.25. An inactive slot yields 1.
		return heavy ? remaining : remaining * remaining;
	}
}
