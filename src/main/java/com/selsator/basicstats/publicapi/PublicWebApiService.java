package com.selsator.basicstats.publicapi;

import static com.selsator.basicstats.services.DiscordWebhookService.jsonString;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.services.DataStore;
import com.selsator.basicstats.services.DeathLogService;
import com.selsator.basicstats.services.ExplorerPrivacyService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Builds the public server summary (leaderboards and recent events, names only with consent) and,
 * when public-web-api.enabled is set, serves it read-only over the JDK HttpServer. The snapshot is
 * built on the main thread and cached; HTTP threads only read the cached string.
 */
public final class PublicWebApiService {

    private static final String CONFIG_ROOT = "public-web-api";
    private static final String SUMMARY_PATH = "/basicstats/public/v1/summary";
    /**
     * Host names are dot-separated DNS labels (which also covers IPv4), optionally followed by a
     * port. Schemes, paths, queries, user info and whitespace never match.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile(
            "^[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*(?::(\\d{1,5}))?$"
    );
    private static final Pattern COLOR_CODES = Pattern.compile("(?i)[&\u00a7][0-9a-fk-orx]");
    private static final int MAX_NAME_LENGTH = 32;

    private final Main plugin;
    private volatile String cachedSnapshot;
    private HttpServer server;
    private ExecutorService executor;
    private int refreshTask = -1;

    public PublicWebApiService(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first means a repeated start never leaves a second port or refresh task open.
        stop();
        if (!plugin.getConfig().getBoolean(CONFIG_ROOT + ".enabled", false)) {
            plugin.getLogger().info("Public Explorer API disabled in config; no port opened.");
            return;
        }
        String bindHost = plugin.getConfig().getString(CONFIG_ROOT + ".bind-host", "127.0.0.1");
        int port = plugin.getConfig().getInt(CONFIG_ROOT + ".port", 8081);
        int cacheSeconds = Math.max(1, Math.min(300, plugin.getConfig().getInt(CONFIG_ROOT + ".cache-seconds", 30)));
        String publicAddress = plugin.getConfig().getString(CONFIG_ROOT + ".public-address", "");
        refreshSnapshot(publicAddress);
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(bindHost, port), 0);
            // Mounted at the root so the handler answers every other path with its own JSON 404.
            created.createContext("/", new PublicWebApiHandler(() -> cachedSnapshot, true, cacheSeconds,
                    new HashSet<>(plugin.getConfig().getStringList(CONFIG_ROOT + ".allowed-origins")), plugin.getLogger()));
            executor = Executors.newFixedThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "BasicStats-Public-API");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(executor);
            created.start();
            server = created;
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().warning("Public Explorer API could not listen on " + bindHost + ":" + port + ": " + exception.getMessage());
            stop();
            return;
        }
        long period = cacheSeconds * 20L;
        refreshTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> refreshSnapshot(publicAddress), period, period);
        plugin.getLogger().info("Public Explorer API listening on http://" + bindHost + ":" + port + SUMMARY_PATH);
    }

    public void stop() {
        if (refreshTask != -1) {
            Bukkit.getScheduler().cancelTask(refreshTask);
            refreshTask = -1;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        cachedSnapshot = null;
    }

    public void reload() {
        start();
    }

    /**
     * A failed rebuild keeps the previous snapshot, so clients keep getting the last good one.
     */
    private void refreshSnapshot(String publicAddress) {
        try {
            cachedSnapshot = createSnapshotJson(publicAddress, CONFIG_ROOT);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Public Explorer snapshot could not be built: " + exception.getMessage());
        }
    }

