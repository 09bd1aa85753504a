/*
 * Merges resting blood splats: a donor splat's area is moved over a few ticks into a larger
 * receiver of the same kind, while both sizes and the donor's fade are tracked in parallel arrays
 * indexed by particle slot. On each tick, tick first classifies every particle's surface kind and
 * advances or aborts in-flight transfers. Every fourth tick it rebuilds a spatial hash of
 * receivers that still have room and scans donors from a rotating cursor to start new transfers.
 * It then recomputes scale and opacity for every slot. Transfers refer to their receiver by a
 * stable id, not by slot, so remove can compact slots without breaking them.
 */
package com.galvevo.extragore.particle.state;

import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.motion.BloodCollision;

import java.util.Arrays;
import java.util.Objects;

/**
 * Visual mass consolidation for compatible resting splats.
 *
 * <p>A donor splat smoothly transfers its area into a nearby, compatible receiver on the same surface plane. The
 * receiver grows up to a capped mass while the donor shrinks or fades out and is retired once the transfer completes.
 * Cancellation restores the donor's area and full opacity.</p>
 */
public final class BloodAmalgamation {
    /**
     * Bit flags read against amalgamationPolicy; BOTH has both bits set. NONE also serves as the
     * "no surface" kind, and GROUND is the same byte as FLOOR, so ground splats use the FLOOR
     * branches in the cell functions.
     */
    public static final byte NONE = 0, GROUND = 1, LIQUID = 2, BOTH = 3;
    /**
     * EAST through NORTH form the contiguous range that wallKind tests; WATER is the highest kind,
     * which is why largestHalf has seven entries.
     */
    private static final byte FLOOR = 1, EAST = 2, WEST = 3, SOUTH = 4, NORTH = 5, WATER = 6;
    /**
     * Upper bound on a splat's scaled half size on a fluid surface, enforced in updateVisual and
     * predicted in canAccept.
     */
    private static final double MAX_WATER_HALF = 21.6;
    /**
     * Per-donor search budgets; 225 is a full 15 by 15 square, which is exactly rings 0 through 7
     * of findReceiver.
     */
    private static final int MAX_CANDIDATES = 48, MAX_BUCKETS = 225;

    /**
     * mask is one less than a power-of-two table size shared by the identity table and the bucket
     * table.
     */
    private final int capacity, mask;
    /**
     * ids are stable per-slot sequence numbers starting at 1; targetIds holds the receiver id
     * while a donor transfers, 0 otherwise; identityKeys uses 0 as the empty marker.
     */
    private final long[] ids, targetIds, identityKeys;
    private final int[] identitySlots;
    /**
     * Areas are squared half sizes. reserved is donor area promised to a receiver but not yet
     * credited, transferArea is the donor area captured when its transfer begins, and credited is
     * how much of it has been added to the receiver so far.
     */
    private final double[] baseArea, area, reserved, transferArea, credited;
    private final float[] progress, scale, wallScale, opacity;
    /**
     * incoming counts donors currently targeting a slot, cooldownAge is the particle age before
     * which the slot may not donate, and pulseAge is the age a receiver's pulse started, or -1 for
     * none.
     */
    private final int[] startAge, duration, incoming, cooldownAge, pulseAge;
    private final byte[] transferKind, lastKind, physicalKinds;
    private final boolean[] retiring, geometryDirty, participates;
    private int participants;
    /**
     * Bucket hash table: per-bucket coordinates, kind and list head, stamps marking buckets
     * written in the current generation, and next chaining particles in the same bucket.
     */
    private final int[] bucketX, bucketY, bucketZ, heads, stamps, next;
    private final byte[] bucketKind;
    /**
     * Largest scaled half size indexed per kind in the current rebuild; it widens the donor search
     * radius so a large receiver's centre is reached.
     */
    private final double[] largestHalf = new double[7];
    /**
     * Scratch sampling objects reused across calls; water holds the current corridor cell,
     * corridorNext the cell being entered and corridorBridge the corner cell of a diagonal step.
     */
    private final BloodCollision.Hit ground = new BloodCollision.Hit();
    private final BloodCollision.Fluid water = new BloodCollision.Fluid(), corridorNext = new BloodCollision.Fluid(),
            corridorBridge = new BloodCollision.Fluid();
    /**
     * Sample count within one connected call, capped at 64 by corridorCell.
     */
    private int corridorQueries;
    /**
     * generation invalidates old buckets without clearing the table; remainingChecks is the
     * candidate budget shared by every donor of one search pass.
     */
    private int generation = 1, cursor, indexed, remainingChecks;
    private long sequence, mergedCount, candidateChecks;
    /**
     * Scratch state of the current findReceiver call.
     */
    private int best, visited, visitedBuckets;
    private double bestScore;

    public BloodAmalgamation(int capacity) {
        this.capacity = capacity;
        // The table is the smallest power of two at least twice the capacity, e.g. capacity 100
        // gives 256 and mask 255, which keeps both probing tables at most half full.
        int table = 1;
        while (table < capacity * 2) table <<= 1;
        mask = table - 1;
        ids = new long[capacity]; targetIds = new long[capacity]; identityKeys = new long[table]; identitySlots = new int[table];
        baseArea = new double[capacity]; area = new double[capacity]; reserved = new double[capacity];
        transferArea = new double[capacity]; credited = new double[capacity]; progress = new float[capacity];
        scale = new float[capacity]; wallScale = new float[capacity]; opacity = new float[capacity];
        startAge = new int[capacity]; duration = new int[capacity]; incoming = new int[capacity];
        cooldownAge = new int[capacity]; pulseAge = new int[capacity]; transferKind = new byte[capacity]; lastKind = new byte[capacity];
        physicalKinds = new byte[capacity];
        retiring = new boolean[capacity]; geometryDirty = new boolean[capacity]; participates = new boolean[capacity];
        bucketX = new int[table]; bucketY = new int[table]; bucketZ = new int[table]; heads = new int[table];
        stamps = new int[table]; bucketKind = new byte[table]; next = new int[capacity];
        clear();
    }

