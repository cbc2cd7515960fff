/*
 * Response carrying the instance rows for the client. The list is stored and returned by
 * reference, without copying.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.ResponseContainer;
import de.eldatro.transfer.to.InstanzRow;

import java.util.List;

/**
 * Antwort: die sichtbaren Instanzen als Zeilen.
 */
public class AlleInstanzenLadenResponse extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final List<InstanzRow> instanzen;

    public AlleInstanzenLadenResponse(List<InstanzRow> instanzen) {
        this.instanzen = instanzen;
    }

    public List<InstanzRow> getInstanzen() {
        return instanzen;
    }
}
