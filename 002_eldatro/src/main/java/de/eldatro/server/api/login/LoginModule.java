package de.eldatro.server.api.login;

/**
 * Prueft Benutzer und Passwort.
 */
public interface LoginModule {

    /**
     * The username and password arrive as plain strings. The result tells only OK or FailedLogin,
     * with no reason.
     */
    LoginStatus login(String username, String password);
}
