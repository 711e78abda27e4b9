package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.standin.StandInServer;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void enablesShowsHelpAndStatsFromVanillaStatistics(@TempDir Path dir) {
        StandInServer server = StandInServer.start(dir);
        try {
            assertInstanceOf(Main.class, server.plugin());
            String help = server.run("/basicstats");
            // Output renders a click action in braces, so this checks for a clickable debug
            // command.
            assertTrue(help.contains("{run:/basicstats debug}"), help);
            // Set before the join, so the count can only come from the vanilla statistic.
            server.run("stat Alice DEATHS 3");
            server.run("join Alice op");
            String stats = server.run("Alice /stats");
            assertTrue(stats.contains("[Alice] Tode: 3"), stats);
        } finally {
            server.stop();
        }
    }
}
