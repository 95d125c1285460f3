/*
 * Keeps job log rows in an H2 database file and returns them in insertion order, either as entry
 * lists or as CSV exports. The constructor opens the one shared connection, notes whether the
 * table already existed, and then creates it. migrateFromCsv uses that note so that a folder of
 * older per-job CSV files is imported only into a fresh database. Row operations are synchronized
 * on the instance. SQL failures after opening are logged and give -1, an empty list or no change
 * instead of throwing.
 */
package com.lorrenex.xtserver.serv;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Job log rows in an embedded H2 database file. Ids increase with every row;
 * a job's rows are read in id order.
 */
@Slf4j
public class LogDb {

    /**
     * The order matters because query reads columns by position: 1 id, 2 job, 3 ts, 4 task, 5
     * message1, 6 message2.
     */
    private static final String COLUMNS = "id, job, ts, task, message1, message2";

    private final Connection conn;
    /** True when this open created the table, i.e. the database is new. */
    private final boolean created;

    public LogDb(Path dbFile) {
        try {
            conn = DriverManager.getConnection("jdbc:h2:" + dbFile.toAbsolutePath());
            // The lookup must come before CREATE TABLE IF NOT EXISTS, since afterwards the table
            // always exists and created would always be false. It uses the upper-case name because
            // H2 stores the unquoted name log as LOG.
            try (ResultSet rs = conn.getMetaData().getTables(null, null, "LOG", null)) {
                created = !rs.next();
            }
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS log (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                        + "job VARCHAR NOT NULL, ts VARCHAR NOT NULL, task VARCHAR, "
                        + "message1 VARCHAR, message2 VARCHAR)");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open log database " + dbFile + ": " + e.getMessage(), e);
        }
    }

    /** Adds a row timestamped now. @return its id */
    public synchronized long add(String job, String task, String message1, String message2) {
        // The time is stored as text formatted by LogStore.TS, the same form that migrateFromCsv
        // copies from old files.
        return insert(job, LogStore.TS.format(LocalDateTime.now()), task, message1, message2);
    }

    private long insert(String job, String ts, String task, String message1, String message2) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO log (job, ts, task, message1, message2) VALUES (?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, job);
            ps.setString(2, ts);
            ps.setString(3, task);
            ps.setString(4, message1);
            ps.setString(5, message2);
            ps.executeUpdate();
            // The key generated for the single inserted row is its new AUTO_INCREMENT id. On an
            // SQL error the method returns -1, so callers cannot take the result as a valid id.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            log.error("Failed to add log row for {}: {}", job, e.getMessage());
            return -1;
        }
    }

    public synchronized void clear(String job) {
        update("DELETE FROM log WHERE job = ?", job);
    }

    public synchronized void clearAll() {
        update("DELETE FROM log");
    }

    /** Keeps only the newest {@code limit} rows of a job. */
    public synchronized void trim(String job, int limit) {
        // OFFSET limit skips the newest limit rows and picks the next id, and that row and all
        // older ones are deleted. For ids 1..5 with limit 3, the subquery gives 2 and rows 1 and 2
        // go. With limit or fewer rows the subquery is empty, and comparing with NULL deletes
        // nothing.
        update("DELETE FROM log WHERE job = ? AND id <= "
                + "(SELECT id FROM log WHERE job = ? ORDER BY id DESC LIMIT 1 OFFSET ?)", job, job, limit);
    }

    public synchronized List<LogEntry> read(String job) {
        return query("SELECT " + COLUMNS + " FROM log WHERE job = ? ORDER BY id", job);
    }

    public synchronized List<LogEntry> readAll() {
        return query("SELECT " + COLUMNS + " FROM log ORDER BY id");
    }

    public synchronized List<String> listJobs() {
        List<String> jobs = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT DISTINCT job FROM log ORDER BY job")) {
            while (rs.next()) {
                jobs.add(rs.getString(1));
            }
        } catch (SQLException e) {
            log.error("Failed to list logged jobs: {}", e.getMessage());
        }
        return jobs;
    }

    /**
     * The read is locked but the file is written outside the lock, so rows added while writing are
     * missing from the export.
     */
    public void exportCsv(String job, Path outputFile) throws IOException {
        writeCsv(read(job), outputFile);
    }

    public void exportAll(Path outputFile) throws IOException {
        writeCsv(readAll(), outputFile);
    }

    private static void writeCsv(List<LogEntry> rows, Path outputFile) throws IOException {
        // An existing file at outputFile is truncated and replaced.
        try (Writer w = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8)) {
            w.write("id,time,job,task,message1,message2\n");
            for (LogEntry e : rows) {
                w.write(LogStore.toCsv(new String[]{String.valueOf(e.getId()), e.getTimestamp(), e.getJob(),
                        e.getTask(), e.getMessage1(), e.getMessage2()}));
                w.write("\n");
            }
        }
    }

    /**
     * Imports the per-job {@code <job>.csv} logs (time, task, message1, message2) found in
     * {@code dir}, once: only into a database that this open created.
     */
    public synchronized void migrateFromCsv(Path dir) {
        // Reopening an existing database skips the import, so the same files are never inserted
        // twice.
        if (!created) {
            return;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.csv")) {
            for (Path file : ds) {
                String fn = file.getFileName().toString();
                // The job is the file name minus its extension, so backup.csv logs under job
                // backup.
                String job = fn.substring(0, fn.length() - ".csv".length());
                for (List<String> row : parseCsv(Files.readString(file, StandardCharsets.UTF_8))) {
                    // Short rows are padded with empty text so that get(3) cannot throw, and
                    // columns past the fourth are ignored.
                    while (row.size() < 4) {
                        row.add("");
                    }
                    // The row keeps the file's own time text rather than now, and it gets a new id
                    // in file order. A failed insert is logged, and the import goes on.
                    insert(job, row.get(0), row.get(1), row.get(2), row.get(3));
                }
                log.info("Imported CSV log {}", file);
            }
        } catch (IOException e) {
            // An I/O error stops the import at that point, and rows already inserted stay.
            log.error("Failed to import CSV logs from {}: {}", dir, e.getMessage());
        }
    }

    /** Parses CSV text: quoted fields may hold commas, doubled quotes and line breaks. */
    static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside quotes every character, including commas and line breaks, goes into the
            // field. A doubled quote adds one quote and skips its twin, and a lone quote ends
            // quoting. For example "a,""b""" gives the field a,"b".
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else if (c != '\r') {
                field.append(c);
            }
        }
        // A last line without a trailing newline still becomes a row. A trailing newline adds no
        // empty row, and empty text gives no rows.
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Arguments bind in order to the ? positions from 1, so trim passes job, job, limit.
     */
    private void update(String sql, Object... args) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Log database update failed: {}", e.getMessage());
        }
    }

    private List<LogEntry> query(String sql, Object... args) {
        List<LogEntry> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new LogEntry(rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6)));
                }
            }
        } catch (SQLException e) {
            log.error("Log database query failed: {}", e.getMessage());
        }
        return out;
    }
}
