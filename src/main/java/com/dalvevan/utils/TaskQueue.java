/*
 * Holds BooleanAction tasks in FIFO order. A task whose run returns false must wait and goes back
 * to the head, so later tasks never overtake it.
 */
package com.dalvevan.utils;

import java.util.ArrayDeque;

/**
 * Tasks that may not be able to run yet. run() runs them in order, dropping each that succeeds,
 * and stops at the first that must wait.
 */
public class TaskQueue {
    private final ArrayDeque<BooleanAction> tasks = new ArrayDeque<>();

    /**
     * Only queues the task: nothing runs until run or offer is called.
     */
    public synchronized void add(BooleanAction task) {
        tasks.add(task);
    }

    /** Adds task and runs the queue; false when something (task or one before it) still waits. */
    public synchronized boolean offer(BooleanAction task) {
        tasks.add(task);
        return run();
    }

    /** True when the queue is empty afterwards. */
    public synchronized boolean run() {
        while (!tasks.isEmpty()) {
            BooleanAction task = tasks.poll();
            if (!task.run()) {
                // The next run tries this same task first again.
                tasks.addFirst(task);
                return false;
            }
        }
        return true;
    }
}
