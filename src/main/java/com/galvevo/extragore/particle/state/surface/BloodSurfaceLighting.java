/*
 * Caches, per particle, a lighting sample for each surface patch of its blood geometry: a sample
 * point, normal and face taken from the patch, plus the light and shade read from the collision
 * helper. update rebuilds the geometric part only when the geometry revision, surface offset or
 * wall normal changes, but it re-reads light and shade on every call. Whenever anything differs it
 * stamps the particle with a fresh value of a shared counter, so readers detect change by
 * comparing revision(particle). Entries are pooled in size buckets and recycled on clear and move.
 */
package com.galvevo.extragore.particle.state.surface;

import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.motion.BloodCollision;

import java.util.Arrays;

public final class BloodSurfaceLighting {
	/**
	 * One entry per particle slot, null when the particle has no patches.
	 */
	private final Entry[] entries;
	/**
	 * Heads of linked free lists, one per capacity bucket: bucket b holds entries of capacity 4 <<
	 * b, from 4 up to 1024.
	 */
	private final Entry[] spare = new Entry[9];
	/**
	 * Per-slot stamp taken from revision; a slot's stamp changes whenever its cached data does.
	 */
	private final long[] revisions;
	private long revision;

	public BloodSurfaceLighting(int maximumParticles) {
		entries = new Entry[maximumParticles];
		revisions = new long[maximumParticles];
	}

	public void update(BloodGeometry geometry, int particle, BloodCollision collision,
			double surfaceOffset, double wallNormalX, double wallNormalZ,
			boolean allowRoofLight) {
		// With roof light disallowed, the particle counts as having no patches and its entry is
		// released.
		int count = allowRoofLight ? geometry.count(particle) : 0;
		if (count == 0) {
			clear(particle);
			return;
		}

		Entry entry = entries[particle];
		if (entry == null) {
			entry = acquire(count);
			entries[particle] = entry;
		}
		entry.blockCells = collision.surfaceLightUsesBlockCells();
		// A fresh or recycled entry holds Long.MIN_VALUE as its revision, so it differs from any
		// other revision the geometry reports; offsets and wall normals are compared exactly.
		boolean changed = entry.geometryRevision != geometry.revision(particle)
				|| entry.offset != surfaceOffset || entry.wallX != wallNormalX
				|| entry.wallZ != wallNormalZ;
		if (changed) {
			// Grows the arrays before writing, because a recycled entry may be smaller than count.
			entry.ensure(count);
			entry.count = count;
			for (int i = 0; i < count; ++i)
				prepare(geometry, particle, i, entry, surfaceOffset, wallNormalX, wallNormalZ);
			entry.geometryRevision = geometry.revision(particle);
			entry.offset = surfaceOffset;
			entry.wallX = wallNormalX;
			entry.wallZ = wallNormalZ;
		}

		// Light and shade are read from the collision helper on every call, even when the cached
		// geometry is unchanged.
		for (int i = 0; i < count; ++i) {
			int base = i * 3;
			/* Samples each patch at its stored centre with its stored normal and face. */
			double normalX = entry.normals[base];
			double normalY = entry.normals[base + 1];
			double normalZ = entry.normals[base + 2];
			int light = collision.reachedSurfaceLightAt(entry.faces[i], entry.positions[base],
					entry.positions[base + 1], entry.positions[base + 2],
					normalX, normalY, normalZ);
			float shade = collision.surfaceShadeAt(normalX, normalY, normalZ);
			// A non-finite or negative shade falls back to 1, and the result is capped at 1, so
			// stored shades lie in 0..1.
			if (!Float.isFinite(shade) || shade < 0f) shade = 1f;
			shade = Math.min(1f, shade);
			if (entry.lights[i] != light || entry.shades[i] != shade) changed = true;
			entry.lights[i] = light;
			entry.shades[i] = shade;
		}
		// Any geometry or sample change stamps the slot with a new, larger counter value.
		if (changed) revisions[particle] = ++revision;
	}

