/*
 * Tests the maintenance jobs. DbWartungJob is run directly through main. LogEventDaoCleanupJob and
 * CleanupEventLabel are triggered on the default Quartz scheduler in group lema. Events are sent
 * for J15JOBS, whose catch-all rule labels ERROR events by short message. The tests then age data
 * by shifting its timestamps in SQL and check by query what each job deleted, kept or moved into
 * history.
 */
package de.eldatro.jobs;

import static de.eldatro.test.LemaServer.anzahl;
import static de.eldatro.test.LemaServer.get;
import static de.eldatro.test.LemaServer.sql;
import static de.eldatro.test.LemaServer.warte;
import static de.eldatro.test.LemaServer.wert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.config.ServerConfig;
import de.eldatro.dao.LogEventDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.stubs.LogSender;
import de.eldatro.test.LemaServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * J15, J16: die Wartungsaufgaben aus quartz_jobs.xml, vom laufenden Scheduler oder per main gestartet.
 */
@ExtendWith(LemaServer.class)
class LemaQuartzSchedulerTest {
    private static final String APP = "J15JOBS";
    /**
     * One day in milliseconds, the unit of logevent.datum.
     */
    private static final long TAG = 24L * 60 * 60 * 1000;
    /**
     * A run marker in base 36, put before every text so that the LIKE search in event() finds only
     * this run's events.
     */
    private static final String LAUF = Long.toString(System.currentTimeMillis(), 36);

    @BeforeAll
    static void regel() throws Exception {
        // A rule with pattern .* and key ${MeldungKurz} for J15JOBS, so labelled events get a
        // label named after their short message.
        LemaServer.regel(APP, 0, false, ".*", "${MeldungKurz}");
    }

    /**
     * Sendet ein Event und liefert seine Id, sobald es gespeichert und, bei ERROR, gelabelt ist.
     */
    private static long event(String level, String text) throws Exception {
        try (LogSender sender = LemaServer.sender(APP, 1501)) {
            sender.zeile("log " + level + " " + text);
        }
        // For ERROR, the query also waits for the link to a label, so callers get an event that is
        // already labelled. Other levels only need to be stored.
        String frage = "select e.id from logevent e join meldungkurz m on m.id = e.meldungkurz where m.text like ?"
                + (level.equals("ERROR") ? " and exists (select 1 from bezeventlabellogevent b where b.idlogevent = e.id)" : "");
        // The pattern uses at most the first 40 characters plus %, so it also finds the
        // 1100-character message of the first test.
        String muster = text.substring(0, Math.min(text.length(), 40)) + "%";
        warte(muster, () -> wert(frage, muster) != null);
        return ((Number) wert(frage, muster)).longValue();
    }

    private static long label(long event) throws Exception {
        // anzahl returns the single selected value, which here is the label id, not a count.
        return anzahl("select ideventlabel from bezeventlabellogevent where idlogevent = ?", event);
    }

    private static void zurueck(long tage, long event) throws Exception {
        // Moves one event back by tage days. For example, 10 days subtracts 864000000 from datum
        // and 864000000000 from datumunique, which has three more decimal places.
        sql("update logevent set datum = datum - ?, datumunique = datumunique - ? where id = ?", tage * TAG, tage * TAG * 1000, event);
    }

    private static void starte(String job) throws Exception {
        // triggerJob fires the job once on a scheduler thread, so the callers poll with warte for
        // its effects.
        StdSchedulerFactory.getDefaultScheduler().triggerJob(JobKey.jobKey(job, "lema"));
    }

    @Test
    void dbWartungLoeschtAbgelaufeneEventsUndVerwaisteTexte() throws Exception {
        long gelabelt = event("ERROR", LAUF + " J15 gelabelt");
        // The text over 1100 characters gives this event a meldunglang row, which assertNotNull
        // checks below.
        long alt = event("WARN", LAUF + " J15 ohne Label " + "x".repeat(1100));
        Object[] zeile = sql("select meldungkurz, meldunglang, instanz from logevent where id = ?", alt).get(0);
        assertNotNull(zeile[1]);
        // The instance gets an expiry of 5 days. The unlabelled event, made 10 days old, has to be
        // deleted, while the labelled one of the same age stays.
        sql("update anwendunginstanz set expirydays = 5 where id = ?", zeile[2]);
        zurueck(10, gelabelt);
        zurueck(10, alt);
        IdTextCache cache = get(IdTextCache.class);
        assertTrue(cache.size(IdTextEnum.MeldungKurz) > 0);
        // The database time before the job; used to check that the job vacuumed logevent.
        Object start = wert("select now()");

        // The assertions read the database right after main returns, without waiting.
        DbWartungJob.main(new String[0]);

        assertEquals(0, anzahl("select count(*) from logevent where id = ?", alt));
        assertEquals(0, anzahl("select count(*) from meldungkurz where id = ?", zeile[0]));
        assertEquals(0, anzahl("select count(*) from meldunglang where id = ?", zeile[1]));
        assertEquals(1, anzahl("select count(*) from logevent where id = ?", gelabelt));
        assertEquals(1, anzahl("select count(*) from pg_stat_user_tables where relname = 'logevent' and last_vacuum >= ?", start));
        // The job also empties the short-text cache, which held entries before.
        assertEquals(0, cache.size(IdTextEnum.MeldungKurz));
    }

