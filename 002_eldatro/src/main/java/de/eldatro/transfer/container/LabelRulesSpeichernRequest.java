/*
 * Request tagged Request.LabelRulesSpeichern that applies one Action to the label rules under a
 * ReLabelToken from an earlier rules load. The rule list and the token are sent together with the
 * action.
 */
package de.eldatro.transfer.container;

import de.eldatro.bo.LabelRule;
import de.eldatro.transfer.RequestContainer;
import de.eldatro.transfer.to.ReLabelToken;

import java.util.List;

/**
 * Anfrage: Aktion auf den Label-Regeln unter einem Token (simulieren, speichern, Status, freigeben).
 */
public class LabelRulesSpeichernRequest extends RequestContainer {
    private static final long serialVersionUID = 1L;

    /**
     * Was mit den Regeln geschehen soll.
     */
    public enum Action {
        Commit,
        Simulate,
        Status,
        Release
    }

    private final Action action;
    private final List<LabelRule> rules;
    private final ReLabelToken token;

    public LabelRulesSpeichernRequest(Action action, List<LabelRule> rules, ReLabelToken token) {
        super(Request.LabelRulesSpeichern);
        this.action = action;
        // rules may be null, and getParameters handles that case.
        this.rules = rules;
        this.token = token;
    }

    public Action getAction() {
        return action;
    }

    public List<LabelRule> getRules() {
        return rules;
    }

    public ReLabelToken getToken() {
        return token;
    }

    @Override
    public String getParameters() {
        // Logs only the number of rules, not their content. A null list counts as 0, and the token
        // appears through its toString, giving text such as "action=Simulate, rules=3, token="
        // followed by the token text.
        return "action=" + action + ", rules=" + (rules != null ? rules.size() : 0) + ", token=" + token;
    }
}
