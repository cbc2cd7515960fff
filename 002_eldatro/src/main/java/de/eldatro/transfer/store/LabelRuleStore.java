/*
 * Index of label rules by id, for lookups on the client side.
 */
package de.eldatro.transfer.store;

import de.eldatro.bo.LabelRule;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Label-Regeln nach Id, fuer den Client.
 */
public class LabelRuleStore implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<Integer, LabelRule> rules = new HashMap<>();

    public void add(LabelRule rule) {
        // A rule whose id is already present replaces the earlier one; get returns null for an
        // unknown id.
        rules.put(rule.getId(), rule);
    }

    public LabelRule get(Integer id) {
        return rules.get(id);
    }
}
