package com.ixnovex.imageserver.util.queue;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A <code>TaskQueue</code> holds {@link Task}s by priority: the one of
 * highest priority first, and of equal priorities the one added first.
 */
public final class TaskQueue {

    /**
     * Priorities, highest first.
     */
    public static final int HIGH_PRIORITY = 0;
    public static final int GENERAL_SYNC = 1;
    public static final int LOW_PRIORITY = 2;

    /**
     * Add a task.
     *
     * @param task The {@link Task} to add.
     * @param priority Its priority.
     */
    public void add( Task task, int priority ) {
        m_queue.add( new Entry( task, priority, m_count.getAndIncrement() ) );
    }

    /**
     * Remove the tasks of a name.
     *
     * @param name The <code>toString()</code> of the tasks to remove.
     */
    public void remove( String name ) {
        m_queue.removeIf( e -> e.m_task.toString().equals( name ) );
    }

    /**
     * Take the next task, waiting for one if there is none.
     */
    public Task take() throws InterruptedException {
        return m_queue.take().m_task;
    }

    ////////// private ////////////////////////////////////////////////////////

    private static final class Entry implements Comparable<Entry> {
        Entry( Task task, int priority, long seq ) {
            m_task = task;
            m_priority = priority;
            m_seq = seq;
        }

        public int compareTo( Entry other ) {
            return m_priority != other.m_priority ?
                Integer.compare( m_priority, other.m_priority ) :
                Long.compare( m_seq, other.m_seq );
        }

        final Task m_task;
        final int m_priority;
        final long m_seq;
    }

    private final AtomicLong m_count = new AtomicLong();
    private final PriorityBlockingQueue<Entry> m_queue =
        new PriorityBlockingQueue<Entry>();
}
/* vim:set et sw=4 ts=4: */
