/*
 * Logs one info message with the current sizes of the event queue and the labeling queue plus the
 * client pool's toString, each on its own line. All three sources are injected, and the text is
 * rebuilt on every print call.
 */
package de.eldatro.net;

import com.google.inject.Inject;

import de.eldatro.queue.label.LabelingQueue;
import de.eldatro.queue.parser.EventQueueLoggingEvent;
import de.eldatro.thread.ClientConnectionThreadPool;

import org.apache.log4j.Logger;

public class StatusPrinter {

    private final EventQueueLoggingEvent eventQueue;
    private final LabelingQueue labelingQueue;
    private final ClientConnectionThreadPool threadPool;

    @Inject
    public StatusPrinter(final EventQueueLoggingEvent eventQueue, final LabelingQueue labelingQueue, ClientConnectionThreadPool threadPool) {
        this.eventQueue = eventQueue;
        this.labelingQueue = labelingQueue;
        this.threadPool = threadPool;
    }

    private static final Logger log = Logger.getLogger(StatusPrinter.class);

    public void print() {
        log.info(getStatus());
    }

    private String getStatus() {
        StringBuilder result = new StringBuilder();
        // The values are read one after another rather than as one snapshot, so they may reflect
        // slightly different moments.
        result.append("EventQueue: ").append(eventQueue.size()).append("\n");
        result.append("LabelQueue: ").append(labelingQueue.size()).append("\n");
        result.append("ThreadPool: ").append(threadPool.toString()).append("\n");
        return result.toString();
    }

}
