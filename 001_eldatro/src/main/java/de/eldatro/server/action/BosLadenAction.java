/*
 * Serves generic "load all" requests for several business object types, chosen by exact comparison
 * of the request's class token. Each branch reads one DAO. Applications are filtered by the role's
 * pattern; roles and user permissions need the edit-permissions right; mail logs, server actions
 * and configuration need the view-system-data right. A missing right yields an empty list and an
 * info log, not an error. Provider connections need a filter, and any other class raises
 * IllegalArgumentException. Responses are built with raw types, so the returned element type is
 * not checked against T.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.AnwendungUmgebung;
import de.eldatro.bo.Configuration;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.bo.MailLog;
import de.eldatro.bo.ProviderConnection;
import de.eldatro.bo.ServerAction;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.ConfigurationDao;
import de.eldatro.dao.LemaPermissionDao;
import de.eldatro.dao.MailLogDao;
import de.eldatro.dao.SystemProtokollDao;
import de.eldatro.transfer.container.BosLadenRequest;
import de.eldatro.transfer.container.BosLadenResponse;
import de.eldatro.transfer.to.ProviderConnectionFilter;
import de.eldatro.transfer.to.ServerActionFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * T is the element type named by the request's class token; the caller relies on the branch
 * returning that type.
 */
public class BosLadenAction<T>
        extends
        Action<BosLadenRequest<T>, BosLadenResponse<T>> {

    private static final Logger log = Logger.getLogger(BosLadenAction.class);
    private final ApplicationDao dao;
    private final LemaPermissionDao lemaPermissionDao;
    private final SystemProtokollDao systemProtokollDao;
    private final MailLogDao mailLogDao;
    private final ConfigurationDao configurationDao;

    @Inject
    public BosLadenAction(ApplicationDao dao, LemaPermissionDao lemaPermissionDao,
            SystemProtokollDao systemProtokollDao, MailLogDao mailLogDao, ConfigurationDao configurationDao) {
        this.dao = dao;
        this.lemaPermissionDao = lemaPermissionDao;
        this.systemProtokollDao = systemProtokollDao;
        this.mailLogDao = mailLogDao;
        this.configurationDao = configurationDao;
    }

    /**
     * Class.equals compares exactly, so a subclass of a supported type falls through to the
     * exception at the end.
     */
    @Override
    public BosLadenResponse<T> run(BosLadenRequest<T> req,
            LemaSecurityRole permission) throws Exception {
        if (req.getClazz().equals(Anwendung.class)) {
            List<Anwendung> alleAnwendungen = dao.getAlleAnwendungen();
            List<Anwendung> back = new ArrayList();
            // Nur mit Berechtigung:
            Pattern pattern = Pattern.compile(permission.getAnwendungen());
            for (Anwendung anwendung : alleAnwendungen) {
                if (pattern.matcher(anwendung.getId()).matches()) {
                    back.add(anwendung);
                }
            }
            return new BosLadenResponse(back);
        }
        // Environments are returned in full; no role right is consulted in this branch.
        if (req.getClazz().equals(AnwendungUmgebung.class)) {
            List<AnwendungUmgebung> result = dao.getAlleUmgebungen();
            return new BosLadenResponse(result);
        }
        if (req.getClazz().equals(LemaSecurityRole.class)) {
            // The list starts empty so that a caller without the right still receives a valid,
            // empty response.
            List<LemaSecurityRole> result = new ArrayList();
            if (permission.isEditPermissions()) {
                result = lemaPermissionDao.getAlleLemaSecurityRole();
            } else {
                log.info("Keine Berechtigung. " + req.getClazz().getName());
            }
            return new BosLadenResponse(result);
        }
        if (req.getClazz().equals(MailLog.class)) {
            List<MailLog> result = new ArrayList();
            if (permission.isViewSystemData()) {
                result = mailLogDao.loadAll();
            } else {
                log.info("Keine Berechtigung. " + req.getClazz().getName());
            }
            return new BosLadenResponse(result);
        }
        if (req.getClazz().equals(ProviderConnection.class)) {
            // The filter must be a ProviderConnectionFilter; any other filter type fails with
            // ClassCastException.
            ProviderConnectionFilter filter = (ProviderConnectionFilter) req.getFilter();
            // A missing filter gives an empty result instead of querying all provider connections.
            if (filter == null) {
                log.info("Kein Filter gesetzt.");
                return new BosLadenResponse(new ArrayList());
            }
            List<ProviderConnection> result = systemProtokollDao.ladeAlleProviderConnection(filter);
            return new BosLadenResponse(result);
        }
        if (req.getClazz().equals(ServerAction.class)) {
            List<ServerAction> result = new ArrayList();
            if (permission.isViewSystemData()) {
                // The filter is passed to the DAO as is, so a missing filter is handled there.
                ServerActionFilter filter = (ServerActionFilter) req.getFilter();
                result = systemProtokollDao.ladeAlleServerAction(filter);
            } else {
                log.info("Keine Berechtigung. " + req.getClazz().getName());
            }
            return new BosLadenResponse(result);
        }
        if (req.getClazz().equals(LemaUserPermission.class)) {
            List<LemaUserPermission> result = new ArrayList();
            if (permission.isEditPermissions()) {
                result = lemaPermissionDao.getAlleLemaUserPermission();
            } else {
                log.info("Keine Berechtigung. " + req.getClazz().getName());
            }
            return new BosLadenResponse(result);
        }
        if (req.getClazz().equals(Configuration.class)) {
            List<Configuration> result = new ArrayList();
            if (permission.isViewSystemData()) {
                result = configurationDao.ladeAlleConfiguration();
            } else {
                log.info("Keine Berechtigung. " + req.getClazz().getName());
            }
            return new BosLadenResponse(result);
        }
        // Reached for any class not listed above.
        throw new IllegalArgumentException("Not supported: "
                + req.getClazz().getName());
    }
}
