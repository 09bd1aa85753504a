/*
 * Derives a deterministic 64-bit seed from a ParticleBlood's spawn coordinates, groundRot and
 * dripSeed, so particles with equal values get equal seeds.
 */
package com.galvevo.extragore.particle.common;

import com.galvevo.extragore.particle.ParticleBlood;

import javax.annotation.Nonnull;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class BloodParticleSeed {
  private BloodParticleSeed() {
  }

  /**
   * Raw bit patterns of each value are combined with fixed multipliers; float bits are
   * sign-extended to long before multiplying, then mix64 scrambles the result.
   */
  public static long fromParticle(@Nonnull ParticleBlood particle) {
    long spawnXBits = Double.doubleToLongBits(particle.spawnX);
    long spawnYBits = Double.doubleToLongBits(particle.spawnY);
    long spawnZBits = Double.doubleToLongBits(particle.spawnZ);
    long rotationBits = Float.floatToIntBits(particle.groundRot);
    long dripSeedBits = Float.floatToIntBits(particle.dripSeed);
    long seed = 0x9E3779B97F4A7C15L;
    seed ^= spawnXBits * 31L + spawnYBits * 17L + spawnZBits * 13L;
    seed ^= rotationBits * -4658895280553007687L;
    seed ^= dripSeedBits * -7723592293110705685L;
    return mix64(seed);
  }

  /**
   * Alternating shift-xor and multiply rounds, so nearby inputs yield widely different outputs.
   */
  public static long mix64(long value) {
    value ^= value >>> 33;
    value *= 0xFF51AFD7ED558CCDL;
    value ^= value >>> 33;
    value *= 0xC4CEB9FE1A85EC53L;
    value ^= value >>> 33;
    return value;
  }
}
