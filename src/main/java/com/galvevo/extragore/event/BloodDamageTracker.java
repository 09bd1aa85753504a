/*
 * Pairs each entity's health drops with the damage notice that caused them, and queues the drops
 * as losses until flush or remove passes them to a Sink. A notice from damage counts only if it is
 * the single one seen within SOURCE_TICKS; otherwise the caller's fallback context is used. A loss
 * recorded with no fresh notice waits, so a lone notice arriving in the same tick can claim it.
 * States are keyed by id and rebuilt when the identity object changes. At capacity, the
 * earliest-inserted state is evicted. The active set, ordered by creation order, drives flush.
 */
package com.galvevo.extragore.event;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.function.Function;

/** Bounded tracker for blood-significant health decreases. */
public final class BloodDamageTracker<C> {

    @FunctionalInterface
    public interface Sink<C> {
        void accept(C context, float pre, float post, float max);
    }

    private static final float EPS = 0.0001f;
    /**
     * A notice stays fresh for SOURCE_TICKS ticks, so one at tick 10 still applies at tick 12. The
     * count is capped at 2, which marks notices as ambiguous.
     */
    private static final int SOURCE_TICKS = 2, MAX_PENDING_PER_ENTITY = 16;

    private final int capacity;
    private final LinkedHashMap<Integer, State<C>> states = new LinkedHashMap<>();
    /**
     * Entries compare by order alone, so a replaced state must leave this set before its
     * successor, which reuses the same order, is added.
     */
    private final NavigableSet<State<C>> active = new TreeSet<>((a, b) -> Long.compare(a.order, b.order));
    private long nextOrder;
    private Loss<C> spareLoss = new Loss<>();

    public BloodDamageTracker(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Invalid damage tracker capacity");
        this.capacity = capacity;
    }

    /** Records a damage notice; a same-tick loss still waiting for one takes it when it is the only notice. */
    public void damage(int id, Object identity, float health, float max, C context, long tick) {
        if (identity == null || !valid(health, max)) return;
        State<C> state = state(id, identity, health);
        // Another notice makes the claimed loss ambiguous, so its context goes back to the
        // fallback.
        if (state.provisional != null) { state.provisional.context = state.provisional.fallback; state.provisional = null; }
        // A stale count is reset, so the first notice after a gap counts as 1 again.
        if (!fresh(state, tick)) state.notices = 0;
        state.notice = context; state.noticeTick = tick;
        state.notices = Math.min(SOURCE_TICKS, state.notices + 1);
        active.add(state);

        Loss<C> recent = state.losses.peekLast();
        // Example: health drops at tick 5 with no notice, then damage arrives at tick 5. The loss
        // takes this context but stays provisional until emitted.
        if (recent != null && recent.waitingNative && recent.tick == tick && state.notices == 1) { recent.context = context; recent.waitingNative = false; state.provisional = recent; }
    }

    /** Records decreases as losses; non-decreasing observations only advance the baseline. */
    public void health(int id, Object identity, float health, float max, C fallback, long tick) {
        health(id, identity, health, max, fallback, tick, null);
    }

    /** Avoids constructing a fallback context for healing, setup, unchanged, or invalid observations. */
    public <T> void health(int id, T identity, float health, float max, long tick, Function<? super T, ? extends C> fallbackFactory) {
        if (fallbackFactory == null) throw new IllegalArgumentException("Missing damage context factory");
        health(id, identity, health, max, null, tick, fallbackFactory);
    }

    private <T> void health(int id, T identity, float health, float max, C contextOrFallback, long tick,
                            Function<? super T, ? extends C> fallbackFactory) {
        if (identity == null || !valid(health, max)) return;
        float post = Math.min(health, max), pre;
        State<C> state = states.get(id);
        // A new or replaced entity only sets the baseline; no loss is recorded.
        if (state == null || state.identity != identity) { state(id, identity, health); return; }

        // Clamping to the current max keeps a max reduction from counting as a loss. Example:
        // stored 20, max 10, health 10 gives pre 10 and post 10, so no loss.
        pre = Math.min(state.health, max);
        if (post + EPS >= pre) {
            state.health = health; state.notices = 0; state.notice = null; state.provisional = null;
            if (state.losses.isEmpty()) active.remove(state);
            return;
        }
        C fallback = contextOrFallback;
        if (fallbackFactory != null) {
            fallback = fallbackFactory.apply(identity);
            // A null fallback skips the loss and leaves the baseline unchanged.
            if (fallback == null) return;
        }

        state.health = health;
        if (state.provisional != null) { state.provisional.context = state.provisional.fallback; state.provisional = null; }
        // With two fresh notices, neither flag holds. The loss then takes the fallback and does
        // not wait for a notice.
        boolean known = fresh(state, tick) && state.notices == 1, unknown = !fresh(state, tick) || state.notices == 0;
        C context = known ? state.notice : fallback;
        // At 16 pending losses, the oldest is dropped without being emitted.
        if (state.losses.size() == MAX_PENDING_PER_ENTITY) release(state.losses.removeFirst());
        Loss<C> loss = spareLoss; spareLoss = null;
        if (loss == null) loss = new Loss<>();
        loss.set(context, fallback, pre, post, max, tick, unknown);
        state.losses.addLast(loss);
        state.notice = null; state.notices = 0;
        active.add(state);
    }

