/*
 * Simulates the blood particles of one client level in fixed-capacity parallel arrays, one slot
 * per particle, plus per-style helper stores indexed by the same slot. spawn rolls each new
 * particle's properties from a seed derived from its id. tick moves airborne particles and keeps
 * resting splats on ground, walls, ceilings and fluid surfaces, then lets BloodAmalgamation merge
 * them before removing retirees. Every removal swaps the last slot into the hole in all stores at
 * once, so the arrays and the helpers must always change together. The renderer reads slots
 * through the accessors and watches revision, surfaceRefreshRevision and resetGeneration to know
 * when its caches are stale.
 */
package com.galvevo.extragore.particle;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderAttachments;
import com.galvevo.extragore.json.BloodAmalgamationPolicy;
import com.galvevo.extragore.json.BloodStyle;
import com.galvevo.extragore.particle.common.BloodLod;
import com.galvevo.extragore.particle.common.BloodMagicBlinkingMode;
import com.galvevo.extragore.particle.common.BloodParticleLimit;
import com.galvevo.extragore.particle.common.BloodSurfaceQuality;
import com.galvevo.extragore.particle.common.MathUtil;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;
import com.galvevo.extragore.particle.geometry.wall.BloodGeometryWall;
import com.galvevo.extragore.particle.motion.BloodCollision;
import com.galvevo.extragore.particle.motion.BloodVisualCollision;
import com.galvevo.extragore.particle.state.BloodAmalgamation;
import com.galvevo.extragore.particle.state.heat.BloodHotBlocks;
import com.galvevo.extragore.particle.state.liquid.BloodLava;
import com.galvevo.extragore.particle.state.liquid.BloodWater;
import com.galvevo.extragore.particle.state.liquid.BloodWaterDrift;
import com.galvevo.extragore.particle.state.style.BloodClotted;
import com.galvevo.extragore.particle.state.style.BloodHeavy;
import com.galvevo.extragore.particle.state.style.BloodLight;
import com.galvevo.extragore.particle.state.style.BloodMagic;
import com.galvevo.extragore.particle.state.style.BloodSlimy;
import com.galvevo.extragore.particle.state.surface.BloodSurfaceCeiling;
import com.galvevo.extragore.particle.state.surface.BloodSurfaceLighting;
import com.galvevo.extragore.particle.state.surface.BloodSurfaceWall;
import com.galvevo.extragore.particle.surface.BloodGeometrySurface;
import com.galvevo.extragore.particle.surface.BloodSurfaceLiquid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * The blood simulation of one client level, kept as parallel per-slot arrays. Live slots are dense
 * in 0..size()-1; removing a slot moves the last slot into it in every per-slot store, so slot
 * indexes are only stable within one tick and particleId identifies a particle across ticks.
 */
public final class ParticleBlood {
    /** What one hit spawns: the particle count and the per-particle ranges rolled at spawn. */
    public record Burst(int count, float scaleMin, float scaleMax, int lifeMin, int lifeMax,
                        float dripChance, float viscosity) { }

    /**
     * A null style is read as LIGHT and a null amalgamation as policy 0, which keeps the particle
     * out of merging; only the low 24 bits of rgb are kept.
     */
    public record Appearance(int rgb, boolean fullbright, String groupId, BloodStyle style,
                             BloodAmalgamationPolicy amalgamation) { }

    /** The part of an appearance a profile reload may change for particles already alive. */
    public record ProfileAppearance(int rgb, boolean fullbright, String groupId) { }

    /** Fills one spawn per call; index runs from 0 to total - 1 within one burst. */
    public interface Emission {
        /**
         * total is the full requested count even when the store fills and the burst stops early,
         * so later indexes may never be asked for.
         */
        void sample(int index, int total, Spawn output);
    }

    /**
     * Reused output of {@link Emission#sample}. flightSpeed scales how many motion steps the
     * particle takes per tick until its first contact (1 is normal speed).
     */
    public static final class Spawn {
        /**
         * spawn resets position and velocity to 0 and flightSpeed to 1 before each sample; a
         * non-finite position or velocity makes spawn skip the sample.
         */
        public double x, y, z, vx, vy, vz, flightSpeed;
    }

    /**
     * Style bytes are stored as (byte) BloodStyle.ordinal(), so these values must follow the
     * declaration order of BloodStyle.
     */
    private static final byte LIGHT = 0, SLIMY = 1, HEAVY = 2, MAGIC = 3;
    /**
     * Subtracted from vy once per whole motion step for heavy blood and for blood without its own
     * air rule; slimy blood uses its own gravity.
     */
    private static final double GRAVITY = 0.04D;
    /**
     * Blood without its own air rule keeps 98 percent of its velocity per step before gravity;
     * from rest, vy goes 0, -0.04, -0.0792.
     */
    private static final double AIR_DRAG = 0.98D;
    /**
     * Caps speed per step while keeping direction: velocity (0, -1.2, 0) has speed 1.2 and is
     * scaled by 0.75 to (0, -0.9, 0).
     */
    private static final double TERMINAL_SPEED = 0.9D;
    /**
     * Each particle stamps its surface a little above the plane; the 64 layers keep overlapping
     * splats from fighting over depth. Example: id 5 gives 0.0012 + 5 * 0.00002 = 0.0013.
     */
    private static final double LAYER_BASE = 0.0012D;
    /**
     * Only the low six bits of the id pick the layer, so ids 5 and 69 share one offset.
     */
    private static final double LAYER_STEP = 0.00002D;
    /**
     * A contact point is moved this far along the hit normal, so the particle rests just in front
     * of the surface it touched.
     */
    private static final double CONTACT_LIFT = 0.001D;
    /** Ticks over which a splat whose support block was removed shrinks away while it drops. */
    private static final int BLOCK_FADE_TICKS = 8;
    /**
     * Used both to push an edge drip off the face it leaves and as the sideways speed of a drop
     * falling from a wall.
     */
    private static final double DETACH_PUSH = 0.01D;
    /**
     * Each rolled property pairs the particle seed with its own salt, so the rolls of one particle
     * are independent of each other yet repeat for the same id.
     */
    private static final long SALT_SIZE = 101L, SALT_LIFE = 103L, SALT_ROTATION = 105L, SALT_DRIP = 107L,
            SALT_STRETCH = 109L, SALT_SPREAD = 111L, SALT_WATER = 113L, SALT_WALL = 115L, SALT_DELAY = 117L,
            SALT_SLIDE = 119L, SALT_BOIL = 121L, SALT_FILL = 123L, SALT_PHASE = 125L, SALT_CELL = 127L,
            SALT_WALL_STRETCH = 129L, SALT_CEILING = 131L;

    private final int capacity;
    /**
     * Live slots are 0..size-1; size never exceeds capacity.
     */
    private int size;
    /**
     * nextId only grows, even across clear, so particle ids are never reused within one instance;
     * revision changes on every tick and on any change a renderer could see.
     */
    private long tickIndex, revision, surfaceRefreshRevision, resetGeneration, nextId;

    /**
     * fadeStart is the tick a support block was removed, or -1 while no block fade runs;
     * refreshedAt is the tick the surface was last stamped or relit.
     */
    private final long[] ids, seeds, surfaceKeys, modelPlanes, refreshedAt, fadeStart;
    private final double[] x, y, z, previousX, previousY, previousZ, vx, vy, vz, motionProgress;
    private final double[] surfaceY, surfaceOffset, wallPlane, wallNormalX, wallNormalZ, wallTopY, wallBottomY;
    private final double[] surfaceHalf, stampedHalf, supportMinX, supportMaxX, supportMinZ, supportMaxZ, fluidBottomY;
    private final float[] flightSpeed, rotation, halfSize, originalHalf, unmergedHalf, maximumGroundHalf;
    private final float[] maximumWaterHalf, previousFluidHalf, viscosity, stretchSeed, wallHalfWidth, lodFade,
            previousLodFade;
    /**
     * attachAge is the age at which the particle last attached to a surface, -1 before any
     * contact; stageStart and stageTotal time the current fluid stage.
     */
    private final int[] age, lifetime, rgb, originalColor, policy, attachAge, dripDelay, stageStart, stageTotal;
    private final int[] fluidSurfaceTicks, fluidIdentity, boilUntil, surfaceTokens;
    /**
     * fluid is the fluid the particle is in now; stageFluid is the fluid whose stage last set the
     * lifetime, kept so a drop falling back into it keeps that stage.
     */
    private final byte[] style, fluid, stageFluid;
    private final boolean[] settled, wall, ceiling, fluidSurface, previousFluidSurface, fullbright, magicOrigin;
    /**
     * flying stays true from spawn until the first contact or fluid entry and selects flightSpeed
     * motion; stampDue asks for the surface to be built again on the next update.
     */
    private final boolean[] flying, drips, wallDrip, ceilingDrip, boiling, stampDue;
    /**
     * Opaque records returned by the collision's endSurfaceDependencies, handed back on the next
     * stamp and tested by surfaceDependenciesUnchanged.
     */
    private final Object[] dependencies;
    /**
     * entities holds the entity id a particle was spawned for; applyProfile looks appearances up
     * by it.
     */
    private final String[] groups, entities;

    private final BloodParticleLimit limit;
    private final BloodLod lod = new BloodLod();
    private final BloodGeometry geometry;
    private final BloodGeometryLiquid liquid;
    private final BloodSurfaceLighting lighting;
    private final BloodAmalgamation amalgamation;
    private final BloodClotted clotted;
    private final BloodLight light;
    private final BloodHeavy heavy;
    private final BloodSlimy slimy;
    private final BloodMagic magic;
    private final BloodSurfaceCeiling ceilingState;
    private final BloodHotBlocks hot;
    private final BloodWaterDrift waterDrift;
    private final BloodGeometrySurface surfaces = new BloodGeometrySurface();
    private final BloodSurfaceLiquid liquidSurfaces = new BloodSurfaceLiquid();
    /** x0, x1, z0, z1 of a floating splat's padded water window. */
    private final double[] window = new double[4];
    private final BloodCollision.Hit hit = new BloodCollision.Hit();
    private final BloodCollision.Hit probe = new BloodCollision.Hit();
    private final BloodCollision.Fluid fluidHit = new BloodCollision.Fluid();
    private final BloodCollision.Fluid fluidProbe = new BloodCollision.Fluid();
    private final Spawn spawn = new Spawn();
    /** The collision of the running tick; canAmalgamateCoverage samples through it. */
    private BloodCollision active;

    private double viewerX = Double.NaN, viewerY = Double.NaN, viewerZ = Double.NaN;
    /**
     * Starts at capacity and is clamped by setParticleLimit; retireOverLimit compares the live
     * count with it every tick.
     */
    private int particleLimit;
    private BloodSurfaceQuality quality = BloodSurfaceQuality.BALANCED;
    private boolean groundRotation = true, waterRotation = true, fancyWater = true;
    private float fadeStartFraction = 0.8F;
    private BloodMagicBlinkingMode blinking = BloodMagicBlinkingMode.BOTH;
    private boolean liquidExpansion = true, clottedShrinking = true, groundEdges = true;
    private float groundSpreadMin = 0.85F, groundSpreadMax = 1.25F, waterSpreadMin = 1.0F, waterSpreadMax = 2.0F;
    private boolean groundAmalgamation = true, waterAmalgamation = true, wallAmalgamation = true;
    private boolean standardDrip = true, blockEdgeDrip = true, ceilingDripping = true, ceilingStick = true;
    private boolean hotBlocks = true, hotRefresh;
    private double hotFrequency = 1.0D;
    private float wallStretchMin = 0.8F, wallStretchMax = 1.2F, wallSlideSpeed;

