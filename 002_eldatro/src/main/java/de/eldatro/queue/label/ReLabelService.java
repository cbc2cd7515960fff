/*
 * Lets one relabel run hold a lock at a time and drives it through the states of a single
 * AtomicReference. getToken moves Frei to Locked with a new token, and simulate moves Locked to
 * Simulating and starts a simulation ReLabelThread. setSimulated moves Simulating to Simulated and
 * keeps the result, and commit moves Simulated to Finalizing and starts a commit ReLabelThread
 * with the stored rules and result. setFinished returns to Frei, as do releaseToken and setError.
 * Each worker gets this service and the token, and the progress of every token is kept in
 * tokenStatus for polling through getTokenStatus.
 */
package de.eldatro.queue.label;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.bo.LabelRule;
import de.eldatro.dao.LabelRuleDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.labelrule.ReLabeler;
import de.eldatro.transfer.SerializableThrowable;
import de.eldatro.transfer.container.ReLabelerResult;
import de.eldatro.transfer.to.ReLabelStatusTo;
import de.eldatro.transfer.to.ReLabelToken;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Vergibt in der getToken-Methode die Bearbeitungssperre.
 */
@Singleton
public class ReLabelService {

    /**
     * Each transition installs a new status object, so compareAndSet against the object read
     * earlier fails if any other transition happened in between.
     */
    private final AtomicReference<ReLabelStatus> status;

    private final static Logger log = Logger.getLogger(ReLabelService.class);

    private final static ReLabelStatus frei = new ReLabelStatus(ReLabelStatus.State.Frei, (ReLabelToken) null);
    private final ReLabeler relabler;
    private final Provider<EntityManager> provEm;
    private final LabelRules rules;
    private final LabelCache cache;
    private final LabelRuleDao dao;
    /**
     * These hold the current run's worker, submitted rules and simulation result. They are
     * volatile because worker threads and callers use them from different threads, and cleanup
     * clears all three together.
     */
    private volatile ReLabelThread worker;
    private volatile List<LabelRule> rulesFormRequest;
    private volatile ReLabelerResult result;
    /**
     * Keeps the last status per token, also for tokens that lost the lock, so each caller can
     * still read what happened to its own token.
     */
    private final ConcurrentHashMap<ReLabelToken, ReLabelStatusTo> tokenStatus = new ConcurrentHashMap<>();

    @Inject
    public ReLabelService(final LabelRules rules, Provider<EntityManager> provEm, ReLabeler relabler, LabelCache cache, LabelRuleDao dao) {
        this.status = new AtomicReference<>(frei);
        this.rules = rules;
        this.provEm = provEm;
        this.relabler = relabler;
        this.cache = cache;
        this.dao = dao;
    }

