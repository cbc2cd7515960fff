package de.eldatro.transfer;

import java.io.Serializable;

/**
 * Basis aller Antworten des Servers an den Rich Client.
 */
public abstract class ResponseContainer implements Serializable {
    /**
     * Client and server must use the same serialVersionUID for a response class, or
     * deserialization fails.
     */
    private static final long serialVersionUID = 1L;
}
