/*
 * Checks the plain rules beneath the commands without a server: looking up stat values by name,
 * subtraction of snapshots floored at zero, and goal percentages.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.services.GoalService;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Rules the player commands rest on: stat names, period growth and goal percentages. */
class PlayerRulesTest {
    @Test
    void statAliasesAndClampedSubtraction() {
        StatsSnapshot stats = new StatsSnapshot(1, 2, 3, 4, 5.5, 6.5, 7, 8, 9, 10.5, 11.5);
        // Case does not matter in the names, since "DEATHS" works beside lowercase aliases, and an
        // unknown name yields 0.0.
        assertEquals(List.of(1.0, 2.0, 3.0, 5.5, 6.5, 7.0, 8.0, 9.0, 10.5, 11.5, 0.0), Stream.of("DEATHS", "kills", "mob_kills", "walked",
                "playtime", "blocks", "placed", "crafted", "damage", "damage_taken", "nope").map(stats::value).toList());
        // Each field is floored at zero: 1 − 4 gives 0, 3 − 2 gives 1 and 5 − 3 gives 2.
        assertEquals(new StatsSnapshot(0, 1, 0, 0, 0, 0, 2), new StatsSnapshot(1, 3, 0, 0, 0, 0, 5).subtract(new StatsSnapshot(4, 2, 0, 0, 0, 0, 3)));
    }

    @Test
    void goalPercentIsRoundedThenCapped() {
        GoalService.Goal goal = new GoalService.Goal("b", "blocks", "Break", 1000);
        // With a target of 1000: 994 is 99.4%, rounded to 99; 995 is 99.5%, rounded to 100; 5000
        // is 500%, capped at 100.
        assertEquals(List.of(99, 100, 100), Stream.of(994L, 995L, 5000L).map(n -> goal.percent(new StatsSnapshot(0, 0, 0, 0, 0, 0, n))).toList());
    }
}
