/*
 * Turns the quads supplied for one block into non-overlapping axis-aligned rectangles, one set per
 * face and plane, and keeps the raw quads as a fallback. The Builder is cleared, fed quads through
 * addQuad, and turned into an immutable model by finish, which first merges rectangles that touch.
 * A quad that cannot be read, overflows a buffer, or is not an axis-aligned rectangle sets its
 * face's bit in the unsupported mask. While that mask is zero the model's surfaces are the
 * rectangles; otherwise they are the stored quads. Callers walk one face's surfaces with
 * nextSurface and expand each one into two triangles with triangle, while the static key hashes
 * the normal and plane of a sloped triangle.
 */
package com.galvevo.extragore.particle.geometry.model;

import java.util.Arrays;

/**
 * Bounded coplanar-rectangle decomposition for one supported Blood block.
 */
public final class BloodGeometryModel {
	/**
	 * Caps on the Builder's fixed buffers; going past either one marks the face unsupported.
	 */
	public static final int MAX_FACES = 256;
	public static final int MAX_QUADS = 256;
	/**
	 * Tolerance for every plane, extent, corner and adjacency comparison in this class.
	 */
	public static final double EPSILON = 1.0E-6D;
	/**
	 * Returned when nothing was stored and no face was marked; with no vertices its bounds stay at
	 * positive and negative infinity.
	 */
	public static final BloodGeometryModel EMPTY = new BloodGeometryModel(new byte[0], new float[0], new byte[0],
			new float[0], 0, false);
	/**
	 * Returned when nothing was stored but some face was marked; it reports all six faces and raw
	 * incompleteness, whichever bits were actually set.
	 */
	public static final BloodGeometryModel UNSUPPORTED = new BloodGeometryModel(new byte[0], new float[0], new byte[0],
			new float[0], 0b111111, true);

	/**
	 * Face index per rectangle: faces 0 and 1 lie in a Y plane, 2 and 3 in a Z plane, and 4 and 5
	 * in an X plane, following the fixed axis chosen in addQuad.
	 */
	private final byte[] faces;
	private final byte[] quadFaces;
	/**
	 * Per-face linked lists of surfaces: slots 0 to 5 hold each face's first surface, slot
	 * primitive + 6 holds the next one, and the surface count marks the end; null for 12 or fewer
	 * surfaces.
	 */
	private final short[] surfaceLinks;
	/**
	 * Five floats per rectangle: plane, minT, maxT, minS, maxS, where T is X for faces below 4 and
	 * Z otherwise, and S is Z for faces 0 and 1 and Y otherwise.
	 */
	private final float[] rectangles;
	/**
	 * Twelve floats per quad: x, y, z of four corners, in the order they were supplied.
	 */
	private final float[] vertices;
	private final int unsupported;
	/**
	 * Set when a quad could not be read or the quad buffer was full, so the stored quads
	 * themselves lack geometry.
	 */
	private final boolean rawIncomplete;
	private final boolean fullCube;
	private final float minX;
	private final float maxX;
	private final float minY;
	private final float maxY;
	private final float minZ;
	private final float maxZ;
	/**
	 * key rounds normal components to millionths and the plane distance to ten-thousandths.
	 */
	private static final double NORMAL_SCALE = 1_000_000.0D;
	private static final double PLANE_SCALE = 10_000.0D;
	private BloodGeometryModel(byte[] faces, float[] rectangles, byte[] quadFaces, float[] vertices, int unsupported,
			boolean rawIncomplete) {
		this.faces = faces;
		this.rectangles = rectangles;
		this.quadFaces = quadFaces;
		this.vertices = vertices;
		this.unsupported = unsupported;
		this.rawIncomplete = rawIncomplete;
		// Uses the same list that surfaceFace reads, so the links index exactly the surfaces
		// callers iterate.
		byte[] surfaceFaces = unsupported == 0 ? faces : quadFaces;
		surfaceLinks = surfaceFaces.length > 12 ? new short[surfaceFaces.length + 6] : null;
		if (surfaceLinks != null) {
			java.util.Arrays.fill(surfaceLinks, 0, 6, (short) surfaceFaces.length);

			// Walking backwards and prepending leaves each face's list in ascending order: if
			// primitives 0 and 2 are face 2, slot 2 ends as 0, slot 6 holds 2 and slot 8 holds the
			// length.
			for (int primitive = surfaceFaces.length - 1; primitive >= 0; --primitive) {
				int face = surfaceFaces[primitive];
				surfaceLinks[primitive + 6] = surfaceLinks[face];
				surfaceLinks[face] = (short) primitive;
			}
		}

		// unitCube reads faces, rectangles, unsupported and rawIncomplete, so it must run after
		// they are assigned.
		this.fullCube = this.unitCube();
		float lowX = Float.POSITIVE_INFINITY;
		float lowY = lowX;
		float lowZ = lowX;
		float highX = Float.NEGATIVE_INFINITY;
		float highY = highX;
		float highZ = highX;

		// Bounds come only from stored quad corners, never from rectangles.
		for (int i = 0; i < vertices.length; i += 3) {
			lowX = Math.min(lowX, vertices[i]);
			highX = Math.max(highX, vertices[i]);
			lowY = Math.min(lowY, vertices[i + 1]);
			highY = Math.max(highY, vertices[i + 1]);
			lowZ = Math.min(lowZ, vertices[i + 2]);
			highZ = Math.max(highZ, vertices[i + 2]);
		}

		minX = lowX;
		maxX = highX;
		minY = lowY;
		maxY = highY;
		minZ = lowZ;
		maxZ = highZ;
	}

