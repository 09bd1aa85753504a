/*
 * Turns per-tick height readings into landing events. observe accumulates descent and stamps a
 * landing tick on reaching ground after enough descent, landed stamps one directly, and recent,
 * falling and consume query or clear it.
 */
package com.galvevo.extragore.event;

/**
 * Detects landings from observed vertical motion.
 */
final class BloodLandingTracker {
  private static final int LIFETIME = 6;

  private double lastY = Double.NaN;
  private double descent;
  private double threshold = 3;
  private boolean grounded = true;
  private long lastTick;
  private long landingTick = -1;

  void observe(double y, boolean onGround, boolean nonLinearMovement,
      float fallDistance, float fallDistanceThreshold, long tick) {
    // The threshold is 3 plus the finite, nonnegative extra; an extra of 2 gives 5.
    threshold = 3 + (Float.isFinite(fallDistanceThreshold)
        ? Math.max(0f, fallDistanceThreshold)
        : 0f);
    if (!Double.isFinite(y)) {
      lastY = Double.NaN;
      descent = 0;
      landingTick = -1;
      return;
    }

    boolean hadBaseline = Double.isFinite(lastY);
    double dy = hadBaseline ? lastY - y : 0;
    long dt = Math.max(1, tick - lastTick);
    // Teleport-sized jumps reset the tracked descent
    if (nonLinearMovement || (hadBaseline && Math.abs(dy) > Math.max(16, dt * 8D))) {
      descent = 0;
      landingTick = -1;
    } else {
      if (dy < -0.05D) {
        descent = 0;
      } else {
        if (dy > 0)
          descent += dy;
        if (Float.isFinite(fallDistance))
          descent = Math.max(descent, fallDistance);
      }
      if (onGround) {
        // A landing needs a prior reading, descent over the threshold, and either a change from
        // airborne or a single drop larger than the threshold.
        if (hadBaseline && descent > threshold && (!grounded || dy > threshold))
          landingTick = tick;
        descent = 0;
      }
    }
    lastY = y;
    lastTick = tick;
    grounded = onGround;
  }

  void landed(float fallDistance, long tick) {
    if (Float.isFinite(fallDistance) && fallDistance > 3)
      landingTick = tick;
  }

  boolean recent(long tick) {
    // A stamp stays recent for 6 ticks.
    return landingTick >= 0 && tick >= landingTick && tick - landingTick <= LIFETIME;
  }

  boolean falling() {
    return descent > threshold && !grounded;
  }

  void consume() {
    landingTick = -1;
  }
}
