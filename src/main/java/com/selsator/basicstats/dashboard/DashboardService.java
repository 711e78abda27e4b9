/*
 * Serves a small read-only HTTP dashboard and collects recent game events for it and for the
 * Discord webhook. start reads the config, loads the bundled page, binds a JDK HttpServer on a
 * two-thread daemon pool and schedules a main-thread task. That task rebuilds snapshotJson and
 * samples history, and HTTP threads answer from that cached string, the synchronized event deque
 * and the history service. The two API paths need a bearer token from issueAdminToken, which is
 * kept for fifteen minutes in a concurrent map. The configure methods write config.yml, save it
 * and call start again, so every address change restarts the server.
 */
package com.selsator.basicstats.dashboard;

import static com.selsator.basicstats.services.DiscordWebhookService.jsonString;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.services.DashboardHistoryService;
import com.selsator.basicstats.services.DataStore;
import com.selsator.basicstats.services.DiscordWebhookService;
import com.selsator.basicstats.services.RankService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Runs the admin web dashboard and the Discord webhook service. HTTP handler threads only read
 * the cached snapshot, the event list and the history points; the snapshot itself is rebuilt on
 * the main thread by a repeating task, which also samples the dashboard history.
 */
public final class DashboardService {
    /**
     * 15 × 60 × 1000 = 900,000 ms, so each token is valid for fifteen minutes after it is issued.
     */
    private static final long TOKEN_MILLIS = 15L * 60L * 1000L;
    /**
     * Cap on the event deque; record drops the oldest entry once a 51st arrives.
     */
    private static final int MAX_EVENTS = 50;
    // No 0/O or 1/I, so a token read from chat can be typed without mix-ups.
    private static final String TOKEN_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * With 32 symbols, ten characters give 32^10 = 2^50 possible tokens.
     */
    private static final int TOKEN_LENGTH = 10;

    private final Main plugin;
    private final DiscordWebhookService webhook;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Token to expiry time in epoch milliseconds.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /**
     * Newest last, at most MAX_EVENTS entries; every access is synchronized on the deque.
     */
    private final Deque<DashboardEvent> events = new ArrayDeque<>();
    /**
     * Starts as "{}" so a request before the first refresh still gets valid JSON; handle relies on
     * the value always ending in a closing brace. Volatile because the main thread writes it and
     * HTTP threads read it.
     */
    private volatile String snapshotJson = "{}";
    /**
     * Copied from the history service on each refresh tick and read by HTTP threads in
     * historyJson; 300 until the first tick copies it.
     */
    private volatile long historyIntervalSeconds = 300L;
    /**
     * Bytes of dashboard/index.html, loaded on each start; empty when the resource is absent.
     */
    private byte[] page = new byte[0];
    private HttpServer server;
    private ExecutorService executor;
    /**
     * Bukkit task id of the refresh task, -1 while none is scheduled, so stop knows whether there
     * is anything to cancel.
     */
    private int refreshTask = -1;

    public DashboardService(Main plugin) {
        this.plugin = plugin;
        this.webhook = new DiscordWebhookService(plugin);
    }

