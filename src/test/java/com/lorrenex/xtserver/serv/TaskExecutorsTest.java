/*
 * Exercises the static task executors in TaskExecutors one task type at a time. Each test builds a
 * Task from TaskRegistry.byType(...).newTask() and fills its keys with put. It then runs the
 * executor against a fresh RecordingContext and checks the return value, the rows read back from
 * ctx.logs, the files left in JUnit temporary directories, or an expected exception. Cancellation
 * is simulated by setting ctx.cancelled before the call, and process-launching executors are
 * isolated by swapping the static TaskExecutors.commandRunner for a recording lambda. Because that
 * field and windowsCommandLine are shared static state, every swap is put back, either through
 * savedRunner and the @AfterEach hook or through a local try/finally.
 */
package com.lorrenex.xtserver.serv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorrenex.xtserver.serv.TaskExecutors.CancelledException;
import com.lorrenex.xtserver.serv.TaskExecutors.CommandRunner;

/**
 * JUnit 5 creates a new instance for each test method by default, so savedRunner starts out null
 * in every test, and only tests that stub the runner through that field trigger a restore.
 */
class TaskExecutorsTest {

  /**
   * Holds the value of TaskExecutors.commandRunner from before a test replaced it, and null when
   * the test made no swap. A test must assign this before overwriting commandRunner; doing it
   * after would save the stub itself and leave the real runner lost for the rest of the run.
   */
  private CommandRunner savedRunner;

  /**
   * Runs after every test, including ones whose assertions failed, so a recording or throwing stub
   * left in the static commandRunner cannot leak into later tests that expect the previous runner.
   */
  @AfterEach
  void restoreRunner() {
    // The null check skips tests that never stubbed the runner, and tests that restored it
    // themselves in a finally block, which leave this field untouched.
    if (savedRunner != null) {
      TaskExecutors.commandRunner = savedRunner;
      // Clearing the field makes a repeated call a no-op and keeps the hook from restoring the
      // same runner twice.
      savedRunner = null;
    }
  }

  /**
   * Builds a fileop task for the given action code, source directory and optional destination,
   * with the pattern fixed at *.txt. Across this file, 0 is used where copy behaviour and "copy"
   * log rows are expected, 1 for delete, 2 for move, and 4 for the matcher that logs "matcher"
   * rows.
   */
  private Task fileTask(int action, Path srcDir, Path destDir) {
    Task t = TaskRegistry.byType("fileop").newTask();
    t.put("action", action);
    t.put("dir", srcDir.toString());
    // The *.txt default is what makes the .log and .dat files in the wildcard tests stay behind;
    // those tests put the same value again only to make the filter visible at the call site.
    t.put("filePattern", "*.txt");
    // Delete and matcher tests pass null here, so no destDir key is written and the task keeps
    // whatever newTask supplied for it.
    if (destDir != null) {
      t.put("destDir", destDir.toString());
    }
    return t;
  }

  @Test
  void logMessageWritesToContext() throws Exception {
    Task t = TaskRegistry.byType("log").newTask();
    t.put("text", "hello");
    RecordingContext ctx = new RecordingContext();
    // logMessage is expected to report success and to place the task's text in message1 of the
    // first recorded row.
    assertTrue(TaskExecutors.logMessage(t, ctx));
    assertEquals("hello", ctx.logs.get(0).message1);
  }

  @Test
  void pauseStopsImmediatelyWhenCancelled() throws Exception {
    Task t = TaskRegistry.byType("pause").newTask();
    // A 100-second pause is used so that, if the executor ignored ctx.cancelled and slept, the
    // test would hang for that long instead of receiving the expected CancelledException.
    t.put("seconds", 100);
    RecordingContext ctx = new RecordingContext();
    ctx.cancelled = true;
    assertThrows(CancelledException.class, () -> TaskExecutors.pause(t, ctx));
  }

  @Test
  void pauseWithZeroSecondsReturns() throws Exception {
    Task t = TaskRegistry.byType("pause").newTask();
    t.put("seconds", 0);
    RecordingContext ctx = new RecordingContext();
    // Zero seconds is the boundary case: the call must return true rather than throwing or
    // waiting.
    assertTrue(TaskExecutors.pause(t, ctx));
  }

  @Test
  void pauseWithNegativeSecondsReturnsImmediately() throws Exception {
    Task t = TaskRegistry.byType("pause").newTask();
    t.put("seconds", -5);
    RecordingContext ctx = new RecordingContext();
    // Wall-clock timing brackets the call; a value of -5 must neither raise an error nor turn into
    // a long wait, so the elapsed time has to stay under half a second.
    long start = System.currentTimeMillis();
    assertTrue(TaskExecutors.pause(t, ctx));
    assertTrue(System.currentTimeMillis() - start < 500);
  }

  @Test
  void exitThrowsCancelledException() {
    RecordingContext ctx = new RecordingContext();
    // exit is expected to end the run by throwing CancelledException even though the context is
    // not cancelled. The Task here is built with its three-string constructor instead of the
    // registry, so no registry defaults are involved.
    assertThrows(CancelledException.class,
        () -> TaskExecutors.exit(new Task("exit", "exit", "u1"), ctx));
  }

  @Test
  void emailWithSendOnErrorDefersDelivery() throws Exception {
    Task t = TaskRegistry.byType("email").newTask();
    // Only server, to and sendOnError are set, and no sender or password is given. The call still
    // returns true, which shows the deferred path does not need a complete mail setup at this
    // point.
    t.put("server", "localhost:2525");
    t.put("to", "dest@example.com");
    t.put("sendOnError", true);

    RecordingContext ctx = new RecordingContext();
    // With sendOnError set, delivery is deferred, so this does not throw.
    assertTrue(TaskExecutors.email(t, ctx));
    // Nothing is logged yet because delivery is deferred.
    assertTrue(ctx.logs.isEmpty());
  }

  @Test
  void emailWithoutSendOnErrorAttemptsImmediateDelivery() throws Exception {
    Task t = TaskRegistry.byType("email").newTask();
    // Point at a port with no SMTP listener so delivery fails.
    t.put("server", "localhost:1");
    t.put("addr", "sender@example.com");
    t.put("password", "pw");
    t.put("to", "dest@example.com");
    t.put("subject", "subject");
    t.put("body", "body");

    RecordingContext ctx = new RecordingContext();
    // With sendOnError=false the mail should be attempted immediately and throws on failure.
    assertThrows(Exception.class, () -> TaskExecutors.email(t, ctx));
    // The log entry is written even though delivery fails.
    assertEquals(1, ctx.logs.size());
    // message1 carries the server value including its port, and message2 carries the recipient
    // address, exactly as they were put on the task.
    assertEquals("localhost:1", ctx.logs.get(0).message1);
    assertEquals("dest@example.com", ctx.logs.get(0).message2);
  }

