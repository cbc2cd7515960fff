/*
 * Tests the lock token for label rules and the relabeling flow. Loading with lock hands out a
 * token only while none is held, and force takes a held token over. Release, Status, Simulate and
 * Commit are sent with a token through speichern. A rule change runs Simulate, polls Status until
 * simulation_complete, reads the result, commits and polls until commit_complete;
 * simuliereUndSpeichere keeps that order. A user whose role is not meant to edit rules gets the
 * rules without a token, and a 403 on save.
 */
package de.eldatro.server.action;

import static de.eldatro.test.LemaServer.admin;
import static de.eldatro.test.LemaServer.anzahl;
import static de.eldatro.test.LemaServer.client;
import static de.eldatro.test.LemaServer.get;
import static de.eldatro.test.LemaServer.sender;
import static de.eldatro.test.LemaServer.warte;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.bo.LabelRule;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.stubs.LogSender;
import de.eldatro.stubs.RichClient;
import de.eldatro.test.LemaServer;
import de.eldatro.transfer.container.LabelRulesLadenRequest;
import de.eldatro.transfer.container.LabelRulesLadenRespone;
import de.eldatro.transfer.container.LabelRulesSpeichernRequest;
import de.eldatro.transfer.container.LabelRulesSpeichernRequest.Action;
import de.eldatro.transfer.container.LabelRulesSpeichernResponse;
import de.eldatro.transfer.container.LoginRequest;
import de.eldatro.transfer.container.ReLabelerResult;
import de.eldatro.transfer.container.SaveBoRequest;
import de.eldatro.transfer.to.ReLabelStatusTo.ReLabelStatusToState;
import de.eldatro.transfer.to.ReLabelToken;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J12 und J13: Label-Regeln laden mit Token, aendern mit Simulation und Commit.
 */
@ExtendWith(LemaServer.class)
class LabelRulesTest {
    /**
     * The time-based suffix gives a fresh application per run, so it starts without labels.
     */
    private static final String APP = "J13APP" + System.currentTimeMillis() % 100000;

    @Test
    void tokenNurEinmalUndForceUebernimmt() throws Exception {
        RichClient admin = admin();
        // Without lock no token is issued.
        assertNull(laden(admin, false, false).getToken());
        ReLabelToken erster = laden(admin, true, false).getToken();
        assertNotNull(erster);
        // A second lock request without force gets no token while the first token is held.
        assertNull(laden(admin, true, false).getToken());
        // ein Token ist seine Millisekunde
        Thread.sleep(2);
        ReLabelToken zweiter = laden(admin, true, true).getToken();
        assertNotEquals(erster, zweiter);
        // The overridden token only yields a status message and cannot release; the forced token
        // releases.
        assertEquals("Ein anderer User hat im Status Locked ueberschrieben.",
                speichern(admin, Action.Status, null, erster).getStatus().getMessage());
        assertFalse(speichern(admin, Action.Release, null, erster).isOk());
        assertTrue(speichern(admin, Action.Release, null, zweiter).isOk());
        // Once the lock is released, a lock request without force gets a token again, which is
        // then released too.
        ReLabelToken dritter = laden(admin, true, false).getToken();
        assertNotNull(dritter);
        assertTrue(speichern(admin, Action.Release, null, dritter).isOk());
    }

    @Test
    void ohneEditRulesKeinToken() throws Exception {
        // Admin creates the role and user. The test expects that this user may read the rules but
        // gets no token and a 403 on save.
        LemaSecurityRole rolle = new LemaSecurityRole();
        rolle.setId("J12LESER");
        rolle.setAnwendungen(".*");
        LemaUserPermission user = new LemaUserPermission();
        user.setUsername("j12leser");
        user.setPassword("pw");
        user.setRole("J12LESER");
        RichClient admin = admin();
        admin.send(new SaveBoRequest(rolle));
        admin.send(new SaveBoRequest(user));
        RichClient leser = client();
        leser.send(new LoginRequest("j12leser", "pw"));

        LabelRulesLadenRespone geladen = laden(leser, true, false);
        assertNotNull(geladen.getRules());
        assertNull(geladen.getToken());
        // The refused request returns no response object; the status read next is 403.
        assertNull(speichern(leser, Action.Status, null, null));
        assertEquals(403, leser.getStatus());
    }

