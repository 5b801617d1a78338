package com.ixnovex.imageserver.util.queue;

import com.ixnovex.util.Postponer;

/**
 * The <code>TaskThreadController</code> runs queued {@link Task}s, one at a
 * time, in one background thread, in the order of their {@link TaskQueue}.
 * While work is postponed (see {@link Postponer}) no task is started.
 */
public final class TaskThreadController {

    /**
     * Queue a task.
     *
     * @param task The {@link Task} to queue.
     * @param priority Its priority, one of {@link TaskQueue}'s.
     */
    public static void addToQueue( Task task, int priority ) {
        m_queue.add( task, priority );
    }

    /**
     * Remove the queued tasks of a name.
     *
     * @param name The <code>toString()</code> of the tasks to remove.
     */
    public static void removeTask( String name ) {
        m_queue.remove( name );
    }

    ////////// private ////////////////////////////////////////////////////////

    private static final TaskQueue m_queue = new TaskQueue();

    static {
        final Thread worker = new Thread( "TaskThreadController" ) {
            public void run() {
                while ( true ) {
                    try {
                        final Task task = m_queue.take();
                        Postponer.awaitProceed();
                        task.doTask();
                    }
                    catch ( InterruptedException e ) {
                        return;
                    }
                    catch ( Throwable t ) {
                        t.printStackTrace();
                    }
                }
            }
        };
        worker.setDaemon( true );
        worker.setPriority( Thread.MIN_PRIORITY );
        worker.start();
    }

    private TaskThreadController() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