    @Test
    void zaehlerAlterDatumWerdenEntfernt() throws Exception {
        // counterDate is a static field reached by reflection. The test adds its own entry under
        // -1501 and removes it at the end.
        Field feld = LogEventDao.class.getDeclaredField("counterDate");
        feld.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Integer, ConcurrentHashMap<Long, AtomicInteger>> zaehler = (Map<Integer, ConcurrentHashMap<Long, AtomicInteger>>) feld.get(null);
        long jetzt = System.currentTimeMillis();
        ConcurrentHashMap<Long, AtomicInteger> zeiten = new ConcurrentHashMap<>();
        // One counter is 7 hours old and one is current. The cleanup job has to drop only the old
        // one.
        zeiten.put(jetzt - 7 * 60 * 60 * 1000, new AtomicInteger(3));
        zeiten.put(jetzt, new AtomicInteger(3));
        zaehler.put(-1501, zeiten);

        starte("LogEventDaoCleanupJob");

        warte("alter Zaehler entfernt", () -> zeiten.size() == 1);
        assertTrue(zeiten.containsKey(jetzt));
        zaehler.remove(-1501);
    }

    @Test
    void cleanupHistorisiertGrosseUndLoeschtInaktiveLabels() throws Exception {
        long gross = event("ERROR", LAUF + " J16 gross");
        long alt = event("ERROR", LAUF + " J16 inaktiv");
        long grossLabel = label(gross);
        long altLabel = label(alt);
        // The label of gross gets maximum more copies of its event through the SQL below, so with
        // the original it holds one link more than the maximum.
        int maximum = get(ServerConfig.class).getEventLabelMaximumSize();
        // maximum neuere Kopien des Originals im selben Label
        sql("with neu as (insert into logevent (id, datum, datumunique, instanz, instanzsendernr, level, meldungkurz)"
                + " select nextval('hibernate_sequence'), datum + g, (datum + g) * 1000 + 999, instanz, instanzsendernr, level, meldungkurz"
                + " from logevent, generate_series(1, ?) g where id = ? returning id)"
                + " insert into bezeventlabellogevent (id, ideventlabel, idlogevent, idrule)"
                + " select nextval('hibernate_sequence'), b.ideventlabel, neu.id, b.idrule from neu, bezeventlabellogevent b where b.idlogevent = ?",
                maximum, gross, gross);
        // alt and its label are made 201 days old and given a history row. CleanupEventLabel has
        // to delete that label together with its links and its history.
        zurueck(201, alt);
        sql("update eventlabel set erstelltam = erstelltam - ? where id = ?", 201 * TAG, altLabel);
        sql("insert into eventlabelhistorydate (id, count, instance, label, week, year) values (nextval('hibernate_sequence'), 1, 0, ?, 1, 2000)", altLabel);
        get(LabelCache.class).load();

        starte("CleanupEventLabel");

        // This polls because the triggered job runs on a scheduler thread, not in the test thread.
        warte("inaktives Label geloescht", () -> anzahl("select count(*) from eventlabel where id = ?", altLabel) == 0);
        assertEquals(0, anzahl("select count(*) from bezeventlabellogevent where ideventlabel = ?", altLabel));
        assertEquals(0, anzahl("select count(*) from eventlabelhistorydate where label = ?", altLabel));
        // For the oversized label, the link of the original event moved into history. This leaves
        // historicaldatacount at 1, maximum links, one history date count, and the original's
        // short text counted once.
        assertEquals(1, anzahl("select historicaldatacount from eventlabel where id = ?", grossLabel));
        assertEquals(0, anzahl("select count(*) from bezeventlabellogevent where idlogevent = ?", gross));
        assertEquals(maximum, anzahl("select count(*) from bezeventlabellogevent where ideventlabel = ?", grossLabel));
        assertEquals(1, anzahl("select sum(count) from eventlabelhistorydate where label = ?", grossLabel));
        assertEquals(1, anzahl("select count from eventlabelhistorytext h join logevent e on e.meldungkurz = h.textid"
                + " where h.label = ? and h.type = 'MeldungKurz' and e.id = ?", grossLabel, gross));
    }
}
