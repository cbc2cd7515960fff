/*
 * Checks the whole lifecycle of the running server in one test. It first checks the state of the
 * running server. The database must hold its seed rows, and /a must reject a client without a
 * session. The log socket on port 50233, the default Quartz scheduler and three MBeans must be
 * live. It then stops the server through LemaServer and checks that the socket refuses
 * connections, the status MBean is gone and Quartz is shut down. Because the stop ends the shared
 * server, the class is ordered last.
 */
package de.eldatro.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.stubs.RichClient;
import de.eldatro.test.LemaServer;
import de.eldatro.transfer.container.AlleInstanzenLadenRequest;

import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.Socket;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * J1: Start und Stopp der Web-Anwendung. Laeuft als letzte Testklasse, weil sie den Server stoppt.
 */
@Order(Integer.MAX_VALUE)
@ExtendWith(LemaServer.class)
class AppListenerReceiverTest {

    @Test
    void startUndStopp() throws Exception {
        // Tabellen und Seed-Zeilen
        assertEquals("admin", LemaServer.wert("select password from lemauserpermission where username = ?", "ADMIN"));
        assertEquals(2, LemaServer.anzahl("select count(*) from xmlconfiguration"));
        assertEquals(Boolean.TRUE, LemaServer.wert("select editrules from lemasecurityrole where id = ?", "ADMIN"));
        // /a ohne Session
        RichClient client = LemaServer.client();
        // Without a prior login the send yields no response object; the 401 status read next shows
        // that the session check refused it.
        assertNull(client.send(new AlleInstanzenLadenRequest(false)));
        assertEquals(401, client.getStatus());
        // Log-Socket, Quartz, MBeans
        new Socket("localhost", 50233).close();
        Scheduler quartz = StdSchedulerFactory.getDefaultScheduler();
        assertTrue(quartz.isStarted());
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName status = new ObjectName("lema:type=LemaStatus");
        assertTrue(mbeans.isRegistered(status));
        assertTrue(mbeans.isRegistered(new ObjectName("lema:type=IdCache,application=Modul")));
        assertTrue(mbeans.isRegistered(new ObjectName("Hibernate:type=statistics,application=lema")));

        // Every check of the running state comes before this call. The quartz, mbeans and status
        // references are kept so that the same objects can be checked again after the stop.
        LemaServer.stop();

        assertThrows(ConnectException.class, () -> new Socket("localhost", 50233).close());
        assertFalse(mbeans.isRegistered(status));
        assertTrue(quartz.isShutdown());
    }
}
