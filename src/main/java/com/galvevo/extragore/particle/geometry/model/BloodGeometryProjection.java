/*
 * Keeps a bounded set of triangles lying on one face of a box, clips them to a square or rectangle
 * set by begin, and edits the set in place. Every test works on a 2D projection picked by face:
 * (x, z) for faces 0 and 1, (x, y) for faces 2 and 3, (z, y) for faces 4 and 5. add clips
 * triangles in and subtract cuts area away. The union methods merge a new triangle after
 * subtracting earlier retained ones from it. connect or retainConnected then trims the set to the
 * piece reached from a seed, and emit writes it out. A shared operation budget and fixed buffers
 * turn excess work into an overflow flag that only begin clears, so begin must run first.
 */
package com.galvevo.extragore.particle.geometry.model;

import com.galvevo.extragore.particle.geometry.BloodGeometry;

import java.util.Arrays;

/**
 * Reusable face-local convex polygon workspace. Each retained triangle stores
 * three points on the selected axial cut plane. Accepted operations mutate this
 * retained set in place.
 */
public final class BloodGeometryProjection
{
	/**
	 * Capacity of each triangle buffer; a triangle takes nine doubles, its three vertices in x, y,
	 * z order.
	 */
	public static final int MAX_TRIANGLES = 1_024;
	/**
	 * Limit on the 2D cross product, which is twice a triangle's projected area; smaller triangles
	 * count as degenerate, and its square bounds the edge tests in connected.
	 */
	private static final double AREA_EPS = 1.0E-8D;
	/**
	 * Tolerance on the cross product (edge length times distance) under which contains treats a
	 * point as lying on an edge line.
	 */
	private static final double EDGE_EPS = 1.0E-8D;
	/**
	 * Cached box states: pending means it must be rebuilt, valid means it matches the current
	 * triangles, clipped means a subtraction replaced them and the box shortcuts are off.
	 */
	private static final int BOUNDS_PENDING = 0;
	private static final int BOUNDS_VALID = 1;
	private static final int BOUNDS_CLIPPED = 2;
	/**
	 * Prefixes longer than this are tested group by group; 1024 triangles give (1024 + 15) / 16 =
	 * 64 groups.
	 */
	private static final int PREFIX_GROUP_SIZE = 16;
	private static final int PREFIX_GROUPS = (MAX_TRIANGLES + PREFIX_GROUP_SIZE - 1) / PREFIX_GROUP_SIZE;
	/**
	 * Largest gap, in projected units, at which connected still treats two boxes or two nearly
	 * collinear edges as touching.
	 */
	private static final double SEAM_DISTANCE = 1.0E-6D;
	/**
	 * Largest sine of the angle between two edges that connected still counts as parallel.
	 */
	private static final double PARALLEL_SINE = 1.0E-6D;
	/**
	 * Buffers swapped by reference: triangles holds the current set outside a union, workTriangles
	 * receives subtraction output, and unionTriangles holds the old set while a union builds its
	 * fragments.
	 */
	private double[] triangles = new double[MAX_TRIANGLES * 9], workTriangles = new double[MAX_TRIANGLES * 9],
			unionTriangles = new double[MAX_TRIANGLES * 9];
	/**
	 * Polygon scratch of twelve points; clipping a triangle by four planes yields at most seven,
	 * since each convex clip adds at most one vertex.
	 */
	private final double[] scratchA = new double[36], scratchB = new double[36], scratchC = new double[36];
	/**
	 * Flood-fill state of connect: selected marks triangles reached from the seed, and queue holds
	 * them in visit order.
	 */
	private final boolean[] selected = new boolean[MAX_TRIANGLES];
	private final int[] queue = new int[MAX_TRIANGLES];
	/**
	 * Projected vertices and per-triangle boxes cached by connect, so connected and contains do
	 * not reproject.
	 */
	private final double[] projectedT = new double[MAX_TRIANGLES * 3], projectedS = new double[MAX_TRIANGLES * 3];
	private final double[] lowT = new double[MAX_TRIANGLES], highT = new double[MAX_TRIANGLES], lowS = new double[MAX_TRIANGLES],
			highS = new double[MAX_TRIANGLES];
	/**
	 * operations counts subtraction work against a budget of 128 * 1024 and is reset only by
	 * begin; exceeding it sets overflow.
	 */
	private int count, workCount, face, operations;
	private boolean overflow;
	/**
	 * clipFirst to clipFourth are the plane offsets built in begin and used by add.
	 */
	private double centerX, centerZ, half, bottom, top, cos, sin, clipFirst, clipSecond, clipThird, clipFourth;
	/**
	 * Box of the projected triangles, meaningful only while boundsState is valid.
	 */
	private double boundMinT, boundMaxT, boundMinS, boundMaxS;
	/**
	 * The first prefixCount retained triangles are summarized in the prefix fields, and the first
	 * groupCount in the group arrays; prefixActive and groupActive count the non-degenerate ones
	 * among them.
	 */
	private int boundsState, prefixCount, prefixActive, groupCount;
	private double prefixMinT, prefixMaxT, prefixMinS, prefixMaxS;
	private final double[] groupMinT = new double[PREFIX_GROUPS], groupMaxT = new double[PREFIX_GROUPS], groupMinS = new double[PREFIX_GROUPS],
			groupMaxS = new double[PREFIX_GROUPS];
	private final int[] groupActive = new int[PREFIX_GROUPS];
	/**
	 * Set during a union so that the inner add and subtract calls, which only touch the new
	 * fragments, keep the prefix caches.
	 */
	private boolean collectingUnion;

