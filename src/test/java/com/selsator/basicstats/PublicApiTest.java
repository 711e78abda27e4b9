package com.selsator.basicstats;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.basicstats.publicapi.PublicWebApiService;
import com.selsator.standin.StandInServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pull API, Explorer push to an HTTPS server on this machine, its admin commands and name consent. */
class PublicApiTest {
    record Upload(Headers headers, String body) {}

    @TempDir static Path dir;
    /**
     * The queue lets the push test block until an upload arrives instead of sleeping for a fixed
     * time.
     */
    static final BlockingQueue<Upload> uploads = new LinkedBlockingQueue<>();
    static HttpsServer explorer;
    static StandInServer server;
    static int apiPort;

    @BeforeAll
    static void start() throws Exception {
        // Every request gets the same 200 reply marking the server as claimed, but only POSTs are
        // queued, so a probe by another method leaves no upload behind.
        explorer = LocalHttps.start(exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            if (exchange.getRequestMethod().equals("POST")) uploads.add(new Upload(exchange.getRequestHeaders(), body));
            byte[] reply = "{\"ok\":true,\"claimed\":true}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Opening and closing a socket on port 0 reserves a free port number for the API; another
        // process could take it before the plug-in binds.
        try (ServerSocket free = new ServerSocket(0)) {
            apiPort = free.getLocalPort();
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(Main.class.getResourceAsStream("/config.yml"), UTF_8));
        config.set("language", "en");
        config.set("public-web-api.enabled", true);
        config.set("public-web-api.port", apiPort);
        // A one-second cache keeps the summary helper's 1.5-second wait enough to see new data.
        config.set("public-web-api.cache-seconds", 1);
        config.set("explorer-push.enabled", true);
        // Spaces around the endpoint are trimmed.
        config.set("explorer-push.endpoint", " https://localhost:" + explorer.getAddress().getPort() + "/api/publish/v1/summary ");
        config.set("explorer-push.public-address", "play.example.net");
        Files.createDirectories(dir.resolve("plugins/BasicStats"));
        config.save(dir.resolve("plugins/BasicStats/config.yml").toFile());
        server = StandInServer.start(dir);
    }

    @AfterAll
    static void stop() {
        server.stop();
        explorer.stop(0);
    }

    static HttpResponse<String> request(String method, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String summary() throws Exception {
        // Waiting 1.5 s on the server's clock lets at least one rebuild pass before the request.
        server.run("wait 1.5"); // the cached snapshot is rebuilt every cache-seconds
        return request("GET", "/basicstats/public/v1/summary").body();
    }

    @Test
    void pullApiServesSummaryNamingOnlyConsentingPlayers() throws Exception {
        server.run("stat Alice DEATHS 3");
        server.run("stat Bob DEATHS 5");
        server.run("join Alice");
        server.run("join Bob");
        server.run("Alice /basicstats explorer privacy yes");
        String body = summary();
        // Bob has more deaths but never consented, so he takes first place with a null name, while
        // Alice's yes lets her name appear in second place.
        assertTrue(body.contains("\"deaths\":[{\"place\":1,\"name\":null,\"value\":5},{\"place\":2,\"name\":\"Alice\",\"value\":3}]"), body);
        assertFalse(body.contains("Bob"), body);
        HttpResponse<String> head = request("HEAD", "/basicstats/public/v1/summary");
        assertEquals(200, head.statusCode());
        // HEAD gets the status of a GET but an empty body; an unknown path is 404 and POST is 405.
        assertEquals("", head.body());
        assertEquals(404, request("GET", "/basicstats/public/v1/other").statusCode());
        assertEquals(405, request("POST", "/basicstats/public/v1/summary").statusCode());
    }

    @Test
    void pushUploadsSnapshotWithItsHeaders() throws Exception {
        // Waits up to 20 s for the first push to reach the local HTTPS server.
        Upload upload = uploads.poll(20, TimeUnit.SECONDS);
        String serverId = ((Main) server.plugin()).getConfig().getString("explorer-push.server-id");
        assertEquals(serverId, upload.headers().getFirst("X-BasicStats-Server-Id"));
        assertTrue(upload.headers().getFirst("Authorization").startsWith("Bearer "));
        // The claim code is expected to be exactly 16 characters long.
        assertTrue(upload.headers().getFirst("X-BasicStats-Claim-Code").length() == 16);
        assertTrue(upload.body().startsWith("{\"schema\":\"basicstats.public.v1\",\"source\":\"explorer-push\""), upload.body());
        assertTrue(upload.body().contains("\"address\":\"play.example.net\""), upload.body());
    }

    @Test
    void statusClaimAndDiagnoseReportTheClaimingUpload() {
        String status = "";
        // Polls for up to 40 half-second waits until the status reports the claim taken from the
        // stub's reply.
        for (int i = 0; i < 40 && !status.contains("pairing claimed"); i++) {
            status = server.run("wait 0.5") + server.run("/basicstats explorer status");
        }
        assertTrue(status.contains("pairing claimed") && status.contains("(HTTP 200, http-200)"), status);
        String claim = server.run("/basicstats explorer claim");
        assertTrue(claim.contains("Claim code: already claimed"), claim);
        // The extra wait gives the diagnose run time to finish its endpoint check before the
        // output is read.
        String diagnose = server.run("/basicstats explorer diagnose") + server.run("wait 2");
        assertTrue(diagnose.contains("Result: OK (0 errors, 0 warnings)"), diagnose);
        assertTrue(diagnose.contains("Endpoint reachable (HTTP 200, reachable)"), diagnose);
    }

    @Test
    void privacyAnswerDecidesWhetherTheNextSummaryNamesThePlayer() throws Exception {
        server.run("stat Carol JUMP 7");
        // A joining player who has not answered is sent a prompt with clickable yes and no
        // commands.
        String prompt = server.run("join Carol") + server.run("wait 0.5");
        assertTrue(prompt.contains("[Yes, show] {run:/basicstats explorer privacy yes}"), prompt);
        assertTrue(prompt.contains("{run:/basicstats explorer privacy no}"), prompt);
        server.run("Carol /basicstats explorer privacy yes");
        assertTrue(summary().contains("{\"place\":1,\"name\":\"Carol\",\"value\":7}"));
        server.run("Carol /basicstats explorer privacy no");
        String body = summary();
        // After the answer changes to no, the same entry keeps its place and value but loses the
        // name.
        assertTrue(body.contains("{\"place\":1,\"name\":null,\"value\":7}") && !body.contains("Carol"), body);
    }

    @Test
    void publicAddressAndNameRules() {
        assertTrue(PublicWebApiService.isValidPublicAddress("play.example.net:25565"));
        // A bare host with an optional port is accepted; a scheme, path, query, space, user part
        // or a port outside 1 to 65535 is refused, as are 0 and 70000 here.
        for (String bad : new String[] {null, "https://play.example.net", "host/path", "host?x", "a b", "host:0", "host:70000", "user@host"}) {
            assertFalse(PublicWebApiService.isValidPublicAddress(bad), bad);
        }
        // Colour codes with & or § are dropped, runs of spaces collapse to one, characters such as
        // ! < > are removed and the ends are trimmed, which leaves "Steve J."; null gives an empty
        // string.
        assertEquals("Steve J.", PublicWebApiService.sanitizePublicName(" &a§lSteve  J.§r!<> "));
        assertEquals("", PublicWebApiService.sanitizePublicName(null));
    }
}