  @Test
  void fileOpCopiesFiles(@TempDir Path dir) throws Exception {
    // Every file test creates separate src and dst folders under the JUnit @TempDir, which is
    // removed after the test, so files from one test never reach another.
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // Copy reports true, places the file in dst and keeps the source, as the next two assertions
    // check.
    assertTrue(TaskExecutors.fileOp(fileTask(0, src, dst), ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertTrue(Files.exists(src.resolve("a.txt"))); // copy keeps source
  }

  @Test
  void fileOpCopyOverwritesExistingFile(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "new data", UTF_8);
    Files.writeString(dst.resolve("a.txt"), "old data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.fileOp(fileTask(0, src, dst), ctx));
    // Reading the target back shows an existing file is replaced, not skipped and not rejected
    // with an already-exists error.
    assertEquals("new data", Files.readString(dst.resolve("a.txt")));
  }

  @Test
  void fileOpCopyHandlesMultipleFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);
    Files.writeString(src.resolve("c.txt"), "3", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // All three .txt files must be copied in one call, so the executor processes every match and
    // does not stop after the first.
    assertTrue(TaskExecutors.fileOp(fileTask(0, src, dst), ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertTrue(Files.exists(dst.resolve("b.txt")));
    assertTrue(Files.exists(dst.resolve("c.txt")));
  }

  @Test
  void fileOpCopyRespectsWildcardPattern(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.log"), "2", UTF_8);
    Files.writeString(src.resolve("c.dat"), "3", UTF_8);

    Task t = fileTask(0, src, dst);
    t.put("filePattern", "*.txt");

    RecordingContext ctx = new RecordingContext();
    // Only names matching *.txt are copied; b.log and c.dat must not appear in dst.
    assertTrue(TaskExecutors.fileOp(t, ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertFalse(Files.exists(dst.resolve("b.log")));
    assertFalse(Files.exists(dst.resolve("c.dat")));
  }

  @Test
  void fileOpCopyThrowsWhenDestDirMissing(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    // The destination path is only resolved, never created, so the copy has nowhere to write its
    // output.
    Path dst = dir.resolve("nope"); // not created
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // An IOException is expected, so the copy does not create a missing destination folder, unlike
    // x12split, which creates its output folder.
    assertThrows(IOException.class,
        () -> TaskExecutors.fileOp(fileTask(0, src, dst), ctx));
  }

  @Test
  void fileOpCopyLogsCorrectEntries(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);
    Files.writeString(src.resolve("b.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(fileTask(0, src, dst), ctx);

    // One row is expected per copied file, here two, each with task "copy"; a summary row would
    // make the count three and fail this check.
    assertEquals(2, ctx.logs.size());
    assertEquals("copy", ctx.logs.get(0).task);
    assertEquals("copy", ctx.logs.get(1).task);
  }

  @Test
  void fileOpCopyHonoursCancellation(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // The flag is set before the call, so cancellation must be checked before or during the first
    // file rather than only between files.
    ctx.cancelled = true; // cancelled before any files are processed

    assertThrows(CancelledException.class,
        () -> TaskExecutors.fileOp(fileTask(0, src, dst), ctx));
  }

  @Test
  void fileOpDeletesFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // Delete needs no destination, which is why fileTask is given null here.
    assertTrue(TaskExecutors.fileOp(fileTask(1, src, null), ctx));
    assertFalse(Files.exists(src.resolve("a.txt")));
  }

  @Test
  void fileOpDeleteHandlesMultipleFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);
    Files.writeString(src.resolve("c.txt"), "3", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // All three matching files must be removed, so delete walks the whole listing.
    assertTrue(TaskExecutors.fileOp(fileTask(1, src, null), ctx));
    assertFalse(Files.exists(src.resolve("a.txt")));
    assertFalse(Files.exists(src.resolve("b.txt")));
    assertFalse(Files.exists(src.resolve("c.txt")));
  }

  @Test
  void fileOpDeleteRespectsWildcardPattern(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.log"), "2", UTF_8);
    Files.writeString(src.resolve("c.dat"), "3", UTF_8);

    Task t = fileTask(1, src, null);
    t.put("filePattern", "*.txt");

    RecordingContext ctx = new RecordingContext();
    // The .log and .dat files survive, so the pattern limits deletion just as it limits copying.
    assertTrue(TaskExecutors.fileOp(t, ctx));
    assertFalse(Files.exists(src.resolve("a.txt")));
    assertTrue(Files.exists(src.resolve("b.log")));
    assertTrue(Files.exists(src.resolve("c.dat")));
  }

  @Test
  void fileOpDeleteRespectsIfContainsFilter(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "keep me", UTF_8);
    Files.writeString(src.resolve("b.txt"), "delete this", UTF_8);

    Task t = fileTask(1, src, null);
    // Only b.txt contains "delete"; a.txt contains "keep me" and must survive, so ifContains is
    // applied to file contents before anything is removed.
    t.put("ifContains", "delete");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.fileOp(t, ctx));
    assertTrue(Files.exists(src.resolve("a.txt")));
    assertFalse(Files.exists(src.resolve("b.txt")));
  }

  @Test
  void fileOpDeleteHandlesNoFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));

