/*
 * Collects monitoring figures from the four processing queues and the client connection thread
 * pool behind one read-only interface. Each getter reads its source on every call and stores
 * nothing itself, so values are snapshots that can change between two calls. Class and interface
 * follow the JMX standard MBean naming of class name plus MBean.
 */
package de.eldatro.monitoring;

import com.google.inject.Inject;

import de.eldatro.net.ClientReaderConnectionTask;
import de.eldatro.queue.dbsave.DbSaveQueue;
import de.eldatro.queue.label.LabelingQueue;
import de.eldatro.queue.mail.MailQueue;
import de.eldatro.queue.parser.EventQueueLoggingEvent;
import de.eldatro.thread.ClientConnectionThreadPool;

public class LemaStatus implements LemaStatusMBean {
    private final DbSaveQueue dbSaveQueue;
    private final LabelingQueue labelingQueue;
    private final EventQueueLoggingEvent eventQueue;
    private final MailQueue mailQueue;
    private final ClientConnectionThreadPool threadPool;

    @Inject
    public LemaStatus(DbSaveQueue dbSaveQueue,
                      LabelingQueue labelingQueue,
                      EventQueueLoggingEvent eventQueue,
                      MailQueue mailQueue, ClientConnectionThreadPool threadPool) {
        this.dbSaveQueue = dbSaveQueue;
        this.labelingQueue = labelingQueue;
        this.eventQueue = eventQueue;
        this.mailQueue = mailQueue;
        this.threadPool = threadPool;
    }

    /**
     * Counter getters return the queue's count of consumed products as a long; the Size getters
     * return how many entries are waiting now.
     */
    @Override
    public long getDbSaveQueueCounter() {
        return dbSaveQueue.getConsumedProducts();
    }

    @Override
    public int getDbSaveQueueLastTiming() {

        return dbSaveQueue.getLastTiming();
    }

    @Override
    public int getDbSaveQueueSize() {
        return dbSaveQueue.size();
    }

    @Override
    public int getDbSaveErrorCount() {
        return dbSaveQueue.getErrorCount();
    }


    @Override
    public int getMailQueueSize() {
        return mailQueue.size();
    }

    @Override
    public int getEventQueueSize() {
        return eventQueue.size();
    }

    @Override
    public int getLabelingQueueSize() {
        return labelingQueue.size();
    }


    public int getDbSaveQueueErrorCount() {
        return dbSaveQueue.getErrorCount();
    }

    @Override
    public long getLabelingQueueCounter() {
        return labelingQueue.getConsumedProducts();
    }

    @Override
    public int getLabelingQueueErrorCount() {
        return labelingQueue.getErrorCount();
    }

    @Override
    public long getMailQueueCounter() {
        return mailQueue.getConsumedProducts();
    }

    @Override
    public int getMailQueueErrorCount() {
        return mailQueue.getErrorCount();
    }

    @Override
    public long getEventQueueCounter() {
        return eventQueue.getConsumedProducts();
    }

    @Override
    public int getEventQueueErrorCount() {
        return eventQueue.getErrorCount();
    }

    @Override
    public String[] getConnectedClients() {
    	// One string per task returned by copyTasks, in the same order; a pool without tasks gives
    	// an empty array. Each string is the task's toString: name, connect time, last event time,
    	// running flag and, once identified, extra identity text.
    	ClientReaderConnectionTask[] tasks = threadPool.copyTasks();
        String[] back = new String[tasks.length];
        for (int i = 0; i < back.length; i++) {
        	back[i] = tasks[i].toString();
        }
        return back;
    }

}
