/*
 * Login request carrying a user id and a password to the server, tagged Request.Login.
 */
package de.eldatro.transfer.container;

import de.eldatro.transfer.RequestContainer;

/**
 * Anfrage: Anmeldung mit Benutzer und Passwort.
 */
public class LoginRequest extends RequestContainer {
    private static final long serialVersionUID = 1L;

    private final String userid;
    private final String password;

    public LoginRequest(String userid, String password) {
        super(Request.Login);
        this.userid = userid;
        // The password is a plain String field, so it is serialized together with the request.
        this.password = password;
    }

    public String getUserid() {
        return userid;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Nur der Benutzer, nie das Passwort.
     */
    @Override
    public String getParameters() {
        // getParameters is the only text form defined here, and it leaves out the password; new
        // fields should be added with that in mind.
        return "userid=" + userid;
    }
}
