/*
 * Collects one record per already-tessellated quad and turns the records into a far-to-near list
 * of first vertices for a camera position. Each record holds the quad's first vertex, centroid and
 * float bounds, plus optional axis-aligned face, plane and layer tags. Callers run begin, then add
 * or retain for each quad, then sort, then read the result through first; sort ends the capture
 * and reuses cached groups, components and the previous order when inputs and camera are
 * unchanged. Tagged quads sharing a face and quantized plane form groups drawn in layer order, and
 * groups split into spatially connected components. Up to 64 components nearest the camera get
 * extra ordering from pairwise occlusion tests kept as long bitmasks, and all storage is parallel
 * arrays that grow on demand up to the quad limit and are reused between sorts.
 */
package com.galvevo.extragore.particle.render.buffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Orders retained {@code QUADS} draws from far to near. */
public final class BloodDistanceOrder {
	/**
	 * Caps active components at 64 because predecessor, ancestor, protection and priority sets are
	 * stored as bits of a long, one bit per active slot.
	 */
	private static final int ACTIVE_GROUP_LIMIT = Long.SIZE;

	/**
	 * Hard upper bound on captured quads; capacity growth never goes past it and add rejects the
	 * quad after it.
	 */
	private final int quadLimit;
	/**
	 * Per capture position: the quad's first vertex, compared on the next capture to detect
	 * changes.
	 */
	private int[] firstVertices = new int[0];
	/**
	 * Working permutation of capture positions that holds the final draw order after a general
	 * sort; the merge sort may hand back the scratch array, so this field is reassigned from its
	 * result.
	 */
	private int[] order = new int[0];
	/**
	 * Merge buffer shared by both merge sorts; the array sort swaps it with its input, so which
	 * array it refers to changes between calls.
	 */
	private int[] scratch = new int[0];
	/**
	 * Output of the last sort: the first vertex at each draw position, read by first.
	 */
	private int[] sortedFirst = new int[0];
	/**
	 * Capture positions of tagged quads ordered by face, quantized plane, layer, identity and
	 * position, so each group is a contiguous run in ascending layer order.
	 */
	private int[] members = new int[0];
	/**
	 * Same runs as members, with the order of distinct-layer runs reversed but equal-layer quads
	 * kept in order; used when the camera is behind a group's face.
	 */
	private int[] reverseMembers = new int[0];
	/**
	 * Per capture position: group index, or -1 for an untagged quad.
	 */
	private int[] groups = new int[0];
	/**
	 * Offsets into members: group g spans groupStarts[g] to groupStarts[g + 1], so it needs one
	 * more entry than there are groups.
	 */
	private int[] groupStarts = new int[0];
	/**
	 * Per group: next members index to hand out while refilling the distance order.
	 */
	private int[] cursors = new int[0];
	/**
	 * Quad centroids, used for squared camera distance and for change detection.
	 */
	private double[] x = new double[0];
	private double[] y = new double[0];
	private double[] z = new double[0];
	/**
	 * Squared distance from centroid to camera, refilled on each general sort.
	 */
	private double[] distances = new double[0];
	/**
	 * Unquantized plane coordinate, used for change detection and for each group's midpoint plane.
	 */
	private double[] physicalPlanes = new double[0];
	private double[] layers = new double[0];
	/**
	 * Per group: midpoint between its smallest and largest physical plane, the reference for the
	 * camera side test.
	 */
	private double[] groupPlanes = new double[0];
	/**
	 * Caller-supplied identity, a tiebreak in both comparators and part of change detection.
	 */
	private long[] identities = new long[0];
	/**
	 * Plane scaled by 100000 and rounded; quads with equal face and equal value share a group.
	 */
	private long[] planes = new long[0];
	/**
	 * Face code axis * 2 plus one for a positive sign, or -1 for an untagged quad.
	 */
	private byte[] faces = new byte[0];
	/**
	 * Per group: true when the camera lies on the negative side of the face, which selects
	 * reverseMembers.
	 */
	private boolean[] reversed = new boolean[0];
	/**
	 * Six floats per quad: minimum x, y, z then maximum x, y, z; only tagged quads write them.
	 */
	private float[] bounds = new float[0];
	/**
	 * Members regrouped so each component is a contiguous run in layer order;
	 * prepareGroupComponents also borrows a group's index range here as scratch before the run is
	 * rebuilt.
	 */
	private int[] componentMembers = new int[0];
	private int[] reverseComponentMembers = new int[0];
	/**
	 * Per capture position: global component index, or -1 for an untagged quad.
	 */
	private int[] components = new int[0];
	/**
	 * Per capture position: component index local to its group, kept across sorts so clean groups
	 * need not be split again.
	 */
	private int[] localComponents = new int[0];
	private int[] groupComponentCounts = new int[0];
	/**
	 * Per group: a member's bounds changed since its components were last computed, so only that
	 * group is split again.
	 */
	private boolean[] componentGroupsDirty = new boolean[0];
	/**
	 * Offsets into componentMembers, with one more entry than there are components.
	 */
	private int[] componentStarts = new int[0];
	/**
	 * Per component: index of the owning group.
	 */
	private int[] componentParents = new int[0];
	/**
	 * Per component: next componentMembers index while emitting in priority order.
	 */
	private int[] componentCursors = new int[0];
	/**
	 * Per component: its active slot, or -1 when it is not among the 64 nearest.
	 */
	private int[] activeSlots = new int[0];
	/**
	 * Six doubles per component: the union of its member bounds.
	 */
	private double[] groupBounds = new double[0];
	/**
	 * Component bounds after shrinking each member box by its layer magnitude, used by the seam
	 * test.
	 */
	private double[] supportBounds = new double[0];
	/**
	 * Per component and axis: the largest float ulp of any member bound, the slack for seam
	 * comparisons.
	 */
	private double[] supportTolerance = new double[0];
	/**
	 * Slot to component for active components, nearest first.
	 */
	private final int[] activeGroups = new int[ACTIVE_GROUP_LIMIT];
	/**
	 * Per group: the slot holding the union of its inactive components, or -1.
	 */
	private int[] inactiveParentSlots = new int[0];
	/**
	 * Six doubles per inactive-parent slot, indexed from 0 rather than from the slot number used
	 * for projection.
	 */
	private final double[] inactiveBounds = new double[6 * ACTIVE_GROUP_LIMIT];
	// Active slots are followed by one slot per inactive parent.
	private final byte[] projectedSides = new byte[3 * 2 * ACTIVE_GROUP_LIMIT];
	/**
	 * Twelve doubles per slot: for each axis and each of its two tangent axes, the minimum and
	 * maximum ratio of tangent offset to axis offset from the camera.
	 */
	private final double[] projectedBounds = new double[12 * 2 * ACTIVE_GROUP_LIMIT];
	/**
	 * Per active slot: bit set of the slots that must be drawn before it.
	 */
	private final long[] predecessors = new long[ACTIVE_GROUP_LIMIT];
	/**
	 * First marks same-group overlapping slots, then holds the transitive closure of predecessors
	 * for cycle detection.
	 */
	private final long[] ancestors = new long[ACTIVE_GROUP_LIMIT];
	/**
	 * Topological order of priority slots, consumed in sequence when refilling positions.
	 */
	private final int[] priority = new int[ACTIVE_GROUP_LIMIT];
	/**
	 * Priority slots in order of first appearance in the distance order, the preference order for
	 * the topological sort.
	 */
	private final int[] rankedGroups = new int[ACTIVE_GROUP_LIMIT];
	/**
	 * Slots that take part in at least one ordering constraint.
	 */
	private long priorityGroups;
	private int count;
	/**
	 * Quad count at the last sort; positions below it still hold that capture's data for
	 * comparison and for retain.
	 */
	private int sortedCount;
	private int groupCount;
	private int componentCount;
	private int activeCount;
	/**
	 * True between begin and sort; add and retain require it, and first refuses to read while it
	 * is set.
	 */
	private boolean capturing;
	/**
	 * Dirty flags: inputChanged forces a new sort, groupsChanged forces regrouping,
	 * componentsChanged forces re-splitting; sort resets all three.
	 */
	private boolean inputChanged;
	private boolean groupsChanged;
	private boolean componentsChanged;
	private boolean hasCamera;
	/**
	 * True when one group holds every quad and forms one component, so sort needs no distance
	 * pass.
	 */
	private boolean singleGroup;
	/**
	 * True when components and componentMembers reflect the current groups, which allows per-group
	 * partial rebuilds.
	 */
	private boolean componentMembershipReady;
	private double cameraX;
	private double cameraY;
	private double cameraZ;

