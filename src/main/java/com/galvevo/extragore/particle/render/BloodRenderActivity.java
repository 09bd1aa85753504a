/*
 * Caches three flags about a particle simulation: whether air candidates exist outside water,
 * whether any exist in water, and whether any alpha varies between partial ticks. refresh rescans
 * only when the simulation object or its revision changes, and clear forces the next refresh to
 * rescan.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.particle.ParticleBlood;

public final class BloodRenderActivity {
    private ParticleBlood simulation;
    private long revision = Long.MIN_VALUE;
    private boolean dryAir;
    private boolean waterAir;
    private boolean interpolatedAlpha;

    public void refresh(ParticleBlood current) {
        if (simulation == current && revision == current.revision()) return;
        interpolatedAlpha = false;
        waterAir = false;
        dryAir = false;
        for (int i = 0; i < current.size(); i++) {
            // Unsettled drops and hanging ceiling tails are air candidates; those with fluid 1 not
            // at a fluid surface set waterAir, all others set dryAir.
            if (!current.settled(i) || BloodRenderOrder.hangingCeilingTail(current, i)) {
                if (current.fluid(i) == 1 &&
                        !current.fluidSurface(i)) {
                    waterAir = true;
                } else {
                    dryAir = true;
                }
            }

            // Alpha counts as interpolated if distance fade (ignored for magic particles) or limit
            // alpha differs between partial ticks 0 and 1, or a block-update fade is running.
            if (!interpolatedAlpha &&
                    (!current.magic(i) && current.distanceLodFade(i, 0f) != current.distanceLodFade(i, 1f) ||
                            current.limitAlpha(i, 0f) != current.limitAlpha(i, 1f) ||
                            current.blockUpdateFading(i))) {
                interpolatedAlpha = true;
            }
        }
        simulation = current;
        revision = current.revision();
    }

    public boolean hasAirCandidates(boolean underwater) {
        // Parsed as dryAir or (underwater and waterAir), so water candidates count only when the
        // caller is underwater.
        return dryAir || underwater && waterAir;
    }

    public boolean interpolatedAlpha() {
        return interpolatedAlpha;
    }

    public void clear() {
        simulation = null;
        revision = Long.MIN_VALUE;
        interpolatedAlpha = false;
        waterAir = false;
        dryAir = false;
    }
}
