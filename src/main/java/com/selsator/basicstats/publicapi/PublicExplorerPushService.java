/*
 * Uploads a JSON summary, built by the plugin's public web API service, to a configured HTTPS
 * endpoint using outbound requests only. start reads the config, creates and saves any missing
 * credentials, then schedules beginPublish on the Bukkit main thread. beginPublish builds the
 * request, sendWithRetry sends it on a two-thread daemon pool with limited retries, and
 * completePublish returns to the main thread to record the outcome, persist state into the config
 * and schedule the next run. A per-UTC-day upload counter decides whether that run comes at the
 * next interval boundary or at the next UTC midnight, each shifted by a per-server jitter.
 */
package com.selsator.basicstats.publicapi;

import com.selsator.basicstats.Main;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Pushes a public summary to Explorer without opening a server port.
 */
public final class PublicExplorerPushService {

    public static final String DEFAULT_ENDPOINT = "https://push-target.example/api/publish/v1/summary";
    public static final int DEFAULT_INTERVAL_SECONDS = 15 * 60;
    public static final int MIN_INTERVAL_SECONDS = 15 * 60;
    public static final int MAX_INTERVAL_SECONDS = 24 * 60 * 60;
    public static final int MAX_PAYLOAD_BYTES = 32 * 1024;
    public static final int MAX_RETRIES = 2;
    public static final int MAX_UPLOADS_PER_DAY = 26;
    /**
     * Worked value: ceil(86400 / 26) = ceil(3323.08) = 3324, and max(900, 3324) = 3324, so uploads
     * are spaced at least 3324 seconds apart. At that spacing the 26-per-day cap cannot be
     * exceeded.
     */
    public static final int MIN_QUOTA_INTERVAL_SECONDS = Math.max(
        MIN_INTERVAL_SECONDS,
        (int) Math.ceil(24D * 60D * 60D / MAX_UPLOADS_PER_DAY)
    );

