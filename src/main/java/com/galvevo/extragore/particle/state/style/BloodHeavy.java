/*
 * Holds per-slot bounce state for heavy blood particles in parallel arrays and turns collisions
 * into new velocities that are written into the caller's velocity arrays. A slot is set up with
 * initialize, and beginTick is called at the start of each tick. While a particle flies, air
 * adjusts its velocity; on contact, bounceGround or bounceOther does. The first ground contact
 * picks a bounce mode, a duration and a bounce budget. Later ground bounces use up that budget
 * until the particle settles, and near the end they may start one short totter phase. Every static
 * response function writes into a single shared Response, so its fields hold only until the next
 * call.
 */
package com.galvevo.extragore.particle.state.style;

import com.galvevo.extragore.particle.common.MathUtil;

public final class BloodHeavy {
    /**
     * Scratch output of the static response functions. x, y and z are the new velocity, and
     * horizontal is the outgoing horizontal speed. spring, sticky and graze are the factors that
     * tryStartTotter reads right after a ground bounce.
     */
    public static final class Response {
        public double x, y, z, horizontal, spring, sticky, graze;
        public float rotationDelta;
        public int wobbleTicks;
        public boolean microHop, wantsTotter;
    }

    /**
     * Bounce modes. AROUND gets longer durations, more bounces and looser speed limits than SMALL,
     * and NONE gets no bounce phase at all.
     */
    public static final byte NONE = 0;
    public static final byte SMALL = 1;
    public static final byte AROUND = 2;

    /**
     * Every per-slot array is sized to the capacity and indexed by slot number; copy and clear
     * must touch all of them.
     */
    private final long[] seed;
    private final float[] viscosity, rotation, phase, totterSpin, totterAmplitude;
    private final int[] currentAge, startAge, endAge, bounceCount, bounceMaximum;
    /**
     * totterEndAge is -1 when no totter is running, and floorUntil is the last age at which floor
     * still counts.
     */
    private final int[] totterEndAge, wobbleTicks, floorUntil;
    private final byte[] mode;
    private final boolean[] usedTotter;
    /**
     * floor is NaN when there is no recent ground contact, and popHeight is 0 then.
     */
    private final double[] floor, popHeight;
    private final Response response = new Response();

    public BloodHeavy(int capacity) {
        // Capacities outside 1..66561 are rejected.
        if (capacity < 1 || capacity > 66561) throw new IllegalArgumentException("Invalid HEAVY capacity");
        seed = new long[capacity]; viscosity = new float[capacity]; rotation = new float[capacity]; phase = new float[capacity];
        totterSpin = new float[capacity]; totterAmplitude = new float[capacity];
        currentAge = new int[capacity]; startAge = new int[capacity]; endAge = new int[capacity]; bounceCount = new int[capacity]; bounceMaximum = new int[capacity];
        totterEndAge = new int[capacity]; wobbleTicks = new int[capacity]; floorUntil = new int[capacity];
        mode = new byte[capacity]; usedTotter = new boolean[capacity]; floor = new double[capacity]; popHeight = new double[capacity];
        // Needed because zeroed arrays would leave startAge at 0, which looks like ground already
        // initialized, and would leave floor at 0 rather than NaN.
        clear();
    }

    public void initialize(int i, long stableSeed, float rawViscosity, float initialRotation) {
        clear(i);
        seed[i] = stableSeed;
        // A non-finite viscosity falls back to 0.35, and any other value is clamped to 0..1.
        float v = Float.isFinite(rawViscosity) ? Math.max(0, Math.min(1, rawViscosity)) : 0.35f;
        // smoothstep of the clamped viscosity
        viscosity[i] = v * v * (3 - 2 * v);
        rotation[i] = Float.isFinite(initialRotation) ? initialRotation : 0;
        // A per-particle phase offset, so that air wobble differs between particles with the same
        // rotation.
        phase[i] = (float) MathUtil.unit(stableSeed, 0, 0x287);
    }