	public BloodDistanceOrder(final int quadLimit) {
		if (quadLimit <= 0) throw new IllegalArgumentException("Invalid surface quad limit");
		this.quadLimit = quadLimit;
	}

	/** Starts capturing retained {@code QUADS} vertices. */
	public void begin() {
		// Writes restart at position 0 without clearing the arrays, so add can compare each new
		// quad with the one previously stored at its position.
		count = 0;
		capturing = true;
	}

	/** Keeps the next quads of the previous capture as part of this capture. */
	void retain(final int quads) {
		// Skips over quads whose stored data from the previous capture is reused as-is, so no
		// change flag is set, and only positions the last sort covered qualify. Example: after
		// sorting 10 quads, begin, add 3 and retain 7 give count 10, while retain 8 would throw.
		if (!capturing) throw new IllegalStateException("Surface ordering capture has not begun");
		if (quads < 0 || quads > sortedCount - count) throw new IllegalArgumentException("Invalid retained surface quad range");
		count += quads;
	}

	/** Pre-grows storage to the given capacity without changing captured geometry. */
	public void reserve(final int capacity) {
		// Growing the component arrays here as well avoids reallocating them during the first
		// sort.
		if (capacity < 0 || capacity > quadLimit) throw new IllegalArgumentException("Invalid surface ordering reserve");
		if (firstVertices.length < capacity) resize(capacity);
		if (componentCursors.length < capacity) resizeComponents(capacity);
	}

	/** Forgets captured geometry while optionally retaining bounded scratch capacity. */
	public void clear(final int retainedCapacity) {
		if (retainedCapacity < 0 || retainedCapacity > quadLimit) {
			throw new IllegalArgumentException("Invalid retained surface ordering capacity");
		}
		// Resets every cache flag so the next sort rebuilds groups and components from scratch.
		count = 0;
		sortedCount = 0;
		groupCount = 0;
		capturing = false;
		inputChanged = false;
		groupsChanged = false;
		componentsChanged = false;
		hasCamera = false;
		singleGroup = false;
		componentMembershipReady = false;
		componentCount = 0;
		activeCount = 0;
		priorityGroups = 0L;
		// Only shrinks; cutting the arrays' tails drops data that no longer matters because every
		// count is now zero.
		if (firstVertices.length > retainedCapacity) resize(retainedCapacity);
		if (componentCursors.length > retainedCapacity) resizeComponents(retainedCapacity);
		// Runs after resizing so the fill covers the array actually kept.
		Arrays.fill(componentGroupsDirty, false);
	}

	/**
	 * Sums array lengths times element size; boolean and byte arrays count one byte per element,
	 * and object headers are not included.
	 */
	public long heapBytes() {
		final long integers = (long) firstVertices.length + order.length + scratch.length + sortedFirst.length +
			members.length + reverseMembers.length + groups.length + groupStarts.length + cursors.length +
			componentMembers.length + reverseComponentMembers.length + components.length + localComponents.length +
			groupComponentCounts.length + componentStarts.length + componentParents.length + componentCursors.length + activeSlots.length + activeGroups.length +
			inactiveParentSlots.length + priority.length + rankedGroups.length;
		final long doubles = (long) x.length + y.length + z.length + distances.length +
			physicalPlanes.length + layers.length + groupPlanes.length + groupBounds.length + supportBounds.length +
			supportTolerance.length + inactiveBounds.length + projectedBounds.length;
		final long longs = (long) identities.length + planes.length + predecessors.length + ancestors.length;
		return integers * Integer.BYTES + doubles * Double.BYTES + longs * Long.BYTES + (long) bounds.length * Float.BYTES +
			faces.length + reversed.length + componentGroupsDirty.length + projectedSides.length;
	}

	/** Records the first vertex of one already-tessellated {@code QUADS} draw. */
	public void add(final int firstVertex, final ByteBuffer data, final int byteOffset, final int stride,
			final long sourceIdentity) {
		// Axis -1 marks the quad untagged: it is ordered only by distance and never joins a group.
		add(firstVertex, data, byteOffset, stride, sourceIdentity, -1, 0, 0.0D, 0.0D);
	}