    public ParticleBlood(int capacity) {
        // Capacity is fixed for the life of the store because every per-slot array and helper is
        // sized by it once.
        if (capacity < 1 || capacity > BloodParticleLimit.MAX_STORAGE_CAPACITY) {
            throw new IllegalArgumentException("Invalid blood capacity");
        }
        this.capacity = capacity;
        // Until setParticleLimit is called the limit is the full capacity, without the active cap
        // applied there.
        particleLimit = capacity;
        ids = new long[capacity]; seeds = new long[capacity]; surfaceKeys = new long[capacity];
        modelPlanes = new long[capacity]; refreshedAt = new long[capacity]; fadeStart = new long[capacity];
        x = new double[capacity]; y = new double[capacity]; z = new double[capacity];
        previousX = new double[capacity]; previousY = new double[capacity]; previousZ = new double[capacity];
        vx = new double[capacity]; vy = new double[capacity]; vz = new double[capacity];
        motionProgress = new double[capacity]; surfaceY = new double[capacity]; surfaceOffset = new double[capacity];
        wallPlane = new double[capacity]; wallNormalX = new double[capacity]; wallNormalZ = new double[capacity];
        wallTopY = new double[capacity]; wallBottomY = new double[capacity]; surfaceHalf = new double[capacity];
        stampedHalf = new double[capacity]; supportMinX = new double[capacity]; supportMaxX = new double[capacity];
        supportMinZ = new double[capacity]; supportMaxZ = new double[capacity]; fluidBottomY = new double[capacity];
        flightSpeed = new float[capacity]; rotation = new float[capacity]; halfSize = new float[capacity];
        originalHalf = new float[capacity]; unmergedHalf = new float[capacity]; maximumGroundHalf = new float[capacity];
        maximumWaterHalf = new float[capacity]; previousFluidHalf = new float[capacity]; viscosity = new float[capacity];
        stretchSeed = new float[capacity]; wallHalfWidth = new float[capacity]; lodFade = new float[capacity];
        previousLodFade = new float[capacity];
        age = new int[capacity]; lifetime = new int[capacity]; rgb = new int[capacity]; originalColor = new int[capacity];
        policy = new int[capacity]; attachAge = new int[capacity]; dripDelay = new int[capacity];
        stageStart = new int[capacity]; stageTotal = new int[capacity]; fluidSurfaceTicks = new int[capacity];
        fluidIdentity = new int[capacity]; boilUntil = new int[capacity]; surfaceTokens = new int[capacity];
        style = new byte[capacity]; fluid = new byte[capacity]; stageFluid = new byte[capacity];
        settled = new boolean[capacity]; wall = new boolean[capacity]; ceiling = new boolean[capacity];
        fluidSurface = new boolean[capacity]; previousFluidSurface = new boolean[capacity];
        fullbright = new boolean[capacity]; magicOrigin = new boolean[capacity]; flying = new boolean[capacity];
        drips = new boolean[capacity]; wallDrip = new boolean[capacity]; ceilingDrip = new boolean[capacity];
        boiling = new boolean[capacity]; stampDue = new boolean[capacity];
        dependencies = new Object[capacity]; groups = new String[capacity]; entities = new String[capacity];
        limit = new BloodParticleLimit(capacity);
        geometry = new BloodGeometry(capacity);
        liquid = new BloodGeometryLiquid(capacity);
        lighting = new BloodSurfaceLighting(capacity);
        amalgamation = new BloodAmalgamation(capacity);
        clotted = new BloodClotted(capacity);
        light = new BloodLight(capacity);
        heavy = new BloodHeavy(capacity);
        slimy = new BloodSlimy(capacity);
        magic = new BloodMagic(capacity);
        ceilingState = new BloodSurfaceCeiling(capacity);
        hot = new BloodHotBlocks(capacity);
        waterDrift = new BloodWaterDrift(capacity);
        // -1 marks that no block fade runs; the default 0 would read as a fade started at tick 0.
        Arrays.fill(fadeStart, -1L);
    }

    public int capacity() {return capacity;}

    public int size() {return size;}

    public long tickIndex() {return tickIndex;}

    public long revision() {return revision;}

    public long surfaceRefreshRevision() {return surfaceRefreshRevision;}

    public long resetGeneration() {return resetGeneration;}

    public BloodGeometry surfaceGeometry() {return geometry;}

    public BloodGeometryLiquid liquidGeometry() {return liquid;}

    public BloodSurfaceLighting surfaceLighting() {return lighting;}

    // Configuration; BloodParticleHandler pushes every client setting through these.

    /** NaN coordinates mean no camera, which keeps every particle at full LOD alpha. */
    public void setDistanceLodViewer(double x, double y, double z) {
        viewerX = x;
        viewerY = y;
        viewerZ = z;
    }

    public void setDistanceLod(double viewerX, double viewerY, double viewerZ,
                               double full, double first, double second, double hide) {
        setDistanceLodViewer(viewerX, viewerY, viewerZ);
        // The four thresholds go to BloodLod unchanged; each particle picks up the new alpha when
        // it updates its LOD on its next tick.
        lod.configure(full, first, second, hide);
    }

    public void setParticleLimit(int limit) {
        // The limit lies in 0..min(capacity, MAX_ACTIVE_CAPACITY); a negative request gives 0,
        // which makes the next tick start retiring every live particle.
        particleLimit = Math.max(0, Math.min(Math.min(capacity, BloodParticleLimit.MAX_ACTIVE_CAPACITY), limit));
    }

    public void setSurfaceQuality(BloodSurfaceQuality quality) {
        this.quality = Objects.requireNonNull(quality, "quality");
    }

    public void setSurfaceRotation(boolean ground, boolean water) {
        groundRotation = ground;
        waterRotation = water;
    }

    public void setFancyWater(boolean fancy) {fancyWater = fancy;}

    /** Fraction of the lifetime after which lifeAlpha starts to fall. */
    public void setFadeStart(float fraction) {
        // NaN or infinity restores 0.8, and 1.5 is clamped to 1, which keeps lifeAlpha at 1 until
        // the last tick.
        fadeStartFraction = Float.isFinite(fraction) ? Math.max(0.0F, Math.min(1.0F, fraction)) : 0.8F;
    }

    public void setMagicBlinkingMode(BloodMagicBlinkingMode mode) {
        blinking = Objects.requireNonNull(mode, "mode");
    }

    public void setLiquidExpansion(boolean enabled) {liquidExpansion = enabled;}

    public void setClottedShrinking(boolean enabled) {clottedShrinking = enabled;}

    public void setGroundSpread(float min, float max) {
        // Not validated here; the values go straight into BloodLight.spread on each later growth
        // step.
        groundSpreadMin = min;
        groundSpreadMax = max;
    }

    public void setWaterSpread(float min, float max) {
        waterSpreadMin = min;
        waterSpreadMax = max;
    }

    public void setGroundEdgeContinuation(boolean enabled) {groundEdges = enabled;}

    public void setAmalgamation(boolean ground, boolean water, boolean walls) {
        groundAmalgamation = ground;
        waterAmalgamation = water;
        wallAmalgamation = walls;
    }

    public void setDripping(boolean standard, boolean blockEdge, boolean ceiling) {
        standardDrip = standard;
        blockEdgeDrip = blockEdge;
        ceilingDripping = ceiling;
    }

    public void setCeilingStick(boolean stick) {ceilingStick = stick;}

    public void setHotBlocks(boolean enabled) {hotBlocks = enabled;}

    /** 100 percent gives BloodHotBlocks its own jump chances; 0 stops hot jumps. */
    public void setHotJumpFrequency(double percent) {
        // 50 percent gives 0.5, a negative value 0, and a non-finite one restores 1.
        hotFrequency = Double.isFinite(percent) ? Math.max(0.0D, percent) / 100.0D : 1.0D;
    }

    public void setWallStretch(float min, float max) {
        // Rolled per particle between min and max by configuredWallStretch; not validated here.
        wallStretchMin = min;
        wallStretchMax = max;
    }

    public void setWallSlideSpeed(float blocksPerTick) {
        // A non-finite or negative speed gives 0, which turns wall sliding off.
        wallSlideSpeed = Float.isFinite(blocksPerTick) ? Math.max(0.0F, blocksPerTick) : 0.0F;
    }

    // Lifecycle.

    /**
     * Spawns up to burst.count() particles. A full store first drops its oldest retiring particle,
     * or retires and drops its oldest live one. Returns how many were spawned.
     */
    public int spawn(Burst burst, Appearance appearance, Emission emission, BloodVisualCollision collision,
                     String entityId) {
        // Nothing is spawned and revision stays unchanged when any argument except entityId is
        // null.
        if (burst == null || appearance == null || emission == null || collision == null) return 0;
        // A negative count spawns nothing.
        int total = Math.max(0, burst.count());
        int spawned = 0;
        for (int n = 0; n < total; n++) {
            // Room is made only when the store is full; if nothing can be dropped, the rest of the
            // burst is abandoned.
            if (size == capacity && !makeRoom()) break;
            // The reused Spawn is reset each time, so a sample that leaves fields unset does not
            // inherit the previous particle's values.
            spawn.x = spawn.y = spawn.z = spawn.vx = spawn.vy = spawn.vz = 0.0D;
            spawn.flightSpeed = 1.0D;
            emission.sample(n, total, spawn);
            // Room made for a sample that is then skipped stays free for the next one.
            if (!finite(spawn.x, spawn.y, spawn.z) || !finite(spawn.vx, spawn.vy, spawn.vz)) continue;
            // The new particle takes slot size, which keeps live slots dense.
            initialize(size++, burst, appearance, entityId, collision);
            spawned++;
        }
        if (spawned > 0) revision++;
        return spawned;
    }

    private boolean makeRoom() {
        // A particle already fading out of the limit is dropped first; only when none exists is
        // the oldest live one retired at this tick and dropped at once.
        int oldest = limit.oldestRetiring();
        if (oldest < 0) oldest = limit.retireOldest(tickIndex);
        if (oldest < 0) return false;
        remove(oldest);
        return true;
    }

