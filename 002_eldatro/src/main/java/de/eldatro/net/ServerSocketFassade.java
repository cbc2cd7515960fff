package de.eldatro.net;

import com.google.inject.Inject;

import de.eldatro.config.ServerConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Eine Klasse, die 1. den ServerSocket verwaltet, 2. neue Verbindung
 * entgegennimmt (-> Socket) Master-Socket, der konkrete Verbindungen als
 * Sockets zurueckgibt
 */
public class ServerSocketFassade {
    private final static Logger log = Logger.getLogger(ServerSocketFassade.class);
    private final int port; // Port
    private ServerSocket serverSocket; // der Master der neu Verbindungen
    // entgegenninmmt
    private final int backlog;

    @Inject
    public ServerSocketFassade(final ServerConfig config) {
        this(config.getSocketListeningPort(), config.getSocketBacklogSize());
    }

    /**
     * backlog is passed unchanged to ServerSocket. Per the JDK, a value of 0 or less means the
     * platform default queue length.
     */
    public ServerSocketFassade(final int port, final int backlog) {
        this.port = port;
        this.backlog = backlog;
    }

    /**
     * ServerSocket schliessen
     */
    public void closeMaster()
        throws IOException {
        // Setting the field to null makes a second close a no-op.
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    /**
     * ServerSocket starten
     */
    public void connect()
        throws IOException {
        // setze den Wartequeue Parameter 'backlog' --> bis so viele Connections
        // weg werfen, wenn Server zu beschaeftigt

        serverSocket = new ServerSocket(port, backlog);
    }

    /**
     * @return the serverSocket's port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Nimm eine neue Verbindung entgegen
     */
    public SocketFassade warteAufConnection()
        throws IOException {
        // Blocks until a client connects. Throws if closeMaster ran first, either because the
        // socket is closed or because the field is now null; the server loop uses this to stop.
        Socket socket = serverSocket.accept();
        InetAddress inetAddress = socket.getInetAddress();
        log.info("Verbunden zu Client an " + inetAddress);
        log.info("Starte neuen Thread fuer den Client.");
        try {
            return new SocketFassade(socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

}
