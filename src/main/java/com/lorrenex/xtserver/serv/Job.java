package com.lorrenex.xtserver.serv;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A job as stored in YAML: its tasks, its cron schedules and its run options. */
@Getter
@Setter
public class Job {

    private List<Task> tasks = new ArrayList<>();
    private List<String> schedule = new ArrayList<>();
    private Options options = new Options();

    @Getter
    @Setter
    public static class Options {
        private boolean verbose;
        private boolean stopOnError = true;
        private boolean autoStart;
    }

    /** @return a deep copy; every task gets its own uid. */
    public Job copy() {
        Job j = new Job();
        for (Task t : tasks) {
            j.tasks.add(t.copy());
        }
        j.schedule.addAll(schedule);
        j.options.verbose = options.verbose;
        j.options.stopOnError = options.stopOnError;
        j.options.autoStart = options.autoStart;
        return j;
    }
}
