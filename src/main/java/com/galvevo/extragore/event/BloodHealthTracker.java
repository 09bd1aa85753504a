/*
 * Turns successive health readings into loss amounts. Losses are reported only after
 * initialization.
 */
package com.galvevo.extragore.event;

/**
 * Health tracker. Observations report health loss only once the tracker has
 * been initialized.
 */
final class BloodHealthTracker {
  private float health;
  private boolean initialized;

  /**
   * A non-finite start leaves health at 0 and the tracker uninitialized.
   */
  BloodHealthTracker(float health, boolean initialized) {
    if (Float.isFinite(health)) {
      this.health = Math.max(0f, health);
      this.initialized = initialized;
    }
  }

  float observe(float current) {
    if (!Float.isFinite(current))
      return 0;
    current = Math.max(0f, current);
    // The loss is the drop since the last reading: 20 then 14 gives 6, and a rise gives 0.
    float loss = initialized ? Math.max(0f, health - current) : 0f;
    health = current;
    return loss;
  }

  void initialize(float current) {
    if (!Float.isFinite(current))
      return;
    health = Math.max(0f, current);
    initialized = true;
  }

  boolean isInitialized() {
    return initialized;
  }
}