    /**
     * Gives the slot a fresh id from sequence, so an id is never 0. Base and current area are the
     * squared half size, e.g. half 0.5 gives 0.25, so mass starts at 1.
     */
    public void initialize(int index, float originalHalf, boolean participant) {
        resetSlot(index);
        participates[index] = participant;
        if (participant) participants++;
        ids[index] = ++sequence;
        baseArea[index] = area[index] = (double) originalHalf * originalHalf;
        putIdentity(ids[index], index);
    }

    public long identity(int index) { return ids[index]; }

    /**
     * Ratio of current to original area, e.g. area 0.5 over base 0.25 gives 2; the floor avoids
     * division by zero on a reset slot.
     */
    public float mass(int index) { return (float) (area[index] / Math.max(1.0e-12, baseArea[index])); }

    /**
     * While donating, the captured transfer area is used instead of the shrinking area, so the
     * donor's shrink comes only from the departure factor in updateVisual.
     */
    public float footprintMass(int index) {
        return (float) ((consuming(index) ? transferArea[index] : area[index]) / Math.max(1.0e-12, baseArea[index]));
    }

    public float scale(int index) { return scale[index]; }

    /**
     * A non-donor counts its reserved area too, giving the linear scale it reaches once every
     * incoming transfer lands, e.g. area 0.25 plus reserved 0.5 over base 0.25 gives sqrt(3),
     * about 1.73. The result is never below 1.
     */
    public float maximumGroundScale(int index) {
        double mature = consuming(index) ? transferArea[index] : area[index] + reserved[index];
        return (float) Math.sqrt(Math.max(1.0, mature / Math.max(1.0e-12, baseArea[index])));
    }

    public float wallScale(int index) { return wallScale[index]; }

    public float opacity(int index) { return opacity[index]; }

    /**
     * Valid ids start at 1, so a nonzero target always means a transfer in flight.
     */
    public boolean consuming(int index) { return targetIds[index] != 0L; }

    public boolean retiring(int index) { return retiring[index]; }

    public boolean geometryChanged(int index) { return geometryDirty[index]; }

    public long mergedCount() { return mergedCount; }

    public long candidateChecks() { return candidateChecks; }

    /**
     * Particle indices serve directly as slots, so every particle index must be below the capacity
     * given to the constructor.
     */
    public void tick(ParticleBlood particles, BloodCollision collision, boolean ground, boolean liquid, boolean walls) {
        // With no participants, nothing runs, not even the visual update.
        if (participants == 0) return;
        for (int i = 0; i < particles.size(); i++) {
            // lastKind keeps the most recent non-NONE kind, so updateVisual keeps sizing a splat
            // by its surface while it briefly has no kind.
            byte cached = physicalKind(particles, i);
            physicalKinds[i] = cached;
            if (cached != NONE) lastKind[i] = cached;
            if (consuming(i)) {
                byte kind = transferKind[i];
                // A transfer whose surface type has been switched off is undone; wall donors keep
                // their current fade, and the donor waits one transfer duration before it can try
                // again.
                if (!surfaceEnabled(kind, ground, liquid, walls)) {
                    abort(i, true, wallKind(kind));
                    cooldownAge[i] = particles.age(i) + consumeTicks(particles, i, kind);
                }
                else advance(particles, collision, i);
            }
        }
        // Searching runs only when a surface type is enabled and only on ticks whose index is a
        // multiple of four.
        if ((ground || liquid || walls) && (particles.tickIndex() & 3L) == 0L) {
            buildIndex(particles, ground, liquid, walls);
            // The budget is at least 256 candidate checks, or 24 per particle when larger, shared
            // by all donors in this pass.
            remainingChecks = Math.max(256, particles.size() * 24);
            if (indexed > 0) {
                for (int n = 0; n < particles.size() && remainingChecks > 0; n++) {
                    // Starting from a rotating cursor, which moves by 37 after each pass, means
                    // that running out of budget does not always skip the same donors.
                    int donor = (cursor + n) % particles.size();
                    byte kind = physicalKinds[donor];
                    // A slot that is receiving cannot donate, and a slot still in its cooldown is
                    // skipped.
                    if (!eligible(particles, donor, kind, ground, liquid, walls) || incoming[donor] != 0
                            || particles.age(donor) < cooldownAge[donor]) continue;
                    int receiver = findReceiver(particles, collision, donor, kind);
                    if (receiver >= 0) begin(particles, donor, receiver, kind);
                }
                cursor = (cursor + 37) % Math.max(1, particles.size());
            }
        }
        // Visuals update for every particle on every tick, including those that never participate.
        for (int i = 0; i < particles.size(); i++) updateVisual(particles, i);
    }

