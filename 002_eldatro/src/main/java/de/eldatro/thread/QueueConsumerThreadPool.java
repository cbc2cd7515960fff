/*
 * Singleton cancelable pool that accepts only AbstractConsumerQueue tasks, with threads named
 * pool-queue-consumer-thread-N and a cleanup thread named CleanupThread-queue-consumer.
 */
package de.eldatro.thread;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.eldatro.queue.AbstractConsumerQueue;

@Singleton
public class QueueConsumerThreadPool extends CancelableThreadPool<AbstractConsumerQueue> {

    @Inject
    public QueueConsumerThreadPool() {

        super(AbstractConsumerQueue.class, "queue-consumer");
    }

}
