/*
 * Holds up to capacity pending swing estimates, keyed by entity id and tied to the exact target
 * object and the tick recorded. record stores or invalidates an estimate, take consumes it, and
 * expire drops stale entries. take returns the damage only when the entry is unambiguous and
 * fresh. Identities are compared by reference, so a reused id with another object never matches.
 */
package com.galvevo.extragore.event;

import java.util.LinkedHashMap;

/** Pairs an observed local swing's estimated damage with the entity it targeted. */
public final class BloodAttackTracker {
    private static final float EPS = 0.0001f;
    private static final int CONFIRMATION_TICKS = 20;

    private final int capacity;
    /**
     * Insertion order makes the oldest entry the one evicted when full.
     */
    private final LinkedHashMap<Integer, Attack> attacks = new LinkedHashMap<>();

    public BloodAttackTracker(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Invalid attack tracker capacity");
        this.capacity = capacity;
    }

    public void record(int id, Object identity, float damage, long tick) {
        if (identity == null) return;
        // A new swing makes every other pending attack ambiguous.
        attacks.forEach((pendingId, attack) -> {
            if (pendingId != id) attack.ambiguous = true;
        });
        if (!Float.isFinite(damage) || damage <= EPS) {
            remove(id, identity);
            return;
        }

        Attack previous = attacks.get(id);
        // A repeat swing at the same target within the window keeps the first damage, marks it
        // ambiguous and moves its tick forward.
        if (previous != null && previous.identity == identity && fresh(previous, tick)) {
            previous.ambiguous = true;
            previous.tick = tick;
            return;
        }

        // Removing before putting moves this id to the newest position.
        attacks.remove(id);
        if (attacks.size() == capacity) attacks.remove(attacks.keySet().iterator().next());
        attacks.put(id, new Attack(identity, damage, tick));
    }

    public float take(int id, Object identity, long tick) {
        Attack attack = attacks.get(id);
        if (attack == null || attack.identity != identity) return 0f;
        attacks.remove(id);
        // The entry is removed even when 0 is returned, so one damage report always consumes it.
        return !attack.ambiguous && fresh(attack, tick) ? attack.damage : 0f;
    }

    public void remove(int id, Object identity) {
        Attack attack = attacks.get(id);
        if (attack != null && attack.identity == identity) attacks.remove(id);
    }

    public void expire(long tick) {
        attacks.values().removeIf(attack -> !fresh(attack, tick));
    }

    public void clear() {
        attacks.clear();
    }

    public int size() {
        return attacks.size();
    }

    private static boolean fresh(Attack attack, long tick) {
        long elapsed = tick - attack.tick;
        // Example: an attack recorded at tick 100 is fresh from 100 through 120, and stale at 121
        // or at any earlier tick.
        return tick >= attack.tick && elapsed >= 0 && elapsed <= CONFIRMATION_TICKS;
    }

    private static final class Attack {
        final Object identity;
        final float damage;
        long tick;
        boolean ambiguous;

        Attack(Object identity, float damage, long tick) {
            this.identity = identity;
            this.damage = damage;
            this.tick = tick;
        }
    }
}