    /**
     * Call once per tick before the bounce or air methods. A floor set by a bounce at age a stays
     * valid through age a+2 and is cleared from a+3 on.
     */
    public void beginTick(int i, int age) {
        currentAge[i] = age;
        if (age > floorUntil[i]) floor[i] = Double.NaN;
        if (totterEndAge[i] >= 0 && age >= totterEndAge[i]) clearTotter(i);
    }

    /**
     * Returns false, with the velocity arrays left as they were, once the particle should settle.
     * On the first contact, startAge is still -1, so the mode and budget get fixed here.
     */
    public boolean bounceGround(int i, int age, double physicalFloor, double[] vx, double[] vy, double[] vz) {
        currentAge[i] = age;
        if (startAge[i] < 0) initializeGround(i, age, vx[i], vy[i], vz[i]);
        boolean totter = tottering(i, age);
        // Once the bounce budget or time is used up and no totter is running, the particle stops.
        if (!active(i, age) && !totter) {
            stopMotion(i);
            return false;
        }
        double horizontal = Math.sqrt(vx[i] * vx[i] + vz[i] * vz[i]);
        double metric = Math.max(0, -vy[i]) + horizontal * (totter ? 0.45 : 0.55);
        // Too little energy also stops it. Example: with viscosity 0.5 the threshold is
        // 0.014+0.006 = 0.020, and vy -0.01 with horizontal 0.01 gives 0.01+0.0055 = 0.0155, so it
        // stops.
        if (metric < (totter ? 0.01 : 0.014) + 0.012 * viscosity[i]) {
            stopMotion(i);
            return false;
        }

        if (totter) {
            totter(response, seed[i], age, rotation[i], totterSpin[i], totterAmplitude[i], vx[i], vz[i]);
            // The spin flips sign on each totter bounce and shrinks, which makes the particle rock
            // back and forth.
            totterSpin[i] = -response.rotationDelta * (float) (0.82 + 0.08 * MathUtil.unit(seed[i], age, 0x289));
            totterAmplitude[i] *= 0.86f;
            // The totter ends early once the amplitude has decayed, or when the next tick would
            // reach its end age.
            if (totterAmplitude[i] < 0.0012f || age + 1 >= totterEndAge[i]) clearTotter(i);
        } else {
            ground(response, seed[i], age, mode[i], bounceCount[i], bounceMaximum[i], startAge[i], endAge[i], viscosity[i], rotation[i], vx[i], vy[i], vz[i]);
            // usedTotter is reset only by clear, so each particle totters at most once.
            if (response.wantsTotter && !usedTotter[i]) tryStartTotter(i, age);
            // A micro hop uses up the whole budget, so active turns false and the next contact
            // stops the particle unless a totter has begun.
            if (response.microHop) bounceCount[i] = bounceMaximum[i];
            else bounceCount[i]++;
        }
        applyResponse(i, vx, vy, vz);
        floor[i] = physicalFloor;
        floorUntil[i] = age + 2;
        // Example: response.y 0.0675 gives 0.003+0.005*0.5 = 0.0055. Any y of 0.135 or more caps
        // it at 0.008.
        popHeight[i] = 0.003 + 0.005 * Math.min(1, response.y / 0.135);
        return true;
    }

    /**
     * Walls and other non-ground faces, with n as the surface normal. This clears the floor but
     * leaves mode, budget and totter alone.
     */
    public void bounceOther(int i, int age, double nx, double ny, double nz, double[] vx, double[] vy, double[] vz) {
        currentAge[i] = age;
        floor[i] = Double.NaN; floorUntil[i] = -1; popHeight[i] = 0;
        other(response, seed[i], age, viscosity[i], nx, ny, nz, vx[i], vy[i], vz[i]);
        applyResponse(i, vx, vy, vz);
    }

