/*
 * Serves one client socket: it reads the client's Identifikation first, registers an
 * AnwendungInstanz and a numbered ProviderConnection record in the database, then loops over
 * further serialized objects. Beacons are echoed through the SenderQueue and refresh the stored
 * record, log4j and Lema logging events are wrapped as InternalEvent into their parser queues
 * unless too old, and a null object or any exception ends the loop. cancel, reached at the end of
 * run or from cancelIfNecessary, closes the socket, stops the sender queue, returns the
 * per-identity number at most once and stores the final record.
 */
package de.eldatro.net;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import de.eldatro.appender.ExtraInfo;
import de.eldatro.appender.Identifikation;
import de.eldatro.appender.LemaLoggingEvent;
import de.eldatro.appender.net.Beacon;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.ProviderConnection;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.queue.ConsumerQueue;
import de.eldatro.queue.parser.EventQueueLemaLoggingEvent;
import de.eldatro.queue.parser.EventQueueLoggingEvent;
import de.eldatro.queue.parser.InternalEvent;
import de.eldatro.queue.sender.SenderQueue;
import de.eldatro.thread.CancelableRunnable;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Dieser Task liest die Objekte, die ein verbundener Client sendet, und schiebt die Events in die Queue.
 */
public class ClientReaderConnectionTask implements CancelableRunnable {

    /**
     * 5 * 60 * 1000 = 300000 ms, the silence allowed to a client that announced a beacon.
     */
    private final static int ALIVE = 5 * 60 * 1000;

    /**
     * FALLS KEIN BEACON: Nach welcher Zeit ohne Loggings wird der Client als Tod erklärt?
     */
    private final static long ALIVE_OHNE_BEACON = 4l * 60l * 60l * 1000l;

    private final Logger logIntern = Logger.getLogger(ClientReaderConnectionTask.class);

    private final SocketFassade socket;
    /**
     * Null until connect has run; set by the run thread and read by cancel, toString, getName and
     * cancelIfNecessary, so the atomic references let those callers see the values on other
     * threads.
     */
    private final AtomicReference<Identifikation> identifikation;
    private final AtomicReference<ProviderConnection> providerConnection;
    private final AtomicReference<AnwendungInstanz> anwendungInstanz;

    private final EventQueueLoggingEvent queue;
    private final EventQueueLemaLoggingEvent lemaQueue;

    /**
     * Number from counter.getCount for this identity, 0 until connect; it appears in the name, in
     * each InternalEvent and in the record's SenderNr, and goes back to the counter in cancel.
     */
    private volatile int instanzConnectNr;
    /**
     * Gesetzt, solange die Nummer vergeben ist; so gibt ein zweiter cancel sie nicht noch einmal zurueck.
     */
    private final AtomicBoolean nummerVergeben = new AtomicBoolean();
    private volatile int globalConnectNr;
    /**
     * Cleared only by cancel; run tests it only between two received objects.
     */
    private volatile boolean running;
    /**
     * True before run starts and again after its cleanup, false while run works.
     */
    private volatile boolean terminated;
    private final SenderQueue senderQueue;
    private final ConnectionCounter counter;
    private final Provider<EntityManager> provEm;
    private final Provider<ApplicationDao> providerAppDao;

    /**
     * @param senderQueue   Für ausgehende Nachrichten
     * @param count         Der Counter für Verbindungen
     * @param socketFassade Der Socket, der mit dem Client verbunden ist
     */
    @Inject
    public ClientReaderConnectionTask(
            EventQueueLoggingEvent queue,
            EventQueueLemaLoggingEvent lemaQueue,
            @Assisted SenderQueue senderQueue,
            ConnectionCounter count,
            @Assisted SocketFassade socketFassade,
            Provider<EntityManager> provEm,
            Provider<ApplicationDao> providerAppDao) throws Exception {

        this.senderQueue = senderQueue;
        this.queue = queue;
        this.lemaQueue = lemaQueue;
        this.counter = count;
        this.provEm = provEm;
        this.providerAppDao = providerAppDao;

        running = true;
        this.socket = socketFassade;
        identifikation = new AtomicReference<>();
        providerConnection = new AtomicReference<>();
        anwendungInstanz = new AtomicReference<>();
        terminated = true;

    }

