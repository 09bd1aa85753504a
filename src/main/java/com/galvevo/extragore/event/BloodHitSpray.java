/*
 * Turns one blood damage event into per-particle spawn positions and velocities, all clamped
 * inside the hit entity's bounding box. The constructor picks one of three modes and precomputes
 * that mode's speeds and angles. Impacts and explosions with a usable look direction get a
 * directed wound patch facing the source. Such a hit with no force and no hit zone gets a
 * motionless scatter, and every other hit gets an all-around surface spray. Strengths come from a
 * configuration snapshot cached by revision, adjusted by damage additions and health-fraction
 * curves. Each sample call reseeds a SplitMix64-style generator from the event seed and the
 * particle index.
 */
package com.galvevo.extragore.event;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.particle.ParticleBlood;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds per-event parameters fixed at construction plus scratch state that sample overwrites, so
 * calls on one instance must not overlap.
 */
public final class BloodHitSpray implements ParticleBlood.Emission {
    /**
     * Inset that keeps clamped positions just inside the box faces. The constructor shrinks it to
     * 49% of an extent for very thin boxes, so each min stays at or below its max.
     */
    private static final double INSIDE = 0.001;
    /**
     * Smallest allowed health gap in the curves; post-hit health at or below it counts as zero.
     */
    private static final double CURVE_EPSILON = 0.0001;
    private static final int DIRECTED = 0, GENERALIZED = 1, STILL = 2;
    private final AABB bounds;
    private final BloodHitScaling.SizeProfile size;
    private final Settings settings;
    private final long seed;
    /**
     * Extents floored at 0.15 for scaling spreads and patch sizes; clamping instead uses the inset
     * min/max fields, which follow the true box.
     */
    private final double width, height, depth;
    private final double centerX, centerY, centerZ;
    private final double minX, maxX, minY, maxY, minZ, maxZ;
    /**
     * The direction, wound, carry and tangent vectors are fixed in the constructor, while travel
     * and extra are reused as scratch for each directed sample.
     */
    private final Vector direction = new Vector();
    private final Vector wound = new Vector();
    private final Vector carry = new Vector();
    private final Vector tangentA = new Vector();
    private final Vector tangentB = new Vector();
    private final Vector travel = new Vector();
    private final Vector extra = new Vector();
    /**
     * Set once in the constructor; prepareDirected may change DIRECTED to STILL.
     */
    private int mode;
    private boolean impact;
    /**
     * Tuning filled by prepareDirected or prepareSurface; fields that belong only to the other
     * mode stay zero.
     */
    private double phase, patchRadius, baseSpeed, coneAmount, verticalConeAmount;
    private double upwardKick, verticalScatter, swirl, verticalSwirl;
    private double woundAspect, woundCos, woundSin, sprayBiasA, sprayBiasB;
    private double bandMin, bandMax, zoneHalfSpan, patchAngleA, patchAngleB;
    private long randomState;
    /**
     * Height-fraction range picked by the last sampleBand call and read right after it by
     * sampleSurface.
     */
    private double sampledMin, sampledMax;
    /**
     * Configuration snapshot shared by all instances and replaced when the configuration revision
     * changes.
     */
    private static volatile Prepared prepared;

    /**
     * Passes no per-entity values, so the speed range is 1 to 1 and flight speed is exactly 1.
     */
    public static BloodHitSpray create(BloodDamageEvent event, BloodHitScaling.Resolved scaled) {
        return create(event, scaled, Settings.resolve(event));
    }

    public static BloodHitSpray create(BloodDamageEvent event,
                                       BloodHitScaling.Resolved scaled,
                                       BloodEntityConfig.Values values) {
        return create(event, scaled, Settings.resolve(event, values));
    }

    /**
     * Takes settings that are already resolved; only the size profile is read from the scaling
     * result.
     */
    static BloodHitSpray create(BloodDamageEvent event, BloodHitScaling.Resolved scaled,
                                Settings settings) {
        return new BloodHitSpray(event, scaled.sizeProfile(), settings);
    }