    public void air(int i, int age, double[] vx, double[] vy, double[] vz) {
        air(i, age, vx, vy, vz, false);
    }

    /**
     * With initialFlight set, damping still applies but the horizontal speed caps are skipped.
     */
    public void air(int i, int age, double[] vx, double[] vy, double[] vz, boolean initialFlight) {
        response.x = vx[i]; response.y = vy[i]; response.z = vz[i];
        if (wobbleTicks[i] > 0) {
            // Wobble fades out over its last 20 ticks; for example, 10 ticks left gives strength
            // 0.5.
            double strength = Math.min(1, wobbleTicks[i] / 20.0);
            double t = (age + phase[i] * 20) * 0.35 + rotation[i];
            double amplitude = 0.00135 * strength;
            response.x += Math.cos(t) * amplitude + Math.cos(t * 1.7 + 1) * amplitude * 0.3;
            response.z += Math.sin(t) * amplitude + Math.sin(t * 1.7 + 1) * amplitude * 0.3;
            response.x *= 0.975; response.z *= 0.975;
            if (!initialFlight) clampHorizontal(response, 0.11);
            wobbleTicks[i]--;
        }
        // Damping and totter sway apply only while the particle is falling.
        if (response.y < 0) {
            double damp;
            double horizontalLimit;
            if (tottering(i, age)) {
                // The fraction left of the totter's final 10 ticks, which scales sway and spin
                // down as the totter ends.
                double remaining = Math.min(1, Math.max(0, (totterEndAge[i] - age) / 10.0));
                double amplitude = totterAmplitude[i] * (0.45 + 0.55 * remaining);
                double angle = rotation[i] + (age + phase[i] * 17) * 0.82;
                response.x += Math.cos(angle) * amplitude;
                response.z += Math.sin(angle) * amplitude;
                // While tottering, the fall speed is capped at 0.04 and the fall itself is damped
                // by 6%.
                response.y = Math.max(-0.04, response.y * 0.94);
                rotation[i] += totterSpin[i] * (0.55f + 0.45f * (float) remaining);
                totterSpin[i] *= 0.985f;
                totterAmplitude[i] *= 0.992f;
                // Keeps the wobble running at least 2 more ticks for as long as the totter lasts.
                wobbleTicks[i] = Math.max(wobbleTicks[i], 2);
                damp = 0.972;
                horizontalLimit = 0.065;
            } else if (active(i, age)) {
                damp = mode[i] == AROUND ? 0.97 : 0.96;
                horizontalLimit = mode[i] == AROUND ? 0.095 : 0.065;
            } else {
                damp = 0.985;
                horizontalLimit = 0.100;
            }
            response.x *= damp; response.z *= damp;
            if (!initialFlight) clampHorizontal(response, horizontalLimit);
        }
        vx[i] = response.x; vy[i] = response.y; vz[i] = response.z;
    }

    public float rotation(int i) { return rotation[i]; }
    public double floorY(int i) { return floor[i]; }
    public double popHeight(int i) { return popHeight[i]; }
    public int bounceCount(int i) { return bounceCount[i]; }
    public int bounceMaximum(int i) { return bounceMaximum[i]; }
    public int bounceEndAge(int i) { return endAge[i]; }
    public byte mode(int i) { return mode[i]; }
    public boolean tottering(int i, int age) { return totterEndAge[i] >= 0 && age < totterEndAge[i]; }

    /**
     * Setting bounceCount to the maximum makes active false. If there was never a ground contact,
     * start and end are pinned to the current age, so a later contact won't pick a mode; the mode
     * stays NONE.
     */
    public void stopMotion(int i) {
        floor[i] = Double.NaN; floorUntil[i] = -1; popHeight[i] = 0;
        clearTotter(i); wobbleTicks[i] = 0; bounceCount[i] = bounceMaximum[i];
        if (startAge[i] < 0) { startAge[i] = currentAge[i]; endAge[i] = currentAge[i]; }
    }

