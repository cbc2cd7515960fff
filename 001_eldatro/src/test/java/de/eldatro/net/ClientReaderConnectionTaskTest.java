/*
 * Sends events over the log socket with LogSender and checks the rows the server writes. These are
 * logevent with its text tables, and providerconnection with the event counters and the cause of
 * each connection's end. It also checks that a silent or foreign client does not block others, and
 * that a cancelled connection's sender number is reused correctly. Further checks cover
 * EventTunerExtractDialog upper-casing a match at the start of the short message, and MDC values
 * of Lema events reaching their columns.
 */
package de.eldatro.net;

import static de.eldatro.test.LemaServer.anzahl;
import static de.eldatro.test.LemaServer.sql;
import static de.eldatro.test.LemaServer.warte;
import static de.eldatro.test.LemaServer.wert;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.appender.LoggingEventFactory;
import de.eldatro.appender.MDCEnum;
import de.eldatro.appender.MDCKey;
import de.eldatro.appender.net.Beacon;
import de.eldatro.bo.LogEventString;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.stubs.LogSender;
import de.eldatro.test.LemaServer;
import de.eldatro.thread.ClientConnectionThreadPool;
import de.eldatro.tuner.EventTunerExtractDialog;
import de.eldatro.ui.shared.ErrorLevelEnum;

import java.io.File;
import java.net.Socket;
import java.net.SocketException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J2, J3 und J19: Events ueber den Log-Socket bis in die Tabelle logevent.
 */
@ExtendWith(LemaServer.class)
class ClientReaderConnectionTaskTest {

    @Test
    void logEventsWerdenGespeichert() throws Exception {
        // One second in the past. It serves as the event time and as the lower bound of the
        // logevent queries.
        long gleich = System.currentTimeMillis() - 1000;
        String kurz = "J2 kurz " + gleich;
        // Over 1200 characters, so the message is stored in meldunglang.
        String lang = "J2 lang " + gleich + "x".repeat(1200);
        Object echo;
        try (LogSender sender = LemaServer.sender("J2SOCKET", 32)) {
            // Two rounds of three events give six events, each text twice, to show that every text
            // is stored only once.
            for (int i = 0; i < 2; i++) {
                sender.zeile("log ERROR " + kurz);
                sender.zeile("log INFO " + lang);
                sender.zeile("exception ERROR " + kurz);
            }
            for (int i = 0; i < 3; i++) {
                // Three events with the same millisecond, used for the datumunique check.
                sender.send(event(gleich, "J2 gleich"));
            }
            // Seven hours old. The connection counts it in trasholdevents as 1, while anzahlevents
            // and the rows from gleich on are 9, that is 6 + 3.
            sender.send(event(gleich - 7 * 3600 * 1000L, "J2 alt"));
            echo = sender.beacon();
        }
        assertTrue(echo instanceof Beacon);
        Object instanz = wert("select id from anwendunginstanz where anwendung_id = ? and umgebung_id = ?", "J2SOCKET", 32);
        String verbindung = " from providerconnection where id = (select max(id) from providerconnection where instanz = ?)";
        // The counters are read only once connectionende is set, after the server has closed the
        // connection.
        warte("Verbindungsende", () -> wert("select connectionende" + verbindung, instanz) != null);
        Object[] zaehler = sql("select anzahlevents, trasholdevents, disconnectioncause" + verbindung, instanz).get(0);
        assertEquals(9, zaehler[0]);
        assertEquals(1, zaehler[1]);
        assertNotNull(zaehler[2]);

        String events = " from logevent where instanz = ? and datum >= ?";
        warte("9 Events", () -> anzahl("select count(*)" + events, instanz, gleich) == 9);
        // Texte je einmal gespeichert, lange Meldung und Trace in meldunglang
        assertEquals(1, anzahl("select count(*) from meldungkurz where text = ?", kurz));
        assertEquals(1, anzahl("select count(*) from meldunglang where text = ? and md5 = md5(?) and not trace", lang, lang));
        // The long message is sent twice: one distinct meldunglang id with two references. The two
        // exception traces likewise share one row.
        assertArrayEquals(new Object[] { 1L, 2L, 1L, 2L },
                sql("select count(distinct meldunglang), count(meldunglang), count(distinct exceptionstacktrace), count(exceptionstacktrace)" + events, instanz, gleich).get(0));
        assertEquals(Boolean.TRUE, wert("select m.trace from meldunglang m join logevent e on e.exceptionstacktrace = m.id where e.instanz = ? and e.datum >= ?", instanz, gleich));
        // gleiche Millisekunde: datumUnique zaehlt hoch
        assertEquals(List.of(0L, 1L, 2L), sql("select datumunique - datum * 1000 from logevent where instanz = ? and datum = ? order by 1", instanz, gleich)
                .stream().map(zeile -> zeile[0]).toList());
    }