    /**
     * Re-validates the pair each tick before crediting more area, so changes to either splat
     * cancel the transfer.
     */
    private void advance(ParticleBlood p, BloodCollision collision, int donor) {
        int target = findIdentity(targetIds[donor]);
        byte kind = transferKind[donor];
        // Aborts when the receiver id no longer resolves, the receiver retires, either kind
        // changed, either is blocked or incompatible, ground growth or wall life would shrink over
        // the remaining ticks, or, on a refresh tick, coverage at the receiver's future mass or
        // the surface path fails.
        if (target < 0 || retiring[target] || physicalKind(p, donor) != kind || physicalKind(p, target) != kind
                || p.amalgamationBlocked(donor) || p.amalgamationBlocked(target) || !compatible(p, target, donor, kind)
                || (kind == GROUND && !preservesGroundGrowth(p, target, donor))
                || (wallKind(kind) && !preservesWallLife(p, target, donor,
                        Math.max(0, duration[donor] - (p.age(donor) - startAge[donor]))))
                || (p.refreshDue(donor)
                && (!p.canAmalgamateCoverage(target, donor, (float) ((area[target] + reserved[target]) / baseArea[target]))
                || !connected(p, collision, target, donor, kind)))) {
            abort(donor, true, wallKind(kind));
            cooldownAge[donor] = p.age(donor) + consumeTicks(p, donor, kind);
            return;
        }
        // duration is always at least 15, so the division is safe. The smoothstep 3t²-2t³ eases
        // the transfer, e.g. t 0.25 gives 0.15625 and t 0.5 gives 0.5.
        float t = Math.min(1.0f, (float) (p.age(donor) - startAge[donor]) / duration[donor]);
        float eased = t * t * (3.0f - 2.0f * t);
        // Only the difference from what was already credited is added, so over the whole transfer
        // the receiver gains exactly transferArea. E.g. transferArea 0.25 at eased 0.5 gives
        // 0.125; with 0.04 already credited, 0.085 moves now.
        double cumulative = transferArea[donor] * eased;
        double delta = cumulative - credited[donor];
        area[target] += delta;
        reserved[target] = Math.max(0.0, reserved[target] - delta);
        // The donor is derived from its captured area rather than decremented, so abort can
        // restore it exactly.
        area[donor] = Math.max(0.0, transferArea[donor] - cumulative);
        credited[donor] = cumulative;
        progress[donor] = eased;
        // On completion the donor retires invisibly and the receiver loses one incoming count and
        // cannot donate for at least 9 more ticks.
        if (t >= 1.0f) {
            targetIds[donor] = 0L;
            retiring[donor] = true;
            opacity[donor] = 0.0f;
            incoming[target] = Math.max(0, incoming[target] - 1);
            cooldownAge[target] = Math.max(cooldownAge[target], p.age(target) + 9);
            mergedCount++;
        }
    }

    /**
     * Reserving the donor's area on the receiver makes later capacity checks and the index rebuild
     * see the receiver's final size, so further donors cannot push it past its cap.
     */
    private void begin(ParticleBlood p, int donor, int target, byte kind) {
        targetIds[donor] = ids[target];
        transferKind[donor] = kind;
        transferArea[donor] = area[donor];
        credited[donor] = 0.0;
        startAge[donor] = p.age(donor);
        duration[donor] = consumeTicks(p, donor, kind);
        progress[donor] = 0.0f;
        incoming[target]++;
        reserved[target] += transferArea[donor];
        pulseAge[target] = p.age(target);
    }

    /** Cancels an in-flight transfer, restoring the donor's area and full opacity. */
    public void cancel(int index) {
        // abort returns early when nothing is in flight, so the opacity reset below still applies
        // to a donor that was only fading.
        abort(index, true);
        opacity[index] = 1.0f;
    }

    private void abort(int donor, boolean restoreConsumed) { abort(donor, restoreConsumed, false); }

    /**
     * Reverses a transfer: the receiver drops what was credited, never below its base area, and
     * gives back the uncredited reserve. E.g. transferArea 0.25 with 0.1 credited removes 0.1 of
     * area and 0.15 of reserve.
     */
    private void abort(int donor, boolean restoreConsumed, boolean keepFading) {
        if (!consuming(donor)) return;
        int target = findIdentity(targetIds[donor]);
        if (target >= 0) {
            area[target] = Math.max(baseArea[target], area[target] - credited[donor]);
            reserved[target] = Math.max(0.0, reserved[target] - (transferArea[donor] - credited[donor]));
            incoming[target] = Math.max(0, incoming[target] - 1);
            // The receiver's pulse is cleared once no donor targets it and it is back to its base
            // size, within a relative 1e-6.
            if (incoming[target] == 0 && area[target] <= baseArea[target] * 1.000001) pulseAge[target] = -1;
        }
        // remove passes false because the slot is discarded anyway; keepFading leaves a wall
        // donor's opacity to recover gradually in updateVisual.
        if (restoreConsumed) area[donor] = transferArea[donor];
        targetIds[donor] = 0L;
        transferArea[donor] = credited[donor] = 0.0;
        progress[donor] = 0.0f;
        if (!keepFading) opacity[donor] = 1.0f;
    }

    /**
     * Computes the per-tick linear scale, wall scale and opacity from area and surface kind, and
     * flags whether geometry changed.
     */
    private void updateVisual(ParticleBlood p, int index) {
        float mature = footprintMass(index);
        byte diagnosticKind = lastKind[index];
        boolean wall = wallKind(diagnosticKind);
        // Scale is the square root of mass. Ground and walls are only floored at 1, while water is
        // also capped at its kind's cap, giving at most scale 2. Other kinds stay at 1. E.g. water
        // mass 2 gives about 1.414.
        float wanted = diagnosticKind == WATER || diagnosticKind == GROUND || wall
                ? (float) Math.sqrt(diagnosticKind == GROUND || wall
                ? Math.max(1.0f, mature) : Math.min(cap(diagnosticKind), Math.max(1.0f, mature))) : 1.0f;
        float wall2D = wall ? wanted : 1.0f;
        int relaxing = p.age(index) - pulseAge[index];
        // A water receiver swells for 15 ticks after a transfer starts, peaking near 12% at the
        // midpoint, e.g. 7 ticks in gives a factor of about 1.119.
        if (!consuming(index) && pulseAge[index] >= 0 && relaxing >= 0 && relaxing < 15 && diagnosticKind == WATER) {
            wanted *= 1.0f + 0.12f * (float) Math.sin(Math.PI * relaxing / 15.0);
        }
        // Non-wall donors shrink as their area moves into the receiver; wall donors fade out instead.
        float departure = consuming(index) && !wall ? (float) Math.sqrt(Math.max(0.0f, 1.0f - progress[index])) : 1.0f;
        // The square root turns the remaining area fraction into a linear factor, e.g. progress
        // 0.75 leaves a quarter of the area, so the factor is 0.5.
        wanted *= departure;
        wall2D *= departure;
        // Keeps the drawn half size on fluid surfaces at or below MAX_WATER_HALF, e.g. an unmerged
        // half of 10.8 allows a scale of at most 2.
        if (p.fluidSurface(index)) wanted = Math.min(wanted, (float) (MAX_WATER_HALF / Math.max(1.0e-6, p.unmergedHalfSize(index))));
        wanted = Math.max(1.0e-4f, wanted);
        wall2D = Math.max(1.0e-4f, wall2D);
        // Exact float comparison, so any change at all marks the geometry dirty.
        geometryDirty[index] = scale[index] != wanted || wallScale[index] != wall2D;
        scale[index] = wanted;
        wallScale[index] = wall2D;
        // Retiring slots are invisible and non-wall slots opaque. A wall donor fades with
        // progress, and otherwise a wall splat regains 0.25 per tick, reaching full opacity from 0
        // in four ticks.
        opacity[index] = retiring[index] ? 0.0f : !wall ? 1.0f
                : consuming(index) ? 1.0f - progress[index] : Math.min(1.0f, opacity[index] + 0.25f);
    }

