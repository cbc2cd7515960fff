/*
 * Request that asks for all instances and is tagged Request.AlleInstanzenLaden through the
 * superclass constructor; its single flag tells the handler whether to include counts.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.RequestContainer;

/**
 * Anfrage: alle Instanzen laden, wahlweise mit Anzahl und letztem Event.
 */
public class AlleInstanzenLadenRequest extends RequestContainer {
    private static final long serialVersionUID = 1L;

    private final boolean ladeCounts;

    public AlleInstanzenLadenRequest(boolean ladeCounts) {
        super(Request.AlleInstanzenLaden);
        this.ladeCounts = ladeCounts;
    }

    public boolean isLadeCounts() {
        return ladeCounts;
    }

    @Override
    public String getParameters() {
        // Produces text such as "ladeCounts=true".
        return "ladeCounts=" + ladeCounts;
    }
}
