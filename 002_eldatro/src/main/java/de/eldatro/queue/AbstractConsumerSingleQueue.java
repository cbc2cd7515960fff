/*
 * Single-item base: drainSize 0 makes istDraining false, so the loop takes one element at a time
 * and calls consume(P).
 */
package de.eldatro.queue;

import de.eldatro.thread.QueueConsumerThreadPool;

import org.apache.log4j.Logger;

/**
 * Verarbeitet Produkte einzeln
 */
public abstract class AbstractConsumerSingleQueue<P> extends AbstractConsumerQueue<P> {

    public AbstractConsumerSingleQueue(QueueConsumerThreadPool exec, Logger log,
                                       int size) {
        super(exec, log, size, 0);
    }

    @Override
    public abstract void consume(P product);
}