    private void buildIndex(ParticleBlood p, boolean ground, boolean liquid, boolean walls) {
        // Bumping generation discards every old bucket at once; only when the counter wraps to 0
        // are the stamps actually cleared.
        if (++generation == 0) { Arrays.fill(stamps, 0); generation = 1; }
        Arrays.fill(largestHalf, 0.0);
        indexed = 0;
        for (int n = 0; n < p.size(); n++) {
            int i = (cursor + n) % p.size();
            byte kind = physicalKinds[i];
            // Slots already at their cap are left out because canAccept would reject them. E.g.
            // base 0.25 with ground cap 4 excludes a slot whose area plus reserve has reached 1.0,
            // minus a tiny tolerance.
            if (!eligible(p, i, kind, ground, liquid, walls)
                    || area[i] + reserved[i] >= baseArea[i] * cap(kind) - baseArea[i] * 1.0e-6) continue;
            int b = bucket(cellX(p, i, kind), cellY(p, i, kind), cellZ(p, i, kind), kind, true);
            // Each slot is pushed onto the front of its bucket's list, so each list holds its
            // slots in reverse insertion order.
            next[i] = heads[b];
            heads[b] = i;
            indexed++;
            largestHalf[kind] = Math.max(largestHalf[kind], p.unmergedHalfSize(i) * scale[i]);
        }
    }

    /**
     * Returns the best connected receiver for the donor, or -1, while spending the shared
     * candidate budget.
     */
    private int findReceiver(ParticleBlood p, BloodCollision collision, int donor, byte kind) {
        best = -1;
        bestScore = Double.NEGATIVE_INFINITY;
        visitedBuckets = 0;
        visited = 0;
        // Walls search a fixed short radius; other kinds use both splats' reach, e.g. donor half
        // 0.5 and largest half 0.6 give 1.15 × 1.1 + 0.015, about 1.28.
        double maxDistance = kind >= EAST && kind <= NORTH ? 0.35
                : 1.15 * (p.unmergedHalfSize(donor) * scale[donor] + largestHalf[kind]) + 0.015;
        if (kind == WATER) maxDistance = Math.min(4.8, maxDistance);
        // Rings are whole cells, e.g. a radius of 1.28 searches two rings and the wall radius of
        // 0.35 one ring; never more than seven.
        int rings = Math.min(7, (int) Math.ceil(maxDistance));
        int ox = cellX(p, donor, kind), oy = cellY(p, donor, kind), oz = cellZ(p, donor, kind);
        for (int ring = 0; ring <= rings && visited < MAX_CANDIDATES && visitedBuckets < MAX_BUCKETS
                && remainingChecks > 0; ring++) {
            for (int a = -ring; a <= ring; a++) for (int b = -ring; b <= ring; b++) {
                // Only the border of each square is visited, since inner cells belong to smaller
                // rings; ring r holds 8r cells.
                if (ring > 0 && Math.max(Math.abs(a), Math.abs(b)) != ring) continue;
                if (visited >= MAX_CANDIDATES || visitedBuckets >= MAX_BUCKETS || remainingChecks <= 0) break;
                int x = ox, y = oy, z = oz;
                // Offsets run along the two axes within the surface; the axis normal to it stays
                // fixed by the cell function's plane coordinate.
                if (kind == EAST || kind == WEST) { y += b; z += a; }
                else if (kind == SOUTH || kind == NORTH) { x += a; y += b; }
                else { x += a; z += b; }
                visitedBuckets++;
                int slot = bucket(x, y, z, kind, false);
                if (slot < 0) continue;
                for (int target = heads[slot]; target >= 0 && visited < MAX_CANDIDATES && remainingChecks > 0;
                     target = next[target]) {
                    visited++;
                    remainingChecks--;
                    candidateChecks++;
                    if (!canAccept(p, target, donor, kind)) continue;
                    // The largest future size wins; scores within a relative 1e-7 count as equal
                    // and then the lower id wins. The cheaper score test runs before the costly
                    // path check.
                    double score = area[target] + reserved[target];
                    double tie = Math.max(1.0e-15, Math.max(Math.abs(score), Math.abs(bestScore)) * 1.0e-7);
                    if (best >= 0 && (score < bestScore - tie
                            || (Math.abs(score - bestScore) <= tie && ids[target] > ids[best])))
                        continue;
                    if (connected(p, collision, target, donor, kind)) { best = target; bestScore = score; }
                }
            }
        }
        // The geometry check runs only for the single winner, so a rejection leaves this donor
        // without a receiver for this pass.
        if (best >= 0) {
            float afterMass = (float) ((area[best] + reserved[best] + area[donor]) / baseArea[best]);
            if (!p.canAmalgamateGeometry(collision, best, donor, afterMass)) return -1;
        }
        return best;
    }

