/*
 * Read-only attributes of LemaStatus: per-queue size, consumed count and error count, the save
 * queue's last timing, and the connected clients as text.
 */
package de.eldatro.monitoring;

public interface LemaStatusMBean {

    long getDbSaveQueueCounter();

    int getDbSaveQueueLastTiming();

    String[] getConnectedClients();

    int getEventQueueErrorCount();

    long getEventQueueCounter();

    int getMailQueueErrorCount();

    long getMailQueueCounter();

    int getLabelingQueueErrorCount();

    long getLabelingQueueCounter();

    int getDbSaveQueueSize();

    int getMailQueueSize();

    int getEventQueueSize();

    int getLabelingQueueSize();

    int getDbSaveErrorCount();

}