    private BloodHitSpray(BloodDamageEvent event, BloodHitScaling.SizeProfile size,
                          Settings settings) {
        bounds = event.context().bounds();
        this.size = size;  this.settings = settings;
        seed = event.seed();
        width = Math.max(.15, bounds.f_82291_ - bounds.f_82288_);
        height = Math.max(.15, bounds.f_82292_ - bounds.f_82289_);
        depth = Math.max(.15, bounds.f_82293_ - bounds.f_82290_);
        centerX = (bounds.f_82288_ + bounds.f_82291_) * .5;
        centerY = (bounds.f_82289_ + bounds.f_82292_) * .5;
        centerZ = (bounds.f_82290_ + bounds.f_82293_) * .5;
        // Example: a 0.6-wide box gets a 0.001 inset on each side, while a 0.0015-wide box gets
        // 0.000735, leaving min just below max. A zero-width box gets no inset at all.
        double insetX = Math.min(INSIDE, (bounds.f_82291_ - bounds.f_82288_) * .49);
        double insetY = Math.min(INSIDE, (bounds.f_82292_ - bounds.f_82289_) * .49);
        double insetZ = Math.min(INSIDE, (bounds.f_82293_ - bounds.f_82290_) * .49);
        minX = bounds.f_82288_ + insetX; maxX = bounds.f_82291_ - insetX;
        minY = bounds.f_82289_ + insetY; maxY = bounds.f_82292_ - insetY;
        minZ = bounds.f_82290_ + insetZ; maxZ = bounds.f_82293_ - insetZ;
        // Construction draws use their own mixed seed, separate from the per-particle seeds in
        // sample. Draw order matters: prepareSurface takes its patch angles before the phase,
        // aspect and biases below, so reordering changes every result for a given seed.
        randomState = mix(seed ^ 0x47D67BA364687DEBL);
        impact = event.kind() == BloodDamageKind.IMPACT
            || event.kind() == BloodDamageKind.EXPLOSION;
        Vec3 source = event.context().sourcePosition();
        // Short-circuit: the look direction is copied and normalized only for impacts with a
        // finite source position. A null or near-zero look direction fails normalize and falls
        // back to the surface spray.
        boolean directed = impact && source != null
            && Double.isFinite(source.f_82479_) && Double.isFinite(source.f_82480_)
            && Double.isFinite(source.f_82481_)
            && direction.set(event.context().sourceLookDirection()).normalize();
        mode = directed ? DIRECTED : GENERALIZED;
        if (mode == DIRECTED) prepareDirected(event); else prepareSurface(event);
        // Fixed for the whole event: the aspect between 0.86 and 1.14 stretches one patch axis and
        // shrinks the other, and the biases tilt every directed launch the same way.
        phase = next() * Math.PI * 2.0;
        woundCos = Math.cos(phase);
        woundSin = Math.sin(phase);
        woundAspect = between(.86, 1.14);
        sprayBiasA = signed() * .1;
        sprayBiasB = signed() * .08;
    }

    public double force() { return settings.force; }
    public double coneRange() { return settings.cone; }
    public double verticalConeRange() { return settings.verticalCone; }
    public boolean usesVerticalHitZones() { return settings.verticalZones; }

    /**
     * Places an elliptical wound patch on the box side facing the source and derives speeds, cone
     * widths and swirl from the settings. Zero force without a valid vertical hit zone switches to
     * STILL first. With a zone, zero force keeps DIRECTED so particles still sit at the zone
     * height.
     */
    private void prepareDirected(BloodDamageEvent event) {
        BloodDamageEvent.Context context = event.context();
        boolean zone = settings.verticalZones && context.hitYBand() >= BloodDamageEvent.HIT_Y_BAND_LOW
            && context.hitYBand() <= BloodDamageEvent.HIT_Y_BAND_HIGH;
        if (settings.force <= 1.0E-6 && !zone) { mode = STILL; return; }
        Vec3 position = context.sourcePosition();
        // Flip the look direction if it points away from the entity
        if (extra.set(centerX - position.f_82479_, centerY - position.f_82480_,
                      centerZ - position.f_82481_).normalize() && direction.dot(extra) < -.15)
            direction.scale(-1.0);
        // Flattens the aim: a direction of (0, 0.6, 0.8) becomes about (0, 0.38, 0.92) after
        // renormalizing, so the wound lands nearer the side faces than the top.
        direction.y *= .55;
        direction.normalizeOrNorth();
        basis(direction, tangentA, tangentB);
        // The negative factor moves the wound back from the center, against the travel direction,
        // to 96% of the face distance. Example: half extents 0.3, 0.9, 0.3 and direction (0.6, 0,
        // 0.8) give min(0.3/0.6, 0.3/0.8) = 0.375, so the wound sits 0.36 behind the center.
        double radius = surfaceRadius(direction) * -.96;
        wound.set(centerX, centerY, centerZ).add(direction, radius);
        clamp(wound);
        // With a hit zone only the wound height moves: a high band on a box 1.8 tall puts it 1.5
        // above the bottom.
        if (zone) wound.y = clamp(bounds.f_82289_ + height * bandCenter(context.hitYBand()), minY, maxY);
        double diskScale = size == BloodHitScaling.SizeProfile.SMALL ? .8
            : size == BloodHitScaling.SizeProfile.LARGE ? 1.22 : 1.0;
        // Example: a 0.6 x 1.8 x 0.6 box on an impact with a middle size profile gives 0.6 * 0.105
        // = 0.063, which lies inside the 0.025 to 0.18 limits.
        patchRadius = clamp(Math.min(height, Math.min(width, depth))
            * (impact ? .105 : .135) * diskScale, .025, .18);
        baseSpeed = (impact ? .07 : .026) * settings.force * size.splashSpeedMultiplier;
        coneAmount = impact ? .05 + .095 * settings.cone : .03 + .045 * settings.cone;
        // Softened vertical range for kick, scatter and swirl: 2.5 becomes 2.5 / 1.625 ≈ 1.54.
        // verticalConeAmount uses the raw value instead.
        double vertical = settings.verticalCone / (1.0 + settings.verticalCone * .25);
        verticalConeAmount = (impact ? .08 : .04) * settings.verticalCone;
        upwardKick = (impact ? .018 : .008) * settings.force * vertical;
        verticalScatter = (impact ? .0065 : .003) * vertical * settings.force;
        swirl = (impact ? .105 : .045) * (.7 + settings.cone * .15);
        verticalSwirl = (impact ? .045 : .02) * vertical;
        carry(context.sourceMotion(), impact ? 1.0 : .35);
    }

