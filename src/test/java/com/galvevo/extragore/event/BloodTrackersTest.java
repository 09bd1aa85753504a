/*
 * Tests two trackers keyed by an integer id plus the entity object. BloodAttackTracker pairs a
 * recorded swing with the damage taken for it, and BloodDamageTracker joins health changes with
 * damage notices, reporting the joined result through a Sink on flush. Each test makes timed calls
 * with explicit tick numbers and checks what comes back or what was reported.
 */
package com.galvevo.extragore.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BloodTrackersTest {
    @Test
    void swingPairsOnceWithItsDamageWithinTwentyTicks() {
        BloodAttackTracker attacks = new BloodAttackTracker(8);
        Object zombie = new Object(), skeleton = new Object();

        attacks.record(1, zombie, 6.0F, 100);
        assertEquals(6.0F, attacks.take(1, zombie, 120));
        // The swing is consumed by its damage packet.
        assertEquals(0.0F, attacks.take(1, zombie, 120));

        // Tick 121 is 21 ticks after the swing at tick 100, one past the window; the take at 120
        // above is exactly 20 ticks and still pairs.
        attacks.record(1, zombie, 6.0F, 100);
        assertEquals(0.0F, attacks.take(1, zombie, 121), "stale after 20 ticks");

        attacks.record(1, zombie, 6.0F, 100);
        // Pairing checks the entity object as well as the id, so a different entity under id 1
        // gets nothing.
        assertEquals(0.0F, attacks.take(1, skeleton, 101), "another entity reusing the id");

        attacks.record(1, zombie, 6.0F, 100);
        attacks.record(2, skeleton, 4.0F, 101);
        assertEquals(0.0F, attacks.take(1, zombie, 102), "a later swing at another target makes it ambiguous");
        assertEquals(4.0F, attacks.take(2, skeleton, 102));
    }

    @Test
    void healthLossIsReportedWithTheDamageNoticeOfItsTick() {
        BloodDamageTracker<String> tracker = new BloodDamageTracker<>(8);
        List<String> reported = new ArrayList<>();
        // Each report is flattened to context pre>post/max, so one string shows which context was
        // chosen and the health values that went with it.
        BloodDamageTracker.Sink<String> sink = (context, pre, post, max) -> reported.add(context + " " + pre + ">" + post + "/" + max);
        Object wolf = new Object();

        // Sets the baseline at full health, 20 of 20, on tick 10; the bite notice on tick 11 takes
        // it to 14, giving the 20>14 report below.
        tracker.health(3, wolf, 20.0F, 20.0F, "fallback", 10);
        tracker.damage(3, wolf, 14.0F, 20.0F, "bite", 11);
        tracker.health(3, wolf, 14.0F, 20.0F, "fallback", 11);
        // Healing only moves the baseline.
        tracker.health(3, wolf, 16.0F, 20.0F, "fallback", 12);
        tracker.flush(12, sink);
        // Exactly one report: the tick-11 loss carries the bite context, and the heal to 16 on
        // tick 12 adds no report.
        assertEquals(List.of("bite 20.0>14.0/20.0"), reported);

        // A loss seen before its notice in the same tick takes that notice; one without a notice
        // keeps the fallback.
        reported.clear();
        tracker.health(3, wolf, 10.0F, 20.0F, "fallback", 20);
        tracker.damage(3, wolf, 10.0F, 20.0F, "arrow", 20);
        tracker.flush(20, sink);
        tracker.health(3, wolf, 7.0F, 20.0F, "fallback", 40);
        tracker.flush(40, sink);
        // The first report starts from 16, the baseline left by the earlier heal; the tick-40 loss
        // had no notice, so it keeps the fallback context.
        assertEquals(List.of("arrow 16.0>10.0/20.0", "fallback 10.0>7.0/20.0"), reported);
    }
}
