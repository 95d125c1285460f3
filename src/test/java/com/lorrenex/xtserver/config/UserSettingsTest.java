/*
 * Each check writes through one UserSettings instance and reads through a new one under a temp
 * user.home, so only what reached disk counts. One test keeps a job order exactly as given, not
 * sorted. The other shows that setting the selected job to null clears the saved "a" rather than
 * leaving it.
 */
package com.lorrenex.xtserver.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings kept in the app-data folder under user.home. */
class UserSettingsTest {

    @Test
    void jobOrderIsReadBackByNewInstance(@TempDir Path home) {
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            new UserSettings("xtserver", "settings.properties").setJobOrder(List.of("b", "a", "c"));

            assertEquals(List.of("b", "a", "c"),
                    new UserSettings("xtserver", "settings.properties").getJobOrder());
        } finally {
            System.setProperty("user.home", savedHome);
        }
    }

    @Test
    void clearedSelectedJobStaysClearedAfterRestart(@TempDir Path home) {
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            new UserSettings("xtserver", "settings.properties").setSelectedJob("a");
            // A fresh instance is used so the null write acts on the value loaded from disk.
            new UserSettings("xtserver", "settings.properties").setSelectedJob(null);

            assertNull(new UserSettings("xtserver", "settings.properties").getSelectedJob());
        } finally {
            System.setProperty("user.home", savedHome);
        }
    }
}