    /**
     * Sets up the all-around spray: a height band that widens with the vertical cone, a half span
     * for hit zones, and speeds scaled by damage when that scaling is on. Example: a vertical cone
     * of 2.5 gives a band from 0.29 to 0.73 of the height and a zone half span of 0.25.
     */
    private void prepareSurface(BloodDamageEvent event) {
        double vertical = settings.verticalCone / 5.0;
        bandMin = .38 - .18 * vertical;
        bandMax = .66 + .14 * vertical;
        zoneHalfSpan = zoneHalf(.18, .32);
        double damage = finite(event.damage(), 0.0, 0.0, Float.MAX_VALUE);
        // Damage 6 gives sqrt(6 / 3.3) ≈ 1.35, and growth flattens toward sqrt(20) for huge
        // damage. Zero damage gives zero strength, so speed and upward kick vanish.
        double strength = ModConfigurationClient.HIT_DAMAGE_SCALING_ENABLED.get()
            ? Math.sqrt(damage / (3.0 + .05 * damage)) : 1.0;
        baseSpeed = .05 * settings.force * strength * size.splashSpeedMultiplier;
        coneAmount = .11 * settings.cone;
        // Above 1 the square root is smaller, so vertical motion grows more slowly than horizontal
        // speed: 1.35 becomes about 1.16.
        double verticalStrength = Math.min(strength, Math.sqrt(strength));
        upwardKick = .009 * settings.force * settings.verticalCone * verticalStrength;
        verticalScatter = .005 * settings.force * settings.verticalCone * verticalStrength;
        // Extra patch directions, in radians from the phase, used by sampleSurface.
        patchAngleA = between(1.5, 2.8);
        patchAngleB = between(3.7, 5.4);
    }

    /**
     * Results depend only on the event seed and the index, not on call order. The flight speed
     * draw comes last, after the mode's own draws.
     */
    @Override
    public void sample(int index, int total, ParticleBlood.Spawn output) {
        // Reseed per particle so each index is deterministic
        randomState = mix(seed + 0x9E3779B97F4A7C15L * (index + 1L));
        if (mode == STILL) sampleStill(output);
        else if (mode == DIRECTED) sampleDirected(output);
        else sampleSurface(output);
        // Equal bounds skip the draw, which keeps the rest of the sequence unchanged.
        output.flightSpeed = settings.minSpeed == settings.maxSpeed
            ? settings.minSpeed : between(settings.minSpeed, settings.maxSpeed);
    }

    /**
     * Scatters motionless particles over a box around the center, from 34% to 82% of the height.
     * Example: width 0.6 on an impact with a middle size gives an x spread of ±0.6 * 0.22 * 0.84 ≈
     * ±0.11.
     */
    private void sampleStill(ParticleBlood.Spawn out) {
        double spread = size == BloodHitScaling.SizeProfile.SMALL ? .9
            : size == BloodHitScaling.SizeProfile.LARGE ? 1.12 : 1.0;
        double radiusX = Math.max(.02, width * .22 * spread) * (impact ? .84 : 1.0);
        double radiusZ = Math.max(.02, depth * .22 * spread) * (impact ? .84 : 1.0);
        position(out, centerX + signed() * radiusX,
            bounds.f_82289_ + height * between(.34, .82),
            centerZ + signed() * radiusZ);
        still(out);
    }

