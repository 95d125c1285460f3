package com.lorrenex.xtserver.serv;

import java.util.ArrayList;
import java.util.List;

/** JobContext that records every log() call so tests can assert on messages. */
class RecordingContext implements JobContext {
    static final class Line {
        final String message;
        final String file;
        final String newFile;

        Line(String message, String file, String newFile) {
            this.message = message;
            this.file = file;
            this.newFile = newFile;
        }
    }

    final List<Line> logs = new ArrayList<>();
    volatile boolean cancelled;

    @Override
    public void log(String message, String file, String newFile) {
        logs.add(new Line(message, file, newFile));
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
