/*
 * A JobContext for tests that keeps every log call in order and reports cancellation from a flag
 * the test sets.
 */
package com.lorrenex.xtserver.serv;

import java.util.ArrayList;
import java.util.List;

/** JobContext that records every log() call so tests can assert on messages. */
class RecordingContext implements JobContext {
    static final class Line {
        final String task;
        final String message1;
        final String message2;

        Line(String task, String message1, String message2) {
            this.task = task;
            this.message1 = message1;
            this.message2 = message2;
        }
    }

    final List<Line> logs = new ArrayList<>();
    /**
     * Volatile so that a test setting it from one thread is seen when isCancelled is read on
     * another.
     */
    volatile boolean cancelled;

    @Override
    public void log(String task, String message1, String message2) {
        logs.add(new Line(task, message1, message2));
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
