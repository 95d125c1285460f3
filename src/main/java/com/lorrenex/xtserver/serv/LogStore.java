package com.lorrenex.xtserver.serv;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Log facade backed by {@link LogDb}, stored in {@code <config>/logs.h2.db}.
 */
@Slf4j
public class LogStore {

    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    private final Path configPath;
    private final LogDb db;

    public LogStore(Path configPath) {
        this.configPath = configPath;
        this.db = new LogDb(configPath.resolve("logs.h2.db"));
        db.migrateFromCsv(configPath); // imports per-job CSV logs into the database
    }

    /** Per-job CSV file for a job name, appended alongside the database. */
    private Path fileFor(String jobName) {
        return configPath.resolve(jobName + ".csv");
    }

    /** Appends a log row for a job, timestamped now. Mirrors it to the CSV file too. */
    public synchronized long add(String jobName, String task, String message1, String message2) {
        long id = db.add(jobName, task, message1, message2);
        Path file = fileFor(jobName);
        String[] row = {TS.format(LocalDateTime.now()), task, message1, message2};
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            w.write(toCsv(row));
            w.write("\n");
        } catch (IOException e) {
            log.error("Failed to append log for {}: {}", jobName, e.getMessage());
        }
        return id;
    }

    public void clear(String jobName) {
        db.clear(jobName);
        try {
            Files.deleteIfExists(fileFor(jobName));
        } catch (IOException e) {
            log.error("Failed to clear log for {}: {}", jobName, e.getMessage());
        }
    }

    /** @return a job's log rows. */
    public List<LogEntry> read(String jobName) {
        return db.read(jobName);
    }

    /** Empties every log in the database. */
    public void clearAll() {
        db.clearAll();
    }

    /** Keeps only the most-recent {@code limit} rows for a job. */
    public synchronized void trim(String jobName, int limit) {
        db.trim(jobName, limit);
    }

    /** @return every log row. */
    public List<LogEntry> readAll() {
        return db.readAll();
    }

    /** @return the distinct job names that have logged entries. */
    public List<String> listJobs() {
        return db.listJobs();
    }

    /** Exports one job's logs to a CSV file. */
    public void exportCsv(String jobName, Path outputFile) throws IOException {
        db.exportCsv(jobName, outputFile);
    }

    /** Exports every log row to a single CSV file. */
    public void exportAll(Path outputFile) throws IOException {
        db.exportAll(outputFile);
    }

    static String toCsv(String[] cols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String v = cols[i] == null ? "" : cols[i];
            boolean quote = v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r");
            if (quote) {
                sb.append('"').append(v.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(v);
            }
        }
        return sb.toString();
    }
}