	/**
	 * Sets the face, clip region and rotation and empties the workspace. Faces 0 and 1 clip x and
	 * z to a square of side 2 * half turned by angle around (centerX, centerZ); faces 2 to 5 clip
	 * the tangent axis to center ± half and y to [bottom, top].
	 */
	public void begin(int face, double centerX, double centerZ, double half, double bottom, double top, double angle)
	{
		this.face = face;
		this.centerX = centerX;
		this.centerZ = centerZ;
		this.half = half;
		this.bottom = bottom;
		this.top = top;
		cos = Math.cos(angle);
		sin = Math.sin(angle);
		if (face < 2)
		{
			// Each offset makes n·p + offset >= 0 hold inside; the first gives cos(x - centerX) +
			// sin(z - centerZ) >= -half, and the others bound that term and its perpendicular by
			// ±half.
			clipFirst = half - cos * centerX - sin * centerZ;
			clipSecond = half + cos * centerX + sin * centerZ;
			clipThird = half + sin * centerX - cos * centerZ;
			clipFourth = half - sin * centerX + cos * centerZ;
		}
		else
		{
			// Faces 4 and 5 bound z around centerZ, and faces 2 and 3 bound x around centerX;
			// offsets -bottom and top pair with the +y and -y normals in add.
			double tangent = face >= 4 ? centerZ : centerX;
			clipFirst = half - tangent;
			clipSecond = half + tangent;
			clipThird = -bottom;
			clipFourth = top;
		}
		// groupCount is left as is; preparePrefix rebuilds it once prefixCount is 0.
		operations = 0;
		workCount = 0;
		count = 0;
		overflow = false;
		boundsState = BOUNDS_PENDING;
		prefixCount = 0;
	}

	public int count()
	{
		return count;
	}
	public boolean overflowed()
	{
		return overflow;
	}
	/**
	 * Reads one retained vertex component, with axis 0, 1 or 2 for x, y or z; the index is not
	 * checked against count.
	 */
	public double coordinate(int triangle, int vertex, int axis)
	{
		return triangles[triangle * 9 + vertex * 3 + axis];
	}

	/**
	 * Clips the triangle to the region set by begin and appends the convex result, fanned into
	 * triangles, to the current buffer.
	 */
	public void add(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz)
	{
		// A plain add changes the retained set, so the cached prefix summaries are dropped; inside
		// a union it only writes fragments.
		if (!collectingUnion) prefixCount = 0;
		boundsState = BOUNDS_PENDING;
		scratchA[0] = ax;
		scratchA[1] = ay;
		scratchA[2] = az;
		scratchA[3] = bx;
		scratchA[4] = by;
		scratchA[5] = bz;
		scratchA[6] = cx;
		scratchA[7] = cy;
		scratchA[8] = cz;
		// Non-finite input, an empty region or a face outside 0 to 5 adds nothing and raises no
		// error.
		if (!finite(scratchA, 9) || !(half > 0.0D) || !(bottom < top) || face < 0 || face > 5) return;
		int n = 3;
		// Coincident vertices skip the fast path; the clipping path merges such duplicates as it
		// appends points.
		boolean distinct = !same(scratchA, 0, 3) && !same(scratchA, 3, 6) && !same(scratchA, 0, 6);
		if (face < 2)
		{
			// Fast path: every vertex lies within all four half-spaces, up to the 1e-10 tolerance
			// clip uses, so the triangle is stored unclipped.
			if (distinct && inside(cos, 0.0D, sin, clipFirst) && inside(-cos, 0.0D, -sin, clipSecond)
					&& inside(-sin, 0.0D, cos, clipThird) && inside(sin, 0.0D, -cos, clipFourth))
			{
				count = fan(scratchA, n, triangles, count);
				return;
			}
			// Clips alternate between scratchA and scratchB so the final polygon ends in scratchA;
			// n can fall to 0, and fan then adds nothing.
			n = clip(n, scratchA, scratchB, cos, 0.0D, sin, clipFirst);
			n = clip(n, scratchB, scratchA, -cos, 0.0D, -sin, clipSecond);
			n = clip(n, scratchA, scratchB, -sin, 0.0D, cos, clipThird);
			n = clip(n, scratchB, scratchA, sin, 0.0D, -cos, clipFourth);
		}
		else
		{
			// For faces 4 and 5 the tangent axis is z, otherwise x.
			boolean xFace = face >= 4;
			if (distinct && inside(xFace ? 0.0D : 1.0D, 0.0D, xFace ? 1.0D : 0.0D, clipFirst)
					&& inside(xFace ? 0.0D : -1.0D, 0.0D, xFace ? -1.0D : 0.0D, clipSecond)
					&& inside(0.0D, 1.0D, 0.0D, clipThird) && inside(0.0D, -1.0D, 0.0D, clipFourth))
			{
				count = fan(scratchA, n, triangles, count);
				return;
			}
			n = clip(n, scratchA, scratchB, xFace ? 0.0D : 1.0D, 0.0D, xFace ? 1.0D : 0.0D, clipFirst);
			n = clip(n, scratchB, scratchA, xFace ? 0.0D : -1.0D, 0.0D, xFace ? -1.0D : 0.0D, clipSecond);
			n = clip(n, scratchA, scratchB, 0.0D, 1.0D, 0.0D, clipThird);
			n = clip(n, scratchB, scratchA, 0.0D, -1.0D, 0.0D, clipFourth);
		}
		count = fan(scratchA, n, triangles, count);
	}