	public float minX() {
		return minX;
	}

	public float maxX() {
		return maxX;
	}

	public float minY() {
		return minY;
	}

	public float maxY() {
		return maxY;
	}

	public float minZ() {
		return minZ;
	}

	public float maxZ() {
		return maxZ;
	}

	public boolean fullCube() {
		return fullCube;
	}

	/**
	 * True only for exactly six rectangles covering 0 to 1 in both in-plane axes, even faces at
	 * plane 0 and odd faces at plane 1; the seen mask rejects a repeated face, and 63 means all
	 * six bits are present.
	 */
	private boolean unitCube() {
		if (unsupported != 0 || rawIncomplete || faces.length != 6) {
			return false;
		}

		int seen = 0;

		for (int i = 0; i < 6; ++i) {
			int at = i * 5;
			int face = faces[i];
			if ((seen & 1 << face) != 0
					|| Math.abs(rectangles[at] - ((face & 1) == 0 ? 0 : 1)) > EPSILON
					|| Math.abs(rectangles[at + 1]) > EPSILON
					|| Math.abs(rectangles[at + 2] - 1.0F) > EPSILON
					|| Math.abs(rectangles[at + 3]) > EPSILON
					|| Math.abs(rectangles[at + 4] - 1.0F) > EPSILON) {
				return false;
			}

			seen |= 1 << face;
		}

		return seen == 63;
	}

	public int count() {
		return faces.length;
	}

	public int face(int i) {
		return faces[i];
	}

	/**
	 * Rectangle accessors widen stored floats to double; i indexes rectangles, not quads.
	 */
	public double plane(int i) {
		return rectangles[i * 5];
	}

	public double minT(int i) {
		return rectangles[i * 5 + 1];
	}

	public double maxT(int i) {
		return rectangles[i * 5 + 2];
	}

	public double minS(int i) {
		return rectangles[i * 5 + 3];
	}

	public double maxS(int i) {
		return rectangles[i * 5 + 4];
	}

	public boolean complete() {
		return unsupported == 0;
	}

	public boolean rawComplete() {
		return !rawIncomplete;
	}

	public int unsupportedFaces() {
		return unsupported;
	}

