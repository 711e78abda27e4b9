package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.standin.StandInServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player commands, typed by players (and the console) on one stand-in server. */
class PlayerCommandsTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        Path config = dir.resolve("plugins/BasicStats/config.yml");
        Files.createDirectories(config.getParent());
        // The configuration is written before the server starts, so the first load already uses
        // English and one decimal place; the source path is resolved from the working directory,
        // and a replace whose text is not found leaves that setting as shipped.
        Files.writeString(config, Files.readString(Path.of("../src/main/resources/config.yml"))
                .replace("language: de", "language: en").replace("decimal-places: 2", "decimal-places: 1"));
        server = StandInServer.start(dir);
        // PLAY_ONE_MINUTE counts ticks at 20 per second, so 144000 gives Alice 2 h, 36000 gives
        // Bob 0.5 h and 720000 gives Dave 10 h, the figures the playtime, leaderboard and team
        // tests expect. Dave, Rita and Sam join and quit, so they are known but offline, which
        // leaves five players online. The trailing tick and wait give scheduled work time to run
        // before any test reads the results.
        run("stat Alice DEATHS 3", "stat Alice MOB_KILLS 40", "stat Alice PLAY_ONE_MINUTE 144000", "stat Bob JUMP 77",
                "stat Bob PLAYER_KILLS 2", "stat Bob PLAY_ONE_MINUTE 36000", "stat Dave PLAY_ONE_MINUTE 720000", "join Dave", "quit Dave",
                "stat Rita PLAYER_KILLS 100", "stat Rita JUMP 10000", "stat Sam PLAYER_KILLS 100", "stat Sam JUMP 40",
                "stat Sam WALK_ONE_CM 200000", "stat Pia JUMP 50", "join Rita", "quit Rita", "join Sam", "quit Sam", "join Alice", "join Bob",
                "join Carol op", "join Erin", "join Pia", "break Alice STONE", "break Alice STONE", "damage Alice 2.5", "hit Alice ZOMBIE 4", "tick 2", "wait 1");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A newline follows each line's output, so the tab tests can match a whole completion line
     * ending in a newline, and the uptime regex can anchor on line breaks.
     */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    static void has(String out, String... parts) {
        // The failure message carries the whole output, so a mismatch shows what the server
        // actually printed.
        for (String part : parts) assertTrue(out.contains(part), part + " not in:\n" + out);
    }

    /** The harmless mistakes: Erin lacks the node, the console is no player, a name nobody has. */
    static void mistakes(String node, String command, String consoleCommand, String unknownName) {
        // Only Erin loses the node, so the other players keep their permissions. The revocation is
        // never undone, so Erin cannot be used for a positive check of the same node.
        run("perm Erin " + node + " false");
        has(run("Erin " + command), "[Erin] You lack the permission " + node + ".");
        // A null argument skips that check, for commands the console may run or that take no
        // player name.
        if (consoleCommand != null) has(run(consoleCommand), "[console] Only players can use this.");
        if (unknownName != null) has(run("Alice " + unknownName), "[Alice] Player Nobody was not found.");
    }

    @Test
    void helpHidesAdminLinesAndLinksSupport() {
        // A player's help must carry the suggest, run and url actions but no administration lines;
        // the console's help below must show them.
        String player = run("Alice /basicstats");
        has(player, "/basicstats compare <player> {suggest:/basicstats compare }", "/basicstats daily {run:/basicstats daily}",
                "Troubleshooting guide {url:https://support.example/help.html}", "Community Discord {url:https://chat.example/invite}");
        for (String admin : new String[] {"Administration", "/basicstats reset", "/basicstats reload", "/basicstats season start", "/basicstats explorer"}) {
            assertFalse(player.contains(admin), admin);
        }
        has(run("/basicstats help"), "[console] Administration", "/basicstats reload {run:/basicstats reload}");
        mistakes("basicstats.use", "/basicstats", null, null);
    }

    @Test
    void statsOfSelfAndOthers() {
        // The expected values come from the seed: three deaths, 40 mob kills, two STONE breaks,
        // 2.5 damage taken and one hit of 4 dealt.
        has(run("Alice /stats"), "[Alice] Statistics of Alice", "Deaths: 3", "Mob kills: 40", "Playtime: 2 h", "Blocks broken: 2",
                "Damage dealt: 4", "Damage taken: 2.5");
        // The console can look up Dave while he is offline, and his 720000 ticks show as 10 h.
        has(run("Alice /basicstats stats Bob", "/stats Dave"), "[Alice] Statistics of Bob", "[Alice] Jumps: 77", "[console] Playtime: 10 h");
        mistakes("basicstats.stats.others", "/stats Bob", null, null);
        // The first call revokes only the node for viewing others. This call revokes the base node
        // and also covers the console and an unknown name.
        mistakes("basicstats.stats", "/stats", "/stats", "/stats Nobody");
    }

    @Test
    void compareWithAnotherPlayer() {
        // Each line pairs the caller's value with the other player's, so Alice's 40 mob kills face
        // Bob's 0, and Bob's 77 jumps face Alice's 0.
        has(run("Alice /basicstats compare Bob"), "You vs Bob", "Mob kills: 40 vs 0", "Jumps: 0 vs 77", "Damage dealt: 4 vs 0");
        has(run("Alice /basicstats compare"), "Usage: /basicstats compare <player>");
        mistakes("basicstats.compare", "/basicstats compare Bob", "/basicstats compare Bob", "/basicstats compare Nobody");
    }

    @Test
    void uptimeAndSession() {
        String out = run("Alice /uptime", "/basicstats uptime", "Alice /session", "Alice /basicstats session");
        // The (?s) flag lets .* cross lines. The pattern allows one minute digit and two second
        // digits, so it holds only while the server has been up for less than ten minutes.
        assertTrue(out.matches("(?s)\\[Alice] Uptime: \\dm \\d\\ds\n\\[console] Uptime: .*\\[Alice] Session: \\dm \\d\\ds\n.*"), out);
        mistakes("basicstats.uptime", "/uptime", null, null);
        mistakes("basicstats.session", "/session", "/session", null);
    }

    @Test
    void deathLogShowsOwnDeathsWithRankLoss() {
        // The death is placed in world at 0, 64, 0; the expected loss of 50 rank points must
        // appear both in the death log and as the death penalty in the rank view.
        has(run("death Carol Carol drowned", "tick 1", "Carol /deathlog", "Carol /basicstats rank"), "[Carol] Your recent deaths",
                "You drowned (world x:0 y:64 z:0)", "Rank points lost: 50", "Death penalty: 50");
        has(run("Bob /basicstats deathlog"), "[Bob] No deaths recorded.");
        mistakes("basicstats.deathlog", "/deathlog", "/deathlog", null);
    }

    @Test
    void sidebarToggles() {
        // The tick 40 gives the display time to refresh before show prints what Alice sees; the
        // second toggle turns the sidebar off, so it shows "(none)".
        has(run("Alice /sidebar", "tick 40", "show Alice"), "Display turned on.", "[Alice] [sidebar] Deaths: 3", "[sidebar] Mob kills: 40");
        has(run("Alice /basicstats sidebar", "show Alice"), "Display turned off.", "[Alice] [sidebar] (none)");
        mistakes("basicstats.sidebar", "/sidebar", "/sidebar", null);
    }

    @Test
    void displayMode() {
        has(run("Carol /basicstats display bossbar", "tick 40", "show Carol", "Carol /basicstats display"), "Display mode set to bossbar.",
                "[Carol] [bossbar] Carol", "[Carol] Display mode: bossbar");
        // An unknown mode is refused with the usage line rather than being stored.
        has(run("Carol /basicstats display foo"), "Usage: /basicstats display [sidebar|actionbar|bossbar|none]");
        mistakes("basicstats.display", "/basicstats display", "/basicstats display none", null);
    }

    @Test
    void settingsForDisplayLayoutAndNotifications() {
        // Two toggles in a row are expected to switch from none to sidebar; an unknown layout name
        // later lists the available layouts instead of changing the layout.
        has(run("Bob /basicstats settings", "Bob /basicstats settings toggle", "Bob /basicstats settings toggle"), "Layout: default",
                "layouts: default", "Display mode: none", "Display mode: sidebar");
        has(run("Bob /basicstats settings display actionbar", "Bob /basicstats settings layout default", "Bob /basicstats settings layout x"),
                "Display mode: actionbar", "[Bob] Layout: default", "Available layouts: default");
        has(run("Bob /basicstats settings notifications rank off", "Bob /basicstats settings notifications", "Bob /basicstats settings notifications goal toggle"),
                "Notifications for rank: OFF", "[Bob] rank: OFF", "[Bob] goal: ON", "Notifications for goal: OFF");
        // An unknown notification type and an unknown display mode are each answered with an error
        // line.
        has(run("Bob /basicstats settings notifications foo on", "Bob /basicstats settings display x"), "Unknown type foo.",
                "Usage: /basicstats settings [toggle|display|layout|notifications]");
        mistakes("basicstats.settings", "/basicstats settings", "/basicstats settings", null);
    }

    @Test
    void leaderboards() {
        // Playtime is ranked in hours with one decimal place: Dave 10, Alice 2, Bob 0.5.
        has(run("Alice /topstats"), "Top 10: Playtime (h) (lifetime)", "1. Dave: 10", "2. Alice: 2", "3. Bob: 0.5");
        // The jump ranking follows the seed: Rita 10000, Bob 77, Pia 50 in third place, then Sam
        // 40 in fourth.
        has(run("/basicstats top jumps"), "[console] 1. Rita: 10000", "2. Bob: 77", "4. Sam: 40");
        // Asking for the rank board with the daily period is answered with a notice and no board.
        has(run("Alice /basicstats top rank", "Alice /topstats rank daily"), "Top 10: Rank points (lifetime)", "1. Sam: 382",
                "The rank leaderboard exists only for lifetime.");
        has(run("Alice /topstats foo", "Alice /topstats jumps monthly"), "Unknown stat: foo", "Unknown period: monthly.");
        mistakes("basicstats.topstats", "/topstats", null, null);
    }

    @Test
    void dailyAndWeeklyGrowSinceTheirBaselines() {
        // The first call sets each period's baseline, so both counts start at zero.
        has(run("Pia /daily", "Pia /basicstats weekly"), "Today's statistics of Pia", "Blocks broken today: 0", "Blocks broken this week: 0");
        // Two breaks after the baseline, plus a short wait for them to be counted, give 2 for both
        // periods and put Pia first on the daily board.
        has(run("break Pia STONE", "break Pia DIRT", "wait 0.6", "Pia /basicstats daily", "Pia /weekly", "Alice /topstats blocks-broken daily"),
                "Blocks broken today: 2", "Blocks broken this week: 2", "Top 10: Blocks broken (daily)", "1. Pia: 2");
        mistakes("basicstats.daily", "/daily", "/daily", null);
        mistakes("basicstats.weekly", "/weekly", "/basicstats weekly", null);
    }

    @Test
    void goals() {
        // Percentages follow from the seed: playtime 2 of 10 is 20%, and blocks 2 of 1000 is 0.2%,
        // which shows as 0%.
        has(run("Alice /goals", "Alice /basicstats goals"), "[Alice] Goals", "Break blocks: 2/1000 (0%)", "Gather playtime: 2/10 (20%)",
                "Defeat mobs: 40/100 (40%)");
        mistakes("basicstats.goals", "/goals", "/goals", null);
    }

    @Test
    void achievementsOfSelfAndOthers() {
        // Progress beyond the target stays visible as 2/1 while the percentage stops at 100 and
        // the entry counts as complete.
        has(run("Alice /basicstats achievements"), "First Steps: Play for one hour. 2/1 (100%, complete)",
                "Hunter: Defeat 100 mobs. 40/100 (40%, in progress)");
        has(run("Alice /basicstats achievements Dave"), "Achievements of Dave", "Hunter: Defeat 100 mobs. 0/100 (0%, in progress)");
        mistakes("basicstats.achievements", "/basicstats achievements", "/basicstats achievements", "/basicstats achievements Nobody");
    }

    @Test
    void profile() {
        // Alice has mob kills only, so her kills are 40. Dave's 10 h meet the 10-hour playtime
        // goal, which gives him 1 of 3 goals against Alice's 0.
        has(run("Alice /basicstats profile"), "Profile of Alice", "Kills: 40", "Deaths: 3", "Goals: 0/3");
        has(run("/basicstats profile Dave"), "[console] Profile of Dave", "Playtime: 10 h", "Goals: 1/3");
        mistakes("basicstats.profile", "/basicstats profile", "/basicstats profile", "/basicstats profile Nobody");
    }

    @Test
    void playtimeFirstJoinAndOnline() {
        // The first-join date is taken from today's local date in the same dd.MM.yyyy form the
        // output uses, because every player first joined during setup.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        has(run("Alice /playtime", "/basicstats playtime Dave", "Alice /firstjoin", "/basicstats firstjoin Dave"), "Playtime of Alice: 2 h",
                "Playtime of Dave: 10 h", "First join of Alice: " + today, "First join of Dave: " + today);
        // Dave, Rita and Sam quit during setup, which leaves the five names listed in order.
        has(run("Alice /online", "/basicstats online"), "[Alice] Online (5): Alice, Bob, Carol, Erin, Pia", "[console] Online (5)");
        mistakes("basicstats.playtime", "/playtime", "/playtime", "/playtime Nobody");
        mistakes("basicstats.firstjoin", "/firstjoin", "/basicstats firstjoin", "/firstjoin Nobody");
        mistakes("basicstats.online", "/online", null, null);
    }

    @Test
    void rankListAndDetails() {
        // The rank list marks the caller's own rank with » for players; the console's list has no
        // marker.
        has(run("Alice /basicstats rank Rita", "Carol /basicstats rank list", "/basicstats rank list"), "[Alice] Rank of Rita",
                "Rank: Coal Block, next: Coal", "[Carol] » Cobblestone: 0-99", "[console]   Cobblestone: 0-99");
        has(run("Alice /basicstats rank details Rita"), "[Alice] Rank factors of Rita",
                "Player kills: 100% of 100 (weight 10, +220)", "Jumps: 100% of 10000 (weight 10, +220)");
        mistakes("basicstats.rank", "/basicstats rank list", "/basicstats rank", "/basicstats rank details Nobody");
    }

    @Test
    void streak() {
        // No player has a streak yet, so zero days with a best of zero is expected.
        has(run("Alice /basicstats streak", "/basicstats streak Dave"), "[Alice] Streak of Alice", "Streak: 0 days, best 0",
                "[console] Streak of Dave", "mode playtime");
        mistakes("basicstats.streak", "/basicstats streak", "/basicstats streak", "/basicstats streak Nobody");
    }

    @Test
    void teamSumsItsMembers() {
        has(run("Carol /basicstats team"), "[Carol] No team.");
        // The team sums its three members: 2 + 0.5 + 10 = 12.5 h playtime, Alice's 40 mob kills
        // plus Bob's 2 player kills = 42 kills, and only Alice's 3 deaths.
        has(run("team Red Alice Bob Dave", "Bob /basicstats team", "/basicstats team Dave"), "[Bob] Team Red (vanilla)", "Members: 3",
                "Playtime: 12.5 h", "Kills: 42", "Deaths: 3", "[console] Blocks broken: 2");
        mistakes("basicstats.team", "/basicstats team", "/basicstats team", "/basicstats team Nobody");
    }

    @Test
    void tabCompletion() {
        // Completions are filtered by the typed prefix and printed comma-separated on one line.
        has(run("tab /basicstats reset A"), "[tab] Alice\n");
        has(run("tab /basicstats reset Alice d"), "[tab] deaths, damage-dealt, damage-taken, daily\n");
        has(run("tab /basicstats reset Alice deaths c"), "[tab] confirm\n");
        has(run("tab Alice /basicstats top jumps w", "tab Alice /basicstats settings notifications rank o", "tab Alice /stats B"),
                "[tab] weekly\n", "[tab] on, off\n", "[tab] Bob\n");
    }

    @Test
    void plainUrlsAndCommandsInMessagesBecomeClickable() {
        Main main = (Main) server.plugin();
        // The message is scheduled 20 ticks ahead, and the tick 40 below advances the server past
        // it so the console receives it.
        Bukkit.getScheduler().runTaskLater(main, () -> main.getMessageService().send(Bukkit.getConsoleSender(), main.getMessageService()
                .render("<aqua>https://x.example/a</aqua> or <yellow>/season top</yellow> <red>/other</red>", Map.of())), 20);
        String out = run("tick 40");
        has(out, "https://x.example/a {url:https://x.example/a}", "/season top {run:/season top}");
        // Only /season top is expected to get a run action; the red /other must stay plain text.
        assertFalse(out.contains("{run:/other}"), out);
    }

    @Test
    void rankScoreWeighsFactorsAddsDiversityBonusAndGates() {
        // Rita's raw 439 plus a 4% bonus would be about 457, but the cap of 299 holds her at 299.
        // Sam's raw 360 plus 6% is 381.6, which shows as 382. The expected lines pair two factors
        // with 4% and three with 6%.
        has(run("Alice /basicstats rank Rita"), "Rank points: 299/2700, activity 299", "raw 439, coverage 15%, factors 2, bonus 4%, cap 299");
        has(run("/basicstats rank Sam"), "Rank points: 382/2700, activity 382", "raw 360, coverage 23%, factors 3, bonus 6%, cap none");
    }

    @Test
    void periodBaselineOfAnEarlierDayStartsAfresh() {
        // The first call stores today's baseline. Writing a zero baseline under an earlier day's
        // key then replaces it. Pia has 50 jumps, so a zero baseline counted as today would show
        // 50; the expected 0 means a fresh baseline was taken.
        run("Pia /daily");
        ((Main) server.plugin()).getDataStore().savePeriod(Bukkit.getOfflinePlayer("Pia").getUniqueId(), "daily", "2000-01-01", StatsSnapshot.zero());
        has(run("Pia /daily"), "Jumps today: 0");
    }
}
