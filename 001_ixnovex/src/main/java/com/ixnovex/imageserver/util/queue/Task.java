package com.ixnovex.imageserver.util.queue;

/**
 * A <code>Task</code> is a job run in the background by the {@link
 * TaskThreadController}.  Its <code>toString()</code> names it.
 */
public interface Task {

    /**
     * Do the job.
     */
    void doTask();

    /**
     * Ask the job to stop as soon as it can.
     */
    void dispose();
}
/* vim:set et sw=4 ts=4: */