	public int quadCount() {
		return quadFaces.length;
	}

	public int quadFace(int i) {
		return quadFaces[i];
	}

	public float quadX(int i, int corner) {
		return vertices[i * 12 + corner * 3];
	}

	public float quadY(int i, int corner) {
		return vertices[i * 12 + corner * 3 + 1];
	}

	public float quadZ(int i, int corner) {
		return vertices[i * 12 + corner * 3 + 2];
	}

	/**
	 * Surfaces are rectangles while complete() holds and stored quads otherwise, so indexes mean
	 * different things in the two cases.
	 */
	public int surfaceCount() {
		return complete() ? count() : quadCount();
	}

	public int surfaceFace(int primitive) {
		return complete() ? face(primitive) : quadFace(primitive);
	}

	/**
	 * Returns the next surface on the face after the given index, or surfaceCount() when there is
	 * none; callers pass -1 first and then feed each result back.
	 */
	public int nextSurface(int face, int after) {
		if (surfaceLinks != null) {
			return surfaceLinks[after < 0 ? face : after + 6];
		}

		int count = this.surfaceCount();

		for (int primitive = after + 1; primitive < count; ++primitive) {
			if (this.surfaceFace(primitive) == face) {
				return primitive;
			}
		}

		return count;
	}

	/**
	 * Writes three xyz corners into out[0..8], shifted by ox, oy and oz; parts 0 and 1 together
	 * cover the surface. A quad is fanned from corner 0 as corners 0,1,2 and 0,2,3.
	 */
	public void triangle(int primitive, int part, double ox, double oy, double oz, double[] out) {
		if (!complete()) {
			int at = primitive * 12;
			int b = at + (part == 0 ? 3 : 6);
			int c = at + (part == 0 ? 6 : 9);
			out[0] = ox + this.vertices[at];
			out[1] = oy + this.vertices[at + 1];
			out[2] = oz + this.vertices[at + 2];
			out[3] = ox + this.vertices[b];
			out[4] = oy + this.vertices[b + 1];
			out[5] = oz + this.vertices[b + 2];
			out[6] = ox + this.vertices[c];
			out[7] = oy + this.vertices[c + 1];
			out[8] = oz + this.vertices[c + 2];
			return;
		}

		int at = primitive * 5;
		int face = this.faces[primitive];
		double p = this.rectangles[at];
		double t0 = this.rectangles[at + 1];
		double t1 = this.rectangles[at + 2];
		double s0 = this.rectangles[at + 3];
		double s1 = this.rectangles[at + 4];
		// For faces 0 and 1, x spans t0 to t1, y is the plane and z spans s0 to s1; the other
		// faces put the plane on Z or X instead.
		double x0 = ox + (face >= 4 ? p : t0);
		double x1 = ox + (face >= 4 ? p : t1);
		double y0 = oy + (face < 2 ? p : s0);
		double y1 = oy + (face < 2 ? p : s1);
		double z0 = oz + (face < 2 ? s0 : (face >= 4 ? t0 : p));
		double z1 = oz + (face < 2 ? s1 : (face >= 4 ? t1 : p));
		out[0] = x0;
		out[1] = y0;
		out[2] = z0;
		// For faces 0, 3 and 4 the second and third vertices trade slots, which flips winding
		// against faces 1, 2 and 5: face 0 part 0 emits (x0,z0), (x1,z1), (x0,z1), while face 1
		// emits (x0,z0), (x0,z1), (x1,z1).
		int b = face == 0 || face == 3 || face == 4 ? 6 : 3;
		int c = 9 - b;
		// Both parts start at the corner at both lower bounds and share the diagonal to the corner
		// at both upper bounds.
		if (part == 0) {
			out[b] = x0;
			out[b + 1] = y1;
			out[b + 2] = face < 2 ? z1 : z0;
			out[c] = x1;
			out[c + 1] = y1;
			out[c + 2] = z1;
		} else {
			out[b] = x1;
			out[b + 1] = y1;
			out[b + 2] = z1;
			out[c] = x1;
			out[c + 1] = y0;
			out[c + 2] = face < 2 ? z0 : z1;
		}
	}