    /**
     * Cheap checks come first; the path check is left to the caller.
     */
    private boolean canAccept(ParticleBlood p, int target, int donor, byte kind) {
        if (target == donor || p.retiring(target) || p.retiring(donor) || consuming(target) || retiring[target]
                || physicalKinds[target] != kind || p.amalgamationBlocked(target) || !compatible(p, target, donor, kind)) return false;
        if (!samePlane(p, target, donor, kind)) return false;
        if (kind == GROUND && !preservesGroundGrowth(p, target, donor)) return false;
        double targetArea = area[target] + reserved[target], donorArea = area[donor];
        double tie = Math.max(1.0e-15, Math.max(targetArea, donorArea) * 1.0e-7);
        // The receiver's future size must be at least the donor's current area; near-equal sizes
        // are decided by id, and the lower id receives.
        if (targetArea < donorArea - tie || (Math.abs(targetArea - donorArea) <= tie && ids[target] > ids[donor]))
            return false;
        // Enforces the area cap, e.g. base 0.25 with ground cap 4 allows 1.0, so a receiver at 0.6
        // cannot take a 0.5 donor.
        double after = targetArea + donorArea;
        double max = baseArea[target] * cap(kind);
        if (after > max + baseArea[target] * 1.0e-6) return false;
        int duration = consumeTicks(p, donor, kind);
        // The receiver must outlive the transfer by at least two ticks.
        if (p.lifetime(target) - p.age(target) < duration + 2) return false;
        // A wall receiver takes one donor at a time and only while fully opaque.
        if (wallKind(kind) && (incoming[target] != 0 || opacity[target] < 1.0f
                || !preservesWallLife(p, target, donor, duration))) return false;
        // The predicted water half size includes a 12% margin, matching the peak of the pulse in
        // updateVisual.
        if (kind == WATER && p.maximumWaterHalfSize(target) * Math.sqrt(after / baseArea[target]) * 1.12
                > MAX_WATER_HALF) return false;
        double dx = p.x(target) - p.x(donor), dz = p.z(target) - p.z(donor);
        // Wall splats must line up along the wall within a lane tolerance and overlap vertically
        // by at least half the shorter splat, e.g. half widths 0.1 and 0.1 give a tolerance of
        // 0.11.
        if (wallKind(kind)) {
            double longitudinal = kind == EAST || kind == WEST ? Math.abs(dz) : Math.abs(dx);
            double targetWidth = p.wallHalfWidth(target), donorWidth = p.wallHalfWidth(donor);
            double laneTolerance = Math.min(0.12, 0.55 * (targetWidth + donorWidth));
            double overlap = Math.min(p.wallTopY(target), p.wallTopY(donor)) - Math.max(p.wallBottomY(target), p.wallBottomY(donor));
            double minHeight = Math.min(p.wallTopY(target) - p.wallBottomY(target), p.wallTopY(donor) - p.wallBottomY(donor));
            return longitudinal <= laneTolerance && overlap >= 0.5 * minHeight;
        }
        // Ground uses a tighter factor than water; only horizontal distance counts.
        double factor = kind == GROUND ? 0.9 : 1.15;
        double distance = factor * (p.unmergedHalfSize(target) * scale[target] + p.unmergedHalfSize(donor) * scale[donor]) + 0.015;
        if (kind == WATER) distance = Math.min(4.8, distance);
        return dx * dx + dz * dz <= distance * distance;
    }

    /**
     * Requires the receiver's current and maximum growth ratios to be no lower than the donor's,
     * with 1e-5 slack.
     */
    private static boolean preservesGroundGrowth(ParticleBlood p, int target, int donor) {
        return p.unmergedHalfSize(target) / p.originalHalfSize(target) + 1.0e-5
                >= p.unmergedHalfSize(donor) / p.originalHalfSize(donor)
                && p.maximumGroundHalfSize(target) / p.originalHalfSize(target) + 1.0e-5
                >= p.maximumGroundHalfSize(donor) / p.originalHalfSize(donor);
    }

    /**
     * Surface enabled, not retiring, not donating, not blocked and with enough life left for a
     * transfer plus two ticks.
     */
    private boolean eligible(ParticleBlood p, int index, byte kind, boolean ground, boolean liquid, boolean walls) {
        if (!surfaceEnabled(kind, ground, liquid, walls) || p.retiring(index) || retiring[index] || consuming(index)
                || p.amalgamationBlocked(index) || p.lifetime(index) - p.age(index)
                < consumeTicks(p, index, kind) + 2) return false;
        // Water needs the LIQUID policy bit and at least 6 ticks on a fluid surface; ground and
        // wall splats need the GROUND bit.
        int policy = p.amalgamationPolicy(index);
        if (kind == WATER) {
            if ((policy & LIQUID) == 0 || p.fluidSurfaceTicks(index) < 6) return false;
        }
        else if ((policy & GROUND) == 0) return false;
        // Nearly invisible splats, with alpha below 0.15, take no part.
        return p.lifeAlpha(index, p.age(index)) * p.baseOpacityMultiplier(index) >= 0.15f;
    }

    /**
     * NONE and any kind outside these ranges yield false.
     */
    private static boolean surfaceEnabled(byte kind, boolean ground, boolean liquid, boolean walls) {
        return kind == GROUND ? ground : kind == WATER ? liquid : wallKind(kind) && walls;
    }

    /**
     * Material and appearance must match exactly; viscosity is ignored on water, and groups
     * compare with Objects.equals, so two null groups match.
     */
    private static boolean compatible(ParticleBlood p, int target, int donor, byte kind) {
        return p.originalColor(target) == p.originalColor(donor) && p.rgb(target) == p.rgb(donor)
                && p.slimy(target) == p.slimy(donor) && p.magicOrigin(target) == p.magicOrigin(donor)
                && p.sinksInWater(target) == p.sinksInWater(donor) && p.fullbright(target) == p.fullbright(donor)
                && (kind == WATER || p.viscosity(target) == p.viscosity(donor))
                && p.amalgamationPolicy(target) == p.amalgamationPolicy(donor)
                && Objects.equals(p.amalgamationGroup(target), p.amalgamationGroup(donor));
    }

