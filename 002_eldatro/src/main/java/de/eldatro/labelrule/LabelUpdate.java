/*
 * Immutable serializable value that names an existing label by id together with a description and
 * a LabelRule for it; it only carries these values and applies nothing itself.
 */
package de.eldatro.labelrule;

import de.eldatro.bo.LabelRule;

import java.io.Serializable;

/**
 * Nachtrag fuer ein bestehendes Label: Beschreibung und Regel, falls dort noch leer.
 */
public class LabelUpdate implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String beschreibung;
    private final LabelRule rule;

    public LabelUpdate(Long id, String beschreibung, LabelRule rule) {
        this.id = id;
        this.beschreibung = beschreibung;
        this.rule = rule;
    }

    public Long getId() {
        return id;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public LabelRule getRule() {
        return rule;
    }
}
