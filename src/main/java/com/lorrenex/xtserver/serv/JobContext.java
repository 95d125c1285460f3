package com.lorrenex.xtserver.serv;

/** Services the engine exposes to task execution (logging and cooperative cancellation). */
public interface JobContext {

    void log(String task, String message1, String message2);

    boolean isCancelled();
}
