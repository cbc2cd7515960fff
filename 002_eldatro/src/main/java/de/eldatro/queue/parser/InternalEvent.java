/*
 * Serializable envelope that carries a received event through the parser queues together with the
 * sender's number, identification, application instance and hostname. Fields are set once in the
 * constructor and only read afterwards. Equality and hash code cover the event, identification,
 * instance and number but not the hostname, so two envelopes that differ only by host compare
 * equal.
 */
package de.eldatro.queue.parser;

import de.eldatro.appender.Identifikation;
import de.eldatro.bo.AnwendungInstanz;

import java.io.Serializable;

public class InternalEvent<T> implements Serializable {
    @Override
    public int hashCode() {

        // Standard 31-based combination with 0 for null fields. For Posion, whose fields are all
        // null and whose number is 0, the result is 1 multiplied by 31 four times, which is
        // 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + (event == null ? 0 : event.hashCode());
        result = prime * result + (identifikation == null ? 0 : identifikation.hashCode());
        result = prime * result + (instanz == null ? 0 : instanz.hashCode());
        result = prime * result + nr;
        return result;
    }

    @Override
    public String toString() {

        return "InternalEvent [event=" + event + ", nr=" + nr + ", identifikation=" + identifikation + ", instanz=" + instanz + "]";
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an instance of a subclass never equals a plain
        // InternalEvent.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InternalEvent<?> other = (InternalEvent<?>) obj;
        if (event == null) {
            if (other.event != null) {
                return false;
            }
        } else if (!event.equals(other.event)) {
            return false;
        }
        if (identifikation == null) {
            if (other.identifikation != null) {
                return false;
            }
        } else if (!identifikation.equals(other.identifikation)) {
            return false;
        }
        if (instanz == null) {
            if (other.instanz != null) {
                return false;
            }
        } else if (!instanz.equals(other.instanz)) {
            return false;
        }
        if (nr != other.nr) {
            return false;
        }
        return true;
    }

    /**
     * Shared instance with every field null and number 0; because equals compares field by field,
     * any envelope built with the same null values and number 0 equals it.
     */
    public static final InternalEvent<?> Posion = new InternalEvent<Object>(null, null, 0, null, null);
    private final T                      event;
    private static final long            serialVersionUID = -8003733125725687021L;
    private final int                    nr;
    private final Identifikation         identifikation;
    private final AnwendungInstanz       instanz;
    private final String                 hostname;

    public int getNr() {

        return nr;
    }

    public T getEvent() {

        return event;
    }

    public InternalEvent(final T event, final Identifikation identifikation, final int nr, final AnwendungInstanz instanz, final String hostname) {

        super();
        this.event = event;
        this.identifikation = identifikation;
        this.nr = nr;
        this.instanz = instanz;
        this.hostname = hostname;
    }

    public String getHostname() {

        return hostname;
    }

    public AnwendungInstanz getInstanz() {

        return instanz;
    }

    public Identifikation getIdentifikation() {

        return identifikation;
    }

}
