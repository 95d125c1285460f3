/*
 * Serves a fixed flag body from an in-process HTTP server and fetches it into a store on a temp
 * folder. It then fetches from an unreachable address and checks that the flags survive, both in
 * the same store and in a new store read from disk.
 */
package com.lorrenex.xtserver.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Feature flags fetched over HTTP into feature-flags.properties. */
class FeatureFlagFetcherTest {

    @Test
    void fetchesFlagsAndKeepsThemWhenUnreachable(@TempDir Path dir) throws Exception {
        byte[] body = "{\"new-mapping\": true, \"beta\": false}".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/flags", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            FeatureFlagStore store = new FeatureFlagStore(dir.toFile());
            new FeatureFlagFetcher("http://localhost:" + server.getAddress().getPort() + "/flags", store).run();
            assertTrue(store.isEnabled("new-mapping"));
            // With the default set to true, this passes only if beta was stored as false and not
            // merely left out.
            assertFalse(store.isEnabled("beta", true));

            // Nothing is expected to listen on port 1, so this fetch fails and must leave the
            // flags as they were.
            new FeatureFlagFetcher("http://localhost:1/flags", store).run();
            assertTrue(store.isEnabled("new-mapping"));
            FeatureFlagStore reloaded = new FeatureFlagStore(dir.toFile());
            assertTrue(reloaded.isEnabled("new-mapping"));
            assertFalse(reloaded.isEnabled("beta", true));
        } finally {
            server.stop(0);
        }
    }
}
