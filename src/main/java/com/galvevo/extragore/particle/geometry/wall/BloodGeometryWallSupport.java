/*
 * Searches a wall's geometry along a vertical line at the start position's tangent coordinate for
 * the height nearest the wanted Y whose depth lies within reach of the start. begin resets the
 * search and must come first. triangle, or geometry (which feeds it model triangles and split wall
 * rectangles), then narrows the best hit held in shared fields, and found, x, y and z read it.
 * Each triangle is handled in a 2D tangent–height plane with depth carried alongside, then mapped
 * back to world axes by face.
 */
package com.galvevo.extragore.particle.geometry.wall;

import com.galvevo.extragore.particle.geometry.BloodGeometry;

public final class BloodGeometryWallSupport {
  private static final double EPS = 1.0E-7D;
  /**
   * Face index; only 2 to 5 are searched.
   */
  private int face;
  private double tangent;
  private double wantedY;
  private double wantedDepth;
  private double bottom;
  private double top;
  private double reach;
  /**
   * Smallest |y − wantedY| accepted so far; infinity means no hit yet.
   */
  private double nearest;  

  private double x;
  private double y;
  private double z;

  /**
   * Scratch arrays refilled on each triangle call.
   */
  private final double[] t = new double[3];
  private final double[] height = new double[3];
  private final double[] depth = new double[3];

  // Faces 4 and 5 lie in an x plane (tangent along z); faces 2 and 3 lie in a z plane (tangent along x).
  public void begin(final int face, final double startX, final double startY, final double startZ, final double bottom, final double top, final double reach) {
    this.face = face;
    this.tangent = face >= 4 ? startZ : startX;
    this.wantedY = startY;
    this.wantedDepth = face >= 4 ? startX : startZ;
    this.bottom = bottom;
    this.top = top;
    this.reach = reach;
    this.nearest = Double.POSITIVE_INFINITY;
  }

  public boolean found() {
    return Double.isFinite(nearest);
  }

  public double x() {
    return x;
  }

  public double y() {
    return y;
  }

  public double z() {
    return z;
  }

