/*
 * Builds one vertical quad in coordinates relative to the camera point (ox, oy, oz), turned about
 * the vertical axis to face that point. The three public builders differ only in the vertical span
 * they pass to quad. Vertices and UVs go into reused arrays read back by index, so each successful
 * build overwrites the last and must be read before the next. A false return leaves the arrays
 * unchanged.
 */
package com.galvevo.extragore.particle.geometry;

/** Pure hanging/trail/blob quad construction facing the camera. */
public final class BloodGeometryCeiling {
	private static final double JOIN_OVERLAP = 0.00012D;
	private final float[] x = new float[4];
	private final float[] y = new float[4];
	private final float[] z = new float[4];
	private final float[] u = new float[4];
	private final float[] v = new float[4];

	public boolean hanging(double x, double surfaceY, double z, double length, double halfWidth, boolean flipU,
						   double ox, double oy, double oz, double fallbackX, double fallbackZ) {
		// The top sits 0.00015 above surfaceY and the quad extends length downward.
		return quad(x, surfaceY + 0.00015D, surfaceY + 0.00015D - length, z, halfWidth, length, flipU,
			ox, oy, oz, fallbackX, fallbackZ);
	}

	public boolean trail(double x, double tipY, double z, double length, double halfWidth, boolean flipU,
						 double ox, double oy, double oz, double fallbackX, double fallbackZ) {
		// When a trail and a blob share tipY, their spans overlap by twice JOIN_OVERLAP around it.
		return quad(x, tipY + length, tipY - JOIN_OVERLAP, z, halfWidth, length, flipU, ox, oy, oz, fallbackX, fallbackZ);
	}

	public boolean blob(double x, double tipY, double z, double half, boolean flipU,
						double ox, double oy, double oz, double fallbackX, double fallbackZ) {
		return quad(x, tipY + JOIN_OVERLAP, tipY + JOIN_OVERLAP - 2.0D * half, z, half, half, flipU,
			ox, oy, oz, fallbackX, fallbackZ);
	}

	private boolean quad(double centerX, double topY, double bottomY, double centerZ, double half,
						 double visibleLength, boolean flipU, double ox, double oy, double oz,
						 double fallbackX, double fallbackZ) {
		// The negated comparison also rejects a NaN length.
		if (!(visibleLength > 1.0E-6D) || half <= 0.0D || !Double.isFinite(half)
			|| !Double.isFinite(centerX) || !Double.isFinite(centerZ)
			|| !Double.isFinite(topY) || !Double.isFinite(bottomY) || topY <= bottomY) return false;
		double dx = ox - centerX;
		double dz = oz - centerZ;
		double length = Math.hypot(dx, dz);
		double axisX, axisZ;
		if (length > 1.0E-6D) {
			// The axis is perpendicular to the horizontal direction to the camera. Example: camera
			// along +x (dx 1, dz 0) gives axis (0, -1), so the width runs along z.
			axisX = dz / length;
			axisZ = -dx / length;
		} else {
			// When the camera is almost straight above or below, the fallback direction is used,
			// or +x if that is also near zero.
			length = Math.hypot(fallbackX, fallbackZ);
			axisX = length > 1.0E-6D ? fallbackX / length : 1.0D;
			axisZ = length > 1.0E-6D ? fallbackZ / length : 0.0D;
		}
		double rx = axisX * half;
		double rz = axisZ * half;
		double cx = centerX - ox;
		double cz = centerZ - oz;
		double top = topY - oy;
		double bottom = bottomY - oy;
		// Vertex order: 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right. Left is the -axis
		// side. flipU swaps which side samples u 0.85 or 0.15.
		for (int n = 0; n < 4; n++) {
			boolean left = n < 2;
			x[n] = (float) (cx + (left ? -rx : rx));
			z[n] = (float) (cz + (left ? -rz : rz));
			y[n] = (float) (n == 0 || n == 3 ? top : bottom);
			u[n] = left == flipU ? 0.85F : 0.15F;
			v[n] = n == 0 || n == 3 ? 0.25F : 0.85F;
		}
		return true;
	}

	/**
	 * Valid vertices are 0 to 3; other values fail on the array bounds.
	 */
	public float x(int vertex) {return x[vertex];}

	public float y(int vertex) {return y[vertex];}

	public float z(int vertex) {return z[vertex];}

	public float u(int vertex) {return u[vertex];}

	public float v(int vertex) {return v[vertex];}
}