    private void initialize(int i, Burst burst, Appearance appearance, String entityId, BloodCollision c) {
        // Pre-increment makes the first id 1.
        long id = ++nextId;
        ids[i] = id;
        // Multiplying by a large odd constant spreads consecutive ids over the seed space, so
        // neighbouring particles roll unrelated values.
        long seed = seeds[i] = id * 0x9E3779B97F4A7C15L;
        x[i] = previousX[i] = spawn.x;
        y[i] = previousY[i] = spawn.y;
        z[i] = previousZ[i] = spawn.z;
        vx[i] = spawn.vx;
        vy[i] = spawn.vy;
        vz[i] = spawn.vz;
        flightSpeed[i] = (float) MathUtil.clampFinite(spawn.flightSpeed, 1.0D, 0.0D, 5.0D);
        motionProgress[i] = 0.0D;
        flying[i] = true;
        age[i] = 0;
        // Swapped bounds are reordered, and the minimum is at least 1 tick.
        int lifeMin = Math.max(1, Math.min(burst.lifeMin(), burst.lifeMax()));
        int lifeMax = Math.max(lifeMin, Math.max(burst.lifeMin(), burst.lifeMax()));
        // Example: lifeMin 20, lifeMax 40 and a roll of 0.5 give 20 + (int) (0.5 * 21) = 30; the
        // min keeps a roll of 1 from going past 40.
        lifetime[i] = lifeMin + (int) Math.min(lifeMax - lifeMin, unit(seed, SALT_LIFE) * (lifeMax - lifeMin + 1L));
        float scale = burst.scaleMin() + (burst.scaleMax() - burst.scaleMin()) * (float) unit(seed, SALT_SIZE);
        // A NaN, zero or negative scale falls back to a half size of 0.1.
        float half = Float.isFinite(scale) && scale > 0.0F ? scale : 0.1F;
        halfSize[i] = originalHalf[i] = unmergedHalf[i] = previousFluidHalf[i] = half;
        surfaceHalf[i] = stampedHalf[i] = half;
        rotation[i] = (float) (unit(seed, SALT_ROTATION) * Math.PI * 2.0D);
        // Viscosity is clamped to 0..1; a non-finite burst value gives 0.35.
        viscosity[i] = Float.isFinite(burst.viscosity()) ? Math.max(0.0F, Math.min(1.0F, burst.viscosity())) : 0.35F;
        // The drip roll is made once here; edge, wall and ceiling drips all require it.
        drips[i] = unit(seed, SALT_DRIP) < burst.dripChance();
        // Rolled into 0.75..1.25 and reused by wall shape and hot motion; slimy flight reads it
        // shifted back to 0..0.5.
        stretchSeed[i] = 0.75F + 0.5F * (float) unit(seed, SALT_STRETCH);
        BloodStyle requested = appearance.style() == null ? BloodStyle.LIGHT : appearance.style();
        magicOrigin[i] = requested == BloodStyle.MAGIC;
        // Part of every magic burst behaves as light blood while keeping its magic origin.
        style[i] = magicOrigin[i] && BloodMagic.mixWithLight(seed) ? LIGHT : (byte) requested.ordinal();
        rgb[i] = originalColor[i] = appearance.rgb() & 0xFFFFFF;
        fullbright[i] = appearance.fullbright();
        groups[i] = appearance.groupId();
        // The policy is the ordinal of the amalgamation setting, 0 when none is given.
        policy[i] = appearance.amalgamation() == null ? 0 : appearance.amalgamation().ordinal();
        entities[i] = entityId;
        settled[i] = wall[i] = ceiling[i] = fluidSurface[i] = previousFluidSurface[i] = boiling[i] = false;
        stampDue[i] = wallDrip[i] = ceilingDrip[i] = false;
        fluid[i] = stageFluid[i] = BloodCollision.Fluid.NONE;
        fluidSurfaceTicks[i] = fluidIdentity[i] = boilUntil[i] = stageStart[i] = stageTotal[i] = 0;
        // -1 until the first surface contact sets the age it attached at.
        attachAge[i] = -1;
        surfaceKeys[i] = modelPlanes[i] = 0L;
        refreshedAt[i] = tickIndex;
        fadeStart[i] = -1L;
        dependencies[i] = null;
        surfaceOffset[i] = LAYER_BASE + LAYER_STEP * (id & 63L);
        surfaceY[i] = y[i];
        // Both maxima are kept per slot for readers; maximumGroundHalf is recomputed each time
        // groundHalf runs.
        maximumGroundHalf[i] = BloodLight.maximumHalfSize(half, groundSpread(i));
        maximumWaterHalf[i] = BloodWater.halfSize(half, sinksInWater(i), true, false, waterRadius(i), 0, 1);
        limit.add(i);
        // Merging is enabled only for a non-zero policy, and never for heavy or magic blood.
        amalgamation.initialize(i, half, policy[i] != 0 && style[i] != HEAVY && style[i] != MAGIC);
        // Each helper is reset for the slot, so nothing carries over from an earlier occupant.
        geometry.clear(i);
        liquid.clear(i);
        lighting.clear(i);
        clotted.clear(i);
        light.clear(i);
        hot.clear(i);
        waterDrift.clear(i);
        // The ceiling helper receives the rolled wall stretch now, before the particle can touch
        // anything.
        ceilingState.reset(i, configuredWallStretch(i));
        if (style[i] == HEAVY) heavy.initialize(i, seed, viscosity[i], rotation[i]);
        else heavy.clear(i);
        if (style[i] == SLIMY) slimy.initialize(i, seed, viscosity[i], rotation[i]);
        else slimy.clear(i);
        if (style[i] == MAGIC) magic.initialize(i, seed, vx[i], vy[i], vz[i], lifetime[i], flightSpeed[i]);
        else magic.clear(i);
        updateLod(i);
        // updateLod copied the previous occupant's fade into previousLodFade; matching both makes
        // the first frame start at the new particle's own alpha.
        previousLodFade[i] = lodFade[i];
        // A burst inside a fluid starts in it.
        c.fluidAt(x[i], y[i], z[i], fluidHit.clear());
        // enterFluid places the particle at the hit point, which for a particle born inside a
        // fluid is its own spawn position.
        if (fluidHit.type != BloodCollision.Fluid.NONE) {
            fluidHit.hitX = x[i];
            fluidHit.hitY = y[i];
            fluidHit.hitZ = z[i];
            enterFluid(i, fluidHit);
        }
    }

    /** Drops every particle; per-index caches of the renderer see the new reset generation. */
    public void clear() {
        // Primitive per-slot values are not cleared; only size, the helper stores and the object
        // slots are reset.
        size = 0;
        limit.clear();
        amalgamation.clear();
        geometry.clear();
        liquid.clear();
        lighting.clear();
        clotted.clear();
        light.clear();
        heavy.clear();
        slimy.clear();
        magic.clear();
        ceilingState.clear();
        hot.clear();
        waterDrift.clear();
        // Object slots are nulled so dropped particles keep no strings or dependency records
        // alive.
        Arrays.fill(dependencies, null);
        Arrays.fill(groups, null);
        Arrays.fill(entities, null);
        // tickIndex and nextId keep counting, so ids stay unique across a clear.
        resetGeneration++;
        revision++;
    }

    /**
     * Re-resolves colour, brightness and group of every particle from its entity id. Returns true
     * when any particle changed; their surfaces are stamped again so geometry caches notice.
     */
    public boolean applyProfile(Function<String, ProfileAppearance> lookup, BloodVisualCollision collision) {
        // Each entity id is looked up once per call; computeIfAbsent stores no null result, so an
        // id whose lookup returns null is asked again for each of its particles.
        Map<String, ProfileAppearance> resolved = new HashMap<>();
        boolean changed = false;
        for (int i = 0; i < size; i++) {
            if (entities[i] == null) continue;
            ProfileAppearance profile = resolved.computeIfAbsent(entities[i], lookup);
            if (profile == null) continue;
            int color = profile.rgb() & 0xFFFFFF;
            // The comparison is against originalColor, not rgb, because rgb may already be
            // darkened by clotting or lava burn.
            if (color == originalColor[i] && profile.fullbright() == fullbright[i]
                    && Objects.equals(profile.groupId(), groups[i])) continue;
            // Both are replaced; clotting and lava recompute rgb from the new originalColor on
            // their next tick.
            rgb[i] = originalColor[i] = color;
            fullbright[i] = profile.fullbright();
            groups[i] = profile.groupId();
            // Only block-attached stamps are rebuilt here; floating splats keep their footprint.
            if (settled[i] && !fluidSurface[i]) stamp(i, collision);
            changed = true;
        }
        if (changed) revision++;
        return changed;
    }

    /** Every settled surface is stamped again on the next tick. */
    public void refreshSurfaces() {
        for (int i = 0; i < size; i++) {
            // stampDue leaves the presence test to restamp's new stamp and makes footprint rebuild
            // floating splats; dropping dependencies makes that stamp start a fresh record.
            stampDue[i] = true;
            dependencies[i] = null;
        }
        surfaceRefreshRevision++;
        revision++;
    }

    /** Hot contact of every resting splat is read again from the collision on the next tick. */
    public void refreshHotBlocks() {hotRefresh = true;}

    // Simulation.

    /**
     * One simulation step. BloodParticleHandler has already started the collision's tick. Retires
     * particles over the limit, moves and settles every particle, lets resting splats merge, and
     * removes everything that expired, burned away or was merged into another splat.
     */
    public void tick(BloodVisualCollision collision) {
        // active lets canAmalgamateCoverage reach this tick's collision while amalgamation.tick
        // runs; the finally clears it even if the tick throws.
        active = collision;
        try {
            tickIndex++;
            // Last tick's liquid footprints stay readable, so unchanged surfaces are retained.
            liquid.beginTick(true);
            retireOverLimit();
            for (int i = 0; i < size; ) {
                // i does not advance after a removal, because the last slot now sits at i and has
                // not been updated yet this tick; every particle is updated exactly once.
                if (update(i, collision)) i++;
                else remove(i);
            }
            hotRefresh = false;
            // Merging runs after all particles moved, so it sees this tick's positions and sizes.
            amalgamation.tick(this, collision, groundAmalgamation, waterAmalgamation, wallAmalgamation);
            for (int i = 0; i < size; ) {
                // A fully merged donor is retired by the amalgamation; nothing else removes it.
                if (amalgamation.retiring(i)) {
                    remove(i);
                    continue;
                }
                // A receiver whose merged shape changed is rebuilt on its next update, through
                // restamp or footprint.
                if (amalgamation.geometryChanged(i)) stampDue[i] = true;
                i++;
            }
            // revision changes every tick, even when nothing moved.
            revision++;
        } finally {
            active = null;
        }
    }

    /** Over the limit, the oldest live particles start their ten-tick fade. */
    private void retireOverLimit() {
        // Each retireOldest call retires one more particle; a negative result means nothing is
        // left to retire and ends the loop.
        while (limit.activeCount() > particleLimit) {
            if (limit.retireOldest(tickIndex) < 0) return;
        }
    }

    /** Returns false when the particle ends this tick. */
    private boolean update(int i, BloodVisualCollision c) {
        // A particle whose limit fade has finished is removed before it is aged or moved.
        if (limit.expired(i, tickIndex)) return false;
        // Position, fluid-surface flag and half size of the last tick are kept for render
        // interpolation and for footprint's change test.
        previousX[i] = x[i];
        previousY[i] = y[i];
        previousZ[i] = z[i];
        previousFluidSurface[i] = fluidSurface[i];
        previousFluidHalf[i] = halfSize[i];
        // age rises before the life test, so a particle with lifetime 30 is removed on its 30th
        // update.
        age[i]++;
        if (age[i] >= lifetime[i]) return false;
        // A splat whose support vanished is removed BLOCK_FADE_TICKS after the fade began: with
        // fadeStart 100, on tick 108.
        if (fadeStart[i] >= 0L && tickIndex - fadeStart[i] >= BLOCK_FADE_TICKS) return false;
        if (style[i] == HEAVY) heavy.beginTick(i, age[i]);
        if (style[i] == SLIMY) slimy.beginTick(i, age[i], fluid[i] == BloodCollision.Fluid.NONE);
        // The checks run in this order; fluidSurface comes before wall and ceiling, and a settled
        // particle with none of the three flags rests on the ground.
        if (!settled[i]) air(i, c);
        else if (fluidSurface[i]) floatSurface(i, c);
        else if (wall[i]) stickWall(i, c);
        else if (ceiling[i]) hangCeiling(i, c);
        else rest(i, c);
        // Blinking advances only in the states the configured mode enables; the phase mixes a
        // per-particle roll with the shared phase of its block cell.
        if (style[i] == MAGIC && (settled[i] ? blinking.ground() : blinking.flying())) {
            magic.updateAlpha(i, age[i], (float) unit(seeds[i], SALT_PHASE), cellPhase(i));
        }
        updateLod(i);
        return true;
    }

