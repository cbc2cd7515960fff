/*
 * Response to a login with the LoginStatus and the session id given to the client. The session id
 * is null when the login was rejected, so check the status before using it.
 */
package de.eldatro.transfer.container;

import de.eldatro.server.api.login.LoginStatus;
import de.eldatro.transfer.ResponseContainer;

/**
 * Antwort: Ergebnis der Anmeldung und die Session-Id (null bei Ablehnung).
 */
public class LoginResponse extends ResponseContainer {
    private static final long serialVersionUID = 1L;

    private final LoginStatus status;
    private final String sessionId;

    public LoginResponse(LoginStatus status, String sessionId) {
        this.status = status;
        this.sessionId = sessionId;
    }

    public LoginStatus getStatus() {
        return status;
    }

    public String getSessionId() {
        return sessionId;
    }
}
