package de.eldatro.transfer.to;

import java.io.Serializable;

/**
 * Filter fuer das Laden der ProviderConnections: die Instanz.
 */
public class ProviderConnectionFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Integer instanz;

    public ProviderConnectionFilter(Integer instanz) {
        this.instanz = instanz;
    }

    public Integer getInstanz() {
        return instanz;
    }

    // fuer das ServerAction-Protokoll
    @Override
    public String toString() {
        // Prints "instanz=null" when no instance is set, since the constructor accepts null.
        return "instanz=" + instanz;
    }
}
