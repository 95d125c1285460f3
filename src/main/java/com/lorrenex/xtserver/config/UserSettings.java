/*
 * Keeps per-user settings in a properties file under the app's data directory. The constructor
 * resolves the file and loads it once; getters and setters then work on the in-memory Properties,
 * and only save() writes them back. The convenience setters save at once, while set and remove
 * need an explicit save() call. Load and save failures are logged, not thrown, so an unreadable
 * file leaves the settings empty.
 */
package com.lorrenex.xtserver.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserSettings {

    private final Properties properties;
    private final File configFile;

    // Property keys
    public static final String KEY_SELECTED_JOB = "selected.job";
    public static final String KEY_LOG_SORT_ORDER = "log.sortOrder";
    public static final String KEY_JOB_ORDER = "job.order";

    public UserSettings(String appName, String fileName) {
        Path configDir = UserDirectory.getAppDataDirectory(appName);
        this.configFile = configDir.resolve(fileName).toFile();
        this.properties = new Properties();
        load();
    }

    private void load() {
        // A missing file is not an error: settings start empty, and the first save() creates the
        // file.
        if (configFile.exists()) {
            try (InputStream input = new FileInputStream(configFile)) {
                properties.load(input);
            } catch (IOException e) {
                log.error("Failed to load settings", e);
            }
        }
    }

    public void save() {
        // Rewrites the whole file from memory, so any earlier unsaved set() or remove() calls are
        // persisted here too.
        try (OutputStream output = new FileOutputStream(configFile)) {
            properties.store(output, "User settings");
        } catch (IOException e) {
            log.error("Failed to save settings", e);
        }
    }

    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void set(String key, String value) {
        properties.setProperty(key, value);
    }

    public void remove(String key) {
        properties.remove(key);
    }

    public File getConfigFile() {
        return configFile;
    }

    // Convenience methods

    public String getSelectedJob() {
        return properties.getProperty(KEY_SELECTED_JOB);
    }

    public void setSelectedJob(String jobName) {
        // A null or empty name removes the key, so getSelectedJob then returns null rather than an
        // empty string.
        if (jobName == null || jobName.isEmpty()) {
            remove(KEY_SELECTED_JOB);
        } else {
            properties.setProperty(KEY_SELECTED_JOB, jobName);
        }
        save();
    }

    public String getLogSortOrder() {
        // Falls back to "desc" until an order has been saved.
        return properties.getProperty(KEY_LOG_SORT_ORDER, "desc");
    }

    public void setLogSortOrder(String order) {
        properties.setProperty(KEY_LOG_SORT_ORDER, order);
        save();
    }

    /**
     * Returns the persisted job order as an ordered list of job names.
     * Returns an empty list if no order has been saved.
     */
    public List<String> getJobOrder() {
        String value = properties.getProperty(KEY_JOB_ORDER);
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        // Empty parts are skipped, so a stored value of "a\n\nb" reads back as [a, b].
        for (String part : value.split("\n")) {
            if (!part.isEmpty()) {
                names.add(part);
            }
        }
        return names;
    }

    /**
     * Persists the current job display order as an ordered list of job names.
     */
    public void setJobOrder(List<String> order) {
        if (order == null || order.isEmpty()) {
            remove(KEY_JOB_ORDER);
        } else {
            // Names must not contain a newline, or getJobOrder reads each one back as several
            // names.
            properties.setProperty(KEY_JOB_ORDER, String.join("\n", order));
        }
        save();
    }
}
