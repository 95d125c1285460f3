/*
 * Builds a fixed table of task kinds and an ordered list of menu entries once, when the class is
 * initialized, keyed by short type strings, and serves lookups, new-task creation and execution
 * from them. Each kind bundles its editable fields, a function that turns a task's parameters into
 * a one-line summary, and the executor method it dispatches to. A menu entry becomes a task by
 * looking up its type in the table, asking that kind for a fresh task, naming it after the type
 * and copying its preset parameters in. Several entries can therefore share one kind and differ
 * only by presets, as the three file entries do with their action number. Running a task goes
 * through the same table by the task's type string.
 */
package com.lorrenex.xtserver.serv;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of built-in task types.
 * - Types: email, exec, fileop, ftp, pause, log, xtranslator2, x12split, edifilecopy, edifilemove, filematch.
 * - byType(type): engine lookup (executor+describer).
 * - menuEntries(): ordered menu; {@link Entry#newTask()} returns a configured Task
 *   (type, name, id, defaults).
 * - run(Task, JobContext): dispatch to executor; unknown type -> IllegalStateException.
 */
public final class TaskRegistry {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private TaskRegistry() {}

    /** Menu entry: long name + default Task factory. */
    public static final class Entry {
        /**
         * Display label passed to menu(); nothing in this class reads it.
         */
        public final String longName;
        public final String type;
        /**
         * Presets copied into each new task's parameters; null when the entry has none, and
         * otherwise an immutable Map.of map.
         */
        public final Map<String, Object> defaults;
        Entry(String longName, String type, Map<String, Object> defaults) {
            this.longName = longName;
            this.type = type;
            this.defaults = defaults;
        }
        /** Creates a Task with short type/name and optional defaults. */
        public Task newTask() {
            // The lookup happens on each call, not when the entry is built. A type key missing
            // from BY_TYPE yields null here, and the next line then fails with a
            // NullPointerException.
            TaskType tt = TaskRegistry.byType(this.type);
            Task t = tt.newTask();
            // The task's name starts as the short type key, such as "fileop", not the long menu
            // label.
            t.setName(this.type);
            // Presets are applied after the kind has built the task, so for the same key they
            // replace whatever the kind put there. For example, "File Delete" leaves action at 1,
            // which the fileop summary shows as "delete".
            if (this.defaults != null)
                t.getParams().putAll(this.defaults);
            return t;
        }
    }

    /**
     * Keyed by TaskType.type. Insertion order is registration order, and registering a second kind
     * with the same key would replace the first without moving its position.
     */
    private static final Map<String, TaskType> BY_TYPE = new LinkedHashMap<>();
    /**
     * Ordered as the menu() calls in the static block; eleven kinds back thirteen entries here.
     */
    private static final List<Entry> MENU = new ArrayList<>();

    static {
        // Registration precedes the menu lines. Every type named by a menu entry below is
        // registered here, which is what keeps Entry.newTask from finding null.
        register(email());
        register(exec());
        register(fileop());
        register(ftp());
        register(pause());
        register(logType());
        register(xtranslator2());
        register(x12split());
        register(ediFileCopy());
        register(ediFileMove());
        register(filematch());

        // menu order as shown to the user
        menu("Email", "email", null);
        menu("Execute Program", "exec", null);
        // The action numbers 0, 1 and 2 index the ops array in the fileop summary, giving "copy",
        // "delete" and "move".
        menu("File Copy", "fileop", Map.of("action", 0, "filePattern", "*.*"));
        menu("File Delete", "fileop", Map.of("action", 1, "filePattern", "*.*"));
        menu("File Move", "fileop", Map.of("action", 2, "filePattern", "*.*"));
        menu("File Matcher", "filematch", Map.of("filePattern", "*.*"));
        menu("FTP", "ftp", Map.of("send", "Send (upload)", "filePattern", "*.*"));
        menu("Pause", "pause", Map.of("seconds", 10));
        menu("Log", "log", Map.of("text", "Works"));
        menu("XTranslator 2.x", "xtranslator2", null);
        menu("EDI File Split", "x12split", Map.of("filePattern", "*.*"));
        menu("EDI File Copy", "edifilecopy", null);
        menu("EDI File Move", "edifilemove", null);
    }

    private static void register(TaskType tt) {
        BY_TYPE.put(tt.type, tt);
    }

    private static void menu(String longName, String type, Map<String, Object> defaults) {
        MENU.add(new Entry(longName, type, defaults));
    }

    /** TaskType for the given type key (can be null). */
    public static TaskType byType(String type) {
        // Null for an unknown key, and also for a null key, since LinkedHashMap accepts null
        // lookups.
        return BY_TYPE.get(type);
    }

    /** Ordered menu entries. */
    public static List<Entry> menuEntries() {
        // Returns the same list object that the static block filled, so any change a caller makes
        // to it is seen by every later caller.
        return MENU;
    }

    /** runs task by its TaskType. */
    public static boolean run(Task task, JobContext ctx) throws Exception {
        // The executor is chosen by the task's type string, not by its name, so renaming a task
        // does not change how it runs.
        TaskType tt = BY_TYPE.get(task.getType());
        if (tt == null) throw new IllegalStateException("Unknown task type: " + task.getType());
        // The boolean and any exception come straight from the kind's executor.
        return tt.run(task, ctx);
    }

    /** Plugin directory, fixed relative to the launch directory. */
    static Path pluginDir() {
        // Reads user.dir on each call, so the result follows that system property's value at call
        // time.
        return Paths.get(System.getProperty("user.dir"), "plugins");
    }

    /* -------- definitions of built-in tasks (executors are in TaskExecutors) -------- */

    private static TaskType email() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("server", "Server with port", TaskField.Kind.TEXT, "e.g. mail.myserver.com:25"));
        f.add(new TaskField("addr", "Your email", TaskField.Kind.TEXT));
        f.add(new TaskField("password", "Your password", TaskField.Kind.PASSWORD));
        f.add(new TaskField("to", "Send to email", TaskField.Kind.TEXT));
        f.add(new TaskField("subject", "Subject", TaskField.Kind.TEXT));
        f.add(new TaskField("body", "Body", TaskField.Kind.TEXTAREA));
        f.add(new TaskField("sendOnError", "Send only on error", TaskField.Kind.CHECKBOX));
        // The arguments are the type key stored in BY_TYPE, a display name, the field list, a
        // summary function over the task, and the executor.
        return new TaskType("email", "Email", f,
                t -> t.getString("server") + " " + t.getString("to"),
                TaskExecutors::email);
    }

    private static TaskType exec() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("cmd", "Command", TaskField.Kind.TEXT));
        f.add(new TaskField("params", "Parameters", TaskField.Kind.TEXT));
        // Trimming drops surrounding whitespace, such as the separating space left when params is
        // blank.
        return new TaskType("exec", "Execute Program", f,
                t -> (t.getString("cmd") + " " + t.getString("params")).trim(),
                TaskExecutors::exec);
    }

    private static TaskType filematch() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("dir", "Directory", TaskField.Kind.DIR));
        f.add(new TaskField("filePattern", "File pattern", TaskField.Kind.TEXT, "", null, "*.*"));
        f.add(new TaskField("ifContains", "If contains text", TaskField.Kind.TEXT, "Optional content filter"));
        return new TaskType("filematch", "File Matcher", f,
                t -> t.getString("dir") + " [" + t.getString("filePattern") + "]",
                TaskExecutors::fileMatch);
    }

    private static TaskType fileop() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("dir", "Directory", TaskField.Kind.DIR));
        f.add(new TaskField("filePattern", "File pattern", TaskField.Kind.TEXT, "", null, "*.*"));
        f.add(new TaskField("destDir", "Destination directory", TaskField.Kind.DIR, "For copy and move only"));
        f.add(new TaskField("ifContains", "If contains text", TaskField.Kind.TEXT, "Optional content filter"));
        f.add(new TaskField("limit", "Limit files", TaskField.Kind.INT, "0 = no limit"));
        return new TaskType("fileop", "File Operation", f,
                t -> {
                    // Labels are indexed by the integer "action" parameter; the menu presets use
                    // only indices 0 to 2.
                    String[] ops = {"copy", "delete", "move", "move seq", "match"};
                    int action = t.getInt("action");
                    // Any action outside 0 to 4 falls back to "file". For example, action 2, dir
                    // "in", pattern "*.txt" and destDir "out" give "move: in [*.txt] out".
                    String op = (action >= 0 && action < ops.length) ? ops[action] : "file";
                    return op + ": " + t.getString("dir") + " ["
                            + t.getString("filePattern") + "] " + t.getString("destDir");
                },
                TaskExecutors::fileOp);
    }

    private static TaskType ftp() {
        List<TaskField> f = new ArrayList<>();
        // The two option labels here are the same strings as the ops array in this kind's summary.
        f.add(new TaskField("send", "Direction", TaskField.Kind.COMBO_BOX,
                "Send file to or receive from the server",
                new String[]{"Send (upload)", "Receive (download)"}, 0));
        f.add(new TaskField("host", "Host with port", TaskField.Kind.TEXT, "e.g. ftp.myserver.com:21"));
        f.add(new TaskField("dir", "Local directory", TaskField.Kind.DIR));
        f.add(new TaskField("filePattern", "File pattern", TaskField.Kind.TEXT, "", null, "*.*"));
        f.add(new TaskField("remoteDir", "Remote directory", TaskField.Kind.TEXT));
        f.add(new TaskField("ssl", "Use FTPS (SSL)", TaskField.Kind.CHECKBOX));
        f.add(new TaskField("ssh", "Use SFTP (SSH)", TaskField.Kind.CHECKBOX));
        f.add(new TaskField("user", "User", TaskField.Kind.TEXT));
        f.add(new TaskField("password", "Password", TaskField.Kind.PASSWORD));
        f.add(new TaskField("maxRetries", "Max retries", TaskField.Kind.INT));
        return new TaskType("ftp", "FTP", f,
                t -> {
                    String[] ops = {"Send (upload)", "Receive (download)"};
                    int action = t.getInt("send");
                    // Index 1 gives "Receive (download)", and anything outside 0 or 1 shows "--".
                    // For example, send 0, host "h:21", dir "loc", pattern "*.*" and remoteDir
                    // "/up" read "Send (upload): h:21 loc [*.*] /up".
                    String op = (action >= 0 && action < ops.length) ? ops[action] : "--";
                    return op + ": " + t.getString("host") + " " + t.getString("dir") + " ["
                            + t.getString("filePattern") + "] " + t.getString("remoteDir");
                },
                TaskExecutors::ftp);
    }

    private static TaskType pause() {
        List<TaskField> f = new ArrayList<>();
        // The summary appends " sec." to the integer, so 10 reads "10 sec.".
        f.add(new TaskField("seconds", "Seconds", TaskField.Kind.INT, "", null, 10));
        return new TaskType("pause", "Pause", f,
                t -> t.getInt("seconds") + " sec.",
                TaskExecutors::pause);
    }

    private static TaskType logType() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("text", "Text", TaskField.Kind.TEXT, "", null, "Works"));
        return new TaskType("log", "Log", f,
                t -> t.getString("text"),
                TaskExecutors::logMessage);
    }

    private static TaskType xtranslator2() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("mapFile", "Map file", TaskField.Kind.FILEPICK));
        f.add(new TaskField("input", "Input", TaskField.Kind.DIR,
                "Set input directory where you expect input files. Do not use same directory for input and output files",
                null, "", "*.*"));
        // output field carries a file name pattern with %InputFileName%/%SystemDateTime% macros
        f.add(new TaskField("output", "Output", TaskField.Kind.DIR,
                "Set output directory and append pattern for output file name based on input %InputFileName% and time %SystemDateTime% macros",
                null, "", "%InputFileName%_%SystemDateTime%.txt"));
        f.add(new TaskField("license", "License", TaskField.Kind.TEXT));
        f.add(new TaskField("executable", "Executable", TaskField.Kind.FILEPICK,
                "Pick translator runtime executable xtranrun.exe"));
        f.add(new TaskField("stopOnWarnings", "Stop on warnings", TaskField.Kind.CHECKBOX));
        // The summary shows only the map file and the input directory, separated by a space.
        return new TaskType("xtranslator2", "XTranslator 2.x", f,
                t -> t.getString("mapFile") + " " + t.getString("input"),
                TaskExecutors::xtranslator2);
    }

    /** Splits multi-interchange X12 files into separate files. */
    private static TaskType x12split() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("inputDir", "Input directory", TaskField.Kind.DIR));
        f.add(new TaskField("filePattern", "File pattern", TaskField.Kind.TEXT, "", null, "*.*"));
        f.add(new TaskField("outputDir", "Output directory", TaskField.Kind.DIR));
        // Unlike the other directory-based kinds, this one reads "inputDir" and "outputDir"
        // instead of "dir" and "destDir".
        return new TaskType("x12split", "EDI File Split", f,
                t -> t.getString("inputDir") + " [" + t.getString("filePattern") + "]",
                TaskExecutors::x12split);
    }

    /** EDI file move filtered by receiver/sender/transaction/release. */
    private static TaskType ediFileMove() {
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("dir", "Directory", TaskField.Kind.DIR));
        f.add(new TaskField("filePattern", "File pattern", TaskField.Kind.TEXT, "", null, "*.*"));
        f.add(new TaskField("destDir", "Destination directory", TaskField.Kind.DIR));
        // filter fields default to "*" (matches any)
        f.add(new TaskField("receiverId", "Receiver ID", TaskField.Kind.TEXT, "Wildcard * matches any", null, "*"));
        f.add(new TaskField("senderId", "Sender ID", TaskField.Kind.TEXT, "Wildcard * matches any", null, "*"));
        f.add(new TaskField("transactionNumber", "Transaction Number", TaskField.Kind.TEXT, "ISA13 - Wildcard * matches any", null, "*"));
        f.add(new TaskField("ediRelease", "EDI Release", TaskField.Kind.TEXT, "ISA12 - Wildcard * matches any", null, "*"));
        // With dir "in", pattern "*.edi", destDir "out", receiverId "R1" and the other filters
        // "*", the summary reads "in [*.edi] -> out recv=R1 send=* txn=* rel=*".
        return new TaskType("edifilemove", "EDI File Move", f,
                t -> t.getString("dir") + " [" + t.getString("filePattern") + "] -> " + t.getString("destDir")
                        + " recv=" + t.getString("receiverId") + " send=" + t.getString("senderId")
                        + " txn=" + t.getString("transactionNumber") + " rel=" + t.getString("ediRelease"),
                TaskExecutors::ediFileMove);
    }

    /** EDI file copy filtered by receiver/sender/transaction/release. */
    private static TaskType ediFileCopy() {
        // The field list and summary repeat ediFileMove's, so a change to one kind's fields needs
        // the same change in the other.
        List<TaskField> f = new ArrayList<>();
        f.add(new TaskField("dir", "Directory", TaskField.Kind.DIR));
        f.add(new TaskField("filePattern", "File pattern", TaskField.Kind.TEXT, "", null, "*.*"));
        f.add(new TaskField("destDir", "Destination directory", TaskField.Kind.DIR));
        f.add(new TaskField("receiverId", "Receiver ID", TaskField.Kind.TEXT, "Wildcard * matches any", null, "*"));
        f.add(new TaskField("senderId", "Sender ID", TaskField.Kind.TEXT, "Wildcard * matches any", null, "*"));
        f.add(new TaskField("transactionNumber", "Transaction Number", TaskField.Kind.TEXT, "ISA13 - Wildcard * matches any", null, "*"));
        f.add(new TaskField("ediRelease", "EDI Release", TaskField.Kind.TEXT, "ISA12 - Wildcard * matches any", null, "*"));
        // The key "edifilecopy" must match the menu entry's type string, or that entry finds no
        // kind.
        return new TaskType("edifilecopy", "EDI File Copy", f,
                t -> t.getString("dir") + " [" + t.getString("filePattern") + "] -> " + t.getString("destDir")
                        + " recv=" + t.getString("receiverId") + " send=" + t.getString("senderId")
                        + " txn=" + t.getString("transactionNumber") + " rel=" + t.getString("ediRelease"),
                TaskExecutors::ediFileCopy);
    }
}
