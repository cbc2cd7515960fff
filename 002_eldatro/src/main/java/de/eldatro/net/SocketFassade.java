package de.eldatro.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class SocketFassade {
    private final Socket socket;
    private final ObjectInputStream ois;
    private final ObjectOutputStream oos;
    private final AtomicLong lastEventTime;
    private volatile boolean closed;
    private final long connectTime;
    private final InetAddress connectedTo;

    public SocketFassade(Socket socket) throws IOException {
        this.connectTime = System.currentTimeMillis();
        this.socket = socket;
        this.lastEventTime = new AtomicLong(connectTime);
        ois = new ObjectInputStream(new BufferedInputStream(
                socket.getInputStream()));
        oos = new ObjectOutputStream(socket.getOutputStream());
        this.connectedTo = socket.getInetAddress();
    }

    public InetAddress getConnectedTo() {
        return connectedTo;
    }

    public void close() {
        if (!closed) {
            synchronized (this) {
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
        return ois.readInt();
    }

    private void registerTime() {
        lastEventTime.set(System.currentTimeMillis());
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        registerTime();
        return ois.readObject();
    }

    public void writeObject(Object obj) throws IOException {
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