	/**
	 * Reusable scratch with fixed-size arrays; call clear before each block, then addQuad, then
	 * finish.
	 */
	public static final class Builder {
		private final byte[] faces = new byte[MAX_FACES];
		private final byte[] quadFaces = new byte[MAX_QUADS];
		private final float[] rectangles = new float[MAX_FACES * 5];
		private final float[] vertices = new float[MAX_QUADS * 12];
		private final float[] quad = new float[12];
		/**
		 * Double buffer of minT, maxT, minS, maxS pieces, used while addRectangle subtracts
		 * existing rectangles.
		 */
		private float[] pending = new float[MAX_FACES * 4];
		private float[] next = new float[MAX_FACES * 4];
		private int count;
		private int quads;
		private int unsupported;
		private int pendingCount;
		private int nextCount;
		private boolean rawIncomplete;

		/**
		 * Only counts are reset; stale array contents are never read, because every read is
		 * bounded by a count.
		 */
		public void clear() {
			unsupported = 0;
			quads = 0;
			count = 0;
			rawIncomplete = false;
		}

		/**
		 * An out-of-range face marks all six faces.
		 */
		public void markUnsupported(int face) {
			unsupported |= face < 0 || face >= 6 ? 0b111111 : 1 << face;
		}

		public void markIncomplete(int face) {
			markUnsupported(face);
			rawIncomplete = true;
		}

		public boolean addQuad(int face, int[] packed) {
			return addQuad(face, packed, 0.0D, 0.0D, 0.0D);
		}

		/**
		 * packed holds four vertices, each length / 4 ints long, whose first three ints are float
		 * bits of x, y and z; 32 ints give stride 8, so corner 2 reads ints 16 to 18. Each offset
		 * is added in double and then narrowed.
		 */
		private boolean readQuad(int face, int[] packed, double offsetX, double offsetY, double offsetZ) {
			if (face < 0
					|| face >= 6
					|| packed == null
					|| packed.length < 12
					|| packed.length % 4 != 0) {
				return false;
			}

			int stride = packed.length / 4;

			for (int corner = 0; corner < 4; ++corner) {
				for (int axis = 0; axis < 3; ++axis) {
					float value = (float) (java.lang.Float.intBitsToFloat(packed[corner * stride + axis])
							+ (axis == 0 ? offsetX : axis == 1 ? offsetY : offsetZ));

					if (!java.lang.Float.isFinite(value)) {
						return false;
					}

					quad[corner * 3 + axis] = value;
				}
			}

			return true;
		}

