/*
 * Implements job task executors: each package-level static method takes a Task and its JobContext,
 * reads its settings by key through getString, getInt and getBool, reports progress through
 * ctx.log and returns a boolean result, with hasFiles the only path that returns false. Long loops
 * poll ctx.isCancelled and leave by throwing CancelledException. File tasks share glob and
 * matchesContains to pick files, EDI tasks filter on elements of each file's first segment, and
 * exec and xtranslator2 start external programs through the replaceable commandRunner, which by
 * default is runProcess.
 */
package com.lorrenex.xtserver.serv;

import com.lorrenex.xtserver.ediparser.EDIParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class TaskExecutors {
  private TaskExecutors() {}

  public static class CancelledException extends RuntimeException {}

  public static class RestartException extends RuntimeException {}

  // ── OS detection for command-line argument escaping ───────────────────
  static boolean windowsCommandLine = System.getProperty("os.name", "").toLowerCase().contains("win");

  /**
   * Escape a command-line argument for ProcessBuilder. On Windows, wraps args containing spaces,
   * quotes, parens, ampersands, etc. in double quotes and escapes any embedded double quotes so
   * cmd.exe passes them through literally. On Unix, returns the argument as-is — ProcessBuilder's
   * exec-family passes argv directly to execvp with no shell involved, so the args arrive intact
   * regardless of any characters they contain.
   */
  static String escapeCommandLine(String arg) {
    // A null argument becomes an empty string rather than failing later in ProcessBuilder.
    if (arg == null) return "";
    if (!windowsCommandLine) return arg;
    // Windows: check if quoting is needed
    boolean needsQuoting =
        arg.contains(" ")
            || arg.contains("\"")
            || arg.contains("'")
            || arg.contains("(")
            || arg.contains(")")
            || arg.contains("&")
            || arg.contains("|")
            || arg.contains(";")
            || arg.contains("<")
            || arg.contains(">")
            || arg.contains("!")
            || arg.contains("^");
    // Plain arguments such as C:\out\a.txt pass through unchanged; only those holding one of the
    // listed characters are wrapped.
    if (!needsQuoting) return arg;
    // Escape embedded double quotes and wrap the whole arg in double quotes (Windows style)
    String escaped = arg.replace("\"", "\\\"");
    return "\"" + escaped + "\"";
  }

  // ── External process (xtranslator2) ──────────────────────────────────
  /** Functional interface for running external commands. */
  interface CommandRunner {
    String run(List<String> command, Path workingDir) throws Exception;
  }

  /**
   * Not final, so another CommandRunner can replace the real process runner; exec and xtranslator2
   * both start processes only through this field.
   */
  static CommandRunner commandRunner = TaskExecutors::runProcess;

  // ── Individual executors ─────────────────────────────────────────────

  static boolean email(Task task, JobContext ctx) throws Exception {
    // With sendOnError set, this task sends nothing and still reports success.
    if (task.getBool("sendOnError")) return true; // skipped unless error path
    ctx.log(task.getName(), task.getString("server"), task.getString("to"));
    Mailer.send(
        task.getString("server"),
        task.getString("addr"),
        task.getString("password"),
        task.getString("to"),
        task.getString("subject"),
        task.getString("body"));
    return true;
  }

  /**
   * Unlike xtranslator2, this path applies no escapeCommandLine; arguments go to the runner
   * exactly as split.
   */
  static boolean exec(Task task, JobContext ctx) throws Exception {
    String cmd = task.getString("cmd");
    String params = task.getString("params");
    ctx.log(task.getName(), cmd, params);
    List<String> command = new ArrayList<>();
    command.add(cmd);
    // params is a command line: split on blanks, a "double-quoted" part stays one argument
    Matcher arg = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(params);
    while (arg.find()) command.add(arg.group(1) != null ? arg.group(1) : arg.group(2));
    String out = commandRunner.run(command, null);
    // Blank output logs nothing; otherwise it is flattened to one line and cut to 200 characters.
    if (!out.isBlank()) ctx.log("exec result", trim200(out), "");
    return true;
  }

  static boolean exit(Task task, JobContext ctx) {
    // Always throws, so the job stops through the same path as a user cancel; the return type only
    // fits the executor signature.
    throw new CancelledException();
  }

  static boolean pause(Task task, JobContext ctx) throws Exception {
    int seconds = task.getInt("seconds");
    // Sleeps in one-second steps so a cancel is noticed within about a second; zero or negative
    // seconds return at once.
    for (int i = 0; i < seconds; i++) {
      if (ctx.isCancelled()) throw new CancelledException();
      Thread.sleep(1000);
    }
    return true;
  }

  static boolean logMessage(Task task, JobContext ctx) {
    ctx.log("log", task.getString("text"), "");
    return true;
  }

  private enum FileAction {
    COPY,
    DELETE,
    MOVE
  }

  /**
   * Lists only regular files directly inside dir, so subdirectories are neither entered nor
   * returned.
   */
  private static List<Path> glob(Task task) throws IOException {
    String dir = task.getString("dir");
    String pattern = task.getString("filePattern");
    // The default *.* is a glob, so names without a dot, such as README, are not matched by it.
    if (pattern.isBlank()) pattern = "*.*";
    Path d = Paths.get(dir);
    // A missing dir fails the task here instead of reporting zero files.
    if (!Files.isDirectory(d)) throw new IOException("Path does not exist: " + dir);
    List<Path> files = new ArrayList<>();
    try (var ds = Files.newDirectoryStream(d, pattern)) {
      for (Path p : ds) if (Files.isRegularFile(p)) files.add(p);
    }
    return files;
  }

  /**
   * A blank or null filter accepts every file; otherwise only the first 4096 bytes, decoded as
   * UTF-8, are searched, so text further in never matches.
   */
  private static boolean matchesContains(Path file, String ifContains) {
    if (ifContains == null || ifContains.isBlank()) return true;
    try {
      byte[] buf = Files.readAllBytes(file);
      String head = new String(buf, 0, Math.min(buf.length, 4096), StandardCharsets.UTF_8);
      return head.contains(ifContains);
    } catch (IOException e) {
      // An unreadable file counts as not matching and is skipped rather than failing the task.
      return false;
    }
  }

  /**
   * Drives copy, delete and move over the globbed files; limit counts only files actually acted
   * on, and 0 means no limit.
   */
  private static boolean fileEach(Task task, JobContext ctx, FileAction action) throws Exception {
    String destDir = task.getString("destDir");
    String ifContains = task.getString("ifContains");
    int limit = task.getInt("limit");
    int count = 0;
    for (Path file : glob(task)) {
      if (ctx.isCancelled()) throw new CancelledException();
      if (!matchesContains(file, ifContains)) continue;
      switch (action) {
        case COPY -> {
          Path dst = Paths.get(destDir, file.getFileName().toString());
          ctx.log("copy", file.toString(), dst.toString());
          Files.copy(file, dst, StandardCopyOption.REPLACE_EXISTING);
        }
        case DELETE -> {
          ctx.log("delete", file.toString(), "");
          Files.deleteIfExists(file);
        }
        case MOVE -> {
          Path dst = Paths.get(destDir, file.getFileName().toString());
          ctx.log("move", file.toString(), dst.toString());
          // A move is a copy followed by a delete, so if the copy throws the source stays in
          // place; an existing destination file is overwritten.
          Files.copy(file, dst, StandardCopyOption.REPLACE_EXISTING);
          Files.deleteIfExists(file);
        }
      }
      count++;
      // Example: limit 2 with five matching files acts on the first two in directory-stream order
      // and stops.
      if (limit != 0 && count >= limit) break;
    }
    return true;
  }

  /**
   * Returns true on the first file whose head contains ifContains; with no match it logs and
   * returns false, the only false result in this class.
   */
  private static boolean hasFiles(Task task, JobContext ctx) throws Exception {
    String ifContains = task.getString("ifContains");
    for (Path file : glob(task)) {
      if (matchesContains(file, ifContains)) return true;
    }
    ctx.log("matcher", "No matching files found", "");
    return false;
  }

  static boolean fileOp(Task task, JobContext ctx) throws Exception {
    // Codes: 0 copy, 1 delete, 2 move, 4 existence check; any other value, 3 included, falls to
    // the default and copies.
    int action = task.getInt("action");
    return switch (action) {
      case 0 -> fileEach(task, ctx, FileAction.COPY);
      case 1 -> fileEach(task, ctx, FileAction.DELETE);
      case 2 -> fileEach(task, ctx, FileAction.MOVE);
      case 4 -> hasFiles(task, ctx);
      default -> fileEach(task, ctx, FileAction.COPY);
    };
  }

  static boolean fileMatch(Task task, JobContext ctx) throws Exception {
    return hasFiles(task, ctx);
  }

  static boolean ediFileMove(Task task, JobContext ctx) throws Exception {
    return ediFileEach(task, ctx, FileAction.MOVE);
  }

  static boolean ediFileCopy(Task task, JobContext ctx) throws Exception {
    return ediFileEach(task, ctx, FileAction.COPY);
  }

  /**
   * Same listing rules as glob, but files are filtered on header elements instead of content and
   * there is no limit; DELETE falls to the empty default and does nothing.
   */
  private static boolean ediFileEach(Task task, JobContext ctx, FileAction action) throws Exception {
    String dir = task.getString("dir");
    String pattern = task.getString("filePattern");
    String destDir = task.getString("destDir");
    String receiverId = task.getString("receiverId");
    String senderId = task.getString("senderId");
    String transactionNumber = task.getString("transactionNumber");
    String ediRelease = task.getString("ediRelease");

    Path d = Paths.get(dir);
    if (!Files.isDirectory(d)) throw new IOException("Path does not exist: " + dir);
    List<Path> files = new ArrayList<>();
    try (var ds = Files.newDirectoryStream(d, pattern.isBlank() ? "*.*" : pattern)) {
      for (Path p : ds) if (Files.isRegularFile(p)) files.add(p);
    }

    for (Path file : files) {
      if (ctx.isCancelled()) throw new CancelledException();
      // Check sender ID (element 6)
      String fileSenderId = isaElement(file, 6, senderId);
      if (fileSenderId != null && !fileSenderId.equals(senderId)) continue;
      // Check receiver ID (element 8)
      String fileReceiverId = isaElement(file, 8, receiverId);
      if (fileReceiverId != null && !fileReceiverId.equals(receiverId)) continue;
      // Check transaction number (element 13)
      String fileTxnNumber = isaElement(file, 13, transactionNumber);
      if (fileTxnNumber != null && !fileTxnNumber.equals(transactionNumber)) continue;
      // Check EDI release (element 12)
      String fileRelease = isaElement(file, 12, ediRelease);
      if (fileRelease != null && !fileRelease.equals(ediRelease)) continue;

      // The destination is the source file name inside destDir, resolved before the action is
      // chosen.
      Path dst = Paths.get(destDir, file.getFileName().toString());
      switch (action) {
        case COPY -> {
          ctx.log("edi copy", file.toString(), dst.toString());
          Files.copy(file, dst, StandardCopyOption.REPLACE_EXISTING);
        }
        case MOVE -> {
          ctx.log("edi move", file.toString(), dst.toString());
          Files.copy(file, dst, StandardCopyOption.REPLACE_EXISTING);
          Files.deleteIfExists(file);
        }
        default -> {}
      }
    }
    return true;
  }

  /** Returns the value at the given segment element index for a segment that begins the file. */
  private static String isaElement(Path file, int elemIndex, String filter) {
    // If filter is blank or "*", accept all
    if ("*".equals(filter) || filter == null || filter.isBlank()) return null;
    try (EDIParser parser =
        EDIParser.openFile(file.toString())) {
      parser.readSegment();
      // Trailing spaces are stripped before comparing, so a padded value like ABC followed by
      // blanks matches ABC.
      if (parser.elements.size() > elemIndex) return parser.elements.get(elemIndex).stripTrailing();
    } catch (IOException e) {
      // ignore parse failures
    }
    // A short segment or a parse failure returns an empty string, which never equals a non-blank
    // filter, so that file is skipped.
    return "";
  }

  static boolean ftp(Task task, JobContext ctx) throws Exception {
    // maxRetries counts extra attempts: 2 allows up to three calls with a one-second pause between
    // them; a negative value gives one call.
    int maxRetries = task.getInt("maxRetries");
    int retry = 0;
    while (true) {
      try {
        return FtpClient.run(task, ctx);
      } catch (CancelledException | RestartException e) {
        throw e;
      } catch (Exception e) {
        if (retry >= maxRetries) throw e;
        retry++;
        Thread.sleep(1000);
      }
    }
  }

  /** Runs the xtranslator2 plugin in batch mode for each file matching input pattern. */
  static boolean xtranslator2(Task task, JobContext ctx) throws Exception {
    String inputDir = task.getString("input");
    String outputDir = task.getString("output");
    String executable = task.getString("executable");
    if (executable.isBlank()) executable = "xtranrun.exe";

    try {
      // Parse input directory and pattern from the input field
      String dirPart = inputDir;
      String pattern = "*";
      int lastSep = Math.max(inputDir.lastIndexOf('/'), inputDir.lastIndexOf('\\'));
      String lastSegment = lastSep >= 0 ? inputDir.substring(lastSep + 1) : inputDir;
      if (lastSegment.indexOf('*') >= 0 || lastSegment.indexOf('?') >= 0) {
        dirPart = lastSep >= 0 ? inputDir.substring(0, lastSep) : ".";
        pattern = lastSegment;
      }

      // Collect matching input files
      Path inputPath = Paths.get(dirPart);
      if (!Files.exists(inputPath)) {
        throw new IOException("Input directory not found: " + dirPart);
      }

      FileSystem fs = inputPath.getFileSystem();
      // Matched against file names only, not full paths, so the pattern cannot reach into
      // subdirectories.
      PathMatcher matcher = fs.getPathMatcher("glob:" + pattern);
      List<Path> files;
      try (Stream<Path> stream =
          Files.list(inputPath)) {
        files =
            stream
                .filter(Files::isRegularFile)
                .filter(p -> matcher.matches(p.getFileName()))
                .toList();
      }

      // An empty match is treated as a failure, not as nothing to do.
      if (files.isEmpty()) {
        throw new IOException("No files found in: " + inputDir);
      }

      ctx.log("xtranslator2", "Processing " + files.size() + " files", inputDir);

      // Process each file
      for (Path file : files) {
        String fileName = file.getFileName().toString();

        // Process output directory placeholders
        String outputFileName = replacePlaceholders(outputDir, fileName);

        // Build command: executable map_file License= Input= Output= PluginDirectory= [StopOnWarnings=true]
        List<String> command = new ArrayList<>();
        command.add(escapeCommandLine(executable));
        command.add(escapeCommandLine(task.getString("mapFile")));
        // Only the value after the equals sign is escaped; the key prefix stays outside any
        // quotes.
        command.add("License=" + escapeCommandLine(task.getString("license")));
        // Resolving against the directory part keeps relative inputs relative to that directory as
        // typed.
        command.add("Input=" + escapeCommandLine(inputPath.resolve(fileName).toString()));
        command.add("Output=" + escapeCommandLine(outputFileName));
        command.add(
            "PluginDirectory=" + escapeCommandLine(TaskRegistry.pluginDir().toString()));

        if (task.getBool("stopOnWarnings")) {
          command.add("StopOnWarnings=true");
        }

        // Execute command; log each file as its own entry so the task-detail
        // screen shows per-file success/failure beneath the task.
        try {
          commandRunner.run(command, null);
          ctx.log("xtranslator2", "Processed " + fileName + " -> " + outputFileName, "");
        } catch (ProcessFailedException e) {
          String detail = "cmd: " + String.join(" ", command);
          if (!e.output.isBlank()) detail += System.lineSeparator() + "output: " + e.output;
          ctx.log("xtranslator2", "Failed on " + fileName + " (exit " + e.exitCode + ")", detail);
          // Without stopOnWarnings a failed file is logged and the loop moves to the next file.
          if (task.getBool("stopOnWarnings")) throw e;
        } catch (Exception e) {
          ctx.log(
              "xtranslator2",
              "Failed on " + fileName + ": " + e.getMessage(),
              "cmd: " + String.join(" ", command));
          if (task.getBool("stopOnWarnings")) throw e;
          // Continue to next file when stopOnWarnings is false
        }
      }

      // Return true to continue with remaining tasks
      return true;
    } catch (Exception e) {
      // Every failure, including the per-file rethrows above, leaves as an IOException carrying
      // only the message, so callers never see ProcessFailedException or its exit code.
      throw new IOException("Translator failed: " + e.getMessage());
    }
  }

  /** Run the X12 splitter over a directory. */
  static boolean x12split(Task task, JobContext ctx) throws Exception {
    int count =
        X12Splitter.split(
            task.getString("inputDir"),
            task.getString("filePattern"),
            task.getString("outputDir"),
            ctx);
    // The count comes from X12Splitter, so its meaning follows that class.
    ctx.log("x12 split", "total files split " + count, "");
    return true;
  }

  /** Replaces %InputFileName% and %SystemDateTime% placeholders in the output path. */
  private static String replacePlaceholders(String outputDir, String fileName) {
    // Example: template out/%InputFileName%.xml with file a.edi gives out/a.edi.xml; a template
    // lacking a placeholder is returned unchanged.
    String result = outputDir.replace("%InputFileName%", fileName);
    Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
    DateTimeFormatter fmt =
        DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    ZoneId zone = ZoneId.systemDefault();
    // The stamp is local time in yyyyMMdd_HHmmss form, taken fresh on each call, so two files
    // processed in different seconds get different stamps.
    result = result.replace("%SystemDateTime%", instant.atZone(zone).format(fmt));
    return result;
  }

  // ── External process runner ─────────────────────────────────────────

  static String runProcess(List<String> command, Path workingDir) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(command);
    // Standard error is merged into standard output, so the returned text and
    // ProcessFailedException.output hold both streams interleaved.
    pb.redirectErrorStream(true);
    if (workingDir != null) pb.directory(workingDir.toFile());
    Process p = pb.start();
    // Read all output before waiting so the process cannot block on a full output buffer
    StringBuilder sb = new StringBuilder();
    try (InputStream in = p.getInputStream()) {
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) != -1) {
        sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
      }
    }
    // Any non-zero exit code throws with the collected output; only a zero exit returns it.
    p.waitFor();
    if (p.exitValue() != 0) {
      throw new ProcessFailedException(p.exitValue(), command, sb.toString());
    }
    return sb.toString();
  }

  /**
   * Extends IOException, so callers that catch IOException also catch command failures;
   * xtranslator2 catches it first to log exit code and output.
   */
  public static class ProcessFailedException extends IOException {
    final int exitCode;
    final List<String> command;
    final String output;

    ProcessFailedException(int exitCode, List<String> command, String output) {
      super("Command failed (exit " + exitCode + "): " + String.join(" ", command));
      this.exitCode = exitCode;
      this.command = command;
      this.output = output;
    }
  }

  static String trim200(String s) {
    // Line breaks become spaces before the cut, so the result fits on one log line of at most 200
    // characters.
    String flat = s.replace('\n', ' ').replace('\r', ' ');
    return flat.length() > 200 ? flat.substring(0, 200) : flat;
  }
}
