/*
 * Checks JobStore, which keeps each job as a YAML file named after the job in its config
 * directory. The tests cover save and load round trips, the empty default for a missing name,
 * sorted listing, rename, delete, numbering of copy names, and export and import through arbitrary
 * paths.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job YAML persistence and file-backed storage operations. */
class JobStoreTest {

    /**
     * The options are set away from their defaults (stopOnError defaults to true, as the
     * missing-job test shows), so the round trips prove they were stored. The action value 0 means
     * copy.
     */
    private Job sampleJob() {
        Job job = new Job();
        job.getOptions().setVerbose(true);
        job.getOptions().setStopOnError(false);
        Task copy = TaskRegistry.byType("fileop").newTask();
        copy.setName("fileop");
        copy.put("dir", "/in");
        copy.put("destDir", "/out");
        copy.put("action", 0); // copy
        job.getTasks().add(copy);
        return job;
    }

    @Test
    void savesAndLoadsJobAsYaml(@TempDir Path dir) throws IOException {
        JobStore store = new JobStore(dir);
        // save writes to the path from fileFor, and that file is checked below.
        store.save("demo", sampleJob());

        assertTrue(store.list().contains("demo"));
        assertTrue(Files.exists(store.fileFor("demo")));

        Job loaded = store.load("demo");
        assertTrue(loaded.getOptions().isVerbose());
        assertFalse(loaded.getOptions().isStopOnError());
        assertEquals(1, loaded.getTasks().size());
        assertEquals("fileop", loaded.getTasks().get(0).getType());
        assertEquals("/in", loaded.getTasks().get(0).getString("dir"));
    }

    @Test
    void loadMissingReturnsEmptyJob(@TempDir Path dir) {
        JobStore store = new JobStore(dir);
        // A missing name gives a fresh Job with default options instead of throwing.
        Job job = store.load("does-not-exist");
        assertTrue(job.getTasks().isEmpty());
        assertTrue(job.getOptions().isStopOnError());
    }

    @Test
    void listReturnsSortedNames(@TempDir Path dir) throws IOException {
        JobStore store = new JobStore(dir);
        // They are saved in reverse order, so a sorted result cannot come from save order.
        store.save("bravo", new Job());
        store.save("alpha", new Job());
        assertEquals(List.of("alpha", "bravo"), store.list());
    }

    @Test
    void renameMovesFile(@TempDir Path dir) throws IOException {
        JobStore store = new JobStore(dir);
        store.save("old", sampleJob());
        store.rename("old", "new");
        assertFalse(store.list().contains("old"));
        assertTrue(store.list().contains("new"));
    }

    @Test
    void renameToSameNameIsNoOp(@TempDir Path dir) throws IOException {
        JobStore store = new JobStore(dir);
        store.save("same", sampleJob());
        // Renaming a job to its own name must not delete or move its file.
        store.rename("same", "same");
        assertTrue(store.list().contains("same"));
    }

    @Test
    void deleteRemovesJob(@TempDir Path dir) throws IOException {
        JobStore store = new JobStore(dir);
        store.save("gone", new Job());
        store.delete("gone");
        assertFalse(store.list().contains("gone"));
    }

    @Test
    void configPathExposed(@TempDir Path dir) {
        JobStore store = new JobStore(dir);
        assertEquals(dir, store.getConfigPath());
        // fileFor adds ".yaml" to the name under the config path, so "x" becomes dir/x.yaml.
        assertEquals(dir.resolve("x.yaml"), store.fileFor("x"));
    }

    @Test
    void uniqueNameCountsCopies(@TempDir Path dir) throws IOException {
        JobStore store = new JobStore(dir);
        // The first free name after "X" is "X (copy)". Once that exists, numbering starts at 2,
        // giving "X (copy 2)".
        store.save("X", new Job());
        assertEquals("X (copy)", store.uniqueName("X"));
        store.save("X (copy)", new Job());
        assertEquals("X (copy 2)", store.uniqueName("X"));
    }

    @Test
    void exportThenImportGivesJobBack(@TempDir Path dir) throws IOException {
        JobStore store = new JobStore(dir);
        Job job = sampleJob();
        job.getSchedule().add("0 */5 * * * *");
        job.getOptions().setAutoStart(true);
        // Export and import take any path, including one outside the store's naming scheme and
        // with a .yml suffix.
        Path file = dir.resolve("exported.yml");

        store.exportToFile(file, job);
        Job back = store.importFromFile(file);

        assertEquals(List.of("0 */5 * * * *"), back.getSchedule());
        assertTrue(back.getOptions().isVerbose());
        assertFalse(back.getOptions().isStopOnError());
        assertTrue(back.getOptions().isAutoStart());
        assertEquals(1, back.getTasks().size());
        // Equal parameter maps show that every task setting survived the YAML round trip.
        assertEquals(job.getTasks().get(0).getParams(), back.getTasks().get(0).getParams());
    }
}