		public boolean addQuad(int face, int[] packed, double offsetX, double offsetY, double offsetZ) {
			if (!readQuad(face, packed, offsetX, offsetY, offsetZ)) {
				markIncomplete(face);
				return false;
			}

			// A repeat counts as success without being stored again.
			if (duplicateQuad(face)) {
				return true;
			}

			if (quads == MAX_QUADS) {
				markIncomplete(face);
				return false;
			}

			// The quad is stored before the rectangle checks, so a non-rectangular quad still
			// serves as a fallback surface.
			quadFaces[quads] = (byte) face;
			System.arraycopy(quad, 0, vertices, quads * 12, 12);
			++quads;
			// fixed is the coordinate that stays constant on this face; planar0 gives T and
			// planar1 gives S.
			int fixed = face < 2 ? 1 : face < 4 ? 2 : 0;
			int planar0 = face >= 4 ? 2 : 0;
			int planar1 = face < 2 ? 2 : 1;
			float plane = quad[fixed];
			float minT = Float.POSITIVE_INFINITY;
			float maxT = Float.NEGATIVE_INFINITY;
			float minS = Float.POSITIVE_INFINITY;
			float maxS = Float.NEGATIVE_INFINITY;

			for (int corner = 0; corner < 4; ++corner) {
				if (Math.abs(quad[corner * 3 + fixed] - plane) > EPSILON) {
					markUnsupported(face);
					return false;
				}

				float t = quad[corner * 3 + planar0];
				float s = quad[corner * 3 + planar1];
				minT = Math.min(minT, t);
				maxT = Math.max(maxT, t);
				minS = Math.min(minS, s);
				maxS = Math.max(maxS, s);
			}

			if (maxT - minT <= EPSILON || maxS - minS <= EPSILON) {
				markUnsupported(face);
				return false;
			}

			// Each corner gets a 2-bit code sideT * 2 + sideS; corners rejects two corners at the
			// same box corner, and order records the codes in corner order.
			int corners = 0;
			int order = 0;

			for (int corner = 0; corner < 4; ++corner) {
				float t = quad[corner * 3 + planar0];
				float s = quad[corner * 3 + planar1];
				int sideT = Math.abs(t - minT) <= EPSILON ? 0 : Math.abs(t - maxT) <= EPSILON ? 1 : -1;
				int sideS = Math.abs(s - minS) <= EPSILON ? 0 : Math.abs(s - maxS) <= EPSILON ? 1 : -1;
				if (sideT < 0 || sideS < 0) {
					markUnsupported(face);
					return false;
				}

				int code = sideT * 2 + sideS;
				if ((corners & 1 << code) != 0) {
					markUnsupported(face);
					return false;
				}

				corners |= 1 << code;
				order |= code << corner * 2;
			}

			// Neighbouring corners, with 3 wrapping to 0, must differ by XOR 1 (S changed) or 2 (T
			// changed); codes 0, 3, 1, 2 give XOR 3 first, so that bow-tie fails.
			for (int corner = 0; corner < 4; ++corner) {
				int difference = (order >>> corner * 2 & 3) ^ (order >>> (corner + 1 & 3) * 2 & 3);
				if (difference != 1 && difference != 2) {
					markUnsupported(face);
					return false;
				}
			}

			return addRectangle(face, plane, minT, maxT, minS, maxS);
		}

		/**
		 * Compares the scratch quad with stored quads of the same face using exact float equality,
		 * from any starting corner in either direction, so a rotated or reversed copy is detected.
		 */
		private boolean duplicateQuad(int face) {
			for (int q = 0; q < quads; ++q) {
				if (quadFaces[q] != (byte) face) {
					continue;
				}

				int at = q * 12;

				for (int start = 0; start < 4; ++start) {
					for (int direction = -1; direction <= 1; direction += 2) {
						boolean same = true;

						for (int corner = 0; corner < 4 && same; ++corner) {
							int other = (start + direction * corner + 4) & 3;

							for (int axis = 0; axis < 3; ++axis) {
								if (quad[corner * 3 + axis] != vertices[at + other * 3 + axis]) {
									same = false;
									break;
								}
							}
						}

						if (same) {
							return true;
						}
					}
				}
			}

			return false;
		}

