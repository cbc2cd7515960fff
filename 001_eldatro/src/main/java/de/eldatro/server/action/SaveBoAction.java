/*
 * Saves one business object sent by the client and then passes the change on to running
 * components. The permission check picks the right it requires from the object's type. run merges
 * the object in a transaction, with special handling for instance rows and user permissions. After
 * the commit it clears cached instance data on client connections, updates the label cache or
 * applies a new socket connection limit, depending on the type.
 */
package de.eldatro.server.action;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.Anwendung;
import de.eldatro.bo.AnwendungInstanz;
import de.eldatro.bo.AnwendungUmgebung;
import de.eldatro.bo.Configuration;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LemaSecurityRole;
import de.eldatro.bo.LemaUserPermission;
import de.eldatro.config.ServerConfig;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.net.ClientReaderConnectionTask;
import de.eldatro.net.LogServerThread;
import de.eldatro.queue.parser.EventQueueLoggingEvent;
import de.eldatro.thread.ClientConnectionThreadPool;
import de.eldatro.transfer.container.SaveBoRequest;
import de.eldatro.transfer.container.SaveBoResponse;
import de.eldatro.transfer.to.InstanzRow;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;

public class SaveBoAction extends Action<SaveBoRequest, SaveBoResponse> {
    private static final Logger log = Logger.getLogger(SaveBoAction.class);
    private final EntityManager em;
    private final Provider<ClientConnectionThreadPool> providerClientConnectionThreadPool;
    private final LabelCache labelCache;
    private final Provider<LogServerThread> providerLogServerThread;

    @Override
    public boolean checkPermission(LemaSecurityRole permission, SaveBoRequest req) {
        Object bo = req.getBo();
        if (bo instanceof Anwendung) {
            return permission.isEditAnwendungen();
        }
        if (bo instanceof AnwendungInstanz || bo instanceof InstanzRow) {
            return permission.isEditInstanzen();
        }
        if (bo instanceof EventLabel) {
            return permission.isEditLabels();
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
        if (bo instanceof Configuration) {
            return permission.isEditSystemData();
        }
        // Any other object type is refused.
        return false;
    }

    @Inject
    public SaveBoAction(EntityManager em, Provider<EventQueueLoggingEvent> eventQueue,
                        Provider<ClientConnectionThreadPool> providerClientConnectionThreadPool,
                        LabelCache labelCache, Provider<LogServerThread> providerLogServerThread) {
        this.em = em;
        this.providerClientConnectionThreadPool = providerClientConnectionThreadPool;
        this.labelCache = labelCache;
        this.providerLogServerThread = providerLogServerThread;
    }

    @Override
    public SaveBoResponse run(SaveBoRequest req, LemaSecurityRole permission) throws Exception {
        // The transaction begins before the try, so if merge or flush throws, the finally block
        // rolls it back while it is still active; after a successful commit it is no longer active
        // and nothing is rolled back.
        EntityTransaction transaction = em.getTransaction();
        transaction.begin();
        Object bo = req.getBo();
        try {
            if (bo instanceof InstanzRow) {
                InstanzRow row = (InstanzRow) bo;
                // Only mail recipients, expiry days and additional expiry days are copied onto the
                // loaded instance; all its other fields stay as stored.
                AnwendungInstanz instanz = em.find(AnwendungInstanz.class, row.getId());
                instanz.setMailAn(row.getMailAn());
                instanz.setExpiryDays(row.getExpireDays());
                instanz.setAdditionalExpiryDays(row.getAdditionalExpiryDays());
                em.merge(instanz);
            }
            else if (bo instanceof LemaUserPermission) {
                LemaUserPermission lemaUserPermission = (LemaUserPermission) bo;
                // The username is uppercased before merging, so names that differ only in case are
                // stored the same way.
                lemaUserPermission.setUsername(lemaUserPermission.getUsername().toUpperCase());
                em.merge(bo);
            }
            else {
                em.merge(bo);
            }

            // Flushing before the commit makes write errors surface inside the try, where the
            // rollback path handles them.
            em.flush();
            transaction.commit();
        } finally {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            // The entity manager is closed after this call, also when saving fails.
            em.close();
        }
        // These follow-up steps run only after a successful commit, because an exception from the
        // try leaves run before reaching them.
        if (bo instanceof Anwendung) {
            expireCachedAnwendungInstanz(((Anwendung) bo).getId());
        } else if (bo instanceof InstanzRow) {
            // Every open client connection reloads its instance data for this application so the
            // new settings take effect.
            expireCachedAnwendungInstanz(((InstanzRow) bo).getInstanz().getAnwendung().getId());
        } else if (bo instanceof EventLabel) {
            labelCache.update((EventLabel) bo);
        } else if (bo instanceof Configuration){
            Configuration configuration = (Configuration) bo;
            // Only the MAX_SOCKET_CONNECTIONS key changes the running log server; Integer.valueOf
            // parses the stored text, so "50" sets the limit to 50, while other keys are only
            // stored.
            if (configuration.getKey()
                    .equals(ServerConfig.Key.MAX_SOCKET_CONNECTIONS.getKey())) {
                Integer value = Integer.valueOf(configuration.getValue());
                providerLogServerThread.get().setMaxConnections(value);
                log.info("MAX_SOCKET_CONNECTIONS updated to " + value);
            }
        }
        return new SaveBoResponse();
    }

    /**
     * Calls resetAnwendungInstanz with the application id on every task in the array returned by
     * copyTasks.
     */
    private void expireCachedAnwendungInstanz(String anwendung) {
        ClientReaderConnectionTask[] copyTasks = providerClientConnectionThreadPool.get().copyTasks();
        for (ClientReaderConnectionTask clientReaderConnectionTask : copyTasks) {
            clientReaderConnectionTask.resetAnwendungInstanz(anwendung);
        }
    }
}