    public void start() {
        // Stopping first frees the port and cancels the task, so start and reload never leave two
        // servers running. The webhook runs whether or not the dashboard does.
        stop();
        webhook.reloadSettings();
        webhook.start();
        if (!plugin.getConfig().getBoolean("dashboard.enabled", false)) {
            return;
        }
        String bind = plugin.getConfig().getString("dashboard.bind-address", "127.0.0.1");
        int port = plugin.getConfig().getInt("dashboard.port", 8765);
        // The resource stream is closed by try-with-resources whether or not the server comes up.
        try (InputStream stream = plugin.getResource("dashboard/index.html")) {
            page = stream == null ? new byte[0] : stream.readAllBytes();
            // A backlog of 0 lets the JDK use its default queue length.
            HttpServer created = HttpServer.create(new InetSocketAddress(bind, port), 0);
            // One context on "/" receives every path; handle does the routing itself.
            created.createContext("/", this::handle);
            // Two fixed threads answer all requests, so at most two exchanges are handled at once.
            executor = Executors.newFixedThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "BasicStats-Dashboard");
                // Daemon threads, so they do not keep the JVM running.
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(executor);
            created.start();
            // server is assigned only after start succeeds, so isEnabled stays false when binding
            // fails.
            server = created;
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().warning("Could not start the dashboard on " + bind + ":" + port + ": " + exception.getMessage());
            // The pool exists here only if the failure came after it was created; shutting it down
            // leaves no idle threads behind.
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
            return;
        }
        // Built once right away so the first requests do not see the "{}" placeholder until the
        // first tick.
        refreshSnapshot();
        // refresh-seconds is clamped to 1..60 and turned into ticks at 20 per second: the default
        // 3 gives 60 ticks, 0 gives 20 and 120 gives 1200.
        long ticks = Math.max(1L, Math.min(60L, plugin.getConfig().getLong("dashboard.refresh-seconds", 3L))) * 20L;
        refreshTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            refreshSnapshot();
            // The history service is fetched on every tick because it may be null; without it no
            // samples are taken and the interval keeps its last value.
            DashboardHistoryService history = plugin.getDashboardHistoryService();
            if (history != null) {
                history.recordIfDue();
                historyIntervalSeconds = history.intervalSeconds();
            }
        }, ticks, ticks);
    }

    public void stop() {
        if (refreshTask != -1) {
            Bukkit.getScheduler().cancelTask(refreshTask);
            refreshTask = -1;
        }
        if (server != null) {
            // stop(0) closes the listener without waiting for open exchanges to finish.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        // Events and tokens are kept; record* may still be called while other services stop.
        webhook.stop();
    }

    /**
     * Same as start, which already stops the old server and re-reads every setting.
     */
    public void reload() {
        start();
    }

    /**
     * Queues the webhook's test message; false when no enabled target with an allowed URL exists.
     */
    public boolean queueWebhookTest() {
        return webhook.queueTest();
    }

    /**
     * True while the HTTP server is running.
     */
    public boolean isEnabled() {
        return server != null;
    }

    public boolean isAccessConfigured() {
        // Any value other than local or hosted, case ignored, counts as unconfigured, the default
        // included.
        String mode = plugin.getConfig().getString("dashboard.access-mode", "unconfigured").toLowerCase(Locale.ROOT);
        return mode.equals("local") || mode.equals("hosted");
    }

    public String getBrowserAddress() {
        // String.valueOf turns a null config value into "null", which isValidUrl then rejects for
        // lacking a host.
        String publicUrl = String.valueOf(plugin.getConfig().getString("dashboard.public-url", "")).trim();
        if (plugin.getConfig().getString("dashboard.access-mode", "").equalsIgnoreCase("hosted") && isValidUrl(publicUrl)) {
            // The public URL is used only in hosted mode and only when valid; a trailing slash is
            // added so both spellings end alike.
            return publicUrl.endsWith("/") ? publicUrl : publicUrl + "/";
        }
        String host = plugin.getConfig().getString("dashboard.bind-address", "127.0.0.1").trim();
        // A wildcard bind is reachable on this machine through the loopback address.
        if (host.isEmpty() || host.equals("0.0.0.0") || host.equals("::")) host = "127.0.0.1";
        if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
        return "http://" + host + ":" + plugin.getConfig().getInt("dashboard.port", 8765) + "/";
    }

    public String issueAdminToken() {
        long now = System.currentTimeMillis();
        // Purging on each issue keeps expired tokens from piling up; isValidToken also checks
        // expiry, so a stale entry still left in the map is refused.
        tokens.values().removeIf(expiresAt -> expiresAt <= now);
        StringBuilder token = new StringBuilder(TOKEN_LENGTH);
        for (int index = 0; index < TOKEN_LENGTH; index++) {
            token.append(TOKEN_ALPHABET.charAt(secureRandom.nextInt(TOKEN_ALPHABET.length())));
        }
        // A repeated token would simply overwrite the older entry with a fresh expiry.
        tokens.put(token.toString(), now + TOKEN_MILLIS);
        return token.toString();
    }

    public String configureLocalAccess() {
        plugin.getConfig().set("dashboard.access-mode", "local");
        plugin.getConfig().set("dashboard.bind-address", "127.0.0.1");
        plugin.getConfig().set("dashboard.public-url", "");
        // Saved before the restart, because a later reload reads the config from disk.
        plugin.saveConfig();
        start();
        // Always null, which callers read as success, matching configureHostedAccess where a
        // non-null string is the error to show.
        return null;
    }

    /**
     * The address is a host, host:port or an http(s) origin (for a reverse proxy). A null port
     * keeps dashboard.port; a host without a port is reached on the listen port.
     */
    public String configureHostedAccess(String address, Integer port) {
        // An explicit port replaces dashboard.port; a null port keeps the configured one, 8765 by
        // default.
        int listenPort = port == null ? plugin.getConfig().getInt("dashboard.port", 8765) : port;
        if (listenPort < 1 || listenPort > 65535) {
            return "The port must be between 1 and 65535.";
        }
        // Only one trailing slash is removed, so "host/" becomes "host" before the scheme check.
        String value = address == null ? "" : address.trim().replaceFirst("/$", "");
        // The scheme test ignores case; a value without a scheme is treated as a plain http host.
        boolean origin = value.matches("(?i)^https?://.*");
        String url = origin ? value : "http://" + value;
        if (!isValidUrl(url)) {
            return "Use a host, host:port or an http(s):// address without a path.";
        }
        if (!origin && URI.create(url).getPort() == -1) {
            url = url + ":" + listenPort;
        }
        plugin.getConfig().set("dashboard.access-mode", "hosted");
        // Hosted mode binds every interface so the public address can reach the listener.
        plugin.getConfig().set("dashboard.bind-address", "0.0.0.0");
        plugin.getConfig().set("dashboard.port", listenPort);
        // Stored without a trailing slash; getBrowserAddress adds it back when building the link.
        plugin.getConfig().set("dashboard.public-url", url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        plugin.saveConfig();
        start();
        return null;
    }

    /**
     * Main thread only: rebuilds the cached JSON from the services.
     */
    public void refreshSnapshot() {
        try {
            // The JSON is built by hand: every string goes through jsonString, and numbers are
            // appended as they are.
            StringBuilder json = new StringBuilder(4096);
            long now = System.currentTimeMillis();
            // uptimeSeconds is clamped at 0 for a clock that reads earlier than the recorded start
            // time.
            json.append("{\"generatedAt\":").append(now)
                .append(",\"refreshSeconds\":").append(plugin.getConfig().getLong("dashboard.refresh-seconds", 3L))
                .append(",\"server\":{\"name\":").append(jsonString(Bukkit.getName()))
                .append(",\"version\":").append(jsonString(plugin.getDescription().getVersion()))
                .append(",\"online\":").append(Bukkit.getOnlinePlayers().size())
                .append(",\"max\":").append(Bukkit.getMaxPlayers())
                .append(",\"uptimeSeconds\":").append(Math.max(0L, (now - plugin.getStartTime().toEpochMilli()) / 1000L))
                .append("},\"players\":[");
            // separator is empty for the first element and a comma after it, so no array starts
            // with a comma.
            String separator = "";
            for (Player player : Bukkit.getOnlinePlayers()) {
                RankService.RankInfo rank = plugin.getRankService().getRank(player);
                json.append(separator).append("{\"name\":").append(jsonString(plugin.getPlainPlayerDisplayName(player)))
                    .append(",\"sessionSeconds\":").append(plugin.getSessionService().getSeconds(player.getUniqueId()))
                    .append(",\"rank\":").append(jsonString(rank.rankName()))
                    .append(",\"score\":").append(rank.score()).append('}');
                separator = ",";
            }
            json.append("],\"leaderboards\":[");
            separator = "";
            for (String stat : plugin.getLeaderboardStats()) {
                json.append(separator).append("{\"stat\":").append(jsonString(stat)).append(",\"entries\":[");
                List<DataStore.StoredSnapshot> ranking = plugin.getLeaderboardRanking(stat);
                // Each board lists at most getLeaderboardSize entries, fewer when the ranking is
                // shorter.
                for (int index = 0; index < Math.min(plugin.getLeaderboardSize(), ranking.size()); index++) {
                    DataStore.StoredSnapshot entry = ranking.get(index);
                    // The rank board shows the live rank score looked up by UUID; every other
                    // board uses the stored snapshot value.
                    double value = stat.equals("rank")
                        ? plugin.getRankService().getRank(Bukkit.getOfflinePlayer(entry.uuid())).score()
                        : entry.stats().value(stat);
                    // Values are rounded to two decimals: 12.345 × 100 = 1234.5, rounded to 1235
                    // and divided back to 12.35.
                    json.append(index == 0 ? "" : ",").append("{\"name\":").append(jsonString(plain(entry.name())))
                        .append(",\"value\":").append(Math.round(value * 100.0D) / 100.0D).append('}');
                }
                json.append("]}");
                separator = ",";
            }
            // Assigned only when the build completes, so a failure leaves the previous snapshot in
            // place for readers.
            snapshotJson = json.append("]}").toString();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not build the dashboard snapshot: " + exception.getMessage());
        }
    }

    public void recordPlayerJoin(String playerName) {
        record("join", "Player joined", "joined the server", playerName);
    }

    public void recordDeath(String playerName, String deathMessage) {
        String name = plain(playerName);
        String detail = plain(deathMessage);
        // Batched webhooks print "player: detail", so a leading player name is cut off.
        if (!name.isEmpty() && detail.startsWith(name)) detail = detail.substring(name.length()).trim();
        record("death", "Player died", detail.isEmpty() ? "died" : detail, name);
    }

    public void recordRankChange(String playerName, String newRankName, String previousRankName, boolean promoted) {
        record(promoted ? "rank_up" : "rank_down", promoted ? "Rank up" : "Rank down",
            plain(previousRankName) + " → " + plain(newRankName), playerName);
    }

    public void recordGoal(String title, String goalLabel, String playerName) {
        record("goal", plain(title), plain(goalLabel), playerName);
    }

    public void recordAchievement(String playerName, String label, String description) {
        // A blank description leaves only the label, without a dangling dash.
        String detail = plain(description).isEmpty() ? plain(label) : plain(label) + " — " + plain(description);
        record("achievement", "Achievement unlocked", detail, playerName);
    }

    public void recordNewRecord(String playerName, String category, String detail) {
        record("record", "New record", plain(category) + ": " + plain(detail), playerName);
    }

    public void recordLongStreak(String playerName, int current, int best) {
        record("streak", "Long streak", current + " days (best: " + best + ")", playerName);
    }

    /**
     * Safe before start and after stop: it only touches the event list and the webhook, which does
     * nothing while stopped.
     */
    private void record(String type, String title, String detail, String playerName) {
        String player = plain(playerName);
        long now = System.currentTimeMillis();
        synchronized (events) {
            // Oldest entries drop from the front once the count passes MAX_EVENTS.
            events.addLast(new DashboardEvent(type, title, detail, player, now));
            while (events.size() > MAX_EVENTS) events.removeFirst();
        }
        // Called after the lock is released, so HTTP threads reading events never wait on the
        // webhook call.
        webhook.sendEvent(type, title, detail, player, plugin.getServer().getName(), now);
    }

    /**
     * Routing order matters: the method check comes first, the page needs no token, unknown paths
     * get 404 before any token check, and only the two API paths require a token.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Set before routing, so these headers go out with every response, error responses
            // included.
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", "{\"ok\":false,\"error\":\"Method not allowed\"}");
            } else if (path.equals("/") || path.equals("/index.html")) {
                send(exchange, 200, "text/html", new String(page, StandardCharsets.UTF_8));
            } else if (!path.equals("/api/snapshot") && !path.equals("/api/history")) {
                send(exchange, 404, "application/json", "{\"ok\":false,\"error\":\"Not found\"}");
            } else if (!isValidToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "application/json", "{\"ok\":false,\"error\":\"Invalid or expired token\"}");
            } else if (path.equals("/api/snapshot")) {
                String snapshot = snapshotJson;
                // The events array is spliced into the cached object by dropping its final brace;
                // the comma is skipped for the "{}" placeholder, which gives {"events":[...]}.
                send(exchange, 200, "application/json", snapshot.substring(0, snapshot.length() - 1)
                    + (snapshot.length() > 2 ? "," : "") + "\"events\":" + eventsJson() + "}");
            } else {
                String query = exchange.getRequestURI().getQuery();
                // A query of range=7d yields "7d"; with no query at all the range is 24h.
                String range = query == null ? "24h" : query.replaceFirst("^.*range=([0-9a-z]+).*$", "$1");
                send(exchange, 200, "application/json", historyJson(range));
            }
        } finally {
            // close in finally ends the exchange even when send throws.
            exchange.close();
        }
    }

    private boolean isValidToken(String header) {
        // The Bearer prefix is matched regardless of case; the token after it is trimmed and
        // upper-cased, so a token typed in lower case still matches.
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        Long expiresAt = tokens.get(header.substring(7).trim().toUpperCase(Locale.ROOT));
        // An expired token is refused here even if no issueAdminToken call has purged it yet.
        return expiresAt != null && expiresAt > System.currentTimeMillis();
    }

    private String eventsJson() {
        // A comma goes before every entry but the first, detected by the builder holding more than
        // the opening bracket.
        StringBuilder json = new StringBuilder("[");
        synchronized (events) {
            // Newest first.
            events.descendingIterator().forEachRemaining(event -> json.append(json.length() > 1 ? "," : "")
                .append("{\"type\":").append(jsonString(event.type())).append(",\"title\":").append(jsonString(event.title()))
                .append(",\"detail\":").append(jsonString(event.detail())).append(",\"player\":").append(jsonString(event.player()))
                .append(",\"time\":").append(event.time()).append('}'));
        }
        return json.append(']').toString();
    }

    private String historyJson(String range) {
        StringBuilder json = new StringBuilder("{\"range\":").append(jsonString(range))
            .append(",\"intervalSeconds\":").append(historyIntervalSeconds).append(",\"points\":[");
        DashboardHistoryService history = plugin.getDashboardHistoryService();
        // Without a history service the points array is empty, but range and interval are still
        // reported.
        List<DashboardHistoryService.HistoryPoint> points = history == null ? List.of() : history.getPoints(range);
        for (int index = 0; index < points.size(); index++) {
            DashboardHistoryService.HistoryPoint point = points.get(index);
            json.append(index == 0 ? "" : ",").append("{\"time\":").append(point.timestamp())
                .append(",\"online\":").append(point.onlinePlayers())
                .append(",\"playtimeHours\":").append(Math.round(point.playtimeHours() * 100.0D) / 100.0D)
                .append(",\"deaths\":").append(point.deaths())
                .append(",\"rankPoints\":").append(point.rankPoints()).append('}');
        }
        return json.append("]}").toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        // The length sent is the UTF-8 byte count rather than the character count, so non-ASCII
        // text such as the arrow in rank events is framed correctly.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * An http or https origin with a host and no user info, query, fragment or path other than "/".
     */
    private static boolean isValidUrl(String value) {
        try {
            // URI.create throws IllegalArgumentException on malformed input, which counts as
            // invalid.
            URI uri = URI.create(value);
            return uri.getHost() != null && uri.getUserInfo() == null && uri.getRawQuery() == null
                && uri.getRawFragment() == null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && (uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equals("/"));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static String plain(String value) {
        // Null becomes empty, so events and JSON never carry null text.
        return value == null ? "" : ChatColor.stripColor(value);
    }

    /**
     * time is epoch milliseconds taken in record.
     */
    private record DashboardEvent(String type, String title, String detail, String player, long time) {}
}
