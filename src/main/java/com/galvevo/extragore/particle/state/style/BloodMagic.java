/*
 * Holds per-slot state for blood particles that drift, bounce and blink, in parallel arrays
 * indexed by slot. initialize seeds traits from a seed and the launch velocity. move bends the
 * caller's velocity arrays toward an upward, swirling heading while damping speed. bounce
 * redirects velocity off a surface normal and records the hit, so move eases its steering back in
 * afterward. advanceBlink runs a separate simulated speed whose slowdown drives blink strength,
 * and sampleAlpha turns that into the value read through alpha.
 */
package com.galvevo.extragore.particle.state.style;

import com.galvevo.extragore.particle.common.MathUtil;

import java.util.Arrays;

public final class BloodMagic {
	public static final float MAGIC_MIX_LIGHT_FRACTION = 0.3F;
	private static final double MIN_FLIGHT_SPEED = 0.012D;
	private static final double BLINK_RAMP_TICKS = 20.0D;
	private static final double WALL_REBOUND_NORMAL_MIN = 0.34D;
	private static final double WALL_REBOUND_NORMAL_RANGE = 0.12D;
	private final double[] initialSpeed;
	private final double[] axisX;
	private final double[] axisY;
	private final double[] axisZ;
	private final double[] blinkProgress;
	private final double[] blinkSpeed;
	private final double[] blinkSpeedFactor;
	private final double[] blinkMotionProgress;
	private final int[] collisionAge;
	private final int[] blinkAge;
	private final int[] blinkLifetime;
	private final int[] blinkMotionAge;
	private final byte[] blinkState;
	private final float[] period;
	private final float[] amplitude;
	private final float[] blinkPhase;
	private final float[] frequency;
	private final float[] jitterPhase;
	private final float[] side;
	private final float[] spin;
	private final float[] swirl;
	private final float[] orbit;
	private final float[] alpha;

	public BloodMagic(int capacity) {
		initialSpeed = new double[capacity];
		axisX = new double[capacity];
		axisY = new double[capacity];
		axisZ = new double[capacity];
		blinkProgress = new double[capacity];
		blinkSpeed = new double[capacity];
		blinkSpeedFactor = new double[capacity];
		blinkMotionProgress = new double[capacity];
		collisionAge = new int[capacity];
		blinkAge = new int[capacity];
		blinkLifetime = new int[capacity];
		blinkMotionAge = new int[capacity];
		blinkState = new byte[capacity];
		Arrays.fill(collisionAge, -1);
		period = new float[capacity];
		amplitude = new float[capacity];
		blinkPhase = new float[capacity];
		frequency = new float[capacity];
		jitterPhase = new float[capacity];
		side = new float[capacity];
		spin = new float[capacity];
		swirl = new float[capacity];
		orbit = new float[capacity];
		alpha = new float[capacity];
	}

	/**
	 * Compares a seed-derived value from MathUtil.unit, using a salt that no trait uses, against
	 * 0.3.
	 */
	public static boolean mixWithLight(long seed) {
		return MathUtil.unit(seed, 0L, 229L) < MAGIC_MIX_LIGHT_FRACTION;
	}

	public void initialize(int slot, long seed, double vx, double vy, double vz,
			int lifetime, double blinkSpeedFactor) {
		double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
		initialSpeed[slot] = speed;
		blinkState[slot] = 1;
		blinkProgress[slot] = 0.0D;
		blinkAge[slot] = 0;
		blinkSpeed[slot] = speed;
		// Clamped to 0..5; a non-finite factor becomes 1, which means one simulated speed step per
		// tick.
		this.blinkSpeedFactor[slot] = Double.isFinite(blinkSpeedFactor)
				? Math.max(0.0D, Math.min(5.0D, blinkSpeedFactor)) : 1.0D;
		blinkMotionProgress[slot] = 0.0D;
		blinkLifetime[slot] = Math.max(1, lifetime);
		blinkMotionAge[slot] = 0;
		// The heading is the unit launch direction, or straight up when the particle starts at
		// rest.
		axisX[slot] = speed > 0.0D ? vx / speed : 0.0D;
		axisY[slot] = speed > 0.0D ? vy / speed : 1.0D;
		axisZ[slot] = speed > 0.0D ? vz / speed : 0.0D;
		collisionAge[slot] = -1;
		// Each trait is floor plus the seed's unit value times span, with a separate salt for each
		// trait.
		period[slot] = trait(seed, 211L, 0.92D, 0.16D);
		amplitude[slot] = trait(seed, 213L, 0.90D, 0.20D);
		blinkPhase[slot] = trait(seed, 215L, 0.0D, Math.PI * 2.0D);
		frequency[slot] = trait(seed, 217L, 0.060D, 0.100D);
		jitterPhase[slot] = trait(seed, 219L, 0.0D, Math.PI * 2.0D);
		side[slot] = trait(seed, 221L, 0.90D, 0.20D);
		spin[slot] = trait(seed, 223L, -0.006D, 0.012D);
		swirl[slot] = trait(seed, 225L, 0.90D, 0.20D);
		orbit[slot] = trait(seed, 227L, 0.0D, Math.PI * 2.0D);
		alpha[slot] = 1.0F;
	}

