/*
 * Exercises the admin commands end to end. Each test writes the bundled config.yml, with text
 * edits applied, into a temporary folder and starts a StandInServer on it. It then feeds the
 * server scripted lines (joins, stat changes, block breaks, waits, ticks and commands from a
 * player or the console) and checks the collected output or the files left under
 * plugins/BasicStats. Each reply carries its receiver in brackets, such as "[Alice]" or
 * "[console]", so an assertion can tell who saw what. Some tests stop and restart the server
 * themselves to check what survives on disk.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.standin.StandInServer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin jobs: info, debug, reset, backups, vanilla import, seasons, reload, the data file and the settings check. */
class AdminCommandsTest {
    /**
     * A fresh folder per test, so one test's config, data file and backups never reach the next.
     */
    @TempDir
    Path dir;
    StandInServer server;

    @AfterEach
    void stop() {
        // A test that fails inside start() can leave server null, hence the check.
        if (server != null) server.stop();
    }

    /** Writes the shipped config.yml with each "old=>new" edit applied, then starts the server. */
    void start(String... edits) throws IOException {
        String config;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each edit replaces every occurrence of its old text, and the assertion fails the test
        // when that text is missing, so a changed config.yml shows up here instead of an edit that
        // quietly does nothing.
        for (String edit : edits) {
            String[] parts = edit.split("=>");
            assertTrue(config.contains(parts[0]), parts[0]);
            config = config.replace(parts[0], parts[1]);
        }
        // Created up front so backups() can list the folder even in tests that never make a
        // backup.
        Files.createDirectories(file("backups"));
        Files.writeString(file("config.yml"), config);
        server = StandInServer.start(dir);
    }

    /**
     * Every plug-in file lives under plugins/BasicStats in the temp folder; file("") gives that
     * folder itself.
     */
    Path file(String name) {
        return dir.resolve("plugins/BasicStats").resolve(name);
    }

    /**
     * Runs the lines in order and joins their outputs with newlines, so one assertion can search
     * the replies to several commands.
     */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /**
     * Only names starting with "data-" count; text order puts the older of the
     * data-yyyyMMdd-HHmmss names used here first.
     */
    List<String> backups() throws IOException {
        try (Stream<Path> files = Files.list(file("backups"))) {
            return files.map(path -> path.getFileName().toString()).filter(name -> name.startsWith("data-")).sorted().toList();
        }
    }

    @Test
    void infoShowsVersionStorageAndBackups() throws IOException {
        start();
        run("join Alice op");
        // The same command from an op player and from the console; the default config answers in
        // German.
        String out = run("Alice /basicstats info", "/basicstats info");
        assertTrue(out.contains("[Alice] Version: 1.0.0"), out);
        assertTrue(out.contains("[console] Speicher: data.yml") && out.contains("[console] Sicherungen: enabled"), out);
    }

    @Test
    void debugReportsTheSettingThatStartCouldNotCorrect() throws IOException {
        // The unsupported language falls back to de, while "maybe" for a boolean cannot be
        // corrected and stays as the single reported error.
        start("language: de=>language: fr", "backups:\n  enabled: true=>backups:\n  enabled: maybe");
        run("join Alice op");
        String out = run("Alice /basicstats debug", "/basicstats debug");
        assertTrue(out.contains("[Alice] Plug-in: 1.0.0, API 1.17, Sprache de"), out);
        assertTrue(out.contains("[console] Zustand: ERRORS (1 Fehler"), out);
        assertTrue(out.contains("[console] Fehler: backups.enabled - must be true or false"), out);
    }

    @Test
    void settingsOutOfRangeAreCorrectedAtStartAndWrittenBack() throws IOException {
        // A 0 outside the range takes the default; any other value is clamped; a bad choice takes the default.
        start("  size: 10=>  size: 80", "  keep: 10=>  keep: 0", "interval-minutes: 30=>interval-minutes: -5",
            "number-style: plain=>number-style: fancy");
        // The corrections are written back: size 80 is clamped to 50, keep 0 becomes the default
        // 10, interval -5 is clamped to 1 and fancy becomes plain.
        String config = Files.readString(file("config.yml"));
        assertTrue(config.contains("  size: 50\n") && config.contains("  keep: 10\n"), config);
        assertTrue(config.contains("  interval-minutes: 1\n") && config.contains("number-style: plain"), config);
    }

