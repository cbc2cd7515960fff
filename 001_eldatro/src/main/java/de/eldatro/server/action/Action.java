package de.eldatro.server.action;

import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.transfer.RequestContainer;
import de.eldatro.transfer.ResponseContainer;

/**
 * Basis der Server-Aktionen: bearbeitet eine Anfrage des Rich Clients und liefert die Antwort.
 */
public abstract class Action<Q extends RequestContainer, R extends ResponseContainer> {

    /**
     * Ob die Rolle die Anfrage ausfuehren darf; ohne Ueberschreiben immer erlaubt.
     */
    public boolean checkPermission(LemaSecurityRole permission, Q req) {
        // Every role is permitted by default; a subclass overrides this to restrict access.
        return true;
    }

    /**
     * Any exception propagates to the caller; nothing here turns it into a response.
     */
    public abstract R run(Q req, LemaSecurityRole permission) throws Exception;
}