	public void move(int slot, int age, int lifetime,
			double[] vx, double[] vy, double[] vz) {
		// Steering pauses for 10 to 14 ticks after a bounce, longer for a larger side, and
		// alignment then ramps by smoothstep over 20 ticks. For example, side 0.95 gives a delay
		// of 11, so a hit at age 50 reaches (71-50-11)/20 = 0.5 at age 71.
		double delay = 10.0D + 4.0D * clamp((side[slot] - 0.9D) * 5.0D);
		double alignment = collisionAge[slot] < 0 ? 1.0D : smooth(clamp(
				((long) age - collisionAge[slot] - delay) / BLINK_RAMP_TICKS));
		move(slot, age, lifetime, vx, vy, vz, initialSpeed[slot],
				axisX[slot], axisY[slot], axisZ[slot],
				frequency[slot], jitterPhase[slot], side[slot], spin[slot],
				swirl[slot], orbit[slot], alignment);
	}

	/**
	 * Keeps the speed but splits it between the surface normal and the surface plane. edge is the
	 * normal's horizontal share: 0 for a floor, 1 for a vertical wall. Floors reflect the normal
	 * component fully, while walls keep 34% to 46% of it and push the rest along the wall. For
	 * example, normal (1,0,0), velocity (-0.4,0,0.3) and side 0.9 give reflection 0.136 and vz ≈
	 * 0.481, with speed still 0.5. A zero or non-finite normal, a velocity leaving the surface or
	 * a near-zero speed changes nothing.
	 */
	public void bounce(int slot, int age, double wallX, double wallY, double wallZ,
			double[] vx, double[] vy, double[] vz) {
		double normalLength = Math.sqrt(wallX * wallX + wallY * wallY +
				wallZ * wallZ);
		if (!Double.isFinite(normalLength) || normalLength < 1.0e-12D) {
			return;
		}
		wallX /= normalLength;
		wallY /= normalLength;
		wallZ /= normalLength;
		double incoming = vx[slot] * wallX + vy[slot] * wallY + vz[slot] * wallZ;
		if (incoming >= 0.0D) {
			return;
		}
		double initial = vx[slot] * vx[slot] + vy[slot] * vy[slot] +
				vz[slot] * vz[slot];
		double speed = Math.sqrt(initial);
		if (!Double.isFinite(speed) || speed < 1.0e-12D) {
			return;
		}
		double edge = wallX * wallX + wallZ * wallZ;
		double variation = clamp((side[slot] - 0.9D) * 5.0D);
		double alongWall = WALL_REBOUND_NORMAL_MIN +
				WALL_REBOUND_NORMAL_RANGE * variation;
		double reflection = -incoming * (1.0D - (1.0D - alongWall) * edge);
		double tangentX = vx[slot] - wallX * incoming;
		double tangentY = vy[slot] - wallY * incoming;
		double tangentZ = vz[slot] - wallZ * incoming;
		double tangent = tangentX * tangentX + tangentY * tangentY +
				tangentZ * tangentZ;
		// Head-on hit: pick a fallback tangent direction so the rebound fans out
		if (tangent <= initial * 1.0e-12D) {
			// Capping the reflected part keeps at least fan times the speed in the plane on
			// floors. Walls build a tangent with upward component edge, twisted by spin. Floors
			// pick ±x by side, with z taken from spin.
			double fan = 0.10D + 0.06D * variation;
			reflection = Math.min(reflection, speed * Math.sqrt(
					1.0D - fan * fan * (1.0D - edge)));
			if (edge > 1.0e-12D) {
				double horizontalX = spin[slot] * 30.0F;
				tangentX = -wallX * wallY - wallZ * horizontalX;
				tangentY = edge;
				tangentZ = -wallZ * wallY + wallX * horizontalX;
			} else {
				tangentX = variation < 0.5D ? -1.0D : 1.0D;
				tangentY = 0.0D;
				tangentZ = spin[slot] / 0.006D;
			}
		}
		// Removing the normal component and rescaling the tangent to speed² − reflection² keeps
		// the total speed equal to the incoming speed.
		double normalProjection = tangentX * wallX + tangentY * wallY +
				tangentZ * wallZ;
		tangentX -= wallX * normalProjection;
		tangentY -= wallY * normalProjection;
		tangentZ -= wallZ * normalProjection;
		tangent = tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ;
		double residual = Math.max(0.0D, initial - reflection * reflection);
		double tangentScale = Math.sqrt(residual / tangent);
		vx[slot] = tangentX * tangentScale + wallX * reflection;
		vy[slot] = tangentY * tangentScale + wallY * reflection;
		vz[slot] = tangentZ * tangentScale + wallZ * reflection;
		axisX[slot] = vx[slot] / speed;
		axisY[slot] = vy[slot] / speed;
		axisZ[slot] = vz[slot] / speed;
		// Recording the hit age restarts move's alignment ramp from zero.
		collisionAge[slot] = age;
	}