    /**
     * Caps how much of a response body is kept for the pattern checks in sendWithRetry and
     * responseUploadCount.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024;
    /**
     * Captures a one- to three-digit value after an "uploadCount" key, rejecting digits that
     * belong to a longer number.
     */
    private static final Pattern UPLOAD_COUNT_PATTERN = Pattern.compile(
        "\\\"uploadCount\\\"\\s*:\\s*(?<!\\d)(\\d{1,3})(?!\\d)"
    );
    /**
     * Canonical UUID text with version 1 to 5 and variant 8 to b. UUID.randomUUID output, used in
     * loadConfiguration, always matches.
     */
    private static final Pattern SERVER_ID_PATTERN = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        Pattern.CASE_INSENSITIVE
    );
    private static final String CONFIG_ROOT = "explorer-push";
    /**
     * Runtime state such as the last result and the daily counter is stored beside the settings,
     * under this sub-key.
     */
    private static final String STATE_ROOT = CONFIG_ROOT + ".state";

    /**
     * intervalSeconds here carries the effective interval, not the configured one; Diagnostics
     * reports both.
     */
    public record Status(
            boolean enabled,
            String publicAddress,
            long lastSuccessfulUploadAt,
            int lastHttpStatus,
            long nextUploadAtMillis,
            String pairing,
            String lastResult,
            int intervalSeconds,
            int jitterSeconds
    ) {
    }

    public record Diagnostics(
            boolean serviceRunning,
            boolean endpointValid,
            boolean addressValid,
            boolean credentialsValid,
            String pairing,
            boolean snapshotReady,
            int snapshotBytes,
            boolean payloadWithinLimit,
            boolean quotaAvailable,
            int uploadsToday,
            int uploadLimit,
            long lastSuccessfulUploadAt,
            int lastHttpStatus,
            String lastResult,
            long nextUploadAtMillis,
            int configuredIntervalSeconds,
            int effectiveIntervalSeconds,
            int jitterSeconds
    ) {
    }

    /**
     * reachable is true only for a completed request with a status from 1 to 499.
     */
    public record EndpointProbe(boolean reachable, int httpStatus, String result) {
    }

    private final Main plugin;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * httpClient and executor are non-null only between a successful start and the next stop.
     */
    private HttpClient httpClient;
    private ExecutorService executor;
    /**
     * -1 means no Bukkit task is pending.
     */
    private int scheduleTask = -1;
    private boolean enabled;
    private String endpoint = DEFAULT_ENDPOINT;
    private String publicAddress = "";
    private String serverId = "";
    private String publishSecret = "";
    private String claimCode = "";
    private int intervalSeconds = DEFAULT_INTERVAL_SECONDS;
    /**
     * Never below MIN_QUOTA_INTERVAL_SECONDS, even when the configured interval is shorter.
     */
    private int effectiveIntervalSeconds = MIN_QUOTA_INTERVAL_SECONDS;
    private int jitterSeconds;
    /**
     * ISO date in UTC that uploadCount belongs to; an empty string means no day has been recorded
     * yet.
     */
    private String uploadDay = "";
    private int uploadCount;
    private long lastSuccessfulUploadAt;
    private long nextUploadAtMillis;
    private int lastHttpStatus;
    private String lastResult = "never";
    private boolean paired;

    public PublicExplorerPushService(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels any earlier schedule and pool so that a restart or reload never leaves two
        // upload loops running.
        stop();
        enabled = plugin.getConfig().getBoolean(CONFIG_ROOT + ".enabled", false);
        // Runs even when the feature is disabled, so missing credentials are still generated and
        // saved.
        loadConfiguration();
        if (!enabled) {
            plugin.getLogger().info("Explorer push disabled in config; no outbound requests will be made.");
            return;
        }
        if (!isValidEndpoint(endpoint)) {
            plugin.getLogger().warning("Invalid explorer-push.endpoint. Use an HTTPS URL without query or fragment.");
            lastResult = "invalid-endpoint";
            enabled = false;
            return;
        }
        // Only a warning: uploads continue, but getClaimUrl returns an empty string until an
        // address is set.
        if (publicAddress.isBlank() || !PublicWebApiService.isValidPublicAddress(publicAddress)) {
            plugin.getLogger().warning("Explorer push is enabled without a valid explorer-push.public-address. "
                    + "Snapshots may be pending, but the server cannot be claimed until a public address is configured.");
        }
        // The same pool runs the HTTP client, the completion callbacks and the retry delays, so
        // stop ends all of them with a single shutdownNow.
        executor = Executors.newFixedThreadPool(2, new PushThreadFactory());
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
            .executor(executor)
                .build();
        // Derived from serverId, so each server keeps the same offset from 0 to 300 seconds across
        // restarts.
        jitterSeconds = calculateJitterSeconds(serverId);
        long now = System.currentTimeMillis();
        // A server that has never succeeded uploads immediately. Otherwise it waits for the next
        // interval boundary, or for the next UTC day when today's quota is used up.
        long nextRegular = lastSuccessfulUploadAt <= 0L
            ? now
            : quotaAllowsUpload()
            ? nextScheduledUploadMillis(now, effectiveIntervalSeconds, jitterSeconds)
            : nextUtcDayMillis(now);
        scheduleAt(nextRegular);
        plugin.getLogger().info("Explorer push enabled; first snapshot will be sent without opening a server port.");
    }

    public void stop() {
        // Clearing the flag also makes late completions and pending retries return without doing
        // anything.
        enabled = false;
        if (scheduleTask != -1) {
            Bukkit.getScheduler().cancelTask(scheduleTask);
            scheduleTask = -1;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        httpClient = null;
        nextUploadAtMillis = 0L;
    }

    public void reload() {
        start();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Status getStatus() {
        String pairing = paired ? "claimed" : claimCode.isBlank() ? "unconfigured" : "pending";
        return new Status(
                enabled,
                publicAddress,
                lastSuccessfulUploadAt,
                lastHttpStatus,
                nextUploadAtMillis,
                pairing,
            lastResult,
            effectiveIntervalSeconds,
            jitterSeconds
        );
    }

    /**
     * quotaAvailable reads the stored counter without the day rollover that quotaAllowsUpload
     * performs.
     */
    public Diagnostics getDiagnostics(String payload) {
        boolean serviceRunning = enabled && httpClient != null && executor != null && !executor.isShutdown();
        boolean endpointValid = isValidEndpoint(endpoint);
        boolean addressValid = !publicAddress.isBlank() && PublicWebApiService.isValidPublicAddress(publicAddress);
        boolean credentialsValid = isValidServerId(serverId) && isValidPublishSecret(publishSecret);
        boolean snapshotReady = payload != null && !payload.isBlank();
        int snapshotBytes = payload == null ? 0 : payload.getBytes(StandardCharsets.UTF_8).length;
        boolean quotaAvailable = uploadCount < MAX_UPLOADS_PER_DAY;
        return new Diagnostics(
                serviceRunning,
                endpointValid,
                addressValid,
                credentialsValid,
                paired ? "claimed" : claimCode.isBlank() ? "unconfigured" : "pending",
                snapshotReady,
                snapshotBytes,
                payloadWithinLimit(payload),
                quotaAvailable,
                Math.max(0, uploadCount),
                MAX_UPLOADS_PER_DAY,
                lastSuccessfulUploadAt,
                lastHttpStatus,
                lastResult,
                nextUploadAtMillis,
                intervalSeconds,
                effectiveIntervalSeconds,
                jitterSeconds
        );
    }

    /**
     * The early failures below call the callback directly on the caller's thread; a completed
     * request calls it on the main thread.
     */
    public void probeEndpoint(Consumer<EndpointProbe> callback) {
        if (callback == null) {
            return;
        }
        if (!enabled) {
            callback.accept(new EndpointProbe(false, 0, "disabled"));
            return;
        }
        HttpClient client = httpClient;
        ExecutorService worker = executor;
        if (client == null || worker == null || worker.isShutdown() || !isValidEndpoint(endpoint)) {
            callback.accept(new EndpointProbe(false, 0, "not-configured"));
            return;
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(5))
                    .header("Accept", "application/json")
                    .header("User-Agent", "BasicStats/" + plugin.getDescription().getVersion())
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            callback.accept(new EndpointProbe(false, 0, "invalid-endpoint"));
            return;
        }
        try {
            // The response body is discarded because only the status is reported.
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .whenCompleteAsync((response, error) -> {
                        int status = response == null ? 0 : response.statusCode();
                        // Example: 404 counts as reachable, 503 gives "server-error", and a thrown
                        // error gives "network-error" with status 0.
                        boolean reachable = error == null && response != null && status > 0 && status < 500;
                        EndpointProbe result = new EndpointProbe(
                                reachable,
                                status,
                                error == null ? reachable ? "reachable" : "server-error" : "network-error"
                        );
                        try {
                            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
                        } catch (RuntimeException ignored) {
                            // The callback is dropped if the scheduler rejects the task.
                        }
                    }, worker);
        } catch (RuntimeException exception) {
            // sendAsync can throw directly, for example when the pool has been shut down.
            callback.accept(new EndpointProbe(false, 0, "network-error"));
        }
    }

    public String getClaimUrl() {
        if (!enabled || claimCode.isBlank() || publicAddress.isBlank() || !isValidEndpoint(endpoint)) {
            return "";
        }
        try {
            URI uri = URI.create(endpoint);
            String origin = uri.getScheme() + "://" + uri.getRawAuthority();
            return origin + "/claim"
                    + "?serverId=" + encode(serverId)
                    + "&code=" + encode(claimCode)
                    + "&address=" + encode(publicAddress);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    public static int calculateJitterSeconds(String value) {
        try {
            UUID id = UUID.fromString(value);
            // floorMod keeps the result between 0 and 300 even for negative bits; for example,
            // floorMod(-7, 301) = 294.
            return (int) Math.floorMod(id.getLeastSignificantBits(), 301L);
        } catch (IllegalArgumentException exception) {
            // A value that is not a UUID, including null, is hashed with SHA-256 first, so it
            // still yields a stable offset in the same range.
            return Math.floorMod(hashSecret(value == null ? "" : value).hashCode(), 301);
        }
    }

    public static int clampIntervalSeconds(int value) {
        // Zero or negative values become the default. The result is then held between 900 and
        // 86400; for example, 600 becomes 900 and 100000 becomes 86400.
        return Math.max(MIN_INTERVAL_SECONDS, Math.min(MAX_INTERVAL_SECONDS, value <= 0
                ? DEFAULT_INTERVAL_SECONDS : value));
    }

    public static String generatePublishSecret(SecureRandom random) {
        // 32 bytes encode to 43 unpadded Base64url characters, which is the minimum length
        // isValidPublishSecret accepts.
        return generateToken(random, 32);
    }

    public static String generateClaimCode(SecureRandom random) {
        // 12 bytes encode to 16 Base64url characters.
        return generateToken(random, 12);
    }

    /**
     * Returns 64 lowercase hex characters; null is hashed as the empty string.
     */
    public static String hashSecret(String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                result.append(String.format("%02x", value & 0xff));
            }
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public static boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        // A length mismatch is folded into the result instead of returning early, so the loop
        // always covers the longer string.
        int difference = left.length() ^ right.length();
        int length = Math.max(left.length(), right.length());
        for (int index = 0; index < length; index++) {
            // The shorter string is padded with zero characters so that every index is compared.
            char first = index < left.length() ? left.charAt(index) : 0;
            char second = index < right.length() ? right.charAt(index) : 0;
            difference |= first ^ second;
        }
        return difference == 0;
    }

    public static boolean payloadWithinLimit(String payload) {
        // Counts UTF-8 bytes rather than characters, so multi-byte text reaches the 32 KiB cap
        // sooner.
        return payload != null && payload.getBytes(StandardCharsets.UTF_8).length <= MAX_PAYLOAD_BYTES;
    }

    public static boolean isValidEndpoint(String value) {
        // The length check runs on the untrimmed value.
        if (value == null || value.length() > 512) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax, which is reported as
            // invalid.
            URI uri = URI.create(value.trim());
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private void loadConfiguration() {
        boolean changed = false;
        // A blank or missing endpoint is replaced with the default and written back.
        endpoint = plugin.getConfig().getString(CONFIG_ROOT + ".endpoint", DEFAULT_ENDPOINT);
        if (endpoint == null || endpoint.isBlank()) {
            endpoint = DEFAULT_ENDPOINT;
            plugin.getConfig().set(CONFIG_ROOT + ".endpoint", endpoint);
            changed = true;
        }
        // Validation trims the value, so requests are built from the trimmed value too.
        endpoint = endpoint.trim();
        // A blank address becomes the empty string; any other value is trimmed.
        publicAddress = valueOrDefault(
                plugin.getConfig().getString(CONFIG_ROOT + ".public-address"),
                ""
        );
        int configuredInterval = plugin.getConfig().getInt(CONFIG_ROOT + ".interval-seconds",
            DEFAULT_INTERVAL_SECONDS);
        if (configuredInterval == 60 * 60) {
            // A configured one-hour interval is migrated to the current default.
            configuredInterval = DEFAULT_INTERVAL_SECONDS;
        }
        // Example: a configured 900 stays 900 here, but the next line raises the effective
        // interval to 3324.
        intervalSeconds = clampIntervalSeconds(configuredInterval);
        effectiveIntervalSeconds = Math.max(intervalSeconds, MIN_QUOTA_INTERVAL_SECONDS);
        // Compares against the raw config value, so migrated or clamped intervals are written
        // back.
        if (plugin.getConfig().getInt(CONFIG_ROOT + ".interval-seconds",
            DEFAULT_INTERVAL_SECONDS) != intervalSeconds) {
            plugin.getConfig().set(CONFIG_ROOT + ".interval-seconds", intervalSeconds);
            changed = true;
        }
        serverId = plugin.getConfig().getString(CONFIG_ROOT + ".server-id", "");
        // A missing or malformed id is replaced with a fresh random UUID, which also changes the
        // jitter derived from it.
        if (!isValidServerId(serverId)) {
            serverId = UUID.randomUUID().toString();
            plugin.getConfig().set(CONFIG_ROOT + ".server-id", serverId);
            changed = true;
        }
        publishSecret = plugin.getConfig().getString(CONFIG_ROOT + ".publish-secret", "");
        if (!isValidPublishSecret(publishSecret)) {
            publishSecret = generatePublishSecret(secureRandom);
            plugin.getConfig().set(CONFIG_ROOT + ".publish-secret", publishSecret);
            changed = true;
        }
        paired = plugin.getConfig().getBoolean(STATE_ROOT + ".paired", false);
        claimCode = plugin.getConfig().getString(CONFIG_ROOT + ".claim-code", "");
        // A claim code is generated only for an unclaimed server. After a claim, completePublish
        // stores an empty code and this branch is skipped.
        if (claimCode.isBlank() && !paired) {
            claimCode = generateClaimCode(secureRandom);
            plugin.getConfig().set(CONFIG_ROOT + ".claim-code", claimCode);
            changed = true;
        }
        lastSuccessfulUploadAt = Math.max(0L, plugin.getConfig().getLong(STATE_ROOT + ".last-success-at", 0L));
        lastHttpStatus = Math.max(0, plugin.getConfig().getInt(STATE_ROOT + ".last-http-status", 0));
        lastResult = valueOrDefault(plugin.getConfig().getString(STATE_ROOT + ".last-result"), "never");
        uploadDay = valueOrDefault(plugin.getConfig().getString(STATE_ROOT + ".upload-day"), "");
        uploadCount = Math.max(0, plugin.getConfig().getInt(STATE_ROOT + ".upload-count", 0));
        // Counts stored for an earlier UTC day are discarded at load time.
        if (!LocalDate.now(ZoneOffset.UTC).toString().equals(uploadDay)) {
            uploadDay = "";
            uploadCount = 0;
        }
        // The config file is written only when a default or credential was filled in.
        if (changed) {
            plugin.saveConfig();
        }
    }

    private void beginPublish() {
        // The task that called this method has already fired, so its id is no longer valid.
        scheduleTask = -1;
        if (!enabled || httpClient == null || executor == null) {
            return;
        }
        if (!quotaAllowsUpload()) {
            scheduleNext();
            return;
        }
        String payload;
        try {
            // Built on the main thread, since this method runs as a Bukkit task.
            payload = plugin.getPublicWebApiService()
                    .createSnapshotJson(publicAddress, "explorer-push");
        } catch (RuntimeException exception) {
            lastResult = "snapshot-error";
            persistState();
            scheduleNext();
            return;
        }
        if (!payloadWithinLimit(payload)) {
            // Recorded as 413 locally; no request is sent for an oversized payload.
            lastHttpStatus = 413;
            lastResult = "payload-too-large";
            persistState();
            scheduleNext();
            return;
        }
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", "BasicStats/" + plugin.getDescription().getVersion())
                .header("X-BasicStats-Server-Id", serverId)
                .header("Authorization", "Bearer " + publishSecret);
        // Sent only while the server is unclaimed, so the remote side can pair it on the next
        // successful upload.
        if (!claimCode.isBlank()) {
            requestBuilder.header("X-BasicStats-Claim-Code", claimCode);
        }
        HttpRequest request = requestBuilder.POST(
                HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8)
        ).build();
        sendWithRetry(request, 0);
    }

    private void sendWithRetry(HttpRequest request, int retry) {
        // Copies the fields to locals so that a concurrent stop, which nulls the fields, cannot
        // break an attempt already under way.
        HttpClient client = httpClient;
        ExecutorService worker = executor;
        if (!enabled || client == null || worker == null || worker.isShutdown()) {
            return;
        }
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .whenCompleteAsync((response, error) -> {
            if (shouldRetry(response, error, retry)) {
                // Backoff doubles per attempt: 1000 ms before the second attempt and 2000 ms
                // before the third. With MAX_RETRIES at 2, a request is sent at most three times.
                long delay = 1000L << retry;
                try {
                    // Once the pool is shut down, scheduling the retry is rejected and the attempt
                    // is dropped.
                    CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS, worker)
                        .execute(() -> sendWithRetry(request, retry + 1));
                } catch (RejectedExecutionException ignored) {
                    // Service stopped while a retry was pending.
                }
                return;
            }
            int status = response == null ? 0 : response.statusCode();
            String body = response == null ? "" : limitResponse(response.body());
            // Pairing is detected only on a 200 response whose body has a "claimed" key set to
            // true.
            boolean claimed = status == 200 && body.matches("(?s).*\\\"claimed\\\"\\s*:\\s*true.*");
            // Example results: "daily-limit", "http-503", or the simple class name of the thrown
            // error.
            String result = error == null
                    ? isDailyLimit(response) ? "daily-limit"
                    : "http-" + status
                    : error.getClass().getSimpleName();
            // completePublish changes the config and the scheduler, so it is handed back to the
            // main thread.
            Bukkit.getScheduler().runTask(plugin, () -> completePublish(status, claimed, result, body));
        }, worker);
    }

    private boolean shouldRetry(HttpResponse<String> response, Throwable error, int retry) {
        if (retry >= MAX_RETRIES) {
            return false;
        }
        if (error != null || response == null) {
            // Any transport failure is retried while attempts remain.
            return true;
        }
        int status = response.statusCode();
        // Quota and validation failures are not transient. Provider 429 responses
        // are only retried when Explorer also did not report its daily cap.
        if (isDailyLimit(response)) {
            return false;
        }
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }

    private void completePublish(int status, boolean claimed, String result, String body) {
        // Results that arrive after stop are ignored and leave the stored state unchanged.
        if (!enabled) {
            return;
        }
        lastHttpStatus = Math.max(0, status);
        lastResult = result;
        if (status == 200) {
            lastSuccessfulUploadAt = System.currentTimeMillis();
            String today = LocalDate.now(ZoneOffset.UTC).toString();
            if (!today.equals(uploadDay)) {
                uploadDay = today;
                uploadCount = 0;
            }
            // The server's reported count can only raise the local counter, never lower it. For
            // example, a local 3 with a reported 10 becomes 10, and a local 3 with no reported
            // count becomes 4; the result never exceeds 26.
            uploadCount = Math.min(MAX_UPLOADS_PER_DAY,
                    Math.max(uploadCount + 1, responseUploadCount(body)));
            if (claimed) {
                paired = true;
                // The cleared code is saved by the persistState call that follows.
                claimCode = "";
                plugin.getConfig().set(CONFIG_ROOT + ".claim-code", "");
            }
        }
        persistState();
        if ("daily-limit".equals(result)) {
            // A daily-limit response waits for the next UTC day even when the local counter still
            // has room.
            scheduleAt(nextUtcDayMillis(System.currentTimeMillis()));
        } else {
            scheduleNext();
        }
    }

    private void scheduleNext() {
        long now = System.currentTimeMillis();
        if (!quotaAllowsUpload()) {
            scheduleAt(nextUtcDayMillis(now));
            return;
        }
        scheduleAt(nextScheduledUploadMillis(
            now,
            effectiveIntervalSeconds,
            jitterSeconds
        ));
    }

    private boolean quotaAllowsUpload() {
        // Has a side effect: on a new UTC day it resets the counter before checking it.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (!today.equals(uploadDay)) {
            uploadDay = today;
            uploadCount = 0;
        }
        return uploadCount < MAX_UPLOADS_PER_DAY;
    }

    private long nextUtcDayMillis(long nowMillis) {
        long nextDay = LocalDate.now(ZoneOffset.UTC).plusDays(1L)
                .atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        // The jitter spreads servers across the first minutes after midnight instead of all
        // uploading at the same moment.
        return nextDay + jitterSeconds * 1000L;
    }

    static int responseUploadCount(String body) {
        // A missing body or missing count gives 0, which leaves the local increment in
        // completePublish in charge.
        if (body == null) {
            return 0;
        }
        Matcher matcher = UPLOAD_COUNT_PATTERN.matcher(body);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Math.max(0, Math.min(MAX_UPLOADS_PER_DAY, Integer.parseInt(matcher.group(1))));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static boolean isDailyLimit(HttpResponse<String> response) {
        return response != null
                && response.statusCode() == 429
                && response.body() != null
                && response.body().contains("\"daily_limit\"");
    }

    static long nextAlignedUploadMillis(long nowMillis, int intervalSeconds) {
        long intervalMillis = Math.max(1L, clampIntervalSeconds(intervalSeconds) * 1000L);
        // Boundaries are multiples of the interval counted from the epoch. Example: with an
        // interval of 3,324,000 ms and now = 10,000,000, the bucket is 3 and the next boundary is
        // 13,296,000.
        long currentBucket = Math.floorDiv(Math.max(0L, nowMillis), intervalMillis);
        long next = (currentBucket + 1L) * intervalMillis;
        return next > nowMillis ? next : nowMillis + intervalMillis;
    }

    static long nextScheduledUploadMillis(long nowMillis, int intervalSeconds, int jitterSeconds) {
        // Jitter outside 0 to 300 seconds is clamped back into that range.
        int safeJitter = Math.max(0, Math.min(300, jitterSeconds));
        return nextAlignedUploadMillis(nowMillis, intervalSeconds)
                + safeJitter * 1000L;
    }

    private void scheduleAt(long timestamp) {
        if (!enabled) {
            return;
        }
        if (scheduleTask != -1) {
            // Replaces any pending run, so at most one upload task is scheduled at a time.
            Bukkit.getScheduler().cancelTask(scheduleTask);
        }
        // A timestamp already in the past runs as soon as possible.
        nextUploadAtMillis = Math.max(System.currentTimeMillis(), timestamp);
        long delayMillis = Math.max(1L, nextUploadAtMillis - System.currentTimeMillis());
        // Converts milliseconds to 50 ms ticks, rounding up. For example, 3,324,000 ms becomes
        // 66,480 ticks and 1 ms becomes 1 tick.
        long ticks = Math.max(1L, Math.min(Integer.MAX_VALUE, (delayMillis + 49L) / 50L));
        scheduleTask = Bukkit.getScheduler().runTaskLater(plugin, this::beginPublish, ticks).getTaskId();
    }

    private void persistState() {
        // Writes every state value and then saves the whole config file, including any claim-code
        // change made just before.
        plugin.getConfig().set(STATE_ROOT + ".paired", paired);
        plugin.getConfig().set(STATE_ROOT + ".last-success-at", lastSuccessfulUploadAt);
        plugin.getConfig().set(STATE_ROOT + ".last-http-status", lastHttpStatus);
        plugin.getConfig().set(STATE_ROOT + ".last-result", lastResult);
        plugin.getConfig().set(STATE_ROOT + ".upload-day", uploadDay);
        plugin.getConfig().set(STATE_ROOT + ".upload-count", uploadCount);
        plugin.saveConfig();
    }

    private static String limitResponse(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= MAX_RESPONSE_BYTES) {
            return value;
        }
        // Truncates to 4096 bytes; a character split at the cut is decoded as a replacement
        // character.
        return new String(bytes, 0, MAX_RESPONSE_BYTES, StandardCharsets.UTF_8);
    }

    private static String generateToken(SecureRandom random, int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        // The URL-safe alphabet without padding can be sent in headers and query strings without
        // escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static boolean isValidServerId(String value) {
        return value != null && SERVER_ID_PATTERN.matcher(value).matches();
    }

    private static boolean isValidPublishSecret(String value) {
        // The length bounds are checked before decoding, and the decoded value must still be at
        // least 32 bytes long.
        if (value == null || value.length() < 43 || value.length() > 128) {
            return false;
        }
        try {
            return Base64.getUrlDecoder().decode(value).length >= 32;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static String valueOrDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String encode(String value) {
        // URLEncoder uses form encoding and writes spaces as "+", so they are changed to %20 for
        // the claim URL's query string.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static final class PushThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so thread numbers keep rising across restarts instead of starting
         * again at 1.
         */
        private static int counter;

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BasicStats-Explorer-Push-" + (++counter));
            // Daemon threads do not keep the JVM running if shutdown happens without stop being
            // called.
            thread.setDaemon(true);
            return thread;
        }
    }
}