  public void triangle(final double ax, final double ay, final double az, final double bx, final double by, final double bz, final double cx, final double cy, final double cz) {
    // Skips non-wall faces and empty or NaN height bands, since every comparison with NaN is
    // false.
    if(face < 2 || face > 5 || !(bottom < top)) {
      return;
    }
    t[0] = face >= 4 ? az : ax;
    t[1] = face >= 4 ? bz : bx;
    t[2] = face >= 4 ? cz : cx;
    height[0] = ay;
    height[1] = by;
    height[2] = cy;
    depth[0] = face >= 4 ? ax : az;
    depth[1] = face >= 4 ? bx : bz;
    depth[2] = face >= 4 ? cx : cz;
    for(int v = 0; v < 3; v++) {
      if(!Double.isFinite(t[v]) || !Double.isFinite(height[v]) || !Double.isFinite(depth[v])) {
        return;
      }
    }

    // Twice the signed area in tangent–height space. Near zero, the triangle is edge-on to the
    // wall or collapsed and has no usable span.
    final double area = (t[1] - t[0]) * (height[2] - height[0]) - (t[2] - t[0]) * (height[1] - height[0]);
    if(!(Math.abs(area) > 1.0E-14D)) {
      return;
    }
    double low = Double.POSITIVE_INFINITY;
    double high = Double.NEGATIVE_INFINITY;
    double lowDepth = 0.0D;
    double highDepth = 0.0D;
    // Cuts each edge with the line at tangent, collecting the lowest and highest crossing heights
    // with their depths.
    for(int a = 0; a < 3; a++) {
      final int b = (a + 1) % 3;
      final double span = t[b] - t[a];
      // An edge parallel to the line counts only if it lies on the line, and then both of its
      // endpoints enter the range.
      if(Math.abs(span) < EPS) {
        if(Math.abs(tangent - t[a]) > EPS) {
          continue;
        }
        for(int v = 0; v < 2; v++) {
          final int at = v == 0 ? a : b;
          if(height[at] < low) {
            low = height[at];
            lowDepth = depth[at];
          }
          if(height[at] > high) {
            high = height[at];
            highDepth = depth[at];
          }
        }
        continue;
      }
      double fraction = (tangent - t[a]) / span;
      if(fraction < -EPS || fraction > 1.0D + EPS) {
        continue;
      }
      // The EPS slack lets crossings exactly at a vertex through before clamping.
      fraction = Math.max(0.0D, Math.min(1.0D, fraction));
      final double h = height[a] + fraction * (height[b] - height[a]);
      final double d = depth[a] + fraction * (depth[b] - depth[a]);
      if(h < low) {
        low = h;
        lowDepth = d;
      }
      if(h > high) {
        high = h;
        highDepth = d;
      }
    }

    final double first = Math.max(bottom, low);
    final double last = Math.min(top, high);
    if(!(last - first > EPS) || !(high > low)) {
      return;
    }  

    // Keeps the candidate strictly inside the span, by up to 1e-6 or by a quarter of a narrower
    // span.
    final double margin = Math.min(1.0E-6D, (last - first) * 0.25D);
    final double candidate = Math.max(first + margin, Math.min(last - margin, wantedY));
    // Depth is interpolated linearly between the low and high crossings. Example: face 2, tangent
    // 0.5 and triangle (0,0,1),(1,0,1),(0,1,1) cross at heights 0 and 0.5, both at depth 1. A
    // wanted Y of 0.3 then gives candidate 0.3, x 0.5 and z 1.
    final double d =  lowDepth + ((candidate - low) / (high - low)) * (highDepth - lowDepth);
    if(!Double.isFinite(d) || Math.abs(d - wantedDepth) > reach) {
      return;
    }  

    final double distance = Math.abs(candidate - wantedY);
    // Ties keep the earlier hit.
    if(distance >= nearest) {
      return;
    }
    nearest = distance;
    y = candidate;
    x = face >= 4 ? d : tangent;
    z = face >= 4 ? tangent : d;
  }

  public void geometry(final BloodGeometry geometry, final int index) {
    for(int patch = 0; patch < geometry.count(index); patch++) {
      final byte kind = geometry.kind(index, patch);
      if(BloodGeometry.isModelTriangle(kind)) {
        // Hanging model triangles and triangles of other faces are ignored.
        if(BloodGeometry.isModelHanging(kind) || BloodGeometry.modelFace(kind) != face) {
          continue;
        }
        triangle(
            geometry.triangleCoordinate(index, patch, 0, 0),
            geometry.triangleCoordinate(index, patch, 0, 1),
            geometry.triangleCoordinate(index, patch, 0, 2),
            geometry.triangleCoordinate(index, patch, 1, 0),
            geometry.triangleCoordinate(index, patch, 1, 1),
            geometry.triangleCoordinate(index, patch, 1, 2),
            geometry.triangleCoordinate(index, patch, 2, 0),
            geometry.triangleCoordinate(index, patch, 2, 1),
            geometry.triangleCoordinate(index, patch, 2, 2));
        continue;
      }
      // Faces 4 and 5 accept WALL_X patches, and faces 2 and 3 accept WALL_Z.
      if(kind != (face >= 4 ? BloodGeometry.WALL_X : BloodGeometry.WALL_Z)) {
        continue;
      }
      final double a = geometry.minT(index, patch);
      final double b = geometry.maxT(index, patch);
      final double low = geometry.minS(index, patch);
      final double high = geometry.maxS(index, patch);
      final double d = geometry.plane(index, patch);
      // The patch rectangle spans minT to maxT along the tangent and minS to maxS in height at the
      // plane depth, split into two triangles along a diagonal.
      if(face >= 4) {
        triangle(d, low, a, d, high, a, d, high, b);
        triangle(d, low, a, d, high, b, d, low, b);
      } else {
        triangle(a, low, d, a, high, d, b, high, d);
        triangle(a, low, d, b, high, d, b, low, d);
      }
    }
  }
}