    /**
     * Only settled, plain splats get a kind. Splats on water surfaces are WATER, submerged ones
     * NONE, and walls take their face from the normal, with zero X and non-positive Z falling
     * through to NORTH.
     */
    private static byte physicalKind(ParticleBlood p, int index) {
        if (!p.settled(index) || p.ceiling(index) || p.heavy(index) || p.magic(index) || p.clotted(index)
                || p.boiling(index)) return NONE;
        if (p.fluidSurface(index)) return p.fluid(index) == BloodCollision.Fluid.WATER ? WATER : NONE;
        if (p.fluid(index) != BloodCollision.Fluid.NONE) return NONE;
        if (!p.wall(index)) return GROUND;
        return p.wallNormalX(index) > 0 ? EAST : p.wallNormalX(index) < 0 ? WEST
                : p.wallNormalZ(index) > 0 ? SOUTH : NORTH;
    }

    private static boolean wallKind(byte kind) { return kind >= EAST && kind <= NORTH; }

    /**
     * Non-wall transfers take 15 ticks; walls take 20 plus up to 12 by clamped viscosity, and a
     * non-finite viscosity counts as 0.35, giving 24.
     */
    private static int consumeTicks(ParticleBlood p, int donor, byte kind) {
        if (!wallKind(kind)) return 15;
        float viscosity = p.viscosity(donor);
        viscosity = Float.isFinite(viscosity) ? Math.max(0.0f, Math.min(1.0f, viscosity)) : 0.35f;
        return 20 + Math.round(12.0f * viscosity);
    }

    /**
     * Area caps as multiples of base area, so linear growth tops out near 1.73 on walls and 2
     * elsewhere.
     */
    private static double cap(byte kind) { return wallKind(kind) ? 3.0 : 4.0; }

    /**
     * The receiver must live at least as long as the donor and have alpha at least as high now and
     * after the transfer duration.
     */
    private boolean preservesWallLife(ParticleBlood p, int target, int donor, int duration) {
        return p.lifetime(target) - p.age(target) >= p.lifetime(donor) - p.age(donor)
                && wallAlpha(p, target, p.age(target)) + 1.0e-5 >= wallAlpha(p, donor, p.age(donor))
                && wallAlpha(p, target, p.age(target) + duration) + 1.0e-5
                >= wallAlpha(p, donor, p.age(donor) + duration);
    }

    /**
     * Divides by this class's opacity, floored at 1e-6 to avoid division by zero.
     */
    private float wallAlpha(ParticleBlood p, int index, int age) {
        return p.lifeAlpha(index, age) * p.baseOpacityMultiplier(index) / Math.max(1.0e-6f, opacity[index]);
    }

    /**
     * Coordinate of the support plane along its normal; the surface offset is subtracted for EAST
     * and SOUTH faces and added for WEST and NORTH.
     */
    private static double plane(ParticleBlood p, int index, byte kind) {
        if (kind == WATER) return p.fluidBottomY(index);
        if (kind == GROUND) return p.surfaceY(index) - p.surfaceOffset(index);
        return p.wallPlane(index) - (kind == EAST || kind == SOUTH ? 1 : -1) * p.surfaceOffset(index);
    }

    /**
     * Both the model plane and the plane coordinate must match, within 1e-5.
     */
    private static boolean samePlane(ParticleBlood p, int target, int donor, byte kind) {
        return p.modelPlane(target) == p.modelPlane(donor)
                && Math.abs(plane(p, target, kind) - plane(p, donor, kind)) < 1.0e-5;
    }

    /**
     * The axis normal to the surface uses the plane coordinate nudged by 1e-6, so a value a hair
     * under an integer still lands in that integer's cell.
     */
    private static int cellX(ParticleBlood p, int i, byte k) { return (int) Math.floor(k == EAST || k == WEST ? plane(p, i, k) + 1.0e-6 : p.x(i)); }
    private static int cellY(ParticleBlood p, int i, byte k) { return (int) Math.floor(k == FLOOR || k == WATER ? plane(p, i, k) + 1.0e-6 : p.y(i)); }
    private static int cellZ(ParticleBlood p, int i, byte k) { return (int) Math.floor(k == SOUTH || k == NORTH ? plane(p, i, k) + 1.0e-6 : p.z(i)); }

