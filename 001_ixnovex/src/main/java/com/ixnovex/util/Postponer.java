package com.ixnovex.util;

/**
 * The <code>Postponer</code> lets work that must not be interrupted, such as
 * saving an image, hold off background jobs: between {@link #postpone()} and
 * {@link #proceed()}, jobs that call {@link #awaitProceed()} wait.
 */
public final class Postponer {

    /**
     * Hold off background jobs until the matching {@link #proceed()}.
     */
    public static synchronized void postpone() {
        ++m_postponers;
    }

    /**
     * End one {@link #postpone()}; when none is left, waiting jobs go on.
     */
    public static synchronized void proceed() {
        if ( --m_postponers == 0 )
            Postponer.class.notifyAll();
    }

    /**
     * Wait while background jobs are held off.
     */
    public static synchronized void awaitProceed() throws InterruptedException {
        while ( m_postponers > 0 )
            Postponer.class.wait();
    }

    private static int m_postponers;

    private Postponer() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
