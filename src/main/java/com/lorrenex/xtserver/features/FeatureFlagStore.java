package com.lorrenex.xtserver.features;

import com.lorrenex.xtserver.config.UserDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads and writes feature flags from/to a local properties file.
 *
 * <p>The backing file ({@value #FILE_NAME}) lives in the application data
 * directory returned by {@link UserDirectory#getAppDataDirectory(String)}.
 * Flags written here take effect at the <em>next</em> application start.
 */
@Slf4j
public class FeatureFlagStore {

    static final String FILE_NAME = "feature-flags.properties";

    private final Properties properties;
    private final File storeFile;

    /**
     * Creates a store backed by the given app-data directory.
     * The feature-flags file is placed directly inside that directory.
     *
     * @param appName logical name of the application; used to resolve the
     *                app-data directory via {@link UserDirectory}
     */
    public FeatureFlagStore(String appName) {
        Path dir = UserDirectory.getAppDataDirectory(appName);
        this.storeFile = dir.resolve(FILE_NAME).toFile();
        this.properties = new Properties();
        load();
    }

    /** Package-private constructor that points the store at a custom directory. */
    FeatureFlagStore(File configDir) {
        this.storeFile = new File(configDir, FILE_NAME);
        this.properties = new Properties();
        load();
    }

    /**
     * Returns {@code true} if the named feature flag is enabled ({@code true}).
     *
     * @param featureName the flag key (e.g. {@code "new-mapping"})
     * @return {@code true} only when the stored value is {@code "true"}
     *         (ignoring case and surrounding whitespace)
     */
    public boolean isEnabled(String featureName) {
        return isEnabled(featureName, false);
    }

    /**
     * Returns {@code true} if the named feature flag is enabled.
     *
     * @param featureName  the flag key
     * @param defaultValue value to use when the flag is absent from the file
     * @return flag value, or {@code defaultValue} if the flag does not exist
     */
    public boolean isEnabled(String featureName, boolean defaultValue) {
        String raw = properties.getProperty(featureName);
        return raw != null ? Boolean.parseBoolean(raw.trim()) : defaultValue;
    }

    /**
     * Returns every feature-flag key currently stored.
     *
     * @return immutable set of flag names
     */
    public Set<String> getFeatureNames() {
        return properties.stringPropertyNames();
    }

    /**
     * Stores the provided flags, overwriting existing values with the same
     * names, and persists to disk.
     * The values take effect on the <em>next</em> application start.
     *
     * @param flags flag names mapped to their boolean states
     */
    public synchronized void applyFlags(Map<String, Boolean> flags) {
        log.info("Applying {} feature flag(s) from remote", flags.size());
        flags.forEach((name, enabled) -> properties.setProperty(name, String.valueOf(enabled)));
        save();
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private void load() {
        if (storeFile.exists()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                properties.load(in);
                log.debug("Loaded {} feature flag(s) from {}", properties.size(), storeFile);
            } catch (IOException e) {
                log.error("Failed to load feature flags from {}: {}", storeFile, e.getMessage());
            }
        }
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(storeFile)) {
            properties.store(out, "Feature flags — written by FeatureFlagFetcher, effective on next start");
            log.info("Feature flags saved to {}", storeFile);
        } catch (IOException e) {
            log.error("Failed to save feature flags to {}: {}", storeFile, e.getMessage());
        }
    }
}