    private void sampleDirected(ParticleBlood.Spawn out) {
        // The square root of a uniform draw spreads points evenly over the disc area instead of
        // bunching them at its center.
        double radius = patchRadius * Math.sqrt(next());
        double angle = next() * Math.PI * 2.0;
        // Stretching one axis by the aspect and shrinking the other keeps the area; the pair is
        // then rotated by the event phase.
        double localA = Math.cos(angle) * radius * woundAspect;
        double localB = Math.sin(angle) * radius / woundAspect;
        double offsetA = localA * woundCos - localB * woundSin;
        double offsetB = localA * woundSin + localB * woundCos;
        position(out,
            wound.x + tangentA.x * offsetA + tangentB.x * offsetB,
            wound.y + tangentA.y * offsetA + tangentB.y * offsetB,
            wound.z + tangentA.z * offsetA + tangentB.z * offsetB);
        // Reached when a vertical hit zone kept the directed mode at zero force.
        if (settings.force <= 1.0E-6) { still(out); return; }
        double spread = Math.sqrt(next()), launchAngle = next() * Math.PI * 2.0;
        double sin = Math.sin(launchAngle), cos = Math.cos(launchAngle);
        double motion = motionVariation(), speed = baseSpeed * motion;
        // tangentA is horizontal unless the direction is vertical, so coneAmount widens the spray
        // sideways and verticalConeAmount widens it along tangentB, which is perpendicular to
        // both.
        travel.set(direction)
            .add(tangentA, coneAmount * (cos * spread + sprayBiasA))
            .add(tangentB, verticalConeAmount * (sin * spread + sprayBiasB))
            .normalizeOrNorth();
        // The difference of two uniform draws gives a triangular scatter from -1 to 1, centered on
        // zero.
        double upward = upwardKick * motion * between(.65, 1.2)
            + verticalScatter * (next() - next());
        // Swirl uses (-sin, cos), perpendicular to the (cos, sin) cone offset, so it spins around
        // the aim. Each particle gets a random share of up to 30% of its speed, in either sense.
        extra.set(tangentA).scale(-sin * swirl).add(tangentB, cos * verticalSwirl);
        travel.scale(speed).add(extra, speed * signed() * .3)
            .add(carry, between(.65, 1.0));
        velocity(out, travel.x, travel.y + upward, travel.z);
    }

    /**
     * Places particles on a horizontal elliptical ring inside the box and launches them outward.
     * 55% cluster near one of three directions: the phase itself 42% of the time, phase plus
     * patchAngleA 32%, or phase plus patchAngleB 26%. The rest spread all around.
     */
    private void sampleSurface(ParticleBlood.Spawn out) {
        double angle = phase + next() * Math.PI * 2.0;
        if (next() < .55) {
            double selected = next();
            double patch = selected < .42 ? 0.0
                : selected < .74 ? patchAngleA : patchAngleB;
            angle = phase + patch + (next() - next()) * (.55 + coneAmount);
        }
        // Only the position gets this extra jitter; the velocity keeps the unjittered angle, so
        // flight is not exactly radial.
        double surfaceAngle = angle + (next() - next()) * (.18 + coneAmount);
        double sin = Math.sin(surfaceAngle), cos = Math.cos(surfaceAngle);
        double radiusX = Math.max(1.0E-6, (maxX - minX) * .5);
        double radiusZ = Math.max(1.0E-6, (maxZ - minZ) * .5);
        // Distance to the ellipse inscribed in the horizontal bounds at this angle
        double radius = 1.0 / Math.sqrt(cos * cos / (radiusX * radiusX)
            + sin * sin / (radiusZ * radiusZ));
        // Keeps spawn points between 25% and 95% of the way out to the ellipse. Example: with half
        // widths of 0.3 and 0.3 the ellipse radius is 0.3 at every angle, giving 0.075 to 0.285.
        radius *= .25 + .7 * Math.sqrt(next());
        sampleBand();
        // Averaging two draws biases heights toward the middle of the chosen range.
        double y = sampledMin + (sampledMax - sampledMin) * (next() + next()) * .5;
        position(out, centerX + cos * radius, bounds.f_82289_ + height * y, centerZ + sin * radius);
        if (settings.force <= 1.0E-6) { still(out); return; }
        double variation = next();
        // Squaring skews speeds low: factors run from 0.25 to 1.2, with a median near 0.49.
        double motion = .25 + .95 * variation * variation, speed = baseSpeed * motion;
        double upward = upwardKick * motion * between(.2, 1.0)
            + verticalScatter * (next() - next());
        velocity(out, Math.cos(angle) * speed, upward, Math.sin(angle) * speed);
    }