    private void initializeGround(int i, int age, double x, double y, double z) {
        startAge[i] = age; bounceCount[i] = 0; clearTotter(i);
        double impact = impact(x, y, z, viscosity[i]);
        mode[i] = mode(x, y, z, impact);
        // NONE ends the bounce phase at once, with a budget of zero.
        if (mode[i] == NONE) { endAge[i] = age; bounceMaximum[i] = 0; return; }
        endAge[i] = age + duration(mode[i], impact, viscosity[i], seed[i], age);
        bounceMaximum[i] = maximum(mode[i], impact, viscosity[i], seed[i], age);
    }

    private boolean active(int i, int age) {
        // Bounces stay active only after a mode has been chosen, and only while both the time and
        // the bounce budget remain.
        return mode[i] != NONE && startAge[i] >= 0 && age < endAge[i] && bounceCount[i] < bounceMaximum[i];
    }

    private void tryStartTotter(int i, int age) {
        // Example: horizontal 0.02, sticky 0.62 and graze 0.5 give 0.18+0.1+0.1064+0.08 = 0.4664.
        double chance = Math.min(1, 0.18 + response.horizontal * 5 + (1 - response.sticky) * 0.28 + response.graze * 0.16);
        if (MathUtil.unit(seed[i], age, 0x28B) > chance) return;
        // The totter lasts 4 to 11 ticks, and a springier bounce makes it longer.
        int duration = Math.min(11, Math.max(4, 4 + randomInt(seed[i], age, 0x28D, 4) + (int) Math.round(4 * response.spring)));
        totterEndAge[i] = age + duration;
        usedTotter[i] = true;
        totterSpin[i] = (float) ((0.14 + response.horizontal * 2.2 + response.graze * 0.12) * sign(seed[i], age, 0x28F));
        // The sway amplitude is bounded to 0.0022..0.014.
        totterAmplitude[i] = (float) Math.min(0.014, Math.max(0.0022, 0.0022 + response.horizontal * 0.12 + (1 - response.sticky) * 0.0025));
    }

    private void applyResponse(int i, double[] vx, double[] vy, double[] vz) {
        vx[i] = response.x; vy[i] = response.y; vz[i] = response.z;
        // Rotation builds up across bounces, and wobble takes the larger value, so a shorter new
        // wobble never cuts an ongoing one short.
        rotation[i] += response.rotationDelta;
        wobbleTicks[i] = Math.max(wobbleTicks[i], response.wobbleTicks);
    }

    private void clearTotter(int i) { totterEndAge[i] = -1; totterAmplitude[i] = totterSpin[i] = 0; }

    /**
     * Resets one slot to the unused state: sentinel -1 ages, NaN floor and no mode.
     */
    public void clear(int i) {
        seed[i] = 0; viscosity[i] = rotation[i] = phase[i] = 0; currentAge[i] = bounceCount[i] = bounceMaximum[i] = wobbleTicks[i] = 0;
        startAge[i] = endAge[i] = floorUntil[i] = -1; mode[i] = NONE; usedTotter[i] = false;
        floor[i] = Double.NaN; popHeight[i] = 0; clearTotter(i);
    }
    public void clear() { for (int i = 0; i < seed.length; i++) clear(i); }
    /**
     * Copies every per-slot field. The shared response isn't slot state and isn't copied.
     */
    public void copy(int from, int to) {
        seed[to] = seed[from]; viscosity[to] = viscosity[from]; rotation[to] = rotation[from]; phase[to] = phase[from];
        totterSpin[to] = totterSpin[from]; totterAmplitude[to] = totterAmplitude[from]; currentAge[to] = currentAge[from]; startAge[to] = startAge[from];
        endAge[to] = endAge[from]; bounceCount[to] = bounceCount[from]; bounceMaximum[to] = bounceMaximum[from]; totterEndAge[to] = totterEndAge[from];
        wobbleTicks[to] = wobbleTicks[from]; floorUntil[to] = floorUntil[from]; mode[to] = mode[from]; usedTotter[to] = usedTotter[from];
        floor[to] = floor[from]; popHeight[to] = popHeight[from];
    }

