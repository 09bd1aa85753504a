/*
 * Shapes blood clinging to a wall: stretch grows a drip's length over time, halfWidth narrows it
 * as it extends, and shouldFall decides when enough hangs free to drop. Every method is static and
 * stateless. Stretch timing comes from a viscosity mapped onto 50 to 200 ticks.
 */
package com.galvevo.extragore.particle.geometry.wall;

/**
 * Helpers for blood stretching and falling on walls.
 */
public final class BloodGeometryWall {
  public static final int WALL_STRETCH_TIME_TICKS = 100; // 5 seconds
  private static final float DEFAULT_VISCOSITY = 0.35F;
  private static final float MIN_STRETCH_TIME_TICKS = WALL_STRETCH_TIME_TICKS / 2.0F;
  private static final float MAX_STRETCH_TIME_TICKS = WALL_STRETCH_TIME_TICKS * 2.0F;
  private static final float STRETCH_FACTOR = 1.4F;
  private static final float MAX_EXTENSION_FACTOR = 1.8F;
  private static final double MIN_WIDTH_SCALE = 0.575D;
  public static final double FALL_AIR_FRACTION = 0.45D;

  /**
   * The drip falls once the hanging part is at least 45% of the whole, with negative support
   * counted as zero. The 1e-6 relative slack lets exact ties lost to rounding pass. Example:
   * hanging 0.4 and supported 0.6 give 0.400001 < 0.45, so it does not fall.
   */
  public static boolean shouldFall(final double hangingLength, final double supportedLength) {
    if(!Double.isFinite(hangingLength) || !Double.isFinite(supportedLength) || hangingLength <= 0.0D) {
      return false;
    }
    final double total = hangingLength + Math.max(0.0D, supportedLength);
    return hangingLength + total * 0.000001D >= total * FALL_AIR_FRACTION;
  }

  private BloodGeometryWall() {}

  /**
   * Smoothstep taper from the full root half width down to 57.5% of it once extension reaches 1.8
   * times that width. Non-positive or NaN roots give 0. Example: root 1 and extension 0.9 give
   * progress 0.5, ease 0.5 and result 0.7875.
   */
  public static double halfWidth(final double rootHalfWidth, final double extension) {
    if(!(rootHalfWidth > 0.0D)) {
      return 0.0D;
    }
    final double progress = Math.min(1.0D, Math.max(0.0D, extension) / (rootHalfWidth * MAX_EXTENSION_FACTOR));
    final double ease = progress * progress * (3.0D - 2.0D * progress);
    return rootHalfWidth * (1.0D - (1.0D - MIN_WIDTH_SCALE) * ease);
  }
  
  public static float stretch(final float halfSize, final int attachedTicks, final int duration, final boolean expansion, final float seed,
      final float configuredStretch, 
      final boolean slimy) {
    return stretch(halfSize, attachedTicks, duration, expansion, seed, configuredStretch, slimy, DEFAULT_VISCOSITY);
  }
  
  /**
   * Without expansion the full target length is returned at once; with it, growth eases out
   * quadratically. Example: default viscosity, duration 200 and 50 attached ticks give growth 0.5
   * and progress 0.75. With seed 1, stretch 1 and no slime that is 0.75 × 1.4 = 1.05 half sizes.
   */
  public static float stretch(final float halfSize, final int attachedTicks, final int duration, final boolean expansion, final float seed,
      final float configuredStretch,
      final boolean slimy, final float viscosity) {
    final float scale = expansion ? seed : 1.0F;
    final float growth = expansion
        ? Math.max(0.0F, Math.min(1.0F, attachedTicks / stretchDuration(duration, viscosity)))
        : 1.0F;
    final float progress = 1.0F - (1.0F - growth) * (1.0F - growth);
    final float target = Math.min(MAX_EXTENSION_FACTOR, STRETCH_FACTOR * scale * configuredStretch * (slimy ? 1.18F : 1.0F));
    return halfSize * progress * Math.max(0.0F, target);
  }

  /**
   * Viscosity 0 to 0.35 maps linearly to 50 to 100 ticks, and 0.35 to 1 maps to 100 to 200 ticks.
   * The result is then clamped to [1, lifetime], and NaN or infinite viscosity falls back to 0.35.
   */
  private static float stretchDuration(final int lifetimeTicks, final float viscosity) {
    final float value = Float.isFinite(viscosity) ? Math.max(0.0F, Math.min(1.0F, viscosity)) : DEFAULT_VISCOSITY;
    final float targetTicks = value <= DEFAULT_VISCOSITY
        ? MIN_STRETCH_TIME_TICKS + (MIN_STRETCH_TIME_TICKS * (value / DEFAULT_VISCOSITY))
        : WALL_STRETCH_TIME_TICKS
            + ((MAX_STRETCH_TIME_TICKS - WALL_STRETCH_TIME_TICKS) * ((value - DEFAULT_VISCOSITY) / (1.0F - DEFAULT_VISCOSITY)));
    return Math.max(1.0F, Math.min(lifetimeTicks, targetTicks));
  }
}
