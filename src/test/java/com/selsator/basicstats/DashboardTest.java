/*
 * Drives the BasicStats web dashboard and the Discord notifications end to end through a
 * StandInServer controlled by text commands. Each test calls start, which writes the bundled
 * config.yml into the temp plugin folder with the dashboard on, a free port and a 1-second
 * refresh, then stops the server in finally. The access token is read from command output with
 * TOKEN, and get sends it as a Bearer header to the loopback address on the current port field.
 * Because get reads port, it only reaches the server after start has set it, and the hosted test
 * reassigns port before its last request.
 */
package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.standin.StandInServer;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardTest {
    /**
     * Group 1 is the token: ten characters from A–Z and 2–9, taken after the first colon that
     * follows "(15 min" in the output.
     */
    private static final Pattern TOKEN = Pattern.compile("\\(15 min[^:]*: ([A-Z2-9]{10})");
    @TempDir Path dir;
    /**
     * Set by start from the free socket and changed by the hosted test, so get follows whichever
     * address the server was last told to use.
     */
    private int port;

    /** Starts a server whose config has the dashboard enabled on a free port (plus the given text replacements). */
    private StandInServer start(String... replacements) throws IOException {
        // Binding port 0 lets the OS choose a free port; the try closes the socket at once so the
        // dashboard can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        String config;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) { config = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // Each replace needs the exact text of the bundled file, line breaks and two-space indent
        // included; if that text differs, replace changes nothing and the dashboard stays off.
        config = config.replace("dashboard:\n  enabled: false", "dashboard:\n  enabled: true").replace("port: 8765", "port: " + port)
            .replace("refresh-seconds: 3", "refresh-seconds: 1");
        // Arguments are read as pairs of search text and replacement, e.g. ("access-mode:
        // unconfigured", "access-mode: local") is one pair; an odd count throws
        // ArrayIndexOutOfBoundsException on the last index + 1.
        for (int index = 0; index < replacements.length; index += 2) config = config.replace(replacements[index], replacements[index + 1]);
        Files.createDirectories(dir.resolve("plugins/BasicStats"));
        Files.writeString(dir.resolve("plugins/BasicStats/config.yml"), config);
        return StandInServer.start(dir);
    }

    private static String token(String output) {
        Matcher matcher = TOKEN.matcher(output);
        // The whole output is the failure message, so a missing token shows what the command
        // printed instead.
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }

    private HttpResponse<String> get(String path, String token) throws Exception {
        // A new client per call; with an empty token the header is just "Bearer ", which the root
        // page request relies on not being rejected.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void linkAndTokenOnlyForOpsAfterSetup() throws Exception {
        StandInServer server = start();
        try {
            // Before any setup the console is given no token, even though it may run the command.
            assertFalse(TOKEN.matcher(server.run("/basicstats dashboard")).find());
            server.run("/basicstats dashboard setup local");
            server.run("join Alice op");
            server.run("join Bob");
            // A player without op gets no token after setup; only the op player's output is used
            // for the requests.
            assertFalse(TOKEN.matcher(server.run("Bob /basicstats dashboard")).find());
            String out = server.run("Alice /basicstats dashboard");
            assertTrue(out.contains("http://127.0.0.1:" + port + "/"), out);
            assertEquals(200, get("/api/snapshot", token(out)).statusCode());
            // A token of the wrong value is refused with 401, while the real one gives 200.
            assertEquals(401, get("/api/snapshot", "WRONGTOKEN").statusCode());
        } finally {
            server.stop();
        }
    }

    @Test
    void setupHostedChecksAndWritesTheAddress() throws Exception {
        StandInServer server = start();
        try {
            // Input without a valid host and port is rejected with a message naming "host:port",
            // and a port of 70000 with one naming the 65535 limit.
            assertTrue(server.run("/basicstats dashboard setup hosted bad/path").contains("host:port"));
            assertTrue(server.run("/basicstats dashboard setup hosted example.net 70000").contains("65535"));
            // Picks a port next to the free one, stepping down only when going up would pass
            // 65535; e.g. 65535 becomes 65534.
            int newPort = port + 1 > 65535 ? port - 1 : port + 1;
            String out = server.run("/basicstats dashboard setup hosted example.net " + newPort);
            assertTrue(out.contains("http://example.net:" + newPort + "/"), out);
            String config = Files.readString(dir.resolve("plugins/BasicStats/config.yml"));
            // Hosted mode is saved to config.yml and binds to all interfaces, which is why the
            // loopback request below can still reach it.
            assertTrue(config.contains("access-mode: hosted") && config.contains("bind-address: 0.0.0.0"), config);
            // get now targets the port the hosted setup moved the dashboard to.
            port = newPort;
            assertEquals(200, get("/api/snapshot", token(out)).statusCode());
        } finally {
            server.stop();
        }
    }

    @Test
    void dataShowsPlayersValuesAndEvents() throws Exception {
        // Starts already in local mode, so the token command works without running setup.
        StandInServer server = start("access-mode: unconfigured", "access-mode: local");
        try {
            // DEATHS is preset to 3 before joining, so one death must show 4.0, proving the value
            // starts from the statistic.
            server.run("stat Carol DEATHS 3");
            server.run("join Carol");
            // The quotes around far must come back JSON-escaped in the event detail.
            server.run("death Carol Carol fell \"far\"");
            String token = token(server.run("/basicstats dashboard token"));
            // 1.5 s outlasts the 1-second refresh, so the snapshot has been rebuilt with the new
            // player, death and join.
            server.run("wait 1.5");
            String json = get("/api/snapshot", token).body();
            assertTrue(json.contains("\"players\":[{\"name\":\"Carol\""), json);
            assertTrue(json.contains("{\"stat\":\"deaths\",\"entries\":[{\"name\":\"Carol\",\"value\":4.0}"), json);
            assertTrue(json.contains("\"type\":\"death\",\"title\":\"Player died\",\"detail\":\"fell \\\"far\\\"\",\"player\":\"Carol\""), json);
            assertTrue(json.contains("\"type\":\"join\""), json);
            // The root page is requested with an empty token and must still return the page that
            // loads /api/snapshot.
            assertTrue(get("/", "").body().contains("/api/snapshot"));
        } finally {
            server.stop();
        }
    }

    @Test
    void historyIsSampledOnTheRefreshTimer() throws Exception {
        StandInServer server = start("access-mode: unconfigured", "access-mode: local");
        try {
            server.run("join Erin");
            String token = token(server.run("/basicstats dashboard token"));
            server.run("wait 1.5");
            // After one refresh the 7-day history has a sample with one player online, and the
            // same sample is saved to dashboard-history.yml.
            assertTrue(get("/api/history?range=7d", token).body().contains("\"online\":1,"));
            assertTrue(Files.readString(dir.resolve("plugins/BasicStats/dashboard-history.yml")).contains("online: 1"));
        } finally {
            server.stop();
        }
    }

    @Test
    void discordReceivesJoinAndDeath() throws Exception {
        // discord.com resolves to this machine in the test JVM, with a certificate it trusts.
        List<String> received = new CopyOnWriteArrayList<>();
        // Records each request as path plus body and answers 204 with -1, meaning no response
        // body.
        HttpsServer https = LocalHttps.start(exchange -> {
            received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        StandInServer server = null;
        try {
            // The search text includes the following username line so only the Discord block's
            // enabled flag is switched, not other enabled: false entries.
            server = start("enabled: false\n    username", "enabled: true\n    username",
                "webhook-url: \"\"", "webhook-url: \"https://discord.com:" + https.getAddress().getPort() + "/api/webhooks/1/test\"");
            server.run("join Dave");
            server.run("death Dave Dave drowned");
            // Polls for up to 100 × 100 ms = 10 s until both the join and death posts have
            // arrived, since they are sent asynchronously.
            for (int wait = 0; wait < 100 && received.size() < 2; wait++) Thread.sleep(100);
            String all = String.join("\n", received);
            assertTrue(all.contains("/api/webhooks/1/test {") && all.contains("\"title\":\"Player joined\""), all);
            assertTrue(all.contains("\"title\":\"Player died\",\"description\":\"drowned\""), all);
        } finally {
            // server stays null if start threw, so only a started server is stopped; the HTTPS
            // server is stopped in every case.
            if (server != null) server.stop();
            https.stop(0);
        }
    }
}