    /**
     * Example: y -0.155 with no horizontal motion gives down 0.155, so 0.66*0.5 = 0.33, scaled by
     * 1-0.42*viscosity. A slow contact below both thresholds scores 0.
     */
    public static double impact(double x, double y, double z, float viscosity) {
        double down = Math.max(0, -y);
        double h = Math.sqrt(x * x + z * z);
        if (down < 0.04 && h < 0.018) return 0;
        return clamp(0.66 * clamp((down - 0.035) / 0.24) + 0.34 * clamp((h - 0.008) / 0.165)) * (1 - 0.42 * viscosity);
    }
    public static byte mode(double x, double y, double z, double impact) {
        if (impact <= 0.06) return NONE;
        double down = clamp((Math.max(0, -y) - 0.035) / 0.24);
        double horizontal = clamp((Math.sqrt(x * x + z * z) - 0.008) / 0.165);
        // A wide sideways hit, a strong impact, or a steep hit with some sideways motion gives
        // AROUND. For example, impact 0.33 with no horizontal motion gives SMALL.
        return horizontal >= 0.12 || impact >= 0.46 || (down >= 0.55 && horizontal >= 0.08) ? AROUND : SMALL;
    }
    public static int duration(byte mode, double impact, float viscosity, long seed, int age) {
        // Example: SMALL with impact 0.33 and viscosity 0 gives 8+round(3.3) = 11 plus a random
        // term, clamped to 8..18.
        return mode == AROUND
                ? clamp(11 + (int) Math.round(15 * impact * (1.05 - 0.22 * viscosity)) + randomInt(seed, age, 0x259, 5), 11, 28)
                : clamp(8 + (int) Math.round(10 * impact * (1 - 0.28 * viscosity)) + randomInt(seed, age, 0x25B, 3), 8, 18);
    }
    public static int maximum(byte mode, double impact, float viscosity, long seed, int age) {
        // Example: SMALL with impact 0.33 and viscosity 0 gives 2+round(0.99) = 3 plus a random
        // term, clamped to 2..5.
        return mode == AROUND
                ? clamp(3 + (int) Math.round(4 * impact * (1 - 0.15 * viscosity)) + randomInt(seed, age, 0x25D, 3), 3, 8)
                : clamp(2 + (int) Math.round(3 * impact * (1 - 0.2 * viscosity)) + randomInt(seed, age, 0x25F, 2), 2, 5);
    }

