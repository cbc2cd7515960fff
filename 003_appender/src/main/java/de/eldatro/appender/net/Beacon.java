/*
 * Serializable heartbeat whose only content is its creation time in milliseconds.
 */
package de.eldatro.appender.net;

import java.io.Serializable;

/**
 * Lebenszeichen: der Server schickt es unveraendert zurueck.
 */
public class Beacon implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long zeit = System.currentTimeMillis();

    public long getZeit() {
        return zeit;
    }

    @Override
    public String toString() {
        // Example: "Beacon 123" for zeit 123.
        return "Beacon " + zeit;
    }
}
