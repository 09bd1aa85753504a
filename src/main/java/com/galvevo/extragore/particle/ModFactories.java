package com.galvevo.extragore.particle;

import com.galvevo.extragore.util.CollisionMode;
import com.galvevo.extragore.util.WeightMode;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Handles registration and creation of custom particle types for blood particles.
 * This class registers the particle factory providers for different versions of blood particles.
 */
@Mod.EventBusSubscriber(modid = "extragore", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModFactories {

    /**
     * The provider receives only position and speed, so scale, color and modes reach it through
     * these. They must be set on the thread that creates the particle, before creation. A value
     * left set applies to every later particle on that thread.
     */
    public static ThreadLocal<Float> particleScaleThreadLocal = new ThreadLocal<>();
    public static ThreadLocal<Color> particleColorThreadLocal = new ThreadLocal<>();
    public static ThreadLocal<CollisionMode> particleCollisionModeThreadLocal = new ThreadLocal<>();
    public static ThreadLocal<WeightMode> particleWeightModeThreadLocal = new ThreadLocal<>();

    /**
     * Registers the particle factories for different blood particle versions.
     *
     * @param evt The event fired during the registration of particle providers.
     * @see RegisterParticleProvidersEvent
     */
    @SubscribeEvent
    public static void registerParticleFactories(final RegisterParticleProvidersEvent evt) {
        ParticleEngine engine = Minecraft.m_91087_().f_91061_;

        // Register the particle providers
        engine.m_107378_(ModParticles.BLOOD_PARTICLES_V1.get(), Provider::new);
        // Both variants use the same provider class; each registration hands it its own sprite
        // set.
        engine.m_107378_(ModParticles.BLOOD_PARTICLES_V2.get(), Provider::new);
    }

    /**
     * Provider class that creates instances of {@link BloodParticle}.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        // Constructor accepts SpriteSet as a single parameter
        public Provider(SpriteSet sprite) {
            this.spriteSet = sprite;
        }

        /**
         * Unset values fall back to scale 1.0, NONE and LIGHT. Color has no fallback and may reach
         * BloodParticle as null.
         */
        @Override
        public Particle m_6966_(@NotNull SimpleParticleType type, @NotNull ClientLevel level,
                                double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            // Retrieve the current scale, color, collision mode, weight mode
            float sizeScalingFactor = particleScaleThreadLocal.get() != null ? particleScaleThreadLocal.get() : 1.0F;
            Color particleColor = particleColorThreadLocal.get(); // Color of the particle
            CollisionMode collisionMode = particleCollisionModeThreadLocal.get() != null ? particleCollisionModeThreadLocal.get() : CollisionMode.NONE;
            WeightMode weightMode = particleWeightModeThreadLocal.get() != null ? particleWeightModeThreadLocal.get() : WeightMode.LIGHT;
            // Create the particle with all the necessary parameters
            return new BloodParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, sizeScalingFactor, particleColor, collisionMode, weightMode);
        }

    }
}
