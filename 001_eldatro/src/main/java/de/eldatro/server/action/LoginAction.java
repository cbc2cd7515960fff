/*
 * Logs a Rich Client user in. The user id is upper-cased and checked with its password by the
 * LoginModule. The user's permission record then gives a role id, and the role is loaded as a
 * LemaSecurityRole. Only when both steps succeed is an HTTP session created, filled with the user
 * name and role, and registered in the ServletContext under its own id; the response returns that
 * id to the client. Each failure returns FailedLogin with a null session id and creates no
 * session.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.dao.LemaPermissionDao;
import de.eldatro.server.api.login.LoginModule;
import de.eldatro.server.api.login.LoginStatus;
import de.eldatro.transfer.container.LoginRequest;
import de.eldatro.transfer.container.LoginResponse;
import de.eldatro.ui.server.RichClientServlet;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Meldet einen Benutzer an: LoginModule, dann eine Session mit Benutzer und Rolle, abgelegt im
 * ServletContext unter ihrer Id.
 */
public class LoginAction extends Action<LoginRequest, LoginResponse> {
    private static final Logger log = Logger.getLogger(LoginAction.class);
    private final LoginModule loginModule;
    private final LemaPermissionDao permissionDao;
    private final Provider<EntityManager> provEm;
    private final Provider<HttpServletRequest> provRequest;

    @Inject
    public LoginAction(LoginModule loginModule, LemaPermissionDao permissionDao, Provider<EntityManager> provEm,
            Provider<HttpServletRequest> provRequest) {
        this.loginModule = loginModule;
        this.permissionDao = permissionDao;
        this.provEm = provEm;
        this.provRequest = provRequest;
    }

    @Override
    public LoginResponse run(LoginRequest req, LemaSecurityRole permission) throws Exception {
        // Benutzernamen werden gross gespeichert
        String user = req.getUserid().toUpperCase();
        // Any status other than OK is reported to the client as FailedLogin, not only a wrong
        // password.
        LoginStatus status = loginModule.login(user, req.getPassword());
        if (status != LoginStatus.OK) {
            log.info("Login abgelehnt: " + user);
            return new LoginResponse(LoginStatus.FailedLogin, null);
        }
        LemaSecurityRole role = null;
        // The role is found in two steps: the permission record by the upper-cased name, then the
        // role entity by the id stored in it. A missing record leaves role null, which the check
        // below rejects.
        LemaUserPermission userPermission = permissionDao.find(user);
        if (userPermission != null) {
            EntityManager em = provEm.get();
            role = em.find(LemaSecurityRole.class, userPermission.getRole());
            // This EntityManager is taken from the provider for this one lookup and closed at
            // once. The role entity is used afterwards detached from it.
            em.close();
        }
        if (role == null) {
            log.info("Login abgelehnt, keine Rolle: " + user);
            return new LoginResponse(LoginStatus.FailedLogin, null);
        }

        HttpServletRequest request = provRequest.get();
        // getSession(true) creates a session if the request has none, so a successful login yields
        // a session id to return.
        HttpSession session = request.getSession(true);
        session.setAttribute(RichClientServlet.USER_NAME, user);
        session.setAttribute(RichClientServlet.USER_PERMISSION, role);
        // So findet RichClientServlet die Session zur Id der folgenden Anfragen
        request.getServletContext().setAttribute(session.getId(), session);
        log.info("Login: " + user + ", Rolle " + role.getId());
        return new LoginResponse(LoginStatus.OK, session.getId());
    }
}