		/**
		 * Subtracts every existing rectangle on the same face and plane from the new one, so
		 * stored rectangles never overlap; a fully covered rectangle adds nothing and still
		 * returns true.
		 */
		private boolean addRectangle(int face, float plane, float minT, float maxT, float minS, float maxS) {
			pending[0] = minT;
			pending[1] = maxT;
			pending[2] = minS;
			pending[3] = maxS;
			pendingCount = 1;

			for (int existing = 0; existing < count && pendingCount > 0; ++existing) {
				int at = existing * 5;
				if (faces[existing] != (byte) face || Math.abs(rectangles[at] - plane) > EPSILON) {
					continue;
				}

				nextCount = 0;

				for (int part = 0; part < pendingCount; ++part) {
					int p = part * 4;
					float a = pending[p];
					float b = pending[p + 1];
					float c = pending[p + 2];
					float d = pending[p + 3];
					float left = Math.max(a, rectangles[at + 1]);
					float right = Math.min(b, rectangles[at + 2]);
					float lower = Math.max(c, rectangles[at + 3]);
					float upper = Math.min(d, rectangles[at + 4]);
					boolean fits;
					// An overlap splits the piece into below, above, left and right parts: adding
					// 0.5..1.5 by 0..1 over an existing 0..1 by 0..1 keeps only 1..1.5 by 0..1,
					// since append drops the other three as too thin.
					if (right - left > EPSILON && upper - lower > EPSILON) {
						fits = append(a, b, c, lower)
								&& append(a, b, upper, d)
								&& append(a, left, lower, upper)
								&& append(right, b, lower, upper);
					} else {
						fits = append(a, b, c, d);
					}

					// Rectangles stored by earlier quads stay when this one fails.
					if (!fits) {
						markUnsupported(face);
						return false;
					}
				}

				// Survivors in next become the input for the next existing rectangle.
				float[] swap = pending;
				pending = next;
				next = swap;
				pendingCount = nextCount;
			}

			if (count + pendingCount > MAX_FACES) {
				markUnsupported(face);
				return false;
			}

			for (int part = 0; part < pendingCount; ++part) {
				int at = count * 5;
				faces[count++] = (byte) face;
				rectangles[at] = plane;
				System.arraycopy(pending, part * 4, rectangles, at + 1, 4);
			}

			return true;
		}

		/**
		 * Drops pieces no wider than EPSILON in either axis, and reports false only when next is
		 * full.
		 */
		private boolean append(float a, float b, float c, float d) {
			if (b - a <= EPSILON || d - c <= EPSILON) {
				return true;
			}

			if (nextCount == MAX_FACES) {
				return false;
			}

			int at = nextCount++ * 4;
			next[at] = a;
			next[at + 1] = b;
			next[at + 2] = c;
			next[at + 3] = d;
			return true;
		}

		/**
		 * Merges pairs on the same face and plane that share a whole edge, such as 0..1 by 0..0.5
		 * and 0..1 by 0.5..1 into 0..1 by 0..1. The last rectangle fills the removed slot, --j
		 * rechecks that slot, and passes repeat until one merges nothing.
		 */
		private void coalesce() {
			boolean changed;

			do {
				changed = false;

				for (int i = 0; i < count; ++i) {
					int a = i * 5;

					for (int j = i + 1; j < count; ++j) {
						int b = j * 5;
						if (faces[i] != faces[j] || Math.abs(rectangles[a] - rectangles[b]) > EPSILON) {
							continue;
						}

						boolean sameT = Math.abs(rectangles[a + 1] - rectangles[b + 1]) <= EPSILON
								&& Math.abs(rectangles[a + 2] - rectangles[b + 2]) <= EPSILON;
						boolean sameS = Math.abs(rectangles[a + 3] - rectangles[b + 3]) <= EPSILON
								&& Math.abs(rectangles[a + 4] - rectangles[b + 4]) <= EPSILON;
						boolean adjacentS = Math.abs(rectangles[a + 4] - rectangles[b + 3]) <= EPSILON
								|| Math.abs(rectangles[b + 4] - rectangles[a + 3]) <= EPSILON;
						boolean adjacentT = Math.abs(rectangles[a + 2] - rectangles[b + 1]) <= EPSILON
								|| Math.abs(rectangles[b + 2] - rectangles[a + 1]) <= EPSILON;
						if ((!sameT || !adjacentS) && (!sameS || !adjacentT)) {
							continue;
						}

						rectangles[a + 1] = Math.min(rectangles[a + 1], rectangles[b + 1]);
						rectangles[a + 2] = Math.max(rectangles[a + 2], rectangles[b + 2]);
						rectangles[a + 3] = Math.min(rectangles[a + 3], rectangles[b + 3]);
						rectangles[a + 4] = Math.max(rectangles[a + 4], rectangles[b + 4]);
						--count;
						faces[j] = faces[count];
						System.arraycopy(rectangles, count * 5, rectangles, b, 5);
						changed = true;
						--j;
					}
				}
			} while (changed);
		}

