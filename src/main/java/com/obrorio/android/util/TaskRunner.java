/*
 * Runs the SDK's background tasks on the single daemon thread of a scheduled executor. While
 * holding is set, which is true at first and again after each start(), postDelayed only records
 * tasks in held. flush() then schedules them in posting order and turns holding off, so later
 * posts go straight to the executor. Every pending run is also indexed by its Runnable in queued
 * so cancel can reach it, and each Task takes itself out of that index when it runs.
 */
package com.obrorio.android.util;

import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's single background thread. Tasks posted between start() and flush() are held and
 * queued, in order, when flush() runs; after that they run as they are posted.
 */
public final class TaskRunner {
    private static final TaskRunner runner = new TaskRunner();

    private final Logger logger = Logger.getInstance().forOwner(this);
    private ScheduledThreadPoolExecutor executor;
    private volatile Thread thread;
    /**
     * Starts true, so tasks posted before the first flush() wait in held even if start() was never
     * called.
     */
    private boolean holding = true;
    private final List<Task> held = new ArrayList<Task>();
    /**
     * Keyed by identity, not equals, so two equal but distinct Runnables are cancelled separately;
     * each list holds one entry per pending run of that Runnable.
     */
    private final IdentityHashMap<Runnable, List<Task>> queued = new IdentityHashMap<Runnable, List<Task>>();

    private final class Task implements Runnable {
        final Runnable target;
        final long delay;
        /**
         * Volatile because cancel sets it under the runner's lock while run reads it on the task
         * thread without that lock.
         */
        volatile boolean cancelled;

        Task(Runnable target, long delay) {
            this.target = target;
            this.delay = delay;
        }

        @Override
        public void run() {
            // Unregisters before the cancelled check, so finished and cancelled runs alike stop
            // keeping their Runnable in queued.
            synchronized (TaskRunner.this) {
                List<Task> tasks = queued.get(target);
                if (tasks != null) {
                    tasks.remove(this);
                    if (tasks.isEmpty()) {
                        queued.remove(target);
                    }
                }
            }
            if (cancelled) {
                return;
            }
            try {
                target.run();
            } catch (Throwable t) {
                // Logged here because the executor would otherwise keep the throwable in the
                // ScheduledFuture that nobody reads, and nothing would be reported.
                logger.error(t);
            }
        }
    }

    public static TaskRunner getInstance() {
        return runner;
    }

    public static TaskRunner instance() {
        return runner;
    }

    /** Starts the thread if needed and holds posted tasks until the next flush(). */
    public synchronized void start() {
        ensureRunning();
        holding = true;
    }

    public synchronized void ensureRunning() {
        // A shut-down executor is replaced with a new one; the factory records the thread it
        // creates for checkThread.
        if (executor == null || executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "obrorio-tasks");
                    t.setDaemon(true);
                    thread = t;
                    return t;
                }
            });
        }
    }

    /** Releases the tasks held since start(). */
    public synchronized void flush() {
        ensureRunning();
        holding = false;
        // Held tasks keep their posting order, and their delays count from the flush, not from the
        // post: a task posted with 500 ms before flush runs about 500 ms after it.
        for (Task task : held) {
            schedule(task);
        }
        held.clear();
    }

    public void post(Runnable task) {
        postDelayed(task, 0L);
    }

    public void execute(Runnable task) {
        postDelayed(task, 0L);
    }

    public synchronized void postDelayed(Runnable task, long delayMillis) {
        Task entry = new Task(task, delayMillis);
        List<Task> tasks = queued.get(task);
        if (tasks == null) {
            tasks = new ArrayList<Task>();
            queued.put(task, tasks);
        }
        tasks.add(entry);
        if (holding || executor == null) {
            held.add(entry);
        } else {
            schedule(entry);
        }
    }

    private void schedule(Task entry) {
        // Negative delays are clamped, so -50 ms runs as soon as the thread is free.
        executor.schedule(entry, Math.max(0L, entry.delay), TimeUnit.MILLISECONDS);
    }

    /** Drops every pending run of the task, held or queued. */
    public synchronized void cancel(Runnable task) {
        // Entries already handed to the executor are only marked; they still fire but return
        // without running their target.
        List<Task> tasks = queued.remove(task);
        if (tasks != null) {
            for (Task entry : tasks) {
                entry.cancelled = true;
            }
        }
        for (Iterator<Task> it = held.iterator(); it.hasNext(); ) {
            if (it.next().target == task) {
                it.remove();
            }
        }
    }

    /** Startup runs on the caller's thread, so a call from another thread is only logged. */
    public void checkThread() {
        // thread stays null until the executor creates its thread, so every call made before the
        // first scheduled task is logged.
        if (Thread.currentThread() != thread) {
            logger.trace("called off the task thread from " + Thread.currentThread().getName());
        }
    }

    public void assertThread() {
        checkThread();
    }
}
