/*
 * Maps each blood particle style to the code string that ParticleVariantManager switches on.
 */
package com.galvevo.extragore.util;

public enum BloodParticleVariant {
    SQUARE("V1"),
    GORE("V2"),
    SPIKE("V3");

    private final String particleVariant;

    BloodParticleVariant(String particleVariant) {
        this.particleVariant = particleVariant;
    }

    public String getParticleVariant() {
        return particleVariant;
    }
}