	public boolean active(int slot) {
		return blinkState[slot] != 0;
	}

	public void refreshAlpha(int slot, int age, float phase, float cell,
			boolean cameraBlocked, boolean recoveryChanged, boolean recoveryDue) {
		// State 2 marks a blocked camera and 1 an exposed one. The blink clock always catches up,
		// but alpha is resampled only when recovery is due and either recovery or exposure
		// changed; otherwise the previous alpha stays.
		byte state = (byte) (cameraBlocked ? 2 : 1);
		boolean exposedChanged = blinkState[slot] != state;
		blinkState[slot] = state;
		advanceBlink(slot, age);
		if (recoveryDue && (recoveryChanged || exposedChanged)) {
			sampleAlpha(slot, age, phase, cell);
		}
	}

	public void updateAlpha(int slot, int age, float phase, float cell) {
		advanceBlink(slot, age);
		sampleAlpha(slot, age, phase, cell);
	}

	/**
	 * Catches blinkAge up to age one tick at a time. Each tick consumes blinkSpeedFactor units of
	 * fractional motion and applies one damped speed step whenever motion progress wraps to 0;
	 * factor 1.5 gives three steps over two ticks, and factor 0 gives none. blinkProgress then
	 * follows slowProgress but rises by at most 0.05 per tick, so a full ramp takes at least 20
	 * ticks, while drops apply at once.
	 */
	private void advanceBlink(int slot, int age) {
		while (blinkAge[slot] < age) {
			double remaining = blinkSpeedFactor[slot];
			while (remaining > 0.0D) {
				if (blinkMotionProgress[slot] == 0.0D) {
					blinkMotionAge[slot]++;
					blinkSpeed[slot] = dampedSpeed(blinkSpeed[slot],
							blinkMotionAge[slot], blinkLifetime[slot]);
				}
				double missing = 1.0D - blinkMotionProgress[slot];
				double progress = Math.min(remaining, missing);
				blinkMotionProgress[slot] = progress == missing
						? 0.0D : blinkMotionProgress[slot] + progress;
				remaining -= progress;
			}
			double slow = slowProgress(blinkSpeed[slot], initialSpeed[slot]);
			blinkProgress[slot] = Math.min(slow,
					blinkProgress[slot] + 0.05D);
			blinkAge[slot]++;
		}
	}

	/**
	 * Alpha stays 1 until the simulated speed has slowed. Strength grows with eased slowdown up to
	 * 0.88 times the amplitude trait, capped at 1. The pulse blends from sin² of the phase toward
	 * a smoothstep of |sin| as slowing completes. The phase advances 2π every 12 × period ticks
	 * (at least 2), offset by phase × 20 ticks, cell, blinkPhase and a small sine wobble. Full
	 * slowdown with amplitude 1 dips alpha to 0.12 at each peak.
	 */
	private void sampleAlpha(int slot, int age, float phase, float cell) {
		double slow = blinkProgress[slot];
		if (slow <= 0.0D) {
			alpha[slot] = 1.0F;
			return;
		}
		double smooth = slow * slow * (3.0D - 2.0D * slow);
		double slowEase = Math.pow(smooth, 2.35D);
		double level = 0.76D * slowEase + 0.12D * smooth(clamp(slow * 4.0D));
		double pulseAmplitude = Math.min(1.0D, level * amplitude[slot]);
		double deformation = 0.18D * slowEase *
				Math.sin(age * frequency[slot] + jitterPhase[slot]);
		double phaseAngle = (age + phase * BLINK_RAMP_TICKS) *
				(Math.PI * 2.0D / Math.max(2.0D, 12.0D * period[slot])) +
				cell + blinkPhase[slot] + deformation;
		double doubleCycle = 0.5D - 0.5D * Math.cos(2.0D * phaseAngle);
		double normal = Math.abs(Math.sin(phaseAngle));
		double ellipse = normal * normal * (3.0D - 2.0D * normal);
		double pulse = doubleCycle + (ellipse - doubleCycle) * Math.pow(slowEase, 1.4D);
		alpha[slot] = (float) Math.max(0.0D,
				Math.min(1.0D, 1.0D - pulseAmplitude * pulse));
	}

