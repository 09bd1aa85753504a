/*
 * Scans a blood simulation once per simulation revision and caches what the renderer asks about.
 * That covers whether any dry-air, underwater-air, water-pass or animated-surface work exists, and
 * which particle indices have changing alpha or are still moving. refresh must run before the
 * queries. It returns early for the same simulation object at the same revision, and the queries
 * then report the last scan.
 */
package com.galvevo.extragore.particle.render.state;

import com.galvevo.extragore.particle.ParticleBlood;

public final class BloodRenderActivity {
    private ParticleBlood simulation;
    /**
     * Combined with the null simulation, this makes the first refresh always scan.
     */
    private long revision = Long.MIN_VALUE;
    private long scans;
    private boolean dryAir, waterAir, waterSurface, waterPass;
    private int[] alphaSources = new int[0];
    private int[] movingSources = new int[0];
    private int alphaCount, movingCount;

    public void refresh(ParticleBlood current) {
        if (simulation == current && revision == current.revision()) {
            return;
        }
        dryAir = waterAir = waterSurface = waterPass = false;
        movingCount = alphaCount = 0;
        // Both index arrays grow together, doubling with a floor of 16 and never below the
        // simulation size. For example, length 16 with size 20 grows to 32.
        if (alphaSources.length < current.size()) {
            int capacity = Math.max(current.size(), Math.max(16, alphaSources.length * 2));
            alphaSources = new int[capacity];
            movingSources = new int[capacity];
        }
        for (int index = 0; index < current.size(); index++) {
            waterSurface |= animatedWater(current, index);
            waterPass |= current.fluid(index) == 1 && !current.fluidSurface(index);
            // Unsettled particles and hanging ceiling tails count as air: underwater air when
            // below a fluid-1 surface, dry air otherwise.
            if (!current.settled(index) || BloodRenderOrder.hangingCeilingTail(current, index)) {
                if (current.fluid(index) == 1 && !current.fluidSurface(index)) waterAir = true;
                else dryAir = true;
            }
            // Alpha changes when the two distance fade values differ (ignored for magic
            // particles), the two limit alpha values differ, or a block update fade is running.
            if ((!current.magic(index)
                    && current.distanceLodFade(index, 0) != current.distanceLodFade(index, 1))
                    || current.limitAlpha(index, 0) != current.limitAlpha(index, 1)
                    || current.blockUpdateFading(index)) {
                alphaSources[alphaCount++] = index;
            }
            if (!current.settled(index)) {
                movingSources[movingCount++] = index;
            }
        }
        simulation = current;
        revision = current.revision();
        ++scans;
    }

    public boolean hasAirCandidates(boolean underwater) {
        return underwater ? waterAir : dryAir;
    }

    public boolean hasWaterPassCandidates() {
        return waterPass;
    }

    /**
     * True for a fluid-1 surface particle that was a surface last time and moved or resized, or
     * that has water contact; the contact case skips the previous-surface test.
     */
    public static boolean animatedWater(ParticleBlood current, int index) {
        return current.fluidSurface(index) && current.fluid(index) == 1
                && (current.previousFluidSurface(index)
                && (current.previousX(index) != current.x(index)
                || current.previousZ(index) != current.z(index)
                || current.previousFluidHalfSize(index) != current.halfSize(index))
                || current.waterContact(index));
    }

    public boolean hasWaterSurfaces() { return waterSurface; }
    public boolean interpolatedAlpha() { return alphaCount != 0; }
    public int alphaCount() { return alphaCount; }
    public int alphaSource(int position) { return alphaSources[position]; }
    public int movingCount() { return movingCount; }
    public int movingSource(int position) { return movingSources[position]; }
    public long scans() { return scans; }

    /**
     * Keeps the index arrays for reuse.
     */
    public void clear() {
        simulation = null;
        revision = Long.MIN_VALUE;
        scans = 0;
        waterPass = waterSurface = waterAir = dryAir = false;
        movingCount = alphaCount = 0;
    }
}