	/**
	 * True when all three vertices in scratchA satisfy n·p + value >= -1e-10.
	 */
	private boolean inside(double nx, double ny, double nz, double value)
	{
		for (int i = 0; i < 9; i += 3)
			if (!(nx * scratchA[i] + ny * scratchA[i + 1] + nz * scratchA[i + 2] + value >= -1.0E-10D)) return false;
		return true;
	}

	/**
	 * Union against the whole retained set.
	 */
	public void addUnion(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz)
	{
		addUnionAgainstPrefix(count, ax, ay, az, bx, by, bz, cx, cy, cz);
	}

	/**
	 * Adds a triangle to the retained union. Only the first {@code prefix}
	 * retained triangles are subtracted from the new triangle before its
	 * remaining fragments are appended.
	 */
	public void addUnionAgainstPrefix(int prefix, double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz)
	{
		// After overflow nothing more is merged.
		if (overflow) return;
		if (prefix < 0 || prefix > count) throw new IllegalArgumentException("Invalid union prefix");
		// Runs before the swap because it reads the retained triangles through triangles.
		preparePrefix(prefix);
		int old = count;
		collectingUnion = true;
		try
		{
			// The swap lets add write the new fragments into an empty buffer while unionTriangles
			// keeps the retained set for subtraction and the final concatenation.
			double[] saved = triangles;
			triangles = unionTriangles;
			unionTriangles = saved;
			count = 0;
			add(ax, ay, az, bx, by, bz, cx, cy, cz);
			// disjoint computes the fragments' box here, since add left the bounds pending. When
			// that box misses the whole prefix box, no subtraction runs, but the work is charged
			// as if each active prior triangle had taken subtract's own box shortcut.
			if (count > 0 && !overflow && prefixActive > 0 && disjoint(prefixMinT, prefixMaxT, prefixMinS, prefixMaxS))
			{
				workCount = 0;
				// The increment is capped so operations stops one past the limit and cannot wrap;
				// with operations at 131000 and a cost of 500, it adds 131073 - 131000 = 73 and
				// overflow turns on.
				operations += Math.min(count * prefixActive,
						Math.max(1, 128 * 1_024 + 1 - operations));
				overflow = operations > 128 * 1_024;
			}
			else if (prefixActive > 0 && prefix <= PREFIX_GROUP_SIZE)
			{
				// A short prefix subtracts every prior triangle in turn, stopping once no fragment
				// is left.
				for (int prior = 0; prior < prefix && count > 0 && !overflow; prior++)
				{
					int o = prior * 9;
					subtract(unionTriangles[o], unionTriangles[o + 1], unionTriangles[o + 2], unionTriangles[o + 3],
							unionTriangles[o + 4], unionTriangles[o + 5], unionTriangles[o + 6], unionTriangles[o + 7],
							unionTriangles[o + 8]);
				}
			}
			else if (prefixActive > 0)
			{
				// A longer prefix uses per-group boxes to skip groups that cannot touch the
				// fragments.
				prepareGroups(prefix);
				for (int start = 0; start < prefix && count > 0 && !overflow; start += PREFIX_GROUP_SIZE)
				{
					int group = start / PREFIX_GROUP_SIZE, end = Math.min(prefix, start + PREFIX_GROUP_SIZE);
					// A group of only degenerate triangles would remove nothing.
					if (groupActive[group] == 0) continue;
					// Once a subtraction has clipped the fragments, the cached box no longer fits
					// them, so the group is subtracted without the box test.
					if (boundsState == BOUNDS_CLIPPED
							|| !disjoint(groupMinT[group], groupMaxT[group], groupMinS[group], groupMaxS[group]))
						for (int prior = start; prior < end && count > 0 && !overflow; prior++)
						{
							int o = prior * 9;
							subtract(unionTriangles[o], unionTriangles[o + 1], unionTriangles[o + 2], unionTriangles[o + 3],
									unionTriangles[o + 4], unionTriangles[o + 5], unionTriangles[o + 6], unionTriangles[o + 7],
									unionTriangles[o + 8]);
						}
					else
					{
						// The skipped group is charged the same way as the whole-prefix skip
						// above.
						workCount = 0;
						operations += Math.min(count * groupActive[group],
								Math.max(1, 128 * 1_024 + 1 - operations));
						overflow = operations > 128 * 1_024;
					}
				}
			}
			// Too many triangles in total: overflow is flagged and the fragments are not appended.
			if (old + count > MAX_TRIANGLES)
			{
				overflow = true;
				return;
			}
			// Appends the fragments after the old triangles, which keep their indices, so the
			// prefix caches stay valid for later unions.
			System.arraycopy(triangles, 0, unionTriangles, old * 9, count * 9);
			double[] concatenated = triangles;
			triangles = unionTriangles;
			unionTriangles = concatenated;
			count += old;
			boundsState = BOUNDS_PENDING;
		}
		finally
		{
			collectingUnion = false;
			// Overflow drops the prefix cache so no later call reuses it.
			if (overflow) prefixCount = 0;
		}
	}

