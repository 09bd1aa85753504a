/*
 * Declares three blood particle types under the "extragore" namespace through a deferred register,
 * which reaches the game registry only after register hooks it to the mod event bus.
 */
package com.galvevo.extragore.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "extragore");

    /**
     * Passing true lets these particles bypass the client's particle limiter.
     */
    public static final RegistryObject<SimpleParticleType> BLOOD_PARTICLES_V1 = PARTICLE_TYPES.register("blood_particles_v1", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> BLOOD_PARTICLES_V2 = PARTICLE_TYPES.register("blood_particles_v2", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> BLOOD_PARTICLES_V3 = PARTICLE_TYPES.register("blood_particles_v3", () -> new SimpleParticleType(true));
    /**
     * Call this during mod construction, before registry events fire, or the RegistryObjects above
     * stay unbound.
     */
    public static void register(IEventBus eventBus) {
        PARTICLE_TYPES.register(eventBus);
    }
}