    /**
     * Settling is the larger of the used bounce fraction and 0.9 times the time progress, and
     * spring is what remains. Example: SMALL, down 0.155, no sideways motion, first bounce,
     * viscosity 0: the raw restitution 0.2995 is capped at 0.25, so out.y = clamp(0.03875, 0.022,
     * 0.088) = 0.03875.
     */
    public static void ground(Response out, long seed, int age, byte mode, int count, int maximum, int start, int end, float viscosity, float rotation, double x, double y, double z) {
        double down = Math.max(0, -y), horizontal = Math.sqrt(x * x + z * z), progress = clamp((age - start) / (double) Math.max(1, end - start));
        double settling = Math.max(clamp(count / (double) Math.max(1, maximum)), progress * 0.9);
        double spring = 1 - settling, sticky = 0.24 + 0.76 * viscosity;
        double steep = clamp(down / Math.max(1.0E-6, down + horizontal)), graze = 1 - steep;
        double energy = clamp(Math.sqrt(x * x + y * y + z * z) / 0.22);
        boolean around = mode == AROUND;
        double restitution = (around ? 0.24 : 0.17) + spring * (around ? 0.14 : 0.10) + energy * 0.04;
        restitution = clamp(restitution * (1 - 0.36 * sticky) * (0.88 + 0.22 * steep), 0.06, around ? 0.34 : 0.25);
        double minimumUp = (around ? 0.014 : 0.010) + spring * 0.012;
        // Nearly resting contacts get a smaller minimum rebound.
        if (horizontal < 0.01 && down < 0.06) minimumUp *= 0.8;
        out.y = clamp(down * restitution, minimumUp, around ? 0.135 : 0.088);
        double tangent = (around ? 0.82 : 0.68) + graze * 0.12 - sticky * 0.15 - settling * (around ? 0.12 : 0.18);
        tangent = clamp(tangent, 0.28, 0.92);
        double skid = down * (around ? 0.12 : 0.08) * (1 - sticky) * (0.45 + 0.55 * spring), yaw = (around ? 0.65 : 0.28) * (0.35 + 0.65 * spring) * (graze > 0.45 ? 0.75 : 1);
        double speed, angle;
        // A moving particle keeps its heading, turned by a random yaw. A still one takes its
        // heading from the stored rotation.
        if (horizontal > 1.0E-6) { speed = horizontal * tangent + skid * (0.45 + 0.55 * (1 - graze)); angle = Math.atan2(z, x) + signed(seed, age, 0x261) * yaw; }
        else { speed = 0.008 + skid; angle = rotation + signed(seed, age, 0x263) * 0.525; }
        double micro = (0.0012 + 0.0030 * spring) * (1 - 0.4 * sticky);
        out.x = Math.cos(angle) * speed + signed(seed, age, 0x265) * 0.5 * micro;
        out.z = Math.sin(angle) * speed + signed(seed, age, 0x267) * 0.5 * micro;
        double outgoing = Math.sqrt(out.x * out.x + out.z * out.z);
        out.rotationDelta = (float) ((0.16 + 0.42 * (1 - sticky) + 0.24 * graze) * sign(seed, age, 0x269));
        double maximumH = (around ? 0.10 : 0.06) * (0.55 + 0.45 * spring) + graze * 0.018;
        // outgoing was measured before this clamp, so horizontal reports the speed before capping.
        clampHorizontal(out, clamp(maximumH, 0.02, around ? 0.115 : 0.07));
        out.horizontal = outgoing; out.spring = spring; out.sticky = sticky; out.graze = graze;
        // A totter is wanted only on the last bounces. With maximum 3, that means from count 1 on.
        out.wantsTotter = count + 1 >= Math.max(1, maximum - 1) && outgoing > 0.010 && out.y < 0.040;
        out.microHop = (down < 0.028 && outgoing < 0.012 && out.y < 0.014) || (count + 1 >= maximum && out.y < 0.010 && outgoing < 0.010);
        out.wobbleTicks = (around ? 7 : 4) + (int) Math.round(5 * spring);
    }

    public static void totter(Response out, long seed, int age, float rotation, float spin, float amplitude, double x, double z) {
        // A near-zero spin is replaced with 0.18 of random sign, so a totter always turns.
        double horizontal = Math.sqrt(x * x + z * z), turn = Math.abs(spin) < 0.0001 ? 0.18 * sign(seed, age, 0x26B) : spin;
        double angle = rotation + turn * (2 + MathUtil.unit(seed, age, 0x26D) * 0.6);
        double lateral = clamp(0.010 + amplitude * 2.6 + horizontal * 0.35, 0.010, 0.030);
        out.x = Math.cos(angle) * lateral; out.z = Math.sin(angle) * lateral;
        out.y = Math.min(0.028, 0.010 + MathUtil.unit(seed, age, 0x26F) * 0.010 + horizontal * 0.060);
        out.rotationDelta = (float) turn; out.wobbleTicks = 5; out.horizontal = lateral; out.wantsTotter = false; out.microHop = false;
    }