	/**
	 * Extends the cached prefix summary from prefixCount to prefix triangles, starting over when
	 * the prefix shrank or the cache was dropped; a run of unions with growing prefixes thus reads
	 * each triangle once.
	 */
	private void preparePrefix(int prefix)
	{
		if (prefix < prefixCount) prefixCount = 0;
		if (prefixCount == 0)
		{
			prefixActive = 0;
			groupCount = 0;
			prefixMinS = prefixMinT = Double.POSITIVE_INFINITY;
			prefixMaxS = prefixMaxT = Double.NEGATIVE_INFINITY;
		}
		for (int prior = prefixCount; prior < prefix; prior++)
		{
			double at = t(prior, 0), as = s(prior, 0), bt = t(prior, 1), bs = s(prior, 1), ct = t(prior, 2), cs = s(prior, 2);
			// Mirrors subtract, which ignores triangles whose doubled projected area is below
			// AREA_EPS.
			if (!(Math.abs(cross(bt - at, bs - as, ct - at, cs - as)) < AREA_EPS)) prefixActive++;
			prefixMinT = Math.min(prefixMinT, Math.min(at, Math.min(bt, ct)));
			prefixMaxT = Math.max(prefixMaxT, Math.max(at, Math.max(bt, ct)));
			prefixMinS = Math.min(prefixMinS, Math.min(as, Math.min(bs, cs)));
			prefixMaxS = Math.max(prefixMaxS, Math.max(as, Math.max(bs, cs)));
		}
		prefixCount = prefix;
	}

	/**
	 * Extends the 16-triangle group summaries from groupCount to prefix, reading unionTriangles
	 * because it runs after the swap. A partial last group is continued: after prefix 40, group 2
	 * holds triangles 32 to 39, and a later prefix 50 adds 40 to 47 to it without a reset and
	 * starts group 3 at 48.
	 */
	private void prepareGroups(int prefix)
	{
		for (int prior = groupCount; prior < prefix; prior++)
		{
			int o = prior * 9;
			double at = t(unionTriangles[o], unionTriangles[o + 2]), as = s(unionTriangles[o + 1], unionTriangles[o + 2]);
			double bt = t(unionTriangles[o + 3], unionTriangles[o + 5]), bs = s(unionTriangles[o + 4], unionTriangles[o + 5]);
			double ct = t(unionTriangles[o + 6], unionTriangles[o + 8]), cs = s(unionTriangles[o + 7], unionTriangles[o + 8]);
			int group = prior / PREFIX_GROUP_SIZE;
			if (prior % PREFIX_GROUP_SIZE == 0)
			{
				groupActive[group] = 0;
				groupMinS[group] = groupMinT[group] = Double.POSITIVE_INFINITY;
				groupMaxS[group] = groupMaxT[group] = Double.NEGATIVE_INFINITY;
			}
			if (!(Math.abs(cross(bt - at, bs - as, ct - at, cs - as)) < AREA_EPS)) groupActive[group]++;
			groupMinT[group] = Math.min(groupMinT[group], Math.min(at, Math.min(bt, ct)));
			groupMaxT[group] = Math.max(groupMaxT[group], Math.max(at, Math.max(bt, ct)));
			groupMinS[group] = Math.min(groupMinS[group], Math.min(as, Math.min(bs, cs)));
			groupMaxS[group] = Math.max(groupMaxS[group], Math.max(as, Math.max(bs, cs)));
		}
		groupCount = prefix;
	}