    /**
     * Verbinde. Dazu: Lies das Objekt [Klasse {@link Identifikation}] aus und lege die {@link AnwendungInstanz} an.
     */
    private void connect() throws IOException, ClassNotFoundException {
        // Counted on every connect attempt before the identity is read, so failed handshakes also
        // take a global number.
        globalConnectNr = counter.incMasterCount();
        logIntern.info(getName() + ": " + "Neuer Connect (GlobalNr. = " + globalConnectNr + ")");

        Object readObject = socket.readObject();
        // The first object must be an Identifikation; anything else makes the cast throw and null
        // makes the next line throw, both ending the connection through run's catch block.
        Identifikation ident = (Identifikation) readObject;
        identifikation.set(ident);
        AnwendungInstanz instanz = providerAppDao.get().create(ident.getAnwendung(), ident.getUmgebung());
        anwendungInstanz.set(instanz);
        // The number is taken before the flag is set, so cancel only ever returns a number that
        // was actually drawn.
        instanzConnectNr = counter.getCount(ident);
        nummerVergeben.set(true);
        // Must follow the number assignment, because createProviderConnection copies
        // instanzConnectNr into SenderNr.
        providerConnection.set(createProviderConnection(ident, instanz.getId()));
        logIntern.info(getName() + ": " + "Connect erledigt. " + toString());
        ExtraInfo extraInfo = ident.getExtraInfo();
        logIntern.info(getName() + ": " + "ExtraInfo: " + (extraInfo != null ? extraInfo.getProps() : "null"));

    }

    /**
     * Builds the connection record from the identity, the client's system properties in ExtraInfo
     * and the socket, and stores it in its own transaction on a fresh EntityManager; after clear
     * the returned object is detached and is later written again with merge.
     */
    private ProviderConnection createProviderConnection(Identifikation ident, int instanz) {
        EntityManager em = provEm.get();
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        ExtraInfo extraInfo = ident.getExtraInfo();
        HashMap<String, String> props = extraInfo != null ? extraInfo.getProps() : null;
        ProviderConnection providerConnection = new ProviderConnection();
        providerConnection.setAnzahlEvents(0);
        providerConnection.setAppVerion(ident.getApplikationVersion());
        providerConnection.setBeacon(ident.isHatBeacon());
        // A missing or empty host name falls back to the socket's remote address text.
        providerConnection.setClientHostname((ident.getHostname() != null && ident.getHostname().length() > 0) ? ident.getHostname() : socket.getConnectedTo().getHostAddress());
        // Without ExtraInfo, client time, max memory and every property field stay null.
        providerConnection.setClientTime(extraInfo != null ? new Timestamp(extraInfo.getCurrentTimeMillis()) : null);
        providerConnection.setMaxMemory(extraInfo != null ? Long.valueOf(extraInfo.getMaxMemory()) : null);
        providerConnection.setConnectedInSeconds(0);
        // The socket's connect time is the base from which setCloseCause computes the connected
        // seconds.
        providerConnection.setConnectionBegin(new Timestamp(socket.getConnectTime()));
        providerConnection.setConnectionEnde(null);
        providerConnection.setDisconnectionCause(null);
        providerConnection.setFileEncoding(getProperty(props, "file.encoding"));
        providerConnection.setInstanz(instanz);
        providerConnection.setJavaClassPath(getProperty(props, "java.class.path"));
        providerConnection.setJavaClassVersion(getProperty(props, "java.class.version"));
        providerConnection.setJavaVersion(getProperty(props, "java.version"));
        providerConnection.setLogVersion(ident.getLogSenderVersion());
        providerConnection.setOsName(getProperty(props, "os.name"));
        providerConnection.setOsVersion(getProperty(props, "os.version"));
        providerConnection.setUserName(getProperty(props, "user.name"));
        providerConnection.setUserDir(getProperty(props, "user.dir"));
        providerConnection.setOsArch(getProperty(props, "os.arch"));
        providerConnection.setUserCountry(getProperty(props, "user.country"));
        providerConnection.setUserLanguage(getProperty(props, "user.language"));
        providerConnection.setSenderNr(instanzConnectNr);
        providerConnection.setTrashOldEvents(0);

        try {
            em.persist(providerConnection);
            em.flush();
            transaction.commit();
            em.clear();
        } finally {
            // Still active only if persist, flush or commit threw; the rollback then discards the
            // insert before the exception leaves the method.
            if (transaction.isActive()) {
                transaction.rollback();
            }
            em.close();
        }
        return providerConnection;
    }

    private String getProperty(HashMap<String, String> props, String key) {
        return props != null ? props.get(key) : null;
    }

