/*
 * Drives each task type end to end through ItSupport.run. Each test builds a Task with
 * ItSupport.newTask, fills in its parameters, and checks both the boolean result and either the
 * files left on disk or the entries captured by RecordingContext. File tests work in JUnit
 * temporary directories with "in" and "out" subfolders, seeded from test resources or from
 * ItSupport.isaEnvelope text. The xtranslator2 tests replace the static
 * TaskExecutors.commandRunner with a lambda. restoreRunner then puts the previous runner back
 * after each test, so the swap does not leak into other tests in the same JVM.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Integration suite covering task jobs: log / pause / copy / move / delete,
 * exec, xtranslator2 (stubbed runtime), and the x12 EDI split / filecopy /
 * filemove primitives. Each job runs a {@link Task} through
 * {@link ItSupport#run} against the real filesystem.
 */
class TaskIntegrationIT {

    /** Restores {@link TaskExecutors#commandRunner} if a test swapped it. */
    private TaskExecutors.CommandRunner savedRunner;

    /**
     * commandRunner is a static field, so any replacement would outlive the test that set it. Only
     * tests that saved the previous runner restore it; the others leave the field untouched.
     */
    @AfterEach
    void restoreRunner() {
        if (savedRunner != null) {
            TaskExecutors.commandRunner = savedRunner;
            savedRunner = null;
        }
    }

    // ===================================================================== //
    // Core tasks                                                             //
    // ===================================================================== //

    @Test
    void logTask() throws Exception {
        var log = ItSupport.newTask("log");
        log.put("text", "job1 running");
        var ctx = new RecordingContext();
        assertTrue(ItSupport.run(log, ctx));
        // RecordingContext collects log entries in a list, and the log task's text arrives as
        // message1 of the first entry.
        assertEquals("job1 running", ctx.logs.get(0).message1);
    }