		/**
		 * Merges, then copies into exact-length arrays so the Builder can be reused; an empty
		 * result returns a shared constant.
		 */
		public BloodGeometryModel finish() {
			coalesce();
			if (count == 0 && quads == 0) {
				return unsupported == 0 ? EMPTY : UNSUPPORTED;
			}

			return new BloodGeometryModel(
					Arrays.copyOf(faces, count),
					Arrays.copyOf(rectangles, count * 5),
					Arrays.copyOf(quadFaces, quads),
					Arrays.copyOf(vertices, quads * 12),
					unsupported,
					rawIncomplete);
		}
	}

	/**
	 * Hashes the plane of triangle a, b, c placed at the origin; 0 means no key. For a = (0,0,0),
	 * b = (1,0,0), c = (0,1,1) the normal is (0,-1,1), flipped to (0,1,-1), giving plane oy - oz.
	 */
	public static long key(double originX, double originY, double originZ, double ax, double ay, double az,
			double bx, double by, double bz, double cx, double cy, double cz) {
		double ux = bx - ax;
		double uy = by - ay;
		double uz = bz - az;
		double vx = cx - ax;
		double vy = cy - ay;
		double vz = cz - az;
		double nx = uy * vz - uz * vy;
		double ny = uz * vx - ux * vz;
		double nz = ux * vy - uy * vx;
		// Dividing by the largest component makes the quantized normal independent of triangle
		// size; a tiny or non-finite scale means a degenerate triangle.
		double scale = Math.max(Math.abs(nx), Math.max(Math.abs(ny), Math.abs(nz)));
		if (scale <= 1.0E-14D || !java.lang.Double.isFinite(scale)) {
			return 0L;
		}

		long qx = Math.round(nx / scale * NORMAL_SCALE);
		long qy = Math.round(ny / scale * NORMAL_SCALE);
		long qz = Math.round(nz / scale * NORMAL_SCALE);
		// Making the first non-zero component positive gives both windings of one plane the same
		// key.
		long first = qx != 0L ? qx : (qy != 0L ? qy : qz);
		if (first < 0L) {
			qx = -qx;
			qy = -qy;
			qz = -qz;
		}

		// Axis-aligned normals (fewer than two non-zero components) get no key
		if ((qx != 0L ? 1 : 0) + (qy != 0L ? 1 : 0) + (qz != 0L ? 1 : 0) < 2) {
			return 0L;
		}

		double plane = qx / NORMAL_SCALE * (originX + ax)
				+ qy / NORMAL_SCALE * (originY + ay)
				+ qz / NORMAL_SCALE * (originZ + az);
		// This bound keeps plane * PLANE_SCALE within long range, since 9.223372036854776E14 times
		// 10,000 is about Long.MAX_VALUE.
		if (!java.lang.Double.isFinite(plane) || Math.abs(plane) > 9.223372036854776E14D) {
			return 0L;
		}

		// Zero is remapped to 1, so only rejected triangles return 0.
		long hash = mix(qx) ^ java.lang.Long.rotateLeft(mix(qy), 17) ^ java.lang.Long.rotateLeft(mix(qz), 33)
				^ mix(Math.round(plane * PLANE_SCALE));
		return hash == 0L ? 1L : hash;
	}

	/**
	 * Two xor-shift-multiply rounds and a final xor-shift spread every input bit, so nearby
	 * quantized values give unrelated hashes.
	 */
	private static long mix(long value) {
		value = (value ^ value >>> 30) * -4_658_895_280_553_007_687L;
		value = (value ^ value >>> 27) * -7_723_592_293_110_705_685L;
		return value ^ value >>> 31;
	}
}