    @Test
    void resetNeedsAnOnlinePlayerAndConfirmThenClearsStatDailyAndAll() throws IOException {
        start();
        // Rita breaks one block and places one, so later checks can show which counters a reset
        // cleared.
        run("join Alice op", "join Rita", "Rita /basicstats daily", "stat Rita DEATHS 3", "break Rita STONE", "place Rita DIRT");
        // A reset without confirm and a reset for the offline Zoe both change nothing, so blocks
        // broken still reads 1.
        String out = run("/basicstats reset Rita blocks-broken now", "/basicstats reset Zoe all confirm", "wait 1",
            "/basicstats stats Rita");
        assertTrue(out.contains("[console] Zum Zurücksetzen von blocks-broken bei Rita"), out);
        assertTrue(out.contains("[console] Zoe muss zum Zurücksetzen online sein."), out);
        assertTrue(out.contains("[console] Abgebaute Blöcke: 1"), out);

        // Each confirmed reset clears only the named stat; placed blocks stay at 1 both overall
        // and for today.
        out = run("Alice /basicstats reset Rita blocks-broken confirm", "/basicstats reset Rita deaths confirm", "wait 1",
            "/basicstats stats Rita", "Rita /basicstats daily");
        assertTrue(out.contains("[Alice] blocks-broken von Rita zurückgesetzt."), out);
        assertTrue(out.contains("[console] Abgebaute Blöcke: 0") && out.contains("[console] Tode: 0"), out);
        assertTrue(out.contains("[console] Platzierte Blöcke: 1") && out.contains("[Rita] Heute platzierte Blöcke: 1"), out);

        // daily clears only today's counters, all clears the rest, and an unknown stat name is
        // refused.
        out = run("/basicstats reset Rita daily confirm", "Rita /basicstats daily", "/basicstats reset Rita all confirm",
            "/basicstats reset Rita jumps-high confirm", "wait 1", "/basicstats stats Rita");
        assertTrue(out.contains("[Rita] Heute platzierte Blöcke: 0") && out.contains("[console] Platzierte Blöcke: 0"), out);
        assertTrue(out.contains("[console] Unbekannter Typ: jumps-high"), out);
        // After the all reset, no counters section is left in data.yml.
        assertFalse(Files.readString(file("data.yml")).contains("counters"));
    }

    @Test
    void manualBackupCopiesDataFileEvenWithScheduledBackupsOff() throws IOException {
        start("backups:\n  enabled: true=>backups:\n  enabled: false");
        run("join Alice op", "join Bob", "break Alice STONE");
        String out = run("Bob /basicstats backup", "Alice /basicstats backup");
        // Bob is not op, so he lacks the basicstats.backup permission.
        assertTrue(out.contains("[Bob] Dir fehlt die Berechtigung basicstats.backup."), out);
        assertTrue(out.contains("[Alice] Sicherung erstellt."), out);
        assertEquals(1, backups().size());
        // The backup has the same text as data.yml, which already holds Alice's one broken block.
        assertEquals(Files.readString(file("data.yml")), Files.readString(file("backups/" + backups().get(0))));
        assertTrue(Files.readString(file("data.yml")).contains("blocks-broken: 1"));
    }

    @Test
    void scheduledBackupPrunesToTheNewestKept() throws IOException {
        Files.createDirectories(file("backups"));
        // Three old backups, dated 1, 2 and 3 days after the epoch.
        for (int day = 1; day <= 3; day++) {
            Path old = Files.writeString(file("backups/data-2020010" + day + "-000000.yml"), "data-version: 1\n");
            Files.setLastModifiedTime(old, FileTime.fromMillis(day * 86_400_000L));
        }
        // With a one-minute interval and keep 2, tick 1200 (60 seconds at 20 ticks per second)
        // runs one scheduled backup. Of the four files, the day 3 file and the new one holding
        // Alice remain, so the day 1 and day 2 files are pruned.
        start("interval-minutes: 30=>interval-minutes: 1", "  keep: 10=>  keep: 2");
        run("join Alice", "tick 1200");
        List<String> kept = backups();
        assertEquals(2, kept.size(), kept.toString());
        assertEquals("data-20200103-000000.yml", kept.get(0));
        assertTrue(Files.readString(file("backups/" + kept.get(1))).contains("name: Alice"));
    }