    @Test
    void pauseTask() throws Exception {
        var pause = ItSupport.newTask("pause");
        pause.put("seconds", 1);
        var ctx = new RecordingContext();
        long start = System.currentTimeMillis();
        assertTrue(ItSupport.run(pause, ctx));
        // The bound is 900 ms rather than the full 1000, which leaves up to 100 ms of slack for
        // clock imprecision.
        assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    void copyThenDelete(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        ItSupport.copyResource("210.txt", src.resolve("210.txt"));
        var ctx = new RecordingContext();

        var copy = ItSupport.newTask("fileop");
        // Action 0 is the copy action. The same context is reused for the delete step that
        // follows.
        copy.put("action", 0);
        copy.put("dir", src.toString());
        copy.put("filePattern", "*.txt");
        copy.put("destDir", dst.toString());
        assertTrue(ItSupport.run(copy, ctx));
        assertTrue(Files.exists(dst.resolve("210.txt")));

        var delete = ItSupport.newTask("fileop");
        // Delete takes no destDir; it acts on the files in dir that match the pattern.
        delete.put("action", 1); // 1 = DELETE
        delete.put("dir", src.toString());
        delete.put("filePattern", "*.txt");
        assertTrue(ItSupport.run(delete, ctx));
        assertFalse(Files.exists(src.resolve("210.txt")));
    }

    @Test
    void matcherThenMove(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        ItSupport.copyResource("271.txt", src.resolve("271.txt"));
        var ctx = new RecordingContext();

        var match = ItSupport.newTask("filematch");
        match.put("dir", src.toString());
        match.put("filePattern", "*.txt");
        // filematch returns true here because 271.txt matches *.txt and its content contains
        // "ISA".
        match.put("ifContains", "ISA");
        assertTrue(ItSupport.run(match, ctx));

        var move = ItSupport.newTask("fileop");
        move.put("action", 2); // 2 = MOVE
        move.put("dir", src.toString());
        move.put("filePattern", "*.txt");
        move.put("destDir", dst.toString());
        assertTrue(ItSupport.run(move, ctx));
        assertTrue(Files.exists(dst.resolve("271.txt")));
        // Move, unlike copy, is expected to leave no file behind in src.
        assertFalse(Files.exists(src.resolve("271.txt")));
    }

    @Test
    void matcherStopsWhenEmpty(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in")); // no matching files
        var ctx = new RecordingContext();

        var match = ItSupport.newTask("filematch");
        match.put("dir", src.toString());
        match.put("filePattern", "*.edi");
        // An empty directory gives no match, and filematch then returns false rather than
        // throwing.
        assertFalse(ItSupport.run(match, ctx));
    }

    @Test
    void copyWithContentFilter(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        ItSupport.copyResource("210.txt", src.resolve("keep.txt"));       // contains "GS*IM"
        ItSupport.write(src.resolve("skip.txt"), "no header here");       // does not
        var ctx = new RecordingContext();

        var copy = ItSupport.newTask("fileop");
        copy.put("action", 0);
        copy.put("dir", src.toString());
        copy.put("filePattern", "*.txt");
        copy.put("destDir", dst.toString());
        // Only files whose content contains GS*IM are copied, so keep.txt passes and skip.txt is
        // left out even though both match *.txt.
        copy.put("ifContains", "GS*IM");
        assertTrue(ItSupport.run(copy, ctx));

        assertTrue(Files.exists(dst.resolve("keep.txt")));
        assertFalse(Files.exists(dst.resolve("skip.txt")));
    }

    @Test
    void copyRespectsLimit(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        ItSupport.write(src.resolve("a.txt"), "1");
        ItSupport.write(src.resolve("b.txt"), "2");
        ItSupport.write(src.resolve("c.txt"), "3");
        var ctx = new RecordingContext();

        var copy = ItSupport.newTask("fileop");
        copy.put("action", 0);
        copy.put("dir", src.toString());
        copy.put("filePattern", "*.txt");
        copy.put("destDir", dst.toString());
        // Three files match but limit is 2, so exactly two should land in out; the test does not
        // fix which two.
        copy.put("limit", 2);
        assertTrue(ItSupport.run(copy, ctx));

        // Files.list holds an open directory handle, so the stream is closed with
        // try-with-resources.
        try (var s = Files.list(dst)) {
            assertEquals(2, s.count());
        }
    }

    // ===================================================================== //
    // EDI filecopy / filemove / x12split primitives, exec                    //
    // ===================================================================== //

    @Test
    void ediFileCopyBySenderReceiver(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        // The sender and receiver given to isaEnvelope are what the senderId and receiverId
        // filters compare against. other.edi differs in both, so it is skipped.
        ItSupport.write(src.resolve("match.edi"), ItSupport.isaEnvelope("ACME", "PARTNER", "000000001", "00401"));
        ItSupport.write(src.resolve("other.edi"), ItSupport.isaEnvelope("XXXX", "YYYY", "000000002", "00401"));
        var ctx = new RecordingContext();

        var copy = ItSupport.newTask("edifilecopy");
        copy.put("dir", src.toString());
        copy.put("filePattern", "*.edi");
        copy.put("destDir", dst.toString());
        copy.put("senderId", "ACME");
        copy.put("receiverId", "PARTNER");
        assertTrue(ItSupport.run(copy, ctx));

        assertTrue(Files.exists(dst.resolve("match.edi")));
        assertFalse(Files.exists(dst.resolve("other.edi")));
        // Copy keeps the original file in src.
        assertTrue(Files.exists(src.resolve("match.edi")));
    }

    @Test
    void ediFileMoveByReleaseAndTxn(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        ItSupport.write(src.resolve("keep.edi"), ItSupport.isaEnvelope("S1", "R1", "000000042", "00401"));
        // drop.edi differs from the filters in both its control number 000000099 and its release
        // 00402, so this test does not show which filter alone would exclude it.
        ItSupport.write(src.resolve("drop.edi"), ItSupport.isaEnvelope("S1", "R1", "000000099", "00402"));
        var ctx = new RecordingContext();

        var move = ItSupport.newTask("edifilemove");
        move.put("dir", src.toString());
        move.put("filePattern", "*.edi");
        move.put("destDir", dst.toString());
        move.put("transactionNumber", "000000042");
        move.put("ediRelease", "00401");
        assertTrue(ItSupport.run(move, ctx));

        assertTrue(Files.exists(dst.resolve("keep.edi")));
        assertFalse(Files.exists(src.resolve("keep.edi")));
        assertFalse(Files.exists(dst.resolve("drop.edi")));
        assertTrue(Files.exists(src.resolve("drop.edi")));
    }

    @Test
    void ediFileMoveWildcards(@TempDir Path dir) throws Exception {
        // Without any EDI filters every file matching the *.edi pattern is moved.
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        // The resources are copied under .edi names so they match the *.edi pattern.
        ItSupport.copyResource("input270.txt", src.resolve("input270.edi"));
        ItSupport.copyResource("271.txt", src.resolve("271.edi"));
        var ctx = new RecordingContext();

        var move = ItSupport.newTask("edifilemove");
        move.put("dir", src.toString());
        move.put("filePattern", "*.edi");
        move.put("destDir", dst.toString());
        assertTrue(ItSupport.run(move, ctx));

        assertTrue(Files.exists(dst.resolve("input270.edi")));
        assertTrue(Files.exists(dst.resolve("271.edi")));
    }

    @Test
    void x12SplitMultiEnvelope(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        // Concatenating two envelopes gives a single input file that must produce two output
        // files.
        String two = ItSupport.isaEnvelope("S1", "R1", "000000001", "00401")
                + ItSupport.isaEnvelope("S2", "R2", "000000002", "00401");
        ItSupport.write(src.resolve("bundle.edi"), two);
        var ctx = new RecordingContext();

        // x12split reads its folders from inputDir and outputDir, not from the dir and destDir
        // keys used by fileop and the EDI copy and move tasks.
        var split = ItSupport.newTask("x12split");
        split.put("inputDir", src.toString());
        split.put("filePattern", "*.edi");
        split.put("outputDir", dst.toString());
        assertTrue(ItSupport.run(split, ctx));

        // two envelopes -> two single-envelope outputs
        try (var s = Files.list(dst)) {
            assertEquals(2, s.count());
        }
    }

    @Test
    void x12SplitRealSample(@TempDir Path dir) throws Exception {
        var src = Files.createDirectory(dir.resolve("in"));
        var dst = Files.createDirectory(dir.resolve("out"));
        ItSupport.copyResource("210.txt", src.resolve("210.txt"));
        var ctx = new RecordingContext();

        var split = ItSupport.newTask("x12split");
        split.put("inputDir", src.toString());
        split.put("filePattern", "*.txt");
        split.put("outputDir", dst.toString());
        // The number of envelopes in 210.txt is not fixed here, so the test only checks that some
        // output exists.
        assertTrue(ItSupport.run(split, ctx));
        try (var s = Files.list(dst)) {
            assertTrue(s.findAny().isPresent());
        }
    }

    @Test
    void execProgram() throws Exception {
        var exec = ItSupport.newTask("exec");
        // On Windows echo is a cmd built-in, so it runs through cmd /c; elsewhere echo is called
        // directly. In both cases params is a single string holding all the arguments.
        boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
        if (windows) {
            exec.put("cmd", "cmd");
            exec.put("params", "/c echo hi");
        } else {
            exec.put("cmd", "echo");
            exec.put("params", "hi");
        }
        var ctx = new RecordingContext();
        assertTrue(ItSupport.run(exec, ctx));
    }

    @Test
    void execFailingProgram() {
        var exec = ItSupport.newTask("exec");
        exec.put("cmd", "this-command-does-not-exist-xyz");
        exec.put("params", "");
        var ctx = new RecordingContext();
        // assertThrows with Exception.class accepts any exception type, so the test does not fix
        // which one a missing executable produces.
        assertThrows(Exception.class, () -> ItSupport.run(exec, ctx));
    }

    // ===================================================================== //
    // xtranslator2 task (runtime injected via commandRunner)                 //
    // ===================================================================== //
    //
    // The translator runtime is replaced by a stub: the task resolves the map
    // and input, builds the command line and hands it to
    // TaskExecutors.commandRunner. The swapped runner either writes a dummy
    // result to the "Output=" path or fails, so the resolve/dispatch and
    // stop-on-warnings paths are exercised without a real translation.

    @Test
    void xtranslator2WithStubRuntime(@TempDir Path dir) throws Exception {
        var input = Files.createDirectory(dir.resolve("in"));
        var output = Files.createDirectory(dir.resolve("out"));
        ItSupport.copyResource("input270.txt", input.resolve("input270.txt"));

        // Record the command and fake the translation by writing to the output path.
        final List<List<String>> invocations = new ArrayList<>();
        savedRunner = TaskExecutors.commandRunner;
        // The stub records each command and finds the argument that starts with Output=. It writes
        // "translated" to that path so the output-file check below can pass, and returns an empty
        // string as the runner's result. orElseThrow makes the run fail if no Output= argument was
        // built.
        TaskExecutors.commandRunner = (command, workingDir) -> {
            invocations.add(command);
            String out = command.stream().filter(a -> a.startsWith("Output="))
                    .map(a -> a.substring("Output=".length())).findFirst().orElseThrow();
            Files.writeString(Path.of(out), "translated");
            return "";
        };

        var xt = ItSupport.newTask("xtranslator2");
        // map.xml is never created; only its path goes into the command line that the stub
        // receives.
        xt.put("mapFile", dir.resolve("map.xml").toString());
        xt.put("input", input.toString());                    // directory -> all files
        // %InputFileName% expands to the full input name including its extension, so input270.txt
        // gives input270.txt.out, as asserted below.
        xt.put("output", output.resolve("%InputFileName%.out").toString());
        xt.put("license", "TESTKEY");
        xt.put("executable", "stub-translator");

        var ctx = new RecordingContext();
        assertTrue(ItSupport.run(xt, ctx));

        // one translation per input file; %InputFileName% token resolved
        assertEquals(1, invocations.size());
        // The configured executable comes first in the command list.
        assertEquals("stub-translator", invocations.get(0).get(0));
        assertTrue(Files.exists(output.resolve("input270.txt.out")));
    }

    @Test
    void xtranslator2StopOnWarnings(@TempDir Path dir) throws Exception {
        var input = Files.createDirectory(dir.resolve("in"));
        var output = Files.createDirectory(dir.resolve("out"));
        ItSupport.copyResource("input270.txt", input.resolve("input270.txt"));

        // stop-on-warnings: a runtime failure is rethrown.
        savedRunner = TaskExecutors.commandRunner;
        TaskExecutors.commandRunner = (command, workingDir) -> {
            // Every call to this runner throws an IOException.
            throw new IOException("translator warning");
        };

        var xt = ItSupport.newTask("xtranslator2");
        xt.put("mapFile", dir.resolve("map.xml").toString());
        xt.put("input", input.toString());
        xt.put("output", output.resolve("%InputFileName%.out").toString());
        xt.put("executable", "stub-translator");
        xt.put("stopOnWarnings", true);

        var ctx = new RecordingContext();
        // With stopOnWarnings true, the IOException reaches the caller of run; assertThrows
        // accepts it or any subclass.
        assertThrows(IOException.class, () -> ItSupport.run(xt, ctx));
    }

    @Test
    void xtranslator2TolerantOnWarnings(@TempDir Path dir) throws Exception {
        var input = Files.createDirectory(dir.resolve("in"));
        var output = Files.createDirectory(dir.resolve("out"));
        ItSupport.copyResource("input270.txt", input.resolve("input270.txt"));

        // stopOnWarnings off: the same failure is logged, not rethrown.
        savedRunner = TaskExecutors.commandRunner;
        TaskExecutors.commandRunner = (command, workingDir) -> {
            throw new IOException("translator warning");
        };

        var xt = ItSupport.newTask("xtranslator2");
        xt.put("mapFile", dir.resolve("map.xml").toString());
        xt.put("input", input.toString());
        xt.put("output", output.resolve("%InputFileName%.out").toString());
        xt.put("executable", "stub-translator");
        xt.put("stopOnWarnings", false);

        var ctx = new RecordingContext();
        // With stopOnWarnings false, the failure does not end the run: run returns true and a log
        // entry containing "Failed on" is expected instead.
        assertTrue(ItSupport.run(xt, ctx));
        boolean logged = ctx.logs.stream()
                .anyMatch(l -> l.message1 != null && l.message1.contains("Failed on"));
        assertTrue(logged);
    }

}
