/*
 * Pairs a Runnable with a delay for a scheduler to run later. The class itself never runs or
 * checks either value.
 */
package com.obleno.sdk.csapi.loader;

//represents a task that should be called with a certain delay
class DelayedTask {
    public Runnable task;
    public int delay;

    /**
     * Constructor
     * @param task runnable
     * @param delay delay before running the task
     */
    public DelayedTask(Runnable task, int delay) {
        this.task = task;
        this.delay = delay;
    }
}
