/*
 * Tests LabelRule matching and label templates against events that a LogSender really sent and the
 * server stored. Two ERROR events with run-unique texts are sent: the first with the MDC key modul
 * set to RM, the second without it. event() waits until each one is stored, then loads it. Each
 * rule is built from XML, parsed and passed through loadIdsForEqual before matches or the resolve
 * methods run with the shared IdTextCache and EntityManager.
 */
package de.eldatro.bo;

import static de.eldatro.test.LemaServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.dao.LogEventDao;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.stubs.LogSender;
import de.eldatro.test.LemaServer;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.MDC;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Regelfaelle der LabelRule gegen gespeicherte Events: equals, regex, and/or, Anwendung, Vorlagen.
 */
@ExtendWith(LemaServer.class)
class LabelRuleTest {
    private static final String APP = "J4REGEL";
    /**
     * There is one EntityManager per test instance, and schliessen closes it after each test.
     */
    private final EntityManager em = get(EntityManager.class);
    private final IdTextCache cache = get(IdTextCache.class);

    @AfterEach
    void schliessen() {
        em.close();
    }

    @Test
    void regelnPassenAufGespeicherteEvents() throws Exception {
        // The timestamp makes the texts unique per run, so events stored by earlier runs in the
        // same database cannot match.
        String lauf = String.valueOf(System.currentTimeMillis());
        String eins = "regel eins " + lauf;
        String zwei = "regel zwei " + lauf;
        try (LogSender sender = LemaServer.sender(APP, 36)) {
            sender.zeile("mdc modul RM");
            sender.zeile("log ERROR " + eins);
            // Removing modul before the second line leaves the second event without a module. The
            // Modul regex and the templates below depend on that.
            MDC.remove("modul");
            sender.zeile("log ERROR " + zwei);
        }
        LogEvent e1 = event(eins);
        LogEvent e2 = event(zwei);

        String gleich = "<equals key=\"MeldungKurz\" value=\"" + eins + "\"/>";
        assertTrue(passt(regel("", gleich), e1));
        assertFalse(passt(regel("", gleich), e2));
        // An equals on a text that no stored event has does not match e1.
        assertFalse(passt(regel("", "<equals key=\"MeldungKurz\" value=\"nie gespeichert " + lauf + "\"/>"), e1));
        String muster = "<regex key=\"MeldungKurz\" value=\"regel \\w+ " + lauf + "\"/>";
        assertTrue(passt(regel("", muster), e1) && passt(regel("", muster), e2));
        // The regex has to match the whole text: eins alone does not match regel eins followed by
        // the run marker.
        assertFalse(passt(regel("", "<regex key=\"MeldungKurz\" value=\"eins\"/>"), e1));
        // An event without a Modul value does not match even the pattern .*.
        assertFalse(passt(regel("", "<regex key=\"Modul\" value=\".*\"/>"), e2));

        String beide = "<equals key=\"Modul\" value=\"RM\"/><regex key=\"MeldungKurz\" value=\".*zwei.*\"/>";
        // With and, e1 fails because its Modul is RM but its text lacks zwei. With or, e1 matches
        // through Modul and e2 through its text.
        assertFalse(passt(regel("", "<and>" + beide + "</and>"), e1));
        assertTrue(passt(regel("", "<or>" + beide + "</or>"), e1) && passt(regel("", "<or>" + beide + "</or>"), e2));
        assertTrue(passt(regel("", "<and><or>" + beide + "</or>" + muster + "</and>"), e2));

        // The Anwendung field is matched as a regex against the whole application name: J4RE.*
        // matches J4REGEL, while J4RE alone does not.
        assertTrue(passt(regel("J4RE.*", muster), e1));
        assertFalse(passt(regel("J4RE", muster), e1));

        LabelRule vorlage = regel("", muster);
        vorlage.setLabelKey("${Modul}: ${MeldungKurz}");
        vorlage.setLabelBeschreibung("${Modul}-${MeldungKurz}");
        // Placeholders take the event's values, for example RM: regel eins plus the run marker.
        // With no Modul, resolveLabelKey gives null, but resolveLabelBeschreibung leaves that part
        // empty and gives -regel zwei plus the run marker.
        assertEquals("RM: " + eins, vorlage.resolveLabelKey(APP, e1, cache));
        assertNull(vorlage.resolveLabelKey(APP, e2, cache));
        assertEquals("-" + zwei, vorlage.resolveLabelBeschreibung(APP, e2, cache));
    }

    /**
     * Polls until an event with this short message is stored, then loads it by its id through
     * LogEventDao.
     */
    private static LogEvent event(String text) throws Exception {
        String query = "select e.id from logevent e join meldungkurz m on m.id = e.meldungkurz where m.text = ?";
        LemaServer.warte(text, () -> LemaServer.wert(query, text) != null);
        return get(LogEventDao.class).find(((Number) LemaServer.wert(query, text)).longValue());
    }

    private static LabelRule regel(String anwendung, String xml) throws Exception {
        LabelRule regel = new LabelRule();
        regel.setAnwendung(anwendung);
        regel.setRule(xml);
        // Every rule in this test is parsed and then handed to loadIdsForEqual before any match is
        // tried.
        regel.parse();
        get(LabelRules.class).loadIdsForEqual(List.of(regel));
        return regel;
    }

    private boolean passt(LabelRule regel, LogEvent event) {
        return regel.matches(APP, event, cache, em);
    }
}
