/*
 * Checks Runtime, which holds a JobStore and a LogStore and runs saved jobs by name. The tests
 * cover state queries on an idle runtime, single-task runs that write to the job's log or record a
 * last error, and stopping unknown jobs without effect. They also cover scheduled runs that repeat
 * until stopped or end on an error. The tests poll isRunning, since runs proceed while the test
 * thread waits.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runtime guards, store access and single-task runs. */
class RuntimeTest {

    /**
     * Both stores share one directory, so a job's file and its log sit side by side.
     */
    private Runtime newRuntime(Path dir) {
        JobStore jobStore = new JobStore(dir.resolve("jobs"));
        LogStore logStore = new LogStore(dir.resolve("jobs"));
        return new Runtime(jobStore, logStore);
    }

    @Test
    void exposesStores(@TempDir Path dir) {
        Runtime rt = newRuntime(dir);
        assertTrue(rt.getJobStore() instanceof JobStore);
        assertTrue(rt.getLogStore() instanceof LogStore);
    }

    @Test
    void notRunningByDefault(@TempDir Path dir) {
        Runtime rt = newRuntime(dir);
        assertFalse(rt.isRunning("x"));
        assertEquals(0, rt.runningCount());
        // An unknown job reports an empty last error, not null.
        assertEquals("", rt.lastError("x"));
    }

    @Test
    void runSingleLogTaskRecordsToLog(@TempDir Path dir) throws Exception {
        Runtime rt = newRuntime(dir);
        Job job = new Job();
        Task log = TaskRegistry.byType("log").newTask();
        log.put("text", "hello");
        job.getTasks().add(log);
        rt.getJobStore().save("j", job);

        // Only the task at index 0 is run. The test then polls until the job is no longer running
        // before reading its log.
        rt.runTask("j", 0);
        waitUntilStopped(rt, "j");

        // The run leaves entries in the job's log
        assertFalse(rt.getLogStore().read("j").isEmpty());
    }

    @Test
    void runTaskRecordsErrorForFailingTask(@TempDir Path dir) throws Exception {
        Runtime rt = newRuntime(dir);
        Job job = new Job();
        Task exec = TaskRegistry.byType("exec").newTask();
        // /bin/false exits with a failure status, so the task fails and a last error is kept.
        exec.put("program", "/bin/false");
        job.getTasks().add(exec);
        rt.getJobStore().save("bad", job);

        rt.runTask("bad", 0);
        waitUntilStopped(rt, "bad");

        assertFalse(rt.lastError("bad").isEmpty());
    }

    @Test
    void stopUnknownJobIsSafe(@TempDir Path dir) {
        Runtime rt = newRuntime(dir);
        rt.stop("nope"); // does not throw
        rt.stopAll();
        assertEquals(0, rt.runningCount());
    }

    @Test
    void scheduledRunRepeatsUntilStopped(@TempDir Path dir) throws Exception {
        Runtime rt = newRuntime(dir);
        rt.getJobStore().save("tick", everySecond("log", "text", "tick"));

        rt.run("tick");
        // Waiting for at least two entries shows the schedule keeps firing, and the job must still
        // be running before it is stopped.
        waitFor(() -> rt.getLogStore().read("tick").size() >= 2);
        assertTrue(rt.isRunning("tick"));
        rt.stop("tick");
        waitUntilStopped(rt, "tick");

        assertFalse(rt.isRunning("tick"));
    }

    @Test
    void scheduledRunEndsOnErrorByDefault(@TempDir Path dir) throws Exception {
        Runtime rt = newRuntime(dir);
        // With default options the first error ends the scheduled run, so the job stops on its
        // own.
        rt.getJobStore().save("bad", everySecond("exec", "cmd", "/no/such/program"));

        rt.run("bad");
        waitFor(() -> !rt.lastError("bad").isEmpty());
        waitUntilStopped(rt, "bad");

        assertTrue(rt.lastError("bad").contains("/no/such/program"));
        assertFalse(rt.isRunning("bad"));
        // The entry at index 1 is the one recorded for the failure, and its task column reads
        // "ERROR".
        assertEquals("ERROR", rt.getLogStore().read("bad").get(1).getTask());
    }

    /** A job of one task of the given type that runs every second. */
    static Job everySecond(String type, String key, String value) {
        Job job = new Job();
        // Six wildcards match every second, so the job fires once per second.
        job.getSchedule().add("* * * * * *");
        Task task = TaskRegistry.byType(type).newTask();
        task.put(key, value);
        job.getTasks().add(task);
        return job;
    }

    /**
     * waitFor polls every 20 ms for up to 5 seconds and returns quietly on timeout, leaving the
     * assertions that follow to report the failure.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
    }

    private void waitUntilStopped(Runtime rt, String job) throws Exception {
        waitFor(() -> !rt.isRunning(job));
    }
}