    /**
     * Picks the height range for one surface particle: the whole band, or a narrower sub-range
     * around one of three zone centers when vertical zones are on and the span exceeds 0.1. The
     * drawn index 0, 1 or 2 goes to bandCenter, which maps it by the HIT_Y_BAND constants to 1/6,
     * 5/6 or the middle.
     */
    private void sampleBand() {
        sampledMin = bandMin;
        sampledMax = bandMax;
        double span = bandMax - bandMin;
        // Draws happen only past this point, so toggling vertical zones shifts every later draw
        // for the particle.
        if (!settings.verticalZones || span <= .1) return;
        double selected = next();
        int band = selected < .3 ? 0
            : selected < .7 ? 1
            : 2;
        double center = clamp(bandMin + span * bandCenter(band) + span * signed() * .1,
            bandMin, bandMax);
        // Example: a band from 0.29 to 0.73 (span 0.44) with half span 0.25 and a center of 0.51
        // gives roughly 0.40 to 0.62.
        double half = clamp(zoneHalfSpan * between(.85, 1.15), .12, .45);
        half = span * half;
        // A sub-range covering the whole band adds nothing, so the full band is kept.
        if (half * 2.0 >= span) return;
        sampledMin = clamp(center - half, bandMin, bandMax);
        sampledMax = clamp(center + half, sampledMin, bandMax);
        // Keeps the sub-range at least 22% of the span, floored at 0.05 and capped at the span,
        // even after clamping at a band edge.
        double minimum = Math.min(span, Math.max(.05, span * .22));
        if (sampledMax - sampledMin < minimum) {
            sampledMin = clamp(center - minimum * .5, bandMin, bandMax);
            sampledMax = clamp(center + minimum * .5, sampledMin, bandMax);
        }
    }

    /**
     * Stores the source's motion as a launch offset: its unit direction times min(0.08, 0.035 *
     * speed) times force times factor. Example: speed 1, force 3 and factor 1 give 0.105. Tiny or
     * non-finite motion gives zero.
     */
    private void carry(Vec3 motion, double factor) {
        carry.set(motion);
        double squared = carry.lengthSquared();
        if ((mode == DIRECTED && squared <= 1.0E-6) || !carry.normalize()) {
            carry.set(0, 0, 0);
            return;
        }
        carry.scale(Math.min(.08, Math.sqrt(squared) * .035) * settings.force * factor);
    }

    /**
     * Smoothstep between min and max over vertical cones 0 to 5: a cone of 2.5 gives the midpoint,
     * and 5 or more gives max.
     */
    private double zoneHalf(double min, double max) {
        double t = clamp(settings.verticalCone / 5.0, 0.0, 1.0);
        return min + (max - min) * t * t * (3.0 - 2.0 * t);
    }

    /**
     * Distance from the box center along a unit vector to the first face it crosses, using the
     * true half extents. A vector with no component above 1e-6 returns the smallest half extent.
     * Results stay between 0.05 and the half diagonal.
     */
    private double surfaceRadius(Vector vector) {
        double hx = Math.max(1.0E-4, (bounds.f_82291_ - bounds.f_82288_) * .5);
        double hy = Math.max(1.0E-4, (bounds.f_82292_ - bounds.f_82289_) * .5);
        double hz = Math.max(1.0E-4, (bounds.f_82293_ - bounds.f_82290_) * .5);
        double radius = Double.POSITIVE_INFINITY;
        if (Math.abs(vector.x) > 1.0E-6) radius = Math.min(radius, hx / Math.abs(vector.x));
        if (Math.abs(vector.y) > 1.0E-6) radius = Math.min(radius, hy / Math.abs(vector.y));
        if (Math.abs(vector.z) > 1.0E-6) radius = Math.min(radius, hz / Math.abs(vector.z));
        if (!Double.isFinite(radius)) return Math.max(.05, Math.min(hx, Math.min(hy, hz)));
        return clamp(radius, .05, Math.max(.05, Math.sqrt(hx * hx + hy * hy + hz * hz)));
    }

    /**
     * Builds two unit vectors perpendicular to a unit vector and to each other. The first is
     * horizontal (-z, 0, x) unless the vector is vertical, and the second is their cross product.
     * The fallbacks keep both usable for degenerate input.
     */
    private static void basis(Vector vector, Vector first, Vector second) {
        if (!first.set(-vector.z, 0.0, vector.x).normalize()
                && !first.set(0.0, vector.z, -vector.y).normalize()) first.set(0.0, 0.0, 1.0);
        second.set(vector.y * first.z - vector.z * first.y,
            vector.z * first.x - vector.x * first.z,
            vector.x * first.y - vector.y * first.x);
        if (!second.normalize()) second.set(0.0, 1.0, 0.0);
    }

    /**
     * Every spawn point passes through this clamp, so particles never start outside the inset box.
     */
    private void position(ParticleBlood.Spawn out, double x, double y, double z) {
        out.x = clamp(x, minX, maxX);
        out.y = clamp(y, minY, maxY);
        out.z = clamp(z, minZ, maxZ);
    }

    private void clamp(Vector vector) {
        vector.x = clamp(vector.x, minX, maxX);
        vector.y = clamp(vector.y, minY, maxY);
        vector.z = clamp(vector.z, minZ, maxZ);
    }

