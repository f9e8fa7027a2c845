/*
 * Runs registered tasks in rounds on one thread. addTask may be called while the worker runs,
 * because each round copies the list under its lock, so a new task joins from the next round. stop
 * and start are synchronized, and stop waits for the worker to finish.
 */
package com.common.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * A worker thread that calls the run() of every added task over and over until it is stopped,
 * sleeping briefly between rounds.
 */
public class TaskEngine {
    private final List<Runnable> tasks = new ArrayList<>();
    private Thread worker;
    private volatile boolean running;

    /**
     * Returns -1 for null and 0 otherwise; a task added twice runs twice per round.
     */
    public int addTask(Runnable task) {
        if (task == null) {
            return -1;
        }
        synchronized (tasks) {
            tasks.add(task);
        }
        return 0;
    }

    public synchronized int start() {
        // A second start while a worker exists does nothing; restarting needs stop first, which
        // clears worker.
        if (worker != null) {
            return 0;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    Runnable[] round;
                    synchronized (tasks) {
                        round = tasks.toArray(new Runnable[0]);
                    }
                    for (Runnable task : round) {
                        // Checking the flag before each task lets stop return after the current
                        // task instead of after the whole round.
                        if (!running) {
                            break;
                        }
                        task.run();
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop even while running is still true.
                        break;
                    }
                }
            }
        }, "TaskEngine");
        worker.start();
        return 0;
    }

    /** Returns only after the worker has stopped calling run(). */
    public synchronized void stop() {
        running = false;
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, then clears worker without waiting
                // further.
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
    }

    /**
     * Stops the worker before clearing, so the engine holds no tasks and can be filled and started
     * again.
     */
    public void release() {
        stop();
        synchronized (tasks) {
            tasks.clear();
        }
    }
}