	public float alpha(int slot) {
		return alpha[slot];
	}

	/**
	 * Resets blink and motion state and marks the slot inactive; axis and traits stay, and
	 * initialize overwrites them.
	 */
	public void clear(int slot) {
		initialSpeed[slot] = 0.0D;
		blinkState[slot] = 0;
		blinkProgress[slot] = 0.0D;
		blinkAge[slot] = 0;
		blinkSpeed[slot] = blinkSpeedFactor[slot] = blinkMotionProgress[slot] = 0.0D;
		blinkLifetime[slot] = 0;
		blinkMotionAge[slot] = 0;
		collisionAge[slot] = -1;
		alpha[slot] = 1.0F;
	}

	public void clear() {
		Arrays.fill(initialSpeed, 0.0D);
		Arrays.fill(blinkState, (byte) 0);
		Arrays.fill(blinkProgress, 0.0D);
		Arrays.fill(blinkAge, 0);
		Arrays.fill(blinkSpeed, 0.0D);
		Arrays.fill(blinkSpeedFactor, 0.0D);
		Arrays.fill(blinkMotionProgress, 0.0D);
		Arrays.fill(blinkLifetime, 0);
		Arrays.fill(blinkMotionAge, 0);
		Arrays.fill(collisionAge, -1);
		Arrays.fill(alpha, 1.0F);
	}

	/**
	 * Copies every per-slot array entry, so slot to continues exactly as from would.
	 */
	public void copy(int from, int to) {
		initialSpeed[to] = initialSpeed[from];
		blinkState[to] = blinkState[from];
		blinkProgress[to] = blinkProgress[from];
		blinkAge[to] = blinkAge[from];
		blinkSpeed[to] = blinkSpeed[from];
		blinkSpeedFactor[to] = blinkSpeedFactor[from];
		blinkMotionProgress[to] = blinkMotionProgress[from];
		blinkLifetime[to] = blinkLifetime[from];
		blinkMotionAge[to] = blinkMotionAge[from];
		axisX[to] = axisX[from];
		axisY[to] = axisY[from];
		axisZ[to] = axisZ[from];
		collisionAge[to] = collisionAge[from];
		period[to] = period[from];
		amplitude[to] = amplitude[from];
		blinkPhase[to] = blinkPhase[from];
		frequency[to] = frequency[from];
		jitterPhase[to] = jitterPhase[from];
		side[to] = side[from];
		spin[to] = spin[from];
		swirl[to] = swirl[from];
		orbit[to] = orbit[from];
		alpha[to] = alpha[from];
	}

	private static float trait(long seed, long salt, double floor,
			double span) {
		return (float) (floor + MathUtil.unit(seed, 0L, salt) * span);
	}

