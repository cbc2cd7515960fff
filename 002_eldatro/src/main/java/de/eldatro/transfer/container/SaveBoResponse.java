package de.eldatro.transfer.container;

import de.eldatro.transfer.ResponseContainer;

/**
 * Antwort: gespeichert (Fehler kommen als ErrorResponseContainer).
 */
public class SaveBoResponse extends ResponseContainer {
    /**
     * No fields, because receiving this type is itself the success signal.
     */
    private static final long serialVersionUID = 1L;
}