    private void air(int i, BloodCollision c) {
        // Water blood swims; every other particle, including one still marked as in lava, takes
        // the air path.
        if (fluid[i] == BloodCollision.Fluid.WATER) {
            swim(i, c);
            return;
        }
        // The hot-block state ticks first, and hot.move may change the velocity arrays in place.
        hot.tick(i, false);
        hot.move(i, style[i], seeds[i], age[i], stretchSeed[i], vx, vy, vz);
        // Magic blood may be lifted by a hot block below it when the gate passes; only a finite
        // gap leads to a lift.
        if (style[i] == MAGIC && hotBlocks && BloodHotBlocks.magicGate(seeds[i], age[i], hot.cooldown(i), vy[i], hotFrequency)) {
            double gap = c.hotGapBelow(x[i], y[i], z[i], BloodHotBlocks.MAGIC_MAX_GAP);
            if (Double.isFinite(gap)) hot.lift(i, seeds[i], age[i], gap, vx, vy, vz);
        }
        ceilingState.updateFalling(i, age[i], halfSize[i]);
        // Until the first contact a particle takes flightSpeed motion steps per tick; a step that
        // is only partly taken carries over into the next tick.
        double remaining = flying[i] ? flightSpeed[i] : 1.0D;
        double dx = 0.0D, dy = 0.0D, dz = 0.0D;
        while (remaining > 1.0E-9D) {
            // Acceleration is applied only at the start of a whole step, so a fractional flight
            // speed does not change how fast velocity builds per step.
            if (motionProgress[i] == 0.0D) accelerate(i);
            double missing = 1.0D - motionProgress[i];
            double part = Math.min(remaining, missing);
            dx += vx[i] * part;
            dy += vy[i] * part;
            dz += vz[i] * part;
            motionProgress[i] = part >= missing ? 0.0D : motionProgress[i] + part;
            remaining -= part;
        }
        // The summed displacement is traced once, so a contact anywhere along the tick's path
        // stops the particle.
        if (dx != 0.0D || dy != 0.0D || dz != 0.0D) move(i, c, x[i] + dx, y[i] + dy, z[i] + dz);
    }

