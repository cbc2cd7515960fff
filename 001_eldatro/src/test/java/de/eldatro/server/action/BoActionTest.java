/*
 * Exercises the request actions that RichClient sends to /a: loading instance rows with or without
 * event counts, loading business objects per type and role, saving and deleting them, and the
 * per-user action log in the serveraction table. Two log senders, J7APP and J7APPX in environment
 * 71, connect once in verbinden and stay open until trennen. Their instance rows therefore count
 * as connected, and the J7APP instance id is stored once in the shared field instanz. The admin
 * client may see everything, while wenig is logged in with the restricted role from
 * LoginActionTest. verbindungsInstanz reads by reflection the instance object held by a live
 * connection task, so saves are checked in the open connection as well as in the database.
 */
package de.eldatro.server.action;

import static de.eldatro.test.LemaServer.admin;
import static de.eldatro.test.LemaServer.anzahl;
import static de.eldatro.test.LemaServer.get;
import static de.eldatro.test.LemaServer.sender;
import static de.eldatro.test.LemaServer.sql;
import static de.eldatro.test.LemaServer.warte;
import static de.eldatro.test.LemaServer.wert;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.AnwendungUmgebung;
import de.eldatro.bo.Configuration;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.bo.MailLog;
import de.eldatro.bo.ProviderConnection;
import de.eldatro.bo.ServerAction;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.net.ClientReaderConnectionTask;
import de.eldatro.stubs.LogSender;
import de.eldatro.stubs.RichClient;
import de.eldatro.test.LemaServer;
import de.eldatro.thread.ClientConnectionThreadPool;
import de.eldatro.transfer.ErrorResponseContainer;
import de.eldatro.transfer.container.AlleInstanzenLadenRequest;
import de.eldatro.transfer.container.AlleInstanzenLadenResponse;
import de.eldatro.transfer.container.BosLadenRequest;
import de.eldatro.transfer.container.BosLadenResponse;
import de.eldatro.transfer.container.DeleteBoRequest;
import de.eldatro.transfer.container.DeleteBoResponse;
import de.eldatro.transfer.container.LabelDetailsNachladenRequest;
import de.eldatro.transfer.container.LabelDetailsNachladenResponse;
import de.eldatro.transfer.container.SaveBoRequest;
import de.eldatro.transfer.to.InstanzRow;
import de.eldatro.transfer.to.ProviderConnectionFilter;
import de.eldatro.transfer.to.ServerActionFilter;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J7-J10 und J14: Instanzen und Business-Objekte ueber /a laden, speichern und loeschen; das Protokoll
 * der Anfragen. J7APP und J7APPX (Umgebung 71) bleiben waehrend der Klasse verbunden.
 */
@ExtendWith(LemaServer.class)
class BoActionTest {
    /**
     * Log connection for J7APP in environment 71; it produces the events the tests count. It stays
     * open for the whole class.
     */
    private static LogSender sender;
    /**
     * Second connection in the same environment, for J7APPX. Its id starts with J7APP, so it shows
     * that the restricted role sees J7APP but not this application.
     */
    private static LogSender andere;
    /**
     * Database id of the J7APP/71 instance, looked up only after both beacons have been sent.
     */
    private static Integer instanz;
    private static RichClient admin;
    /**
     * Client logged in with the restricted user from LoginActionTest.eingeschraenkt; it checks
     * which rows and types a limited role gets.
     */
    private static RichClient wenig;

    @BeforeAll
    static void verbinden() throws Exception {
        // Each sender sends a beacon before the instance id is read, so the connection has
        // announced itself before the lookup runs.
        sender = sender("J7APP", 71);
        sender.beacon();
        andere = sender("J7APPX", 71);
        andere.beacon();
        instanz = instanz("J7APP", 71);
        admin = admin();
        wenig = LoginActionTest.eingeschraenkt();
    }

    @AfterAll
    static void trennen() throws IOException {
        sender.close();
        andere.close();
    }

    /**
     * Returns the id of the anwendunginstanz row for an application id and an environment id, cast
     * to Integer.
     */
    private static Integer instanz(String anwendung, int umgebung) throws Exception {
        return (Integer) wert("select id from anwendunginstanz where anwendung_id = ? and umgebung_id = ?", anwendung, umgebung);
    }