	/** Records a first vertex plus axis-aligned plane metadata. */
	public void add(final int firstVertex, final ByteBuffer data, final int byteOffset, final int stride,
			final long sourceIdentity, final int axis, final int sign, double physicalPlane,
			double layer) {
		if (!capturing) throw new IllegalStateException("Surface ordering capture has not begun");
		// With a stride of at least three floats, these checks keep the first three floats of all
		// four vertices inside the buffer limit; firstVertex is capped so the four vertex indices
		// fit in an int.
		if (firstVertex < 0 || firstVertex > Integer.MAX_VALUE - 3 || stride < 3 * Float.BYTES || byteOffset < 0 ||
			(long) stride * 4L > data.limit() || byteOffset > data.limit() - (long) stride * 4L)
			throw new IllegalArgumentException("Invalid surface quad vertices");
		// Checked before growing, so capacity never has to exceed the limit.
		if (count == quadLimit) throw new IllegalStateException("Surface ordering exceeds its quad limit");
		// Sign, plane and layer are validated only for tagged quads; untagged quads ignore them.
		if (axis < -1 || axis > 2 || (axis >= 0 && ((sign != -1 && sign != 1) ||
			!Double.isFinite(physicalPlane) || !Double.isFinite(layer)))) {
			throw new IllegalArgumentException("Invalid surface ordering plane");
		}
		final byte face;
		final long plane;
		if (axis >= 0) {
			// Quantizes to 1e-5 units so nearly coplanar quads share a group. Example: 1.000001
			// and 1.000004 scale to 100000.1 and 100000.4, and both round to 100000.
			final double scaledPlane = physicalPlane * 100_000.0D;
			// Rejects values whose rounding would clamp at the ends of the long range.
			if (scaledPlane <= Long.MIN_VALUE || scaledPlane >= Long.MAX_VALUE)
				throw new IllegalArgumentException("Surface ordering plane exceeds coordinate range");
			// Example: axis 1 with sign +1 gives face 3, and axis 0 with sign -1 gives face 0.
			face = (byte) (axis * 2 + (sign > 0 ? 1 : 0));
			plane = Math.round(scaledPlane);
			// Turns negative zero into positive zero.
			if (layer == 0.0D) layer = 0.0D;
		} else {
			// Zeroing the unused metadata keeps change detection from reacting to ignored
			// arguments.
			face = -1;
			plane = 0L;
			layer = 0.0D;
			physicalPlane = 0.0D;
		}
		// Reads at absolute offsets in the buffer's byte order; the buffer position is neither
		// used nor moved.
		final double x0 = coordinate(data, byteOffset);
		final double y0 = coordinate(data, byteOffset + Float.BYTES);
		final double z0 = coordinate(data, byteOffset + 2 * Float.BYTES);
		final double x1 = coordinate(data, byteOffset + stride);
		final double y1 = coordinate(data, byteOffset + stride + Float.BYTES);
		final double z1 = coordinate(data, byteOffset + stride + 2 * Float.BYTES);
		final double x2 = coordinate(data, byteOffset + stride * 2);
		final double y2 = coordinate(data, byteOffset + stride * 2 + Float.BYTES);
		final double z2 = coordinate(data, byteOffset + stride * 2 + 2 * Float.BYTES);
		final double x3 = coordinate(data, byteOffset + stride * 3);
		final double y3 = coordinate(data, byteOffset + stride * 3 + Float.BYTES);
		final double z3 = coordinate(data, byteOffset + stride * 3 + 2 * Float.BYTES);
		// A quad whose last vertex repeats the third is treated as a triangle, so the repeated
		// vertex does not bias the centroid.
		final boolean triangle = x2 == x3 && y2 == y3 && z2 == z3;
		final double cx = triangle ? (x0 + x1 + x2) / 3.0D : (x0 + x1 + x2 + x3) * 0.25D;
		final double cy = triangle ? (y0 + y1 + y2) / 3.0D : (y0 + y1 + y2 + y3) * 0.25D;
		final double cz = triangle ? (z0 + z1 + z2) / 3.0D : (z0 + z1 + z2 + z3) * 0.25D;
		// Grown first because the comparisons below read the old values at this position.
		ensureCapacity(count + 1);
		// Positions at or past the previous sorted count have no previous quad to match and count
		// as changed.
		final boolean metadataChanged = count >= sortedCount || identities[count] != sourceIdentity ||
			faces[count] != face || planes[count] != plane || physicalPlanes[count] != physicalPlane || layers[count] != layer;
		groupsChanged |= metadataChanged;
		componentsChanged |= metadataChanged;
		// A moved centroid or a different first vertex only needs a resort, not regrouping.
		inputChanged |= metadataChanged || firstVertices[count] != firstVertex ||
			x[count] != cx || y[count] != cy || z[count] != cz;
		// Bounds are recorded before count advances because captureBound indexes by count.
		if (face >= 0) {
			captureBound(0, Math.min(Math.min(x0, x1), Math.min(x2, x3)));
			captureBound(1, Math.min(Math.min(y0, y1), Math.min(y2, y3)));
			captureBound(2, Math.min(Math.min(z0, z1), Math.min(z2, z3)));
			captureBound(3, Math.max(Math.max(x0, x1), Math.max(x2, x3)));
			captureBound(4, Math.max(Math.max(y0, y1), Math.max(y2, y3)));
			captureBound(5, Math.max(Math.max(z0, z1), Math.max(z2, z3)));
		}
		firstVertices[count] = firstVertex;
		identities[count] = sourceIdentity;
		faces[count] = face;
		planes[count] = plane;
		physicalPlanes[count] = physicalPlane;
		layers[count] = layer;
		x[count] = cx;
		y[count] = cy;
		z[count] = cz;
		count++;
	}

	/** Sorts the captured quads for the given camera; returns whether the sorted order changed. */
	public boolean sort(final double cx, final double cy, final double cz) {
		return sortCaptured(cx, cy, cz);
	}

