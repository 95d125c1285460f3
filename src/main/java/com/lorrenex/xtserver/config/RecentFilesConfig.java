/*
 * Keeps a most-recent-first list of file paths in a properties file inside the app data directory,
 * joined with commas under a single key. The constructor reads the file into memory once. load()
 * parses that in-memory copy, addFile moves a path to the front and caps the list, and save
 * updates the in-memory copy and rewrites the whole file.
 */
package com.lorrenex.xtserver.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecentFilesConfig {

    private static final String CONFIG_FILE   = "recent_files.properties";
    public  static final int    MAX_RECENT     = 20;
    // The full ordered list is stored comma-separated under a single key
    private static final String KEY_RECENT_FILES = "recent.files.list";

    private final Properties properties;
    final File configFile;

    public RecentFilesConfig() {
        // Production instances keep their file in the app data directory for "xtserver".
        this(createForAppName("xtserver"));
    }

    /**
     * Stores the config file in the given directory.
     */
    RecentFilesConfig(File configDir) {
        this.configFile = new File(configDir, CONFIG_FILE);
        this.properties = new Properties();
        loadFromFile();
    }

    /**
     * Creates a {@link RecentFilesConfig} backed by the given directory, creating it if needed.
     * Intended for tests — production code should use {@code new RecentFilesConfig()}.
     */
    public static RecentFilesConfig forTest(File appDir) {
        // A failure to create the directory is ignored. If the file is then missing, the instance
        // starts empty.
        try { Files.createDirectories(appDir.toPath()); } catch (IOException ignored) {}
        return new RecentFilesConfig(appDir);
    }

    /**
     * Returns the app data directory for the given app.
     */
    static File createForAppName(String appName) {
        return UserDirectory.getAppDataDirectory(appName).toFile();
    }

    private void loadFromFile() {
        // A missing or unreadable file leaves the properties empty, so load() returns an empty
        // list.
        if (configFile.exists()) {
            try (InputStream input = new FileInputStream(configFile)) {
                properties.load(input);
            } catch (IOException e) {
                log.error("Failed to load recent files config: {}", e.getMessage());
            }
        }
    }

    public List<String> load() {
        String rawFiles = properties.getProperty(KEY_RECENT_FILES, "");
        if (rawFiles.isEmpty()) {
            return new ArrayList<>();
        }
        String[] split = rawFiles.split(",");
        List<String> result = new ArrayList<>(split.length);
        // Each entry is trimmed and empty pieces are dropped, so "a, ,b" loads as [a, b].
        for (String s : split) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    public void addFile(String absolutePath, List<String> current) {
        List<String> updated = new ArrayList<>(current);
        // The list comes from the caller, not from this object. An existing entry is moved to the
        // front: adding a to [b, a, c] gives [a, b, c]. A 21st entry drops the oldest one.
        updated.remove(absolutePath);
        updated.add(0, absolutePath);
        if (updated.size() > MAX_RECENT) {
            updated = updated.subList(0, MAX_RECENT);
        }
        save(updated);
    }

    public void save(List<String> files) {
        String joined = String.join(",", files);
        // The in-memory value is set before the file write, so load() returns the new list even if
        // writing fails and only a log entry records the failure.
        properties.setProperty(KEY_RECENT_FILES, joined);
        writeFile(joined);
    }

    private void writeFile(String val) {
        // The file is overwritten with every property this object holds, not only the value passed
        // in.
        try (OutputStream out = new FileOutputStream(configFile)) {
            properties.store(out, "Recently processed EDI files");
        } catch (IOException e) {
            log.error("Failed to save recent files config: {}", e.getMessage());
        }
    }
}
