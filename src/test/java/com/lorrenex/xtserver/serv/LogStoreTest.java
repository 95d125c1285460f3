/*
 * Checks LogStore, which keeps a per-job list of entries. Each entry has an id, a timestamp, the
 * job, the task and two messages. The tests cover add and read order, escaping, clearing and
 * trimming to the newest entries. They also check a one-time import of an older comma-separated
 * log found in the same directory, and CSV export for one job or for all jobs.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Per-job execution history stored in log files. */
class LogStoreTest {

    @Test
    void entriesHaveIncreasingIds(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        // add returns the new entry's id, and later adds to the same job get larger ids.
        long id1 = log.add("j", "t1", "m1", "");
        long id2 = log.add("j", "t2", "m2", "");
        assertTrue(id2 > id1);
        List<LogEntry> entries = log.read("j");
        assertEquals(id1, entries.get(0).getId());
        assertEquals(id2, entries.get(1).getId());
    }

    @Test
    void addAndReadRoundTrips(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        // The messages hold a comma and a double quote, and both must come back unchanged.
        log.add("job1", "copy", "a,b", "c\"d");

        List<LogEntry> entries = log.read("job1");
        assertEquals(1, entries.size());
        LogEntry e = entries.get(0);
        assertEquals("job1", e.getJob());
        assertEquals("copy", e.getTask());
        assertEquals("a,b", e.getMessage1());
        assertEquals("c\"d", e.getMessage2());
        // add stamps the time itself, so the timestamp is never empty.
        assertTrue(e.getTimestamp().length() > 0);
    }

    @Test
    void readMissingLogReturnsEmpty(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        // Reading a job with no log yields an empty list, not an error.
        assertTrue(log.read("nope").isEmpty());
    }

    @Test
    void appendsMultipleEntries(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        log.add("j", "t1", "m1", "");
        log.add("j", "t2", "m2", "");
        List<LogEntry> entries = log.read("j");
        assertEquals(2, entries.size());
        assertEquals("t1", entries.get(0).getTask());
        assertEquals("t2", entries.get(1).getTask());
    }

    @Test
    void clearRemovesLog(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        log.add("j", "task", "m", "");
        assertEquals(1, log.read("j").size());

        log.clear("j");
        assertTrue(log.read("j").isEmpty());
    }

    @Test
    void handlesMissingTrailingColumns(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        // Empty messages read back as empty strings, not as null.
        log.add("j", "task", "", "");
        List<LogEntry> entries = log.read("j");
        assertEquals(1, entries.size());
        assertEquals("", entries.get(0).getMessage1());
        assertEquals("", entries.get(0).getMessage2());
    }

    @Test
    void trimsOldEntriesWhenLimitExceeded(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        // With seven entries, trimming to five must drop exactly two (7 - 5 = 2).
        for (int i = 0; i < 7; i++) {
            log.add("j", "task", "m" + i, "");
        }
        assertEquals(7, log.read("j").size());

        log.trim("j", 5);
        List<LogEntry> entries = log.read("j");
        assertEquals(5, entries.size());
        // Oldest entries (m0, m1) are dropped; the newest (m2..m6) stay in order.
        assertEquals("m2", entries.get(0).getMessage1());
    }

    @Test
    void trimIsNopWhenUnderLimit(@TempDir Path dir) {
        LogStore log = new LogStore(dir);
        log.add("j", "task", "m1", "");
        // A limit above the entry count leaves the log untouched.
        log.trim("j", 10);
        assertEquals(1, log.read("j").size());
    }

    @Test
    void importsExistingCsvLogOnce(@TempDir Path dir) throws IOException {
        // The legacy file has no id column: time, task, message1 (quoted because it holds a comma)
        // and message2, with the job name taken from the file name.
        Files.writeString(dir.resolve("old.csv"),
                "2024/01/02 03:04:05,copy,\"a,b\",x\n2024/01/02 03:04:06,log,done,\n");

        List<LogEntry> rows = new LogStore(dir).read("old");
        assertEquals(2, rows.size());
        assertEquals("2024/01/02 03:04:05", rows.get(0).getTimestamp());
        assertEquals("a,b", rows.get(0).getMessage1());
        assertEquals("done", rows.get(1).getMessage1());

        // A second store on the same directory still sees two rows, so the import does not add the
        // rows again.
        assertEquals(2, new LogStore(dir).read("old").size());
    }

    @Test
    void exportsOneJobOrAllJobs(@TempDir Path dir) throws IOException {
        LogStore log = new LogStore(dir);
        log.add("a", "t", "m1", "");
        log.add("a", "t", "m2", "");
        log.add("b", "t", "m3", "");

        // exportCsv writes a header plus the rows of job "a" (3 lines). exportAll writes a header
        // plus every job's rows (4 lines).
        log.exportCsv("a", dir.resolve("a.out"));
        log.exportAll(dir.resolve("all.out"));

        List<String> one = Files.readAllLines(dir.resolve("a.out"));
        assertEquals(3, one.size());
        assertEquals("id,time,job,task,message1,message2", one.get(0));
        // The trailing comma is the empty message2 column.
        assertTrue(one.get(2).endsWith(",a,t,m2,"));
        List<String> all = Files.readAllLines(dir.resolve("all.out"));
        assertEquals(4, all.size());
        assertTrue(all.get(3).endsWith(",b,t,m3,"));
    }
}
