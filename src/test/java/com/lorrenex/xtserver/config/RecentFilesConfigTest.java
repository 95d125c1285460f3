/*
 * Adds 25 paths and then adds /f10 again. The list must be capped at MAX_RECENT, be newest first,
 * hold only one /f10, and read back the same through a new instance on the same folder.
 */
package com.lorrenex.xtserver.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recent files list: newest first, no duplicates, at most MAX_RECENT, kept on disk. */
class RecentFilesConfigTest {

    @Test
    void addFileKeepsNewestFirstAndSaves(@TempDir Path dir) {
        RecentFilesConfig config = RecentFilesConfig.forTest(dir.toFile());
        for (int i = 0; i < 25; i++) {
            config.addFile("/f" + i, config.load());
        }
        // /f10 moves to the front, ahead of /f24, the last new path.
        config.addFile("/f10", config.load());

        List<String> files = config.load();
        assertEquals(RecentFilesConfig.MAX_RECENT, files.size());
        assertEquals(List.of("/f10", "/f24"), files.subList(0, 2));
        assertEquals(1, Collections.frequency(files, "/f10"));
        assertEquals(files, RecentFilesConfig.forTest(dir.toFile()).load());
    }
}
