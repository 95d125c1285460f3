/*
 * Stores each job as a YAML file named after the job in one config directory, and lists, loads,
 * saves, renames, deletes and picks collision-free names for those files. Every read and write
 * builds a fresh SnakeYAML instance through newYaml, which binds a document's root to Job. load
 * also gives tasks without a uid a random one and writes the job back, so loading can change a
 * file on disk.
 */
package com.lorrenex.xtserver.serv;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Persists one job per YAML file inside a config directory.
 * The file name (without extension) is the job name.
 */
@Slf4j
public class JobStore {

    private static final String EXTENSION = ".yaml";

    private final Path configPath;

    /**
     * A directory that cannot be created is only logged, so later reads and writes fail on their
     * own.
     */
    public JobStore(Path configPath) {
        this.configPath = configPath;
        try {
            Files.createDirectories(configPath);
        } catch (IOException e) {
            log.error("Cannot create config directory {}: {}", configPath, e.getMessage());
        }
    }

    public Path getConfigPath() {
        return configPath;
    }

    public Path fileFor(String jobName) {
        return configPath.resolve(jobName + EXTENSION);
    }

    private static Yaml newYaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        // Root type Job makes load return a Job instead of a generic map.
        Constructor constructor = new Constructor(Job.class, loaderOptions);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndent(2);

        Representer representer = new Representer(options);
        // Dumps Job as a plain map, so files carry no Java class tag.
        representer.addClassTag(Job.class, Tag.MAP);
        // Properties with no matching Job property are skipped rather than raising an error.
        representer.getPropertyUtils().setSkipMissingProperties(true);

        Yaml yaml = new Yaml(constructor, representer, options);
        yaml.setBeanAccess(BeanAccess.DEFAULT);
        return yaml;
    }

    /** @return the names of all stored jobs, sorted case-insensitively. */
    public List<String> list() {
        List<String> names = new ArrayList<>();
        // Only files ending in .yaml are listed, with the suffix cut off, so "Daily Sync.yaml"
        // yields "Daily Sync". On an I/O error the names gathered so far are still returned.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(configPath, "*" + EXTENSION)) {
            for (Path p : ds) {
                String fn = p.getFileName().toString();
                names.add(fn.substring(0, fn.length() - EXTENSION.length()));
            }
        } catch (IOException e) {
            log.error("Failed to list jobs: {}", e.getMessage());
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    public Job load(String jobName) {
        Path file = fileFor(jobName);
        // A missing file, an empty document and any read or parse error all yield a fresh empty
        // Job, so callers cannot tell them apart.
        if (!Files.exists(file)) {
            return new Job();
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Job job = newYaml().load(r);
            job = job == null ? new Job() : job;
            ensureUids(job, jobName);
            return job;
        } catch (Exception e) {
            log.error("Failed to load job {}: {}", jobName, e.getMessage());
            return new Job();
        }
    }

    /** Assigns a uid to tasks that lack one and saves the job if any was added. */
    private void ensureUids(Job job, String jobName) {
        boolean changed = false;
        // A uid counts as missing when null or empty; the job is saved at most once, and only if
        // some task changed.
        for (Task t : job.getTasks()) {
            if (t.getUid() == null || t.getUid().isEmpty()) {
                t.setUid(UUID.randomUUID().toString());
                changed = true;
            }
        }
        if (changed) {
            try {
                save(jobName, job);
            } catch (IOException ignore) {
                // in-memory uids still work; persistence is best-effort here
            }
        }
    }

    public void save(String jobName, Job job) throws IOException {
        Path file = fileFor(jobName);
        // The default open options create the file or truncate an existing one, so save replaces
        // the whole job.
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            newYaml().dump(job, w);
        }
    }

    /** Writes a job to an arbitrary YAML file. */
    public void exportToFile(Path file, Job job) throws IOException {
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            newYaml().dump(job, w);
        }
    }

    /** Reads a job from an arbitrary YAML file. */
    public Job importFromFile(Path file) throws IOException {
        // Unlike load, this assigns no uids, and read or parse errors reach the caller.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Job job = newYaml().load(r);
            return job == null ? new Job() : job;
        }
    }

    public void rename(String oldName, String newName) throws IOException {
        if (oldName.equals(newName)) {
            return;
        }
        Path old = fileFor(oldName);
        // An existing job under newName is deleted first and so overwritten; if oldName has no
        // file, nothing happens.
        if (Files.exists(old)) {
            Files.deleteIfExists(fileFor(newName));
            Files.move(old, fileFor(newName));
        }
    }

    public void delete(String jobName) throws IOException {
        Files.deleteIfExists(fileFor(jobName));
    }

    /** @return a name based on base that does not collide with an existing job. */
    public String uniqueName(String base) {
        if (!Files.exists(fileFor(base))) {
            return base;
        }
        // For base "Backup" with "Backup.yaml" present, tries "Backup (copy)", then "Backup (copy
        // 2)", "Backup (copy 3)" and so on until no file exists.
        String candidate = base + " (copy)";
        int n = 2;
        while (Files.exists(fileFor(candidate))) {
            candidate = base + " (copy " + n + ")";
            n++;
        }
        return candidate;
    }
}
