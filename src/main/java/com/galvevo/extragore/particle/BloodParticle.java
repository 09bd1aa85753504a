package com.galvevo.extragore.particle;

import com.galvevo.extragore.ModConfiguration;

import java.awt.Color;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BloodParticle extends TextureSheetParticle {
    private static final float GRAVITY = 0.05f; // Gravity acceleration
    private static final float VOID_LEVEL = 0.0f; // Y offset from the world's lowest build height at which particles are despawned
    /**
     * Never reset on leaving water, so a particle that re-enters starts with the larger push it
     * had already built up.
     */
    private int waterBlockCounter = 0; // Counter to track how many ticks the particle has been in water

    protected BloodParticle(ClientLevel world, double x, double y, double z, double xd, double yd, double zd,
                            Color color, SpriteSet spriteSet) {
        super(world, x, y, z);

        // velocity
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;

        // size
        this.f_107663_ = ProviderFactory.particleScaleThreadLocal.get() == null ? 1.0F : ProviderFactory.particleScaleThreadLocal.get();

        // full opacity
        this.f_107230_ = 1.0F;

        // life span
        this.f_107225_ = ModConfiguration.AGE.get();

        // Apply color to RGB values
        Color particleColor = color != null ? color : new Color(255, 0, 0);
        this.f_107227_ = (float) particleColor.getRed() / 255.0f;
        this.f_107228_ = (float) particleColor.getGreen() / 255.0f;
        this.f_107229_ = (float) particleColor.getBlue() / 255.0f;

        // pick a sprite
        this.m_108335_(spriteSet);
    }

    /**
     * Overrides the scale the constructor took from the thread-local.
     */
    public void setParticleScale(float scale) {
        this.f_107663_ = scale;
    }

    // water checking method
    private boolean isInWater() {
        // Floor before the cast so negative coordinates land in the right block: -0.5 becomes -1,
        // while a plain cast gives 0.
        BlockPos blockPos = new BlockPos((int) Math.floor(this.f_107212_), (int) Math.floor(this.f_107213_), (int) Math.floor(this.f_107214_));
        FluidState fluidState = this.f_107208_.m_6425_(blockPos);
        return fluidState.m_192917_(Fluids.f_76193_) || fluidState.m_192917_(Fluids.f_76192_);
    }

    @Override
    public void m_5989_() {
        // Age goes up before the death check, so a lifetime of N gives N ticks, and a lifetime of
        // 0 dies on the first tick.
        this.f_107224_++;

        // Update previous positions
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Handle particle death
        if (this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        // Fade out particles using custom alpha fading
        int fadeStart = this.f_107225_ * 2 / 3;
        // Alpha drops linearly over the last third of life. With lifetime 60, fading starts at 40,
        // and at age 50 alpha is 10 * (1/20) = 0.5.
        if (this.f_107224_ >= fadeStart) {
            float fadeDurationRemaining = this.f_107225_ - this.f_107224_;
            float fadeRate = 1.0f / (this.f_107225_ - fadeStart);
            this.f_107230_ = fadeDurationRemaining * fadeRate;
            this.f_107230_ = Math.max(this.f_107230_, 0.0f);
        }

        // Stops before any movement once the fade reaches zero.
        if (this.f_107230_ <= 0.0f) {
            this.m_107274_();
            return;
        }

        // Check if the particle is in water
        if (isInWater()) {
            // Increment water block counter and apply a cumulative upward push
            waterBlockCounter++;
            // The push grows 5% per tick spent in water: 0.0105 on the first tick, 0.02 on the
            // twentieth. Only vertical speed changes in this branch.
            this.f_107216_ += 0.010000001F * (1.0f + waterBlockCounter * 0.05f); // Push grows the longer it stays in water

            // Cap the vertical speed to avoid extreme speeds
            this.f_107216_ = Math.min(this.f_107216_, 1.0f);

            // Move the particle
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        } else {
            // Check if the particle is below the void level
            if (this.f_107213_ <= this.f_107208_.m_141937_() + VOID_LEVEL) {
                this.m_107274_();
                return;
            }
            // Apply gravity if not in water
            this.f_107216_ -= GRAVITY;

            // Move the particle
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        }
    }


    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }
}