	/**
	 * Removes the cutting triangle's projected area from every retained triangle and keeps the
	 * remainders as new triangles.
	 */
	public void subtract(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz)
	{
		// As in add, a direct call changes the retained set and drops the prefix cache.
		if (!collectingUnion) prefixCount = 0;
		double at = t(ax, az), as = s(ay, az), bt = t(bx, bz), bs = s(by, bz), ct = t(cx, cz), cs = s(cy, cz);
		double area = cross(bt - at, bs - as, ct - at, cs - as);
		// A degenerate cutter removes nothing and costs no budget.
		if (Math.abs(area) < AREA_EPS) return;
		// sign makes the edge normals below point inward for either winding.
		double sign = Math.signum(area);
		double minT = Math.min(at, Math.min(bt, ct)), maxT = Math.max(at, Math.max(bt, ct));
		double minS = Math.min(as, Math.min(bs, cs)), maxS = Math.max(as, Math.max(bs, cs));
		workCount = 0;
		// Whole-set shortcut: when the retained box and the cutter box do not overlap, nothing
		// changes, and each retained triangle costs one unit. It is skipped once an earlier cut
		// has left the bounds clipped.
		if (count > 0 && !overflow && boundsState != BOUNDS_CLIPPED && disjoint(minT, maxT, minS, maxS))
		{
			operations += Math.min(count, Math.max(1, 128 * 1_024 + 1 - operations));
			overflow = operations > 128 * 1_024;
			return;
		}
		boolean changed = false;
		for (int index = 0; index < count && !overflow; index++)
		{
			// One unit of budget per triangle visited.
			if (++operations > 128 * 1_024)
			{
				overflow = true;
				break;
			}
			if (!overlaps(index, at, as, bt, bs, ct, cs, minT, maxT, minS, maxS))
			{
				// Before the first overlap nothing is copied; those triangles are carried over in
				// one block below.
				if (changed)
				{
					if (workCount == MAX_TRIANGLES)
					{
						overflow = true;
						break;
					}
					System.arraycopy(triangles, index * 9, workTriangles, workCount++ * 9, 9);
				}
				continue;
			}
			if (!changed)
			{
				// First overlap: carry over the untouched leading triangles.
				System.arraycopy(triangles, 0, workTriangles, 0, index * 9);
				workCount = index;
				changed = true;
			}
			// Clips the overlapped triangle by each cutter edge in turn: the part outside an edge
			// is kept, the part inside goes on to the next edge, and whatever lies inside all
			// three edges is dropped.
			System.arraycopy(triangles, index * 9, scratchA, 0, 9);
			double[] inside = scratchA, outside = scratchB;
			int side = 3;
			for (int edge = 0; edge < 3 && side >= 3; edge++)
			{
				double startT = edge == 0 ? at : edge == 1 ? bt : ct, startS = edge == 0 ? as : edge == 1 ? bs : cs;
				double endT = edge == 0 ? bt : edge == 1 ? ct : at, endS = edge == 0 ? bs : edge == 1 ? cs : as;
				// (nt, ns) is the edge's left normal times sign, so n·(p - start) >= 0 holds on
				// the cutter's side; value turns that into an affine form.
				double nt = -(endS - startS) * sign, ns = (endT - startT) * sign;
				double value = -nt * startT - ns * startS;
				// Maps the 2D normal back onto the face's 3D axes, matching the t and s
				// projections.
				double nx = face >= 4 ? 0.0D : nt, ny = face < 2 ? 0.0D : ns, nz = face < 2 ? ns : face >= 4 ? nt : 0.0D;
				// The negated plane keeps the part outside this edge.
				int part = clip(side, inside, scratchC, -nx, -ny, -nz, -value);
				workCount = fan(scratchC, part, workTriangles, workCount);
				// The loop ends early when fewer than three points remain inside, leaving nothing
				// more to cut.
				side = clip(side, inside, outside, nx, ny, nz, value);
				double[] temp = inside;
				inside = outside;
				outside = temp;
			}
		}
		// No overlap: the retained buffer was never touched and workCount is discarded.
		if (!changed) return;
		// Clipped fragments disable the bounding-box shortcuts until the next add.
		double[] replacement = triangles;
		triangles = workTriangles;
		workTriangles = replacement;
		count = workCount;
		boundsState = BOUNDS_CLIPPED;
	}

	/**
	 * Tests the given box against the retained box, rebuilding the retained box when pending.
	 * Boxes that only touch count as disjoint: a retained max t of 2 against a min t of 2 returns
	 * true.
	 */
	private boolean disjoint(double minT, double maxT, double minS, double maxS)
	{
		if (boundsState == BOUNDS_PENDING)
		{
			boundMinT = boundMinS = Double.POSITIVE_INFINITY;
			boundMaxT = boundMaxS = Double.NEGATIVE_INFINITY;
			for (int index = 0; index < count; index++)
				for (int vertex = 0; vertex < 3; vertex++)
				{
					double at = t(index, vertex), as = s(index, vertex);
					boundMinT = Math.min(boundMinT, at);
					boundMaxT = Math.max(boundMaxT, at);
					boundMinS = Math.min(boundMinS, as);
					boundMaxS = Math.max(boundMaxS, as);
				}
			boundsState = BOUNDS_VALID;
		}
		return boundMaxT <= minT || boundMinT >= maxT || boundMaxS <= minS || boundMinS >= maxS;
	}

	/**
	 * Box test first, then a separating-edge test in both directions; triangles that only share an
	 * edge do not overlap.
	 */
	private boolean overlaps(int index, double at, double as, double bt, double bs, double ct, double cs, double minT,
			double maxT, double minS, double maxS)
	{
		double pat = t(index, 0), pas = s(index, 0), pbt = t(index, 1), pbs = s(index, 1), pct = t(index, 2), pcs = s(index, 2);
		if (Math.max(pat, Math.max(pbt, pct)) <= minT || Math.min(pat, Math.min(pbt, pct)) >= maxT
				|| Math.max(pas, Math.max(pbs, pcs)) <= minS || Math.min(pas, Math.min(pbs, pcs)) >= maxS) return false;
		return !separated(pat, pas, pbt, pbs, pct, pcs, at, as, bt, bs, ct, cs) && !separated(at, as, bt, bs, ct, cs, pat, pas, pbt, pbs, pct, pcs);
	}

	/**
	 * True when one edge of the first triangle has all three points of the second on or beyond it;
	 * a degenerate first triangle separates nothing.
	 */
	private static boolean separated(double at, double as, double bt, double bs, double ct, double cs, double pat,
			double pas, double pbt, double pbs, double pct, double pcs)
	{
		double orient = cross(bt - at, bs - as, ct - at, cs - as);
		if (orient == 0.0D) return false;
		double side = Math.signum(orient);
		return outsideEdge(at, as, bt, bs, side, pat, pas, pbt, pbs, pct, pcs)
				|| outsideEdge(bt, bs, ct, cs, side, pat, pas, pbt, pbs, pct, pcs)
				|| outsideEdge(ct, cs, at, as, side, pat, pas, pbt, pbs, pct, pcs);
	}

