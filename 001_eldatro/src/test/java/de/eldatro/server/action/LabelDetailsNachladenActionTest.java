/*
 * Builds one label from the events of two instances of a fresh application, 2 events from
 * environment 111 and 1 from 112. It then moves instance b's events a week back and adds stored
 * week and text history for b. Finally it loads the label details and checks the event rows, the
 * per-week counts per instance, and the mapping from numbers to instances and names. A second pass
 * dates one event of a to 29 December 2025 and checks that it is grouped under week 1 of 2026. The
 * time-based suffix of APP gives each run an application without labels of its own.
 */
package de.eldatro.server.action;

import static de.eldatro.test.LemaServer.admin;
import static de.eldatro.test.LemaServer.get;
import static de.eldatro.test.LemaServer.sender;
import static de.eldatro.test.LemaServer.sql;
import static de.eldatro.test.LemaServer.warte;
import static de.eldatro.test.LemaServer.wert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.bo.idtext.IdTextEnum;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.stubs.LogSender;
import de.eldatro.test.LemaServer;
import de.eldatro.transfer.container.LabelDetailsNachladenRequest;
import de.eldatro.transfer.container.LabelDetailsNachladenResponse;
import de.eldatro.transfer.to.EventLabelHistoryDateRow;
import de.eldatro.transfer.to.LabelMitIdTextEnum;
import de.eldatro.transfer.to.LogEventRow;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J11: Details eines Labels mit Events zweier Instanzen in zwei Wochen.
 */
@ExtendWith(LemaServer.class)
class LabelDetailsNachladenActionTest {
    /**
     * The suffix is the current time in milliseconds modulo 100000, so it has at most five digits.
     */
    private static final String APP = "J11APP" + System.currentTimeMillis() % 100000;
    /**
     * One week in milliseconds: 7 × 86 400 000 = 604 800 000.
     */
    private static final long WOCHE = 7 * 86400000L;

    @Test
    void zeilenUndWochenzahlenJeInstanz() throws Exception {
        LemaServer.regel(APP, 1, false, ".*", "${MeldungKurz}");
        // The arguments are the environment, the number of events to send and the event total the
        // label must reach. 2 events from 111, then 1 more from 112, make 3.
        sende(111, 2, 2);
        sende(112, 1, 3);
        List<LabelMitIdTextEnum> labels = get(LabelCache.class).getAlleLabels(APP);
        assertEquals(1, labels.size());
        Long labelId = labels.get(0).getLabel().getId();
        int a = instanz(111);
        int b = instanz(112);
        // b eine Woche zurueck, dazu gespeicherte Historie in derselben Woche
        sql("update logevent set datum = datum - ?, datumunique = datumunique - ? where instanz = ?", WOCHE, WOCHE * 1000, b);
        Calendar alt = Calendar.getInstance();
        alt.setTimeInMillis((Long) wert("select max(datum) from logevent where instanz = ?", b));
        // The stored history row uses the week and week-year of b's shifted date, so its stored
        // count of 5 falls in the same week as b's live event.
        int kwAlt = alt.get(Calendar.WEEK_OF_YEAR);
        sql("insert into eventlabelhistorydate (id, count, instance, label, week, year)"
                + " values (nextval('hibernate_sequence'), 5, ?, ?, ?, ?)", b, labelId, kwAlt, alt.getWeekYear());
        sql("insert into eventlabelhistorytext (id, count, label, textid, type) values (nextval('hibernate_sequence'), 5, ?,"
                + " (select max(meldungkurz) from logevent where instanz = ?), 'MeldungKurz')", labelId, b);
        get(LabelCache.class).load();

        LabelDetailsNachladenResponse r = (LabelDetailsNachladenResponse) admin().send(new LabelDetailsNachladenRequest(labelId));

        Object regel = wert("select id from labelrule where anwendung = ?", APP);
        assertEquals(3, r.getLogEventRows().size());
        for (LogEventRow row : r.getLogEventRows()) {
            assertEquals(labelId, row.getLabelId());
            assertEquals(regel, row.getRuleId());
            assertEquals("J11 Fehler", r.getStore().getText(IdTextEnum.MeldungKurz, row.getEvent().getId(IdTextEnum.MeldungKurz)));
        }
        List<EventLabelHistoryDateRow> zeilen = r.getHistoryDateRows();
        // Expected rows: first the master with a at 2 and b at 6, then a's current week with 2,
        // then b's older week with 1 live event plus 5 stored, which makes 6.
        assertEquals(List.of(Map.of(a, 2, b, 6), Map.of(a, 2), Map.of(b, 6)),
                zeilen.stream().map(EventLabelHistoryDateRow::getCounts).collect(Collectors.toList()));
        assertTrue(zeilen.get(0).isMaster());
        // Both the old week row and the master's start week equal kwAlt, and the master's maximum
        // week is a's current week, so the master spans both weeks.
        assertEquals(List.of(kwAlt, kwAlt, zeilen.get(1).getWeek()),
                List.of(zeilen.get(2).getWeek(), zeilen.get(0).getWeek(), zeilen.get(0).getWeekMax()));
        // The instances are numbered 1 for a and 2 for b, and their names come from the
        // environments.
        assertEquals(Map.of(1, a, 2, b), zeilen.get(0).getMapNrZuInstanz());
        assertEquals(Map.of(1, "Umgebung 111", 2, "Umgebung 112"), r.getMapNrZuName());
        assertEquals(1, r.getHistoryTexte().size());

        // der 29.12.2025 liegt in Woche 1 des Jahres 2026
        Calendar dezember = Calendar.getInstance();
        dezember.set(2025, Calendar.DECEMBER, 29, 12, 0, 0);
        long zeit = dezember.getTimeInMillis();
        // Only the newest event of a is moved; datumunique again gets the time times 1000.
        sql("update logevent set datum = ?, datumunique = ? where id = (select max(id) from logevent where instanz = ?)", zeit, zeit * 1000, a);
        get(LabelCache.class).load();
        r = (LabelDetailsNachladenResponse) admin().send(new LabelDetailsNachladenRequest(labelId));
        // The expected year is 2026, not 2025, the calendar year of the date.
        assertTrue(r.getHistoryDateRows().stream().anyMatch(z -> !z.isMaster() && z.getYear() == 2026 && z.getWeek() == 1));
    }

    /**
     * Sendet die Events einer Instanz und wartet, bis alle Events des Labels im Cache sind.
     */
    private static void sende(int umgebung, int anzahl, int gesamt) throws Exception {
        // The sender closes after the wait, so the events are in the cache before the next call
        // sends more.
        try (LogSender sender = sender(APP, umgebung)) {
            for (int i = 0; i < anzahl; i++) {
                sender.zeile("log ERROR J11 Fehler");
            }
            // The sum runs over all labels of APP, so gesamt must include the events of earlier
            // calls.
            warte("Labels im Cache", () -> get(LabelCache.class).getAlleLabels(APP).stream()
                    .mapToInt(l -> l.getEvents().size()).sum() == gesamt);
        }
    }

    private static int instanz(int umgebung) throws Exception {
        return (Integer) wert("select id from anwendunginstanz where anwendung_id = ? and umgebung_id = ?", APP, umgebung);
    }
}
