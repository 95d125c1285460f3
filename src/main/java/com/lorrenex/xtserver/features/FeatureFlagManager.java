package com.lorrenex.xtserver.features;

import com.lorrenex.xtserver.config.UserDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

/**
 * Singleton entry point for the feature-flag subsystem.
 *
 * <h3>Startup behaviour</h3>
 * Every startup increments a counter persisted in
 * {@value #META_FILE} inside the app-data folder.  When the counter
 * reaches {@value #FETCH_EVERY_N_STARTS} the manager triggers a background remote
 * fetch; the next start wraps the counter back to 1, so the pattern repeats:
 * <pre>
 *   start 1 → count=1  (no fetch, flags in effect unchanged)
 *   start 2 → count=2  (no fetch, flags in effect unchanged)
 *   start 3 → count=3  (fetch scheduled in background)
 *   start 4 → count=1  (no fetch)
 *   start 5 → count=2  (no fetch, flags using from the start 3 fetch)
 *   start 6 → count=3  (fetch scheduled)
 *   …
 * </pre>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * FeatureFlagManager.getInstance().initialize(featureFlagUrl);
 *
 * if (FeatureFlagManager.getInstance().getStore().isEnabled("new-mapping")) { … }
 * }</pre>
 */
@Slf4j
public class FeatureFlagManager {

    /** One remote fetch is made every N application starts. */
    static final int FETCH_EVERY_N_STARTS = 3;

    private static final String APP_NAME = "xtserver";
    private static final String META_FILE = "feature-flags-meta.properties";
    private static final String KEY_START_COUNT = "start.count";

    private static volatile FeatureFlagManager instance;

    private final FeatureFlagStore store;
    private final Properties meta;
    private final File metaFile;

    private FeatureFlagManager() {
        this.store = new FeatureFlagStore(APP_NAME);

        Path dir = UserDirectory.getAppDataDirectory(APP_NAME);
        this.metaFile = dir.resolve(META_FILE).toFile();
        this.meta = new Properties();
        loadMeta();
    }

    /** Returns the singleton instance. */
    public static FeatureFlagManager getInstance() {
        if (instance == null) {
            synchronized (FeatureFlagManager.class) {
                if (instance == null) {
                    instance = new FeatureFlagManager();
                }
            }
        }
        return instance;
    }

    /**
     * Call once early in application startup.
     *
     * <p>Increments the start counter.  When the counter reaches
     * {@value #FETCH_EVERY_N_STARTS} a background remote fetch is scheduled; the
     * counter then wraps back to 1, producing a fetch every N starts.  All other
     * starts simply skip the network call (flags in effect are those
     * persisted from the most-recent fetch).
     *
     * @param featureFlagUrl remote endpoint; {@code null} or blank disables fetching
     */
    public void initialize(String featureFlagUrl) {
        int count = incrementAndSaveStartCount();

        log.info("Feature-flag manager: start #{} (fetch scheduled every {} starts)",
                count, FETCH_EVERY_N_STARTS);

        if (featureFlagUrl == null || featureFlagUrl.isBlank()) {
            log.warn("Feature flag URL is not configured — remote fetch disabled");
            return;
        }

        if (count >= FETCH_EVERY_N_STARTS) {
            log.info("Start #{} reached fetch threshold — scheduling background refresh from: {}",
                    count, featureFlagUrl);
            launchBackgroundFetch(featureFlagUrl);
        } else {
            log.info("Start #{}/{} — no fetch this run, flags in effect from last fetch",
                    count, FETCH_EVERY_N_STARTS);
        }
    }

    /** Returns the shared feature-flag store. */
    public FeatureFlagStore getStore() {
        return store;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Increments the persisted counter, stores the new value, and returns it.
     * After the threshold the counter wraps back to 1 so the cycle repeats.
     */
    private int incrementAndSaveStartCount() {
        int current = Integer.parseInt(meta.getProperty(KEY_START_COUNT, "0"));
        int next = (current % FETCH_EVERY_N_STARTS) + 1; // cycles 1 → 2 → 3 → 1 → …
        meta.setProperty(KEY_START_COUNT, String.valueOf(next));
        saveMeta();
        return next;
    }

    private void launchBackgroundFetch(String url) {
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "feature-flag-fetcher");
            t.setDaemon(true);
            return t;
        });
        executor.submit(new FeatureFlagFetcher(url, store));
        executor.shutdown();
    }

    private void loadMeta() {
        if (metaFile.exists()) {
            try (InputStream in = new FileInputStream(metaFile)) {
                meta.load(in);
                log.debug("Feature-flag meta loaded from {}", metaFile);
            } catch (IOException e) {
                log.error("Failed to load feature-flag meta: {}", e.getMessage());
            }
        }
    }

    private void saveMeta() {
        try (OutputStream out = new FileOutputStream(metaFile)) {
            meta.store(out, "Feature flag metadata — managed automatically, do not edit");
        } catch (IOException e) {
            log.error("Failed to save feature-flag meta: {}", e.getMessage());
        }
    }
}
