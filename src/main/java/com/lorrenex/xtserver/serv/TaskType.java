package com.lorrenex.xtserver.serv;

import java.util.List;
import java.util.UUID;

/**
 * Type of task that can appear in a job.
 * - Metadata: type (registry key), longName (caption), describer, fields.
 * - Execution: {@link Executor#run(Task, JobContext)}; describe(Task) returns the description or "".
 * - newTask(): Task of this type with short type/name and default field values.
 */
public class TaskType {

    /** Runs a task of this type and returns its boolean result. */
    public interface Executor {
        boolean run(Task task, JobContext ctx) throws Exception;
    }

    /** Builds a human-readable description of the task from its parameters. */
    public interface Describer {
        String describe(Task task);
    }

    public final String type;
    public final String longName;
    public final List<TaskField> fields;
    private final Describer describer;
    private final Executor executor;

    public TaskType(String type, String longName, List<TaskField> fields,
                    Describer describer, Executor executor) {
        this.type = type;
        this.longName = longName;
        this.fields = fields;
        this.describer = describer;
        this.executor = executor;
    }

    public String describe(Task task) {
        try { return describer == null ? "" : describer.describe(task); }
        catch (Exception e) { return ""; }
    }

    public boolean run(Task task, JobContext ctx) throws Exception {
        return executor.run(task, ctx);
    }

    /** New task with parameters filled from field default values. */
    public Task newTask() {
        Task t = new Task(type, type, UUID.randomUUID().toString());
        for (TaskField f : fields) {
            if (f.defaultValue != null && !"".equals(f.defaultValue))
                t.put(f.key, f.defaultValue);
        }
        return t;
    }
}