    RecordingContext ctx = new RecordingContext();
    // An empty folder is still a success for delete, unlike the matcher action, which returns
    // false and logs a row when nothing matches.
    assertTrue(TaskExecutors.fileOp(fileTask(1, src, null), ctx));
  }

  @Test
  void fileOpDeleteLogsCorrectEntries(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);
    Files.writeString(src.resolve("b.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(fileTask(1, src, null), ctx);

    // Two files give two rows, each with task "delete", so the delete path logs once per removed
    // file.
    assertEquals(2, ctx.logs.size());
    assertEquals("delete", ctx.logs.get(0).task);
    assertEquals("delete", ctx.logs.get(1).task);
  }

  @Test
  void fileOpDeleteHonoursCancellation(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // Same setup as the copy cancellation test, but with the delete action; the files' survival is
    // not checked, only the exception.
    ctx.cancelled = true; // cancelled before any files are processed

    assertThrows(CancelledException.class,
        () -> TaskExecutors.fileOp(fileTask(1, src, null), ctx));
  }

  @Test
  void fileOpMovesFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);
    RecordingContext ctx = new RecordingContext();
    // Move puts the file in dst and removes it from src, the only difference from action 0 being
    // the missing source afterwards.
    assertTrue(TaskExecutors.fileOp(fileTask(2, src, dst), ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertFalse(Files.exists(src.resolve("a.txt"))); // moved
  }

  @Test
  void fileOpMoveOverwritesExistingFile(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "new data", UTF_8);
    Files.writeString(dst.resolve("a.txt"), "old data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.fileOp(fileTask(2, src, dst), ctx));
    // Moving onto an existing target replaces its content, so move also overwrites instead of
    // failing on a name clash.
    assertEquals("new data", Files.readString(dst.resolve("a.txt")));
  }

  @Test
  void fileOpMoveHandlesMultipleFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);
    Files.writeString(src.resolve("c.txt"), "3", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // All three files must end up in dst and none remain in src, so every match is moved in one
    // call.
    assertTrue(TaskExecutors.fileOp(fileTask(2, src, dst), ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertTrue(Files.exists(dst.resolve("b.txt")));
    assertTrue(Files.exists(dst.resolve("c.txt")));
    assertFalse(Files.exists(src.resolve("a.txt")));
    assertFalse(Files.exists(src.resolve("b.txt")));
    assertFalse(Files.exists(src.resolve("c.txt")));
  }

  @Test
  void fileOpMoveRespectsWildcardPattern(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.log"), "2", UTF_8);
    Files.writeString(src.resolve("c.dat"), "3", UTF_8);

    Task t = fileTask(2, src, dst);
    t.put("filePattern", "*.txt");

    RecordingContext ctx = new RecordingContext();
    // Only a.txt moves; the other two files stay in src and never reach dst.
    assertTrue(TaskExecutors.fileOp(t, ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertFalse(Files.exists(dst.resolve("b.log")));
    assertFalse(Files.exists(dst.resolve("c.dat")));
    assertFalse(Files.exists(src.resolve("a.txt")));
    // b.log and c.dat untouched
    assertTrue(Files.exists(src.resolve("b.log")));
    assertTrue(Files.exists(src.resolve("c.dat")));
  }

  @Test
  void fileOpMoveRespectsIfContainsFilter(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "keep me", UTF_8);
    // The leading space in this content makes no difference: the filter looks for "keep", which
    // this text does not contain.
    Files.writeString(src.resolve("b.txt"), " skip this", UTF_8);

    Task t = fileTask(2, src, dst);
    // Only a.txt contains "keep", so only it is moved; b.txt stays in src and is absent from dst.
    t.put("ifContains", "keep");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.fileOp(t, ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertFalse(Files.exists(dst.resolve("b.txt")));
    assertFalse(Files.exists(src.resolve("a.txt"))); // moved
    assertTrue(Files.exists(src.resolve("b.txt"))); // not matching filter, untouched
  }

  @Test
  void fileOpMoveLogsCorrectEntries(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);
    Files.writeString(src.resolve("b.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(fileTask(2, src, dst), ctx);

    // Two moved files give two rows, each with task "move".
    assertEquals(2, ctx.logs.size());
    assertEquals("move", ctx.logs.get(0).task);
    assertEquals("move", ctx.logs.get(1).task);
  }

  @Test
  void fileOpMoveHonoursCancellation(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // Same cancellation setup as copy and delete, here with the move action.
    ctx.cancelled = true; // cancelled before any files are processed

    assertThrows(CancelledException.class,
        () -> TaskExecutors.fileOp(fileTask(2, src, dst), ctx));
  }

  @Test
  void fileOpMatcherReturnsFalseWhenNoMatch(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));

    RecordingContext ctx = new RecordingContext();
    // With an empty folder the matcher returns false instead of throwing, and writes exactly one
    // row explaining why.
    assertFalse(TaskExecutors.fileOp(fileTask(4, src, null), ctx));
    // One row is logged when nothing matched
    assertEquals(1, ctx.logs.size());
    assertEquals("matcher", ctx.logs.get(0).task);
    // The exact message text is pinned, so changing its wording breaks this test.
    assertEquals("No matching files found", ctx.logs.get(0).message1);
  }

  @Test
  void fileOpMatcherReturnsTrueWhenFileMatches(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // One file matching *.txt, with no content filter, is enough for the matcher to report true.
    assertTrue(TaskExecutors.fileOp(fileTask(4, src, null), ctx));
  }

  @Test
  void fileOpMatcherReturnsTrueOnFirstMatch(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    // a.txt contains "skip" and fails the content filter, while b.txt and c.txt contain "match";
    // the result is true because at least one file passes.
    Files.writeString(src.resolve("a.txt"), "skip", UTF_8);
    Files.writeString(src.resolve("b.txt"), "match", UTF_8);
    Files.writeString(src.resolve("c.txt"), "also match", UTF_8);

    Task t = fileTask(4, src, null);
    t.put("ifContains", "match");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.fileOp(t, ctx));
  }

  @Test
  void fileOpMatcherRespectsWildcardPattern(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);
    Files.writeString(src.resolve("b.log"), "data", UTF_8);
    Files.writeString(src.resolve("c.dat"), "data", UTF_8);

    // Three files exist but only a.txt matches *.txt; the true result shows a single name match is
    // enough.
    Task t = fileTask(4, src, null);
    t.put("filePattern", "*.txt");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.fileOp(t, ctx));
    assertFalse(Files.exists(src.resolve("nope")));
  }

  @Test
  void fileOpMatcherReturnsFalseWhenPatternMatchesButContentDoesnt(@TempDir Path dir)
      throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    // Both names match *.txt, but neither content contains "match", so the pattern alone is not
    // enough and the matcher returns false.
    Files.writeString(src.resolve("a.txt"), "not this", UTF_8);
    Files.writeString(src.resolve("b.txt"), "also not", UTF_8);

    Task t = fileTask(4, src, null);
    t.put("ifContains", "match");

    RecordingContext ctx = new RecordingContext();
    assertFalse(TaskExecutors.fileOp(t, ctx));
  }

  @Test
  void fileOpMatcherHonoursCancellation(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // Unlike copy, delete and move with the same flag, the matcher returns normally; with two
    // matching files and no content filter, the expected result is true.
    ctx.cancelled = true; // cancelled before processing

    // The matcher does not throw when cancelled.
    assertTrue(TaskExecutors.fileOp(fileTask(4, src, null), ctx));
  }

  @Test
  void fileOpFailsWhenDirectoryMissing(@TempDir Path dir) {
    RecordingContext ctx = new RecordingContext();
    // The source folder does not exist while the destination is the existing temp folder, so the
    // IOException comes from reading the source listing.
    assertThrows(IOException.class,
        () -> TaskExecutors.fileOp(fileTask(0, dir.resolve("nope"), dir), ctx));
  }

  @Test
  void fileOpRespectsIfContainsFilter(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "keep me", UTF_8);
    Files.writeString(src.resolve("b.txt"), "skip", UTF_8);

    Task t = fileTask(0, src, dst);
    // Only a.txt contains "keep"; b.txt contains "skip" and must not be copied.
    t.put("ifContains", "keep");

    RecordingContext ctx = new RecordingContext();
    // The return value is not checked here; only which files reached dst.
    TaskExecutors.fileOp(t, ctx);
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertFalse(Files.exists(dst.resolve("b.txt")));
  }

  @Test
  void fileOpRespectsLimit(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);
    Files.writeString(src.resolve("c.txt"), "3", UTF_8);

    Task t = fileTask(0, src, dst);
    // With three candidates and a limit of 1, exactly one file is copied. Which one is not
    // asserted, so the test does not depend on listing order.
    t.put("limit", 1);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(t, ctx);
    try (var s = Files.list(dst)) {
      assertEquals(1, s.count());
    }
  }

  @Test
  void fileOpUnknownActionFallsBackToCopy(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);

    RecordingContext ctx = new RecordingContext();
    // 99 is not one of the codes used elsewhere in this file; the expected result is a plain copy,
    // with the source kept, rather than an error.
    assertTrue(TaskExecutors.fileOp(fileTask(99, src, dst), ctx));
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertTrue(Files.exists(src.resolve("a.txt"))); // unknown action copied, did not move
  }

  @Test
  void fileOpLimitZeroMeansNoLimit(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);
    Files.writeString(src.resolve("c.txt"), "3", UTF_8);

    Task t = fileTask(0, src, dst);
    // Zero is treated as no limit, so all three files are copied instead of none.
    t.put("limit", 0);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(t, ctx);
    try (var s = Files.list(dst)) {
      assertEquals(3, s.count());
    }
  }

  @Test
  void fileOpLimitAboveFileCountCopiesAll(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.txt"), "2", UTF_8);

    Task t = fileTask(0, src, dst);
    // A limit of 10 with only two files copies both; the limit caps the count but never demands
    // that many files.
    t.put("limit", 10);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(t, ctx);
    try (var s = Files.list(dst)) {
      assertEquals(2, s.count());
    }
  }

  /**
   * The limit counts files actually processed, not files listed. With skip.txt failing the filter
   * and a.txt and b.txt passing, a limit of 1 must still copy one file; if skip.txt were counted
   * and came first, nothing would be copied.
   */
  @Test
  void fileOpLimitCountsOnlyProcessedFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // skip.txt is filtered out by ifContains and must not count towards the limit.
    Files.writeString(src.resolve("skip.txt"), "no match", UTF_8);
    Files.writeString(src.resolve("a.txt"), "keep", UTF_8);
    Files.writeString(src.resolve("b.txt"), "keep", UTF_8);

    Task t = fileTask(0, src, dst);
    t.put("ifContains", "keep");
    t.put("limit", 1);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(t, ctx);
    try (var s = Files.list(dst)) {
      assertEquals(1, s.count());
    }
    // This confirms the copied file is one of the filtered ones, not skip.txt.
    assertFalse(Files.exists(dst.resolve("skip.txt")));
  }

  @Test
  void fileOpSkipsSubdirectories(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // A folder inside src must not be copied or listed as a file; the count of 1 below shows only
    // a.txt reached dst.
    Files.createDirectory(src.resolve("nested.dir")); // should be ignored, not listed as a file
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(fileTask(0, src, dst), ctx);
    assertTrue(Files.exists(dst.resolve("a.txt")));
    try (var s = Files.list(dst)) {
      assertEquals(1, s.count());
    }
  }

  @Test
  void fileOpEmptyPatternDefaultsToAllFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    Files.writeString(src.resolve("a.txt"), "1", UTF_8);
    Files.writeString(src.resolve("b.log"), "2", UTF_8);

    Task t = fileTask(0, src, dst);
    // The empty value replaces the *.txt set by fileTask, and then both a.txt and b.log are
    // copied.
    t.put("filePattern", ""); // empty string falls back to match-all

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(t, ctx);
    assertTrue(Files.exists(dst.resolve("a.txt")));
    assertTrue(Files.exists(dst.resolve("b.log")));
  }

  @Test
  void fileOpIfContainsScansOnlyFileHead(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // ifContains only scans the head of each file, so a needle placed late in a
    // large file is not matched.
    Files.writeString(src.resolve("late.txt"), "x".repeat(5000) + "needle", UTF_8);
    Files.writeString(src.resolve("early.txt"), "x".repeat(1000) + "needle", UTF_8);

    Task t = fileTask(0, src, dst);
    t.put("ifContains", "needle");

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.fileOp(t, ctx);
    // The expected outcome means the scanned head covers at least the first 1006 bytes, through
    // the end of the early needle, but stops before byte 5006, where the late needle ends.
    assertTrue(Files.exists(dst.resolve("early.txt")));
    assertFalse(Files.exists(dst.resolve("late.txt")));
  }

  @Test
  void fileMatchReturnsTrueWhenMatchingFileExists(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "data", UTF_8);
    // fileMatch uses the filematch task type with the same dir and filePattern keys as the fileop
    // task.
    Task t = TaskRegistry.byType("filematch").newTask();
    t.put("dir", src.toString());
    t.put("filePattern", "*.txt");

    RecordingContext ctx = new RecordingContext();
    // A match returns true and writes no rows; only the no-match case is logged.
    assertTrue(TaskExecutors.fileMatch(t, ctx));
    // Match found, nothing logged
    assertTrue(ctx.logs.isEmpty());
  }

  @Test
  void fileMatchReturnsFalseAndLogsWhenNothingMatches(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Files.writeString(src.resolve("a.txt"), "unrelated", UTF_8);
    Task t = TaskRegistry.byType("filematch").newTask();
    t.put("dir", src.toString());
    t.put("filePattern", "*.txt");
    // The name matches *.txt, so the false result comes from the content check alone.
    t.put("ifContains", "needle"); // the file exists but its content doesn't match

    RecordingContext ctx = new RecordingContext();
    assertFalse(TaskExecutors.fileMatch(t, ctx));
    // One "no match" row is logged
    assertEquals(1, ctx.logs.size());
    // The single row uses task "matcher", the same label fileOp writes for its matcher action when
    // nothing is found.
    assertEquals("matcher", ctx.logs.get(0).task);
  }

  @Test
  void fileMatchThrowsWhenDirectoryMissing(@TempDir Path dir) {
    Task t = TaskRegistry.byType("filematch").newTask();
    // Only dir is set, pointing at a path that was never created, so listing it fails with
    // IOException.
    t.put("dir", dir.resolve("nope").toString());
    RecordingContext ctx = new RecordingContext();
    assertThrows(IOException.class, () -> TaskExecutors.fileMatch(t, ctx));
  }

  @Test
  void execLogsCommandAndParams() throws Exception {
    Task t = TaskRegistry.byType("exec").newTask();
    t.put("cmd", "echo");
    // The raw params hold one bare word and one double-quoted phrase containing a space.
    t.put("params", "hello \"big world\"");
    // Override the runner so we never actually execute a process.
    List<List<String>> commands = new ArrayList<>();
    List<Path> workingDirs = new ArrayList<>();
    // The real runner is saved before the stub is installed; restoreRunner puts it back after the
    // test.
    savedRunner = TaskExecutors.commandRunner;
    // The stub records the argument list and working directory it receives and returns empty
    // output, so no process is started.
    TaskExecutors.commandRunner = (command, workingDir) -> {
      commands.add(command);
      workingDirs.add(workingDir);
      return "";
    };

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.exec(t, ctx));
    // Even when no output is returned, exec() writes exactly one log entry with cmd/params.
    assertEquals(1, ctx.logs.size());
    // The single row carries the task's own name, the command in message1 and the params string
    // unchanged, quotes included, in message2.
    assertEquals(t.getName(), ctx.logs.get(0).task);
    assertEquals("echo", ctx.logs.get(0).message1);
    assertEquals("hello \"big world\"", ctx.logs.get(0).message2);
    assertEquals(1, commands.size());
    // The runner instead receives the params split into arguments: the quoted phrase becomes one
    // argument "big world" with its quotes removed, giving three entries in total.
    assertEquals(List.of("echo", "hello", "big world"), commands.get(0));
    // No working directory key was set on the task, so the runner is expected to get null here.
    assertNull(workingDirs.get(0));
  }

  @Test
  void execLogsOutputWhenPresent() throws Exception {
    Task t = TaskRegistry.byType("exec").newTask();
    t.put("cmd", "echo");
    t.put("params", "output");
    String mockOutput = "test output";

    // Override commandRunner to return output
    CommandRunner original = TaskExecutors.commandRunner;
    try {
      RecordingContext ctx = new RecordingContext();
      TaskExecutors.commandRunner = (cmd, wd) -> "test output";
      assertTrue(TaskExecutors.exec(t, ctx));
      // When output is present, an additional log entry "exec result" is written.
      assertEquals(2, ctx.logs.size());
      assertEquals("exec result", ctx.logs.get(1).task);
      // The runner's return value is copied into message1 of the "exec result" row.
      assertEquals("test output", ctx.logs.get(1).message1);
    } finally {
      TaskExecutors.commandRunner = original;
    }
  }

  @Test
  void execDoesNotLogOutputWhenBlank() throws Exception {
    Task t = TaskRegistry.byType("exec").newTask();
    t.put("cmd", "echo");
    t.put("params", "");

    RecordingContext ctx = new RecordingContext();
    CommandRunner original = TaskExecutors.commandRunner;
    try {
      // An empty return value must not produce the "exec result" row, so exactly one row is
      // expected.
      TaskExecutors.commandRunner = (cmd, wd) -> "";
      assertTrue(TaskExecutors.exec(t, ctx));
      // Blank output triggers only one log entry (the initial exec start).
      assertEquals(1, ctx.logs.size());
      assertFalse(ctx.logs.get(0).task.equals("exec result"));
    } finally {
      TaskExecutors.commandRunner = original;
    }
  }

  @Test
  void execWithBlankParamsRunsBareCommand() throws Exception {
    Task t = TaskRegistry.byType("exec").newTask();
    t.put("cmd", "run-me");
    t.put("params", "");
    List<List<String>> commands = new ArrayList<>();
    savedRunner = TaskExecutors.commandRunner;
    // Only the argument list is recorded; the working directory is ignored in this test.
    TaskExecutors.commandRunner = (command, workingDir) -> {
      commands.add(command);
      return "";
    };

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.exec(t, ctx));
    // With empty params the runner gets just the command, with no empty-string argument after it.
    assertEquals(List.of("run-me"), commands.get(0));
  }

  @Test
  void execPropagatesRunnerFailure() throws Exception {
    Task t = TaskRegistry.byType("exec").newTask();
    t.put("cmd", "boom");
    t.put("params", "");
    savedRunner = TaskExecutors.commandRunner;
    // The stub fails as a non-zero exit might, and exec is expected to pass the IOException on
    // rather than convert it into a false result.
    TaskExecutors.commandRunner = (command, workingDir) -> {
      throw new IOException("exit 3");
    };

    RecordingContext ctx = new RecordingContext();
    assertThrows(IOException.class, () -> TaskExecutors.exec(t, ctx));
  }

  @Test
  void trim200TruncatesAndFlattens() {
    // Newlines are replaced by spaces.
    String s = "line1\nline2";
    assertEquals("line1 line2", TaskExecutors.trim200(s));
    String big = "x".repeat(300);
    // A 300-character string is cut to exactly 200 characters.
    assertEquals(200, TaskExecutors.trim200(big).length());
  }

  @Test
  void trim200HandlesEmptyString() {
    // An empty string comes back empty instead of raising an error.
    assertEquals("", TaskExecutors.trim200(""));
  }

  @Test
  void trim200KeepsExactly200Chars() {
    String s = "y".repeat(200);
    // Exactly 200 characters is the boundary and is returned unchanged.
    assertEquals(s, TaskExecutors.trim200(s));
  }

  @Test
  void trim200ReplacesCarriageReturns() {
    // "a\r\nb" gives "a", two spaces, then "b": the carriage return and the newline are each
    // replaced by their own space, so the length stays 4 instead of being merged into one space.
    assertEquals("a  b", TaskExecutors.trim200("a\r\nb"));
  }

  // ── EdiFileMove / EdiFileCopy tests ──────────────────────────────────────────────────────────

  private Task ediFileTask(Path srcDir, Path destDir) {
    // Builds an edifilemove task with only dir and destDir set; the ID filters and file pattern
    // stay at newTask's defaults, which ediFileMoveWithWildcardFiltersMovesNonEdiFiles shows let
    // any file through.
    Task t = TaskRegistry.byType("edifilemove").newTask();
    t.put("dir", srcDir.toString());
    t.put("destDir", destDir.toString());
    return t;
  }

  private Task ediFileCopyTask(Path srcDir, Path destDir) {
    // Same as ediFileTask but for the edifilecopy type, which keeps its source files.
    Task t = TaskRegistry.byType("edifilecopy").newTask();
    t.put("dir", srcDir.toString());
    t.put("destDir", destDir.toString());
    return t;
  }

  /**
   * Returns a complete small interchange: an ISA segment followed by GS, ST, SE, GE and IEA
   * segments, each ended by "~", with the sender and receiver repeated in GS and the transaction
   * number repeated in IEA.
   */
  private String makeIsaHeader(String sender, String receiver, String txnNumber, String release) {
    // ISA segment is fixed-length (106 chars); sender and receiver IDs are padded to 15 chars.
    String isa = "ISA*00*          *00*          *ZZ*" +
        String.format("%-15s", sender) + "*ZZ*" + String.format("%-15s", receiver) + "*210101*1234*U*" +
        release + "*" + txnNumber + "*0*T*:~";
    // The length adds up to 106 only when both IDs fit in 15 characters, the release has 5
    // characters and the transaction number has 9: 35 fixed characters, 15 for the sender, 4 for
    // "*ZZ*", 15 for the receiver, 15 for the next fixed run, 5, 1, 9 and the 7-character tail.
    // Because format pads but never truncates, a longer ID breaks the length and the helper throws
    // instead of writing a malformed fixture.
    if (isa.length() != 106) {
      throw new IllegalArgumentException("ISA must be 106 chars, got " + isa.length());
    }
    // Append GS, ST, SE, GE and IEA segments
    return isa + "GS*STU*" + sender + "*" + receiver + "*20210101*1234*" + release + "*000000001*X~" +
        "ST*997*0001~SE*1*0001~GE*1*000000001~IEA*1*" + txnNumber + "~";
  }

  @Test
  void ediFileMoveMovesMatchingFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // Write a valid EDI file
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    Task t = ediFileTask(src, dst);
    t.put("receiverId", "RECEIVER1");
    t.put("senderId", "SENDER1");

    RecordingContext ctx = new RecordingContext();
    // The move reports true, the file appears in dst and is gone from src.
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    assertTrue(Files.exists(dst.resolve("test1.edi")));
    assertFalse(Files.exists(src.resolve("test1.edi"))); // moved
  }

  @Test
  void ediFileCopyCopiesMatchingFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    Task t = ediFileCopyTask(src, dst);
    t.put("receiverId", "RECEIVER1");
    t.put("senderId", "SENDER1");

    RecordingContext ctx = new RecordingContext();
    // The copy variant reports true and places the file in dst.
    assertTrue(TaskExecutors.ediFileCopy(t, ctx));
    assertTrue(Files.exists(dst.resolve("test1.edi")));
    // copy keeps source
    assertTrue(Files.exists(src.resolve("test1.edi")));
  }

  @Test
  void ediFileCopyDoesNotDeleteSource(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    Task t = ediFileCopyTask(src, dst);
    t.put("receiverId", "RECEIVER1");
    t.put("senderId", "SENDER1");

    RecordingContext ctx = new RecordingContext();
    // This repeats the source check from the previous test as a standalone case for copy.
    assertTrue(TaskExecutors.ediFileCopy(t, ctx));
    assertTrue(Files.exists(src.resolve("test1.edi"))); // source kept
  }

  @Test
  void ediFileMoveRespectsReceiverIdFilter(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // Write two EDI files with different receiver IDs
    String isa1 = makeIsaHeader("SENDER1", "RECEIVER_A", "123456789", "00401");
    String isa2 = makeIsaHeader("SENDER1", "RECEIVER_B", "987654321", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa1);
    writeEdiFile(src.resolve("test2.edi"), isa2);

    Task t = ediFileTask(src, dst);
    t.put("receiverId", "RECEIVER_A");
    // "*" accepts any sender, so the receiver filter alone decides which file moves.
    t.put("senderId", "*");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    // Only the RECEIVER_A file should have moved
    assertTrue(Files.exists(dst.resolve("test1.edi")));
    assertFalse(Files.exists(dst.resolve("test2.edi")));
  }

  @Test
  void ediFileMoveRespectsSenderIdFilter(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa1 = makeIsaHeader("SENDER_A", "RECEIVER1", "123456789", "00401");
    // The two files differ in sender and transaction number; the transaction number is not
    // filtered here, so the sender filter alone decides.
    String isa2 = makeIsaHeader("SENDER_B", "RECEIVER1", "987654329", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa1);
    writeEdiFile(src.resolve("test2.edi"), isa2);

    Task t = ediFileTask(src, dst);
    t.put("receiverId", "RECEIVER1");
    // Both files share RECEIVER1, so SENDER_A is what limits the move to test1.edi.
    t.put("senderId", "SENDER_A");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    assertTrue(Files.exists(dst.resolve("test1.edi")));
    assertFalse(Files.exists(dst.resolve("test2.edi")));
  }

  @Test
  void ediFileMoveRespectsTransactionNumberFilter(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa1 = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    // Both files share sender and receiver and differ only in their transaction numbers.
    String isa2 = makeIsaHeader("SENDER1", "RECEIVER1", "987654321", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa1);
    writeEdiFile(src.resolve("test2.edi"), isa2);

    Task t = ediFileTask(src, dst);
    t.put("receiverId", "RECEIVER1");
    t.put("senderId", "SENDER1");
    // Only test1.edi carries 123456789, so it alone moves.
    t.put("transactionNumber", "123456789");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    assertTrue(Files.exists(dst.resolve("test1.edi")));
    assertFalse(Files.exists(dst.resolve("test2.edi")));
  }

  @Test
  void ediFileMoveRespectsEdiReleaseFilter(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa1 = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    // The two files differ in transaction number and in release; with no transaction filter set,
    // the release filter decides which file moves.
    String isa2 = makeIsaHeader("SENDER1", "RECEIVER1", "987654321", "00402");
    writeEdiFile(src.resolve("test1.edi"), isa1);
    writeEdiFile(src.resolve("test2.edi"), isa2);

    Task t = ediFileTask(src, dst);
    t.put("receiverId", "RECEIVER1");
    t.put("senderId", "SENDER1");
    // Only the file written with 00401 moves; the 00402 file stays in src.
    t.put("ediRelease", "00401");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    assertTrue(Files.exists(dst.resolve("test1.edi")));
    assertFalse(Files.exists(dst.resolve("test2.edi")));
  }

  @Test
  void ediFileMoveWildcardMatchesAnyValue(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa1 = makeIsaHeader("SENDER1", "RECEIVER_A", "123456789", "00401");
    // These files differ in every filtered field, and with all four filters set to "*" both move.
    String isa2 = makeIsaHeader("SENDER2", "RECEIVER_B", "987654321", "00402");
    writeEdiFile(src.resolve("test1.edi"), isa1);
    writeEdiFile(src.resolve("test2.edi"), isa2);

    Task t = ediFileTask(src, dst);
    t.put("receiverId", "*");
    t.put("senderId", "*");
    t.put("transactionNumber", "*");
    t.put("ediRelease", "*");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    assertTrue(Files.exists(dst.resolve("test1.edi")));
    assertTrue(Files.exists(dst.resolve("test2.edi")));
  }

  @Test
  void ediFileMoveFailsWhenDirectoryMissing(@TempDir Path dir) {
    Path fakeSrc = dir.resolve("nope");
    // Neither the source nor the destination exists; the IOException is expected from the missing
    // source.
    Task t = ediFileTask(fakeSrc, dir.resolve("dst"));
    RecordingContext ctx = new RecordingContext();
    assertThrows(IOException.class, () -> TaskExecutors.ediFileMove(t, ctx));
  }

  @Test
  void ediFileMoveRespectsFilePattern(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);
    // Both files have the same valid interchange, so the file name is the only difference.
    writeEdiFile(src.resolve("test2.txt"), isa); // non-EDI extension

    Task t = ediFileTask(src, dst);
    // Only .txt files match the pattern
    t.put("filePattern", "*.txt");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    // Only the .txt file moved
    assertTrue(Files.exists(dst.resolve("test2.txt")));
    assertFalse(Files.exists(src.resolve("test2.txt")));
    // .edi file untouched
    assertTrue(Files.exists(src.resolve("test1.edi")));
    assertFalse(Files.exists(dst.resolve("test1.edi")));
  }

  @Test
  void ediFileMoveWithWildcardFiltersMovesNonEdiFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // A plain text file that doesn't even start with ISA
    writeEdiFile(src.resolve("plain.txt"), "not an edi file");

    RecordingContext ctx = new RecordingContext();
    // With the default ID filters, any file moves
    assertTrue(TaskExecutors.ediFileMove(ediFileTask(src, dst), ctx));
    assertTrue(Files.exists(dst.resolve("plain.txt")));
    assertFalse(Files.exists(src.resolve("plain.txt")));
  }

  @Test
  void ediFileMoveSkipsUnparseableFilesWhenFilterSet(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // A plain text file doesn't look like EDI, so it cannot match an ID filter
    writeEdiFile(src.resolve("plain.txt"), "not an edi file");

    Task t = ediFileTask(src, dst);
    // Once a receiver filter is set, a file whose header cannot be read cannot match it, so it
    // stays in src.
    t.put("receiverId", "RECEIVER1");

    RecordingContext ctx = new RecordingContext();
    // The call still reports true, and no row is written for the skipped file.
    assertTrue(TaskExecutors.ediFileMove(t, ctx));
    // File stays put; nothing was matched so no log is written
    assertTrue(Files.exists(src.resolve("plain.txt")));
    assertFalse(Files.exists(dst.resolve("plain.txt")));
    assertTrue(ctx.logs.isEmpty());
  }

  @Test
  void ediFileMoveLogsEntries(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.ediFileMove(ediFileTask(src, dst), ctx);
    // Only one file moves, so exactly one row is expected, with task "edi move".
    assertEquals(1, ctx.logs.size());
    assertEquals("edi move", ctx.logs.get(0).task);
    // Both messages end with the file name: message1 and message2 hold paths that end in
    // test1.edi, so the source and destination keep the same name.
    assertTrue(ctx.logs.get(0).message1.endsWith("test1.edi"));
    assertTrue(ctx.logs.get(0).message2.endsWith("test1.edi"));
  }

  @Test
  void ediFileCopyLogsEntries(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.ediFileCopy(ediFileCopyTask(src, dst), ctx);
    // The copy variant writes the same single row per file, with task "edi copy" instead.
    assertEquals(1, ctx.logs.size());
    assertEquals("edi copy", ctx.logs.get(0).task);
  }

  @Test
  void ediFileMoveHonoursCancellation(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    // The flag is set before the call, so the move must throw before touching the file; the file's
    // location is not checked.
    ctx.cancelled = true;

    assertThrows(CancelledException.class,
        () -> TaskExecutors.ediFileMove(ediFileTask(src, dst), ctx));
  }

  @Test
  void ediFileMoveHandlesNoFiles(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));

    RecordingContext ctx = new RecordingContext();
    // An empty source folder is a success with no rows written, unlike the fileop matcher, which
    // logs when nothing is found.
    assertTrue(TaskExecutors.ediFileMove(ediFileTask(src, dst), ctx));
    assertTrue(ctx.logs.isEmpty());
  }

  // Helper to write EDI content to a file
  private void writeEdiFile(Path file, String content) throws IOException {
    // All fixture content is ASCII, so each character is written as one byte.
    Files.writeString(file, content, StandardCharsets.UTF_8);
  }

  // ── X12 Split tests ───────────────────────────────────────────────────────────────────────────

  private Task x12splitTask(Path srcDir, Path destDir) {
    // x12split reads its folders from inputDir and outputDir, not the dir and destDir keys used by
    // the file and EDI tasks.
    Task t = TaskRegistry.byType("x12split").newTask();
    t.put("inputDir", srcDir.toString());
    t.put("outputDir", destDir.toString());
    return t;
  }

  private void writeMultiEnvelopeFile(Path file, int envelopeCount) throws IOException {
    StringBuilder sb = new StringBuilder();
    // Envelope i gets SENDERi, RECEIVERi and a nine-digit transaction number, such as 000000002
    // for i = 2, so the ISA length check still passes with seven-character IDs.
    for (int i = 0; i < envelopeCount; i++) {
      // Each envelope: ISA header + GS + ST + ... + SE + GE + IEA trailer
      // Use different transaction numbers to distinguish them
      String isa = makeIsaHeader("SENDER" + i, "RECEIVER" + i, String.format("%09d", i), "00401");
      // The newline is added after makeIsaHeader has checked the length, so it does not count
      // toward the 106 characters; the split tests then expect segments separated by line breaks
      // to be handled.
      sb.append(isa.replace("~", "~\n")); // separate segments with newlines
    }
    Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
  }

  @Test
  void x12splitSplitsSingleEnvelopeFile(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    // Write one envelope (makeIsaHeader returns ISA + GS + ST + ... each terminated by ~)
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    // The return value is not checked here; only the number of files written matters.
    TaskExecutors.x12split(x12splitTask(src, dst), ctx);

    // Count output files: exactly one output file for the single ISA section in the input
    try (var s = Files.list(dst)) {
      // One ISA section in the input gives exactly one output file.
      assertEquals(1, s.count());
    }
  }

  @Test
  void x12splitSplitsMultiEnvelopeFile(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    writeMultiEnvelopeFile(src.resolve("test1.edi"), 3);

    RecordingContext ctx = new RecordingContext();
    // Three envelopes written back to back in one file must produce three separate output files.
    assertTrue(TaskExecutors.x12split(x12splitTask(src, dst), ctx));

    // Expect 3 output files, one per envelope
    try (var s = Files.list(dst)) {
      assertEquals(3, s.count());
    }
    // 3 file logs + 1 summary log = 4
    assertEquals(4, ctx.logs.size());
  }

  @Test
  void x12splitHandlesEmptyDirectory(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));

    RecordingContext ctx = new RecordingContext();
    // An empty input folder writes nothing; whether a summary row is logged is not checked.
    TaskExecutors.x12split(x12splitTask(src, dst), ctx);

    try (var s = Files.list(dst)) {
      assertEquals(0, s.count());
    }
  }

  @Test
  void x12splitHonoursCancellation(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);
    // Two identical input files are present, but cancellation is set before the call, so the
    // exception is expected before either is split.
    writeEdiFile(src.resolve("test2.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    ctx.cancelled = true; // cancelled before processing starts

    assertThrows(CancelledException.class,
        () -> TaskExecutors.x12split(x12splitTask(src, dst), ctx));
  }

  @Test
  void x12splitThrowsWhenInputDirMissing(@TempDir Path dir) {
    Path fakeSrc = dir.resolve("nope");
    // Neither folder is created, and the missing input folder is expected to cause an IOException.
    Path dst = dir.resolve("dst");

    RecordingContext ctx = new RecordingContext();
    assertThrows(IOException.class, () -> TaskExecutors.x12split(x12splitTask(fakeSrc, dst), ctx));
  }

  @Test
  void x12splitOutputFilesUseSplitNaming(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.x12split(x12splitTask(src, dst), ctx);

    try (var s = Files.list(dst)) {
      // With one envelope there is exactly one output, so findFirst picks it regardless of listing
      // order.
      Path out = s.findFirst().orElseThrow();
      String name = out.getFileName().toString();
      // Pattern: "<n>_..._split.edi"
      assertTrue(name.startsWith("1_"), name);
      assertTrue(name.endsWith("_split.edi"), name);
    }
  }

  @Test
  void x12splitLogsEachEnvelope(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.x12split(x12splitTask(src, dst), ctx);

    // One envelope gives one per-file row plus one summary row, in that order.
    assertEquals(2, ctx.logs.size());
    assertEquals("x12 split", ctx.logs.get(0).task);
    // message1 ends with the input file name and message2 with the output file name.
    assertTrue(ctx.logs.get(0).message1.endsWith("test1.edi"));
    assertTrue(ctx.logs.get(0).message2.endsWith("_split.edi"));
    assertEquals("x12 split", ctx.logs.get(1).task);
    // The summary row carries the total count in its text, here 1.
    assertEquals("total files split 1", ctx.logs.get(1).message1);
  }

  @Test
  void x12splitRespectsFilePattern(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    Path dst = Files.createDirectory(dir.resolve("dst"));
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("a.edi"), isa);
    writeEdiFile(src.resolve("b.txt"), isa);

    Task t = x12splitTask(src, dst);
    // b.txt holds the same valid interchange, so only the pattern stops it from being split.
    t.put("filePattern", "*.edi");

    RecordingContext ctx = new RecordingContext();
    TaskExecutors.x12split(t, ctx);

    // Exactly one output: only .edi matches
    try (var s = Files.list(dst)) {
      assertEquals(1, s.count());
    }
    // Log for a.edi
    assertTrue(ctx.logs.get(0).message1.endsWith("a.edi"));
  }

  @Test
  void x12splitCreatesMissingOutputDirectory(@TempDir Path dir) throws Exception {
    Path src = Files.createDirectory(dir.resolve("src"));
    // The output folder is only resolved, not created, unlike the fileop copy test, where a
    // missing destination causes an IOException.
    Path dst = dir.resolve("created"); // does not exist yet
    String isa = makeIsaHeader("SENDER1", "RECEIVER1", "123456789", "00401");
    writeEdiFile(src.resolve("test1.edi"), isa);

    RecordingContext ctx = new RecordingContext();
    // The split succeeds and the folder now exists with one file in it, so x12split creates its
    // output folder when missing.
    assertTrue(TaskExecutors.x12split(x12splitTask(src, dst), ctx));
    try (var s = Files.list(dst)) {
      assertEquals(1, s.count());
    }
  }

  // ── XTranslator2 tests ─────────────────────────────────────────────────────────────────────────

  @Test
  void xtranslator2FailsWhenInputDirMissing(@TempDir Path dir) {
    Task t = TaskRegistry.byType("xtranslator2").newTask();
    // Only input is set, and it points at a path that does not exist.
    t.put("input", dir.resolve("nope").toString());

    RecordingContext ctx = new RecordingContext();
    // Nothing to translate is reported as a failure.
    IOException e = assertThrows(IOException.class, () -> TaskExecutors.xtranslator2(t, ctx));
    // The message has to contain "Translator failed", so the error text is part of what this test
    // pins.
    assertTrue(e.getMessage().contains("Translator failed"));
  }

  @Test
  void xtranslator2FailsWhenInputDirEmpty(@TempDir Path dir) throws Exception {
    Path input = Files.createDirectory(dir.resolve("in"));
    Task t = TaskRegistry.byType("xtranslator2").newTask();
    // An existing but empty input folder is treated as a failure, just like a missing one.
    t.put("input", input.toString());

    RecordingContext ctx = new RecordingContext();
    IOException e = assertThrows(IOException.class, () -> TaskExecutors.xtranslator2(t, ctx));
    assertTrue(e.getMessage().contains("Translator failed"));
  }

  @Test
  void xtranslator2BuildsExpectedCommand(@TempDir Path dir) throws Exception {
    Path input = Files.createDirectory(dir.resolve("in"));
    Path output = Files.createDirectory(dir.resolve("out"));
    Files.writeString(input.resolve("a.txt"), "data", UTF_8);

    List<List<String>> commands = new ArrayList<>();
    List<Path> workingDirs = new ArrayList<>();
    savedRunner = TaskExecutors.commandRunner;
    // The stub records each command and working directory and returns empty output, so every input
    // file appears as one recorded call.
    TaskExecutors.commandRunner = (command, workingDir) -> {
      commands.add(command);
      workingDirs.add(workingDir);
      return "";
    };

    Task t = TaskRegistry.byType("xtranslator2").newTask();
    t.put("mapFile", dir.resolve("map.xml").toString());
    t.put("input", input.toString());
    // The output value contains the %InputFileName% token, which the assertions below expect to be
    // replaced by the input file's name.
    t.put("output", output.resolve("%InputFileName%.out").toString());
    t.put("license", "TESTKEY");
    t.put("executable", "stub-xtran");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.xtranslator2(t, ctx));
    assertEquals(1, commands.size());
    List<String> command = commands.get(0);
    // The argument order is fixed: executable, map file, License=, Input=, Output= and
    // PluginDirectory=, at indexes 0 to 5.
    assertEquals("stub-xtran", command.get(0));
    assertEquals(dir.resolve("map.xml").toString(), command.get(1));
    assertEquals("License=TESTKEY", command.get(2));
    // Input= is followed by the full path of the single file found in the input folder, not the
    // folder itself.
    assertEquals("Input=" + input.resolve("a.txt"), command.get(3));
    String outputArg = command.get(4);
    assertTrue(outputArg.startsWith("Output="), outputArg);
    // The output file lands in the requested folder and is named after the input file.
    Path outPath = Path.of(outputArg.substring("Output=".length()));
    assertEquals("out", outPath.getParent().getFileName().toString());
    String outName = outPath.getFileName().toString();
    assertTrue(outName.startsWith("a.txt"), outputArg);
    assertTrue(outName.endsWith(".out"), outputArg);
    // The plugin directory argument is not fully fixed; it must start with PluginDirectory= and
    // end with "plugins".
    assertTrue(command.get(5).startsWith("PluginDirectory="));
    assertTrue(command.get(5).endsWith("plugins"));
    // stopOnWarnings not set, so the flag is omitted.
    assertFalse(command.contains("StopOnWarnings=true"));
    // No working directory is passed to the runner.
    assertNull(workingDirs.get(0));
  }

  @Test
  void xtranslator2UsesDefaultExecutableWhenBlank(@TempDir Path dir) throws Exception {
    Path input = Files.createDirectory(dir.resolve("in"));
    Files.writeString(input.resolve("a.txt"), "data", UTF_8);

    List<List<String>> commands = new ArrayList<>();
    savedRunner = TaskExecutors.commandRunner;
    TaskExecutors.commandRunner = (command, workingDir) -> {
      commands.add(command);
      return "";
    };

    Task t = TaskRegistry.byType("xtranslator2").newTask();
    // Only input is set, leaving executable, output, mapFile and license at their defaults.
    t.put("input", input.toString());
    // executable, output, mapFile, license all unset -> defaults apply.

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.xtranslator2(t, ctx));
    // With no executable given, the first argument falls back to the fixed default name asserted
    // here.
    assertEquals("xtranrun.exe", commands.get(0).get(0));
  }

  @Test
  void xtranslator2AcceptsWildcardInputAndFiltersByPattern(@TempDir Path dir) throws Exception {
    Path input = Files.createDirectory(dir.resolve("in"));
    Files.writeString(input.resolve("a.txt"), "data", UTF_8);
    Files.writeString(input.resolve("b.txt"), "data", UTF_8);
    Files.writeString(input.resolve("c.dat"), "data", UTF_8);

    List<List<String>> commands = new ArrayList<>();
    savedRunner = TaskExecutors.commandRunner;
    TaskExecutors.commandRunner = (command, workingDir) -> {
      commands.add(command);
      return "";
    };

    Task t = TaskRegistry.byType("xtranslator2").newTask();
    // The input value is a folder path plus a wildcard, instead of a bare folder.
    t.put("input", input.toString() + File.separator + "*.txt");
    t.put("executable", "stub-xtran");

    RecordingContext ctx = new RecordingContext();
    assertTrue(TaskExecutors.xtranslator2(t, ctx));
    // Only a.txt and b.txt match the wildcard, so two commands run and c.dat is skipped.
    assertEquals(2, commands.size()); // only the two .txt files

    // The Input= arguments are sorted before comparing, because the order in which files are
    // translated is not fixed.
    List<String> inputArgs = commands.stream()
        .map(c -> c.get(3))
        .sorted()
        .toList();
    assertEquals("Input=" + input.resolve("a.txt"), inputArgs.get(0));
    assertEquals("Input=" + input.resolve("b.txt"), inputArgs.get(1));
  }

  @Test
  void xtranslator2StopOnWarningsStopsAndPassesFlag(@TempDir Path dir) throws Exception {
    Path input = Files.createDirectory(dir.resolve("in"));
    Files.writeString(input.resolve("a.txt"), "data", UTF_8);

    List<List<String>> commands = new ArrayList<>();
    savedRunner = TaskExecutors.commandRunner;
    TaskExecutors.commandRunner = (command, workingDir) -> {
      commands.add(command);
      // Every call fails, simulating a translator that reports a warning as an error.
      throw new IOException("translator warning");
    };

    Task t = TaskRegistry.byType("xtranslator2").newTask();
    t.put("input", input.toString());
    t.put("stopOnWarnings", true);

    RecordingContext ctx = new RecordingContext();
    // With stopOnWarnings set, the first failure ends the run with an IOException instead of
    // moving on.
    assertThrows(IOException.class, () -> TaskExecutors.xtranslator2(t, ctx));
    // The flag is also passed to the translator as an argument, so it is added to the command only
    // when the option is set.
    assertTrue(commands.get(0).contains("StopOnWarnings=true"));
  }

  @Test
  void xtranslator2LogsFailuresAndContinues(@TempDir Path dir) throws Exception {
    Path input = Files.createDirectory(dir.resolve("in"));
    Files.writeString(input.resolve("a.txt"), "data", UTF_8);
    Files.writeString(input.resolve("b.txt"), "data", UTF_8);

    savedRunner = TaskExecutors.commandRunner;
    TaskExecutors.commandRunner = (command, workingDir) -> {
      // Every translation fails, so each input file yields an error.
      throw new IOException("translator warning");
    };

    Task t = TaskRegistry.byType("xtranslator2").newTask();
    t.put("input", input.toString());
    // stopOnWarnings false -> failures are logged but the batch continues.

    RecordingContext ctx = new RecordingContext();
    // Without stopOnWarnings the batch still returns true after every file has failed.
    assertTrue(TaskExecutors.xtranslator2(t, ctx));
    // The null check keeps the filter from failing on rows that have no message1.
    long failures = ctx.logs.stream()
        .filter(l -> l.message1 != null && l.message1.startsWith("Failed on "))
        .count();
    // Two input files give two "Failed on " rows, so each file is attempted and logged even after
    // the first failure.
    assertEquals(2, failures);
  }

  // ── Command-line escaping tests ─────────────────────────────────────────────────────────────────
  //
  // escapeCommandLine() is gated on windowsCommandLine. Force the gate by setting it directly,
  // then restore.

  @Test
  void escapeCommandLineHandlesSpacesAndQuotes() {
    // The flag is static and shared, so the old value is saved and restored in finally, even if an
    // assertion fails.
    boolean saved = TaskExecutors.windowsCommandLine;
    TaskExecutors.windowsCommandLine = true;
    try {
      // A token with no space, quote or metacharacter is returned unchanged.
      assertEquals("simple", TaskExecutors.escapeCommandLine("simple"));
      // A space makes the whole token wrapped in double quotes.
      assertEquals("\"my path/file.txt\"", TaskExecutors.escapeCommandLine("my path/file.txt"));
      // Inner double quotes are escaped with a backslash and the whole token is then wrapped, so
      // file with "quotes".txt becomes "file with \"quotes\".txt" in actual characters.
      assertEquals("\"file with \\\"quotes\\\".txt\"",
          TaskExecutors.escapeCommandLine("file with \"quotes\".txt"));
      // cmd.exe metacharacters are quoted even without spaces.
      assertEquals("\"A&B.txt\"", TaskExecutors.escapeCommandLine("A&B.txt"));
      // null comes back as an empty string, not an exception.
      assertEquals("", TaskExecutors.escapeCommandLine(null));
      // Metacharacters wrap the token in double quotes, which also protects parentheses.
      assertEquals("\"dir (copy)\"", TaskExecutors.escapeCommandLine("dir (copy)"));
    } finally {
      TaskExecutors.windowsCommandLine = saved;
    }
  }

  @Test
  void escapeCommandLinePassesThroughOnNonWindows() {
    boolean saved = TaskExecutors.windowsCommandLine;
    // With the flag off, escaping does nothing: spaces and metacharacters pass through unquoted.
    TaskExecutors.windowsCommandLine = false;
    try {
      // On non-Windows, tokens are passed through unquoted.
      assertEquals("my path/file.txt", TaskExecutors.escapeCommandLine("my path/file.txt"));
      assertEquals("A&B.txt", TaskExecutors.escapeCommandLine("A&B.txt"));
      // null still comes back as an empty string when the flag is off, matching the Windows
      // branch.
      assertEquals("", TaskExecutors.escapeCommandLine(null));
    } finally {
      TaskExecutors.windowsCommandLine = saved;
    }
  }

  // ── FTP connection settings / recovery tests ────────────────────────────────────────────────────

  @Test
  void ftpFailsFastWhenMaxRetriesExhausted() {
    // Only host and maxRetries are set; the remaining FTP settings stay at newTask's defaults.
    Task t = TaskRegistry.byType("ftp").newTask();
    // Nothing listens on port 1, so the connect fails.
    t.put("host", "localhost:1");
    // 0 retries means the first failure throws.
    t.put("maxRetries", 0);
    RecordingContext ctx = new RecordingContext();
    // Any exception type is accepted; the test checks only that the connection failure propagates.
    assertThrows(
        Exception.class,
        () -> TaskExecutors.ftp(t, ctx));
  }

  @Test
  void ftpRetriesBeforeGivingUp() {
    Task t = TaskRegistry.byType("ftp").newTask();
    t.put("host", "localhost:1");
    // One retry means a pause before the exception propagates.
    t.put("maxRetries", 1);
    RecordingContext ctx = new RecordingContext();
    // Timing starts just before the call, so the measured time includes the wait between the first
    // attempt and the retry.
    long start = System.currentTimeMillis();
    assertThrows(
        Exception.class,
        () -> TaskExecutors.ftp(t, ctx));
    // At least 900 ms must pass, which shows the retry waits before trying again. Only a lower
    // bound is checked, so a longer wait still passes.
    assertTrue(System.currentTimeMillis() - start >= 900);
  }
}
