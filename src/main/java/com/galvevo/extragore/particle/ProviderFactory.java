/*
 * Registers a provider for each of the three blood particle types, and each provider builds
 * BloodParticle instances with its sprite set. Code that spawns particles can put a scale and a
 * color in the two thread-local slots first. The provider and the particle constructor read those
 * slots when the particle is created.
 */
package com.galvevo.extragore.particle;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "extragore", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ProviderFactory {
    /**
     * Values stay on the thread until overwritten, so a scale or color left set applies to every
     * later particle spawned on that thread.
     */
    public static ThreadLocal<Float> particleScaleThreadLocal = new ThreadLocal<>();
    public static ThreadLocal<Color> particleColorThreadLocal = new ThreadLocal<>();

    @SubscribeEvent
    public static void registerParticleFactories(final EntityRenderersEvent event) {
        Minecraft.m_91087_().f_91061_.m_107378_(ModParticles.BLOOD_PARTICLES_V1.get(), ProviderFactory.Provider::new);
        Minecraft.m_91087_().f_91061_.m_107378_(ModParticles.BLOOD_PARTICLES_V2.get(), ProviderFactory.Provider::new);
        Minecraft.m_91087_().f_91061_.m_107378_(ModParticles.BLOOD_PARTICLES_V3.get(), ProviderFactory.Provider::new);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet sprite) {
            this.spriteSet = sprite;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z, double dx, double dy, double dz) {
            Float scale = particleScaleThreadLocal.get();
            Color color = particleColorThreadLocal.get();

            // A null color makes the constructor fall back to red (255,0,0).
            BloodParticle particle = new BloodParticle(world, x, y, z, dx, dy, dz, color, this.spriteSet);
            particle.m_108335_(this.spriteSet);
            // With no scale set, the constructor's default of 1.0 stays in place.
            if (scale != null) {
                particle.setParticleScale(scale);
            }

            return particle;
        }
    }
}
