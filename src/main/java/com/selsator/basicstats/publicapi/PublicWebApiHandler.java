/*
 * Serves one read-only JSON endpoint over the JDK HTTP server and returns whatever string the
 * supplied function produces. Each request first gets the JSON and CORS headers. It then passes
 * ordered checks: the enabled switch, the exact path, the method, a per-address token-bucket rate
 * limit and snapshot readiness. The first check that fails answers with a small JSON error. The
 * limiter's bucket map is shared by all requests and guarded by its own lock; any exception
 * becomes a 500, and the exchange is closed in every case.
 */
package com.selsator.basicstats.publicapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PublicWebApiHandler implements HttpHandler {

    /**
     * Sent on every response, errors included, by applyHeaders.
     */
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    private final Supplier<String> snapshotSupplier;
    private final boolean enabled;
    private final int cacheSeconds;
    private final Set<String> allowedOrigins;
    private final Logger logger;
    private final RateLimiter rateLimiter = new RateLimiter();

    PublicWebApiHandler(
            Supplier<String> snapshotSupplier,
            boolean enabled,
            int cacheSeconds,
            Set<String> allowedOrigins,
            Logger logger
    ) {
        this.snapshotSupplier = snapshotSupplier;
        this.enabled = enabled;
        // Clamped to 1..300 seconds, so 0 becomes 1 and 600 becomes 300 in the max-age header.
        this.cacheSeconds = Math.max(1, Math.min(300, cacheSeconds));
        // Copied so later changes to the caller's set do not change which origins are echoed; null
        // means no origin is granted cross-origin access.
        this.allowedOrigins = allowedOrigins == null ? Set.of() : Set.copyOf(allowedOrigins);
        this.logger = logger;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Headers are set before any branch, so 404, 405 and 429 replies also carry the
            // content type and the CORS answer.
            applyHeaders(exchange.getResponseHeaders(), exchange.getRequestHeaders().getFirst("Origin"));
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            // HEAD gets the same status as GET would, but send writes no body for it.
            boolean head = "HEAD".equals(method);

            // A disabled API answers exactly like an unknown path.
            if (!enabled) {
                send(exchange, 404, "{\"ok\":false,\"error\":\"Not found\"}", head);
                return;
            }

            String path = exchange.getRequestURI().getPath();
            // Only this exact path matches; a trailing slash or an extra segment gets 404.
            if (!"/basicstats/public/v1/summary".equals(path)) {
                send(exchange, 404, "{\"ok\":false,\"error\":\"Not found\"}", head);
                return;
            }

            // The method is checked after the path, so a POST to any other path gets 404, not 405.
            if (!"GET".equals(method) && !head) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                send(exchange, 405, "{\"ok\":false,\"error\":\"Method not allowed\"}", head);
                return;
            }

            // Only requests that reached a valid GET or HEAD on the summary path spend tokens,
            // keyed by client IP.
            String source = remoteKey(exchange);
            if (!rateLimiter.allow(source)) {
                // no-store keeps shared caches from replaying this reply to other clients.
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                send(exchange, 429, "{\"ok\":false,\"error\":\"Rate limit exceeded\"}", head);
                return;
            }

            String payload = snapshotSupplier.get();
            if (payload == null || payload.isBlank()) {
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                send(exchange, 503, "{\"ok\":false,\"error\":\"Snapshot not ready\"}", head);
                return;
            }

            // Only a successful snapshot is marked cacheable, for the clamped number of seconds.
            exchange.getResponseHeaders().set("Cache-Control", "public, max-age=" + cacheSeconds);
            send(exchange, 200, payload, head);
        } catch (Exception exception) {
            // Only the exception class name is logged, not its message.
            logger.log(Level.WARNING, "Public Explorer API request failed: " + exception.getClass().getSimpleName());
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // The method is read again here because the local from the try block is out of scope.
            send(exchange, 500, "{\"ok\":false,\"error\":\"Internal server error\"}", "HEAD".equalsIgnoreCase(exchange.getRequestMethod()));
        } finally {
            exchange.close();
        }
    }

    private void applyHeaders(Headers headers, String origin) {
        headers.set("Content-Type", JSON_CONTENT_TYPE);
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("Vary", "Origin");
        // An origin is echoed only on an exact match with an allowed entry; the Vary header set
        // above tells caches the reply depends on Origin.
        if (origin != null && allowedOrigins.contains(origin)) {
            headers.set("Access-Control-Allow-Origin", origin);
            headers.set("Access-Control-Allow-Methods", "GET, HEAD");
        }
    }

    private static String remoteKey(HttpExchange exchange) {
        InetSocketAddress address = exchange.getRemoteAddress();
        // Clients with no remote address all share the single "unknown" bucket.
        if (address == null) {
            return "unknown";
        }
        // An unresolved address has no InetAddress, so its host string is used as the key instead.
        return address.getAddress() == null ? address.getHostString() : address.getAddress().getHostAddress();
    }

    private static void send(HttpExchange exchange, int status, String body, boolean head) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (head) {
            // A length of -1 tells HttpExchange that no body follows, which is what HEAD requires.
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // The length is the UTF-8 byte count, not the character count, so non-ASCII payloads are
        // framed correctly.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static boolean isAllowedMethod(String method) {
        return "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
    }

    /**
     * Token bucket per client key: 60 tokens, refilled at one per second, and each allowed request
     * spends one.
     */
    private static final class RateLimiter {
        private static final int MAX_BUCKETS = 1024;
        private static final double CAPACITY = 60.0;
        /**
         * 60 tokens per 60,000 ms, which is 0.001 token per millisecond.
         */
        private static final double REFILL_PER_MILLISECOND = 60.0 / 60_000.0;

        /**
         * Access order (the true flag) moves a key to the end on get and put, so the first key is
         * always the least recently seen client.
         */
        private final LinkedHashMap<String, Bucket> buckets = new LinkedHashMap<>(32, 0.75F, true);

        synchronized boolean allow(String key) {
            long now = System.currentTimeMillis();
            Bucket bucket = buckets.get(key);
            if (bucket == null) {
                // A new client is charged for its first request at once and starts at 59 of 60
                // tokens.
                bucket = new Bucket(CAPACITY - 1.0, now);
                buckets.put(key, bucket);
            } else {
                // Example: a bucket at 0 tokens seen 2,500 ms later refills to 2.5, and this
                // request leaves 1.5; Math.max ignores a clock that moved backwards.
                double tokens = Math.min(
                        CAPACITY,
                        bucket.tokens + Math.max(0L, now - bucket.lastSeen) * REFILL_PER_MILLISECOND
                );
                bucket.tokens = tokens - 1.0;
                bucket.lastSeen = now;
                // A denied request still resets lastSeen and floors the bucket at zero, so the
                // client must wait a full second of refill before its next request passes.
                if (bucket.tokens < 0.0) {
                    bucket.tokens = 0.0;
                    return false;
                }
            }

            // Evicts least recently seen keys past 1024; only allowed requests reach this point,
            // and that includes every new key.
            while (buckets.size() > MAX_BUCKETS) {
                buckets.remove(buckets.keySet().iterator().next());
            }
            return true;
        }

        private static final class Bucket {
            private double tokens;
            private long lastSeen;

            private Bucket(double tokens, long lastSeen) {
                this.tokens = tokens;
                this.lastSeen = lastSeen;
            }
        }
    }
}
