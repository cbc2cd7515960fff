/*
 * Value object whose identity is only its long time, so two tokens built from the same number are
 * interchangeable.
 */
package de.eldatro.transfer.to;

import java.io.Serializable;

/**
 * Token der Bearbeitungssperre fuer die Label-Regeln; gleich nach Wert.
 */
public class ReLabelToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long time;

    public ReLabelToken(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which compares only time, so equal tokens hash alike in
        // hash-based collections.
        return Long.hashCode(time);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ReLabelToken && ((ReLabelToken) obj).time == time;
    }

    @Override
    public String toString() {
        return "ReLabelToken " + time;
    }
}