    public void death(int id, Object identity, float health, float max, C fallback, long tick) {
        if (identity == null || !valid(health, max)) return;
        // A new or replaced entity gets the given health as its baseline before the drop to zero
        // is recorded.
        state(id, identity, health);
        health(id, identity, 0f, max, fallback, tick);
    }

    public void flush(long tick, Sink<C> sink) {
        // Stepping with higher() keeps iteration valid when the current state is removed,
        // including by the sink.
        for (State<C> state = active.isEmpty() ? null : active.first(); state != null; state = active.higher(state)) {
            emit(state, sink);
            if (!fresh(state, tick)) { state.notice = null; state.notices = 0; }
            // The ceiling check confirms the state is still present and was not removed during
            // emit.
            if (state.notices == 0 && state.losses.isEmpty() && active.ceiling(state) == state) active.remove(state);
        }
    }

    public void remove(int id, Object identity, Sink<C> sink) {
        State<C> state = states.get(id);
        if (state == null || state.identity != identity) return;
        states.remove(id); active.remove(state); emit(state, sink);
    }

    public void clear() { states.clear(); active.clear(); nextOrder = 0L; }
    public int size() { return states.size(); }

    private State<C> state(int id, Object identity, float health) {
        State<C> state = states.get(id);
        if (state != null && state.identity == identity) return state;
        long order;
        if (state != null) { order = state.order; active.remove(state); }
        else {
            order = nextOrder++;
            // LinkedHashMap keeps the first inserted id first. Its state is evicted, and its
            // pending losses are discarded.
            if (states.size() == capacity) active.remove(states.remove(states.keySet().iterator().next()));
        }
        state = new State<>(identity, health, order);
        states.put(id, state);
        return state;
    }

    private static boolean fresh(State<?> state, long tick) {
        long elapsed = tick - state.noticeTick;
        return state.notices > 0 && elapsed >= 0L && elapsed <= SOURCE_TICKS;
    }
    private static boolean valid(float health, float max) { return Float.isFinite(health) && health >= 0f && Float.isFinite(max) && max > 0f; }

    private void emit(State<C> state, Sink<C> sink) {
        // Emitting ends any provisional claim, so later notices start counting from zero.
        if (state.provisional != null) { state.provisional = null; state.notice = null; state.notices = 0; }
        Loss<C> loss;
        while ((loss = state.losses.pollFirst()) != null) {
            // Each loss is released even if the sink throws. The exception leaves the rest of the
            // queue in place.
            try { sink.accept(loss.context, loss.pre, loss.post, loss.max); } finally { release(loss); }
        }
    }
    private void release(Loss<C> loss) {
        loss.context = null; loss.fallback = null;
        // Only one released loss is kept for reuse; any others are left to the garbage collector.
        if (spareLoss == null) spareLoss = loss;
    }

    private static final class State<C> {
        final Object identity;
        final long order;
        final ArrayDeque<Loss<C>> losses = new ArrayDeque<>();
        float health;
        C notice;
        /**
         * This is the waiting loss most recently claimed by a notice. Another notice or loss
         * reverts it.
         */
        Loss<C> provisional;
        long noticeTick;
        int notices;
        State(Object identity, float health, long order) { this.identity = identity; this.health = health; this.order = order; }
    }
    private static final class Loss<C> {
        C context, fallback;
        float pre, post, max;
        long tick;
        boolean waitingNative;
        void set(C context, C fallback, float pre, float post, float max, long tick, boolean waitingNative) {
            this.context = context; this.fallback = fallback; this.pre = pre; this.post = post; this.max = max; this.tick = tick; this.waitingNative = waitingNative;
        }
    }
}
