/*
 * Checks the in-game menus, each test with its own temp directory and StandInServer stopped in
 * finally. The stats menu must show values, cancel every click and drag, and switch the display
 * from slot 49. The setup menu opens only for ops with the setup permission, writes changes to
 * config.yml, clears the backup schedule and queues a Discord test to a LocalHttps endpoint. The
 * last test checks that a reload tells only the op about setup.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.standin.StandInServer;
import com.sun.net.httpserver.HttpsServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {
    @Test
    void statsMenuShowsValuesMovesNothingAndTogglesDisplay(@TempDir Path dir) {
        StandInServer server = StandInServer.start(dir);
        try {
            server.run("stat Alice DEATHS 3");
            server.run("join Alice");
            server.run("Alice /basicstats menu");
            String shown = server.run("show Alice");
            // Slot 10 shows the deaths preset to 3 before joining, and the leaderboard lists the
            // player first.
            assertTrue(shown.contains("10: SKELETON_SKULL x1 \"Tode: 3\"") && shown.contains("#1 Alice"), shown);
            // Clicks, a shift-click on slot 60 and drags are all cancelled, so no item leaves the
            // menu.
            assertTrue(server.run("click Alice 10").contains("cancelled"));
            assertTrue(server.run("click Alice 60 shift").contains("cancelled"));
            assertTrue(server.run("drag Alice 10 11").contains("cancelled"));
            // Slot 49 switches the display on: the item becomes LIME_DYE and the sidebar appears.
            server.run("click Alice 49");
            shown = server.run("show Alice");
            assertTrue(shown.contains("49: LIME_DYE") && shown.contains("[sidebar] BasicStats"), shown);
            // After display none the switch turns the display on in the default mode.
            server.run("Alice /basicstats display none");
            server.run("Alice /basicstats menu");
            server.run("click Alice 49");
            shown = server.run("show Alice");
            assertTrue(shown.contains("49: LIME_DYE") && shown.contains("Modus: sidebar") && shown.contains("[sidebar] BasicStats"), shown);
        } finally {
            server.stop();
        }
    }

    @Test
    void setupSwitchesModuleOnlyForOps(@TempDir Path dir) throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpsServer https = LocalHttps.start(exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        StandInServer server = StandInServer.start(dir);
        try {
            Main plugin = (Main) server.plugin();
            server.run("join Carol");
            server.run("Carol /basicstats setup");
            // A player without op gets no inventory opened.
            assertTrue(server.run("show Carol").contains("[inventory] (none)"));
            server.run("join Admin op");
            server.run("Admin /basicstats setup");
            // Backups are scheduled at start, so the next backup time is set; slot 10 turns them
            // off in config.yml and clears the time to 0.
            assertTrue(plugin.getNextBackupAtMillis() > 0);
            server.run("click Admin 10");
            assertFalse(YamlConfiguration.loadConfiguration(dir.resolve("plugins/BasicStats/config.yml").toFile()).getBoolean("backups.enabled"));
            assertEquals(0L, plugin.getNextBackupAtMillis());
            // Turning Discord on queues the webhook test, and the admin is told whether it was.
            assertTrue(server.run("click Admin 16").contains("Kein Discord-Test gesendet"));
            server.run("click Admin 16");
            plugin.getConfig().set("notifications.discord.webhook-url", "https://discord.com:" + https.getAddress().getPort() + "/api/webhooks/1/test");
            assertTrue(server.run("click Admin 16").contains("Discord-Testnachricht eingereiht"));
            // Polls up to 10 s, since the webhook post is sent asynchronously.
            for (int wait = 0; wait < 100 && received.isEmpty(); wait++) Thread.sleep(100);
            assertTrue(received.toString().contains("BasicStats webhook test"), received.toString());
            // The permission is checked again on each click.
            server.run("perm Admin basicstats.setup false");
            server.run("click Admin 10");
            assertFalse(plugin.getConfig().getBoolean("backups.enabled"));
        } finally {
            server.stop();
            https.stop(0);
        }
    }

    @Test
    void onlyOpsWithSetupPermissionAreToldAboutSetup(@TempDir Path dir) {
        StandInServer server = StandInServer.start(dir);
        try {
            server.run("join Alice");
            server.run("join Admin op");
            // The server's /reload enables the plug-in again with both online; Main tells them on the first tick.
            String told = server.run("/reload") + server.run("tick 2");
            assertTrue(told.contains("[Admin]") && told.contains("{run:/basicstats setup}"), told);
            assertFalse(told.contains("[Alice]"), told);
        } finally {
            server.stop();
        }
    }
}
