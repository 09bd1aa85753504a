/*
 * Tests a movement segment, given as an origin (x, y, z) plus a displacement (dx, dy, dz), against
 * a geometry model's quads, treating each quad as two triangles. Callers can first reject a model
 * cheaply with the bounding-box slab test in intersectsBounds. triangle then returns the hit
 * fraction along the segment, clamped to [0, 1], or positive infinity on a miss. Hits only count
 * when the segment moves against the triangle's normal, after that normal is oriented by the
 * quad's face code. Prepared caches the per-triangle vectors for up to 32 models so repeated tests
 * skip that work. Its triangle method needs the slot returned by prepare since the last clear.
 */
package com.galvevo.extragore.particle.motion;

import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;

import java.util.Arrays;

public final class BloodMotionModel {
 private BloodMotionModel() {}

 /**
  * True only when every bound of the model lies inside the unit cube [0, 1] on all three axes.
  */
 public static boolean withinOwner(BloodGeometryModel m) { return m.minX() >= 0f && m.maxX() <= 1f && m.minY() >= 0f && m.maxY() <= 1f && m.minZ() >= 0f && m.maxZ() <= 1f; }

 /**
  * Treats cell (cx, cy, cz) as the box [c, c + 1] on each axis, widened by about 1e-7 so that
  * touching bounds still count.
  */
 public static boolean overlapsCell(BloodGeometryModel m, int cx, int cy, int cz) {
  return m.maxX() >= cx - 1e-7 && m.minX() <= cx + 1.0000001 && m.maxY() >= cy - 1e-7 && m.minY() <= cy + 1.0000001 && m.maxZ() >= cz - 1e-7 && m.minZ() <= cz + 1.0000001;
 }

 /**
  * Slab test that narrows the allowed segment fraction [low, high], starting from [0, min(1,
  * limit)], axis by axis; a model with no quads never intersects.
  */
 public static boolean intersectsBounds(BloodGeometryModel m, double x, double y, double z, double dx, double dy, double dz, double limit) {
  if (m.quadCount() == 0) return false;
  double low = 0.0, high = Math.min(1.0, limit);
  for (int axis = 0; axis < 3; axis++) {
   double origin = axis == 0 ? x : axis == 1 ? y : z;
   double delta = axis == 0 ? dx : axis == 1 ? dy : dz;
   double min = (axis == 0 ? m.minX() : axis == 1 ? m.minY() : m.minZ()) - 1e-7;
   double max = (axis == 0 ? m.maxX() : axis == 1 ? m.maxY() : m.maxZ()) + 1e-7;
   // A segment that does not move on this axis hits only if its origin already lies within the
   // slab.
   if (delta == 0.0) {
    if (origin < min || origin > max) return false;
   } else {
    // Example: with min 0, max 1, origin -1 and delta 2, a is 0.5 and b is 1, so low rises to 0.5
    // while high stays 1.
    double a = (min - origin) / delta, b = (max - origin) / delta;
    low = Math.max(low, Math.min(a, b));
    high = Math.min(high, Math.max(a, b));
    if (low > high) return false;
   }
  }
  return low <= high;
 }

 public static double triangle(BloodGeometryModel m, int q, int a, int b, int c, double x, double y, double z, double dx, double dy, double dz) {
  double ax = m.quadX(q, a), ay = m.quadY(q, a), az = m.quadZ(q, a);
  double e1x = m.quadX(q, b) - ax, e1y = m.quadY(q, b) - ay, e1z = m.quadZ(q, b) - az;
  double e2x = m.quadX(q, c) - ax, e2y = m.quadY(q, c) - ay, e2z = m.quadZ(q, c) - az;
  double normalX = e1y * e2z - e1z * e2y;
  double normalY = e1z * e2x - e1x * e2z;
  double normalZ = e1x * e2y - e1y * e2x;
  // Picks the normal component on the face's axis: codes 0 and 1 use Y, 2 and 3 use Z, 4 and any
  // other code use X; even codes negate it.
  double facing = switch (m.quadFace(q)) {
   case 0 -> -normalY;
   case 1 -> normalY;
   case 2 -> -normalZ;
   case 3 -> normalZ;
   case 4 -> -normalX;
   default -> normalX;
  };
  return intersect(ax, ay, az, e1x, e1y, e1z, e2x, e2y, e2z, normalX, normalY, normalZ, facing, x, y, z, dx, dy, dz);
 }

 /**
  * Möller–Trumbore test of a segment against one triangle, returning the hit fraction t or
  * positive infinity.
  */
 private static double intersect(double ax, double ay, double az, double e1x, double e1y, double e1z, double e2x, double e2y, double e2z, double normalX, double normalY, double normalZ, double facing, double x, double y, double z, double dx, double dy, double dz) {
  double normalDelta = normalX * dx + normalY * dy + normalZ * dz;
  // Flips the normal so that facing is non-negative, then requires the segment to move against it;
  // parallel or zero-length movement is rejected.
  if ((facing < 0.0 ? -normalDelta : normalDelta) >= -1e-14) return Double.POSITIVE_INFINITY;
  double px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
  double determinant = e1x * px + e1y * py + e1z * pz;
  // A near-zero or non-finite determinant means the segment runs parallel to the triangle's plane
  // or the triangle is degenerate.
  if (!Double.isFinite(determinant) || Math.abs(determinant) < 1e-14) return Double.POSITIVE_INFINITY;
  double inverse = 1.0 / determinant;
  double tx = x - ax, ty = y - ay, tz = z - az;
  double u = (tx * px + ty * py + tz * pz) * inverse;
  if (u < -1e-8 || u > 1.00000001) return Double.POSITIVE_INFINITY;
  double qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
  double v = (dx * qx + dy * qy + dz * qz) * inverse;
  if (v < -1e-8 || u + v > 1.00000001) return Double.POSITIVE_INFINITY;
  double t = (e2x * qx + e2y * qy + e2z * qz) * inverse;
  // Small overshoots are clamped; for example, t = 1.000000005 returns 1.0.
  return t >= -1e-8 && t <= 1.00000001 ? Math.max(0.0, Math.min(1.0, t)) : Double.POSITIVE_INFINITY;
 }

