package de.eldatro.transfer.to;

import java.io.Serializable;

/**
 * Filter fuer das Laden der ServerActions: der Benutzer (null = alle).
 */
public class ServerActionFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String username;

    public ServerActionFilter(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    // fuer das ServerAction-Protokoll
    @Override
    public String toString() {
        // Prints "username=null" when no user is set.
        return "username=" + username;
    }
}
