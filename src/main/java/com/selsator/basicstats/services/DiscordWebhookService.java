/*
 * Sends event notifications to Discord webhooks through a bounded queue that a background worker
 * drains. sendEvent maps a type to an event key. For each enabled target that accepts that key, it
 * applies deduplication and a per-player cooldown, then adds the event to a per-target batch that
 * is flushed after a time window or when full. Flushing turns a batch into one JSON embed payload
 * and enqueues it, and runWorker posts payloads one at a time with up to three attempts. start
 * must run before anything is queued; reloadSettings swaps the config snapshot and drops pending
 * batches; stop clears the queue and shuts the executor down.
 */
package com.selsator.basicstats.services;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class DiscordWebhookService {
    /**
     * When the queue is full, enqueue discards the oldest payload so the newer one gets in.
     */
    private static final int MAX_QUEUE_SIZE = 100;
    /**
     * Counts the first try, so a payload is sent at most three times.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Upper bound on any single wait between retries, including a Retry-After value sent by the
     * server.
     */
    private static final long MAX_RETRY_DELAY_MILLIS = 30_000L;

    private final JavaPlugin plugin;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final BlockingQueue<PendingWebhook> queue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
    /**
     * Guards batches and duplicateEvents. Both are plain HashMaps reached from caller threads and
     * from scheduled flush tasks.
     */
    private final Object batchLock = new Object();
    private final Map<String, EventBatch> batches = new HashMap<>();
    /**
     * Holds two kinds of keys with last-seen times: full event signatures for deduplication, and
     * route-plus-player keys for cooldowns.
     */
    private final Map<String, Long> duplicateEvents = new HashMap<>();
    /**
     * Volatile so the worker and scheduled threads see the snapshot swapped in by reloadSettings.
     * Methods read it once into a local so they work with one consistent snapshot.
     */
    private volatile Settings settings = Settings.disabled();
    private volatile boolean running;
    /**
     * Two threads: one is held by runWorker for its blocking loop, the other runs the batch flush
     * timers.
     */
    private ScheduledExecutorService executor;
    /**
     * Used by logFailure to allow at most one warning every 30 seconds.
     */
    private long lastFailureLogAt;
    /**
     * Suppresses repeated warnings about the same invalid URL.
     */
    private String lastInvalidUrl = "";

    public DiscordWebhookService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Synchronized with stop, so a second start while running does nothing and only one worker is
     * submitted.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        executor = Executors.newScheduledThreadPool(2, new WebhookThreadFactory());
        executor.submit(this::runWorker);
    }

    public synchronized void stop() {
        // Clearing running first makes enqueueEvent's callers and flushBatchLocked refuse new
        // work. shutdownNow then interrupts the worker blocked in take().
        running = false;
        queue.clear();
        synchronized (batchLock) {
            for (EventBatch batch : batches.values()) {
                if (batch.future() != null) {
                    // Pending batch timers are cancelled without interrupting a flush that is
                    // already running.
                    batch.future().cancel(false);
                }
            }
            batches.clear();
            duplicateEvents.clear();
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void reloadSettings() {
        // Settings are read from the config before taking the lock. Existing batches are discarded
        // unsent rather than flushed, and dedup and cooldown history starts over.
        Settings updated = readSettings();
        synchronized (batchLock) {
            for (EventBatch batch : batches.values()) {
                if (batch.future() != null) {
                    batch.future().cancel(false);
                }
            }
            batches.clear();
            duplicateEvents.clear();
        }
        settings = updated;
        // Reset so that each reload warns again about an invalid URL, even the same one.
        lastInvalidUrl = "";
        if (updated.enabled()) {
            for (WebhookTarget target : updated.targets()) {
                // A blank URL counts as not configured and gets no warning. Only non-blank URLs
                // that fail the host and path check are reported.
                if (target.enabled() && !target.url().isBlank() && !isAllowedWebhookUrl(target.url())) {
                    warnInvalidUrl(target.url());
                }
            }
        }
    }

    /**
     * Sends one test embed to the first enabled target with an allowed URL and returns true.
     * Returns false when notifications are disabled, the service is stopped, or no target
     * qualifies.
     */
    public boolean queueTest() {
        Settings current = settings;
        if (!current.enabled() || !running) {
            return false;
        }
        for (WebhookTarget target : current.targets()) {
            if (!target.enabled() || !isAllowedWebhookUrl(target.url())) {
                continue;
            }
            String payload = buildPayload(
                current.username(),
                "test",
                "BasicStats webhook test",
                "The Discord webhook connection is working.",
                "",
                plugin.getServer().getName(),
                System.currentTimeMillis()
            );
            enqueue(new PendingWebhook(target.url(), payload, 0));
            return true;
        }
        return false;
    }

    public void sendEvent(String type, String title, String detail, String player, String serverName, long timestamp) {
        Settings current = settings;
        // An unknown type maps to an empty key, which ends the call before any target is checked.
        String eventKey = eventKey(type, title);
        if (!current.enabled() || eventKey.isEmpty() || !running) {
            return;
        }

        // One event can reach several targets; for example, the default webhook and the "players"
        // category webhook can both receive player-join.
        for (WebhookTarget target : current.targets()) {
            if (!target.enabled() || !target.enabledFor(eventKey) || !isAllowedWebhookUrl(target.url())) {
                continue;
            }
            enqueueEvent(current, target, eventKey, title, detail, player, serverName, timestamp);
        }
    }

    private void enqueueEvent(Settings current, WebhookTarget target, String eventKey, String title, String detail,
                              String player, String serverName, long timestamp) {
        long now = System.currentTimeMillis();
        String safePlayer = player == null ? "" : player;
        // routeKey groups batches by target and event kind. The signature adds player, title and
        // detail, so only identical notifications count as duplicates.
        String routeKey = target.id() + "|" + eventKey;
        String signature = routeKey + "|" + safePlayer + "|" + valueOrDefault(title, "") + "|" + valueOrDefault(detail, "");

        synchronized (batchLock) {
            pruneDuplicateEvents(now);
            Long lastDuplicate = duplicateEvents.get(signature);
            // Example: with deduplicationSeconds 30, a signature seen at 10s is dropped at 25s and
            // accepted again at 40s. A setting of 0 makes the window empty.
            if (lastDuplicate != null && now - lastDuplicate < current.deduplicationSeconds() * 1000L) {
                return;
            }
            // The signature time is recorded even when the cooldown check below then drops the
            // event.
            duplicateEvents.put(signature, now);

            if (!safePlayer.isBlank() && current.cooldownSeconds() > 0) {
                // The cooldown key is lowercased, so names that differ only in case share one
                // cooldown per target and event kind. It lives in the same map as the signatures.
                String cooldownKey = routeKey + "|" + safePlayer.toLowerCase(Locale.ROOT);
                Long lastPlayerEvent = duplicateEvents.get(cooldownKey);
                if (lastPlayerEvent != null && now - lastPlayerEvent < current.cooldownSeconds() * 1000L) {
                    return;
                }
                duplicateEvents.put(cooldownKey, now);
            }

            EventBatch batch = batches.computeIfAbsent(routeKey, ignored -> new EventBatch());
            // A full batch is flushed at once and a fresh one is started. The old batch's timer
            // later finds a different object in the map and does nothing.
            if (batch.events().size() >= current.batchMaxSize()) {
                flushBatchLocked(routeKey, target, eventKey, batch);
                batch = batches.computeIfAbsent(routeKey, ignored -> new EventBatch());
            }
            batch.events().add(new WebhookEvent(title, detail, safePlayer, serverName, timestamp));
            // Only the first event of a batch schedules the timer, so the window counts from that
            // event, not the latest. With batchWindowSeconds 0 the flush is scheduled to run
            // immediately.
            if (batch.future() == null && executor != null) {
                EventBatch scheduledBatch = batch;
                batch.future(executor.schedule(
                    () -> flushBatch(routeKey, target, eventKey, scheduledBatch),
                    current.batchWindowSeconds(),
                    TimeUnit.SECONDS
                ));
            }
        }
    }

    /**
     * Runs on the executor. The identity check skips the flush if this batch was already flushed
     * for size, or was cleared by reloadSettings or stop.
     */
    private void flushBatch(String routeKey, WebhookTarget target, String eventKey, EventBatch expected) {
        synchronized (batchLock) {
            if (batches.get(routeKey) == expected) {
                flushBatchLocked(routeKey, target, eventKey, expected);
            }
        }
    }

    /**
     * The caller must hold batchLock. The batch is removed from the map before the checks, so a
     * batch whose target or settings no longer allow sending is dropped rather than kept.
     */
    private void flushBatchLocked(String routeKey, WebhookTarget target, String eventKey, EventBatch batch) {
        batches.remove(routeKey);
        if (batch.events().isEmpty()) {
            return;
        }
        Settings current = settings;
        if (!current.enabled() || !running || !target.enabled() || !target.enabledFor(eventKey)
            || !isAllowedWebhookUrl(target.url())) {
            return;
        }
        // The payload is built from a fixed copy of the events.
        List<WebhookEvent> events = List.copyOf(batch.events());
        String payload = buildBatchPayload(current.username(), eventKey, events);
        enqueue(new PendingWebhook(target.url(), payload, 0));
    }

    /**
     * Drop-oldest policy: on a full queue the head is removed and the new payload is offered
     * again. The warning is rate-limited by logFailure.
     */
    private void enqueue(PendingWebhook pending) {
        if (queue.offer(pending)) {
            return;
        }
        queue.poll();
        queue.offer(pending);
        logFailure("Discord webhook queue was full; the oldest notification was dropped.");
    }

    /**
     * Pruning starts only once the map reaches 512 keys and then removes entries older than one
     * hour, so the scan is skipped while the map is small.
     */
    private void pruneDuplicateEvents(long now) {
        if (duplicateEvents.size() < 512) {
            return;
        }
        duplicateEvents.entrySet().removeIf(entry -> now - entry.getValue() > 3_600_000L);
    }

    private Settings readSettings() {
        // The global flag gates the default target and the service as a whole. Each category
        // target also has its own enabled flag, and sendEvent requires both for category sends.
        boolean enabled = plugin.getConfig().getBoolean("notifications.discord.enabled", false);
        String username = valueOrDefault(plugin.getConfig().getString("notifications.discord.username"), "BasicStats").trim();
        if (username.isBlank()) {
            username = "BasicStats";
        }

        // The default target covers all nine event keys. Each entry in WEBHOOK_CATEGORIES adds its
        // own target, limited to its listed keys.
        List<WebhookTarget> targets = new ArrayList<>();
        targets.add(new WebhookTarget(
            "default",
            valueOrDefault(plugin.getConfig().getString("notifications.discord.webhook-url"), "").trim(),
            enabled,
            eventSettings("notifications.discord.events", List.of(
                "player-join",
                "player-death",
                "rank-up",
                "rank-down",
                "goal-completed",
                "new-goal",
                "achievement-unlocked",
                "new-record",
                "long-streak"
            ))
        ));

        for (WebhookCategory category : WEBHOOK_CATEGORIES) {
            String base = "notifications.discord.webhooks." + category.id();
            targets.add(new WebhookTarget(
                category.id(),
                valueOrDefault(plugin.getConfig().getString(base + ".url"), "").trim(),
                plugin.getConfig().getBoolean(base + ".enabled", false),
                eventSettings(base + ".events", category.events())
            ));
        }

        // Out-of-range config numbers are clamped, not rejected; for example, a batch-max-size of
        // 50 becomes 20 and 0 becomes 1.
        return new Settings(
            enabled,
            limit(sanitizeText(username), 80),
            List.copyOf(targets),
            boundedInt("notifications.discord.cooldown-seconds", 10, 0, 3600),
            boundedInt("notifications.discord.deduplication-seconds", 30, 0, 3600),
            boundedInt("notifications.discord.batch-window-seconds", 3, 0, 30),
            boundedInt("notifications.discord.batch-max-size", 8, 1, 20)
        );
    }

    private Map<String, Boolean> eventSettings(String path, List<String> events) {
        Map<String, Boolean> values = new HashMap<>();
        for (String event : events) {
            // Every event defaults to on except new-goal, which must be switched on explicitly.
            values.put(event, plugin.getConfig().getBoolean(path + "." + event, !event.equals("new-goal")));
        }
        return values;
    }

    /**
     * Blocks in take() until a payload arrives and delivers payloads one at a time, so a slow
     * retry delays every later notification. An interrupt, as sent by shutdownNow in stop, ends
     * the loop.
     */
    private void runWorker() {
        while (running || !queue.isEmpty()) {
            try {
                PendingWebhook pending = queue.take();
                deliver(pending);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Example: a 503 on tries 0 and 1 waits and retries, and a third 503 is logged and dropped. A
     * status such as 404 is logged at once with no retry.
     */
    private void deliver(PendingWebhook pending) {
        int attempt = pending.attempt();
        while (attempt < MAX_ATTEMPTS) {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(pending.url()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("User-Agent", "BasicStats/" + plugin.getDescription().getVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(pending.body(), StandardCharsets.UTF_8))
                    .build();
                HttpResponse<String> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
                );
                int status = response.statusCode();
                if (status >= 200 && status < 300) {
                    return;
                }
                if (!isRetryable(status) || attempt + 1 >= MAX_ATTEMPTS) {
                    logFailure("Discord webhook returned HTTP " + status + ". Check the webhook URL and Discord channel settings.");
                    return;
                }
                sleepBeforeRetry(retryDelay(response, status));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                if (attempt + 1 >= MAX_ATTEMPTS) {
                    logFailure("Discord webhook delivery failed: " + valueOrDefault(exception.getMessage(), "connection error"));
                    return;
                }
                // Network errors back off linearly: 1 s after the first failure and 2 s after the
                // second.
                sleepBeforeRetry(1_000L * (attempt + 1));
            }
            attempt++;
        }
    }

    private void sleepBeforeRetry(long delayMillis) {
        try {
            // Every wait is clamped to between 250 ms and 30 s, so a Retry-After of 0 still waits
            // 250 ms and one of 120 waits 30 s.
            Thread.sleep(Math.max(250L, Math.min(MAX_RETRY_DELAY_MILLIS, delayMillis)));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isRetryable(int status) {
        // 429 (rate limited) and any 5xx are retried; every other non-2xx code is final.
        return status == 429 || status >= 500;
    }

    private static long retryDelay(HttpResponse<String> response, int status) {
        // Retry-After is read as seconds, and fractions are allowed; for example, "1.5" gives 1500
        // ms. A missing or non-numeric value, such as an HTTP date, falls back to 2 s for 429 and
        // 1 s otherwise.
        String retryAfter = response.headers().firstValue("Retry-After").orElse("");
        try {
            double seconds = Double.parseDouble(retryAfter);
            return Math.round(seconds * 1000.0);
        } catch (NumberFormatException ignored) {
            return status == 429 ? 2_000L : 1_000L;
        }
    }

    private void warnInvalidUrl(String webhookUrl) {
        // Warns once per distinct URL until reloadSettings resets lastInvalidUrl.
        if (!webhookUrl.equals(lastInvalidUrl)) {
            lastInvalidUrl = webhookUrl;
            plugin.getLogger().warning("Discord webhook notifications are enabled, but the configured URL is not an official Discord webhook URL. Notifications stay disabled.");
        }
    }

    private void logFailure(String message) {
        long now = System.currentTimeMillis();
        // Messages that arrive inside the 30-second window are dropped, not deferred.
        if (now - lastFailureLogAt < 30_000L) {
            return;
        }
        lastFailureLogAt = now;
        plugin.getLogger().warning(message);
    }

    /**
     * Maps the caller's type to a config event key. "goal" is split by title: only "Goal
     * completed", compared ignoring case, counts as completed, and any other goal title becomes
     * new-goal.
     */
    static String eventKey(String type, String title) {
        return switch (valueOrDefault(type, "").toLowerCase(Locale.ROOT)) {
            case "join" -> "player-join";
            case "death" -> "player-death";
            case "rank_up" -> "rank-up";
            case "rank_down" -> "rank-down";
            case "goal" -> valueOrDefault(title, "").equalsIgnoreCase("Goal completed") ? "goal-completed" : "new-goal";
            case "achievement" -> "achievement-unlocked";
            case "record" -> "new-record";
            case "streak" -> "long-streak";
            default -> "";
        };
    }

    static String buildPayload(String username, String eventKey, String title, String detail, String player,
                               String serverName, long timestamp) {
        // The embed's sidebar color is chosen by event key; unknown keys, such as the "test" key,
        // get the default color.
        int color = switch (eventKey) {
            case "player-join", "rank-up" -> 0x2E8B57;
            case "player-death", "rank-down" -> 0xAD4444;
            case "new-goal", "goal-completed" -> 0xB7734B;
            case "achievement-unlocked", "new-record" -> 0xF1BD45;
            default -> 0x45CBDC;
        };

        StringBuilder json = new StringBuilder(1024);
        json.append('{');
        json.append("\"username\":").append(jsonString(username));
        // An empty parse list tells Discord to resolve no mentions. It works alongside the
        // zero-width space added by sanitizeText.
        json.append(",\"allowed_mentions\":{\"parse\":[]}");
        json.append(",\"embeds\":[{");
        // Title and field values are capped at 256 characters, and the description at 4096.
        json.append("\"title\":").append(jsonString(limit(sanitizeText(title), 256)));
        json.append(",\"description\":").append(jsonString(limit(sanitizeText(detail), 4096)));
        json.append(",\"color\":").append(color);
        json.append(",\"timestamp\":").append(jsonString(Instant.ofEpochMilli(timestamp).toString()));
        if (player != null && !player.isBlank()) {
            json.append(",\"fields\":[{\"name\":\"Player\",\"value\":");
            json.append(jsonString(limit(sanitizeText(player), 256))).append(",\"inline\":true}]");
        }
        json.append(",\"footer\":{\"text\":").append(jsonString("BasicStats · " + limit(sanitizeText(serverName), 80))).append('}');
        json.append("}]}");
        return json.toString();
    }

    /**
     * A single event keeps its own title and player field. Several events become one embed whose
     * title gets " × n" and whose description lists one "player: detail" line per event, using the
     * first event's server name and time.
     */
    static String buildBatchPayload(String username, String eventKey, List<WebhookEvent> events) {
        if (events.size() == 1) {
            WebhookEvent event = events.get(0);
            return buildPayload(username, eventKey, event.title(), event.detail(), event.player(), event.serverName(), event.timestamp());
        }

        WebhookEvent first = events.get(0);
        StringBuilder detail = new StringBuilder();
        for (WebhookEvent event : events) {
            if (!detail.isEmpty()) {
                detail.append('\n');
            }
            // Blank players are shown as "Server".
            String actor = event.player().isBlank() ? "Server" : event.player();
            detail.append(actor).append(": ").append(valueOrDefault(event.detail(), ""));
        }
        String title = valueOrDefault(first.title(), "Server event") + " × " + events.size();
        // Passing an empty player leaves the Player field out of batch embeds.
        return buildPayload(username, eventKey, title, limit(detail.toString(), 4096), "", first.serverName(), first.timestamp());
    }

    /**
     * Accepts only https URLs on discord.com or discordapp.com, or their subdomains, whose path
     * starts with /api/webhooks/, contains no "..", and carries no user info. Malformed URLs
     * return false instead of throwing.
     */
    public static boolean isAllowedWebhookUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(value.trim());
            String host = valueOrDefault(uri.getHost(), "").toLowerCase(Locale.ROOT);
            String path = valueOrDefault(uri.getPath(), "");
            // The endsWith checks include the leading dot, so a host such as "notdiscord.com" is
            // rejected while "ptb.discord.com" is accepted.
            boolean officialHost = host.equals("discord.com") || host.endsWith(".discord.com")
                || host.equals("discordapp.com") || host.endsWith(".discordapp.com");
            return "https".equalsIgnoreCase(uri.getScheme())
                && officialHost
                && path.startsWith("/api/webhooks/")
                && !path.contains("..")
                && uri.getUserInfo() == null;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    // A zero-width space after '@' keeps Discord from turning text into mentions.
    private static String sanitizeText(String value) {
        return valueOrDefault(value, "").replace("@", "@\u200B");
    }

    /**
     * Example: a limit of 5 on "abcdefg" gives "abcd…", five characters including the ellipsis.
     */
    private static String limit(String value, int maximum) {
        String safe = valueOrDefault(value, "");
        if (safe.length() <= maximum) {
            return safe;
        }
        return safe.substring(0, Math.max(0, maximum - 1)) + "…";
    }

    /**
     * Escapes quotes, backslashes and control characters below 0x20: newline, carriage return and
     * tab get short escapes, and the rest a four-digit hex escape. Everything else, including
     * non-ASCII text, passes through as is and is UTF-8 encoded when sent. Null becomes an empty
     * JSON string.
     */
    public static String jsonString(String value) {
        String safe = valueOrDefault(value, "");
        StringBuilder result = new StringBuilder(safe.length() + 2).append('"');
        for (int index = 0; index < safe.length(); index++) {
            char character = safe.charAt(index);
            switch (character) {
                case '"' -> result.append("\\\"");
                case '\\' -> result.append("\\\\");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    if (character < 0x20) {
                        result.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        result.append(character);
                    }
                }
            }
        }
        return result.append('"').toString();
    }

    private static String valueOrDefault(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Reads an int and clamps it into the range from minimum to maximum; a missing key uses
     * fallback before clamping.
     */
    private int boundedInt(String path, int fallback, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, plugin.getConfig().getInt(path, fallback)));
    }

    private record Settings(
        boolean enabled,
        String username,
        List<WebhookTarget> targets,
        int cooldownSeconds,
        int deduplicationSeconds,
        int batchWindowSeconds,
        int batchMaxSize
    ) {
        /**
         * The state before reloadSettings first runs: disabled with no targets, so sendEvent and
         * queueTest do nothing.
         */
        private static Settings disabled() {
            return new Settings(false, "BasicStats", List.of(), 10, 30, 3, 8);
        }
    }

    private record WebhookTarget(String id, String url, boolean enabled, Map<String, Boolean> events) {
        private boolean enabledFor(String eventKey) {
            // Keys absent from the target's map count as off, which is how category targets ignore
            // events outside their list.
            return events.getOrDefault(eventKey, false);
        }
    }

    private record WebhookCategory(String id, List<String> events) {}

    /**
     * Each id is a subkey under notifications.discord.webhooks, with its own url, enabled flag and
     * events section.
     */
    private static final List<WebhookCategory> WEBHOOK_CATEGORIES = List.of(
        new WebhookCategory("players", List.of("player-join", "player-death")),
        new WebhookCategory("ranks", List.of("rank-up", "rank-down")),
        new WebhookCategory("progress", List.of("goal-completed", "new-goal", "achievement-unlocked")),
        new WebhookCategory("streaks", List.of("new-record", "long-streak"))
    );

    /**
     * attempt is the try count that deliver starts from; every payload is created with 0.
     */
    private record PendingWebhook(String url, String body, int attempt) {}

    record WebhookEvent(String title, String detail, String player, String serverName, long timestamp) {}

    /**
     * Mutable batch guarded by batchLock. future is the pending flush timer, and it stays null
     * until the first event schedules it.
     */
    private static final class EventBatch {
        private final List<WebhookEvent> events = new ArrayList<>();
        private ScheduledFuture<?> future;

        private List<WebhookEvent> events() {
            return events;
        }

        private ScheduledFuture<?> future() {
            return future;
        }

        private void future(ScheduledFuture<?> future) {
            this.future = future;
        }
    }

    private static final class WebhookThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BasicStats-Discord-Webhook");
            // Daemon threads do not keep the JVM alive if stop is never called.
            thread.setDaemon(true);
            return thread;
        }
    }
}