    private void accelerate(int i) {
        boolean initial = flying[i];
        // Magic blood moves entirely by its own rule here; heavy and slimy blood apply their air
        // rules before their gravity, and everything else gets drag and GRAVITY.
        switch (style[i]) {
            case MAGIC -> magic.move(i, age[i], lifetime[i], vx, vy, vz);
            case HEAVY -> {
                heavy.air(i, age[i], vx, vy, vz, initial);
                vy[i] -= GRAVITY;
            }
            case SLIMY -> {
                BloodSlimy.air(i, age[i], stretchSeed[i] - 0.75F, rotation[i], vx, vy, vz, initial);
                vy[i] -= BloodSlimy.GRAVITY;
            }
            default -> {
                vx[i] *= AIR_DRAG;
                vz[i] *= AIR_DRAG;
                vy[i] = vy[i] * AIR_DRAG - GRAVITY;
            }
        }
        double speed = Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i]);
        if (speed > TERMINAL_SPEED) {
            double scale = TERMINAL_SPEED / speed;
            vx[i] *= scale;
            vy[i] *= scale;
            vz[i] *= scale;
        }
    }

    /** Moves towards the target, stopping at the first block or fluid surface on the way. */
    private void move(int i, BloodCollision c, double tx, double ty, double tz) {
        double x0 = x[i], y0 = y[i], z0 = z[i];
        c.trace(x0, y0, z0, tx, ty, tz, hit);
        double length = Math.sqrt((tx - x0) * (tx - x0) + (ty - y0) * (ty - y0) + (tz - z0) * (tz - z0));
        // With no block hit the fraction is 2, above any fluid crossing within the path; a
        // zero-length move gives 0, so only a fluid met at the start wins.
        double blockFraction = !hit.hit ? 2.0D : length <= 0.0D ? 0.0D
                : Math.sqrt((hit.x - x0) * (hit.x - x0) + (hit.y - y0) * (hit.y - y0) + (hit.z - z0) * (hit.z - z0)) / length;
        c.traceFluid(x0, y0, z0, tx, ty, tz, fluidHit.clear());
        // The fluid wins ties, so blood reaching a fluid exactly at a block surface enters the
        // fluid.
        if (fluidHit.type != BloodCollision.Fluid.NONE && fluidHit.fraction <= blockFraction) {
            enterFluid(i, fluidHit);
            return;
        }
        if (!hit.hit) {
            x[i] = tx;
            y[i] = ty;
            z[i] = tz;
            return;
        }
        contact(i, c);
    }

    private void contact(int i, BloodCollision c) {
        x[i] = hit.x + hit.normalX * CONTACT_LIFT;
        y[i] = hit.y + hit.normalY * CONTACT_LIFT;
        z[i] = hit.z + hit.normalZ * CONTACT_LIFT;
        // After the first contact the particle moves one step per tick whatever its flightSpeed.
        flying[i] = false;
        motionProgress[i] = 0.0D;
        if (hit.ceiling) {
            // Ceiling attach needs the stick setting, a ceiling that allows it, a style other than
            // heavy or magic, and a roll that depends on age, so each new contact rolls again.
            if (ceilingStick && hit.ceilingAttachAllowed && style[i] != HEAVY && style[i] != MAGIC
                    && BloodSurfaceWall.canAttach(style[i] == SLIMY, viscosity[i], unit(seeds[i], age[i], SALT_CEILING))) {
                attachCeiling(i, c);
            } else deflect(i);
        } else if (hit.wall) {
            if (style[i] != HEAVY && style[i] != MAGIC
                    && BloodSurfaceWall.canAttach(style[i] == SLIMY, viscosity[i], unit(seeds[i], age[i], SALT_WALL))) {
                attachWall(i, c);
            } else if (style[i] == SLIMY) {
                BloodSlimy.wall(i, age[i], seeds[i], viscosity[i], hit.normalX, hit.normalZ, vx, vy, vz);
            } else deflect(i);
        } else if (hit.settleable) {
            // A heavy bounce lifts the drop at least CONTACT_LIFT above the ground and takes the
            // rotation the helper reports, wrapped into 0..2π.
            if (style[i] == HEAVY && heavy.bounceGround(i, age[i], hit.y, vx, vy, vz)) {
                y[i] = hit.y + Math.max(CONTACT_LIFT, heavy.popHeight(i));
                rotation[i] = wrap(heavy.rotation(i));
            } else if (style[i] == SLIMY && slimy.bounce(i, age[i], seeds[i], viscosity[i], hit.y, vx, vy, vz)) {
                y[i] = hit.y + CONTACT_LIFT;
            } else land(i, c);
        } else deflect(i);
    }

    /**
     * Bounces the particle off a surface it does not stick to. Heavy and magic blood have their
     * own rebounds; other blood loses the speed into the surface and half of the rest.
     */
    private void deflect(int i) {
        if (style[i] == HEAVY) {
            heavy.bounceOther(i, age[i], hit.normalX, hit.normalY, hit.normalZ, vx, vy, vz);
        } else if (style[i] == MAGIC) {
            magic.bounce(i, age[i], hit.normalX, hit.normalY, hit.normalZ, vx, vy, vz);
        } else {
            // Example: normal (0, 1, 0) and velocity (0.2, -0.4, 0) give into -0.4; removing it
            // leaves (0.2, 0, 0) and halving gives (0.1, 0, 0). Velocity already leaving the
            // surface keeps its normal part.
            double into = vx[i] * hit.normalX + vy[i] * hit.normalY + vz[i] * hit.normalZ;
            if (into < 0.0D) {
                vx[i] -= hit.normalX * into;
                vy[i] -= hit.normalY * into;
                vz[i] -= hit.normalZ * into;
            }
            vx[i] *= 0.5D;
            vy[i] *= 0.5D;
            vz[i] *= 0.5D;
        }
    }

    // Ground.

    private void land(int i, BloodCollision c) {
        // Landing fixes the splat to the hit surface: flags, support key, model plane and the
        // support block's horizontal bounds that clip the ground stamp.
        settled[i] = true;
        wall[i] = ceiling[i] = fluidSurface[i] = false;
        vx[i] = vy[i] = vz[i] = 0.0D;
        surfaceKeys[i] = hit.surfaceKey;
        modelPlanes[i] = hit.modelPlane;
        supportMinX[i] = hit.minX;
        supportMaxX[i] = hit.maxX;
        supportMinZ[i] = hit.minZ;
        supportMaxZ[i] = hit.maxZ;
        x[i] = hit.x;
        z[i] = hit.z;
        // The splat sits surfaceOffset above the surface; supportLost subtracts it again to find
        // the height it landed on.
        y[i] = surfaceY[i] = hit.y + surfaceOffset[i];
        attachAge[i] = age[i];
        // The roll of 0.75..1.25 scales the drip delay, which style and viscosity also shape.
        dripDelay[i] = BloodSurfaceWall.dripDelay(0.75F + 0.5F * (float) unit(seeds[i], SALT_DELAY),
                style[i] == SLIMY, viscosity[i]);
        ceilingState.stop(i);
        light.attach(i, age[i]);
        if (style[i] == SLIMY) slimy.attach(i, age[i]);
        if (style[i] == HEAVY) heavy.stopMotion(i);
        if (hit.hot && hotBlocks) hot.contact(i, age[i]);
        unmergedHalf[i] = groundHalf(i);
        // halfSize is the natural ground size times the merge scale; the unmerged value is kept
        // for merge checks.
        surfaceHalf[i] = halfSize[i] = unmergedHalf[i] * amalgamation.scale(i);
        // Stamping at once gives the splat geometry on the tick it lands.
        stamp(i, c);
    }

    private void rest(int i, BloodCollision c) {
        // A hot refresh re-reads the heat of the support key: new heat starts contact, while lost
        // heat or disabled hot blocks stop it.
        if (hotRefresh) {
            boolean heated = hotBlocks && c.isHotBlock(surfaceKeys[i]);
            if (heated && !hot.ground(i)) hot.contact(i, age[i]);
            else if (!heated) hot.stop(i);
        }
        if (hot.ground(i)) {
            hot.tick(i, true);
            // Magic blood never jumps, and BloodHotBlocks has no jump profile for it.
            byte particleStyle = style[i];
            // Magic blood is excluded here; the gate gets the life opacity expected ten ticks
            // ahead times the current base opacity, plus the jump frequency.
            if (hotBlocks && particleStyle != MAGIC && hot.groundGate(i, particleStyle, seeds[i], age[i], lifetime[i],
                    lifeAlpha(i, age[i] + 10) * baseOpacityMultiplier(i), hotFrequency)) {
                // detach leaves the position untouched, and the saved takeoff point is put back
                // before the launch sets the jump velocity.
                hot.groundCooldown(i, particleStyle, seeds[i], age[i]);
                double takeoffX = x[i], takeoffY = y[i], takeoffZ = z[i];
                detach(i, false);
                x[i] = takeoffX;
                y[i] = takeoffY;
                z[i] = takeoffZ;
                hot.launch(i, particleStyle, seeds[i], age[i], vx, vy, vz);
                return;
            }
        }
        if (supportLost(i, c)) return;
        float natural = groundHalf(i);
        // Clotting ticks against the natural size, and its half size and colour then replace the
        // unmerged size and rgb; the colour is computed with full alpha and masked back to 24
        // bits.
        clotted.tick(i, age[i], true, natural, viscosity[i]);
        unmergedHalf[i] = clotted.halfSize(i, natural, clottedShrinking);
        rgb[i] = clotted.color(i, 0xFF000000 | originalColor[i]) & 0xFFFFFF;
        // An edge drip ends the resting step, since the splat has just detached.
        if (edgeDrip(i)) return;
        // The merge scale is applied last, so clotting and growth act on the unmerged size.
        restamp(i, c, unmergedHalf[i] * amalgamation.scale(i));
    }

    /** Natural resting half size: light growth, the slimy spread, or the spawn size for heavy blood. */
    private float groundHalf(int i) {
        float source = originalHalf[i];
        float spread = groundSpread(i);
        // Side effect: maximumGroundHalf is refreshed on every call, to the spawn size for heavy
        // blood.
        maximumGroundHalf[i] = style[i] == HEAVY ? source : BloodLight.maximumHalfSize(source, spread);
        if (style[i] == HEAVY) return source;
        if (style[i] == SLIMY) {
            return slimy.halfSize(i, source, age[i], true, liquidExpansion, maximumGroundHalf[i], 1.0F);
        }
        return light.halfSize(i, source, age[i], lifetime[i], liquidExpansion, spread);
    }

    private float groundSpread(int i) {
        // The spread is rolled once per seed between groundSpreadMin and groundSpreadMax, with
        // liquidExpansion passed along.
        return BloodLight.spread(groundSpreadMin, groundSpreadMax, (float) unit(seeds[i], SALT_SPREAD), liquidExpansion);
    }

    /**
     * A splat on a fold over a block edge runs off that edge once its drip delay has passed; it
     * leaves from the lowest point of the fold.
     */
    private boolean edgeDrip(int i) {
        // Edge drips need the particle's drip roll, the block-edge setting, a passed drip delay
        // and enough remaining life opacity.
        if (!drips[i] || !blockEdgeDrip || age[i] - attachAge[i] < dripDelay[i]
                || lifeAlpha(i, age[i]) < BloodSurfaceWall.DRIP_DETACH_MIN_ALPHA) return false;
        int best = -1;
        for (int patch = 0; patch < geometry.count(i); patch++) {
            byte kind = geometry.kind(i, patch);
            // Only patches of kinds from WEST to SOUTH count; the one with the lowest minS marks
            // the lowest point.
            if (kind < BloodGeometry.WEST || kind > BloodGeometry.SOUTH) continue;
            if (best < 0 || geometry.minS(i, patch) < geometry.minS(i, best)) best = patch;
        }
        // A splat without such a patch stays where it is.
        if (best < 0) return false;
        byte kind = geometry.kind(i, best);
        // WEST and NORTH faces look towards negative coordinates: a WEST face at plane 10 puts the
        // drop at 9.99.
        double normal = kind == BloodGeometry.WEST || kind == BloodGeometry.NORTH ? -1.0D : 1.0D;
        double face = geometry.plane(i, best) + normal * DETACH_PUSH;
        // The drop leaves from the middle of the patch along the face and from its bottom edge.
        double along = (geometry.minT(i, best) + geometry.maxT(i, best)) * 0.5D;
        double bottom = geometry.minS(i, best);
        // On an x face the plane is an x coordinate and along is z; otherwise the roles swap.
        boolean xFace = kind == BloodGeometry.WEST || kind == BloodGeometry.EAST;
        detach(i, true);
        x[i] = xFace ? face : along;
        z[i] = xFace ? along : face;
        y[i] = bottom;
        return true;
    }

    // Walls.

    private void attachWall(int i, BloodCollision c) {
        settled[i] = wall[i] = true;
        ceiling[i] = fluidSurface[i] = false;
        wallNormalX[i] = hit.normalX;
        wallNormalZ[i] = hit.normalZ;
        // A wall normal lies on one horizontal axis; a non-zero x component selects an x-facing
        // wall.
        boolean xAxis = hit.normalX != 0.0D;
        // The stamp sits surfaceOffset in front of the face.
        wallPlane[i] = (xAxis ? hit.x : hit.z) + (xAxis ? hit.normalX : hit.normalZ) * surfaceOffset[i];
        x[i] = xAxis ? wallPlane[i] : hit.x;
        y[i] = hit.y;
        z[i] = xAxis ? hit.z : wallPlane[i];
        vx[i] = vy[i] = vz[i] = 0.0D;
        surfaceKeys[i] = hit.surfaceKey;
        modelPlanes[i] = hit.modelPlane;
        // Whether this wall lets the splat drip comes from the hit and stays fixed until it
        // attaches again.
        wallDrip[i] = hit.wallDripAllowed;
        attachAge[i] = age[i];
        dripDelay[i] = BloodSurfaceWall.dripDelay(0.75F + 0.5F * (float) unit(seeds[i], SALT_DELAY),
                style[i] == SLIMY, viscosity[i]);
        ceilingState.stop(i);
        if (style[i] == SLIMY) slimy.attach(i, age[i]);
        // Wall splats start from the spawn size; shapeWall then applies the merge scale and
        // stretch.
        unmergedHalf[i] = originalHalf[i];
        shapeWall(i);
        stamp(i, c);
    }

    private void stickWall(int i, BloodCollision c) {
        if (supportLost(i, c)) return;
        // onWall counts ticks since attaching and drives sliding and the drip delay.
        int onWall = age[i] - attachAge[i];
        clotted.tick(i, age[i], true, originalHalf[i], viscosity[i]);
        rgb[i] = clotted.color(i, 0xFF000000 | originalColor[i]) & 0xFFFFFF;
        // Fresh wall blood runs down while it still stretches, as long as the wall continues below.
        if (wallSlideSpeed > 0.0F && onWall < BloodGeometryWall.WALL_STRETCH_TIME_TICKS) {
            // The step is scaled by a per-tick roll in 0..2; the probe looks one step below the
            // bottom edge, and the splat moves only if a wall is found there.
            double step = BloodSurfaceWall.slideStep(wallSlideSpeed, (float) (2.0D * MathUtil.unit(seeds[i], age[i], SALT_SLIDE)));
            c.sampleWallSupport(surfaceKeys[i], wallNormalX[i], wallNormalZ[i], x[i], wallBottomY[i] - step, z[i], probe.clear());
            if (step > 0.0D && probe.hit && probe.wall) y[i] -= step;
        }
        // Standard drips need the drip roll, the setting, a wall that allows drips, a passed delay
        // and enough life opacity.
        if (drips[i] && standardDrip && wallDrip[i] && onWall >= dripDelay[i]
                && lifeAlpha(i, age[i]) >= BloodSurfaceWall.DRIP_DETACH_MIN_ALPHA) {
            fallFromWall(i);
            return;
        }
        double top = wallTopY[i], bottom = wallBottomY[i];
        shapeWall(i);
        // A changed shape is re-stamped only on the particle's refresh tick, which spreads stamp
        // cost over the refresh cohorts.
        if ((top != wallTopY[i] || bottom != wallBottomY[i]) && refreshDue(i)) stampDue[i] = true;
        restamp(i, c, surfaceHalf[i]);
    }

    /** Height, stretch and width of a wall splat from its size, age on the wall and merge scale. */
    private void shapeWall(int i) {
        // Example: half 0.2, extension 0.3 and y 64.5 give top 64.7 and bottom 64.0; the stretch
        // only lengthens the tail below.
        float half = originalHalf[i] * amalgamation.wallScale(i);
        int onWall = Math.max(0, age[i] - attachAge[i]);
        float extension = BloodGeometryWall.stretch(half, onWall, lifetime[i], liquidExpansion, stretchSeed[i],
                configuredWallStretch(i), style[i] == SLIMY, viscosity[i]);
        extension = clotted.wallTailExtension(i, extension, onWall, stretchSeed[i]);
        wallHalfWidth[i] = (float) BloodGeometryWall.halfWidth(half, extension);
        wallTopY[i] = y[i] + half;
        wallBottomY[i] = y[i] - half - extension;
        surfaceHalf[i] = halfSize[i] = half;
    }

    private void fallFromWall(int i) {
        // The drop starts at the splat's bottom edge and is nudged off the wall along its normal.
        double nx = wallNormalX[i], nz = wallNormalZ[i];
        double bottom = wallBottomY[i];
        detach(i, true);
        y[i] = bottom;
        vx[i] = nx * DETACH_PUSH;
        vz[i] = nz * DETACH_PUSH;
    }

    private float configuredWallStretch(int i) {
        // Example: min 0.8, max 1.2 and a roll of 0.5 give 1.0.
        return wallStretchMin + (wallStretchMax - wallStretchMin) * (float) unit(seeds[i], SALT_WALL_STRETCH);
    }

    // Ceilings.

    private void attachCeiling(int i, BloodCollision c) {
        settled[i] = ceiling[i] = true;
        wall[i] = fluidSurface[i] = false;
        vx[i] = vy[i] = vz[i] = 0.0D;
        x[i] = hit.x;
        z[i] = hit.z;
        // The splat hangs surfaceOffset below the ceiling surface.
        y[i] = surfaceY[i] = hit.y - surfaceOffset[i];
        surfaceKeys[i] = hit.surfaceKey;
        modelPlanes[i] = hit.modelPlane;
        ceilingDrip[i] = hit.ceilingDripAllowed;
        attachAge[i] = age[i];
        unmergedHalf[i] = halfSize[i] = originalHalf[i];
        surfaceHalf[i] = originalHalf[i];
        // The fill roll lies in 0.85..1.15.
        ceilingState.prepare(i, seeds[i], viscosity[i], originalHalf[i], liquidExpansion,
                0.85F + 0.3F * (float) unit(seeds[i], SALT_FILL));
        ceilingState.attach(i, age[i], lifetime[i], ceilingRoof(i), halfSize[i]);
        stamp(i, c);
    }

    private boolean ceilingRoof(int i) {
        // Ceiling drips need the hit to allow them, the ceiling drip setting and the particle's
        // drip roll.
        return ceilingDrip[i] && ceilingDripping && drips[i];
    }

    /** A hanging tail grows under the splat; once it has hung long enough the splat drops. */
    private void hangCeiling(int i, BloodCollision c) {
        if (ceilingState.updateAttached(i, age[i], halfSize[i], ceilingRoof(i))) {
            // The tail tip is read before drop and detach change the state, so the falling drop
            // starts where the tail ended and moves down at the helper's drop speed.
            double tip = surfaceY[i] - ceilingState.tailLength(i);
            ceilingState.drop(i, age[i], halfSize[i]);
            detach(i, true);
            y[i] = tip;
            vy[i] = -ceilingState.dropSpeed(i);
            return;
        }
        if (supportLost(i, c)) return;
        // Ceiling splats keep their spawn size; they do not grow, clot or merge here.
        restamp(i, c, originalHalf[i]);
    }

    // Surfaces shared by ground, walls and ceilings.

    /**
     * On a refresh tick, checks the support of a resting splat: a removed block starts the block
     * update fade, a changed surface is stamped again and, if nothing carries the splat any more,
     * it falls. Returns true when the splat left its surface.
     */
    private boolean supportLost(int i, BloodCollision c) {
        // Support is checked only on the particle's refresh tick or when a stamp is pending.
        if (!refreshDue(i) && !stampDue[i]) return false;
        if (c.surfaceRemoved(surfaceKeys[i])) {
            // The block fade starts now; update removes the particle BLOCK_FADE_TICKS later while
            // it falls.
            fadeStart[i] = tickIndex;
            detach(i, false);
            return true;
        }
        int token = c.surfaceStateToken(surfaceKeys[i]);
        // A token that differs only by animation keeps the splat; restamp rebuilds it later in the
        // same update.
        if (token != surfaceTokens[i] && c.surfaceAnimationOnlyChanged(surfaceTokens[i], token)) {
            // Only the animation of the support moved; the splat is stamped on it again.
            stampDue[i] = true;
            return false;
        }
        // A pending stamp is left to restamp; an unchanged token and an unchanged dependency
        // record mean nothing under the splat changed.
        if (stampDue[i] || token == surfaceTokens[i] && c.surfaceDependenciesUnchanged(dependencies[i])) return false;
        // Walls and ceilings test by stamping, which reports whether they are still held; ground
        // asks for the surface at surfaceY minus surfaceOffset, the height it landed on.
        boolean present = wall[i] || ceiling[i] ? stamp(i, c)
                : c.isSurfacePresent(surfaceKeys[i], x[i], surfaceY[i] - surfaceOffset[i], z[i]);
        if (present) {
            // Ground still needs a new stamp; walls and ceilings were just stamped.
            stampDue[i] = !wall[i] && !ceiling[i];
            return false;
        }
        // A wall splat falls from its bottom edge, any other splat from where it is.
        if (wall[i]) fallFromWall(i);
        else detach(i, false);
        return true;
    }

    private void restamp(int i, BloodCollision c, double half) {
        halfSize[i] = (float) half;
        surfaceHalf[i] = half;
        // Changes up to 1.0E-4 are ignored: stamped at 0.2 and now 0.20005 is not a resize.
        boolean resized = Math.abs(half - stampedHalf[i]) > 1.0E-4D;
        // A pending stamp is built at once; growth is re-stamped only on a refresh tick.
        if (stampDue[i] || resized && refreshDue(i)) {
            // A stamp that no longer holds drops the splat, from the bottom edge for walls.
            if (stamp(i, c)) return;
            if (wall[i]) fallFromWall(i);
            else detach(i, false);
        } else if (refreshDue(i)) {
            // On other refresh ticks only the lighting of the existing patches is sampled again.
            lighting.update(geometry, i, c, surfaceOffset[i], wall[i] ? wallNormalX[i] : 0.0D,
                    wall[i] ? wallNormalZ[i] : 0.0D, true);
            refreshedAt[i] = tickIndex;
        }
    }

    /**
     * Rebuilds the surface patches of a resting splat while recording the blocks they depend on,
     * then samples their light. Returns false when a wall stamp falls off its wall or a ceiling
     * stamp found no ceiling.
     */
    private boolean stamp(int i, BloodCollision c) {
        boolean held = true;
        // The previous record is passed in; endSurfaceDependencies in the finally closes the
        // recording even if building throws, and its result replaces the stored record.
        c.beginSurfaceDependencies(dependencies[i]);
        try {
            double offset = surfaceOffset[i];
            if (wall[i]) {
                // A stamp clipped away on a partial block model may stay where that model allows it.
                held = !surfaces.prepareWall(c, surfaceKeys[i], wallNormalX[i], wallNormalZ[i], x[i], y[i], z[i],
                        wallBottomY[i], wallTopY[i], wallHalfWidth[i], offset, true, geometry, i)
                        || c.canRetainClippedWall(surfaceKeys[i]);
            } else if (ceiling[i]) {
                held = surfaces.prepareCeiling(c, surfaceKeys[i], x[i], surfaceY[i], z[i], surfaceHalf[i], offset,
                        geometry, i, surfaceRotation(i));
            } else if (hot.ground(i)) {
                surfaces.prepareHotGround(c, surfaceKeys[i], x[i], surfaceY[i], z[i], surfaceHalf[i], offset, geometry,
                        i, supportMinX[i], supportMaxX[i], supportMinZ[i], supportMaxZ[i]);
            } else {
                surfaces.prepareGround(c, surfaceKeys[i], x[i], surfaceY[i], z[i], surfaceHalf[i], offset, groundEdges,
                        geometry, i, supportMinX[i], supportMaxX[i], supportMinZ[i], supportMaxZ[i], surfaceRotation(i));
            }
        } finally {
            dependencies[i] = c.endSurfaceDependencies();
        }
        // The token and stamped size are what supportLost and restamp later compare against.
        surfaceTokens[i] = c.surfaceStateToken(surfaceKeys[i]);
        stampedHalf[i] = surfaceHalf[i];
        stampDue[i] = false;
        refreshedAt[i] = tickIndex;
        // BloodSurfaceLighting picks the lit side of a wall from the sign of the normal.
        lighting.update(geometry, i, c, surfaceOffset[i], wall[i] ? wallNormalX[i] : 0.0D,
                wall[i] ? wallNormalZ[i] : 0.0D, true);
        return held;
    }

    /** Turns a resting or floating particle back into a moving one at its current position. */
    private void detach(int i, boolean fallingDrip) {
        // All attachment flags and velocity are cleared; fluid and stage are kept, so the next air
        // step still sees the fluid the particle was in.
        settled[i] = wall[i] = ceiling[i] = fluidSurface[i] = boiling[i] = false;
        vx[i] = vy[i] = vz[i] = 0.0D;
        motionProgress[i] = 0.0D;
        // A detached particle never returns to flightSpeed motion; it moves one step per tick.
        flying[i] = false;
        // Size returns to the spawn size; callers that need another size set it after this call.
        halfSize[i] = originalHalf[i];
        geometry.clear(i);
        liquid.clear(i);
        lighting.clear(i);
        dependencies[i] = null;
        light.detach(i);
        clotted.clear(i);
        slimy.detach(i, fallingDrip);
        hot.leaveGround(i);
        revision++;
    }

    // Fluids.

    /**
     * The particle reaches a fluid at the hit point. The first contact with a kind of fluid sets the
     * remaining life to that fluid's stage, and a drop that falls back into it keeps that stage;
     * lava takes the particle onto its surface at once.
     */
    private void enterFluid(int i, BloodCollision.Fluid entered) {
        x[i] = entered.hitX;
        // A drop coming down is placed just under the surface it crossed.
        y[i] = entered.hitY - (vy[i] < 0.0D ? CONTACT_LIFT : 0.0D);
        z[i] = entered.hitZ;
        flying[i] = false;
        motionProgress[i] = 0.0D;
        boolean lava = entered.type == BloodCollision.Fluid.LAVA;
        fluid[i] = entered.type;
        // Only a new kind of fluid starts a stage: entering water at age 30 with a stage of 40
        // ticks sets lifetime to 70, and re-entering the same water later keeps it.
        if (stageFluid[i] != entered.type) {
            stageFluid[i] = entered.type;
            stageStart[i] = age[i];
            stageTotal[i] = lava ? BloodLava.stageTicks(lifetime[i], style[i] == HEAVY)
                    : BloodWater.stageTicks(lifetime[i], sinksInWater(i));
            lifetime[i] = age[i] + stageTotal[i];
            // Starting a stage also stops the ceiling helper.
            ceilingState.stop(i);
        }
        fluidIdentity[i] = entered.identity;
        fluidBottomY[i] = entered.bottomY;
        boiling[i] = false;
        // Water blood stays submerged and swims; lava puts it on the surface at once.
        if (lava) surface(i, entered);
    }

    private void surface(int i, BloodCollision.Fluid at) {
        settled[i] = fluidSurface[i] = true;
        wall[i] = ceiling[i] = false;
        vy[i] = 0.0D;
        fluidIdentity[i] = at.identity;
        fluidBottomY[i] = at.bottomY;
        fluidSurfaceTicks[i] = 0;
        // The height comes from BloodWater.surfaceHeight applied to the fluid's surface height.
        y[i] = surfaceY[i] = BloodWater.surfaceHeight(at.surfaceY, 0.0D, false);
        // A fluid surface has no block model, so the model plane is cleared.
        modelPlanes[i] = 0L;
        revision++;
    }

    /** Submerged water blood: sinks first, then rises to the surface unless it sinks in water. */
    private void swim(int i, BloodCollision c) {
        // stageTick counts ticks since entering this fluid stage.
        int stageTick = age[i] - stageStart[i];
        boolean sinks = sinksInWater(i);
        c.fluidAt(x[i], y[i], z[i], fluidProbe.clear());
        if (fluidProbe.type != BloodCollision.Fluid.WATER) {
            // Out of the water again; it falls back like any drop.
            fluid[i] = BloodCollision.Fluid.NONE;
            // Leaving the water limits vy to at most EXIT_WATER_FALL_Y; the air path takes over
            // next tick.
            vy[i] = Math.min(vy[i], BloodWater.EXIT_WATER_FALL_Y);
            return;
        }
        // Blood that floats gets birth motion for its first BIRTH_MOTION_TICKS in the water, then
        // the regular vertical motion; both horizontal axes follow the water's flow.
        vy[i] = !sinks && stageTick < BloodWater.BIRTH_MOTION_TICKS
                ? BloodWater.birthVerticalMotion(vy[i], stageTick, stageTick)
                : BloodWater.verticalMotion(vy[i], stageTick, sinks);
        vx[i] = BloodWater.horizontalMotion(vx[i], fluidProbe.flowX);
        vz[i] = BloodWater.horizontalMotion(vz[i], fluidProbe.flowZ);
        // The water surface above, which baseOpacityMultiplier fades the approaching drop against.
        surfaceY[i] = fluidProbe.surfaceY;
        // A rising splat surfaces when the water is exposed above and the next step reaches the
        // surface within WATER_CONTACT_Y_EPS; it keeps its horizontal step.
        if (!sinks && vy[i] > 0.0D && fluidProbe.exposed
                && y[i] + vy[i] >= fluidProbe.surfaceY - BloodWater.WATER_CONTACT_Y_EPS) {
            x[i] += vx[i];
            z[i] += vz[i];
            surface(i, fluidProbe);
            return;
        }
        double tx = x[i] + vx[i], ty = y[i] + vy[i], tz = z[i] + vz[i];
        c.trace(x[i], y[i], z[i], tx, ty, tz, hit);
        // Submerged motion is traced against blocks only; fluid crossings are not checked here.
        if (!hit.hit) {
            x[i] = tx;
            y[i] = ty;
            z[i] = tz;
        } else if (hit.settleable && sinks) {
            // Only blood that sinks comes to rest on the bottom; other blood keeps rising.
            x[i] = hit.x;
            y[i] = hit.y;
            z[i] = hit.z;
            land(i, c);
        } else {
            // Any other hit places the drop just off the surface and bounces it.
            x[i] = hit.x + hit.normalX * CONTACT_LIFT;
            y[i] = hit.y + hit.normalY * CONTACT_LIFT;
            z[i] = hit.z + hit.normalZ * CONTACT_LIFT;
            deflect(i);
        }
    }

    private void floatSurface(int i, BloodVisualCollision c) {
        // The fluid is probed half a block above its bottom, in the splat's column.
        c.fluidAt(x[i], fluidBottomY[i] + 0.5D, z[i], fluidProbe.clear());
        // A different fluid, an unexposed surface or another fluid body ends floating.
        if (fluidProbe.type != fluid[i] || !fluidProbe.exposed || !c.sameFluid(fluidIdentity[i], fluidProbe.identity)) {
            // The fluid under the splat is gone; it sinks or falls from here.
            double keepY = y[i];
            detach(i, false);
            y[i] = keepY;
            return;
        }
        boolean lava = fluid[i] == BloodCollision.Fluid.LAVA;
        boolean heavyStage = style[i] == HEAVY;
        // fluidSurfaceTicks drives the water contact fade and water growth.
        fluidSurfaceTicks[i]++;
        int stageTick = age[i] - stageStart[i];
        if (lava) {
            vx[i] = BloodLava.horizontalMotion(vx[i], fluidProbe.flowX, heavyStage);
            vz[i] = BloodLava.horizontalMotion(vz[i], fluidProbe.flowZ, heavyStage);
        } else {
            // Water drift adds its own motion before the flow is applied.
            waterDrift.surface(i, seeds[i], age[i], fluidProbe.flowX, fluidProbe.flowY, fluidProbe.flowZ, vx, vz);
            vx[i] = BloodWater.horizontalMotion(vx[i], fluidProbe.flowX);
            vz[i] = BloodWater.horizontalMotion(vz[i], fluidProbe.flowZ);
        }
        // Drift stays on the same fluid surface; at a shore the splat stops.
        c.fluidAt(x[i] + vx[i], fluidBottomY[i] + 0.5D, z[i] + vz[i], fluidHit.clear());
        // Drift is accepted only onto the same exposed fluid body with a bottom within 1.0E-5 of
        // the current one; the probe of the new cell then replaces the old.
        if (fluidHit.type == fluid[i] && fluidHit.exposed && c.sameFluid(fluidIdentity[i], fluidHit.identity)
                && Math.abs(fluidHit.bottomY - fluidBottomY[i]) < 1.0E-5D) {
            x[i] += vx[i];
            z[i] += vz[i];
            fluidProbe.copyFrom(fluidHit);
        } else {
            vx[i] = vz[i] = 0.0D;
        }
        // The height follows the cell the splat now floats on.
        y[i] = surfaceY[i] = BloodWater.surfaceHeight(fluidProbe.surfaceY, 0.0D, false);
        if (lava) {
            // Lava shrinks and burns the splat by stage progress.
            unmergedHalf[i] = BloodLava.surfaceHalfSize(originalHalf[i], heavyStage, stageTick, stageTotal[i]);
            rgb[i] = BloodLava.burnedColor(originalColor[i], stageTick, stageTotal[i]);
            int lockout = heavyStage ? BloodLava.HEAVY_BOIL_POP_LOCKOUT_TICKS : BloodLava.BOIL_POP_LOCKOUT_TICKS;
            double chance = heavyStage ? BloodLava.HEAVY_BOIL_POP_CHANCE : BloodLava.BOIL_POP_CHANCE_BASE;
            // A pop needs the lockout to have passed and a per-tick roll under the chance: a pop
            // at age 50 allows the next one at age 50 plus the lockout.
            if (age[i] >= boilUntil[i] && MathUtil.unit(seeds[i], age[i], SALT_BOIL) < chance) {
                // A boiling pop throws the splat up; it falls back onto the lava.
                boilUntil[i] = age[i] + lockout;
                // detach resets halfSize to the spawn size, so the lava size is saved and put
                // back.
                float half = unmergedHalf[i];
                detach(i, false);
                halfSize[i] = half;
                boiling[i] = true;
                vy[i] = BloodLava.BOIL_POP_UP;
                return;
            }
        } else {
            unmergedHalf[i] = BloodWater.halfSize(originalHalf[i], sinksInWater(i), true, liquidExpansion,
                    waterRadius(i), fluidSurfaceTicks[i], Math.max(1, stageTotal[i]));
        }
        // Lava splats ignore the merge scale; water splats apply it.
        float half = unmergedHalf[i] * (lava ? 1.0F : amalgamation.scale(i));
        halfSize[i] = half;
        surfaceHalf[i] = half;
        footprint(i, c, fluidProbe);
    }

    /**
     * Keeps the liquid footprint of a floating splat: an unchanged splat keeps last tick's cells,
     * others are built again, following the fluid cells with fancy water or as one flat quad.
     */
    private void footprint(int i, BloodCollision c, BloodCollision.Fluid anchor) {
        // The footprint is rebuilt when a stamp is due, the splat just surfaced, moved, resized or
        // is on its refresh tick; otherwise last tick's cells are kept if liquid still has them.
        boolean changed = stampDue[i] || !previousFluidSurface[i] || x[i] != previousX[i] || z[i] != previousZ[i]
                || halfSize[i] != previousFluidHalf[i] || refreshDue(i);
        if (!changed && liquid.retain(i)) return;
        double half = halfSize[i];
        // With fancy water the footprint follows the fluid cells; without it, one flat quad of
        // side 2 × half is laid at the fluid surface height.
        if (fancyWater && ShaderAttachments.paddedWaterBounds(this, i, ShaderAdapters.current().waterSurfacePadding(), window)) {
            // A shader pack that pads the water surface needs the cells under the padded window too.
            liquidSurfaces.prepareSupport(c, anchor, x[i], z[i], half, window[0], window[1], window[2], window[3], liquid, i);
        } else if (fancyWater) {
            liquidSurfaces.prepare(c, anchor, x[i], z[i], half, liquid, i);
        } else {
            liquid.beginParticle(i, x[i], anchor.bottomY, z[i], half);
            liquid.addFlat(i, x[i] - half, x[i] + half, z[i] - half, z[i] + half, anchor.surfaceY);
            liquid.endParticle(i);
        }
        stampDue[i] = false;
        refreshedAt[i] = tickIndex;
    }

    private float waterRadius(int i) {
        // Example: spread 1.0..2.0 and a roll of 0.25 give 1.25.
        return waterSpreadMin + (waterSpreadMax - waterSpreadMin) * (float) unit(seeds[i], SALT_WATER);
    }

    // Per-slot store maintenance.

    /** Removes slot i by moving the last slot into it, in every per-slot store. */
    private void remove(int i) {
        // Example: with size 5, remove(1) moves slot 4 into slot 1 and leaves size 4.
        int last = --size;
        // The limit and merge stores are told both indexes before any data moves.
        limit.remove(i, last);
        amalgamation.remove(i, last);
        // Geometry and liquid are copied only when a different slot fills the hole; liquid's last
        // slot is cleared either way.
        if (i != last) {
            geometry.move(last, i);
            liquid.copy(last, i);
        } else {
            geometry.clear(i);
        }
        liquid.clear(last);
        lighting.move(last, i);
        clotted.copy(last, i);
        clotted.clear(last);
        light.copy(last, i);
        light.clear(last);
        heavy.copy(last, i);
        heavy.clear(last);
        slimy.copy(last, i);
        slimy.clear(last);
        magic.copy(last, i);
        magic.clear(last);
        ceilingState.copy(last, i);
        ceilingState.clear(last);
        hot.copy(last, i);
        hot.clear(last);
        waterDrift.copy(last, i);
        waterDrift.clear(last);
        // Slot arrays move last; a new per-slot array has to be added to move, to initialize and,
        // for objects, to the nulling below and in clear.
        if (i != last) move(last, i);
        // The vacated slot drops its object references so they do not outlive the particle.
        dependencies[last] = null;
        groups[last] = null;
        entities[last] = null;
        revision++;
    }

    private void move(int from, int to) {
        ids[to] = ids[from]; seeds[to] = seeds[from]; surfaceKeys[to] = surfaceKeys[from];
        modelPlanes[to] = modelPlanes[from]; refreshedAt[to] = refreshedAt[from]; fadeStart[to] = fadeStart[from];
        x[to] = x[from]; y[to] = y[from]; z[to] = z[from];
        previousX[to] = previousX[from]; previousY[to] = previousY[from]; previousZ[to] = previousZ[from];
        vx[to] = vx[from]; vy[to] = vy[from]; vz[to] = vz[from]; motionProgress[to] = motionProgress[from];
        surfaceY[to] = surfaceY[from]; surfaceOffset[to] = surfaceOffset[from]; wallPlane[to] = wallPlane[from];
        wallNormalX[to] = wallNormalX[from]; wallNormalZ[to] = wallNormalZ[from];
        wallTopY[to] = wallTopY[from]; wallBottomY[to] = wallBottomY[from];
        surfaceHalf[to] = surfaceHalf[from]; stampedHalf[to] = stampedHalf[from];
        supportMinX[to] = supportMinX[from]; supportMaxX[to] = supportMaxX[from];
        supportMinZ[to] = supportMinZ[from]; supportMaxZ[to] = supportMaxZ[from]; fluidBottomY[to] = fluidBottomY[from];
        flightSpeed[to] = flightSpeed[from]; rotation[to] = rotation[from]; halfSize[to] = halfSize[from];
        originalHalf[to] = originalHalf[from]; unmergedHalf[to] = unmergedHalf[from];
        maximumGroundHalf[to] = maximumGroundHalf[from]; maximumWaterHalf[to] = maximumWaterHalf[from];
        previousFluidHalf[to] = previousFluidHalf[from]; viscosity[to] = viscosity[from];
        stretchSeed[to] = stretchSeed[from]; wallHalfWidth[to] = wallHalfWidth[from];
        lodFade[to] = lodFade[from]; previousLodFade[to] = previousLodFade[from];
        age[to] = age[from]; lifetime[to] = lifetime[from]; rgb[to] = rgb[from]; originalColor[to] = originalColor[from];
        policy[to] = policy[from]; attachAge[to] = attachAge[from]; dripDelay[to] = dripDelay[from];
        stageStart[to] = stageStart[from]; stageTotal[to] = stageTotal[from];
        fluidSurfaceTicks[to] = fluidSurfaceTicks[from]; fluidIdentity[to] = fluidIdentity[from];
        boilUntil[to] = boilUntil[from]; surfaceTokens[to] = surfaceTokens[from];
        style[to] = style[from]; fluid[to] = fluid[from]; stageFluid[to] = stageFluid[from];
        settled[to] = settled[from]; wall[to] = wall[from]; ceiling[to] = ceiling[from];
        fluidSurface[to] = fluidSurface[from]; previousFluidSurface[to] = previousFluidSurface[from];
        fullbright[to] = fullbright[from]; magicOrigin[to] = magicOrigin[from]; flying[to] = flying[from];
        drips[to] = drips[from]; wallDrip[to] = wallDrip[from]; ceilingDrip[to] = ceilingDrip[from];
        boiling[to] = boiling[from]; stampDue[to] = stampDue[from];
        dependencies[to] = dependencies[from]; groups[to] = groups[from]; entities[to] = entities[from];
    }

    private void updateLod(int i) {
        previousLodFade[i] = lodFade[i];
        double distanceSquared = Double.NaN;
        if (finite(viewerX, viewerY, viewerZ)) {
            double dx = x[i] - viewerX, dy = y[i] - viewerY, dz = z[i] - viewerZ;
            distanceSquared = dx * dx + dy * dy + dz * dz;
        }
        boolean magical = style[i] == MAGIC;
        // Visibility also depends on the particle id, on being submerged in water, on magic style
        // and on a falling ceiling drop; a hidden particle gets fade 0.
        boolean visible = lod.visible(distanceSquared, ids[i], fluid[i] == BloodCollision.Fluid.WATER && !fluidSurface[i],
                magical, ceilingState.fallingLength(i) > 0.0F);
        lodFade[i] = visible ? lod.alpha(distanceSquared, magical) : 0.0F;
    }

    // Per-slot reads.

    public long particleId(int i) {return ids[i];}

    public int age(int i) {return age[i];}

    public int lifetime(int i) {return lifetime[i];}

    public double x(int i) {return x[i];}

    public double y(int i) {return y[i];}

    public double z(int i) {return z[i];}

    public double previousX(int i) {return previousX[i];}

    public double previousY(int i) {return previousY[i];}

    public double previousZ(int i) {return previousZ[i];}

    public float rotation(int i) {return rotation[i];}

    /** Rotation of a ground, ceiling or water stamp; 0 when that kind of rotation is off. */
    public float surfaceRotation(int i) {
        // Wall stamps are never rotated.
        if (wall[i]) return 0.0F;
        return (fluidSurface[i] ? waterRotation : groundRotation) ? rotation[i] : 0.0F;
    }

    /** Moves a drop that just left a moving host by that host's last offset, once. */
    public void shiftReleasedParticle(int i, double dx, double dy, double dz) {
        // A non-finite offset is ignored.
        if (!finite(dx, dy, dz)) return;
        x[i] += dx;
        y[i] += dy;
        z[i] += dz;
        // Previous positions shift too, so interpolation between ticks shows no jump.
        previousX[i] += dx;
        previousY[i] += dy;
        previousZ[i] += dz;
        revision++;
    }

    public boolean settled(int i) {return settled[i];}

    public boolean wall(int i) {return wall[i];}

    public boolean ceiling(int i) {return ceiling[i];}

    public double surfaceY(int i) {return surfaceY[i];}

    public double surfaceOffset(int i) {return surfaceOffset[i];}

    public long surfaceKey(int i) {return surfaceKeys[i];}

    public long modelPlane(int i) {return modelPlanes[i];}

    public double wallPlane(int i) {return wallPlane[i];}

    public double wallNormalX(int i) {return wallNormalX[i];}

    public double wallNormalZ(int i) {return wallNormalZ[i];}

    public double wallTopY(int i) {return wallTopY[i];}

    public double wallBottomY(int i) {return wallBottomY[i];}

    public float wallHalfWidth(int i) {return wallHalfWidth[i];}

    public double surfaceHalfSize(int i) {return surfaceHalf[i];}

    public float halfSize(int i) {return halfSize[i];}

    public float unmergedHalfSize(int i) {return unmergedHalf[i];}

    public float originalHalfSize(int i) {return originalHalf[i];}

    public float maximumGroundHalfSize(int i) {return maximumGroundHalf[i];}

    public float maximumWaterHalfSize(int i) {return maximumWaterHalf[i];}

    public float billboardScaleX(int i, float partial) {return style[i] == SLIMY ? slimy.scaleX(i, partial) : 1.0F;}

    public float billboardScaleY(int i, float partial) {return style[i] == SLIMY ? slimy.scaleY(i, partial) : 1.0F;}

    /** Floor a bouncing drop squashes against, or NaN. */
    public double billboardFloorY(int i) {
        return style[i] == SLIMY ? slimy.floorY(i) : style[i] == HEAVY ? heavy.floorY(i) : Double.NaN;
    }

    public float ceilingTailLength(int i) {return ceilingState.tailLength(i);}

    public float ceilingTailHalfWidth(int i) {return ceilingState.tailWidth(i);}

    public float ceilingFallingLength(int i) {return ceilingState.fallingLength(i);}

    public float ceilingFallingHalfWidth(int i) {return ceilingState.fallingWidth(i);}

    public float ceilingFallingBlobHalfSize(int i) {return ceilingState.fallingBlob(i);}

    /** 0 none, 1 water, 2 lava, as in BloodCollision.Fluid. */
    public byte fluid(int i) {return fluid[i];}

    public boolean fluidSurface(int i) {return fluidSurface[i];}

    public boolean previousFluidSurface(int i) {return previousFluidSurface[i];}

    public float previousFluidHalfSize(int i) {return previousFluidHalf[i];}

    public double fluidBottomY(int i) {return fluidBottomY[i];}

    public int fluidIdentity(int i) {return fluidIdentity[i];}

    public int fluidSurfaceTicks(int i) {return fluidSurfaceTicks[i];}

    /** The contact fade of a splat that just reached the water surface is running. */
    public boolean waterContact(int i) {
        return fluidSurface[i] && fluid[i] == BloodCollision.Fluid.WATER && fluidSurfaceTicks[i] < BloodWater.CONTACT_TICKS;
    }

    public boolean sinksInWater(int i) {return style[i] == HEAVY;}

    /** The splat was thrown up by a lava boiling pop. */
    public boolean boiling(int i) {return boiling[i];}

    public boolean heavy(int i) {return style[i] == HEAVY;}

    public boolean slimy(int i) {return style[i] == SLIMY;}

    public boolean magic(int i) {return style[i] == MAGIC;}

    /** Clotting has begun; the splat no longer grows or merges. */
    public boolean clotted(int i) {return clotted.clot(i) > 0.0F;}

    public boolean magicOrigin(int i) {return magicOrigin[i];}

    public boolean fullbright(int i) {return fullbright[i];}

    public float viscosity(int i) {return viscosity[i];}

    public int rgb(int i) {return rgb[i];}

    public int originalColor(int i) {return originalColor[i];}

    public String groupId(int i) {return groups[i];}

    /**
     * Merge groups are the same as appearance groups.
     */
    public String amalgamationGroup(int i) {return groups[i];}

    /** BloodAmalgamation's policy bits: 1 ground and walls, 2 water. */
    public int amalgamationPolicy(int i) {return policy[i];}

    /** A fading, overflowed or heated splat neither gives nor receives merged blood. */
    public boolean amalgamationBlocked(int i) {
        return fadeStart[i] >= 0L || geometry.overflowed(i) || hot.ground(i);
    }

    public boolean retiring(int i) {return limit.retiring(i);}

    /**
     * The limit fade is read at tickIndex plus the frame's partial tick.
     */
    public float limitAlpha(int i, float partial) {return limit.alpha(i, tickIndex, partial);}

    public float distanceLodFade(int i, float partial) {
        // Example: previous 1, current 0 and partial 0.25 give 0.75; a non-finite partial reads
        // the current value.
        float t = Float.isFinite(partial) ? Math.max(0.0F, Math.min(1.0F, partial)) : 1.0F;
        return previousLodFade[i] + (lodFade[i] - previousLodFade[i]) * t;
    }

    /** 1 until fadeStart of the lifetime, then a smooth fall to 0 at the end of the lifetime. */
    public float lifeAlpha(int i, int age) {
        // Example: lifetime 100 and fraction 0.8 start the fall at age 80; age 90 gives t 0.5 and
        // alpha 1 - 0.25 × 2 = 0.5; age 100 gives 0.
        int life = Math.max(1, lifetime[i]);
        float start = fadeStartFraction * life;
        if (age <= start) return 1.0F;
        // The divisor is at least 1, so a fraction of 1 cannot divide by zero.
        float t = Math.min(1.0F, (age - start) / Math.max(1.0F, life - start));
        return 1.0F - t * t * (3.0F - 2.0F * t);
    }

    /** Opacity from the fluid, heat, magic blinking and merge fade of the slot. */
    public float baseOpacityMultiplier(int i) {
        // All factors multiply: merge fade and heat, then water or lava, then magic blinking.
        float alpha = amalgamation.opacity(i) * hot.alpha(i, age[i], lifetime[i], style[i] == HEAVY);
        if (fluid[i] == BloodCollision.Fluid.WATER) {
            // Water scales alpha by WATER_ALPHA_CAP and fades it by contact time on the surface or
            // by approach while below it.
            alpha *= BloodWater.WATER_ALPHA_CAP * (fluidSurface[i] ? BloodWater.contactAlpha(fluidSurfaceTicks[i])
                    : BloodWater.approachAlpha(y[i], surfaceY[i], halfSize[i]));
        } else if (fluid[i] == BloodCollision.Fluid.LAVA) {
            float burn = BloodLava.surfaceOpacity(age[i] - stageStart[i], stageTotal[i], style[i] == HEAVY);
            // Lava opacity follows burn progress under LAVA_ALPHA_CAP, and a popping splat is
            // scaled further.
            alpha *= Math.min(BloodLava.LAVA_ALPHA_CAP, BloodLava.LAVA_SOURCE_ALPHA_MUL * burn)
                    * (boiling[i] ? BloodLava.BOIL_BILLBOARD_ALPHA_MUL : 1.0F);
        }
        if (style[i] == MAGIC && (settled[i] ? blinking.ground() : blinking.flying())) alpha *= magic.alpha(i);
        return alpha;
    }

    public boolean blockUpdateFading(int i) {return fadeStart[i] >= 0L;}

    /** Shrinks a drop whose support block was removed from 1 to 0 over BLOCK_FADE_TICKS. */
    public float blockUpdateDropScale(int i, float partial) {
        if (fadeStart[i] < 0L) return 1.0F;
        // Example: fadeStart 100, tickIndex 104 and partial 0.5 give 1 - 4.5 / 8 = 0.4375; a
        // non-finite partial counts as 0.
        float t = Float.isFinite(partial) ? Math.max(0.0F, Math.min(1.0F, partial)) : 0.0F;
        return Math.max(0.0F, 1.0F - (tickIndex - fadeStart[i] + t) / BLOCK_FADE_TICKS);
    }

    /** The slot belongs to this tick's surface refresh cohort. */
    public boolean refreshDue(int i) {return quality.refreshAt(tickIndex, seeds[i]);}

    /** The slot's surface state was refreshed after the given tick. */
    public boolean refreshedSince(int i, long sinceTick) {return refreshedAt[i] > sinceTick;}

    /** The grown receiver is still carried by its surface at the corners of its footprint. */
    public boolean canAmalgamateCoverage(int target, int donor, float mass) {
        BloodCollision c = active;
        // Outside tick there is no collision, so every coverage test fails.
        if (c == null || !Float.isFinite(mass)) return false;
        // Masses below 1 count as 1, and the radius grows with the square root of mass so area
        // grows with it: mass 4 doubles a half of 0.1 to 0.2, sampled at ±0.14.
        double grow = Math.sqrt(Math.max(1.0F, mass));
        for (int corner = 0; corner < 4; corner++) {
            // The four corners are all sign pairs of 0.7 along both axes.
            double a = (corner & 1) == 0 ? -0.7D : 0.7D, b = (corner & 2) == 0 ? -0.7D : 0.7D;
            // Floating splats need the same exposed fluid body at the same bottom under each
            // corner.
            if (fluidSurface[target]) {
                double r = unmergedHalf[target] * grow;
                c.fluidAt(x[target] + a * r, fluidBottomY[target] + 0.5D, z[target] + b * r, fluidProbe.clear());
                if (fluidProbe.type != fluid[target] || !fluidProbe.exposed
                        || !c.sameFluid(fluidIdentity[target], fluidProbe.identity)
                        || Math.abs(fluidProbe.bottomY - fluidBottomY[target]) > 1.0E-5D) return false;
            } else if (wall[target]) {
                boolean xAxis = wallNormalX[target] != 0.0D;
                double along = a * wallHalfWidth[target] * grow;
                double height = (wallTopY[target] + wallBottomY[target]) * 0.5D
                        + b * (wallTopY[target] - wallBottomY[target]) * 0.5D * grow;
                // Subtracting the offset along the normal recovers the block face behind the
                // stamp.
                double face = wallPlane[target] - (xAxis ? wallNormalX[target] : wallNormalZ[target]) * surfaceOffset[target];
                c.sampleWall(surfaceKeys[target], wallNormalX[target], wallNormalZ[target],
                        xAxis ? face : x[target] + along, height, xAxis ? z[target] + along : face, probe.clear());
                // Each wall sample must hit a wall at that face, within 1.0E-5.
                if (!probe.hit || !probe.wall || Math.abs((xAxis ? probe.x : probe.z) - face) > 1.0E-5D) return false;
            } else {
                double r = unmergedHalf[target] * grow;
                c.sampleGround(surfaceKeys[target], x[target] + a * r, z[target] + b * r, probe.clear());
                // Ground samples must hit settleable ground at the height the splat landed on.
                if (!probe.hit || !probe.settleable
                        || Math.abs(probe.y - (surfaceY[target] - surfaceOffset[target])) > 1.0E-5D) return false;
            }
        }
        return true;
    }

    /** The receiver's stamp can be built at the merged size within the surface cell budgets. */
    public boolean canAmalgamateGeometry(BloodCollision collision, int target, int donor, float mass) {
        if (collision == null || !Float.isFinite(mass)) return false;
        double grow = Math.sqrt(Math.max(1.0F, mass));
        if (fluidSurface[target]) {
            double r = unmergedHalf[target] * grow;
            // A floating receiver fits when its grown square still has positive support padding.
            return BloodSurfaceLiquid.supportPadding(x[target] - r, x[target] + r, z[target] - r, z[target] + r, 1.0F) > 0.0F;
        }
        if (wall[target]) {
            // A wall receiver is measured by the larger of its half width and half height.
            return BloodGeometrySurface.fitsBudget(
                    Math.max(wallHalfWidth[target], (wallTopY[target] - wallBottomY[target]) * 0.5D) * grow, 0.0D);
        }
        // Ground receivers are measured by their grown unmerged half and their stamp rotation.
        return BloodGeometrySurface.fitsBudget(unmergedHalf[target] * grow, surfaceRotation(target));
    }

    // Small helpers.

    /** A phase shared by the magic blood of one block cell, so neighbouring drops blink together. */
    private float cellPhase(int i) {
        // Every particle in one block cell gets the same hash and so the same phase; the cell is
        // hashed from its floored coordinates.
        long cell = ((long) Math.floor(x[i]) * 31L + (long) Math.floor(y[i])) * 31L + (long) Math.floor(z[i]);
        return (float) (MathUtil.unit(cell, 0L, SALT_CELL) * Math.PI * 2.0D);
    }

    /**
     * Age 0 rolls stay fixed for the particle's life; the age variant gives a new roll each tick.
     */
    private static double unit(long seed, long salt) {return MathUtil.unit(seed, 0L, salt);}

    private static double unit(long seed, int age, long salt) {return MathUtil.unit(seed, age, salt);}

    /**
     * Example: -1 wraps to 2π - 1, about 5.283.
     */
    private static float wrap(float angle) {
        double full = Math.PI * 2.0D;
        double wrapped = angle % full;
        return (float) (wrapped < 0.0D ? wrapped + full : wrapped);
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
