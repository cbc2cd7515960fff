package de.eldatro.stubs;

import de.eldatro.appender.ExtraInfo;
import de.eldatro.appender.Identifikation;
import de.eldatro.appender.LoggingEventFactory;
import de.eldatro.appender.net.Beacon;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;

/**
 * STAND-IN fuer eine loggende Anwendung (die Anwendung, die den Appender aus 003_appender nutzt).
 * Schreibt eine Identifikation auf den Log-Socket, danach je Eingabezeile ein Objekt:
 * <pre>
 * log LEVEL Text          log4j LoggingEvent
 * exception LEVEL Text    log4j LoggingEvent mit RuntimeException(Text)
 * lema LEVEL Text         LemaLoggingEvent aus LoggingEventFactory
 * extended LEVEL Text     ExtendedLoggingEvent aus LoggingEventFactory
 * mdc Schluessel Wert     MDC-Wert fuer die folgenden Events (modul, user, session, ...)
 * beacon                  Beacon senden und das Echo des Servers ausgeben
 * </pre>
 * Aufruf: LogSender host port anwendung umgebung
 */
public class LogSender implements Closeable {
    private static final Logger LOG = Logger.getLogger(LogSender.class);

    private final Socket socket;
    private final ObjectOutputStream oos;
    private ObjectInputStream ois;

    public LogSender(String host, int port, String anwendung, int umgebung) throws IOException {
        socket = new Socket(host, port);
        oos = new ObjectOutputStream(socket.getOutputStream());
        send(new Identifikation(anwendung, umgebung, "1.0", InetAddress.getLocalHost().getHostName(), "stub-1.0", true, new ExtraInfo()));
    }

    public void send(Object objekt) throws IOException {
        oos.writeObject(objekt);
        oos.flush();
        oos.reset();
    }

    /**
     * Sendet einen Beacon und liefert das Echo des Servers.
     */
    public Object beacon() throws IOException, ClassNotFoundException {
        send(new Beacon());
        if (ois == null) {
            ois = new ObjectInputStream(socket.getInputStream());
        }
        return ois.readObject();
    }

    /**
     * Verarbeitet eine Eingabezeile (siehe Klassenkommentar); liefert das Beacon-Echo oder null.
     */
    public Object zeile(String zeile) throws IOException, ClassNotFoundException {
        String[] teile = zeile.trim().split("\\s+", 3);
        String text = teile.length > 2 ? teile[2] : "";
        switch (teile[0]) {
            case "beacon":
                return beacon();
            case "mdc":
                MDC.put(teile[1], text);
                return null;
            case "log":
                send(event(Level.toLevel(teile[1]), text, null));
                return null;
            case "exception":
                send(event(Level.toLevel(teile[1]), text, new RuntimeException(text)));
                return null;
            case "lema":
                send(LoggingEventFactory.createLemaLoggingEvent(Level.toLevel(teile[1]).toInt(), text));
                return null;
            case "extended":
                send(LoggingEventFactory.createExtendedLoggingEvent(Level.toLevel(teile[1]), text, null));
                return null;
            default:
                throw new IllegalArgumentException("Unbekannte Zeile: " + zeile);
        }
    }

    private LoggingEvent event(Level level, String text, Throwable t) {
        LoggingEvent event = new LoggingEvent(Logger.class.getName(), LOG, level, text, t);
        // Ort wie beim SocketAppender mit LocationInfo=true vor dem Senden bestimmen
        event.getLocationInformation();
        return event;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        try (LogSender sender = new LogSender(args[0], Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]));
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String zeile;
            while ((zeile = in.readLine()) != null) {
                if (!zeile.trim().isEmpty()) {
                    Object echo = sender.zeile(zeile);
                    if (echo != null) {
                        System.out.println("Echo: " + echo);
                    }
                }
            }
        }
    }
}