    public void setError(Throwable error, ReLabelToken token) {

        tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.error, "Fehler.", new SerializableThrowable(error)));
        // Ruecksetzen, erst aufraeumen, dann freigeben
        cleanup();
        // Unlike the other transitions this is a plain set, not a compareAndSet, so it frees the
        // lock from any state and for any token.
        status.set(frei);

    }

    private void cleanup() {
        this.worker = null;
        this.rulesFormRequest = null;
        this.result = null;
    }

    public ReLabelToken getToken(boolean force) {
        handleExpired();
        // Without force, only Frei grants a token. With force, Locked and Simulated may be taken
        // over too, but never Simulating or Finalizing.
        ReLabelStatus reLabelStatus = status.get();
        // keine Sperre?
        if (!force && reLabelStatus.getState() == ReLabelStatus.State.Frei ||
                force && (reLabelStatus.getState() == ReLabelStatus.State.Frei
                || reLabelStatus.getState() == ReLabelStatus.State.Locked
                || reLabelStatus.getState() == ReLabelStatus.State.Simulated
                || reLabelStatus.getState() == ReLabelStatus.State.Simulated)) {
            ReLabelToken newToken = new ReLabelToken(System.currentTimeMillis());
            ReLabelStatus locked = new ReLabelStatus(ReLabelStatus.State.Locked, newToken);

            // setze - und pruefe ob es als einziger Thread konkurrent erfolgreich war
            // Scheitert, wenn ein anderer zwischenzeitlich den gecheckten oldValue geaendert hat.
            // ACHTUNG: matcht "oldValue" nur nach == und nicht nach 'equals'
            if (status.compareAndSet(reLabelStatus, locked)) {
                ReLabelToken token = locked.getToken();
                log.info("Token zugeteilt: " + token);
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.created, "Token zugeteilt. "));
                // Example: a forced request while another token is Simulated returns a new token
                // and overwrites the old token's entry with a note naming the state Simulated.
                if (reLabelStatus.getToken() != null) {
                    tokenStatus.put(reLabelStatus.getToken(), new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.created, "Ein anderer User hat im Status " + reLabelStatus.getState().name() + " ueberschrieben."));
                }
                return token;
            }
        } else {
            log.info("Token angeordert - abgelehnt. Status: " + status.get());
        }
        // null means the request was refused or another thread changed the status first.
        return null;
    }

    private void handleExpired() {
    }

    public LabelRules getRules() {
        return rules;
    }

    public boolean releaseToken(ReLabelToken token) {
        ReLabelStatus reLabelStatus = status.get();
        // Only the holder can release, and only in Locked or Simulated, so a run that is
        // Simulating or Finalizing cannot be freed this way.
        if ((reLabelStatus.getState() == ReLabelStatus.State.Locked || reLabelStatus.getState() == ReLabelStatus.State.Simulated)
                && reLabelStatus.matches(token)) {
            // Cleaned up while the lock is still held; once free, the fields belong to the next run.
            cleanup();
            if (status.compareAndSet(reLabelStatus, frei)) {
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.released, "Token zurueckgegeben."));
                return true;
            }
        }
        return false;
    }

    public boolean simulate(List<LabelRule> rulesFormRequest, ReLabelToken token) {
        handleExpired();
        ReLabelStatus reLabelStatus = status.get();
        if (reLabelStatus.getState() == ReLabelStatus.State.Locked && reLabelStatus.matches(token)) {
            // All rules are parsed before the state changes; any parse failure returns false and
            // leaves the lock in Locked.
            try {
                for (LabelRule rule : rulesFormRequest) {
                    rule.parse();
                }
            } catch (Exception e) {
                log.error("Fehler beim Parsen", e);
                return false;
            }

            if (status.compareAndSet(reLabelStatus, new ReLabelStatus(ReLabelStatus.State.Simulating, reLabelStatus))) {
                // The fields are set only after the compareAndSet succeeded. The worker gets null
                // as its result and true as its flag argument, where commit instead passes the
                // stored result and false.
                this.rulesFormRequest = rulesFormRequest;
                this.worker = new ReLabelThread(this, rules, provEm, relabler, cache, dao, rulesFormRequest, null, true, token);
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.simulating, "Simulation gestartet."));
                Thread t = new Thread(worker);
                t.setName("ReLabelSimulateThread");
                t.start();
                return true;
            }
        }
        return false;
    }

    public void appendMessage(ReLabelToken token, String message) {
        ReLabelStatusTo old = getTokenStatus(token);
        if (old != null) {
            String oldMessage = old.getMessage() != null ? old.getMessage() : "";
            // The new message goes above the older text, and state and exception are kept.
            // Example: an old "Simulation gestartet." plus message X gives X on the first line and
            // the old text below it.
            tokenStatus.replace(token, new ReLabelStatusTo(old.getState(), message + "\n" + oldMessage, old.getException()));
        }

    }

    void setSimulated(ReLabelerResult reLabelerResult, String message, ReLabelToken token) {
        // The result is stored before the state check, so it is set even when the state is no
        // longer Simulating; in that case neither the status nor the message changes.
        this.result = reLabelerResult;
        ReLabelStatus reLabelStatus = status.get();
        if (reLabelStatus.getState() == ReLabelStatus.State.Simulating) {

            ReLabelStatusTo old = tokenStatus.get(token);
            String newMessage = message;
            if (old != null) {
                newMessage = newMessage + "\n" + old.getMessage();
            }

            // A failed compareAndSet means the status changed since it was read; the token then
            // gets simulation_error instead of simulation_complete.
            if (!status.compareAndSet(reLabelStatus, new ReLabelStatus(ReLabelStatus.State.Simulated, reLabelStatus))) {
                log.info("Simulation-error: " + message);
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.simulation_error, newMessage));
            } else {
                log.info("Simulation: " + message);
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.simulation_complete, newMessage));
            }
        }
    }

    void setFinished(String message, ReLabelToken token) {
        this.result = null;

        ReLabelStatus reLabelStatus = status.get();
        // Only a Finalizing run is completed; in any other state the message is dropped and the
        // status stays as it is.
        if (reLabelStatus.getState() == ReLabelStatus.State.Finalizing) {
            ReLabelStatusTo old = tokenStatus.get(token);
            String newMessage = message;
            if (old != null) {
                newMessage = newMessage + "\n" + old.getMessage();
            }

            // Cleaned up while still Finalizing; once free, the fields belong to the next run.
            cleanup();
            // A failed compareAndSet records commit_error and leaves the status as it now is.
            if (!status.compareAndSet(reLabelStatus, frei)) {
                log.info("Simulation-error: " + message);
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.commit_error, newMessage));
            } else {
                log.info("Simulation: " + message);
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.commit_complete, newMessage));
            }

        }
    }

    public boolean commit(ReLabelToken token) {
        ReLabelStatus reLabelStatus = status.get();
        if (reLabelStatus.getState() == ReLabelStatus.State.Simulated && reLabelStatus.matches(token)) {
            // Only the holder in Simulated can commit; the new worker reuses the rulesFormRequest
            // and result stored by the simulation.
            if (status.compareAndSet(reLabelStatus, new ReLabelStatus(ReLabelStatus.State.Finalizing, reLabelStatus))) {
                this.worker = new ReLabelThread(this, rules, provEm, relabler, cache, dao, this.rulesFormRequest, this.result, false, token);
                tokenStatus.put(token, new ReLabelStatusTo(ReLabelStatusTo.ReLabelStatusToState.commiting, "Commit gestartet."));
                Thread t = new Thread(worker);
                t.setName("ReLabelCommitThread");
                t.start();
                return true;
            }
        }
        return false;
    }

    public ReLabelerResult getResult() {
        return result;
    }

    public ReLabelStatusTo getTokenStatus(ReLabelToken token) {
        // A null token yields null here because ConcurrentHashMap.get rejects null keys with an
        // exception.
        return token == null ? null : tokenStatus.get(token);
    }

}