    static String offlineUuid(String name) {
        // Builds the offline-mode player UUID from the name, so the test can name the stats files
        // and find the players in data.yml.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void vanillaImportPreviewsThenImportsFromStatsFilesIncludingANeverOnlinePlayer() throws IOException {
        // Vanilla stats files sit in world/stats as uuid.json. Dave never joins; Alice joins and
        // also breaks one block live.
        Path stats = Files.createDirectories(dir.resolve("world/stats"));
        Files.writeString(stats.resolve(offlineUuid("Dave") + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:deaths\":4,"
            + "\"minecraft:damage_dealt\":25,\"minecraft:damage_taken\":13},\"minecraft:mined\":{\"minecraft:stone\":7,"
            + "\"minecraft:dirt\":3},\"minecraft:crafted\":{\"minecraft:stick\":8}},\"DataVersion\":3953}");
        Files.writeString(stats.resolve(offlineUuid("Alice") + ".json"),
            "{\"stats\":{\"minecraft:mined\":{\"minecraft:stone\":5}},\"DataVersion\":3953}");
        start();
        run("join Alice op", "break Alice STONE");
        String out = run("/basicstats import vanilla", "/basicstats import vanilla Zed");
        // The preview sums Dave's mined stone 7 and dirt 3 to 10 blocks broken, and shows damage
        // divided by 10 (25 gives 2.5, 13 gives 1.3).
        assertTrue(out.contains("[console] 2 Spieler gefunden: 2 zu importieren, 0 bereits importiert, 1 Zähler bleiben."), out);
        assertTrue(out.contains("Abgebaute Blöcke 10, hergestellte Items 8, Schaden verursacht 2.5, Schaden erlitten 1.3"), out);
        assertTrue(out.contains("[console] Spieler Zed wurde nicht gefunden."), out);
        // The preview writes nothing: the data file is either absent or does not mention Dave.
        assertFalse(Files.exists(file("data.yml")) && Files.readString(file("data.yml")).contains(offlineUuid("Dave")));

        // The first confirm imports both players; the second finds nothing left to import.
        out = run("Alice /basicstats import vanilla confirm", "/basicstats import vanilla confirm");
        assertTrue(out.contains("[Alice] 2 Spieler importiert (1 Zähler blieben)."), out);
        assertTrue(out.contains("[console] Nichts zu importieren."), out);
        String data = Files.readString(file("data.yml"));
        // Dave's damage dealt of 25 is stored as 250.
        assertTrue(data.contains(offlineUuid("Dave") + ":") && data.contains("damage-dealt: 250") && data.contains("items-crafted: 8"), data);
        // Dave's imported 10 sits next to Alice's live count of 1.
        assertTrue(data.contains("blocks-broken: 10") && data.contains("blocks-broken: 1\n"), data);
        assertEquals(1, backups().size());
    }

    @Test
    void reloadAppliesAndWritesBackAChangedSetting() throws IOException {
        start();
        Path config = file("config.yml");
        // Both files change while the server runs, so only the reload can pick them up. Size 0 is
        // out of range and is written back as 10.
        Files.writeString(config, Files.readString(config).replace("language: de", "language: en").replace("  size: 10", "  size: 0"));
        // A messages file with a syntax error is kept as it is; the defaults stand in for it.
        Files.writeString(file("messages/messages_en.yml"), "info:\n  storage: [\n");
        run("join Bob");
        String out = run("/basicstats reload", "Bob /basicstats info");
        assertTrue(out.contains("[console] BasicStats reloaded.") && out.contains("[Bob] Storage: data.yml"), out);
        assertTrue(Files.readString(config).contains("  size: 10\n"));
        assertEquals("info:\n  storage: [\n", Files.readString(file("messages/messages_en.yml")));
    }

    /**
     * Edit strings for start(): SEASONS switches seasons on, and REWARDS gives place 1 a command
     * whose placeholders are filled at season end.
     */
    static final String SEASONS = "seasons:\n  enabled: false=>seasons:\n  enabled: true";
    static final String REWARDS = "  rewards: []=>  rewards: [{place: 1, commands: [\"say %player% won %season% place %place%\"]}]";

    @Test
    void seasonStartTopEndAndHistory() throws IOException {
        start(SEASONS, REWARDS);
        run("join Alice op", "join Bob");
        // Bob lacks permission, 0 days is outside 1 to 365, and a second start while a season runs
        // is refused.
        String out = run("Bob /basicstats season start Cup 7", "/basicstats season start Summer Cup 0",
            "Alice /basicstats season start Summer Cup 7", "/basicstats season start Again 7");
        assertTrue(out.contains("[console] Die Tage müssen eine Zahl von 1 bis 365 sein."), out);
        assertTrue(out.contains("[Alice] Saison Summer Cup für 7 Tage gestartet.") && out.contains("[console] Es läuft bereits"), out);
        out = run("break Bob STONE", "break Bob STONE", "wait 1", "Bob /basicstats season", "/basicstats season top blocks-broken",
            "/basicstats season top points");
        // Seven days less the time already run shows as 6d 23h; the id begins with the lower-case
        // name joined by a hyphen.
        assertTrue(out.contains("[Bob] Saison Summer Cup (summer-cup-") && out.contains("): active, noch 6d 23h"), out);
        assertTrue(out.contains("[console] 1. Bob: 2") && out.contains("[console] Saison-Bestenliste: points"), out);

        // end without confirm only asks. After confirm the reward command runs, history lists Bob
        // and the status reads inactive.
        out = run("/basicstats season end", "Alice /basicstats season end confirm", "/basicstats season history", "/basicstats season");
        assertTrue(out.contains("[console] Zum Beenden der Saison"), out);
        assertTrue(out.contains("[console] [Server] Bob won Summer Cup place 1") && out.contains("[Alice] Saison Summer Cup ist beendet."), out);
        assertTrue(out.contains("[console] 1. Bob: 0,0") && out.contains("): inactive"), out);
        // Stopping the server writes the ended state to data.yml.
        server.stop();
        assertTrue(Files.readString(file("data.yml")).contains("  active: false\n"));
    }

    @Test
    void seasonResetRestartsTheActiveSeasonFromNow() throws IOException {
        start(SEASONS);
        run("join Alice op", "/basicstats season start Winter 1", "break Alice STONE", "wait 1");
        String out = run("/basicstats season reset", "/basicstats season top blocks-broken", "Alice /basicstats season reset confirm",
            "wait 1", "/basicstats season top blocks-broken", "/basicstats season end confirm", "/basicstats season reset confirm");
        assertTrue(out.contains("[console] Zum Zurücksetzen der Saison") && out.contains("[Alice] Saison zurückgesetzt."), out);
        // "1. Alice: 1" appears exactly once: on the board before the confirmed reset, but not on
        // the board after it.
        assertEquals(1, out.split("1. Alice: 1").length - 1, out);
        // Once the season has ended, reset has nothing to act on.
        assertTrue(out.contains("[console] Es läuft keine Saison."), out);
    }

    @Test
    void seasonEndsOnItsOwnAndRunsRewardsAsConsole() throws IOException {
        start(SEASONS, REWARDS);
        run("join Alice", "/basicstats season start Flash 1", "break Alice STONE", "quit Alice");
        // The stored end is moved into the past; the minute check then ends the season.
        var store = ((Main) server.plugin()).getDataStore();
        var state = store.getSeasonState();
        store.saveSeasonState(new com.selsator.basicstats.services.DataStore.SeasonState(true, state.id(), state.name(), state.startAt(), 1L, 0L));
        // The minute check finds the season over, runs the reward command as the console (hence
        // the [Server] prefix) and ends the season.
        String out = run("tick 1200");
        assertTrue(out.contains("[console] [Server] Alice won Flash place 1"), out);
        assertTrue(out.contains("[console] Saison Flash ist beendet."), out);
        assertTrue(run("/basicstats season history").contains("[console] 1. Alice: 0,0"));
    }

    @Test
    void dataFileIsSavedAndLoadedAgainAfterARestart() throws IOException {
        start();
        run("join Alice", "break Alice STONE", "break Alice STONE", "place Alice DIRT", "death Alice fell");
        // Stopping writes data.yml; a new server on the same folder reads it back.
        server.stop();
        assertTrue(Files.readString(file("data.yml")).contains("blocks-broken: 2"));
        server = StandInServer.start(dir);
        String out = run("/basicstats stats Alice");
        assertTrue(out.contains("[console] Abgebaute Blöcke: 2") && out.contains("[console] Platzierte Blöcke: 1"), out);
    }

    @Test
    void corruptDataFileIsKeptAsideAndTheNewestBackupRestored() throws IOException {
        start();
        run("join Alice op", "break Alice STONE", "break Alice STONE", "Alice /basicstats backup");
        server.stop();
        // Only the manual backup exists at this point, so it is the one returned.
        String newest = backups().get(0);
        // An older backup with a larger count, dated one day after the epoch: a restore that
        // picked it would show 99 instead of 2.
        Path older = Files.writeString(file("backups/data-20200101-000000.yml"),
            Files.readString(file("backups/" + newest)).replace("blocks-broken: 2", "blocks-broken: 99"));
        Files.setLastModifiedTime(older, FileTime.fromMillis(86_400_000L));
        // Unparseable YAML in place of the data file.
        Files.writeString(file("data.yml"), "players: [broken\n  : :");
        server = StandInServer.start(dir);
        // The count of 2 shows that the newest backup was restored, and the broken file is kept
        // aside as data.yml.corrupt-*.
        assertTrue(run("/basicstats stats Alice").contains("[console] Abgebaute Blöcke: 2"));
        try (Stream<Path> files = Files.list(file(""))) {
            assertTrue(files.anyMatch(path -> path.getFileName().toString().startsWith("data.yml.corrupt-")));
        }
        server.stop();
        assertTrue(Files.readString(file("data.yml")).contains("blocks-broken: 2"));
    }
}