    /**
     * Sendet ein Event und wartet, bis es gespeichert ist.
     */
    private static void ereignis(LogSender logSender, Integer id) throws Exception {
        // Counting before sending lets the wait require exactly one new row for this instance; for
        // example, 4 rows before means waiting until there are 5.
        String events = "select count(*) from logevent where instanz = ?";
        long vorher = anzahl(events, id);
        logSender.zeile("log ERROR ereignis " + id);
        // Blocks through warte until the count reaches vorher + 1; the text labels the wait.
        warte("Event der Instanz " + id, () -> anzahl(events, id) == vorher + 1);
    }

    /**
     * The counts flag is the request's only argument. With false the tests below see a count of 0
     * and no last event.
     */
    private static List<InstanzRow> zeilen(RichClient client, boolean counts) throws Exception {
        return ((AlleInstanzenLadenResponse) client.send(new AlleInstanzenLadenRequest(counts))).getInstanzen();
    }

    private static InstanzRow zeile(boolean counts, Integer id) throws Exception {
        // Picks one instance's row from the admin's full list; get() throws NoSuchElementException
        // if the id is not listed.
        return zeilen(admin, counts).stream().filter(z -> z.getId().equals(id)).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> bos(RichClient client, Class<T> clazz, Serializable filter) throws Exception {
        // The unchecked cast relies on the response holding elements of the requested class; the
        // filter may be null for an unfiltered load.
        return ((BosLadenResponse<T>) client.send(new BosLadenRequest<>(clazz, filter))).getList();
    }

    private static DeleteBoResponse loeschen(Object bo) throws Exception {
        // Always deletes as admin; the response's message and isDone report whether the delete
        // took place and why not.
        return (DeleteBoResponse) admin.send(new DeleteBoRequest<>(bo));
    }

    /**
     * Die Instanz, die die offene Verbindung zur Instanz gerade verwendet.
     */
    @SuppressWarnings("unchecked")
    private static AnwendungInstanz verbindungsInstanz(Integer id) throws Exception {
        // The field anwendungInstanz is private and holds an AtomicReference, so it is read by
        // reflection after setAccessible.
        Field feld = ClientReaderConnectionTask.class.getDeclaredField("anwendungInstanz");
        feld.setAccessible(true);
        // Scans a copy of the pool's tasks and matches them by the task's instance id; the first
        // match wins. The method returns null when no task matches, and the delete test waits for
        // that null after closing a sender.
        for (ClientReaderConnectionTask task : get(ClientConnectionThreadPool.class).copyTasks()) {
            if (id.equals(task.getAnwendungInstanz())) {
                return ((AtomicReference<AnwendungInstanz>) feld.get(task)).get();
            }
        }
        return null;
    }

    @Test
    void instanzenLaden() throws Exception {
        // Sending one event first gives the instance at least one event, so the row loaded with
        // counts has a non-null last event.
        ereignis(sender, instanz);

        InstanzRow mitCounts = zeile(true, instanz);
        assertEquals(anzahl("select count(*) from logevent where instanz = ?", instanz), mitCounts.getAnzahl());
        assertNotNull(mitCounts.getLastEvent());
        // A connected value of 1 comes from the J7APP connection opened in verbinden.
        assertEquals(1, mitCounts.getConnected());
        InstanzRow ohne = zeile(false, instanz);
        // With counts off the row carries 0 and no last event, although events exist.
        assertEquals(0, ohne.getAnzahl());
        assertNull(ohne.getLastEvent());
        assertEquals("J7APPX", zeile(false, instanz("J7APPX", 71)).getInstanz().getAnwendung().getId());
        // Rolle J6ROLLE: nur die ganze Id J7APP, nicht J7APPX
        List<Integer> sichtbar = zeilen(wenig, false).stream().map(InstanzRow::getId).collect(Collectors.toList());
        assertEquals(List.of(instanz), sichtbar);
    }

    @Test
    void bosLaden() throws Exception {
        // For the restricted role the application list is exactly J7APP, while admin also sees
        // J7APPX.
        assertEquals(List.of("J7APP"), bos(wenig, Anwendung.class, null).stream().map(Anwendung::getId).collect(Collectors.toList()));
        assertTrue(bos(admin, Anwendung.class, null).stream().anyMatch(a -> a.getId().equals("J7APPX")));
        assertTrue(bos(wenig, AnwendungUmgebung.class, null).stream().anyMatch(u -> u.getId() == 71));

        List<ProviderConnection> verbindungen = bos(wenig, ProviderConnection.class, new ProviderConnectionFilter(instanz));
        // The list of provider connections is capped at 200 rows, so the expected size is the
        // smaller of the table count and 200; for example, 250 rows give 200.
        assertEquals(Math.min(200, anzahl("select count(*) from providerconnection where instanz = ?", instanz)), verbindungen.size());
        assertTrue(verbindungen.stream().allMatch(p -> p.getInstanz() == instanz));
        // The first entry must have no end time, since J7APP is still connected.
        assertNull(verbindungen.get(0).getConnectionEnde());
        // Without a filter even admin gets an empty list of provider connections.
        assertEquals(List.of(), bos(admin, ProviderConnection.class, null));

        // ohne Recht leer, mit Recht alle Zeilen der Tabelle
        Map<Class<?>, String> tabellen = Map.of(LemaSecurityRole.class, "lemasecurityrole", MailLog.class, "maillog",
                ServerAction.class, "serveraction", LemaUserPermission.class, "lemauserpermission",
                Configuration.class, "configuration");
        // For each type the restricted client must get an empty list, and admin must get as many
        // rows as the table holds. The table name serves as the assertion message.
        for (Map.Entry<Class<?>, String> tabelle : tabellen.entrySet()) {
            assertEquals(List.of(), bos(wenig, tabelle.getKey(), null), tabelle.getValue());
            long zeilen = anzahl("select count(*) from " + tabelle.getValue());
            assertEquals(zeilen, bos(admin, tabelle.getKey(), null).size(), tabelle.getValue());
        }
        assertTrue(bos(admin, LemaSecurityRole.class, null).stream().anyMatch(r -> r.getAnwendungen().equals("J7APP")));
        assertTrue(bos(admin, LemaUserPermission.class, null).stream().anyMatch(u -> u.getRole().equals("J6ROLLE")));
        assertTrue(bos(admin, Configuration.class, null).stream().anyMatch(c -> c.getKey().equals("maxSocketConnections")));

        // AnwendungInstanz cannot be loaded this way; the response is an error container whose
        // throwable class name is IllegalArgumentException.
        ErrorResponseContainer fehler = (ErrorResponseContainer) admin.send(new BosLadenRequest<>(AnwendungInstanz.class, null));
        assertEquals(IllegalArgumentException.class.getName(), fehler.getThrowable().getKlasse());
    }

    @Test
    void speichern() throws Exception {
        // Instanz: Mail und Ablauf in der Datenbank und in der offenen Verbindung
        String mailAn = "j9" + System.currentTimeMillis() + "@localhost";
        // The timestamp in mailAn makes the value new on each run, so a value left over from an
        // earlier run cannot pass the asserts.
        InstanzRow row = zeile(false, instanz);
        row.setMailAn(mailAn);
        row.setExpireDays(9);
        row.setAdditionalExpiryDays(3);
        // The save must change the three columns in the database and also the instance object held
        // by the live connection.
        admin.send(new SaveBoRequest(row));
        assertArrayEquals(new Object[] { mailAn, 9, 3 },
                sql("select mailan, expirydays, additionalexpirydays from anwendunginstanz where id = ?", instanz).get(0));
        assertEquals(mailAn, verbindungsInstanz(instanz).getMailAn());

        // Anwendung und Umgebung
        Anwendung anwendung = row.getInstanz().getAnwendung();
        anwendung.setBeschreibung(mailAn);
        admin.send(new SaveBoRequest(anwendung));
        assertEquals(mailAn, wert("select beschreibung from anwendung where id = ?", "J7APP"));
        // The new application description must also reach the connection's instance object.
        assertEquals(mailAn, verbindungsInstanz(instanz).getAnwendung().getBeschreibung());
        AnwendungUmgebung umgebung = row.getInstanz().getUmgebung();
        umgebung.setBeschreibung(mailAn);
        admin.send(new SaveBoRequest(umgebung));
        assertEquals(mailAn, wert("select beschreibung from anwendungumgebung where id = ?", 71));

        // Label im LabelCache
        ereignis(sender, instanz);
        // The label is inserted directly by SQL and linked to the newest event of the instance.
        // LabelCache.load then reads it, so the cache holds an object whose description the save
        // must update.
        Long label = (Long) wert("insert into eventlabel (id, anwendung, eventkey, beschreibung, erstelltam, historicaldatacount, "
                + "sendreport, sendreportoneveryevent) values (nextval('hibernate_sequence'), 'J7APP', 'J9KEY', 'alt', 0, 0, false, false) returning id");
        sql("insert into bezeventlabellogevent (id, ideventlabel, idlogevent, idrule) values (nextval('hibernate_sequence'), ?, "
                + "(select max(id) from logevent where instanz = ?), 0)", label, instanz);
        get(LabelCache.class).load();
        // The label is taken from the DAO, so the saved object carries the stored id and fields.
        EventLabel bo = get(EventLabelDao.class).ladeAlleZurAnwendung("J7APP").stream().filter(l -> l.getId().equals(label)).findFirst().get();
        bo.setBeschreibung(mailAn);
        admin.send(new SaveBoRequest(bo));
        assertEquals(mailAn, wert("select beschreibung from eventlabel where id = ?", label));
        // The cache's copy must show the new description after the save, without another load.
        assertEquals(mailAn, get(LabelCache.class).getLabel(label).getBeschreibung());

        // maxSocketConnections gilt sofort: bei 1 wird jede weitere Verbindung geschlossen
        Configuration max = bos(admin, Configuration.class, null).stream().filter(c -> c.getKey().equals("maxSocketConnections")).findFirst().get();
        // Keeps the old limit so the finally block can restore it; left at 1, any further
        // connection in later tests would be closed.
        String alt = max.getValue();
        max.setValue("1");
        admin.send(new SaveBoRequest(max));
        try {
            assertEquals("1", wert("select wert from configuration where schluessel = ?", "maxSocketConnections"));
            // With a limit of 1 and J7APP and J7APPX already connected, the new J9APP connection
            // is dropped and its beacon throws IOException.
            assertThrows(IOException.class, () -> {
                try (LogSender zuviel = sender("J9APP", 91)) {
                    zuviel.beacon();
                }
            });
        } finally {
            max.setValue(alt);
            admin.send(new SaveBoRequest(max));
        }

        // unbekannter Typ: 403
        assertNull(admin.send(new SaveBoRequest("J9")));
        assertEquals(403, admin.getStatus());
    }

    @Test
    void loeschen() throws Exception {
        // Builds a role, a user, an instance with an event and a label that depend on each other.
        // Each delete can then be refused first while something still uses the object.
        LemaSecurityRole rolle = new LemaSecurityRole();
        rolle.setId("J10ROLLE");
        rolle.setAnwendungen(".*");
        admin.send(new SaveBoRequest(rolle));
        LemaUserPermission user = LoginActionTest.benutzer("J10USER", "J10ROLLE");
        admin.send(new SaveBoRequest(user));
        LogSender j10 = sender("J10APP", 101);
        j10.beacon();
        Integer id = instanz("J10APP", 101);
        ereignis(j10, id);
        Long label = (Long) wert("insert into eventlabel (id, anwendung, erstelltam, historicaldatacount, sendreport, sendreportoneveryevent) "
                + "values (nextval('hibernate_sequence'), 'J10APP', 0, 0, false, false) returning id");
        InstanzRow row = zeile(false, id);

        // Each refused delete returns a message naming what still uses the object; the exact texts
        // are asserted.
        assertEquals("Es gibt noch 1 User, die die Rolle 'J10ROLLE' verwenden.", loeschen(rolle).getMessage());
        assertEquals("Die Umgebung wird noch verwendet: Instanz ID=" + id, loeschen(row.getInstanz().getUmgebung()).getMessage());
        assertEquals("Die Anwendung wird noch verwendet: Instanz ID=" + id, loeschen(row.getInstanz().getAnwendung()).getMessage());
        // The instance itself is refused while its connection j10 is open, and isDone stays false.
        DeleteBoResponse aktiv = loeschen(row);
        assertEquals("Instanz ID=" + id + " ist im Moment aktiv!", aktiv.getMessage());
        assertFalse(aktiv.isDone());
        // Deleting an EventLabel through this request gets 403 even for admin.
        assertNull(admin.send(new DeleteBoRequest<>(new EventLabel())));
        assertEquals(403, admin.getStatus());
        // After all the refusals the instance row is still present.
        assertEquals(1, anzahl("select count(*) from anwendunginstanz where id = ?", id));

        // ein Label mit Events zweier Instanzen: nach dem Loeschen der einen nur noch die Zeilen der anderen
        LemaServer.regel("J10APP", 1, false, "J10 .*", "${MeldungKurz}");
        // A second environment, 102, of the same application sends the same message. The wait sums
        // the events over all J10APP labels until there are 2.
        LogSender j10b = sender("J10APP", 102);
        j10b.beacon();
        Integer idB = instanz("J10APP", 102);
        j10.zeile("log ERROR J10 Fehler");
        j10b.zeile("log ERROR J10 Fehler");
        warte("Label mit Events beider Instanzen", () -> get(LabelCache.class).getAlleLabels("J10APP").stream()
                .mapToInt(l -> l.getEvents().size()).sum() == 2);
        Long beide = get(LabelCache.class).getAlleLabels("J10APP").get(0).getLabel().getId();
        // The second instance must be disconnected before its delete; verbindungsInstanz returns
        // null once its connection task is gone.
        j10b.close();
        warte("Verbindung J10APP/102 beendet", () -> verbindungsInstanz(idB) == null);
        // Gives the shared label a week-history row for idB before idB is deleted.
        sql("insert into eventlabelhistorydate (id, label, year, week, instance, count) values (nextval('hibernate_sequence'), ?, 2026, 1, ?, 1)", beide, idB);
        assertTrue(loeschen(zeile(false, idB)).isDone());
        LabelDetailsNachladenResponse details = (LabelDetailsNachladenResponse) admin.send(new LabelDetailsNachladenRequest(beide));
        // After the delete, the label's detail rows must hold only events of the remaining
        // instance id.
        assertEquals(List.of(id), details.getLogEventRows().stream().map(r -> r.getEvent().getInstanz()).collect(Collectors.toList()));

        j10.close();
        warte("Verbindung J10APP beendet", () -> verbindungsInstanz(id) == null);
        // Deletion order: the instance, then the application and environment it used, then the
        // user, then the role the user held. Each delete succeeds only because whatever used the
        // object is gone by then.
        for (Object bo : List.of(row, row.getInstanz().getAnwendung(), row.getInstanz().getUmgebung(), user, rolle)) {
            assertTrue(loeschen(bo).isDone(), bo.toString());
        }
        // After the sequence no events, instance, application, label, environment, user or role
        // remain.
        assertEquals(0, anzahl("select count(*) from logevent where instanz = ?", id));
        assertEquals(0, anzahl("select count(*) from anwendunginstanz where id = ?", id));
        assertEquals(0, anzahl("select count(*) from anwendung where id = ?", "J10APP"));
        assertEquals(0, anzahl("select count(*) from eventlabel where id = ?", label));
        assertEquals(0, anzahl("select count(*) from anwendungumgebung where id = ?", 101));
        assertEquals(0, anzahl("select count(*) from lemauserpermission where username = ?", "J10USER"));
        assertEquals(0, anzahl("select count(*) from lemasecurityrole where id = ?", "J10ROLLE"));
        // A second delete of the same row reports that the instance was not found.
        assertEquals("Instanz ID=" + id + " nicht gefunden.", loeschen(row).getMessage());
        // die geloeschte Instanz speichern: Fehler, ohne offene Transaktion
        assertTrue(admin.send(new SaveBoRequest(row)) instanceof ErrorResponseContainer);
        warte("keine offene Transaktion", () -> LemaServer.offeneTransaktionen() == 0);
    }

    @Test
    void protokoll() throws Exception {
        // Reads the newest action row of one user, ordered by descending id.
        String letzte = "select action, parameters, username from serveraction where username = ? order by id desc limit 1";
        wenig.send(new AlleInstanzenLadenRequest(true));
        // The expected log entry: action name, parameter text and user name.
        Object[] zeile = { "AlleInstanzenLaden", "ladeCounts=true", "J6USER" };
        assertArrayEquals(zeile, sql(letzte, "J6USER").get(0));
        // abgelehnte Anfragen stehen nicht im Protokoll
        wenig.send(new SaveBoRequest(new Configuration()));
        assertEquals(403, wenig.getStatus());
        assertArrayEquals(zeile, sql(letzte, "J6USER").get(0));

        // The filtered load must return every row of J6USER; its first element must be the newest
        // entry, the AlleInstanzenLaden call above.
        List<ServerAction> liste = bos(admin, ServerAction.class, new ServerActionFilter("J6USER"));
        assertEquals(anzahl("select count(*) from serveraction where username = ?", "J6USER"), liste.size());
        assertEquals("AlleInstanzenLaden", liste.get(0).getAction());
        assertTrue(liste.stream().allMatch(a -> a.getUsername().equals("J6USER")));
        // The filtered load is itself logged for ADMIN, with the filter in its parameter text.
        assertArrayEquals(new Object[] { "BosLaden", "ServerAction, username=J6USER", "ADMIN" }, sql(letzte, "ADMIN").get(0));
    }
}