	/**
	 * side is the first triangle's orientation, so cross * side <= 0 means on the edge line or
	 * outside it.
	 */
	private static boolean outsideEdge(double at, double as, double bt, double bs, double side, double pat, double pas,
			double pbt, double pbs, double pct, double pcs)
	{
		double dt = bt - at, ds = bs - as;
		return cross(dt, ds, pat - at, pas - as) * side <= 0.0D && cross(dt, ds, pbt - at, pbs - as) * side <= 0.0D
				&& cross(dt, ds, pct - at, pcs - as) * side <= 0.0D;
	}

	/**
	 * Marks the triangles reachable from the seed point and returns whether any was reached
	 * without overflow. Seeds are triangles that contain the point, edges included. The fill then
	 * spreads breadth-first through connected pairs, limited to 128 * 1024 pair tests.
	 */
	public boolean connect(double seedX, double seedY, double seedZ)
	{
		Arrays.fill(selected, 0, count, false);
		int head = 0, tail = 0;
		double seedT = t(seedX, seedZ), seedS = s(seedY, seedZ);
		// Caches projected vertices and boxes so each pair test reads arrays instead of
		// reprojecting.
		for (int index = 0; index < count; index++)
		{
			double at = t(index, 0), bt = t(index, 1), ct = t(index, 2), as = s(index, 0), bs = s(index, 1),
					cs = s(index, 2);
			int vertex = index * 3;
			projectedT[vertex] = at;
			projectedT[vertex + 1] = bt;
			projectedT[vertex + 2] = ct;
			projectedS[vertex] = as;
			projectedS[vertex + 1] = bs;
			projectedS[vertex + 2] = cs;
			lowT[index] = Math.min(at, Math.min(bt, ct));
			highT[index] = Math.max(at, Math.max(bt, ct));
			lowS[index] = Math.min(as, Math.min(bs, cs));
			highS[index] = Math.max(as, Math.max(bs, cs));
		}
		long mask = 0L;
		for (int index = 0; index < count; index++)
		{
			if (contains(index, seedT, seedS, false))
			{
				selected[index] = true;
				queue[tail++] = index;
				mask |= 1L << index;
			}
		}
		// Every triangle is a seed, so there is nothing to spread to.
		if (tail == count) return tail > 0 && !overflow;
		int tests = 0;
		if (count <= 64)
		{
			// Bit set of unvisited triangles; count 64 needs -1L because Java takes shift
			// distances mod 64, which makes 1L << 64 equal 1L.
			long remaining = (count == 64 ? -1L : (1L << count) - 1L) & ~mask;
			while (head < tail && remaining != 0L)
			{
				int current = queue[head++];
				long candidates = remaining;
				while (candidates != 0L)
				{
					// Visits candidates lowest index first; candidates &= candidates - 1 clears
					// that bit.
					int candidate = Long.numberOfTrailingZeros(candidates);
					candidates &= candidates - 1L;
					if (++tests > 128 * 1_024)
					{
						overflow = true;
						return false;
					}
					if (connected(current, candidate))
					{
						selected[candidate] = true;
						queue[tail++] = candidate;
						remaining &= ~(1L << candidate);
					}
				}
			}
			return tail > 0 && !overflow;
		}
		// Above 64 triangles, the fill scans every unselected index for each dequeued triangle.
		while (head < tail && tail < count)
		{
			int current = queue[head++];
			for (int candidate = 0; candidate < count; candidate++)
			{
				if (selected[candidate]) continue;
				if (++tests > 128 * 1_024)
				{
					overflow = true;
					return false;
				}
				if (connected(current, candidate))
				{
					selected[candidate] = true;
					queue[tail++] = candidate;
				}
			}
		}
		return tail > 0 && !overflow;
	}

	/**
	 * Keeps only the triangles reached from the seed, in their original order; if none are reached
	 * or overflow occurs, the set is emptied and false is returned.
	 */
	public boolean retainConnected(double seedX, double seedY, double seedZ)
	{
		// Indices shift, so the cached prefix and bounds are dropped.
		prefixCount = 0;
		boundsState = BOUNDS_PENDING;
		if (!connect(seedX, seedY, seedZ))
		{
			count = 0;
			return false;
		}
		int write = 0;
		for (int index = 0; index < count; index++)
		{
			if (!selected[index]) continue;
			if (write != index) System.arraycopy(triangles, index * 9, triangles, write * 9, 9);
			write++;
		}
		count = write;
		// All kept triangles are selected, so emit and emitAll write the same set afterwards.
		Arrays.fill(selected, 0, count, true);
		return count > 0;
	}

	public void emit(BloodGeometry geometry, int index, double offset)
	{
		emit(geometry, index, offset, false);
	}

	public void emitAll(BloodGeometry geometry, int index, double offset)
	{
		emit(geometry, index, offset, true);
	}

