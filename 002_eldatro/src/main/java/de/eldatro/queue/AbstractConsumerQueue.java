/*
 * Bounded producer/consumer queue whose single consumer loop, run, is handed to the pool by the
 * constructor. Producers call enque; with drainSize above one the loop takes batches for
 * consume(List), otherwise single elements for consume(P). A full queue evicts its oldest element
 * to onFull. cancel clears running and inserts the Pill marker, and the loop then ends and sets
 * isTerminated.
 */
package de.eldatro.queue;

import de.eldatro.thread.QueueConsumerThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public abstract class AbstractConsumerQueue<P> implements ConsumerQueue<P> {

    private final int drainSize;
    private final boolean istDraining;
    /**
     * Typed Object rather than P so the Pill marker can sit among the products.
     */
    private final BlockingQueue<Object> queue;
    private volatile boolean running;
    private volatile boolean isTerminated;
    private final Logger log;
    private volatile long consumedProducts;
    private volatile int errorCount;

    public AbstractConsumerQueue(QueueConsumerThreadPool exec, Logger log,
            int size, int drainSize) {
        this.log = log;
        queue = new ArrayBlockingQueue<Object>(size);
        this.drainSize = drainSize;
        // A drainSize of 0 or 1 selects single mode; the single-queue subclass passes 0.
        this.istDraining = drainSize > 1;
        // The loop is handed to the pool here, so it may start before subclass constructors
        // finish.
        exec.execute(this);
    }

    @Override
	public void enque(Collection<P> products) {
        for (P product : products) {
            enque(product);
        }
    }
    
    @Override
	public void enque(P... products) {
        for (P product : products) {
            enque(product);
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    enum Posion {
        Pill;
    }

    @Override
	public void enque(P product) {
        if (product != null) {
            // Example with capacity 2 holding [a, b]: enque(c) polls a, hands it to onFull, then
            // offers c, leaving [b, c].
            while (!queue.offer(product)) {
                Object peek = queue.peek();
                // A Pill at the head is kept so that shutdown still happens; the new product goes
                // to onFull instead and is not queued.
                if (peek == Posion.Pill) {
                    onFull(product);
                    return;
                } else {
                    @SuppressWarnings("unchecked")
                    P poll = (P) queue.poll();
                    onFull(poll);
                }
            }
        } else {
            throw new IllegalArgumentException("Null ist nicht zugelassen");
        }
    }

    @Override
	public void run() {

        running = true;
        isTerminated = false;
        log.info("Queue started.");

        Object tookOne = null;
        ArrayList<Object> takenProducts = null;

        try {
            while (running) {

                // hole ersten Auftrag oder block
                if (istDraining) {
                    takenProducts = takeAndDrain();
                } else {
                    tookOne = take();
                }
                // If the Pill was among the taken elements, or cancel ran meanwhile, nothing taken
                // is consumed; in drain mode that includes the real products in the same batch.
                if (!running) {
                    continue;
                }

                try {
                    // delegiere Auftrag
                    if (istDraining) {
                        @SuppressWarnings("unchecked")
                        List<P> products = (List<P>) (List<?>) takenProducts;

                        consume(products);
                        consumedProducts += takenProducts.size();
                        if (log.isInfoEnabled()) {
                            log.info("Produkte (" + takenProducts.size()
                                    + ") erledigt, Size: " + queue.size());
                        }
                    } else {
                        @SuppressWarnings("unchecked")
                        P product = (P) tookOne;
                        consume(product);
                        ++consumedProducts;
                    }
                } catch (Exception e) {
                    // A failing consume is logged with the class of the first element and counted
                    // in errorCount, not in consumedProducts, and the loop goes on.
                    Class<?> clazz;
                    if (istDraining) {
                        clazz = takenProducts.get(0).getClass();
                    } else {
                        clazz = tookOne.getClass();
                    }
                    log.error("Fehler bei der Verarbeitung von '" + clazz + "'", e);
                    errorCount++;
                }
            }
        } catch (InterruptedException e) {
            log.info("Queue unterbrochen.");
            running  = false;
        }

        log.info("Queue beendet.");
        // Reached both after the Pill and after an interrupt of the pool thread.
        isTerminated = true;
    }

    public long getConsumedProducts() {
        return consumedProducts;
    }

    private Object take() throws InterruptedException {
        Object product = queue.take();
        if (product == Posion.Pill) {
            running  = false;
        }
        return product;
    }

    private ArrayList<Object> takeAndDrain() throws InterruptedException {
        // Blocks only for the first element; drainTo then adds at most drainSize - 1 already
        // queued ones, so drainSize 10 with 3 waiting gives a batch of 3.
        Object product = queue.take();
        ArrayList<Object> products = new ArrayList<Object>(drainSize);
        products.add(product);
        queue.drainTo(products, drainSize - 1);
        for (Object p : products) {
            if (p == Posion.Pill) {
                running  = false;
                break;
            }
        }
        return products;
    }

    /**
     * Default bodies throw, so each mode needs its matching overload overridden.
     */
    void consume(List<P> products) {
        throw new UnsupportedOperationException();
    }

    void consume(P product) {
        throw new UnsupportedOperationException();
    }

    protected void onFull(P produkt) {
    }

    @Override
	public void cancel() {
        // Running is cleared before the Pill goes in; on a full queue the oldest products are
        // discarded, without onFull, until the Pill fits.
        running = false;
        while (!queue.offer(Posion.Pill)) {
            queue.poll();
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + queue.size();
    }

    @Override
	public void cancelIfNecessary() {
        // Only logs the class name and queue length, when info is enabled and the queue is not
        // empty.
        if (log.isInfoEnabled() && queue.size() > 0) {
            log.info(toString());
        }
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public boolean isTerminated() {
        return isTerminated;
    }
}
