/*
 * Counts per-thread nested begin/end calls, so flags adds bit 64 while any piston movement is in
 * progress. end clamps the count at zero, so an unmatched end never drives it negative.
 */
package com.galvevo.extragore.compatibility.minecraft;

/** Thread-local piston movement scope for block-change notifications. */
public final class PistonMovement {

  private static final ThreadLocal<int[]> depth =
      new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
          return new int[1];
        }
      };

  private PistonMovement() {}

  public static void begin() {
    depth.get()[0]++;
  }

  public static void end() {
    int[] value = depth.get();
    value[0] = Math.max(0, value[0] - 1);
  }

  public static int flags(int flags) {
    return depth.get()[0] > 0 ? flags | 64 : flags;
  }
}