	/**
	 * Writes triangles to the geometry layer, shifted by offset along the face axis: -y, +y, -z,
	 * +z, -x, +x for faces 0 to 5. Without all, only the triangles flagged by the latest connect
	 * or retainConnected are written.
	 */
	private void emit(BloodGeometry geometry, int layer, double offset, boolean all)
	{
		if (overflow)
		{
			// An overflowed workspace writes nothing and marks the layer instead.
			geometry.markOverflow(layer);
			return;
		}
		double nx = face == 4 ? -offset : face == 5 ? offset : 0.0D, ny = face == 0 ? -offset : face == 1 ? offset
				: 0.0D, nz = face == 2 ? -offset : face == 3 ? offset : 0.0D;
		for (int index = 0; index < count; index++)
		{
			if (all || selected[index])
			{
				int o = index * 9;
				// A rejected triangle stops the loop only when the layer reports overflow;
				// otherwise the remaining triangles are still offered.
				if (!geometry.addTriangle(layer, face, triangles[o] + nx, triangles[o + 1] + ny, triangles[o + 2] + nz,
						triangles[o + 3] + nx, triangles[o + 4] + ny, triangles[o + 5] + nz, triangles[o + 6] + nx,
						triangles[o + 7] + ny, triangles[o + 8] + nz) && geometry.overflowed(layer)) break;
			}
		}
	}

	/**
	 * Seam test between two cached triangles. Their boxes must come within SEAM_DISTANCE. They
	 * connect when either centroid lies strictly inside the other, when two edges properly cross,
	 * or when two nearly parallel, nearly collinear edges share a length above AREA_EPS. Touching
	 * at one vertex does not connect them.
	 */
	private boolean connected(int a, int b)
	{
		if (highT[a] + SEAM_DISTANCE < lowT[b] || highT[b] + SEAM_DISTANCE < lowT[a]
				|| highS[a] + SEAM_DISTANCE < lowS[b] || highS[b] + SEAM_DISTANCE < lowS[a]) return false;
		double sumT = 0.0D, sumS = 0.0D;
		for (int vertex = 0; vertex < 3; vertex++)
		{
			sumT += cachedT(a, vertex);
			sumS += cachedS(a, vertex);
		}
		if (contains(b, sumT / 3.0D, sumS / 3.0D, true)) return true;
		sumT = 0.0D;
		sumS = 0.0D;
		for (int vertex = 0; vertex < 3; vertex++)
		{
			sumT += cachedT(b, vertex);
			sumS += cachedS(b, vertex);
		}
		if (contains(a, sumT / 3.0D, sumS / 3.0D, true)) return true;
		for (int edgeA = 0; edgeA < 3; edgeA++)
			for (int edgeB = 0; edgeB < 3; edgeB++)
			{
				double aat = cachedT(a, edgeA), aas = cachedS(a, edgeA), abt = cachedT(a, (edgeA + 1) % 3),
						abs = cachedS(a, (edgeA + 1) % 3), bat = cachedT(b, edgeB), bas = cachedS(b, edgeB),
						bbt = cachedT(b, (edgeB + 1) % 3), bbs = cachedS(b, (edgeB + 1) % 3);
				double da1 = cross(abt - aat, abs - aas, bat - aat, bas - aas);
				double da2 = cross(abt - aat, abs - aas, bbt - aat, bbs - aas);
				double db1 = cross(bbt - bat, bbs - bas, aat - bat, aas - bas);
				double db2 = cross(bbt - bat, bbs - bas, abt - bat, abs - bas);
				// Proper crossing: each edge's endpoints lie strictly on opposite sides of the
				// other edge's line.
				if (da1 * da2 < -AREA_EPS * AREA_EPS && db1 * db2 < -AREA_EPS * AREA_EPS) return true;
				double lengthA = (abt - aat) * (abt - aat) + (abs - aas) * (abs - aas);
				double lengthB = (bbt - bat) * (bbt - bat) + (bbs - bas) * (bbs - bas);
				// Near-zero edges are skipped.
				if (lengthA <= AREA_EPS * AREA_EPS || lengthB <= AREA_EPS * AREA_EPS) continue;
				double parallel = cross(abt - aat, abs - aas, bbt - bat, bbs - bas);
				// Not parallel: the squared cross product exceeds PARALLEL_SINE² times both
				// squared lengths.
				if (parallel * parallel > PARALLEL_SINE * PARALLEL_SINE * lengthA * lengthB) continue;
				double collinearA = SEAM_DISTANCE * SEAM_DISTANCE * lengthA, collinearB = SEAM_DISTANCE * SEAM_DISTANCE * lengthB;
				// da1 is |A| times the distance of b's start from A's line, so da1² >
				// SEAM_DISTANCE² · lengthA means that point lies farther than SEAM_DISTANCE.
				if (da1 * da1 > collinearA || da2 * da2 > collinearA || db1 * db1 > collinearB
						|| db2 * db2 > collinearB) continue;
				// t0 and t1 place b's endpoints along A scaled by |A|, so A spans 0 to lengthA;
				// the overlap divided by |A| is the shared length, which must exceed AREA_EPS.
				double t0 = (bat - aat) * (abt - aat) + (bas - aas) * (abs - aas);
				double t1 = (bbt - aat) * (abt - aat) + (bbs - aas) * (abs - aas);
				double overlap = Math.min(lengthA, Math.max(t0, t1)) - Math.max(0.0D, Math.min(t0, t1));
				if (overlap > 0.0D && overlap * overlap > AREA_EPS * AREA_EPS * lengthA) return true;
			}
		return false;
	}

