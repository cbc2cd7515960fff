/*
 * Response with the current label rules and the ReLabelToken that the client passes back in a
 * LabelRulesSpeichernRequest; the token is null when no lock was taken.
 */
package de.eldatro.transfer.container;

import de.eldatro.bo.LabelRule;
import de.eldatro.transfer.ResponseContainer;
import de.eldatro.transfer.to.ReLabelToken;

import java.util.List;

/**
 * Antwort: die aktuellen Label-Regeln und das Token (null ohne Sperre).
 */
public class LabelRulesLadenRespone extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final List<LabelRule> rules;
    private final ReLabelToken token;

    public LabelRulesLadenRespone(List<LabelRule> rules, ReLabelToken token) {
        this.rules = rules;
        this.token = token;
    }

    public List<LabelRule> getRules() {
        return rules;
    }

    public ReLabelToken getToken() {
        return token;
    }
}