 /**
  * Each triangle takes 13 doubles: the first vertex, both edges, the normal and the facing value.
  */
 public static final class Prepared {
  private static final int MODEL_LIMIT = 32, QUAD_LIMIT = 2048, MODEL_QUAD_LIMIT = 256, TRIANGLE_STRIDE = 13;
  private final BloodGeometryModel[] models = new BloodGeometryModel[MODEL_LIMIT];
  private final int[] offsets = new int[MODEL_LIMIT];
  private final double[] coefficients = new double[QUAD_LIMIT * 2 * TRIANGLE_STRIDE];
  private int modelCount, quadCount;

  public int prepare(BloodGeometryModel model) {
   // Models are matched by identity, so a model that is already prepared gets its old slot back
   // without being copied again.
   for (int index = 0; index < modelCount; index++) if (models[index] == model) return index;
   int quads = model.quadCount();
   // Returns -1 and stores nothing when the model is incomplete or empty, has more than 256 quads,
   // or the slot or quad budget is used up.
   if (!model.rawComplete() || quads == 0 || quads > MODEL_QUAD_LIMIT || modelCount == MODEL_LIMIT || quadCount + quads > QUAD_LIMIT) return -1;
   int slot = modelCount;
   // The offset is counted in doubles; for example, after a first model with 10 quads, the next
   // model starts at 10 * 2 * 13 = 260.
   int offset = quadCount * 2 * TRIANGLE_STRIDE;
   for (int quad = 0; quad < quads; quad++) {
    // Quad corners 0-1-2 form triangle 0 and corners 0-2-3 form triangle 1, stored next to each
    // other.
    prepareTriangle(model, quad, 0, 1, 2, offset + quad * 2 * TRIANGLE_STRIDE);
    prepareTriangle(model, quad, 0, 2, 3, offset + (quad * 2 + 1) * TRIANGLE_STRIDE);
   }
   models[slot] = model;
   offsets[slot] = offset;
   modelCount++;
   quadCount += quads;
   return slot;
  }

  private void prepareTriangle(BloodGeometryModel model, int quad, int a, int b, int c, int offset) {
   double ax = model.quadX(quad, a), ay = model.quadY(quad, a), az = model.quadZ(quad, a);
   double e1x = model.quadX(quad, b) - ax, e1y = model.quadY(quad, b) - ay, e1z = model.quadZ(quad, b) - az;
   double e2x = model.quadX(quad, c) - ax, e2y = model.quadY(quad, c) - ay, e2z = model.quadZ(quad, c) - az;
   double normalX = e1y * e2z - e1z * e2y;
   double normalY = e1z * e2x - e1x * e2z;
   double normalZ = e1x * e2y - e1y * e2x;
   double facing = switch (model.quadFace(quad)) {
    case 0 -> -normalY;
    case 1 -> normalY;
    case 2 -> -normalZ;
    case 3 -> normalZ;
    case 4 -> -normalX;
    default -> normalX;
   };
   coefficients[offset] = ax; coefficients[offset + 1] = ay; coefficients[offset + 2] = az;
   coefficients[offset + 3] = e1x; coefficients[offset + 4] = e1y; coefficients[offset + 5] = e1z;
   coefficients[offset + 6] = e2x; coefficients[offset + 7] = e2y; coefficients[offset + 8] = e2z;
   coefficients[offset + 9] = normalX; coefficients[offset + 10] = normalY; coefficients[offset + 11] = normalZ;
   coefficients[offset + 12] = facing;
  }

  /**
   * The model argument must be a slot returned by prepare since the last clear, and triangle must
   * be 0 or 1.
   */
  public double triangle(int model, int quad, int triangle, double x, double y, double z, double dx, double dy, double dz) {
   int offset = offsets[model] + (quad * 2 + triangle) * TRIANGLE_STRIDE;
   return intersect(coefficients[offset], coefficients[offset + 1], coefficients[offset + 2], coefficients[offset + 3], coefficients[offset + 4], coefficients[offset + 5], coefficients[offset + 6], coefficients[offset + 7], coefficients[offset + 8], coefficients[offset + 9], coefficients[offset + 10], coefficients[offset + 11], coefficients[offset + 12], x, y, z, dx, dy, dz);
  }

  public void clear() {
   // The coefficients are left in place; a later prepare overwrites them starting at offset 0.
   Arrays.fill(models, 0, modelCount, null);
   modelCount = 0;
   quadCount = 0;
  }

  public int modelCount() { return modelCount; }
  public int triangleCount() { return quadCount * 2; }
  /**
   * A fixed size, because both arrays are fixed: 53248 * 8 + 32 * 4 = 426112.
   */
  public long bytes() { return coefficients.length * 8L + offsets.length * 4L; }
 }
}