	/**
	 * Point-in-triangle test by edge signs on cached coordinates. With boundary false, a point
	 * within EDGE_EPS of an edge line skips that edge, so edges and vertices count as inside; with
	 * boundary true such a point returns false. A triangle whose edges all pass near the point
	 * returns false.
	 */
	private boolean contains(int id, double pointT, double pointS, boolean boundary)
	{
		double sign = 0.0D;
		for (int vertex = 0; vertex < 3; vertex++)
		{
			double at = cachedT(id, vertex), as = cachedS(id, vertex),
					value = cross(cachedT(id, (vertex + 1) % 3) - at, cachedS(id, (vertex + 1) % 3) - as,
							pointT - at, pointS - as);
			if (boundary && Math.abs(value) <= EDGE_EPS) return false;
			if (Math.abs(value) <= EDGE_EPS) continue;
			if (sign != 0.0D && sign * value < 0.0D) return false;
			sign = value;
		}
		return sign != 0.0D;
	}

	private double cachedT(int index, int vertex)
	{
		return projectedT[index * 3 + vertex];
	}
	private double cachedS(int index, int vertex)
	{
		return projectedS[index * 3 + vertex];
	}

	private double t(int index, int vertex)
	{
		int o = index * 9 + vertex * 3;
		return t(triangles[o], triangles[o + 2]);
	}

	private double s(int index, int vertex)
	{
		int o = index * 9 + vertex * 3;
		return s(triangles[o + 1], triangles[o + 2]);
	}

	/**
	 * First projected coordinate: z for faces 4 and 5, x otherwise.
	 */
	private double t(double x, double z)
	{
		return face >= 4 ? z : x;
	}

	/**
	 * Second projected coordinate: z for faces 0 and 1, y otherwise.
	 */
	private double s(double y, double z)
	{
		return face < 2 ? z : y;
	}

	/**
	 * Fans a convex polygon from its first vertex into output, starting at index total, and
	 * returns the new total; on a full buffer it sets overflow and stops.
	 */
	private int fan(double[] polygon, int points, double[] output, int total)
	{
		for (int vertex = 1; vertex + 1 < points; vertex++)
		{
			int ai = vertex * 3, bi = (vertex + 1) * 3;
			double ax = polygon[ai] - polygon[0], ay = polygon[ai + 1] - polygon[1], az = polygon[ai + 2] - polygon[2],
					bx = polygon[bi] - polygon[0], by = polygon[bi + 1] - polygon[1], bz = polygon[bi + 2] - polygon[2];
			double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
			// Skips slivers whose doubled 3D area is at most 1e-10.
			if (nx * nx + ny * ny + nz * nz <= 1.0E-20D) continue;
			if (total >= MAX_TRIANGLES)
			{
				overflow = true;
				return total;
			}
			int o = total++ * 9;
			System.arraycopy(polygon, 0, output, o, 3);
			System.arraycopy(polygon, ai, output, o + 3, 3);
			System.arraycopy(polygon, bi, output, o + 6, 3);
		}
		return total;
	}

	/**
	 * Sutherland–Hodgman clip of a convex polygon against n·p + value >= -1e-10, walking the edges
	 * from the last vertex; returns the new point count.
	 */
	private static int clip(int points, double[] input, double[] output, double nx, double ny, double nz, double value)
	{
		if (points == 0) return 0;
		int total = 0, last = (points - 1) * 3;
		double previous = nx * input[last] + ny * input[last + 1] + nz * input[last + 2] + value;
		boolean inside = previous >= -1.0E-10D;
		for (int index = 0; index < points; index++)
		{
			int current = index * 3;
			double next = nx * input[current] + ny * input[current + 1] + nz * input[current + 2] + value;
			boolean nextInside = next >= -1.0E-10D;
			if (nextInside != inside)
			{
				// Crossing point: with previous at 2 and next at -1, f is 2 / 3 of the way along
				// the edge.
				double f = previous / (previous - next);
				total = append(output, total, input[last] + (input[current] - input[last]) * f,
						input[last + 1] + (input[current + 1] - input[last + 1]) * f,
						input[last + 2] + (input[current + 2] - input[last + 2]) * f);
			}
			if (nextInside) total = append(output, total, input[current], input[current + 1], input[current + 2]);
			last = current;
			previous = next;
			inside = nextInside;
		}
		// Drops a last point equal to the first, which would repeat the ring's start.
		if (total > 1 && same(output, 0, (total - 1) * 3)) total--;
		return total;
	}

	/**
	 * Appends a point unless it repeats the previous one within an L1 distance of 1e-11; an output
	 * with no room left throws.
	 */
	private static int append(double[] output, int total, double x, double y, double z)
	{
		int o = total * 3;
		if (total > 0 && Math.abs(output[o - 3] - x) + Math.abs(output[o - 2] - y) + Math.abs(output[o - 1] - z) < 1.0E-11D)
			return total;
		if (o + 2 >= output.length) throw new IllegalStateException("Invalid convex model clip");
		output[o] = x;
		output[o + 1] = y;
		output[o + 2] = z;
		return total + 1;
	}

	/**
	 * Two points are equal when their coordinates differ by under 1e-11 in total.
	 */
	private static boolean same(double[] values, int first, int second)
	{
		return Math.abs(values[first] - values[second]) + Math.abs(values[first + 1] - values[second + 1])
				+ Math.abs(values[first + 2] - values[second + 2]) < 1.0E-11D;
	}

	private static boolean finite(double[] values, int length)
	{
		for (int index = 0; index < length; index++)
			if (!Double.isFinite(values[index])) return false;
		return true;
	}

	/**
	 * 2D cross product, positive when b turns counterclockwise from a.
	 */
	private static double cross(double ax, double ay, double bx, double by)
	{
		return ax * by - ay * bx;
	}
}