    private static void still(ParticleBlood.Spawn out) {
        velocity(out, 0.0, 0.0, 0.0);
    }

    private static void velocity(ParticleBlood.Spawn out, double x, double y, double z) {
        out.vx = x;
        out.vy = y;
        out.vz = z;
    }

    /**
     * One particle in five is slow (0.4 to 0.9); the rest run from 0.74 to 1.24.
     */
    private double motionVariation() {
        return next() < .2 ? between(.4, .9) : between(.74, 1.24);
    }

    /**
     * Any id other than the low and high ones gets the middle.
     */
    private static double bandCenter(int band) {
        return band == BloodDamageEvent.HIT_Y_BAND_LOW ? 0.16666666666666666
            : band == BloodDamageEvent.HIT_Y_BAND_HIGH ? 0.8333333333333334
            : .5;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
    /**
     * Non-finite input takes the fallback, which is clamped as well.
     */
    private static double finite(double value, double fallback, double min, double max) {
        return clamp(Double.isFinite(value) ? value : fallback, min, max);
    }
    private double between(double min, double max) { return min + (max - min) * next(); }
    private double signed() { return next() * 2.0 - 1.0; }
    // SplitMix64 step, mapped to [0, 1)
    private double next() {
        // The state advances by a fixed odd constant and only a mixed copy is returned, so the
        // stored state acts as a plain counter.
        randomState += 0x9E3779B97F4A7C15L;
        return (mix(randomState) >>> 11) * (1.0 / (1L << 53));
    }
    /**
     * Spreads each input bit across the output; it is also used alone to derive seeds from the
     * event seed.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Mutable vector with chaining methods, so the scratch fields are reused without allocating
     * per particle.
     */
    private static final class Vector {
        double x, y, z;
        Vector set(double x, double y, double z) {
            this.x = x; this.y = y; this.z = z; return this;
        }
        Vector set(Vector other) { return set(other.x, other.y, other.z); }
        /**
         * A null Vec3 becomes zero, which later fails normalize.
         */
        Vector set(Vec3 other) { return other == null ? set(0, 0, 0)
            : set(other.f_82479_, other.f_82480_, other.f_82481_); }
        Vector scale(double amount) { x *= amount; y *= amount; z *= amount; return this; }
        Vector add(Vector other, double amount) {
            x += other.x * amount; y += other.y * amount; z += other.z * amount; return this;
        }
        double dot(Vector other) { return x * other.x + y * other.y + z * other.z; }
        double lengthSquared() { return x * x + y * y + z * z; }
        /**
         * Returns false and leaves the vector unchanged when the squared length is non-finite or
         * at most 1e-8, so callers can pick a fallback.
         */
        boolean normalize() {
            double squared = lengthSquared();
            if (!Double.isFinite(squared) || squared <= 1.0E-8) return false;
            scale(1.0 / Math.sqrt(squared));
            return true;
        }
        void normalizeOrNorth() { if (!normalize()) set(0.0, 0.0, 1.0); }
    }

    /**
     * Null curves mean health scaling was off when the snapshot was built.
     */
    private record Prepared(long revision, double force, double cone, double vertical,
                            boolean verticalZones,
                            HealthCurve forceCurve, HealthCurve coneCurve,
                            HealthCurve verticalCurve) { }

    /**
     * Returns the cached snapshot when its revision matches, otherwise rebuilds it from
     * configuration. The static field is read once into a local, so the check and the return see
     * the same object.
     */
    private static Prepared settings() {
        long revision = ModConfigurationClient.configurationRevision();
        Prepared cached = prepared;
        if (cached != null && cached.revision == revision) return cached;

        HealthCurve forceCurve = null, coneCurve = null, verticalCurve = null;
        if (ModConfigurationClient.HIT_HEALTH_MOTION_SCALING_ENABLED.get()) {
            double low = finite(ModConfigurationClient.HIT_HEALTH_MOTION_LOW_HEALTH_FRACTION.get(), 0.2, 0.0, 1.0);
            double mid = finite(ModConfigurationClient.HIT_HEALTH_MOTION_MID_HEALTH_FRACTION.get(), 0.5, 0.0, 1.0);
            double high = finite(ModConfigurationClient.HIT_HEALTH_MOTION_HIGH_HEALTH_FRACTION.get(), 1.0, 0.0, 1.0);
            // Three compare-and-swaps sort the fractions ascending; example: 0.8, 0.5, 0.2 end up
            // as 0.2, 0.5, 0.8.
            if (high < mid) { double swap = high; high = mid; mid = swap; }
            if (mid < low) { double swap = mid; mid = low; low = swap; }
            if (high < mid) { double swap = high; high = mid; mid = swap; }
            // Near-equal ends are spread to a gap of 2e-4 inside 0 to 1, with mid halfway.
            // Otherwise mid stays at least 1e-4 from each end, so both segments have width.
            if (high - low < CURVE_EPSILON * 2.0) {
                high = Math.min(1.0, Math.max(high, low + CURVE_EPSILON * 2.0));
                low = Math.max(0.0, high - CURVE_EPSILON * 2.0);
                mid = (low + high) * 0.5;
            } else {
                mid = clamp(mid, low + CURVE_EPSILON, high - CURVE_EPSILON);
            }
            // Percents are clamped to 0 to 500 and later divided by 100, so 125 means 1.25 times.
            forceCurve = HealthCurve.prepare(low, mid, high,
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_FORCE_LOW_PERCENT.get(), 125.0, 0.0, 500.0),
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_FORCE_MID_PERCENT.get(), 85.0, 0.0, 500.0),
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_FORCE_HIGH_PERCENT.get(), 65.0, 0.0, 500.0));
            coneCurve = HealthCurve.prepare(low, mid, high,
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_CONE_RANGE_LOW_PERCENT.get(), 155.0, 0.0, 500.0),
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_CONE_RANGE_MID_PERCENT.get(), 95.0, 0.0, 500.0),
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_CONE_RANGE_HIGH_PERCENT.get(), 60.0, 0.0, 500.0));
            verticalCurve = HealthCurve.prepare(low, mid, high,
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_Y_CONE_RANGE_LOW_PERCENT.get(), 130.0, 0.0, 500.0),
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_Y_CONE_RANGE_MID_PERCENT.get(), 90.0, 0.0, 500.0),
                finite(ModConfigurationClient.HIT_HEALTH_MOTION_Y_CONE_RANGE_HIGH_PERCENT.get(), 65.0, 0.0, 500.0));
        }

        // Base force, cone and vertical cone are clamped to 0 to 10, with defaults of 3, 2 and 2.5
        // for non-finite values.
        prepared = cached = new Prepared(revision,
            finite(ModConfigurationClient.HIT_SPRAY_FORCE.get(), 3.0, 0.0, 10.0),
            finite(ModConfigurationClient.HIT_SPRAY_CONE_RANGE.get(), 2.0, 0.0, 10.0),
            finite(ModConfigurationClient.HIT_SPRAY_Y_CONE_RANGE.get(), 2.5, 0.0, 10.0),
            ModConfigurationClient.HIT_SPRAY_ENABLE_VERTICAL_HIT_ZONES.get(), forceCurve, coneCurve,
            verticalCurve);
        return cached;
    }

    record Settings(double force, double cone, double verticalCone,
                    boolean verticalZones, double minSpeed, double maxSpeed) {
        /**
         * Non-finite speeds become 1, both are clamped to 0 to 5, and a reversed pair is swapped.
         */
        Settings {
            minSpeed = finite(minSpeed, 1.0, 0.0, 5.0);
            maxSpeed = finite(maxSpeed, 1.0, 0.0, 5.0);
            if (minSpeed > maxSpeed) { double swap = minSpeed; minSpeed = maxSpeed; maxSpeed = swap; }
        }
        Settings(double force, double cone, double verticalCone, boolean verticalZones) {
            this(force, cone, verticalCone, verticalZones, 1.0, 1.0);
        }
        static Settings resolve(BloodDamageEvent event) { return resolve(event, null); }
        /**
         * Adds damage-based additions to the cached bases, multiplies by the health curve
         * percentages and clamps to 0 to 10. Example: base force 3 plus an addition of 0.5 at a
         * curve value of 110% gives 3.85.
         */
        static Settings resolve(BloodDamageEvent event, BloodEntityConfig.Values values) {
            Prepared settings = settings();
            BloodHitScaling.SprayDamageAdditions additions =
                BloodHitScaling.resolveSprayDamageAdditions(event.damage());
            // Health fraction after the hit, with max health floored at 1. Example: 5 of 20 gives
            // 0.25.
            double health = event.postHitHealth() <= CURVE_EPSILON ? 0.0
                : clamp(event.postHitHealth() / Math.max(1.0F, event.maxHealth()), 0.0, 1.0);
            double forceMultiplier = settings.forceCurve == null ? 1.0
                : settings.forceCurve.value(health) / 100.0;
            double coneMultiplier = settings.coneCurve == null ? 1.0
                : settings.coneCurve.value(health) / 100.0;
            double verticalMultiplier = settings.verticalCurve == null ? 1.0
                : settings.verticalCurve.value(health) / 100.0;
            double minSpeed = values == null ? 1.0 : values.speedMin();
            double maxSpeed = values == null ? 1.0 : values.speedMax();
            return new Settings(
                clamp((settings.force + additions.forceAddition()) * forceMultiplier, 0.0, 10.0),
                clamp((settings.cone + additions.coneRangeAddition()) * coneMultiplier, 0.0, 10.0),
                clamp((settings.vertical + additions.yConeRangeAddition()) * verticalMultiplier,
                      0.0, 10.0),
                settings.verticalZones, minSpeed, maxSpeed);
        }
    }

    // Monotone piecewise cubic through three (health, percent) points
    private record HealthCurve(double low, double mid, double high,
                               double valueLow, double valueMid, double valueHigh,
                               double slopeLow, double slopeMid, double slopeHigh) {
        /**
         * Takes secant slopes of both segments, end tangents from a three-point estimate, and a
         * middle tangent as a weighted harmonic mean that is zero where the data turns or goes
         * flat. With the defaults (0.2, 0.5, 1.0 to 125, 85, 65), the secants are -133.3 and -40,
         * the low slope is about -168.3, the middle slope about -64.4 and the high slope 0. Gaps
         * below epsilon leave every slope at zero.
         */
        static HealthCurve prepare(double low, double mid, double high,
                                   double valueLow, double valueMid, double valueHigh) {
            double h0 = mid - low, h1 = high - mid, slopeLow = 0.0, slopeMid = 0.0, slopeHigh = 0.0;
            if (h0 >= CURVE_EPSILON && h1 >= CURVE_EPSILON) {
                double d0 = (valueMid - valueLow) / h0;
                double d1 = (valueHigh - valueMid) / h1;
                slopeLow = endpoint(h0, h1, d0, d1);
                slopeHigh = endpoint(h1, h0, d1, d0);
                slopeMid = d0 == 0.0 || d1 == 0.0 || opposite(d0, d1) ? 0.0
                    : 3.0 * (h0 + h1) / ((2.0 * h1 + h0) / d0 + (h1 + 2.0 * h0) / d1);
            }
            return new HealthCurve(low, mid, high, valueLow, valueMid, valueHigh,
                slopeLow, slopeMid, slopeHigh);
        }

        /**
         * Flat outside the outer points, so at health 0.1 the default force curve returns 125.
         * Narrow segments fall back to straight lines.
         */
        double value(double point) {
            if (point <= low) return valueLow;
            if (point >= high) return valueHigh;
            double h0 = mid - low, h1 = high - mid;
            if (h0 < CURVE_EPSILON || h1 < CURVE_EPSILON) {
                return point <= mid ? valueLow + (valueMid - valueLow)
                    * clamp((point - low) / Math.max(CURVE_EPSILON, h0), 0.0, 1.0)
                    : valueMid + (valueHigh - valueMid)
                    * clamp((point - mid) / Math.max(CURVE_EPSILON, h1), 0.0, 1.0);
            }
            return point <= mid
                ? hermite(point, low, mid, valueLow, valueMid, slopeLow, slopeMid)
                : hermite(point, mid, high, valueMid, valueHigh, slopeMid, slopeHigh);
        }
    }

    /**
     * Builds a fresh curve for a single evaluation; nothing is cached.
     */
    static double healthPercent(double point, double low, double mid, double high,
                                double valueLow, double valueMid, double valueHigh) {
        return HealthCurve.prepare(low, mid, high, valueLow, valueMid, valueHigh).value(point);
    }

    /**
     * One-sided tangent from its own and the neighbouring secant, weighted by widths. A zero
     * secant or an opposite-signed tangent gives zero. When the secants differ in sign, the
     * tangent is capped at three times its own secant.
     */
    private static double endpoint(double h, double otherH, double slope, double otherSlope) {
        double tangent = ((2.0 * h + otherH) * slope - h * otherSlope)
            / Math.max(CURVE_EPSILON, h + otherH);
        if (slope == 0.0 || opposite(tangent, slope)) return 0.0;
        if (opposite(slope, otherSlope) && Math.abs(tangent) > Math.abs(3.0 * slope))
            return 3.0 * slope;
        return tangent;
    }

    private static boolean opposite(double a, double b) {
        return a < 0.0 && b > 0.0 || a > 0.0 && b < 0.0;
    }

    /**
     * Cubic Hermite blend on one segment, with the parameter clamped to 0 to 1 and the result
     * clamped between the two end values, so the curve never leaves the range of its data.
     */
    private static double hermite(double point, double start, double end,
                                  double startValue, double endValue,
                                  double startSlope, double endSlope) {
        double h = Math.max(CURVE_EPSILON, end - start);
        double t = clamp((point - start) / h, 0.0, 1.0);
        double t2 = t * t, t3 = t2 * t;
        double value = (2.0 * t3 - 3.0 * t2 + 1.0) * startValue
            + (t3 - 2.0 * t2 + t) * h * startSlope
            + (-2.0 * t3 + 3.0 * t2) * endValue
            + (t3 - t2) * h * endSlope;
        return clamp(value, Math.min(startValue, endValue), Math.max(startValue, endValue));
    }
}
