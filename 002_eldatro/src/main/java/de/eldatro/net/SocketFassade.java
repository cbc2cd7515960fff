/*
 * Wraps one accepted socket in a pair of Java object streams, with a whitelist for deserialization
 * and a timestamp of the latest read. The constructor opens only the output stream. The input
 * stream, and with it the blocking header read, is created on the first readInt or readObject.
 * Each read stores its start time in lastEventTime, which callers can set against connectTime.
 * Every write is flushed and then reset.
 */
package de.eldatro.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class SocketFassade {
    /**
     * Nur die Klassen, die ein Appender schickt (Identifikation, Events, Beacon), und ihre JDK-Felder.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "de.eldatro.**;org.apache.log4j.**;java.lang.*;java.util.*;!*");
    private final Socket socket;
    private ObjectInputStream ois;
    private final ObjectOutputStream oos;
    /**
     * Starts at connectTime, so a connection that never read reports the moment it connected; it
     * is atomic because reads set it while getLastEventTime reads it.
     */
    private final AtomicLong lastEventTime;
    private volatile boolean closed;
    private final long connectTime;
    private final InetAddress connectedTo;

    public SocketFassade(Socket socket) throws IOException {
        this.connectTime = System.currentTimeMillis();
        this.socket = socket;
        this.lastEventTime = new AtomicLong(connectTime);
        oos = new ObjectOutputStream(socket.getOutputStream());
        this.connectedTo = socket.getInetAddress();
    }

    public InetAddress getConnectedTo() {
        return connectedTo;
    }

    public void close() {
        if (!closed) {
            synchronized (this) {
                // Each stream closes in its own try, so a failure on one still lets the socket
                // close; before the first read ois is still null, and that exception is swallowed
                // too.
                try {
                    ois.close();
                } catch (Exception e) {
                }
                try {
                    oos.close();
                } catch (Exception e) {
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public int readInt() throws IOException {
        registerTime();
        return ois().readInt();
    }

    /**
     * Der Stream-Kopf wird erst beim ersten Lesen im Thread der Verbindung gelesen, nicht im
     * Accept-Thread, der sonst auf einen stummen Client wartet.
     */
    private ObjectInputStream ois() throws IOException {
        if (ois == null) {
            ois = new ObjectInputStream(new BufferedInputStream(
                    socket.getInputStream()));
            ois.setObjectInputFilter(FILTER);
        }
        return ois;
    }

    private void registerTime() {
        lastEventTime.set(System.currentTimeMillis());
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        registerTime();
        return ois().readObject();
    }

    public void writeObject(Object obj) throws IOException {
        // Resetting after the flush drops the stream's handle table, so an object written again
        // goes out with its current fields instead of as a back-reference.
        oos.writeObject(obj);
        oos.flush();
        oos.reset();
    }

    public long getLastEventTime() {
        return lastEventTime.get();
    }

    public long getConnectTime() {
        return connectTime;
    }
}
