/*
 * Response to an action on the label rules. It carries the token's status, a ReLabelerResult with
 * the relabel summary and pending changes, the token as a string and an ok flag for whether the
 * action succeeded.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.ResponseContainer;
import de.eldatro.transfer.to.ReLabelStatusTo;

/**
 * Antwort: Status des Tokens, letztes Relabel-Ergebnis und Erfolg der Aktion.
 */
public class LabelRulesSpeichernResponse extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final ReLabelStatusTo status;
    private final ReLabelerResult result;
    /**
     * Unlike in the requests, the token is held here as a String and not as a ReLabelToken.
     */
    private final String token;
    private final boolean ok;

    public LabelRulesSpeichernResponse(ReLabelStatusTo status, ReLabelerResult result, String token, boolean ok) {
        this.status = status;
        this.result = result;
        this.token = token;
        this.ok = ok;
    }

    public ReLabelStatusTo getStatus() {
        return status;
    }

    public ReLabelerResult getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }

    public boolean isOk() {
        return ok;
    }
}
