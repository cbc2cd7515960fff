/*
 * Tests labeling of received events for J4LABEL with three ordered rules: an ignore rule, a rule
 * keyed by ${Modul}, and a catch-all on J4 texts keyed by short message. It first shows that a
 * rule that cannot be parsed makes reload throw while the loaded rules stay. Events are sent in
 * one connection. The test polls the link table through BEZ, then checks label status, reopening,
 * history and the cache's aggregation.
 */
package de.eldatro.queue.label;

import static de.eldatro.test.LemaServer.anzahl;
import static de.eldatro.test.LemaServer.sql;
import static de.eldatro.test.LemaServer.warte;
import static de.eldatro.test.LemaServer.wert;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eldatro.labelrule.LabelCache;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.stubs.LogSender;
import de.eldatro.test.LemaServer;
import de.eldatro.transfer.to.LabelMitIdTextEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J4: Labeln empfangener Events ueber die Regeln der Anwendung.
 */
@ExtendWith(LemaServer.class)
class LabelingQueueTest {
    private static final String APP = "J4LABEL";
    /**
     * Counts the event links of the label with the given application and event key.
     */
    private static final String BEZ = "select count(*) from bezeventlabellogevent b join eventlabel l on l.id = b.ideventlabel where l.anwendung = ? and l.eventkey = ?";

    @Test
    void eventsWerdenGelabelt() throws Exception {
        String lauf = String.valueOf(System.currentTimeMillis());
        String fehler = "J4 fehler " + lauf;
        String viel = "J4 viel " + lauf;
        LemaServer.regel(APP, 1, true, "J4 ignoriert .*", "${MeldungKurz}");
        LemaServer.regel(APP, 2, false, "J4 ohne .*", "${Modul}");
        LemaServer.regel(APP, 3, false, "J4 .*", "${MeldungKurz}");
        // eine Regel, die sich nicht lesen laesst: das Neuladen scheitert, die geladenen Regeln gelten weiter
        LabelRules regeln = LemaServer.get(LabelRules.class);
        int geladen = regeln.getRules().size();
        // '<regex' is not well-formed XML, so parsing this rule fails during reload.
        sql("insert into labelrule (id, anwendung, istignore, reihenfolge, rule) values (nextval('hibernate_sequence'), 'J4KAPUTT', false, 1, '<regex')");
        try {
            // The broken row is deleted in finally, so later reloads in other tests still succeed.
            assertThrows(Exception.class, regeln::reload);
        } finally {
            sql("delete from labelrule where anwendung = 'J4KAPUTT'");
        }
        assertEquals(geladen, regeln.getRules().size());
        try (LogSender sender = LemaServer.sender(APP, 34)) {
            // This WARN event gets no label. The same text sent later as ERROR gets the label.
            sender.zeile("log WARN " + fehler);
            sender.zeile("log ERROR J4 ignoriert " + lauf);
            sender.zeile("log ERROR anders " + lauf);
            // This matches rule 2, but its key ${Modul} has no value here, so the event stays
            // unlabelled.
            sender.zeile("log ERROR J4 ohne " + lauf);
            sender.zeile("log ERROR " + fehler);
            warte("neues Label", () -> anzahl(BEZ, APP, fehler) == 1);
            assertEquals("neu", wert("select statusenum from eventlabel where anwendung = ? and eventkey = ?", APP, fehler));
            // The label is marked done with sendreport off. The next event with this key has to
            // reopen it as wiederGeoeffnet and set sendreport back to true.
            sql("update eventlabel set statusenum = 'erledigt', sendreport = false where anwendung = ? and eventkey = ?", APP, fehler);
            sender.zeile("log ERROR " + fehler);
            warte("wieder geoeffnet", () -> anzahl(BEZ, APP, fehler) == 2);
            // 1251 events with one key: the label keeps 1000 links and moves 251 into history, as
            // the assertions below check.
            for (int i = 0; i < 1251; i++) {
                sender.zeile("log ERROR " + viel);
            }
            warte("historisiert", () -> anzahl("select historicaldatacount from eventlabel where anwendung = ? and eventkey = ?", APP, viel) > 0);
        }
        assertArrayEquals(new Object[] { "wiederGeoeffnet", true },
                sql("select statusenum, sendreport from eventlabel where anwendung = ? and eventkey = ?", APP, fehler).get(0));
        // WARN unter dem Minimum, Ignore-Regel, kein Treffer und Schluessel ohne Text: ohne Label
        assertEquals(2, anzahl(BEZ, APP, fehler));
        assertEquals(0, anzahl("select count(*) from bezeventlabellogevent b join logevent e on e.id = b.idlogevent"
                + " join meldungkurz m on m.id = e.meldungkurz where m.text in (?, ?, ?)", "J4 ignoriert " + lauf, "anders " + lauf, "J4 ohne " + lauf));
        assertEquals(2, aggregation(fehler).getEvents().size());
        assertEquals(251, anzahl("select historicaldatacount from eventlabel where anwendung = ? and eventkey = ?", APP, viel));
        assertEquals(1000, anzahl(BEZ, APP, viel));
        assertEquals(1000, aggregation(viel).getEvents().size());
    }

    private static LabelMitIdTextEnum aggregation(String key) {
        // Finds this key's label among the cached labels of J4LABEL. get() throws if it is absent.
        return LemaServer.get(LabelCache.class).getAlleLabels(APP).stream().filter(a -> key.equals(a.getLabel().getEventKey())).findFirst().get();
    }
}