    /**
     * Bounded grid traversal between two splats on their common support plane; every cell crossed, including a corner
     * bridge on diagonal steps, must be a matching surface cell (and, for water, join its neighbour with equal edge
     * heights).
     */
    private boolean connected(ParticleBlood p, BloodCollision collision, int target, int donor, byte kind) {
        // Pairs on different planes or different water bodies are rejected before any sampling.
        if (!samePlane(p, target, donor, kind)
                || (kind == WATER && !collision.sameFluid(p.fluidIdentity(target), p.fluidIdentity(donor)))) return false;
        boolean wall = kind >= EAST && kind <= NORTH;
        boolean eastWest = kind == EAST || kind == WEST;
        // T is the horizontal axis along the surface and S the second axis, which is height on
        // walls and Z on floors and water.
        double fromT = eastWest ? p.z(target) : p.x(target), toT = eastWest ? p.z(donor) : p.x(donor);
        double fromS = wall ? p.y(target) : p.z(target), toS = wall ? p.y(donor) : p.z(donor);
        if (!Double.isFinite(fromT) || !Double.isFinite(toT)
                || !Double.isFinite(fromS) || !Double.isFinite(toS)) return false;
        int ct = (int) Math.floor(fromT), cs = (int) Math.floor(fromS);
        int gt = (int) Math.floor(toT), gs = (int) Math.floor(toS);
        // Manhattan cell distance above 63 is rejected up front; long arithmetic avoids int
        // overflow.
        if (Math.abs((long) gt - ct) + Math.abs((long) gs - cs) > 63L) return false;
        double plane = plane(p, target, kind);
        // A grid walk along the segment: tNext and sNext are the fractions of the segment at which
        // the next cell boundaries are crossed. E.g. T from 0.2 to 2.7 gives tDelta 0.4 and a
        // first crossing at 0.32.
        double dt = toT - fromT, ds = toS - fromS;
        int stepT = Double.compare(dt, 0.0), stepS = Double.compare(ds, 0.0);
        double tDelta = stepT == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dt);
        double sDelta = stepS == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / ds);
        double tBoundary = stepT > 0 ? ct + 1.0 : ct;
        double sBoundary = stepS > 0 ? cs + 1.0 : cs;
        double tNext = stepT == 0 ? Double.POSITIVE_INFINITY : (tBoundary - fromT) / dt;
        double sNext = stepS == 0 ? Double.POSITIVE_INFINITY : (sBoundary - fromS) / ds;
        corridorQueries = 0;
        // The starting cell must itself be a valid surface cell.
        if (!corridorCell(p, collision, target, kind, plane, ct, cs, water)) return false;
        for (int steps = 0; ct != gt || cs != gs; steps++) {
            // At most 63 steps; diagonal steps sample up to three cells, so the 64-sample cap in
            // corridorCell can end a path sooner.
            if (steps >= 63) return false;
            // Crossings within 1e-12 of each other move both axes at once, giving a diagonal step.
            // Once one axis reaches its goal cell, only the other moves.
            boolean moveT = ct != gt && (cs == gs || tNext <= sNext + 1.0e-12);
            boolean moveS = cs != gs && (ct == gt || sNext <= tNext + 1.0e-12);
            int nt = ct + (moveT ? stepT : 0), ns = cs + (moveS ? stepS : 0);
            if (!corridorCell(p, collision, target, kind, plane, nt, ns, corridorNext)) return false;
            if (moveT && moveS) {
                // A diagonal step passes only through a valid corner cell, tried first at the new
                // T and then at the new S, with water edges matching along both legs.
                boolean corner = corridorCell(p, collision, target, kind, plane, nt, cs, corridorBridge)
                        && (kind != WATER || (waterEdge(water, corridorBridge, stepT, 0)
                        && waterEdge(corridorBridge, corridorNext, 0, stepS)));
                if (!corner) corner = corridorCell(p, collision, target, kind, plane, ct, ns, corridorBridge)
                        && (kind != WATER || (waterEdge(water, corridorBridge, 0, stepS)
                        && waterEdge(corridorBridge, corridorNext, stepT, 0)));
                if (!corner) return false;
            } else if (kind == WATER && !waterEdge(water, corridorNext, nt - ct, ns - cs)) return false;
            // For water, corridorNext becomes the current cell whose edges the next step compares
            // against.
            if (kind == WATER) water.copyFrom(corridorNext);
            ct = nt; cs = ns; if (moveT) tNext += tDelta; if (moveS) sNext += sDelta;
        }
        return true;
    }

    /**
     * Samples the surface at the centre of cell (t, s) for the anchor splat's kind.
     */
    private boolean corridorCell(ParticleBlood p, BloodCollision collision, int anchor, byte kind,
            double plane, int t, int s, BloodCollision.Fluid fluid) {
        if (++corridorQueries > 64) return false;
        // A water cell must be exposed water of the anchor's body, exactly one unit block at (t,
        // s), with its bottom on the plane.
        if (kind == WATER) {
            collision.fluidAt(t + 0.5, plane + 0.5, s + 0.5, fluid.clear());
            return exposedWater(fluid, plane)
                    && collision.sameFluid(p.fluidIdentity(anchor), fluid.identity)
                    && fluid.minX == t && fluid.maxX == t + 1.0 && fluid.minZ == s && fluid.maxZ == s + 1.0;
        }
        // A ground cell must be settleable, face exactly upward and lie on the plane.
        if (kind == GROUND) {
            collision.sampleGround(p.surfaceKey(anchor), t + 0.5, s + 0.5, ground.clear());
            return ground.hit && ground.settleable && ground.normalY == 1.0 && ground.normalX == 0.0
                    && ground.normalZ == 0.0 && Math.abs(ground.y - plane) < 1.0e-5;
        }
        // Walls are sampled at the anchor's own wall coordinate, reusing the ground scratch hit,
        // and must share its exact normal and plane.
        boolean eastWest = kind == EAST || kind == WEST;
        collision.sampleWall(p.surfaceKey(anchor), p.wallNormalX(anchor), p.wallNormalZ(anchor),
                eastWest ? p.x(anchor) : t + 0.5, s + 0.5, eastWest ? t + 0.5 : p.z(anchor), ground.clear());
        return ground.hit && ground.wall && ground.normalY == 0.0
                && ground.normalX == p.wallNormalX(anchor) && ground.normalZ == p.wallNormalZ(anchor)
                && Math.abs((eastWest ? ground.x : ground.z) - plane) < 1.0e-5;
    }

    /** Checks that the shared edge heights of two adjacent water cells match. */
    private static boolean waterEdge(BloodCollision.Fluid a, BloodCollision.Fluid b, int dt, int ds) {
        // Corner heights are named by T then S, so moving +T compares the receiving cell's h10 and
        // h11 with the next cell's h00 and h01. A zero offset on both axes returns false.
        if (dt > 0) return closeHeight(a.h10, b.h00) && closeHeight(a.h11, b.h01);
        if (dt < 0) return closeHeight(a.h00, b.h10) && closeHeight(a.h01, b.h11);
        if (ds > 0) return closeHeight(a.h01, b.h00) && closeHeight(a.h11, b.h10);
        return ds < 0 && closeHeight(a.h00, b.h01) && closeHeight(a.h10, b.h11);
    }

    private static boolean closeHeight(double a, double b) { return Math.abs(a - b) <= 1.0e-5; }

    private static boolean exposedWater(BloodCollision.Fluid f, double plane) {
        // All four corner heights must be valid as well as the type, exposure and bottom.
        return f.type == BloodCollision.Fluid.WATER && f.exposed && Math.abs(f.bottomY - plane) < 1.0e-5
                && validWaterHeight(f.h00, plane) && validWaterHeight(f.h01, plane)
                && validWaterHeight(f.h11, plane) && validWaterHeight(f.h10, plane);
    }

    /** Requires a finite height above the bottom and at most one block over it. */
    private static boolean validWaterHeight(double height, double plane) {
        return Double.isFinite(height) && height > plane && height <= plane + 1.00001;
    }

    /**
     * Open addressing with linear probing; buckets stamped with an older generation count as
     * empty. Each indexed particle adds at most one bucket, so the table stays at most half full
     * when the particle count is within capacity.
     */
    private int bucket(int x, int y, int z, byte kind, boolean create) {
        int index = mix(x * 2654435769L ^ y * 2246822519L ^ z * 3266489917L
                ^ kind * 668265261L) & mask;
        while (stamps[index] == generation) {
            if (bucketX[index] == x && bucketY[index] == y && bucketZ[index] == z && bucketKind[index] == kind)
                return index;
            index = (index + 1) & mask;
        }
        // A lookup never creates a bucket and reports a miss as -1; new buckets start with an
        // empty list.
        if (!create) return -1;
        stamps[index] = generation;
        bucketX[index] = x; bucketY[index] = y; bucketZ[index] = z; bucketKind[index] = kind; heads[index] = -1;
        return index;
    }

    /**
     * Linear probing that overwrites the slot when the id is already present, which remove relies
     * on to re-point a moved id.
     */
    private void putIdentity(long id, int slot) {
        int index = mix(id) & mask, first = index;
        while (identityKeys[index] != id && identityKeys[index] != 0L) {
            index = (index + 1) & mask;
            if (index == first) throw new IllegalStateException("Particle identity table is full");
        }
        identityKeys[index] = id;
        identitySlots[index] = slot;
    }

    /**
     * Ids at or below 0 are never stored, so they always miss.
     */
    private int findIdentity(long id) {
        if (id <= 0L) return -1;
        int index = mix(id) & mask, first = index;
        do {
            if (identityKeys[index] == id) return identitySlots[index];
            if (identityKeys[index] == 0L) return -1;
            index = (index + 1) & mask;
        } while (index != first);
        return -1;
    }

    /**
     * Deletes without tombstones by shifting later entries of the cluster back into the hole when
     * the hole lies between their home and their current position. E.g. mask 7, hole 2 and an
     * entry at 3 whose home is 2 moves into 2; an entry at 4 whose home is 4 stays.
     */
    private void eraseIdentity(long id) {
        int hole = mix(id) & mask, first = hole;
        do {
            if (identityKeys[hole] == 0L) return;
            if (identityKeys[hole] == id) break;
            hole = (hole + 1) & mask;
        } while (hole != first);
        if (identityKeys[hole] != id) return;
        int cursor = (hole + 1) & mask;
        while (identityKeys[cursor] != 0L) {
            int home = mix(identityKeys[cursor]) & mask;
            if (((cursor - home) & mask) >= ((cursor - hole) & mask)) {
                identityKeys[hole] = identityKeys[cursor];
                identitySlots[hole] = identitySlots[cursor];
                hole = cursor;
            }
            cursor = (cursor + 1) & mask;
        }
        identityKeys[hole] = 0L;
    }

    /**
     * The MurmurHash3 64-bit finalizer; its low 32 bits are returned and masked by callers.
     */
    private static int mix(long value) {
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        value ^= value >>> 33;
        return (int) value;
    }

    /** Removes a slot by moving the last slot into it and re-registering that slot's identity. */
    public void remove(int index, int last) {
        // Reverts any receiver's credit without restoring this slot's area, since the slot is
        // discarded. Donors that targeted this slot fail their identity lookup and abort in
        // advance.
        abort(index, false);
        if (participates[index]) participants--;
        eraseIdentity(ids[index]);
        if (index != last) {
            // physicalKinds is not moved because tick recomputes it for every slot before using
            // it.
            ids[index] = ids[last]; targetIds[index] = targetIds[last]; participates[index] = participates[last];
            geometryDirty[index] = geometryDirty[last];
            baseArea[index] = baseArea[last]; area[index] = area[last]; reserved[index] = reserved[last];
            transferArea[index] = transferArea[last]; credited[index] = credited[last];
            progress[index] = progress[last]; scale[index] = scale[last]; wallScale[index] = wallScale[last];
            opacity[index] = opacity[last]; startAge[index] = startAge[last];
            duration[index] = duration[last]; incoming[index] = incoming[last];
            cooldownAge[index] = cooldownAge[last]; pulseAge[index] = pulseAge[last];
            transferKind[index] = transferKind[last]; lastKind[index] = lastKind[last]; retiring[index] = retiring[last];
            putIdentity(ids[index], index);
        }
        resetSlot(last);
    }

    /**
     * Startup values: no pulse, no transfer, unit scale and full opacity.
     */
    private void resetSlot(int i) {
        ids[i] = targetIds[i] = 0L;
        baseArea[i] = area[i] = reserved[i] = transferArea[i] = credited[i] = 0.0;
        participates[i] = geometryDirty[i] = false;
        progress[i] = 0.0f; scale[i] = wallScale[i] = opacity[i] = 1.0f; startAge[i] = pulseAge[i] = -1;
        duration[i] = incoming[i] = cooldownAge[i] = transferKind[i] = lastKind[i] = 0;
        retiring[i] = false;
    }

    /**
     * Empties both hash tables and every slot and restarts the id sequence, so ids begin again at
     * 1.
     */
    public void clear() {
        Arrays.fill(identityKeys, 0L);
        Arrays.fill(stamps, 0);
        for (int i = 0; i < capacity; i++) resetSlot(i);
        generation = 1; participants = 0; cursor = 0; candidateChecks = 0; mergedCount = 0; sequence = 0;
    }
}