    /**
     * Example: before connect this gives "Socket-?-0"; afterwards the identity's short text and
     * its number take those places.
     */
    private String getName() {
        Identifikation ident = identifikation.get();
        String textShort = ident != null ? ident.toStringKurz() : "?";
        return "Socket-" + textShort + "-" + instanzConnectNr;
    }

    @Override
    public void run() {
        terminated = false;
        try {
            connect();
            // readObject blocks until the next object arrives.
            while (running) {
                Object readObject = socket.readObject();
                if (readObject instanceof Beacon) {
                    // The beacon goes back to the client through the sender queue; only the
                    // connected seconds are refreshed, and the record is stored so a beacon
                    // client's database entry stays current.
                    senderQueue.enque(readObject);
                    logIntern.info(getName() + ": " + "Beacon empfangen");
                    setCloseCause(null, false);
                    saveProviderConnection();
                } else if (readObject instanceof LoggingEvent) {
                    LoggingEvent loggingEvent = (LoggingEvent) readObject;
                    enque(loggingEvent, loggingEvent.timeStamp, queue);
                } else if (readObject instanceof LemaLoggingEvent) {
                    enque(readObject, ((LemaLoggingEvent) readObject).getDatum(), lemaQueue);
                } else if (readObject == null) {
                    logIntern.error(getName() + ": " + "Null empfangen - Beeende verbidung");
                    setCloseCause("Null empfangen", true);
                    break;
                } else {
                    logIntern.error(getName() + ": " + "Class nicht bekannt: " + readObject.getClass());
                }

            }
            // running is false only when cancel ran from elsewhere while the loop was active.
            if (!running) {
                setCloseCause("Cancel", true);
            }
        } catch (Exception e) {
            String message = getMessage(e);
            // End of stream and socket errors are the usual disconnects, logged without stack
            // trace; other failures get the trace at warn level.
            if (e instanceof EOFException || e instanceof SocketException) {
                logIntern.info(getName() + ": " + message);
            } else {
                logIntern.warn(getName() + ": " + message, e);
            }

            setCloseCause(message, true);
        }

        // Reached on every exit path; cancel may already have run from cancelIfNecessary, which
        // the nummerVergeben flag accounts for.
        cancel();
        logIntern.info(getName() + ": " + "SocketNode " + getName() + " (GlobalNr = " + globalConnectNr + ") geschlossen");
        // Set last, after cleanup, so a caller seeing true knows cancel has finished for this run.
        terminated = true;
    }

