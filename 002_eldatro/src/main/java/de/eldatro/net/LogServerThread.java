/*
 * Accepts TCP clients on its own thread and hands each accepted socket to the client connection
 * pool as a reader task, together with a sender queue made for that socket. A client that arrives
 * when the pool's active count has reached the limit is closed instead. start launches the thread.
 * Its run binds the server socket, loops on accept while run is true, and then closes the server
 * socket and shuts both thread pools down. shutdown clears run, closes the server socket so a
 * blocked accept fails, and interrupts the thread. main runs a demo server that shuts itself down
 * after 60 seconds.
 */
package de.eldatro.net;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.eldatro.config.ServerConfig;
import de.eldatro.guice.BusinessLogicModule;
import de.eldatro.queue.sender.SenderQueueFactory;
import de.eldatro.thread.ClientConnectionThreadPool;
import de.eldatro.thread.QueueConsumerThreadPool;

import java.io.IOException;

import org.apache.log4j.Logger;

@Singleton
public class LogServerThread implements Runnable {

    private static final Logger log = Logger.getLogger(LogServerThread.class);

    private final ClientConnectionThreadPool clientConnectionThreadPool;
    private final QueueConsumerThreadPool queueConsumerThreadPool;
    private final ServerSocketFassade server;

    public static void main(String[] args) {
        BusinessLogicModule.startup(true);
        LogServerThread logServer = BusinessLogicModule.create(LogServerThread.class);
        logServer.start();
        try {
            Thread.sleep(60000);
            log.info("Server ist im DEMO Modus und terminiert nach 60 Sek.");
        } catch (InterruptedException ex) {
        }
        logServer.shutdown();
    }

    /**
     * Volatile because shutdown writes it from another thread while run reads it in the accept
     * loop.
     */
    private volatile boolean run = true;

    private final ClientReaderConnectionFactory clientProvider;
    private final SenderQueueFactory senderQueueFactory;
    private final Thread lemaServerThread;
    private volatile int maxConnections;

    @Inject
    public LogServerThread(
        final ServerSocketFassade master,
        final ClientConnectionThreadPool connections,
        final QueueConsumerThreadPool consumerThreadPool,
        final ClientReaderConnectionFactory clientProvider,
        final SenderQueueFactory senderQueueFactory,
        ServerConfig serverConfig) {

        setMaxConnections(serverConfig.getMaxSocketConnections());
        lemaServerThread = new Thread(this, "LemaServerThread");
        clientConnectionThreadPool = connections;
        server = master;
        queueConsumerThreadPool = consumerThreadPool;
        this.clientProvider = clientProvider;
        this.senderQueueFactory = senderQueueFactory;
    }

    public void start() {
        lemaServerThread.start();
    }

    void join() throws InterruptedException {
        lemaServerThread.join();
    }

    @Override
    public void run() {
        try {
            // If the port cannot be bound, run is cleared, so the loop is skipped and the pools
            // are shut down at once.
            server.connect();
        } catch (Exception e) {
            log.error("Fehler allokieren des Port in LoggingServer - terminiere.", e);
            run = false;
        }
        while (run) {
            try {

                warteAufClientUndStarteThread();

            } catch (Exception e) {
                // After shutdown closes the server socket, the pending accept throws; with run
                // already false this is the normal stop and is only logged as info.
                if (run) {
                    log.error("Fehler in LoggingServer bei Warten/Verbindungsaufbau.", e);
                } else {
                    log.info("ServerSocket - Listening stopped.");
                }
                try {
                    // A 5 ms pause before the next accept keeps a repeating failure from spinning
                    // the loop at full speed.
                    Thread.sleep(5);
                } catch (InterruptedException ee) {
                }
            }

        }
        // closeMaster may already have run from shutdown; the second call does nothing because the
        // facade nulls its socket after closing it.
        closeMaster();
        stopThreadPools();
        log.info("Lema-Server ist down.");
    }

    public boolean isRun() {
        return run;
    }

    private void stopThreadPools() {
        clientConnectionThreadPool.shutdown();
        queueConsumerThreadPool.shutdown();
    }

    public void shutdown() {
        log.info("Stop Listener auf Port " + server.getPort());
        run = false;
        closeMaster();

        // The interrupt also ends early a 5 ms sleep between failed accepts.
        lemaServerThread.interrupt();

    }

    private void closeMaster() {
        if (server != null) {
            try {
                server.closeMaster();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Warte auf ein neues Connect und hole einen neuen Thread aus dem Pool
     */
    public void warteAufClientUndStarteThread()
        throws Exception {
        // warte auf einen neuen CLient
        log.info("Warte auf einen neuen Client auf Port " + server.getPort()
            + ". Anzahl verbundene Clients: "
            + clientConnectionThreadPool.size());
        SocketFassade socket = server.warteAufConnection();

        // Example: with a limit of 100, a client is taken while 99 tasks are active and is closed
        // when 100 are.
        if (clientConnectionThreadPool.getActiveCount() < maxConnections) {
            ClientReaderConnectionTask socketWorker = clientProvider.create(socket, senderQueueFactory.create(socket));

            clientConnectionThreadPool.execute(socketWorker);
        } else {
            log.error("#Clients = " + clientConnectionThreadPool.getActiveCount() + " ist >="
                + maxConnections + "! Schliesse Verbindung zu Client "
                + socket.getConnectedTo());
            socket.close();
        }
    }

    public void setMaxConnections(int maxConnections) {
        // Example: 0 or -5 become 100, while 50 stays 50.
        this.maxConnections = maxConnections < 1
            ? 100
            : maxConnections; // Standardwert bei ungueltiger Angabe
    }
}