	/**
	 * Damps the current speed, then steers the direction. A base heading blends the stored axis
	 * toward +Y by up to 0.9 times alignment, a lean of about 0.06 at age 1 that reaches the 0.9
	 * cap from age 36. A swirl offset around that heading rotates with orbit, swirl, spin and
	 * jitter. The result is mixed into the current direction with at most 30% weight, then scaled
	 * to the damped speed.
	 */
	private static void move(int slot, int age, int lifetime,
			double[] vx, double[] vy, double[] vz, double initialSpeed,
			double baseX, double baseY, double baseZ, float frequency,
			float jitterPhase, float side, float spin, float swirl, float orbit,
			double alignment) {
		double speed = Math.sqrt(vx[slot] * vx[slot] + vy[slot] * vy[slot] +
				vz[slot] * vz[slot]);
		double next = dampedSpeed(speed, age, lifetime);
		double slow = smooth(slowProgress(speed, initialSpeed));
		double accel = 0.058D + 0.010D * slow;
		accel *= 1.0D + 7.0D * smooth(clamp((age - 1) / 8.0D));
		accel += 0.45D * smooth(clamp((age - 12) / 24.0D));
		double vertical = Math.min(0.90D, accel) * alignment;
		double horizontalScale = 1.0D - vertical;
		double axisX = baseX * horizontalScale;
		double axisY = baseY * horizontalScale + vertical;
		double axisZ = baseZ * horizontalScale;
		double axisLength = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		if (axisLength < 1.0e-12D) {
			axisX = 0.0D;
			axisY = 1.0D;
			axisZ = 0.0D;
		} else {
			axisX /= axisLength;
			axisY /= axisLength;
			axisZ /= axisLength;
		}
		// The perpendicular drops the axis component that dominates, so it does not collapse when
		// the heading is near vertical; both choices have zero dot product with the axis.
		double perpX = Math.abs(axisY) > 0.85D ? 0.0D : -axisZ;
		double perpY = Math.abs(axisY) > 0.85D ? axisZ : 0.0D;
		double perpZ = Math.abs(axisY) > 0.85D ? -axisY : axisX;
		double perpLength = Math.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);
		if (perpLength < 1.0e-12D) {
			perpX = 1.0D;
			perpY = 0.0D;
			perpZ = 0.0D;
		} else {
			perpX /= perpLength;
			perpY /= perpLength;
			perpZ /= perpLength;
		}
		// spin = axis × perp completes an orthonormal frame for the swirl offset.
		double spinX = axisY * perpZ - axisZ * perpY;
		double spinY = axisZ * perpX - axisX * perpZ;
		double spinZ = axisX * perpY - axisY * perpX;
		double jitter = Math.sin(age * frequency + jitterPhase);
		double angle = orbit + age * (0.055D * swirl + spin) + 0.35D * jitter;
		double angleSpread = 0.032D * (0.3D + 0.7D * slow) *
				side * (0.25D + 0.75D * smooth(clamp((age - 1) / 8.0D)));
		angleSpread += 0.0125D * slow * jitter;
		double phi = Math.max(0.0D, angleSpread) * alignment;
		double cosPhi = Math.cos(angle);
		double sinPhi = Math.sin(angle);
		double nextX = axisX + (perpX * cosPhi + spinX * sinPhi) * phi;
		double nextY = axisY + (perpY * cosPhi + spinY * sinPhi) * phi;
		double nextZ = axisZ + (perpZ * cosPhi + spinZ * sinPhi) * phi;
		double nextLength = Math.sqrt(nextX * nextX + nextY * nextY + nextZ * nextZ);
		nextX /= nextLength;
		nextY /= nextLength;
		nextZ /= nextLength;
		double inertia = Math.min(0.30D, (0.08D + 0.14D * slow) *
				smooth(clamp((age - 1) / 8.0D)));
		if (speed > 1.0e-12D) {
			nextX = vx[slot] / speed * (1.0D - inertia) + nextX * inertia;
			nextY = vy[slot] / speed * (1.0D - inertia) + nextY * inertia;
			nextZ = vz[slot] / speed * (1.0D - inertia) + nextZ * inertia;
		}
		nextLength = Math.sqrt(nextX * nextX + nextY * nextY + nextZ * nextZ);
		if (nextLength < 1.0e-12D) {
			nextX = axisX;
			nextY = axisY;
			nextZ = axisZ;
			nextLength = 1.0D;
		}
		double scale = next / nextLength;
		vx[slot] = nextX * scale;
		vy[slot] = nextY * scale;
		vz[slot] = nextZ * scale;
	}

	/**
	 * Multiplies by 0.985 at age 0, falling linearly to 0.9 at lifetime, never below 0.012; speed
	 * 0.5 at half life gives 0.471.
	 */
	private static double dampedSpeed(double speed, int age, int lifetime) {
		double range = Math.min(1.0D,
				(double) age / Math.max(1, lifetime));
		return Math.max(MIN_FLIGHT_SPEED,
				speed * (0.985D - 0.085D * range));
	}

	/**
	 * Gives 0 at the initial speed and 1 once speed has halved; speed at 0.75 of initial gives
	 * 0.5, and a near-zero initial speed counts as fully slowed.
	 */
	public static double slowProgress(double speed, double initialSpeed) {
		return initialSpeed > 1.0e-12D
				? clamp((1.0D - speed / initialSpeed) / 0.5D) : 1.0D;
	}

	private static double clamp(double value) {
		return Math.max(0.0D, Math.min(1.0D, value));
	}

	private static double smooth(double value) {
		return value * value * (3.0D - 2.0D * value);
	}
}
