/*
 * Checks the sidebar, action bar, boss bar and tab list displays on one StandInServer shared by
 * all tests, started once in start and stopped in stop. The config sets the tab update interval to
 * 6000 ticks and adds a layout named mini with a single sidebar line. Each test joins its own
 * players, since state and online players carry over between tests in any order. Output of the
 * commands is gathered by run, and "tick" commands advance the server so the display timers fire.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.standin.StandInServer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisplaysTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // A long tab interval, so that only the nickname refresh can update the tab list within a tick.
        String config = new String(DisplaysTest.class.getResourceAsStream("/config.yml").readAllBytes())
                .replace("update-interval-ticks: 100", "update-interval-ticks: 6000")
                .replace("    default: {}", "    default: {}\n    mini:\n      sidebar-lines: [\"<gray>Mobs: <mob_kills></gray>\"]");
        Files.createDirectories(dir.resolve("plugins/BasicStats"));
        Files.writeString(dir.resolve("plugins/BasicStats/config.yml"), config);
        server = StandInServer.start(dir);
    }

    @AfterAll
    static void stop() { server.stop(); }

    /**
     * A newline follows each command's output, so assertions can match text ending in "\n" even at
     * the end of one command's output.
     */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    @Test
    void sidebarShowsAndRefreshesValues() {
        // 40 ticks let the sidebar refresh before show prints what the player sees.
        String out = run("join Mia", "Mia /basicstats display sidebar", "tick 40", "show Mia");
        assertTrue(out.contains("[Mia] [sidebar] BasicStats\n") && out.contains("[Mia] [sidebar] Tode: 0: "), out);
        out = run("death Mia Mia fell", "tick 40", "show Mia");
        // After the death the refreshed line must read 1 and no line may still read 0.
        assertTrue(out.contains("[Mia] [sidebar] Tode: 1: ") && !out.contains("Tode: 0"), out);
        // A one-line layout gets the rank line after its only line.
        out = run("join Rex", "Rex /basicstats settings layout mini", "Rex /basicstats display sidebar", "tick 40", "show Rex");
        // The mini layout is chosen per player, so its one line is followed by the rank line.
        assertTrue(out.contains("[Rex] [sidebar] Mobs: 0: ") && out.contains("[Rex] [sidebar] Rank: Bruchstein (0%): "), out);
    }

    @Test
    void actionBarIsResentAndRefreshed() {
        String out = run("join Noah", "Noah /basicstats display actionbar", "tick 40");
        assertTrue(out.contains("[Noah] [actionbar] Deaths: 0 | Rank: Bruchstein"), out);
        // Unchanged text is sent again, since the client fades it.
        assertTrue(run("tick 40").contains("[Noah] [actionbar] Deaths: 0 | Rank: Bruchstein"));
        assertTrue(run("death Noah Noah fell", "tick 40").contains("[Noah] [actionbar] Deaths: 1 | Rank: Bruchstein"));
    }

    @Test
    void bossBarRefreshesAndUnknownModeKeepsIt() {
        String out = run("join Olga", "Olga /basicstats display bossbar", "tick 40", "show Olga");
        assertTrue(out.contains("[Olga] [bossbar] Olga | Bruchstein (0%) (100%)"), out);
        // An unknown mode prints the usage message and leaves the boss bar in place, which still
        // refreshes to show the broken block's progress.
        out = run("break Olga STONE", "wait 1.1", "Olga /basicstats display rainbow", "tick 40", "show Olga");
        assertTrue(out.contains("[Olga] Verwendung: /basicstats display [sidebar|actionbar|bossbar|none]"), out);
        assertTrue(out.contains("[Olga] [bossbar] Olga | Bruchstein (25%) (100%)"), out);
    }

    @Test
    void tabListShowsHeaderFooterAndRefreshesNameAfterNick() {
        // 6000 ticks is the full tab interval, so header, footer and list name are set by the
        // regular update.
        String out = run("join Pia", "tick 6000", "show Pia");
        assertTrue(out.contains("[Pia] [tab-header] BasicStats\n") && out.contains("[Pia] [tab-footer] Uptime: "), out);
        assertTrue(out.contains(" | Rang: Bruchstein\n") && out.contains("[Pia] [list-name] [Bruchstein] Pia\n"), out);
        // The display name is set directly so that after /nick the list name shows the new name
        // after one tick, long before the next 6000-tick update.
        Bukkit.getPlayerExact("Pia").setDisplayName("Pippa");
        out = run("Pia /nick Pippa", "tick 1", "show Pia");
        assertTrue(out.contains("[Pia] [list-name] [Bruchstein] Pippa\n"), out);
    }

    @Test
    void deathsColumnStartsFromDeathStatistic() {
        String out = run("stat Quinn DEATHS 3", "join Quinn", "show Quinn");
        // The tab-list column starts from the preset DEATHS statistic of 3.
        assertTrue(out.contains("[Quinn] [tablist] Tode: ") && out.contains("Quinn=3"), out);
        out = run("death Quinn Quinn fell", "Quinn /basicstats display sidebar", "show Quinn");
        // The death raises the column to 4 while the display mode changes.
        assertTrue(out.contains("[Quinn] Anzeigemodus: sidebar") && out.contains("Quinn=4"), out);
    }
}
