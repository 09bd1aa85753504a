/*
 * Reads a world's tick count, trying func_82737_E first, then func_72820_D if that throws.
 */
package com.galvevo.extragore.particle.common;

import javax.annotation.Nullable;

import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class BloodWorldUtil {
  private BloodWorldUtil() {
  }

  /**
   * Long.MIN_VALUE signals a null world or both getters failing.
   */
  public static long safeWorldTick(@Nullable World world) {
    if (world == null) {
      return Long.MIN_VALUE;
    }
    try {
      return world.func_82737_E();
    } catch (Throwable ignored) {
    }
    try {
      return world.func_72820_D();
    } catch (Throwable ignored) {
    }
    return Long.MIN_VALUE;
  }
}
