/*
 * Runs each job's tasks on a background daemon thread, with at most one thread per job name, and
 * reports progress to a pluggable listener. run and runTask start a thread; startLoop picks one of
 * three modes: a single task, every task once, or repeated passes whenever a schedule entry
 * matches. All per-job state sits in concurrent maps that both the caller threads and the job
 * threads read and write: thread, cancel flag, last error, current task and per-task errors. stop
 * sets the job's cancel flag and interrupts its thread, and the thread's finally block clears that
 * state.
 */
package com.lorrenex.xtserver.serv;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Runtime {

    /**
     * Callbacks arrive from job threads, except onRunStateChanged(true), which runs on the thread
     * that started the job; implementations must tolerate concurrent calls.
     */
    public interface Listener {
        void onRunStateChanged(String jobName, boolean running);
        void onLog(String jobName);
        void onError(String jobName, String error);

        default void onTaskRunning(String jobName, String taskName) {}

        default void onTaskStopped(String jobName, String taskName) {}
    }

    private final JobStore jobStore;
    private final LogStore logStore;
    /**
     * Presence of a job name here means "running"; the entry is added before the thread starts and
     * removed in its finally block.
     */
    private final Map<String, Thread> threads = new ConcurrentHashMap<>();
    private final Map<String, AtomicBoolean> cancels = new ConcurrentHashMap<>();
    /**
     * Each job's last failure message; it is absent, not empty, after a clean pass.
     */
    private final Map<String, String> lastErrors = new ConcurrentHashMap<>();
    /**
     * Keyed by task uid + sender address + server, holding the hour of day of the last error email
     * for that key.
     */
    private final Map<String, Integer> lastEmailHour = new ConcurrentHashMap<>();
    /**
     * Holds "" while no task is executing, so lookups never see null for a job that has run.
     */
    private final Map<String, String> currentTaskUid = new ConcurrentHashMap<>();
    private final Map<String, String> taskErrors = new ConcurrentHashMap<>();
    private volatile int logLimit = 500;
    /**
     * A no-op default lets jobs run before setListener is called.
     */
    private volatile Listener listener = new Listener() {
        public void onRunStateChanged(String j, boolean r) {}
        public void onLog(String j) {}
        public void onError(String j, String e) {}
        public void onTaskRunning(String j, String t) {}
        public void onTaskStopped(String j, String t) {}
    };

    public Runtime(JobStore jobStore, LogStore logStore) {
        this.jobStore = jobStore;
        this.logStore = logStore;
    }

    public void setListener(Listener l) { this.listener = l; }
    public JobStore getJobStore() { return jobStore; }
    public LogStore getLogStore() { return logStore; }
    public void setLogLimit(int limit) { this.logLimit = limit; }
    public int getLogLimit() { return logLimit; }
    public boolean isRunning(String jobName) { return threads.containsKey(jobName); }
    public int runningCount() { return threads.size(); }
    public String lastError(String jobName) { return lastErrors.getOrDefault(jobName, ""); }
    public String currentTask(String jobName) { return currentTaskUid.getOrDefault(jobName, ""); }

    public String taskError(String jobName) {
        var uid = currentTaskUid.getOrDefault(jobName, "");
        if (uid.isEmpty()) return "";
        return taskErrors.getOrDefault(uid, "");
    }

    /**
     * An empty taskUid matches a job that is idle or has never run.
     */
    public boolean isTaskRunning(String jobName, String taskUid) {
        return currentTaskUid.getOrDefault(jobName, "").equals(taskUid);
    }

    public void runAll() {
        for (String job : jobStore.list()) run(job);
    }

    public void stopAll() {
        // Iterates over a snapshot because job threads remove their own keys while stopping.
        for (String job : List.copyOf(threads.keySet())) stop(job);
    }

    /**
     * Synchronized with runTask so the "already running" check and the thread registration cannot
     * interleave for the same job.
     */
    public synchronized void run(String jobName) {
        if (threads.containsKey(jobName)) return;
        Job job = jobStore.load(jobName);
        // A job without a schedule starts only with auto-start, and then runs its tasks once; a
        // scheduled job loops until stopped.
        if (job.getSchedule().isEmpty() && !job.getOptions().isAutoStart()) return;
        int flag = job.getSchedule().isEmpty() ? RUN_ALL_ONCE : RUN_CONTINUOUS;
        startLoop(jobName, job, flag);
    }

    /**
     * An out-of-range index still starts and ends a thread, because runOnce returns without
     * running anything.
     */
    public synchronized void runTask(String jobName, int taskIndex) {
        if (threads.containsKey(jobName)) return;
        Job job = jobStore.load(jobName);
        startLoop(jobName, job, taskIndex);
    }

    // Negative values of singleTaskIndex select a run mode instead of a single task
    private static final int RUN_CONTINUOUS = -1;
    private static final int RUN_ALL_ONCE = -2;

    /**
     * State from any previous run is reset before the thread exists, so status queries made right
     * after this call see a fresh run.
     */
    private void startLoop(String jobName, Job job, int singleTaskIndex) {
        AtomicBoolean cancel = new AtomicBoolean(false);
        cancels.put(jobName, cancel);
        lastErrors.remove(jobName);
        currentTaskUid.put(jobName, "");
        taskErrors.remove(jobName + ":current");
        JobContext ctx = new JobContext() {
            public void log(String task, String message1, String message2) {
                logStore.add(jobName, task, message1, message2);
                listener.onLog(jobName);
            }
            public boolean isCancelled() { return cancel.get(); }
        };
        if (job.getOptions().isVerbose()) {
            ctx.log(jobName + " >>> started", "", "");
        }
        // The stored log for the job is cut to the current limit at the start of every run, not
        // while it runs.
        logStore.trim(jobName, logLimit);

        Thread t = new Thread(() -> {
            try {
                if (singleTaskIndex >= 0) {
                    runOnce(jobName, job, ctx, cancel, singleTaskIndex);
                } else if (singleTaskIndex == RUN_ALL_ONCE) {
                    runAllTasksOnce(jobName, job, ctx, cancel);
                } else {
                    runContinuous(jobName, job, ctx, cancel);
                }
            } finally {
                if (job.getOptions().isVerbose()) {
                    ctx.log(jobName + " ended -------", "", "");
                }
                cancels.remove(jobName);
                currentTaskUid.put(jobName, "");
                taskErrors.remove(jobName + ":current");
                // Removal comes after the other cleanup, so once isRunning turns false, the job's
                // cancel flag is already gone and its current task is already "".
                threads.remove(jobName);
                listener.onRunStateChanged(jobName, false);
            }
        }, "job-" + jobName);
        // Daemon threads do not keep the JVM alive when the application exits.
        t.setDaemon(true);
        // Registered before start so isRunning is true as soon as this method returns.
        threads.put(jobName, t);
        listener.onRunStateChanged(jobName, true);
        t.start();
    }

    private void runContinuous(String jobName, Job job, JobContext ctx, AtomicBoolean cancel) {
        while (!cancel.get()) {
            if (!waitForSchedule(job, cancel)) return;
            try {
                runPass(jobName, job, ctx, cancel);
                // Reached after a full pass or after a task returned false to end the pass early;
                // either clears the job's error.
                setError(jobName, null);
            } catch (TaskExecutors.CancelledException e) {
                setError(jobName, null);
                return;
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                logStore.add(jobName, "ERROR", msg, "");
                listener.onLog(jobName);
                setError(jobName, msg);
                maybeEmail(job, msg);
                var taskUid = currentTaskUid.getOrDefault(jobName, "");
                if (!taskUid.isEmpty()) {
                    taskErrors.put(taskUid, msg);
                }
                // Sends an empty task name because the failing task's name is not known here.
                listener.onTaskStopped(jobName, "");
                // Without stop-on-error, the loop goes back to waiting for the next schedule
                // match.
                if (job.getOptions().isStopOnError()) return;
            }
        }
    }

    /**
     * Polls every 200 ms. On a match, it sleeps out the rest of the current second so the next
     * check falls in a later second; for example, at 12:00:05.300 it waits about 700 ms, rounded
     * up to 800 by sleep's 200 ms steps. Returns false once cancelled.
     */
    private boolean waitForSchedule(Job job, AtomicBoolean cancel) {
        List<String> crons = job.getSchedule();
        while (!cancel.get()) {
            LocalDateTime now = LocalDateTime.now();
            for (String c : crons) {
                if (Cron.matches(c, now)) {
                    sleep(cancel, 1000 - (now.getNano() / 1_000_000));
                    return !cancel.get();
                }
            }
            sleep(cancel, 200);
        }
        return false;
    }

    /**
     * Cancellation is checked between tasks and turned into CancelledException, which
     * runContinuous treats as a quiet exit.
     */
    private void runPass(String jobName, Job job, JobContext ctx, AtomicBoolean cancel) throws Exception {
        var tasks = job.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            if (cancel.get()) throw new TaskExecutors.CancelledException();

            var task = tasks.get(i);
            currentTaskUid.put(jobName, task.getUid());
            taskErrors.remove(task.getUid());
            listener.onTaskRunning(jobName, task.getName());
            // A false result ends the pass early without error; later tasks wait for the next
            // schedule match.
            boolean cont = TaskRegistry.run(task, ctx);
            listener.onTaskStopped(jobName, task.getName());

            if (!cont) {
                return;
            }
        }
    }

    /**
     * Cancellation between tasks returns without touching the job's error, while
     * CancelledException thrown by a task clears it.
     */
    private void runAllTasksOnce(String jobName, Job job, JobContext ctx, AtomicBoolean cancel) {
        try {
            var tasks = job.getTasks();
            for (var task : tasks) {
                if (cancel.get()) return;
                currentTaskUid.put(jobName, task.getUid());
                taskErrors.remove(task.getUid());
                listener.onTaskRunning(jobName, task.getName());
                boolean cont = TaskRegistry.run(task, ctx);
                listener.onTaskStopped(jobName, task.getName());
                if (!cont) return;
            }
            setError(jobName, null);
        } catch (TaskExecutors.CancelledException e) {
            setError(jobName, null);
            currentTaskUid.put(jobName, "");
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            logStore.add(jobName, "ERROR", msg, "");
            listener.onLog(jobName);
            setError(jobName, msg);
            maybeEmail(job, msg);
            // Holds the uid of the task that was executing when the exception escaped, or "" if it
            // came before any task started.
            String taskUid = currentTaskUid.get(jobName);
            if (!taskUid.isEmpty()) {
                taskErrors.put(taskUid, msg);
            }
            currentTaskUid.put(jobName, "");
        }
    }

    private void runOnce(String jobName, Job job, JobContext ctx, AtomicBoolean cancel, int taskIndex) {
        try {
            var tasks = job.getTasks();
            // The bounds check sits inside the try, so an invalid index ends the thread quietly
            // with no error set.
            if (taskIndex < 0 || taskIndex >= tasks.size()) return;
            var task = tasks.get(taskIndex);
            currentTaskUid.put(jobName, task.getUid());
            taskErrors.remove(task.getUid());
            listener.onTaskRunning(jobName, task.getName());
            TaskRegistry.run(task, ctx);
            setError(jobName, null);
        } catch (TaskExecutors.CancelledException e) {
            setError(jobName, null);
            currentTaskUid.put(jobName, "");
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            logStore.add(jobName, "ERROR", msg, "");
            listener.onLog(jobName);
            setError(jobName, msg);
            maybeEmail(job, msg);
            String taskUid = currentTaskUid.get(jobName);
            if (!taskUid.isEmpty()) {
                taskErrors.put(taskUid, msg);
            }
            currentTaskUid.put(jobName, "");
        }
    }

    /**
     * Notifies through every email task in the job that has sendOnError set and a non-blank
     * server. Each key sends at most once per clock hour. Only the hour of day is compared, so an
     * error at 14:10 and another at 14:50 send one email, as do 14:10 on one day and 14:20 on the
     * next.
     */
    private void maybeEmail(Job job, String error) {
        for (Task t : job.getTasks()) {
            if ("email".equals(t.getType()) && t.getBool("sendOnError")) {
                String server = t.getString("server");
                if (server.isBlank()) continue;
                int hour = LocalTime.now().getHour();
                String key = t.getUid() + t.getString("addr") + server;
                Integer last = lastEmailHour.get(key);
                if (last != null && last == hour) continue;
                // The hour is recorded before sending, so a failed send still blocks retries for
                // that hour.
                lastEmailHour.put(key, hour);
                try {
                    Mailer.send(server, t.getString("addr"), t.getString("password"),
                            t.getString("to"), t.getString("subject"), t.getString("body") + "\n\n" + error);
                } catch (Exception ex) {
                    // A mail failure is only logged, so it never hides the job error that
                    // triggered it.
                    log.warn("Failed to send error email: {}", ex.getMessage());
                }
            }
        }
    }

    private void setError(String jobName, String error) {
        // A null error clears the entry, and listeners receive "" rather than null.
        if (error == null) lastErrors.remove(jobName); else lastErrors.put(jobName, error);
        listener.onError(jobName, error == null ? "" : error);
    }

    /**
     * Requests a stop and returns without waiting; the thread ends at its next cancel check or
     * interrupted sleep. It does nothing for a job that is not running.
     */
    public void stop(String jobName) {
        AtomicBoolean cancel = cancels.get(jobName);
        if (cancel != null) cancel.set(true);
        Thread t = threads.get(jobName);
        if (t != null) t.interrupt();
    }

    /**
     * Waits in 200 ms steps until the time is up, so the real wait is rounded up to a multiple of
     * 200 ms. A zero or negative duration returns at once.
     */
    private void sleep(AtomicBoolean cancel, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (cancel.get()) return;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Returning here clears the thread's interrupt status, so the caller must rely on
                // the cancel flag to see the stop request.
                return;
            }
        }
    }
}
