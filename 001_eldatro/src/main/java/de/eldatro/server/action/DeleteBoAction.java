/*
 * Deletes one business object sent by a client, within a single transaction on the injected
 * EntityManager. checkPermission maps the object's runtime type to a role right. run then branches
 * on the same type and refuses with a message while the object is still in use: a role held by
 * users, an environment or application used by an instance, or an instance with an active client
 * connection. Otherwise it removes the object and commits. Refused or unmatched cases roll back,
 * the response carries the done flag and message, and deleting an instance or application reloads
 * the label cache.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.AnwendungUmgebung;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.dao.ApplicationDao;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.dao.LemaPermissionDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.net.ClientReaderConnectionTask;
import de.eldatro.thread.ClientConnectionThreadPool;
import de.eldatro.transfer.container.DeleteBoRequest;
import de.eldatro.transfer.container.DeleteBoResponse;
import de.eldatro.transfer.to.InstanzRow;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public class DeleteBoAction extends Action<DeleteBoRequest<?>, DeleteBoResponse> {

    private final LemaPermissionDao dao;
    private final EntityManager em;
    private final ApplicationDao applicationDao;
    private final LogEventDao logEventDao;
    private final EventLabelDao eventLabelDao;
    private final ClientConnectionThreadPool clientConnectionThreadPool;
    private final LabelCache labelCache;


    @Inject
    public DeleteBoAction(EntityManager em, LemaPermissionDao dao, ApplicationDao applicationDao, LogEventDao logEventDao, EventLabelDao eventLabelDao,
                          ClientConnectionThreadPool clientConnectionThreadPool, LabelCache labelCache) {
        this.em = em;
        this.dao = dao;
        this.applicationDao = applicationDao;
        this.logEventDao = logEventDao;
        this.eventLabelDao = eventLabelDao;
        this.clientConnectionThreadPool = clientConnectionThreadPool;
        this.labelCache = labelCache;
    }

    @Override
    public boolean checkPermission(LemaSecurityRole permission, DeleteBoRequest<?> req) {
        Object bo = req.getBo();
        if (bo instanceof Anwendung) {
            return permission.isEditAnwendungen();
        }
        if (bo instanceof AnwendungInstanz) {
            return permission.isEditInstanzen();
        }
        // InstanzRow is the row type of the instance list and needs the same right as the instance
        // entity.
        if (bo instanceof InstanzRow) {
            return permission.isEditInstanzen();
        }
        if (bo instanceof EventLabel) {
            // gibt es nicht zu loeschen:
            return false;
        }
        if (bo instanceof AnwendungUmgebung) {
            return permission.isEditUmgebung();
        }
        if (bo instanceof LemaSecurityRole) {
            return permission.isEditPermissions();
        }
        if (bo instanceof LemaUserPermission) {
            return permission.isEditPermissions();
        }
        return false;
    }

    @Override
    public DeleteBoResponse run(DeleteBoRequest<?> req, LemaSecurityRole permission) throws Exception {
        Object bo = req.getBo();

        // The usage checks and the removal run in the same transaction that is later committed or
        // rolled back.
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        boolean done = false;
        // An empty message means nothing refused the delete; the environment, instance and
        // application branches test message.length() < 1 to decide whether to remove.
        String message = "";

        try {
            // User permissions are removed without any usage check.
            if (bo instanceof LemaUserPermission) {
                loadAndRemove(bo, em);
                done = true;
            } else if (bo instanceof LemaSecurityRole) {
                LemaSecurityRole role = (LemaSecurityRole) bo;
                List<LemaUserPermission> toDelete = dao.getAlleLemaUserPermissionMitRolle(((LemaSecurityRole) bo).getId());
                // For example, a role still held by 3 users yields "Es gibt noch 3 User, ..." and
                // is not deleted.
                if (toDelete.size() > 0) {
                    message = "Es gibt noch " + toDelete.size() + " User, die die Rolle '" + role.getId() + "' verwenden.";
                } else {
                    loadAndRemove(bo, em);
                    done = true;
                }
            } else if (bo instanceof AnwendungUmgebung) {
                AnwendungUmgebung akt = (AnwendungUmgebung) bo;
                // Scans every instance; the first one using this environment is named in the
                // message and stops the scan.
                List<AnwendungInstanz> alleInstanzen = applicationDao.getAlleInstanzen();
                for (AnwendungInstanz anwendungInstanz : alleInstanzen) {
                    if (akt.getId().equals(anwendungInstanz.getUmgebung().getId())) {
                        message = "Die Umgebung wird noch verwendet: Instanz ID=" + anwendungInstanz.getId();
                        break;
                    }

                }
                if (message.length() < 1) {
                    loadAndRemove(akt, em);
                    done = true;
                }
            } else if (bo instanceof InstanzRow) {
                InstanzRow akt = (InstanzRow) bo;
                // Checks the live connection tasks; a task reporting this instance's ID blocks the
                // delete.
                ClientReaderConnectionTask[] copyTasks = clientConnectionThreadPool.copyTasks();
                for (ClientReaderConnectionTask clientReaderConnectionTask : copyTasks) {
                    Integer anwendungInstanz = clientReaderConnectionTask.getAnwendungInstanz();
                    if (anwendungInstanz != null && anwendungInstanz.equals(akt.getId())) {
                        message = "Instanz ID=" + akt.getId() + " ist im Moment aktiv!";
                        break;
                    }
                }
                if (message.length() < 1) {
                    // The row only supplies the ID; the entity is loaded by that ID, and a missing
                    // one produces a "not found" message instead of an exception.
                    AnwendungInstanz find = em.find(AnwendungInstanz.class, akt.getId());
                    if (find != null) {
                        // The instance's log events are deleted first, and its application and
                        // environment references are cleared before the instance itself is
                        // removed.
                        logEventDao.deleteInstance(em, akt.getId());
                        find.setAnwendung(null);
                        find.setUmgebung(null);
                        em.remove(find);
                        em.flush();
                        done = true;
                    } else {
                        message = "Instanz ID=" + akt.getId() + " nicht gefunden.";
                    }
                }
            } else if (bo instanceof Anwendung) {
                Anwendung akt = (Anwendung) bo;
                // pruefen, ob Anwendung in Instanzen verwendet wird:
                List<AnwendungInstanz> alleInstanzen = applicationDao.getAlleInstanzen();
                for (AnwendungInstanz anwendungInstanz : alleInstanzen) {
                    // Same scan as for environments, this time comparing the application ID of
                    // each instance.
                    if (akt.getId().equals(anwendungInstanz.getAnwendung().getId())) {
                        // Fehler:
                        message = "Die Anwendung wird noch verwendet: Instanz ID=" + anwendungInstanz.getId();
                        break;
                    }
                }
                if (message.length() < 1) {
                    // vor dem loeschen der Anwendung, muessen die EventLables
                    // geloescht
                    // sein (falls vorhanden):
                    eventLabelDao.removeApplication(em, akt.getId());
                    loadAndRemove(akt, em);
                    done = true;
                }
            }

            // done is set only after a successful removal, so every refusal ends in a rollback.
            if (done) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
        } finally {
            // A failed flush leaves the transaction active; it is rolled back here. The entity
            // manager is closed in any case, so this action can only be run once.
            if (transaction.isActive()) {
                transaction.rollback();
            }
            em.close();
        }
        // Events and labels of a deleted instance or application leave the label cache too.
        if (done && (bo instanceof InstanzRow || bo instanceof Anwendung)) {
            labelCache.load();
        }
        return new DeleteBoResponse(done, message);
    }

    /**
     * merge returns a managed copy of the detached object from the request, which is what remove
     * needs. The flush forces the SQL to run inside the try block, so a constraint error is raised
     * before done is set and the commit is attempted.
     */
    private void loadAndRemove(Object bo, EntityManager em) {
        Object merge = em.merge(bo);
        em.remove(merge);
        em.flush();
    }
}
