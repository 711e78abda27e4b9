/*
 * Drives the plug-in the way other plug-ins use it: PlaceholderAPI lookups through "papi" lines,
 * the BasicStatsApi loaded from the Bukkit services manager, and a BasicStatsTeamProvider
 * registered by a test. One StandInServer serves every test in the class, so each test uses its
 * own player names to keep its stats apart. API calls run through sync(), which schedules them on
 * the main thread and blocks until their result is ready.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.basicstats.api.BasicStatsApi;
import com.selsator.basicstats.api.BasicStatsTeamProvider;
import com.selsator.basicstats.api.TeamInfo;
import com.selsator.standin.StandInServer;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PlaceholderAPI expansion and the Java API as other plug-ins use them. */
class ApiTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() { server = StandInServer.start(dir); }

    @AfterAll
    static void stop() { server.stop(); }

    static Main plugin() { return (Main) server.plugin(); }

    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** API calls belong on the main thread, as from another plug-in's command or task. */
    static <T> T sync(Callable<T> task) throws Exception { return Bukkit.getScheduler().callSyncMethod(plugin(), task).get(); }

    @Test
    void placeholdersResolveListedKeysForOnlineAndOfflinePlayersAndLeaveUnknownOnes() {
        // Bob quits after his stats and team are set, so the second lookup covers an offline
        // player.
        run("join Alice", "join Bob", "stat Alice DEATHS 3", "break Alice STONE", "team red Alice Bob", "stat Bob MOB_KILLS 4", "quit Bob", "wait 1");
        // Key case does not matter (BLOCKS_BROKEN), and unknown keys and keys with another prefix
        // are left as written.
        assertTrue(run("papi Alice %basicstats_deaths% %basicstats_BLOCKS_BROKEN% %basicstats_team% %basicstats_team_members% %basicstats_name% %basicstats_nope% %other_deaths%")
                .contains("[papi] 3 1 red 2 Alice %basicstats_nope% %other_deaths%\n"));
        // Offline players are answered by the switch, which must know the same keys as the online map.
        assertTrue(run("papi Bob %basicstats_name% %basicstats_player% %basicstats_mob_kills% %basicstats_team% %basicstats_display_mode% %basicstats_nope%")
                .contains("[papi] Bob Bob 4 red none %basicstats_nope%\n"));
    }

    @Test
    void playtimeRankUsesLiveValuesOfOnlinePlayers() {
        // Eli is offline with 144000, while Dina and Finn are online with 72000 and 36000, so Finn
        // ranks third.
        run("stat Eli PLAY_ONE_MINUTE 144000", "join Eli", "quit Eli", "join Dina", "join Finn",
                "stat Dina PLAY_ONE_MINUTE 72000", "stat Finn PLAY_ONE_MINUTE 36000", "wait 1.1");
        assertTrue(run("papi Finn %basicstats_playtime_rank%").contains("[papi] 3\n"));
    }

    @Test
    void apiFromTheServicesManagerGivesThePlayersValues() throws Exception {
        // The death line adds one to the 2 already set, giving 3 deaths and one logged death.
        run("join Carol", "stat Carol DEATHS 2", "break Carol DIRT", "death Carol Carol fell", "team blue Carol", "wait 1");
        BasicStatsApi api = Bukkit.getServicesManager().load(BasicStatsApi.class);
        Player carol = Bukkit.getPlayerExact("Carol");
        // 3725 seconds formats as 1h 02m 05s.
        assertEquals("3 1 1 blue actionbar 1h 02m 05s", sync(() -> {
            api.setDisplayMode(carol, "actionbar");
            return api.getStats(carol).deaths() + " " + api.getStats(carol).blocksBroken() + " " + api.getDeaths(carol).size() + " "
                    + api.getTeam(carol).orElseThrow().name() + " " + api.getDisplayMode(carol) + " " + api.formatDuration(3725);
        }));
    }

    @Test
    void teamProviderOfAnotherPluginIsUsedFallsBackInAutoModeOnly() throws Exception {
        BasicStatsTeamProvider guilds = new BasicStatsTeamProvider() {
            // Dave gets Knights, Erin makes the provider throw, and everyone else gets no team.
            public String getProviderId() { return "guilds"; }

            public Optional<TeamInfo> getTeam(Player player) {
                if (player.getName().equals("Erin")) throw new IllegalStateException("guild store down");
                return player.getName().equals("Dave") ? Optional.of(new TeamInfo("k", "Knights", null, Set.of(player.getUniqueId()))) : Optional.empty();
            }
        };
        Bukkit.getServicesManager().register(BasicStatsTeamProvider.class, guilds, plugin(), ServicePriority.Normal);
        try {
            String out = run("join Dave", "join Erin", "team green Erin", "Dave /basicstats team", "Erin /basicstats team");
            assertTrue(out.contains("[Dave] Team Knights (guilds)\n[Dave] Mitglieder: 1"), out);
            // A failing provider counts as no team, so auto mode falls back to the scoreboard team.
            assertTrue(out.contains("WARNING: The team provider 'guilds' failed to provide a team: guild store down") && out.contains("[Erin] Team green (vanilla)"), out);
            // In service mode only the provider is asked, so Dave has a team and Erin has none.
            // The mode is set back to auto before returning, because the server is shared.
            assertEquals(List.of(true, false), sync(() -> {
                plugin().getConfig().set("teams.provider", "service");
                plugin().getTeamService().reload();
                List<Boolean> found = List.of(plugin().getTeamService().getTeam(Bukkit.getPlayerExact("Dave")).isPresent(),
                        plugin().getTeamService().getTeam(Bukkit.getPlayerExact("Erin")).isPresent());
                plugin().getConfig().set("teams.provider", "auto");
                plugin().getTeamService().reload();
                return found;
            }));
        } finally {
            // Unregistered so the provider cannot reach later tests on the shared server.
            Bukkit.getServicesManager().unregister(guilds);
        }
    }
}
