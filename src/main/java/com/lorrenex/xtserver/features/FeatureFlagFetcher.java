/*
 * Downloads a flag document over HTTP, picks out each "name": true/false pair with a regular
 * expression, and hands the map to the store in one applyFlags call. Any failure, whether a
 * connection error, a non-200 status or an interrupt, is logged and the store is not called.
 */
package com.lorrenex.xtserver.features;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Fetches the feature flags, a JSON object of flag names to true/false, from a URL
 * and hands them to the {@link FeatureFlagStore}. On any failure the flags in effect stay.
 */
@Slf4j
public class FeatureFlagFetcher implements Runnable {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Only a quoted key followed by a bare true or false literal matches. A quoted "true" or a
     * number is skipped, and a repeated key keeps its last value.
     */
    private static final Pattern FLAG = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(true|false)");

    private final String url;
    private final FeatureFlagStore store;

    public FeatureFlagFetcher(String url, FeatureFlagStore store) {
        this.url = url;
        this.store = store;
    }

    @Override
    public void run() {
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(TIMEOUT).GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            // A 200 body with no matching pairs still reaches applyFlags, as an empty map.
            Map<String, Boolean> flags = new LinkedHashMap<>();
            Matcher m = FLAG.matcher(response.body());
            while (m.find()) {
                flags.put(m.group(1), Boolean.parseBoolean(m.group(2)));
            }
            store.applyFlags(flags);
        } catch (Exception e) {
            // Sets the interrupt flag again, because catching the exception cleared it, so the
            // calling thread can still see it.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.warn("Feature flag fetch from {} failed, keeping flags in effect: {}", url, e.getMessage());
        }
    }
}
