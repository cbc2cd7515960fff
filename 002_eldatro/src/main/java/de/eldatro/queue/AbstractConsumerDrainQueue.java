package de.eldatro.queue;

import de.eldatro.thread.QueueConsumerThreadPool;

import java.util.List;

import org.apache.log4j.Logger;

/** Versucht moeglichst viele Produkte zu ziehen und diese zu Konsumieren */
public abstract class AbstractConsumerDrainQueue<P> extends
        AbstractConsumerQueue<P> {

    /**
     * A drainSize above 1 selects batch mode; with 1 or less, the base class calls consume(P)
     * instead.
     */
    public AbstractConsumerDrainQueue(QueueConsumerThreadPool exec, Logger log,
            int size, int drainSize) {
        super(exec, log, size, drainSize);
    }

    @Override
    public abstract void consume(List<P> products);
}
