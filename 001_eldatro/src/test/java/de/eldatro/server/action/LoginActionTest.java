/*
 * Tests login, sessions and rights checks of the rich-client endpoint against the server that the
 * LemaServer extension starts before the tests run. A client logs in with a LoginRequest and then
 * sends further requests. The tests check the LoginStatus, the session id, the HTTP statuses 401
 * and 403, and that a request body of the wrong class is answered with an error. The helper
 * eingeschraenkt saves a role and a user through an admin client, so anything that uses it needs
 * the admin login to work first.
 */
package de.eldatro.server.action;

import static de.eldatro.test.LemaServer.admin;
import static de.eldatro.test.LemaServer.client;
import static de.eldatro.test.LemaServer.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.Configuration;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.server.api.login.LoginStatus;
import de.eldatro.stubs.RichClient;
import de.eldatro.test.LemaServer;
import de.eldatro.transfer.ErrorResponseContainer;
import de.eldatro.transfer.container.AlleInstanzenLadenRequest;
import de.eldatro.transfer.container.AlleInstanzenLadenResponse;
import de.eldatro.transfer.container.BosLadenRequest;
import de.eldatro.transfer.container.LoginRequest;
import de.eldatro.transfer.container.LoginResponse;
import de.eldatro.transfer.container.SaveBoRequest;

import java.io.File;
import java.io.InvalidClassException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * J6: Anmeldung, Session und Rechtepruefung des RichClientServlet.
 */
@ExtendWith(LemaServer.class)
class LoginActionTest {

    /**
     * Legt als ADMIN die Rolle J6ROLLE (nur Anwendung J7APP, keine Rechte) und ihren Benutzer j6user an
     * und liefert einen als j6user angemeldeten Client.
     */
    static RichClient eingeschraenkt() throws Exception {
        RichClient admin = admin();
        LemaSecurityRole rolle = new LemaSecurityRole();
        rolle.setId("J6ROLLE");
        rolle.setAnwendungen("J7APP");
        // The role is saved before the user who refers to it, because a user whose role does not
        // exist gets FailedLogin, as the loop in anmeldung shows.
        admin.send(new SaveBoRequest(rolle));
        admin.send(new SaveBoRequest(benutzer("j6user", "J6ROLLE")));
        // A fresh client has no session, and the login response is not checked here, so a failed
        // login only shows up in the caller's later assertions.
        RichClient client = client();
        client.send(new LoginRequest("j6user", "j6"));
        return client;
    }

    /**
     * Every user built here gets the password j6, which is what eingeschraenkt and the
     * rejected-login cases log in with.
     */
    static LemaUserPermission benutzer(String name, String rolle) {
        LemaUserPermission user = new LemaUserPermission();
        user.setUsername(name);
        user.setPassword("j6");
        user.setRole(rolle);
        return user;
    }

    @Test
    void anmeldung() throws Exception {
        RichClient client = client();
        LoginResponse ok = (LoginResponse) client.send(new LoginRequest("admin", "admin"));
        assertEquals(LoginStatus.OK, ok.getStatus());
        assertNotNull(ok.getSessionId());
        // The same client object sends a second request after logging in, so it must keep the
        // session between calls.
        assertTrue(client.send(new AlleInstanzenLadenRequest(false)) instanceof AlleInstanzenLadenResponse);

        // falsches Passwort, unbekannter Benutzer, Benutzer ohne vorhandene Rolle
        admin().send(new SaveBoRequest(benutzer("J6OHNEROLLE", "J6GIBTESNICHT")));
        // The three cases are a wrong password, an unknown user and the user just saved with a
        // role that does not exist. Each case gets its own new client so that no session from an
        // earlier login carries over.
        for (String[] login : new String[][] { { "admin", "falsch" }, { "J6NIEMAND", "j6" }, { "J6OHNEROLLE", "j6" } }) {
            RichClient abgelehnt = client();
            LoginResponse response = (LoginResponse) abgelehnt.send(new LoginRequest(login[0], login[1]));
            assertEquals(LoginStatus.FailedLogin, response.getStatus(), login[0]);
            assertNull(response.getSessionId());
            // Without a session, send yields null and the client records HTTP 401.
            assertNull(abgelehnt.send(new AlleInstanzenLadenRequest(false)));
            assertEquals(401, abgelehnt.getStatus());
        }

        // Benutzer mit wenigen Rechten: angemeldet, aber ohne Recht 403
        RichClient wenig = eingeschraenkt();
        // The username is looked up as J6USER although it was saved as j6user, so this expects the
        // server to store it in upper case.
        assertArrayEquals(new Object[] { "J6ROLLE" }, sql("select role from lemauserpermission where username = ?", "J6USER").get(0));
        assertTrue(wenig.send(new AlleInstanzenLadenRequest(false)) instanceof AlleInstanzenLadenResponse);
        // The user is logged in but may not save a Configuration, so the reply is null with 403; a
        // missing login gives 401 instead.
        assertNull(wenig.send(new SaveBoRequest(new Configuration())));
        assertEquals(403, wenig.getStatus());

        // eine Klasse, die keine Anfrage enthaelt, wird schon beim Lesen abgewiesen
        ErrorResponseContainer fremd = (ErrorResponseContainer) client().send(new BosLadenRequest<>(Anwendung.class, new File("j6")));
        // The client never logged in, yet the reply is this error and not a 401, so the class
        // check on reading the body happens before the session check.
        assertEquals(InvalidClassException.class.getName(), fremd.getThrowable().getKlasse());
    }
}