    @Test
    void geaenderteRegelVerschiebtEventsAufNeuesLabel() throws Exception {
        RichClient admin = admin();
        // Locks first, so that the added rule can be simulated and committed with this token.
        LabelRulesLadenRespone geladen = laden(admin, true, false);
        LabelRule regel = new LabelRule();
        regel.setOrder(1);
        regel.setAnwendung(APP);
        regel.setLabelKey("${MeldungKurz}");
        regel.setLabelBeschreibung("J13");
        regel.setRule("<regex key=\"MeldungKurz\" value=\".*\"/>");
        geladen.getRules().add(regel);
        // This first commit adds the rule for APP, so the events sent afterwards are labelled by
        // their MeldungKurz text.
        simuliereUndSpeichere(admin, geladen.getRules(), geladen.getToken());
        try (LogSender sender = sender(APP, 131)) {
            sender.zeile("log ERROR J13 Fehler");
            sender.zeile("log ERROR J13 Fehler");
            warte("Labels im Cache", () -> get(LabelCache.class).getAlleLabels(APP).stream()
                    .mapToInt(l -> l.getEvents().size()).sum() == 2);
        }

        geladen = laden(admin, true, false);
        ReLabelToken token = geladen.getToken();
        ReLabelerResult ergebnis;
        try {
            // A commit before any Simulate is refused.
            assertFalse(speichern(admin, Action.Commit, null, token).isOk());
            // A token built by hand with value 0 is not the held token and is refused.
            assertFalse(speichern(admin, Action.Simulate, geladen.getRules(), new ReLabelToken(0)).isOk());
            geladen.getRules().stream().filter(r -> APP.equals(r.getAnwendung())).forEach(r -> r.setLabelKey("NEU-${MeldungKurz}"));
            ergebnis = simuliereUndSpeichere(admin, geladen.getRules(), token);
        } finally {
            // The release sits in finally so that a failing assertion does not leave the lock
            // held.
            speichern(admin, Action.Release, null, token);
        }

        // The result lists new and deleted keys with event counts per application: both events
        // move from "J13 Fehler" to "NEU-J13 Fehler".
        assertEquals(Map.of("NEU-J13 Fehler", 2), ergebnis.getNeue().get(APP));
        assertEquals(Map.of("J13 Fehler", 2), ergebnis.getDelete().get(APP));
        assertEquals(List.of("NEU-J13 Fehler"), get(LabelCache.class).getAlleLabels(APP).stream()
                .map(l -> l.getLabel().getEventKey()).collect(Collectors.toList()));
        // The database must keep only one label for APP, linked to both events.
        assertEquals(1, anzahl("select count(*) from eventlabel where anwendung = ?", APP));
        assertEquals(2, anzahl("select count(*) from bezeventlabellogevent b join eventlabel l on l.id = b.ideventlabel"
                + " where l.anwendung = ? and l.eventkey = ?", APP, "NEU-J13 Fehler"));
    }

    @Test
    void fehlerBeimSpeichernLaesstKeineTransaktionOffen() throws Exception {
        RichClient admin = admin();
        LabelRulesLadenRespone geladen = laden(admin, true, false);
        LabelRule regel = new LabelRule();
        regel.setAnwendung(APP + "LANG");
        regel.setLabelKey("${MeldungKurz}");
        // The description is 1200 characters ("J13 " times 300). The simulation is expected to
        // complete, but the commit is expected to end in state error with no transaction left
        // open.
        regel.setLabelBeschreibung("J13 ".repeat(300));
        regel.setRule("<regex key=\"MeldungKurz\" value=\".*\"/>");
        geladen.getRules().add(regel);
        ReLabelToken token = geladen.getToken();
        assertTrue(speichern(admin, Action.Simulate, geladen.getRules(), token).isOk());
        warteAuf(admin, token, ReLabelStatusToState.simulation_complete);
        assertTrue(speichern(admin, Action.Commit, null, token).isOk());
        warteAuf(admin, token, ReLabelStatusToState.error);
        warte("keine offene Transaktion", () -> LemaServer.offeneTransaktionen() == 0);
    }

    /**
     * The result must be read through Status between simulation and commit.
     */
    private static ReLabelerResult simuliereUndSpeichere(RichClient c, List<LabelRule> regeln, ReLabelToken token)
            throws Exception {
        assertTrue(speichern(c, Action.Simulate, regeln, token).isOk());
        warteAuf(c, token, ReLabelStatusToState.simulation_complete);
        ReLabelerResult ergebnis = speichern(c, Action.Status, null, token).getResult();
        assertTrue(speichern(c, Action.Commit, null, token).isOk());
        warteAuf(c, token, ReLabelStatusToState.commit_complete);
        return ergebnis;
    }

    private static void warteAuf(RichClient c, ReLabelToken token, ReLabelStatusToState state) throws Exception {
        // Polls Status until it reports the wanted state; warte decides how long it keeps trying.
        warte(state.name(), () -> speichern(c, Action.Status, null, token).getStatus().getState() == state);
    }

    private static LabelRulesLadenRespone laden(RichClient c, boolean lock, boolean force) throws Exception {
        // lock asks for a token, and force takes it over from a current holder.
        return (LabelRulesLadenRespone) c.send(new LabelRulesLadenRequest(lock, force));
    }

    private static LabelRulesSpeichernResponse speichern(RichClient c, Action action, List<LabelRule> regeln,
            ReLabelToken token) throws Exception {
        return (LabelRulesSpeichernResponse) c.send(new LabelRulesSpeichernRequest(action, regeln, token));
    }
}