    public static void other(Response out, long seed, int age, float viscosity, double nx, double ny, double nz, double x, double y, double z) {
        double dot = x * nx + y * ny + z * nz, toward = Math.max(0, -dot);
        // The velocity is split into a normal part (dot) and a tangent part t. toward is the speed
        // into the surface.
        double tx = x - nx * dot, ty = y - ny * dot, tz = z - nz * dot, length = Math.sqrt(tx * tx + ty * ty + tz * tz);
        double wx, wy, wz;
        // The side axis w is the unit tangent direction. When the velocity lies along the normal,
        // it falls back to ±x for near-vertical normals, or to a horizontal perpendicular
        // otherwise.
        if (length > 1.0E-12) { wx = tx / length; wy = ty / length; wz = tz / length; }
        else if (Math.abs(ny) > 0.7) { double sign = sign(seed, age, 0x271); wx = sign; wy = 0; wz = 0; }
        else { double sign = sign(seed, age, 0x271); wx = nz * sign; wy = 0; wz = -nx * sign; }
        // second tangent axis: normal cross first tangent
        double ux = ny * wz - nz * wy, uy = nz * wx - nx * wz, uz = nx * wy - ny * wx;
        double impact = clamp((toward - 0.006) / 0.14), sticky = 0.30 + 0.70 * viscosity;
        double restitution = (0.16 + 0.14 * MathUtil.unit(seed, age, 0x273)) * (1 - 0.24 * sticky);
        double tangent = (0.46 + 0.36 * MathUtil.unit(seed, age, 0x275)) * (1 - 0.10 * sticky);
        double escape = (0.004 + 0.012 * MathUtil.unit(seed, age, 0x277)) * (0.7 + 0.6 * impact);
        double side = signed(seed, age, 0x279) * (0.003 + 0.017 * MathUtil.unit(seed, age, 0x27B)) * (0.45 + 0.55 * impact);
        double up = signed(seed, age, 0x27D) * (0.008 * MathUtil.unit(seed, age, 0x27F)) * (0.35 + 0.65 * impact);
        double rebound = Math.max(toward * restitution, escape), down = (0.010 + 0.014 * MathUtil.unit(seed, age, 0x281)) * (0.85 + 0.15 * sticky);
        out.x = tx * tangent + nx * rebound + wx * side + ux * up;
        // The vertical part is capped at 0 before down is subtracted, so this response always
        // moves down by at least down.
        out.y = Math.min(ty * tangent + ny * rebound + wy * side + uy * up, 0) - down;
        out.z = tz * tangent + nz * rebound + wz * side + uz * up;
        clampHorizontal(out, 0.038 + 0.040 * MathUtil.unit(seed, age, 0x283) + impact * 0.018);
        out.rotationDelta = 0; out.wobbleTicks = 4 + randomInt(seed, age, 0x285, 5); out.wantsTotter = false; out.microHop = false;
    }

    /**
     * Scales x and z together, which keeps the direction; y is left untouched.
     */
    public static void clampHorizontal(Response out, double maximum) {
        double square = out.x * out.x + out.z * out.z;
        if (square > maximum * maximum) { double scale = maximum / Math.sqrt(square); out.x *= scale; out.z *= scale; }
    }
    /**
     * signed maps the unit value u to 2u-1, sign splits at 0.5 into -1 or 1, and randomInt
     * truncates u*bound.
     */
    public static double signed(long seed, int age, long salt) { return MathUtil.unit(seed, age, salt) * 2 - 1; }
    public static int sign(long seed, int age, long salt) { return MathUtil.unit(seed, age, salt) < 0.5 ? -1 : 1; }
    public static int randomInt(long seed, int age, long salt, int bound) { return (int) (MathUtil.unit(seed, age, salt) * bound); }
    private static int clamp(int x, int low, int high) { return Math.max(low, Math.min(high, x)); }
    private static double clamp(double x, double low, double high) { return Math.max(low, Math.min(high, x)); }
    private static double clamp(double x) { return clamp(x, 0, 1); }
}
