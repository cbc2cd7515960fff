/*
 * Thread pool that accepts tasks of only one CancelableRunnable subtype and registers each task
 * while it runs. beforeExecute and afterExecute keep the synchronized task list and the counter in
 * step. The cleanup thread and closeAll work on array snapshots from copyTasks, so running tasks
 * can finish and unregister in the meantime. shutdown acts once: it stops the cleanup thread,
 * refuses new work, cancels all registered tasks in parallel and falls back to shutdownNow if any
 * are still registered afterwards.
 */
package de.eldatro.thread;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * ThreadPoolExecutor that keeps track of its running tasks, periodically
 * cancels them where necessary and cancels all of them on shutdown.
 * 
 */
public class CancelableThreadPool<T extends CancelableRunnable> extends ThreadPoolExecutor {
    /**
     * Creates non-daemon, normal-priority threads named pool-<name>-thread-1, -2 and so on, in the
     * security manager's thread group if one is installed, otherwise in the creating thread's
     * group.
     */
    static class DefaultThreadFactory implements ThreadFactory {
        final ThreadGroup   group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String        namePrefix;

        DefaultThreadFactory(final String name) {

            final SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + name + "-thread-";
        }

        @Override
        public Thread newThread(final Runnable r) {

            // A stack size of 0 tells Thread to ignore that parameter; daemon status and priority
            // inherited from the creating thread are reset below.
            final Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    private final Logger            log              = Logger.getLogger(getClass());
    private final List<T>           tasks            = Collections.synchronizedList(new ArrayList<T>());
    private final AtomicBoolean     closed           = new AtomicBoolean(false);
    private final AtomicInteger     counter          = new AtomicInteger(0);
    private final CleanupTask       cleanup;
    private final Class<T>          clazz;
    private final Thread            cleanUpThread;
    private final String            nameCleanupThread;

    public CancelableThreadPool(final Class<T> clazz, final String name) {

        // With a SynchronousQueue no task waits in a queue: each execute hands the task to an idle
        // thread or starts a new one, beyond the five core threads without limit, and extra
        // threads end after 60 idle seconds.
        super(5, // coreSize
                Integer.MAX_VALUE, // maxSize
                60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new DefaultThreadFactory(name));
        this.clazz = clazz;
        // Initialize and start a cleanup task.
        cleanup = new CleanupTask();
        nameCleanupThread = "CleanupThread-" + name;
        cleanUpThread = new Thread(cleanup, nameCleanupThread);
        cleanUpThread.setDaemon(true);
        cleanUpThread.start();
    }

    /**
     * This cleanup task wakes up every 120 seconds and lets each registered
     * task cancel itself if necessary.
     * 
     */
    private class CleanupTask implements Runnable {

        private volatile boolean       istRunning = true;
        /**
         * Time between cleanups in milliseconds
         */
        private static final int CLEANUP_INTERVAL_IN_MILLIS = 120 * 1000;

        @Override
        public void run() {

            // As long as this task wants to go on...
            try {
                while (istRunning) {
                    // shutdown interrupts this sleep, which ends the loop through
                    // InterruptedException; the interrupt flag is restored before the thread
                    // exits.
                    Thread.sleep(CLEANUP_INTERVAL_IN_MILLIS);
                    // Try the cleanup task...
                    final T[] saveCopy = copyTasks();
                    for (final T task : saveCopy) {
                        task.cancelIfNecessary();
                    }
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public String toString() {

            return nameCleanupThread;
        }

        public void cancel() {

            istRunning = false;
        }
    }

    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {

        if (clazz.isInstance(r)) {
            // Unregisters the task whatever its outcome, since afterExecute also runs when the
            // task threw, with t set.
            tasks.remove(r);
            counter.decrementAndGet();
            log.info("Finished Task '" + r.toString() + "'. (noch aktiv: " + counter + ")");
            super.afterExecute(r, t);
        } else {
            throw new ClassCastException("Klasse " + r.getClass() + " ist nicht kompatible mit " + clazz);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void beforeExecute(final Thread t, final Runnable r) {

        super.beforeExecute(t, r);
        // Rejecting a foreign type here stops the worker from running it. Tasks must therefore
        // reach execute unwrapped, because submit wraps them in a FutureTask that fails this
        // check.
        if (clazz.isInstance(r)) {
            final T rCast = (T) r;
            tasks.add(rCast);
            counter.incrementAndGet();
            log.info("Registered Nr. (" + counter + "): " + r.toString());
        } else {
            throw new ClassCastException("Klasse " + r.getClass() + " ist nicht kompatible mit " + clazz);
        }
    }

    @Override
    public void shutdown() {

        // Close only once.
        if (!closed.getAndSet(true)) {
            // ... and shutdown the cleanup thread, in order to be able to close
            // gracefully.
            cleanup.cancel();
            cleanUpThread.interrupt();
            super.shutdown();

            // Called after super.shutdown, so execute rejects new tasks while the registered ones
            // are being cancelled.
            closeAll();

            // Falls Nicht geschlossen wurden
            if (tasks.size() > 0) {
                final T[] copyTasks = copyTasks();
                if (copyTasks.length > 0) {
                    for (final T t : copyTasks) {
                        log.warn("Task '" + t.toString() + "' ist noch nicht geschlossen.");
                    }
                    log.info("Force Shutdown");
                    super.shutdownNow();
                    try {
                        // shutdownNow interrupts the worker threads; they get up to 10 more
                        // seconds to end.
                        final boolean ok = this.awaitTermination(10, TimeUnit.SECONDS);
                        if (ok) {
                            log.info("Beendet (FORCE).");
                        } else {
                            log.error("Beenden (FORCE) erfolglos (Timeout). Still running: " + this.toString());
                        }
                    } catch (final InterruptedException e) {
                        log.info("Interrupted. Beenden unterbrochen.");
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                log.info("Beendet (Normal).");
            }
        }
    }

    /**
     * Each registered task gets its own runnable that calls cancel and then polls isTerminated
     * every 200 ms; all of these run at once in executeInParallel.
     */
    private void closeAll() {

        final T[] saveCopy = copyTasks();
        // This guard also keeps executeInParallel from creating a fixed pool of size 0, which
        // Executors rejects with IllegalArgumentException.
        if (saveCopy.length > 0) {
            log.info("Stoppe " + saveCopy.length + " Tasks vom Typ '" + clazz.getName() + "'");

            final ArrayList<Runnable> cancelTasks = new ArrayList<>(saveCopy.length);
            // Stopping all in parallel

            for (final CancelableRunnable task : saveCopy) {
                cancelTasks.add(new Runnable() {
                    @Override
                    public void run() {

                        task.cancel();
                        try {
                            while (!task.isTerminated()) {
                                Thread.sleep(200);
                            }
                        } catch (final InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                });
            }

            executeInParallel(cancelTasks);

        }
    }

    private void executeInParallel(final ArrayList<Runnable> cancelTasks) {

        // One thread per cancel task, so all cancellations progress together. They share a single
        // 5 second limit, after which shutdownNow interrupts the polling loops that are still
        // running.
        final ExecutorService pool = Executors.newFixedThreadPool(cancelTasks.size());
        try {
            for (final Runnable runnable : cancelTasks) {
                pool.execute(runnable);
            }
            pool.shutdown();
            final boolean ok = pool.awaitTermination(5, TimeUnit.SECONDS);
            if (!ok) {
                log.info("Der 'Cancel' der Tasks war NICHT erfolgreich (Timeout)");
            }
        } catch (final InterruptedException e) {
            log.info("Canceln wurde unterbrochen.");
            Thread.currentThread().interrupt();

        } finally {
            pool.shutdownNow();

        }

    }

    public int size() {

        return counter.get();
    }

    @Override
    public String toString() {

        return tasks.toString();
    }

    /**
     * Array.newInstance gives an array of the real element type, so the result can be used as T[]
     * without a ClassCastException; toArray on the synchronized list copies under its lock.
     */
    @SuppressWarnings("unchecked")
    public T[] copyTasks() {

        return tasks.toArray((T[]) Array.newInstance(clazz, 0));
    }
}
