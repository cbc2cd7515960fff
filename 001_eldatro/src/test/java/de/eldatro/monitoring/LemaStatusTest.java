/*
 * Checks that the server's JMX MBeans report live values. It reads the queue counters, the misses
 * of the MeldungKurz id cache and the Hibernate insert count. Then it sends one ERROR event with a
 * new text and expects each value to have grown.
 */
package de.eldatro.monitoring;

import static de.eldatro.test.LemaServer.warte;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.stubs.LogSender;
import de.eldatro.test.LemaServer;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J17: die MBeans von AppListenerReceiver zeigen Live-Werte.
 */
@ExtendWith(LemaServer.class)
class LemaStatusTest {
    private static final String APP = "J17STATUS";

    @Test
    void mbeansZeigenLiveWerte() throws Exception {
        LemaServer.regel(APP, 0, false, ".*", "${MeldungKurz}");
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName status = new ObjectName("lema:type=LemaStatus");
        ObjectName cache = new ObjectName("lema:type=IdCache,application=MeldungKurz");
        ObjectName hibernate = new ObjectName("Hibernate:type=statistics,application=lema");
        // These are snapshots taken before sending. Events from other tests can only raise the
        // counters, so the greater-than checks still hold.
        long events = (Long) mbeans.getAttribute(status, "EventQueueCounter");
        long gespeichert = (Long) mbeans.getAttribute(status, "DbSaveQueueCounter");
        long gelabelt = (Long) mbeans.getAttribute(status, "LabelingQueueCounter");
        int misses = (Integer) mbeans.getAttribute(cache, "Misses");
        long inserts = (Long) mbeans.getAttribute(hibernate, "EntityInsertCount");

        try (LogSender sender = LemaServer.sender(APP, 1701)) {
            // nanoTime makes the text new, so the id cache cannot already hold it.
            sender.zeile("log ERROR J17 " + System.nanoTime());
            // Waits while the sender is still open until the client appears among ConnectedClients
            // as J17STATUS-1701.
            warte("verbunden", () -> Arrays.toString((String[]) mbeans.getAttribute(status, "ConnectedClients")).contains("J17STATUS-1701"));
        }

        // Only the labeling counter is polled. The other assertions expect the earlier counters to
        // have grown by then.
        warte("gelabelt", () -> (Long) mbeans.getAttribute(status, "LabelingQueueCounter") > gelabelt);
        assertTrue((Long) mbeans.getAttribute(status, "EventQueueCounter") > events);
        assertTrue((Long) mbeans.getAttribute(status, "DbSaveQueueCounter") > gespeichert);
        assertTrue((Integer) mbeans.getAttribute(cache, "Misses") > misses);
        assertTrue((Long) mbeans.getAttribute(hibernate, "EntityInsertCount") > inserts);
    }
}