    public static boolean isValidPublicAddress(String value) {
        if (value == null || value.isBlank() || value.trim().length() > 260) {
            return false;
        }
        var matcher = ADDRESS_PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            return false;
        }
        // The port, when given, must be 1..65535; "host:0" and "host:70000" are rejected.
        return matcher.group(1) == null || (Integer.parseInt(matcher.group(1)) >= 1 && Integer.parseInt(matcher.group(1)) <= 65535);
    }

    /**
     * Never null. Colour codes and anything but letters, digits, space, "_", "-" and "." are
     * dropped, whitespace is collapsed and the result is capped at 32 characters, so "&aSteve§r!"
     * becomes "Steve". A blank result means there is nothing publishable.
     */
    public static String sanitizePublicName(String value) {
        if (value == null) {
            return "";
        }
        String plain = COLOR_CODES.matcher(value).replaceAll("")
                .replaceAll("[^\\p{L}\\p{N} _.\\-]", "")
                .replaceAll("\\s+", " ")
                .trim();
        return plain.length() <= MAX_NAME_LENGTH ? plain : plain.substring(0, MAX_NAME_LENGTH).trim();
    }

    /**
     * Main thread only. source is the config root whose leaderboard-limit and event-limit apply
     * ("explorer-push" or "public-web-api"). Leaderboards are halved until the payload fits
     * PublicExplorerPushService.MAX_PAYLOAD_BYTES.
     */
    public String createSnapshotJson(String publicAddress, String source) {
        String root = source == null || source.isBlank() ? CONFIG_ROOT : source;
        int leaderboardLimit = Math.max(1, Math.min(50, plugin.getConfig().getInt(root + ".leaderboard-limit", 20)));
        int eventLimit = Math.max(1, Math.min(20, plugin.getConfig().getInt(root + ".event-limit", 20)));
        Map<UUID, DataStore.StoredSnapshot> snapshots = plugin.getExplorerSnapshots();
        String events = eventsJson(snapshots, eventLimit);
        for (int limit = leaderboardLimit; ; limit /= 2) {
            String json = snapshotJson(publicAddress, root, snapshots, limit, events);
            if (PublicExplorerPushService.payloadWithinLimit(json)) {
                return json;
            }
            if (limit == 0) {
                throw new IllegalStateException("Public snapshot exceeds " + PublicExplorerPushService.MAX_PAYLOAD_BYTES + " bytes");
            }
        }
    }

    private String snapshotJson(String publicAddress, String source, Map<UUID, DataStore.StoredSnapshot> snapshots,
                                int limit, String events) {
        StringBuilder json = new StringBuilder(4096);
        json.append("{\"schema\":\"basicstats.public.v1\"");
        json.append(",\"source\":").append(jsonString(source));
        json.append(",\"generatedAt\":").append(jsonString(Instant.now().toString()));
        json.append(",\"server\":{\"address\":").append(isValidPublicAddress(publicAddress) ? jsonString(publicAddress.trim()) : "null");
        json.append(",\"software\":").append(jsonString(Bukkit.getName()));
        json.append(",\"version\":").append(jsonString(Bukkit.getBukkitVersion()));
        json.append(",\"plugin\":").append(jsonString(plugin.getDescription().getVersion()));
        json.append(",\"onlinePlayers\":").append(Bukkit.getOnlinePlayers().size());
        json.append(",\"maxPlayers\":").append(Bukkit.getMaxPlayers()).append('}');
        json.append(",\"totals\":{\"players\":").append(snapshots.size());
        for (String stat : StatsSnapshot.supportedKeys()) {
            json.append(',').append(jsonString(stat)).append(':')
                    .append(number(snapshots.values().stream().mapToDouble(entry -> entry.stats().value(stat)).sum()));
        }
        json.append("},\"leaderboards\":{");
        List<String> stats = StatsSnapshot.supportedKeys();
        for (int index = 0; index < stats.size(); index++) {
            String stat = stats.get(index);
            // Players with nothing in a stat are left out, so a board never lists zeros.
            List<DataStore.StoredSnapshot> ranked = snapshots.values().stream()
                    .filter(entry -> entry.stats().value(stat) > 0.0D)
                    .sorted(Comparator.comparingDouble((DataStore.StoredSnapshot entry) -> entry.stats().value(stat)).reversed())
                    .limit(limit)
                    .toList();
            json.append(index == 0 ? "" : ",").append(jsonString(stat)).append(":[");
            for (int place = 0; place < ranked.size(); place++) {
                DataStore.StoredSnapshot entry = ranked.get(place);
                json.append(place == 0 ? "" : ",").append("{\"place\":").append(place + 1)
                        .append(",\"name\":").append(publicName(entry.uuid()))
                        .append(",\"value\":").append(number(entry.stats().value(stat))).append('}');
            }
            json.append(']');
        }
        return json.append("},\"events\":").append(events).append('}').toString();
    }

    /**
     * Recent deaths of all known players, newest first. Only the time, the world and the
     * consented name are published; the death message is not, because it may name other players.
     */
    private String eventsJson(Map<UUID, DataStore.StoredSnapshot> snapshots, int eventLimit) {
        DeathLogService deathLog = plugin.getDeathLogService();
        List<Map.Entry<UUID, DeathLogService.DeathEntry>> deaths = new ArrayList<>();
        if (deathLog != null) {
            for (UUID uuid : snapshots.keySet()) {
                deathLog.getDeaths(uuid).forEach(death -> deaths.add(Map.entry(uuid, death)));
            }
        }
        deaths.sort(Comparator.comparingLong((Map.Entry<UUID, DeathLogService.DeathEntry> entry) -> entry.getValue().timestamp()).reversed());
        StringBuilder json = new StringBuilder("[");
        for (int index = 0; index < Math.min(eventLimit, deaths.size()); index++) {
            Map.Entry<UUID, DeathLogService.DeathEntry> entry = deaths.get(index);
            json.append(index == 0 ? "" : ",").append("{\"type\":\"death\",\"at\":")
                    .append(jsonString(Instant.ofEpochMilli(entry.getValue().timestamp()).toString()))
                    .append(",\"world\":").append(jsonString(entry.getValue().world()))
                    .append(",\"name\":").append(publicName(entry.getKey())).append('}');
        }
        return json.append(']').toString();
    }

    /**
     * The stored public name as a JSON string with consent, otherwise null (anonymous). Live
     * display names and UUIDs are never published.
     */
    private String publicName(UUID uuid) {
        ExplorerPrivacyService privacy = plugin.getExplorerPrivacyService();
        return privacy != null && privacy.isNameConsentGranted(uuid) ? jsonString(privacy.getStoredPublicName(uuid)) : "null";
    }

    private static String number(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        // Values are rounded to two decimals; whole results print without a fraction (0.004 gives 0).
        double rounded = Math.round(value * 100D) / 100D;
        return rounded == Math.rint(rounded) ? Long.toString((long) rounded) : String.format(Locale.ROOT, "%.2f", rounded);
    }
}
