/*
 * Tracks slot indices with two doubly linked lists kept in parallel previous/next arrays: active
 * slots in insertion order and retiring slots in retirement order. add appends to the active list.
 * retireOldest moves the active head to the retiring tail and stamps it with the tick. expired and
 * alpha measure time from that stamp. remove frees a slot and fills the hole by moving the highest
 * live slot into it, so the caller's storage must stay dense and make the same move.
 */
package com.galvevo.extragore.particle.common;

import java.util.Arrays;

/**
 * Dense FIFO ownership for client particle slots.
 * The oldest live slots retire into a fade that expires after ten ticks.
 */
public final class BloodParticleLimit {
	public static final int MAX_ACTIVE_CAPACITY = 65_536;
	public static final int MAX_RETIRING = 1_024;
	/**
	 * Equals MAX_ACTIVE_CAPACITY plus MAX_RETIRING plus one.
	 */
	public static final int MAX_STORAGE_CAPACITY = 66_561;
	public static final int FADE_TICKS = 10;

	private static final byte FREE = 0;
	private static final byte ACTIVE = 1;
	private static final byte RETIRING = 2;

	private final int[] previous;
	private final int[] next;
	private final byte[] state;
	private final long[] retiredAt;
	/**
	 * -1 marks an empty list or a missing neighbour, in these fields and in previous/next.
	 */
	private int activeHead = -1;
	private int activeTail = -1;
	private int retiringHead = -1;
	private int retiringTail = -1;
	private int activeCount;
	private int retiringCount;

	public BloodParticleLimit(int storageCapacity) {
		if (storageCapacity < 1 || storageCapacity > MAX_STORAGE_CAPACITY) {
			throw new IllegalArgumentException("Invalid storage capacity for the particle limit");
		}
		previous = new int[storageCapacity];
		next = new int[storageCapacity];
		state = new byte[storageCapacity];
		retiredAt = new long[storageCapacity];
		Arrays.fill(previous, -1);
		Arrays.fill(next, -1);
	}

	public int activeCount() {return activeCount;}

	public int retiringCount() {return retiringCount;}

	public boolean retiring(int index) {
		checkIndex(index);
		return state[index] == RETIRING;
	}

	public int oldestRetiring() {return retiringHead;}

	/** Appends a newly created live particle as the newest entry. */
	public void add(int index) {
		checkIndex(index);
		// Adding a slot that is already active or retiring throws instead of linking it twice.
		if (state[index] != FREE) throw new IllegalStateException("Particle limit slot is already live");
		state[index] = ACTIVE;
		previous[index] = activeTail;
		next[index] = -1;
		retiredAt[index] = 0L;
		if (activeTail >= 0) {
			next[activeTail] = index;
		} else {
			activeHead = index;
		}
		activeTail = index;
		activeCount++;
	}

	public int retireOldest(long tick) {
		int index = activeHead;
		// With no active slot, -1 is returned and nothing changes.
		if (index < 0) return -1;
		// unlink must run while the state is still ACTIVE, since it picks the list to detach from
		// by state.
		unlink(index);
		state[index] = RETIRING;
		retiredAt[index] = tick;
		previous[index] = retiringTail;
		next[index] = -1;
		if (retiringTail >= 0) {
			next[retiringTail] = index;
		} else {
			retiringHead = index;
		}
		retiringTail = index;
		retiringCount++;
		return index;
	}

	/** Removes {@code index} and, when distinct, moves {@code last} into it. */
	public void remove(int index, int last) {
		checkIndex(index);
		checkIndex(last);
		// last must be the highest live slot and no lower than index. Example: remove(2, 5)
		// unlinks 2, copies slot 5's state, links and stamp into 2, repoints 5's neighbours to 2,
		// and frees 5.
		if (index > last || state[index] == FREE || state[last] == FREE) {
			throw new IllegalStateException("Particle limit removal does not match live dense slots");
		}
		unlink(index);
		if (index != last) {
			byte movedState = state[last];
			int before = previous[last];
			int after = next[last];
			state[index] = movedState;
			previous[index] = before;
			next[index] = after;
			retiredAt[index] = retiredAt[last];
			// The moved slot keeps its place in its own list. Without a predecessor or successor
			// it was that list's head or tail, chosen by its state.
			if (before >= 0) {
				next[before] = index;
			} else if (movedState == ACTIVE) {
				activeHead = index;
			} else {
				retiringHead = index;
			}
			if (after >= 0) {
				previous[after] = index;
			} else if (movedState == ACTIVE) {
				activeTail = index;
			} else {
				retiringTail = index;
			}
		}
		// When index equals last, this frees the removed slot itself.
		state[last] = FREE;
		previous[last] = -1;
		next[last] = -1;
		retiredAt[last] = 0L;
	}

	public boolean expired(int index, long tick) {
		checkIndex(index);
		return state[index] == RETIRING && elapsed(tick, retiredAt[index]) >= FADE_TICKS;
	}

	/** Exact continuous alpha, monotone and smoothstep-eased: 1 -> 0 over ten ticks. */
	public float alpha(int index, long tick, float partial) {
		checkIndex(index);
		if (state[index] == FREE) return 0.0F;
		if (state[index] == ACTIVE) return 1.0F;
		long elapsed = elapsed(tick, retiredAt[index]);
		if (elapsed >= FADE_TICKS) return 0.0F;
		// partial is clamped to [0, 1], and a non-finite value counts as 0. Example: elapsed 5 and
		// partial 0 give progress 0.5 and alpha 0.5; elapsed 9 and partial 1 give 0.
		float interpolation = Float.isFinite(partial) ? Math.max(0.0F, Math.min(1.0F, partial)) : 0.0F;
		double progress = (elapsed + (double) interpolation) / FADE_TICKS;
		return (float) (1.0D - progress * progress * (3.0D - 2.0D * progress));
	}

	public void clear() {
		activeHead = activeTail = retiringHead = retiringTail = -1;
		activeCount = retiringCount = 0;
		Arrays.fill(state, FREE);
		Arrays.fill(previous, -1);
		Arrays.fill(next, -1);
		Arrays.fill(retiredAt, 0L);
	}

	/**
	 * Callers set the state to ACTIVE or RETIRING before calling, since that state picks which
	 * head, tail and count to update.
	 */
	private void unlink(int index) {
		int before = previous[index];
		int after = next[index];
		if (before >= 0) {
			next[before] = after;
		} else if (state[index] == ACTIVE) {
			activeHead = after;
		} else {
			retiringHead = after;
		}
		if (after >= 0) {
			previous[after] = before;
		} else if (state[index] == ACTIVE) {
			activeTail = before;
		} else {
			retiringTail = before;
		}
		if (state[index] == ACTIVE) {
			activeCount--;
		} else {
			retiringCount--;
		}
		previous[index] = -1;
		next[index] = -1;
	}

	private static long elapsed(long tick, long start) {
		// A tick at or before the stamp counts as no time passed, so the fade holds at full alpha.
		if (tick <= start) return 0L;
		long difference = tick - start;
		// If the subtraction overflows, the gap counts as Long.MAX_VALUE, which reads as expired.
		return difference < 0L ? Long.MAX_VALUE : difference;
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= state.length) {
			throw new IndexOutOfBoundsException("Invalid particle limit slot");
		}
	}
}
