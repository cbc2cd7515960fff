package de.eldatro.transfer.container;

import de.eldatro.transfer.RequestContainer;

/**
 * Anfrage: die Label-Regeln laden, wahlweise mit Bearbeitungssperre (Token).
 */
public class LabelRulesLadenRequest extends RequestContainer {
    private static final long serialVersionUID = 1L;

    private final boolean getLock;
    private final boolean force;

    /**
     * @param getLock Token fuer die Bearbeitung anfordern
     * @param force   eine bestehende Sperre uebernehmen
     */
    public LabelRulesLadenRequest(boolean getLock, boolean force) {
        super(Request.LabelRulesLaden);
        this.getLock = getLock;
        this.force = force;
    }

    public boolean isGetLock() {
        return getLock;
    }

    public boolean isForce() {
        return force;
    }

    @Override
    public String getParameters() {
        // Both flags appear in the text, for example "getLock=true, force=false".
        return "getLock=" + getLock + ", force=" + force;
    }
}