    /**
     * Example: an EOFException without message gives "java.io.EOFException"; one with message
     * "Connection reset" gives its class name, a colon and that text.
     */
    private String getMessage(Exception e) {
        return e.getClass().getName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    /**
     * Does nothing before the record exists. With setEnde false only the duration changes; with
     * true the cause and end time are written too. Example: begin 1000000 ms, now 1150900 ms gives
     * 150900 ms and, after integer division, 150 seconds.
     */
    private void setCloseCause(String cause, boolean setEnde) {
        ProviderConnection aktProviderConnection = providerConnection.get();
        if (aktProviderConnection != null) {
            long ende = System.currentTimeMillis();
            if (setEnde) {
                aktProviderConnection.setDisconnectionCause(cause);
                aktProviderConnection.setConnectionEnde(new Timestamp(ende));
            }
            aktProviderConnection.setConnectedInSeconds((int) ((ende - aktProviderConnection.getConnectionBegin().getTime()) / 1000l));
        }
    }

    /**
     * Empfangene Events in die Queue schieben.
     *
     * @param event Das Event
     */

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void enque(Object event, long timeStamp, ConsumerQueue queue) {
        ProviderConnection con = providerConnection.get();
        // LogEventDao.istOld judges the event's own timestamp; old events are not queued and only
        // counted in TrashOldEvents. The record is used without a null check because enque is only
        // called from the loop after connect has set it.
        if (!LogEventDao.istOld(timeStamp)) {
            Identifikation ident = identifikation.get();
            AnwendungInstanz instanz = anwendungInstanz.get();
            InternalEvent re = new InternalEvent(event, ident, instanzConnectNr, instanz, con.getClientHostname());
            queue.enque(re);
            // These counters change only in memory; they reach the database at the next beacon or
            // at cancel.
            con.setAnzahlEvents(con.getAnzahlEvents() + 1);
        } else {
            con.setTrashOldEvents(con.getTrashOldEvents() + 1);
        }
    }

    /**
     * Can run twice, from run's end and from cancelIfNecessary on another thread; the steps run
     * again on a second call except returning the number, which the flag limits to once.
     */
    @Override
    public void cancel() {
        logIntern.info("Cancel requested");
        running = false;
        socket.close();
        senderQueue.cancel();
        Identifikation ident = identifikation.get();
        // Ohne Identifikation wurde noch keine Nummer vergeben; eine vergebene nur einmal zurueckgeben
        if (ident != null && nummerVergeben.getAndSet(false)) {
            counter.returnCount(ident, instanzConnectNr);
        }
        // Stores the last state, including any close cause run set before calling cancel.
        saveProviderConnection();
    }

    /**
     * Writes the current record with merge in a new transaction, since clear left it detached; any
     * failure is logged, not thrown, so beacon handling and cancel carry on.
     */
    private void saveProviderConnection() {
        try {
            ProviderConnection aktProConnection = providerConnection.get();
            if (aktProConnection != null) {
                EntityManager em = provEm.get();
                EntityTransaction transaction = em.getTransaction();
                transaction.begin();
                try {
                    em.merge(aktProConnection);
                    em.flush();
                    transaction.commit();
                    em.clear();
                } finally {
                    if (transaction.isActive()) {
                        transaction.rollback();
                    }
                    em.close();
                }
            }
        } catch (Exception e) {
            logIntern.error(getName() + ": " + "ProviderConnection konnte nicht gespeichert werden", e);
        }
    }

    /**
     * Text shown per client by LemaStatus.getConnectedClients; the socket times are read by Date
     * as epoch milliseconds.
     */
    @Override
    public String toString() {
        Identifikation ident = identifikation.get();
        String zusatzText = ident != null ? (" - " + ident.toStringZusatztext()) : "";
        String datum = "" + new Date(socket.getLastEventTime());
        String connect = "" + new Date(socket.getConnectTime());
        return getName() + " (Connect: " + connect + ", Last: " + datum + ", Running=" + running + ")" + zusatzText;
    }

    /*
     * In regelmaessigen Abstaenden wird dieser Methode aufgerufen. Wenn die
     * letzte Meldung vor mehr als ALIVE Millisekunden (ohne Beacon: ALIVE_OHNE_BEACON)
     * empfangen wurde, wird der Socket geschlossen
     */
    @Override
    public void cancelIfNecessary() {
        // Example: a last event 360000 ms ago exceeds ALIVE (300000), so a beacon client is
        // cancelled; a client without beacon stays until more than 14400000 ms, four hours, have
        // passed.
        long millisSeitletztemEvent = System.currentTimeMillis() - socket.getLastEventTime();
        long sekunden = millisSeitletztemEvent / 1000l;
        if (millisSeitletztemEvent > ALIVE) {
            Identifikation ident = identifikation.get();
            // Before connect the identity is null and the client is judged by the four-hour limit.
            if (ident != null && ident.isHatBeacon()) {
                logIntern.warn("Tot (" + sekunden + " Sek. > " + (ALIVE / 1000) + " Sek.)" + toString());
                cancel();
            } else {
                if (millisSeitletztemEvent > ALIVE_OHNE_BEACON) {
                    logIntern.warn("Vermutlich Tot [kein Becon] (" + sekunden + " Sek. > " + (ALIVE_OHNE_BEACON / 1000l) + " Sek.)" + toString());
                    cancel();
                } else {
                    logIntern.info("OK [kein Becon] (" + sekunden + " Sek.) " + toString());
                }
            }
        } else {
            logIntern.info("OK (" + sekunden + " Sek.) " + toString());
        }
    }

    public Identifikation getIdentifikation() {
        return identifikation.get();
    }

    /**
     * Id der aktuellen Instanz, null vor dem Connect.
     */
    public Integer getAnwendungInstanz() {
        AnwendungInstanz instanz = anwendungInstanz.get();
        return instanz != null ? instanz.getId() : null;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Ladet die AnwendungInstanz neu
     *
     * @param anwendung ID der Anwendung, deren Instanz neu geladen werden soll
     */
    public void resetAnwendungInstanz(String anwendung) {
        // Replaces the held instance with a fresh load only when its application id equals the
        // given one; a null from find keeps the old instance. anwendung must not be null, as
        // equals is called on it.
        AnwendungInstanz aktAnwendungInstanz = anwendungInstanz.get();
        if (aktAnwendungInstanz != null && anwendung.equals(aktAnwendungInstanz.getAnwendung().getId())) {
            AnwendungInstanz find = providerAppDao.get().find(aktAnwendungInstanz.getId());
            if (find != null) {
                anwendungInstanz.set(find);
            }
        }
    }

}