	private boolean sortCaptured(final double cx, final double cy, final double cz) {
		if (!Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz))
			throw new IllegalArgumentException("Nonfinite surface camera");
		// Ends the capture even on the cached path, which makes first readable.
		capturing = false;
		// Reuses the previous result when no quad changed and the camera did not move.
		if (!inputChanged && hasCamera && count == sortedCount && cameraX == cx && cameraY == cy && cameraZ == cz) return false;
		// A different quad count also invalidates groups, because positions beyond the old count
		// were never compared.
		final boolean rebuildGroups = groupsChanged || count != sortedCount;
		if (rebuildGroups) prepareGroups();
		if (componentsChanged || count != sortedCount) prepareComponents(rebuildGroups);
		final int[] sorted;
		// Fast path: every quad shares one face, one plane and one connected component, so layer
		// order, flipped by camera side, is the whole answer. Example: face 3 (+y), plane 10 and
		// camera y 5 give (5 - 10) * 1 < 0, so the highest layers come first.
		if (singleGroup) {
			final int face = faces[members[0]];
			final int axis = face / 2;
			final int sign = (face & 1) == 0 ? -1 : 1;
			final double camera = axis == 0 ? cx : axis == 1 ? cy : cz;
			sorted = (camera - groupPlanes[0]) * sign < 0.0D ? reverseMembers : members;
		} else {
			// Squared distance is enough for comparison; sorting it in descending order puts the
			// farthest quad first.
			for (int i = 0; i < count; i++) {
				final double dx = x[i] - cx, dy = y[i] - cy, dz = z[i] - cz;
				distances[i] = dx * dx + dy * dy + dz * dz;
				order[i] = i;
			}
			// Must reassign because the merge may return the scratch array.
			order = sort(order, count, false);
			// Computes each group's camera side and rewinds its cursor for the refill below.
			for (int group = 0; group < groupCount; group++) {
				final int face = faces[members[groupStarts[group]]];
				final int axis = face / 2;
				final int sign = (face & 1) == 0 ? -1 : 1;
				final double camera = axis == 0 ? cx : axis == 1 ? cy : cz;
				reversed[group] = (camera - groupPlanes[group]) * sign < 0.0D;
				cursors[group] = groupStarts[group];
			}
			// Uses the pure distance order to choose which components count as nearest.
			selectActiveComponents();
			// Each group keeps the positions its members took in distance order but fills them in
			// layer order. Example: members at positions 2, 5 and 7 receive the group's lowest,
			// middle and highest layer quads, or the reverse.
			for (int i = 0; i < count; i++) {
				final int group = groups[order[i]];
				if (group >= 0) order[i] = (reversed[group] ? reverseMembers : members)[cursors[group]++];
			}
			// Positions held by priority components are refilled one component at a time in
			// topological order; these positions add up to those components' member counts, so
			// each cursor ends at its component's end.
			if (preparePriority(cx, cy, cz)) {
				int nextGroup = 0;
				for (int i = 0; i < count; i++) {
					final int component = components[order[i]];
					final int slot = component < 0 ? -1 : activeSlots[component];
					if (slot < 0 || (priorityGroups & (1L << slot)) == 0L) continue;
					final int selected = activeGroups[priority[nextGroup]];
					order[i] = (reversed[componentParents[selected]] ? reverseComponentMembers : componentMembers)[componentCursors[selected]++];
					// Moves to the next component once the current one's members are used up.
					if (componentCursors[selected] == componentStarts[selected + 1]) nextGroup++;
				}
			}
			sorted = order;
		}
		// Reports a change when the count or any emitted first vertex differs from the last sort.
		boolean changed = count != sortedCount;
		for (int i = 0; i < count; i++) {
			final int first = firstVertices[sorted[i]];
			changed |= sortedFirst[i] != first;
			sortedFirst[i] = first;
		}
		sortedCount = count;
		cameraX = cx;
		cameraY = cy;
		cameraZ = cz;
		hasCamera = true;
		inputChanged = componentsChanged = groupsChanged = false;
		return changed;
	}

	/**
	 * Compares as float because bounds are stored as float, and the inputs came from floats, so
	 * the cast is exact. When a bound at an already-grouped position changes, that group is
	 * flagged so only it is split again.
	 */
	private void captureBound(final int component, final double value) {
		final int at = count * 6 + component;
		if (bounds[at] != (float) value) {
			inputChanged = true;
			componentsChanged = true;
			if (count < sortedCount && groups[count] >= 0) componentGroupsDirty[groups[count]] = true;
		}
		bounds[at] = (float) value;
	}

	/**
	 * Splits groups into connected components and builds componentMembers, its reverse order and
	 * the component bounds; rebuildAll is true after regrouping, when the stored local components
	 * refer to old groups.
	 */
	private void prepareComponents(final boolean rebuildAll) {
		// groupStarts[1] == count means every captured quad is tagged and belongs to that single
		// group.
		singleGroup = groupCount == 1 && groupStarts[1] == count;
		if (singleGroup) {
			final int normal = faces[members[0]] / 2;
			// With no gap on either tangent axis the group is one component and the component
			// arrays are skipped; membership is then marked not ready so a later partial rebuild
			// does a full one.
			if (connectedBounds(0, count, (normal + 1) % 3) && connectedBounds(0, count, (normal + 2) % 3)) {
				componentCount = 1;
				activeCount = 0;
				priorityGroups = 0L;
				componentMembershipReady = false;
				Arrays.fill(componentGroupsDirty, 0, groupCount, false);
				return;
			}
		}
		// Partial rebuilds revisit only dirty groups; a full rebuild is needed after regrouping or
		// after the single-group shortcut left membership unbuilt.
		final boolean rebuild = rebuildAll || !componentMembershipReady;
		Arrays.fill(components, 0, count, -1);
		componentCount = 0;
		for (int parent = 0; parent < groupCount; parent++) {
			final int begin = groupStarts[parent], end = groupStarts[parent + 1];
			if (rebuild || componentGroupsDirty[parent]) prepareGroupComponents(parent, begin, end);
			final int localCount = groupComponentCounts[parent];
			// Global component ids are each group's local ids offset by the number of components
			// before it.
			Arrays.fill(componentParents, componentCount, componentCount + localCount, parent);
			for (int n = begin; n < end; n++) components[members[n]] = componentCount + localComponents[members[n]];
			componentCount += localCount;
		}
		// Counting sort: per-component counts are stored one slot ahead, prefix-summed into start
		// offsets, then members are scattered through cursors. Scattering in members order keeps
		// each component in ascending layer order.
		Arrays.fill(componentStarts, 0, componentCount + 1, 0);
		for (int n = 0; n < groupStarts[groupCount]; n++) componentStarts[components[members[n]] + 1]++;
		for (int component = 0; component < componentCount; component++) componentStarts[component + 1] += componentStarts[component];
		// The component count can exceed the component arrays, which grow separately from the quad
		// arrays, by half or to at least 16.
		if (componentCount > componentCursors.length) {
			final int size = Math.max(componentCount, Math.max(16, componentCursors.length + componentCursors.length / 2));
			resizeComponents(size);
		}
		System.arraycopy(componentStarts, 0, componentCursors, 0, componentCount);
		for (int n = 0; n < groupStarts[groupCount]; n++) {
			final int member = members[n];
			componentMembers[componentCursors[components[member]]++] = member;
		}
		for (int component = 0; component < componentCount; component++) {
			final int low = componentStarts[component], high = componentStarts[component + 1];
			// Reverses the order of distinct-layer runs while keeping equal-layer quads in order.
			// Example: layers 0, 0, 1, 2 become 2, 1, 0, 0, with the two 0-layer quads in their
			// original order.
			for (int run, last = high, destination = low; last > low; last = run) {
				for (run = last - 1; run > low && Double.compare(layers[componentMembers[run - 1]], layers[componentMembers[last - 1]]) == 0; run--);
				for (int n = run; n < last; n++) reverseComponentMembers[destination++] = componentMembers[n];
			}
		}
		prepareBounds();
		componentMembershipReady = true;
		Arrays.fill(componentGroupsDirty, 0, groupCount, false);
		// A single group that split into several components falls back to the general path.
		singleGroup &= componentCount == 1;
	}

	/**
	 * Splits one group at gaps: sorts members by minimum on the first tangent axis and cuts where
	 * the next minimum exceeds the running maximum, then does the same on the second tangent axis
	 * within each slab; each resulting cell is one local component.
	 */
	private void prepareGroupComponents(final int parent, final int begin, final int end) {
		final int normal = faces[members[begin]] / 2;
		final int firstAxis = (normal + 1) % 3;
		final int secondAxis = (normal + 2) % 3;
		// Skips the check when singleGroup is set, because prepareComponents already found that
		// group not connected.
		if (!singleGroup && connectedBounds(begin, end, firstAxis) && connectedBounds(begin, end, secondAxis)) {
			for (int n = begin; n < end; n++) localComponents[members[n]] = 0;
			groupComponentCounts[parent] = 1;
			return;
		}
		// Works inside the group's own index range of componentMembers, which prepareComponents
		// overwrites afterward.
		System.arraycopy(members, begin, componentMembers, begin, end - begin);
		int localCount = 0;
		sortComponentRange(begin, end, firstAxis);
		for (int next, start = begin; start < end; start = next) {
			next = gapEnd(start, end, firstAxis);
			sortComponentRange(start, next, secondAxis);
			for (int high, low = start; low < next; low = high) {
				high = gapEnd(low, next, secondAxis);
				for (int n = low; n < high; n++) localComponents[componentMembers[n]] = localCount;
				localCount++;
			}
		}
		groupComponentCounts[parent] = localCount;
	}

	/**
	 * Tests whether the member intervals on an axis cover minimum to maximum without a gap, by
	 * extending the reached point with each interval that starts at or before it, in unsorted
	 * member order. It gives up after four passes, so a connected but badly ordered set can report
	 * false, which only makes the caller split it. Example: [2,3], [0,1], [1,2] reach 2 in pass
	 * one and 3 in pass two.
	 */
	private boolean connectedBounds(final int begin, final int end, final int axis) {
		if (end - begin == 1) return true;
		double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
		for (int i = begin; i < end; i++) {
			final int at = members[i] * 6 + axis;
			minimum = Math.min(minimum, bounds[at]);
			maximum = Math.max(maximum, bounds[at + 3]);
		}
		double reached = minimum;
		for (int pass = 0; pass < 4; pass++) {
			final double previous = reached;
			for (int i = begin; i < end; i++) {
				final int at = members[i] * 6 + axis;
				if (bounds[at] <= reached) reached = Math.max(reached, bounds[at + 3]);
			}
			if (reached == maximum) return true;
			// No progress in a pass means a gap.
			if (reached == previous) return false;
		}
		return false;
	}

	/**
	 * Returns the end of the run starting at start whose intervals touch or overlap, given a range
	 * sorted by minimum. Example: [0,1], [1,2], [3,4] give a run of two because 3 exceeds the
	 * running maximum 2.
	 */
	private int gapEnd(final int start, final int end, final int axis) {
		double maximum = bounds[componentMembers[start] * 6 + axis + 3];
		int next = start + 1;
		for (; next < end && bounds[componentMembers[next] * 6 + axis] <= maximum; next++) {
			maximum = Math.max(maximum, bounds[componentMembers[next] * 6 + axis + 3]);
		}
		return next;
	}

	/**
	 * Bottom-up merge sort by minimum bound on the axis, copying scratch back after each pass so
	 * the result stays in componentMembers. Once width exceeds half the size the next width is the
	 * size itself, which ends the loop without overflow; for size 5 the widths are 1, 2 and 4.
	 */
	private void sortComponentRange(final int begin, final int end, final int axis) {
		final int size = end - begin;
		for (int width = 1; width < size; width = width > size / 2 ? size : width * 2) {
			for (int high, start = begin; start < end; start = high) {
				final int middle = (int) Math.min((long) start + width, end);
				high = (int) Math.min((long) middle + width, end);
				for (int left = start, right = middle, at = start; at < high; at++) {
					scratch[at] = right == high || (left < middle &&
						compareComponent(componentMembers[left], componentMembers[right], axis) <= 0) ?
						componentMembers[left++] : componentMembers[right++];
				}
			}
			System.arraycopy(scratch, begin, componentMembers, begin, size);
		}
	}

	/**
	 * Ties on the float minimum fall back to surface order, which makes the sort deterministic.
	 */
	private int compareComponent(final int a, final int b, final int axis) {
		final int comparison = Float.compare(bounds[a * 6 + axis], bounds[b * 6 + axis]);
		return comparison == 0 ? compare(a, b, true) : comparison;
	}

	/**
	 * Walks the distance order from its nearest end and gives slots to the first 64 distinct
	 * components found, so slot 0 is the nearest; cursors of the selected components are rewound
	 * for the priority refill.
	 */
	private void selectActiveComponents() {
		Arrays.fill(activeSlots, 0, componentCount, -1);
		activeCount = 0;
		for (int i = count - 1; i >= 0 && activeCount < ACTIVE_GROUP_LIMIT; i--) {
			final int component = components[order[i]];
			if (component < 0 || activeSlots[component] >= 0) continue;
			activeSlots[component] = activeCount;
			activeGroups[activeCount++] = component;
			componentCursors[component] = componentStarts[component];
		}
	}

	private void prepareProjection(final double cx, final double cy, final double cz) {
		for (int slot = 0; slot < activeCount; slot++) {
			prepareProjection(slot, groupBounds, activeGroups[slot] * 6, cx, cy, cz);
		}
	}

	/**
	 * For each axis, records whether the box lies wholly on the positive (1) or negative (-1) side
	 * of the camera or straddles it (0). For an axis that is not straddled, it projects the box
	 * onto a plane at unit distance along that axis by dividing tangent offsets by axis offsets,
	 * whose extremes fall on corners. Example: x in [2,4] and y in [-1,1] with the camera at the
	 * origin give y ratios -0.5, -0.25, 0.5 and 0.25, hence [-0.5, 0.5].
	 */
	private void prepareProjection(final int slot, final double[] sourceBounds, final int at, final double cx,
			final double cy, final double cz) {
		for (int axis = 0; axis < 3; axis++) {
			final double camera = axis == 0 ? cx : axis == 1 ? cy : cz;
			final double minimum = sourceBounds[at + axis] - camera;
			final double maximum = sourceBounds[at + axis + 3] - camera;
			final byte side = (byte) (minimum > 0.0D ? 1 : maximum < 0.0D ? -1 : 0);
			projectedSides[slot * 3 + axis] = side;
			if (side == 0) continue;
			for (int tangent = 1; tangent <= 2; tangent++) {
				final int other = (axis + tangent) % 3;
				final double otherCamera = other == 0 ? cx : other == 1 ? cy : cz;
				final double low = sourceBounds[at + other] - otherCamera;
				final double high = sourceBounds[at + other + 3] - otherCamera;
				final double a = low / minimum, b = low / maximum;
				final double c = high / minimum, d = high / maximum;
				final int projected = slot * 12 + axis * 4 + (tangent - 1) * 2;
				projectedBounds[projected] = Math.min(Math.min(a, b), Math.min(c, d));
				projectedBounds[projected + 1] = Math.max(Math.max(a, b), Math.max(c, d));
			}
		}
	}

	/**
	 * Matters only when there are more than 64 components, since otherwise every component is
	 * active. For each group with an active component it unions the bounds of that group's
	 * inactive components, projects the union into the slots after the active ones, and marks
	 * active slots whose projection overlaps their own group's inactive box, which excludes them
	 * from reordering.
	 */
	private long protectInactiveComponents(final double cx, final double cy, final double cz) {
		if (componentCount <= ACTIVE_GROUP_LIMIT) return 0L;
		Arrays.fill(inactiveParentSlots, 0, groupCount, -1);
		int parentCount = 0;
		for (int slot = 0; slot < activeCount; slot++) {
			final int parent = componentParents[activeGroups[slot]];
			if (inactiveParentSlots[parent] >= 0) continue;
			inactiveParentSlots[parent] = parentCount;
			Arrays.fill(inactiveBounds, parentCount * 6, parentCount * 6 + 3, Double.POSITIVE_INFINITY);
			Arrays.fill(inactiveBounds, parentCount * 6 + 3, parentCount * 6 + 6, Double.NEGATIVE_INFINITY);
			parentCount++;
		}
		for (int component = 0; component < componentCount; component++) {
			if (activeSlots[component] >= 0) continue;
			final int parentSlot = inactiveParentSlots[componentParents[component]];
			if (parentSlot < 0) continue;
			final int at = parentSlot * 6;
			final int source = component * 6;
			for (int axis = 0; axis < 3; axis++) {
				inactiveBounds[at + axis] = Math.min(inactiveBounds[at + axis], groupBounds[source + axis]);
				inactiveBounds[at + axis + 3] = Math.max(inactiveBounds[at + axis + 3], groupBounds[source + axis + 3]);
			}
		}
		for (int parentSlot = 0; parentSlot < parentCount; parentSlot++) {
			// Infinite bounds mean the group had no inactive component.
			if (Double.isFinite(inactiveBounds[parentSlot * 6]))
				prepareProjection(ACTIVE_GROUP_LIMIT + parentSlot, inactiveBounds, parentSlot * 6, cx, cy, cz);
		}
		long protectedGroups = 0L;
		for (int slot = 0; slot < activeCount; slot++) {
			final int parentSlot = inactiveParentSlots[componentParents[activeGroups[slot]]];
			if (Double.isFinite(inactiveBounds[parentSlot * 6]) &&
				projectedOverlap(slot, ACTIVE_GROUP_LIMIT + parentSlot)) protectedGroups |= 1L << slot;
		}
		return protectedGroups;
	}

	/**
	 * Assumes overlap unless an axis where neither box straddles the camera proves separation,
	 * either by opposite sides or by disjoint projected ranges on a tangent; straddled axes give
	 * no evidence.
	 */
	private boolean projectedOverlap(final int a, final int b) {
		for (int axis = 0; axis < 3; axis++) {
			final int firstSide = projectedSides[a * 3 + axis];
			final int secondSide = projectedSides[b * 3 + axis];
			if (firstSide == 0 || secondSide == 0) continue;
			if (firstSide != secondSide) return false;
			for (int tangent = 0; tangent < 2; tangent++) {
				final int first = a * 12 + axis * 4 + tangent * 2;
				final int second = b * 12 + axis * 4 + tangent * 2;
				if (projectedBounds[first + 1] < projectedBounds[second] ||
					projectedBounds[second + 1] < projectedBounds[first]) return false;
			}
		}
		return true;
	}

	/**
	 * Builds per-component bounds. For the support inset, a member spanning x 0 to 1 with layer
	 * 0.1 contributes 0.1 to 0.9, while layer 2 is capped at half the extent and gives 0.5 to 0.5.
	 */
	private void prepareBounds() {
		for (int group = 0; group < componentCount; group++) {
			final int at = group * 6;
			Arrays.fill(groupBounds, at, at + 3, Double.POSITIVE_INFINITY);
			Arrays.fill(groupBounds, at + 3, at + 6, Double.NEGATIVE_INFINITY);
			Arrays.fill(supportBounds, at, at + 3, Double.POSITIVE_INFINITY);
			Arrays.fill(supportBounds, at + 3, at + 6, Double.NEGATIVE_INFINITY);
			Arrays.fill(supportTolerance, group * 3, group * 3 + 3, 0.0D);
			for (int n = componentStarts[group]; n < componentStarts[group + 1]; n++) {
				final int member = componentMembers[n];
				final int source = member * 6;
				for (int axis = 0; axis < 3; axis++) {
					final float minimum = bounds[source + axis];
					final float maximum = bounds[source + axis + 3];
					final double inset = Math.min(Math.abs(layers[member]), ((double) maximum - minimum) * 0.5D);
					groupBounds[at + axis] = Math.min(groupBounds[at + axis], minimum);
					groupBounds[at + axis + 3] = Math.max(groupBounds[at + axis + 3], maximum);
					supportBounds[at + axis] = Math.min(supportBounds[at + axis], minimum + inset);
					supportBounds[at + axis + 3] = Math.max(supportBounds[at + axis + 3], maximum - inset);
					supportTolerance[group * 3 + axis] = Math.max(supportTolerance[group * 3 + axis],
						Math.max(Math.ulp(minimum), Math.ulp(maximum)));
				}
			}
		}
	}

	/**
	 * Builds draw-before constraints among active components, drops those it cannot resolve, and
	 * writes a topological order into priority; returning false leaves the refilled distance order
	 * in place.
	 */
	private boolean preparePriority(final double cx, final double cy, final double cz) {
		if (activeCount < 2) return false;
		prepareProjection(cx, cy, cz);
		Arrays.fill(predecessors, 0, activeCount, 0L);
		Arrays.fill(ancestors, 0, activeCount, 0L);
		priorityGroups = 0L;
		long protectedGroups = protectInactiveComponents(cx, cy, cz);
		for (int a = 0; a < activeCount; a++) {
			for (int b = a + 1; b < activeCount; b++) {
				final int firstComponent = activeGroups[a], secondComponent = activeGroups[b];
				if (!projectedOverlap(a, b)) continue;
				// Overlapping components of one group are linked in ancestors, used below as an
				// adjacency set; if they also overlap along the normal axis they cannot be
				// ordered, so both are protected.
				if (componentParents[firstComponent] == componentParents[secondComponent]) {
					ancestors[a] |= 1L << b;
					ancestors[b] |= 1L << a;
					final int axis = faces[componentMembers[componentStarts[firstComponent]]] / 2;
					final int firstBound = firstComponent * 6 + axis;
					final int secondBound = secondComponent * 6 + axis;
					if (groupBounds[firstBound] <= groupBounds[secondBound + 3] &&
						groupBounds[secondBound] <= groupBounds[firstBound + 3]) {
						protectedGroups |= (1L << a) | (1L << b);
						continue;
					}
				}
				// Each call tests along its first argument's normal axis, and the second result is
				// negated so negative always means a draws before b; seam tests run only when both
				// plain tests are undecided.
				int first = separation(firstComponent, secondComponent, cx, cy, cz, false);
				int second = -separation(secondComponent, firstComponent, cx, cy, cz, false);
				if (first == 0 && second == 0) {
					first = separation(firstComponent, secondComponent, cx, cy, cz, true);
					second = -separation(secondComponent, firstComponent, cx, cy, cz, true);
				}
				// A constraint is kept when the tests agree or only one decides; conflicting
				// answers add none. Example: first -1 and second 0 add a to b's predecessors.
				if (first == 0 || second == 0 || first == second) {
					final int relation = first != 0 ? first : second;
					if (relation < 0) predecessors[b] |= 1L << a;
					else if (relation > 0) predecessors[a] |= 1L << b;
					else continue;
					priorityGroups |= (1L << a) | (1L << b);
				}
			}
		}
		// Spreads protection to every component reachable through same-group overlap links, then
		// drops every constraint touching a protected slot and recomputes priorityGroups.
		if (protectedGroups != 0L) {
			for (long pending = protectedGroups; pending != 0L; ) {
				final int group = Long.numberOfTrailingZeros(pending);
				pending &= pending - 1L;
				final long added = ancestors[group] & ~protectedGroups;
				protectedGroups |= added;
				pending |= added;
			}
			priorityGroups = 0L;
			for (int group = 0; group < activeCount; group++) {
				predecessors[group] = (protectedGroups & (1L << group)) == 0L ? predecessors[group] & ~protectedGroups : 0L;
				if (predecessors[group] != 0L) priorityGroups |= predecessors[group] | (1L << group);
			}
		}
		if (priorityGroups == 0L) return false;
		// Transitive closure over bitmasks: after handling slot k, each set also includes
		// ancestors reachable through slots up to k.
		System.arraycopy(predecessors, 0, ancestors, 0, activeCount);
		for (int through = 0; through < activeCount; through++) {
			for (int group = 0; group < activeCount; group++) {
				if ((ancestors[group] & (1L << through)) != 0L) ancestors[group] |= ancestors[through];
			}
		}
		// A slot that reaches itself lies on a cycle; removing all such slots leaves an acyclic
		// graph, because every cycle consists only of them.
		long cyclic = 0L;
		for (int group = 0; group < activeCount; group++) {
			if ((ancestors[group] & (1L << group)) != 0L) cyclic |= 1L << group;
		}
		if (cyclic != 0L) {
			priorityGroups = 0L;
			for (int group = 0; group < activeCount; group++) {
				predecessors[group] = (cyclic & (1L << group)) == 0L ? predecessors[group] & ~cyclic : 0L;
				if (predecessors[group] != 0L) priorityGroups |= predecessors[group] | (1L << group);
			}
			if (priorityGroups == 0L) return false;
		}
		// Ranks priority slots by first appearance in the refilled order, farthest first.
		int ranked = 0;
		long seen = 0L;
		for (int i = 0; i < count; i++) {
			final int component = components[order[i]];
			final int group = component < 0 ? -1 : activeSlots[component];
			if (group < 0 || (priorityGroups & (1L << group)) == 0L || (seen & (1L << group)) != 0L) continue;
			rankedGroups[ranked++] = group;
			seen |= 1L << group;
		}
		// Each round picks the earliest-ranked slot whose predecessors have all been emitted, so
		// the result follows distance order wherever the constraints allow.
		long emitted = 0L;
		for (int n = 0; n < ranked; n++) {
			int selected = -1;
			for (int rank = 0; rank < ranked; rank++) {
				final int group = rankedGroups[rank];
				if ((emitted & (1L << group)) == 0L && (predecessors[group] & ~emitted) == 0L) {
					selected = group;
					break;
				}
			}
			if (selected < 0) return false;
			priority[n] = selected;
			emitted |= 1L << selected;
		}
		return true;
	}

	/**
	 * Orders two components along a's normal axis: -1 means a draws first, 1 means b draws first,
	 * 0 means undecided, and a camera within a's extent gives 0. If b lies wholly above a, a draws
	 * first when the camera is above a; if b lies wholly below, a draws first when the camera is
	 * below. Example: a spans y 0 to 1, b spans 2 to 3, and camera y 5 gives -1.
	 */
	private int separation(final int a, final int b, final double cx, final double cy, final double cz,
			final boolean seam) {
		final int axis = faces[componentMembers[componentStarts[a]]] / 2;
		final int at = a * 6 + axis;
		final int other = b * 6 + axis;
		final double camera = axis == 0 ? cx : axis == 1 ? cy : cz;
		final double minimum = groupBounds[at];
		final double maximum = groupBounds[at + 3];
		if (camera >= minimum && camera <= maximum) return 0;
		if (groupBounds[other] > maximum) return camera > maximum ? -1 : 1;
		if (groupBounds[other + 3] < minimum) return camera < minimum ? -1 : 1;
		// Seam mode applies only when b has a different normal axis and its support bounds were
		// actually inset on this axis; it compares b's inset box against a's group plane instead
		// of a's extent.
		if (!seam || axis == faces[componentMembers[componentStarts[b]]] / 2) return 0;
		if (supportBounds[other] == groupBounds[other] && supportBounds[other + 3] == groupBounds[other + 3]) return 0;
		final double plane = groupPlanes[componentParents[a]];
		final double tolerance = supportTolerance[b * 3 + axis] + Math.ulp((float) plane);
		// A camera lying between a's extent and its group plane gives no answer.
		if ((camera <= plane && camera > maximum) || (camera >= plane && camera < minimum)) return 0;
		final boolean above = supportBounds[other] >= plane - tolerance;
		final boolean below = supportBounds[other + 3] <= plane + tolerance;
		// A b that straddles the plane, or fits on both sides within tolerance, gives no answer.
		if (above == below) return 0;
		if (above) return camera > plane ? -1 : 1;
		return camera < plane ? -1 : 1;
	}

	/**
	 * Rebuilds groups from scratch: collects tagged positions, sorts them in surface order and
	 * cuts runs of equal face and quantized plane.
	 */
	private void prepareGroups() {
		int memberCount = 0;
		for (int i = 0; i < count; i++) {
			groups[i] = -1;
			if (faces[i] >= 0) members[memberCount++] = i;
		}
		members = sort(members, memberCount, true);
		groupCount = 0;
		for (int start = 0; start < memberCount;) {
			final int first = members[start];
			int end = start + 1;
			while (end < memberCount && faces[members[end]] == faces[first] && planes[members[end]] == planes[first])
				end++;
			groupStarts[groupCount] = start;
			double minimum = physicalPlanes[first];
			double maximum = minimum;
			for (int n = start; n < end; n++) {
				final int member = members[n];
				groups[member] = groupCount;
				minimum = Math.min(minimum, physicalPlanes[member]);
				maximum = Math.max(maximum, physicalPlanes[member]);
			}
			// Example: physical planes 1.000001 and 1.000004 share quantized plane 100000 and give
			// a group plane of 1.0000025.
			groupPlanes[groupCount++] = minimum + (maximum - minimum) * 0.5D;
			// Same run reversal as in prepareComponents, applied to each group.
			for (int run, last = end, destination = start; last > start; last = run) {
				for (run = last - 1; run > start && Double.compare(layers[members[run - 1]], layers[members[last - 1]]) == 0; run--);
				for (int n = run; n < last; n++) reverseMembers[destination++] = members[n];
			}
			start = end;
		}
		groupStarts[groupCount] = memberCount;
	}

	/**
	 * Bottom-up merge sort of the first size entries, swapping with scratch each pass; it returns
	 * whichever array holds the result and leaves the other in scratch, so callers must store the
	 * return value. surface selects face, plane and layer order; otherwise the order is descending
	 * distance.
	 */
	private int[] sort(int[] values, final int size, final boolean surface) {
		for (int width = 1; width < size; width = width > size / 2 ? size : width * 2) {
			for (int end, start = 0; start < size; start = end) {
				final int middle = (int) Math.min((long) start + width, size);
				end = (int) Math.min((long) middle + width, size);
				for (int left = start, right = middle, at = start; at < end; at++) {
					scratch[at] = right == end || (left < middle && compare(values[left], values[right], surface) <= 0)
						? values[left++] : values[right++];
				}
			}
			final int[] swap = values;
			values = scratch;
			scratch = swap;
		}
		return values;
	}

	/**
	 * Quads captured so far in the current capture, which may differ from the count last sorted.
	 */
	public int count() {
		return count;
	}

	/** Returns the first vertex of the quad at the given sorted position. */
	public int first(final int sorted) {
		// Valid only after sort and before the next begin.
		if (capturing) throw new IllegalStateException("Surface ordering capture has not been sorted");
		if (sorted < 0 || sorted >= sortedCount) throw new IndexOutOfBoundsException(sorted);
		return sortedFirst[sorted];
	}

	/**
	 * Ties break on identity and then capture position, so no two distinct positions compare equal
	 * and the order is total.
	 */
	private int compare(final int a, final int b, final boolean surface) {
		int comparison;
		if (surface) {
			comparison = Byte.compare(faces[a], faces[b]);
			if (comparison == 0) comparison = Long.compare(planes[a], planes[b]);
			if (comparison == 0) comparison = Double.compare(layers[a], layers[b]);
		} else comparison = Double.compare(distances[b], distances[a]);
		if (comparison == 0) comparison = Long.compare(identities[a], identities[b]);
		return comparison == 0 ? Integer.compare(a, b) : comparison;
	}

	/**
	 * Rejects NaN and infinite coordinates so that distances and bounds stay finite.
	 */
	private static double coordinate(final ByteBuffer data, final int at) {
		final double value = data.getFloat(at);
		if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite surface vertex");
		return value;
	}

	/**
	 * Grows by half, to at least 16 and at least the required size, capped at the quad limit.
	 * Example: length 16 needing 17 grows to 24.
	 */
	private void ensureCapacity(final int required) {
		if (required <= firstVertices.length) return;
		final int size = (int) Math.min(quadLimit, Math.max(required, Math.max(16L, firstVertices.length + firstVertices.length / 2L)));
		resize(size);
	}

	/**
	 * Arrays sized by component count; multiplyExact throws rather than wrapping when six times
	 * the size overflows an int.
	 */
	private void resizeComponents(final int size) {
		componentCursors = Arrays.copyOf(componentCursors, size);
		activeSlots = Arrays.copyOf(activeSlots, size);
		groupBounds = Arrays.copyOf(groupBounds, Math.multiplyExact(size, 6));
		supportBounds = Arrays.copyOf(supportBounds, Math.multiplyExact(size, 6));
		supportTolerance = Arrays.copyOf(supportTolerance, Math.multiplyExact(size, 3));
	}

	/**
	 * Arrays sized by quad count, with one extra entry in the offset arrays for the closing
	 * offset; copying keeps existing entries, so change detection survives growth.
	 */
	private void resize(final int size) {
		firstVertices = Arrays.copyOf(firstVertices, size);
		order = Arrays.copyOf(order, size);
		scratch = Arrays.copyOf(scratch, size);
		sortedFirst = Arrays.copyOf(sortedFirst, size);
		members = Arrays.copyOf(members, size);
		reverseMembers = Arrays.copyOf(reverseMembers, size);
		groups = Arrays.copyOf(groups, size);
		groupStarts = Arrays.copyOf(groupStarts, size + 1);
		cursors = Arrays.copyOf(cursors, size);
		x = Arrays.copyOf(x, size);
		y = Arrays.copyOf(y, size);
		z = Arrays.copyOf(z, size);
		distances = Arrays.copyOf(distances, size);
		physicalPlanes = Arrays.copyOf(physicalPlanes, size);
		layers = Arrays.copyOf(layers, size);
		groupPlanes = Arrays.copyOf(groupPlanes, size);
		identities = Arrays.copyOf(identities, size);
		planes = Arrays.copyOf(planes, size);
		faces = Arrays.copyOf(faces, size);
		reversed = Arrays.copyOf(reversed, size);
		bounds = Arrays.copyOf(bounds, Math.multiplyExact(size, 6));
		componentMembers = Arrays.copyOf(componentMembers, size);
		reverseComponentMembers = Arrays.copyOf(reverseComponentMembers, size);
		components = Arrays.copyOf(components, size);
		localComponents = Arrays.copyOf(localComponents, size);
		groupComponentCounts = Arrays.copyOf(groupComponentCounts, size);
		componentGroupsDirty = Arrays.copyOf(componentGroupsDirty, size);
		componentStarts = Arrays.copyOf(componentStarts, size + 1);
		componentParents = Arrays.copyOf(componentParents, size);
		inactiveParentSlots = Arrays.copyOf(inactiveParentSlots, size);
	}
}