	private static void prepare(BloodGeometry geometry, int particle, int patch, Entry entry,
			double surfaceOffset, double wallNormalX, double wallNormalZ) {
		byte kind = geometry.kind(particle, patch);
		int face = face(kind, wallNormalX, wallNormalZ);
		// Faces 0 and 1 lie on Y, 2 and 3 on Z, and 4 and 5 on X; even faces point negative and
		// odd faces positive.
		int axis = face < 2 ? 1 : (face < 4 ? 2 : 0);
		double signedAxis = (face & 1) == 0 ? -1.0d : 1.0d;
		int base = patch * 3;
		entry.faces[patch] = (byte)face;

		double normalX = axis == 0 ? signedAxis : 0.0d;
		double normalY = axis == 1 ? signedAxis : 0.0d;
		double normalZ = axis == 2 ? signedAxis : 0.0d;
		// Triangles use their centroid and cross-product normal; other patches use the centre of
		// their s/t range on the plane.
		if (BloodGeometry.isModelTriangle(kind)) {
			double ax = geometry.triangleCoordinate(particle, patch, 0, 0);
			double ay = geometry.triangleCoordinate(particle, patch, 0, 1);
			double az = geometry.triangleCoordinate(particle, patch, 0, 2);
			double bx = geometry.triangleCoordinate(particle, patch, 1, 0);
			double by = geometry.triangleCoordinate(particle, patch, 1, 1);
			double bz = geometry.triangleCoordinate(particle, patch, 1, 2);
			double cx = geometry.triangleCoordinate(particle, patch, 2, 0);
			double cy = geometry.triangleCoordinate(particle, patch, 2, 1);
			double cz = geometry.triangleCoordinate(particle, patch, 2, 2);
			entry.positions[base] = (ax + bx + cx) / 3.0d;
			entry.positions[base + 1] = (ay + by + cy) / 3.0d;
			entry.positions[base + 2] = (az + bz + cz) / 3.0d;

			double edgeAx = bx - ax;
			double edgeAy = by - ay;
			double edgeAz = bz - az;
			double edgeBx = cx - ax;
			double edgeBy = cy - ay;
			double edgeBz = cz - az;
			double nx = edgeAy * edgeBz - edgeAz * edgeBy;
			double ny = edgeAz * edgeBx - edgeAx * edgeBz;
			double nz = edgeAx * edgeBy - edgeAy * edgeBx;
			double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length > 1.0e-12d && Double.isFinite(length)) {
				// Flips the triangle normal to agree with the face's axis direction; a degenerate
				// or non-finite triangle keeps the axis normal.
				if (nx * normalX + ny * normalY + nz * normalZ < 0.0d) length = -length;
				normalX = nx / length;
				normalY = ny / length;
				normalZ = nz / length;
			}
		} else {
			double t = (geometry.minT(particle, patch) + geometry.maxT(particle, patch)) * 0.5d;
			double s = (geometry.minS(particle, patch) + geometry.maxS(particle, patch)) * 0.5d;
			double plane = geometry.plane(particle, patch);
			// Rebuilds world order from the patch axes: X faces give (plane, s, t), Y faces give
			// (t, plane, s), and Z faces give (t, s, plane).
			entry.positions[base] = axis == 0 ? plane : t;
			entry.positions[base + 1] = axis == 1 ? plane : s;
			entry.positions[base + 2] = axis == 2 ? plane : (axis == 0 ? t : s);
		}
		// Moves the sample point against the face direction by surfaceOffset; on a +Y face with
		// offset 0.01, the y coordinate drops by 0.01.
		entry.positions[base + axis] -= signedAxis * surfaceOffset;
		entry.normals[base] = normalX;
		entry.normals[base + 1] = normalY;
		entry.normals[base + 2] = normalZ;
	}

	private static int face(byte kind, double wallNormalX, double wallNormalZ) {
		if (BloodGeometry.isModelTriangle(kind)) return BloodGeometry.modelFace(kind);
		return switch (kind) {
			case 0 -> 1;
			// Kinds 1, 8 and 2, 9 take their X or Z face from the sign of the wall normal, with a
			// negative sign giving the even face.
			case 1, 8 -> wallNormalX < 0.0d ? 4 : 5;
			case 2, 9 -> wallNormalZ < 0.0d ? 2 : 3;
			case 3 -> 4;
			case 4 -> 5;
			case 5 -> 2;
			case 6 -> 3;
			case 7 -> 0;
			default -> throw new IllegalArgumentException("Unknown surface kind " + kind);
		};
	}

	public int light(int particle, int patch, int fallback) {
		Entry entry = entries[particle];
		// A missing entry or out-of-range patch returns the caller's fallback; shade returns 1 in
		// the same cases.
		return entry == null || patch < 0 || patch >= entry.count ? fallback : entry.lights[patch];
	}

	public float shade(int particle, int patch) {
		Entry entry = entries[particle];
		return entry == null || patch < 0 || patch >= entry.count ? 1.0f : entry.shades[patch];
	}

	public long revision(int particle) {
		return revisions[particle];
	}

	/** Tells whether two patches share face and normal, and either the exact position or, in
	 * block-cell mode, the same sampled cell on both sides of the surface. */
	public boolean sameDomain(int particle, int first, int second) {
		Entry entry = entries[particle];
		if (entry == null || first < 0 || second < 0 || first >= entry.count || second >= entry.count) {
			// Without valid cached data, only a patch compared with itself counts as the same
			// domain.
			return first == second;
		}
		if (entry.faces[first] != entry.faces[second]) return false;

		int a = first * 3;
		int b = second * 3;
		for (int axis = 0; axis < 3; ++axis) {
			if (entry.normals[a + axis] != entry.normals[b + axis]) return false;
			// Outside block-cell mode, both normals and positions must match exactly.
			if (!entry.blockCells && entry.positions[a + axis] != entry.positions[b + axis]) {
				return false;
			}
		}
		if (!entry.blockCells) return true;

		boolean fallbackA = true;
		boolean fallbackB = true;
		for (int axis = 0; axis < 3; ++axis) {
			// Each position is nudged 0.001 along its normal to pick the cell on the normal's
			// side, and the fallback flags record whether a nudge the other way lands in the same
			// cell.
			double bias = entry.normals[a + axis] * 1.0e-3d;
			double cellA = Math.floor(entry.positions[a + axis] + bias);
			double cellB = Math.floor(entry.positions[b + axis] + bias);
			if (cellA != cellB) return false;
			fallbackA &= cellA == Math.floor(entry.positions[a + axis] - bias);
			fallbackB &= cellB == Math.floor(entry.positions[b + axis] - bias);
		}
		// Example with normal +Y: patches at y 2.0 and y 2.5 both fall in cell 2. The first sits
		// on a cell boundary (the opposite nudge gives cell 1) and the second does not, so the
		// result is false.
		return fallbackA == fallbackB;
	}

	public int count(int particle) {
		Entry entry = entries[particle];
		return entry == null ? 0 : entry.count;
	}

	public double position(int particle, int patch, int axis) {
		Entry entry = sample(particle, patch, axis);
		return entry.positions[patch * 3 + axis];
	}

	public double normal(int particle, int patch, int axis) {
		Entry entry = sample(particle, patch, axis);
		return entry.normals[patch * 3 + axis];
	}

	public int face(int particle, int patch) {
		return sample(particle, patch, 0).faces[patch];
	}

	private Entry sample(int particle, int patch, int axis) {
		Entry entry = entries[particle];
		// Unlike light and shade, these accessors throw instead of returning a default.
		if (entry == null || patch < 0 || patch >= entry.count || axis < 0 || axis > 2) {
			throw new IndexOutOfBoundsException("Invalid surface lighting sample");
		}
		return entry;
	}

	/** Moves the source slot's entry to the target slot, recycling the one it replaces. */
	public void move(int source, int target) {
		if (source == target) {
			clear(source);
			return;
		}
		// The replaced entry goes to the pool, and both slots get new stamps so readers of either
		// one see the change.
		recycle(entries[target]);
		entries[target] = entries[source];
		entries[source] = null;
		revisions[target] = ++revision;
		revisions[source] = ++revision;
	}

	public void clear(int particle) {
		// With nothing cached, nothing changes and the stamp stays as it is.
		if (entries[particle] == null) return;
		recycle(entries[particle]);
		entries[particle] = null;
		revisions[particle] = ++revision;
	}

	public void clear() {
		// Drops all entries and the pool without recycling them, and gives every slot the same
		// fresh stamp.
		java.util.Arrays.fill(entries, null);
		java.util.Arrays.fill(spare, null);
		java.util.Arrays.fill(revisions, ++revision);
	}

	/* Takes a recycled entry from the bucket matching the size, else a larger one, else a
	 * smaller one, and only allocates when none is spare. */
	private Entry acquire(int count) {
		int first = bucket(count);
		// Tries the matching bucket and larger ones first, so ensure seldom has to grow, before
		// falling back to smaller buckets.
		for (int i = first; i < spare.length; ++i) if (spare[i] != null) return take(i);
		for (int i = first - 1; i >= 0; --i) if (spare[i] != null) return take(i);
		return new Entry();
	}

	/**
	 * Pops the head of that bucket's list and unlinks it.
	 */
	private Entry take(int bucket) { Entry entry = spare[bucket]; spare[bucket] = entry.next; entry.next = null; return entry; }

	private void recycle(Entry entry) {
		if (entry == null) return;
		entry.count = 0;
		// Resetting the revision forces the next update that uses this entry to rebuild its
		// geometry.
		entry.geometryRevision = Long.MIN_VALUE;
		int bucket = bucket(entry.faces.length);
		entry.next = spare[bucket];
		spare[bucket] = entry;
	}

	/**
	 * Maps a count to the bucket whose capacity covers it: 1..4 give 0, 5..8 give 1, and 9..16
	 * give 2.
	 */
	private static int bucket(int count) { return Math.max(0, 30 - Integer.numberOfLeadingZeros(count - 1)); }

	private static final class Entry {
		private long geometryRevision = Long.MIN_VALUE;
		private double offset, wallX, wallZ;
		private int count;
		private boolean blockCells;
		/**
		 * Links entries within a spare bucket.
		 */
		private Entry next;
		private double[] positions = new double[0];
		private double[] normals = new double[0];
		private byte[] faces = new byte[0];
		private int[] lights = new int[0];
		private float[] shades = new float[0];

		private void ensure(int count) {
			if (faces.length >= count) return;
			// Rounds up to a power of two of at least 4, capped at 1024, so a count of 5 or 8
			// gives 8; copyOf keeps the existing contents.
			int capacity = Math.min(1 << 10, Math.max(4, Integer.highestOneBit(count - 1) << 1));
			positions = java.util.Arrays.copyOf(positions, capacity * 3);
			normals = java.util.Arrays.copyOf(normals, capacity * 3);
			faces = java.util.Arrays.copyOf(faces, capacity);
			lights = java.util.Arrays.copyOf(lights, capacity);
			shades = java.util.Arrays.copyOf(shades, capacity);
		}
	}
}
