/*
 * Immutable log row: the constructor fixes six values that getters expose, and the timestamp is
 * kept as preformatted text rather than a time type.
 */
package com.lorrenex.xtserver.serv;

/** One row of a job log: when it fired, which job/task, and two free-form messages. */
public class LogEntry {

    private final long id;
    private final String job;
    private final String timestamp;
    private final String task;
    private final String message1;
    private final String message2;

    /**
     * Arguments are stored as given, with no null checks or formatting.
     */
    public LogEntry(long id, String job, String timestamp, String task, String message1, String message2) {
        this.id = id;
        this.job = job;
        this.timestamp = timestamp;
        this.task = task;
        this.message1 = message1;
        this.message2 = message2;
    }

    public long getId() {
        return id;
    }

    public String getJob() {
        return job;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTask() {
        return task;
    }

    public String getMessage1() {
        return message1;
    }

    public String getMessage2() {
        return message2;
    }
}
