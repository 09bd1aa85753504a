/*
 * Picks the registered blood particle type that matches the configured variant code.
 */
package com.galvevo.extragore.util;

import com.galvevo.extragore.ModConfiguration;
import com.galvevo.extragore.particle.ModParticles;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleVariantManager {
    public static ParticleOptions getBloodParticleVariant() {
        String particleVariant = ModConfiguration.BLOOD_PARTICLE_VARIANT.get().getParticleVariant();
            // Any code other than V1 or V3, V2 included, yields the V2 particle.
            switch (particleVariant) {
                case "V1":
                    return ModParticles.BLOOD_PARTICLES_V1.get();
                case "V3":
                    return ModParticles.BLOOD_PARTICLES_V3.get();
                default:
                    return ModParticles.BLOOD_PARTICLES_V2.get();
            }
        }
    }
