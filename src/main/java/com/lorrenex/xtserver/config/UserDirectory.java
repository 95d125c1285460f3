package com.lorrenex.xtserver.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Locates the per-user data folder of the application. */
public final class UserDirectory {

    private UserDirectory() {}

    /** @return {@code <user.home>/.<appName>}, created when missing. */
    public static Path getAppDataDirectory(String appName) {
        Path dir = Paths.get(System.getProperty("user.home"), "." + appName);
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create app data folder " + dir, e);
        }
    }
}