    @Test
    void verbindungenBleibenGetrennt() throws Exception {
        // ein Client ohne Stream-Kopf haelt die Annahme weiterer Clients nicht auf
        try (Socket stumm = new Socket("localhost", 50233)) {
            // A raw socket to port 50233 sends nothing. A normal sender still has to get its
            // beacon echo within 10 seconds.
            Object echo = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                try (LogSender sender = LemaServer.sender("J2STUMM", 36)) {
                    return sender.beacon();
                }
            });
            assertTrue(echo instanceof Beacon);
        }

        // eine Klasse, die kein Appender schickt, beendet die Verbindung
        try (LogSender sender = LemaServer.sender("J2FREMD", 37)) {
            sender.beacon();
            // A File is serialisable but not an appender class. The server ends the connection,
            // and disconnectioncause starts with java.io.InvalidClassException.
            sender.send(new File("j2"));
        } catch (SocketException e) {
            // der Server kann schon nach dem Klassenkopf schliessen
        }
        Object fremd = wert("select id from anwendunginstanz where anwendung_id = ? and umgebung_id = ?", "J2FREMD", 37);
        String verbindung = " from providerconnection where id = (select max(id) from providerconnection where instanz = ?)";
        warte("Verbindungsende", () -> wert("select connectionende" + verbindung, fremd) != null);
        assertTrue(((String) wert("select disconnectioncause" + verbindung, fremd)).startsWith("java.io.InvalidClassException"));

        // Watchdog und Lese-Thread beenden dieselbe Verbindung: ihre Nummer wird nur einmal frei
        try (LogSender erster = LemaServer.sender("J2NUMMER", 38)) {
            erster.beacon();
            Object instanz = wert("select id from anwendunginstanz where anwendung_id = ? and umgebung_id = ?", "J2NUMMER", 38);
            // Cancels the reader task of this instance and waits for it to end while the first
            // sender stays open. Two new connections then have to hold sender numbers 1 and 2.
            for (ClientReaderConnectionTask task : LemaServer.get(ClientConnectionThreadPool.class).copyTasks()) {
                if (instanz.equals(task.getAnwendungInstanz())) {
                    task.cancel();
                    warte("Lese-Thread beendet", task::isTerminated);
                }
            }
            try (LogSender zweiter = LemaServer.sender("J2NUMMER", 38); LogSender dritter = LemaServer.sender("J2NUMMER", 38)) {
                zweiter.beacon();
                dritter.beacon();
                assertEquals(List.of(1, 2), sql("select sendernr from providerconnection where instanz = ? and connectionende is null order by 1", instanz)
                        .stream().map(zeile -> zeile[0]).toList());
            }
        }
    }

    @Test
    void dialogAusKurzemTrefferAmAnfang() {
        LogEventString pe = LogEventString.create(ErrorLevelEnum.ERROR, 0, "J2", 1, "J2", 1, "1", "j2");
        pe.setMeldungKurz("d1 Fehler");
        // tune gets a null LoggingEvent. It fills Modul from the match d1 at the start of d1
        // Fehler, upper-cased to D1.
        new EventTunerExtractDialog("d\\d", false).tune((LoggingEvent) null, pe);
        assertEquals("D1", pe.get(IdTextEnum.Modul));
    }

    private static LoggingEvent event(long zeit, String text) {
        return new LoggingEvent(Logger.class.getName(), Logger.getLogger("J2"), zeit, Level.ERROR, text, null);
    }

    @Test
    void lemaEventsWerdenGespeichert() throws Exception {
        String text = "J3 " + System.currentTimeMillis();
        // These MDC values go into each event created below. finally clears them so later tests
        // see none.
        MDCEnum.modul.put("J3MOD");
        MDC.put(MDCKey.USER, "j3user");
        MDC.put(MDCKey.SESSION, "j3session");
        MDC.put(MDCKey.TYPE, "j3typ");
        MDC.put(MDCKey.SUBKOMPONENT, "j3sub");
        MDC.put(MDCKey.SERVER_ID, "j3server");
        MDC.put(MDCKey.CLIENT_ID, "j3client");
        try (LogSender sender = LemaServer.sender("J3LEMA", 33)) {
            sender.send(LoggingEventFactory.createLemaLoggingEvent(Level.ERROR_INT, text + " lema"));
            sender.send(LoggingEventFactory.createExtendedLoggingEvent(Level.WARN, text + " extended", null));
        } finally {
            MDC.clear();
        }
        String felder = "select mo.text, u.text, s.text, kl.text, sk.text, sv.text, c.text, mn.text, e.level from logevent e"
                + " join meldungkurz m on m.id = e.meldungkurz left join modul mo on mo.id = e.modul left join userid u on u.id = e.userid"
                + " left join sessionid s on s.id = e.sessionid left join klassifizierung kl on kl.id = e.klassifizierung"
                + " left join subkomponente sk on sk.id = e.subkomponente left join serverid sv on sv.id = e.serverid"
                + " left join clientid c on c.id = e.clientid left join methodname mn on mn.id = e.methodname where m.text = ?";
        warte("beide Events", () -> sql(felder, text + " lema").size() + sql(felder, text + " extended").size() == 2);
        // The Lema event carries all MDC fields and the calling method name. 40000 is log4j's
        // ERROR level, and 30000 below is WARN.
        assertArrayEquals(new Object[] { "J3MOD", "j3user", "j3session", "j3typ", "j3sub", "j3server", "j3client", "lemaEventsWerdenGespeichert", 40000 },
                sql(felder, text + " lema").get(0));
        Object[] extended = sql(felder, text + " extended").get(0);
        // For the extended event, only the first five fields are compared.
        assertArrayEquals(new Object[] { "J3MOD", "j3user", "j3session", "j3typ", "j3sub" }, Arrays.copyOf(extended, 5));
        assertEquals(30000, extended[8]);
    }
}
