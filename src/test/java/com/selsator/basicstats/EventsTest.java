/*
 * Checks how the plug-in records events: block, craft and damage counts, sessions and first join,
 * death penalties and rank changes, achievements and goals, daily streaks and the explorer name
 * prompt. One server is shared by all tests, started on a config with a goal target of 2, an
 * achievement at 3 broken blocks with a reward message and command, activity streaks with no
 * minimum playtime, a day-1 streak reward, a death penalty of 1000 and publishing turned on. A
 * LOWEST-priority listener cancels bedrock breaks so the counts can be checked against cancelled
 * events. Tests use their own players and some read or set DataStore values directly.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.basicstats.services.DataStore;
import com.selsator.standin.StandInServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventsTest {
    @TempDir
    static Path dir;
    /**
     * Shared by every test through the static run and plugin helpers.
     */
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        String config = new String(EventsTest.class.getResourceAsStream("/config.yml").readAllBytes())
                .replace("label: Break blocks, target: 1000", "label: Break blocks, target: 2")
                .replace("  list: []", "  list:\n    - {id: breaker, stat: blocks-broken, label: Breaker, target: 3, reward-message: \"Reward for %player%: %achievement%\", commands: [\"give %player% diamond 1\"]}")
                .replace("mode: playtime", "mode: activity").replace("minimum-playtime-minutes: 30", "minimum-playtime-minutes: 0")
                .replace("  rewards: {}", "  rewards:\n    1: {message: \"First day!\", commands: [\"give %player% emerald %streak%\"]}")
                .replace("death-penalty: 50", "death-penalty: 1000")
                .replace("enabled: false\n  endpoint: https://publish.example/api/publish/v1/summary", "enabled: true\n  endpoint: http://127.0.0.1/no-push");
        Files.createDirectories(dir.resolve("plugins/BasicStats"));
        Files.writeString(dir.resolve("plugins/BasicStats/config.yml"), config);
        server = StandInServer.start(dir);
        Bukkit.getPluginManager().registerEvents(new Listener() {
            // LOWEST runs before the plug-in's own handlers of higher priority, so they see
            // bedrock breaks already cancelled; every other block is set to not cancelled.
            @EventHandler(priority = EventPriority.LOWEST)
            public void cancelBedrock(BlockBreakEvent event) { event.setCancelled(event.getBlock().getType() == Material.BEDROCK); }
        }, (Main) server.plugin());
    }

    @AfterAll
    static void stop() { server.stop(); }

    static Main plugin() { return (Main) server.plugin(); }

    /**
     * Goes through the offline player so the UUID is found even after the player quit.
     */
    static UUID id(String name) { return Bukkit.getOfflinePlayer(name).getUniqueId(); }

    /**
     * Outputs are joined with no separator, unlike DisplaysTest, so assertions match text within
     * one output.
     */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    @Test
    void countsBlocksCraftsAndDamageButNotCancelledBreaks() {
        // The bedrock break is cancelled and not counted, giving 1 broken block; crafted items are
        // 4 + 5 × 4 + 2 × 4 = 32, and damage dealt is 3 + 1.25 = 4.25, printed with a German
        // decimal comma.
        String out = run("join Cora", "break Cora STONE", "break Cora BEDROCK", "place Cora DIRT", "craft Cora STICK",
                "craft Cora TORCH shift 5", "craft Cora STICK shift 10,2", "damage Cora 2.5", "hit Cora ZOMBIE 3", "hit Cora ZOMBIE 1.25 projectile", "wait 1", "Cora /stats");
        assertTrue(out.contains("BlockBreakEvent was cancelled"), out);
        // One normal craft of 4 sticks, a shift-click making 5 crafts of 4 torches from 5 coal and 5 sticks, then one
        // making 2 crafts of 4 sticks from 10 planks over 2, since a craft takes one item from each slot.
        for (String line : new String[] {"Abgebaute Blöcke: 1", "Platzierte Blöcke: 1", "Hergestellte Items: 32", "Verursachter Schaden: 4,25", "Erlittener Schaden: 2,5"}) {
            assertTrue(out.contains("[Cora] " + line), out);
        }
    }

    @Test
    void recordsFirstJoinSessionAndQuitSnapshotThenAutosaves() {
        // 1.1 s online gives a session of 01s; after quit the session service holds 0 seconds.
        String out = run("join Dora", "wait 1.1", "Dora /session", "Dora /firstjoin", "break Dora STONE", "quit Dora");
        assertTrue(out.contains("[Dora] Sitzung: 0m 01s") && out.contains("[Dora] Erster Beitritt von Dora: "), out);
        assertEquals(0L, plugin().getSessionService().getSeconds(id("Dora")));
        // 600 ticks lets the autosave run so data.yml on disk holds the first join and the quit
        // snapshot.
        run("tick 600");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dir.resolve("plugins/BasicStats/data.yml").toFile());
        String player = "players." + id("Dora");
        assertTrue(data.getLong(player + ".first-join") > 0L);
        assertEquals("Dora", data.getString(player + ".snapshot.name"));
        assertEquals(1, data.getInt(player + ".snapshot.blocks-broken"));
    }

    @Test
    void deathLogsPenaltyAndRankMessages() {
        // The statistics are raised enough that the next rank check, within 40 ticks, announces a
        // promotion.
        run("join Eve", "tick 2", "stat Eve PLAY_ONE_MINUTE 7200000", "stat Eve MOB_KILLS 500", "stat Eve JUMP 10000", "wait 1.1");
        assertTrue(run("tick 40").contains("[Eve] Aufgestiegen: "));
        // The second death comes within the penalty cooldown, so it loses 0 points and only the
        // first death prints the penalty message.
        String out = run("death Eve Eve fell", "tick 1", "wait 1.1", "tick 40", "death Eve Eve fell again", "tick 1", "Eve /deathlog");
        assertTrue(out.contains("[Eve] -1000 Rangpunkte. Rang Bruchstein (0)"), out);
        assertTrue(out.contains("[Eve] Abgestiegen: Bruchstein (vorher "), out);
        // split with limit -1 keeps trailing empty pieces, so pieces − 1 is the number of times
        // the text occurs; here exactly 1.
        assertEquals(1, out.split("Rangpunkte\\. Rang", -1).length - 1, out);
        assertTrue(out.contains(": Du fell again (world x:0 y:64 z:0)\n[Eve]   Verlorene Rangpunkte: 0"), out);
        assertTrue(out.contains(": Du fell (world x:0 y:64 z:0)\n[Eve]   Verlorene Rangpunkte: 1000"), out);
    }

    @Test
    void penaltyWaitsOutDuplicateGuardAndCooldown() {
        DataStore store = plugin().getDataStore();
        // Two deaths in the same moment give one penalty of 1000, not two.
        run("join Finn", "death Finn a", "death Finn b");
        assertEquals(1000L, store.getRankPenalty(id("Finn")));
        run("wait 1.1");
        // Setting the last penalty 299 s back still blocks one, while 301 s back lets the next
        // death add another 1000, so the cooldown lies between those two values.
        store.setLastRankPenalty(id("Finn"), System.currentTimeMillis() - 299_000L);
        run("death Finn c", "wait 1.1");
        assertEquals(1000L, store.getRankPenalty(id("Finn")));
        store.setLastRankPenalty(id("Finn"), System.currentTimeMillis() - 301_000L);
        run("death Finn d");
        assertEquals(2000L, store.getRankPenalty(id("Finn")));
    }

    @Test
    void unlocksAchievementWithRewardsAndAnnouncesGoalOnTimer() {
        // Three breaks pass the goal target of 2 and the achievement target of 3; the goal is
        // announced on the 100-tick timer, and the reward runs its give command from the console.
        String out = run("join Gina", "break Gina STONE", "break Gina STONE", "break Gina STONE", "wait 1", "tick 100");
        for (String line : new String[] {"[Gina] Ziel erreicht: Blöcke abbauen", "[Gina] Erfolg freigeschaltet: Breaker", "[Gina] Reward for Gina: breaker", "[console] Gave 1 [diamond] to Gina"}) {
            assertTrue(out.contains(line), out);
        }
        // After resetting blocks-broken and breaking twice more, the achievement is not granted
        // again and the goal message appears once in this batch.
        out = run("tick 100", "/basicstats reset Gina blocks-broken confirm", "wait 1", "tick 100", "break Gina STONE", "break Gina STONE", "wait 1", "tick 100");
        assertFalse(out.contains("Erfolg freigeschaltet"), out);
        assertEquals(1, out.split("Ziel erreicht: Blöcke abbauen", -1).length - 1, out);
    }

    @Test
    void streakCreditsMinutesQualifiesActiveDayAndRewards() {
        String out = run("join Hana", "break Hana STONE");
        // The first qualifying action counts day 1, which pays the day-1 reward with %streak% as
        // the count, so 1 emerald.
        assertTrue(out.contains("[Hana] Serientag gezählt: 1 Tage (beste 1)."), out);
        assertTrue(out.contains("[Hana] 1-Tage-Serie: First day!") && out.contains("[console] Gave 1 [emerald] to Hana"), out);
        // The break and the damage each count as activity, giving 2; the minute tick and the quit
        // each credit time.
        run("damage Hana 1", "wait 2.1", "tick 1200", "wait 1.1", "quit Hana");
        DataStore.StreakData streak = plugin().getDataStore().getStreak(id("Hana"));
        assertEquals(2L, streak.dayActivity());
        assertTrue(streak.daySeconds() >= 2L, streak.toString()); // at least 1 s on the minute tick, 1 s on quit
    }

    @Test
    void streakContinuesFromYesterdayAndRestartsAfterGap() {
        LocalDate today = LocalDate.now();
        DataStore store = plugin().getDataStore();
        // Ivy's unfinished yesterday qualifies on join, continuing from the day before; today then extends it.
        store.saveStreak(id("Ivy"), new DataStore.StreakData(4, 4, today.minusDays(2).toString(), today.minusDays(1).toString(), 0, 3));
        store.saveStreak(id("Jack"), new DataStore.StreakData(4, 9, today.minusDays(3).toString(), today.toString(), 0, 0));
        String out = run("join Ivy", "break Ivy STONE", "join Jack", "break Jack STONE");
        assertTrue(out.contains("[Ivy] Serientag gezählt: 5 Tage (beste 5).") && out.contains("[Ivy] Serientag gezählt: 6 Tage (beste 6)."), out);
        assertEquals(6, store.getStreak(id("Ivy")).current());
        assertEquals(1, store.getStreak(id("Jack")).current());
        assertEquals(9, store.getStreak(id("Jack")).best());
    }

    @Test
    void asksExplorerNameConsentOnceAndTimesOutAsAnonymous() {
        // The prompt comes on the first tick after join, with clickable yes and no commands.
        String out = run("join Kim", "tick 1");
        assertTrue(out.contains("[Kim] Darf der Explorer deinen Namen in öffentlichen Bestenlisten zeigen?"), out);
        assertTrue(out.contains("[Kim] [Ja, anzeigen] {run:/basicstats explorer privacy yes}"), out);
        assertTrue(out.contains("[Kim] [Nein, anonym bleiben] {run:/basicstats explorer privacy no}"), out);
        // After answering yes and rejoining, the choice is shown and the question is not asked
        // again.
        out = run("Kim /basicstats explorer privacy yes", "quit Kim", "join Kim", "tick 1");
        assertTrue(out.contains("[Kim] Explorer-Name: Name wird angezeigt"), out);
        assertFalse(out.contains("Darf der Explorer"), out);
        // A player who does not answer within 1200 ticks is stored as FALSE, i.e. anonymous.
        run("join Lea", "tick 1", "tick 1200");
        assertEquals(Boolean.FALSE, plugin().getDataStore().getExplorerNameConsent(id("Lea")));
    }
}
