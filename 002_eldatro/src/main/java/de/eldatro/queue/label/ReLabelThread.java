/*
 * Runs one relabel request in the background, either as a simulation or as a real save, and
 * reports the outcome to the ReLabelService under the request's token. A simulation only computes
 * a preview from the submitted rules. A save first replaces the stored rule set in one
 * transaction, then reloads the rules and runs relabelDoit with the supplied result, and reloads
 * the label cache only when that result has updates. Each path ends by reporting through
 * setSimulated or setFinished, or through setError on any Throwable.
 */
package de.eldatro.queue.label;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.eldatro.bo.LabelRule;
import de.eldatro.dao.LabelRuleDao;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.labelrule.ReLabeler;
import de.eldatro.transfer.container.ReLabelerResult;
import de.eldatro.transfer.to.ReLabelToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;

public class ReLabelThread implements Runnable {
    private final static Logger           log = Logger.getLogger(ReLabelThread.class);
    private final ReLabeler               relabler;
    private final Provider<EntityManager> provEm;
    private final LabelRules              rules;
    private final LabelCache              cache;
    private final LabelRuleDao            dao;
    private final List<LabelRule>         rulesFormRequest;
    private final ReLabelerResult         result;
    private final boolean                 istSimulate;
    private final ReLabelService          service;
    private final ReLabelToken            token;

    @Inject
    public ReLabelThread(final ReLabelService service, final LabelRules rules, final Provider<EntityManager> provEm, final ReLabeler relabler,
            final LabelCache cache, final LabelRuleDao dao, final List<LabelRule> rulesFormRequest, final ReLabelerResult result, final boolean istSimulate,
            final ReLabelToken token) {

        super();
        this.service = service;
        this.rules = rules;
        this.provEm = provEm;
        this.relabler = relabler;
        this.cache = cache;
        this.dao = dao;
        this.rulesFormRequest = rulesFormRequest;
        this.result = result;
        this.istSimulate = istSimulate;
        this.token = token;
    }

    /**
     * Replaces the stored rules with the given list. Entries without an id are inserted, entries
     * with an id are merged, and every stored rule whose id is absent from the list is removed.
     * For example, stored ids 1, 2 and 3 plus a list with ids 1 and 3 and one new rule leave 1, 3
     * and the new rule. The old rules are loaded before any persist, so freshly inserted rules
     * never appear among them.
     */
    private void saveRules(final List<LabelRule> list) {

        final EntityManager em = provEm.get();
        final EntityTransaction transaction = em.getTransaction();
        transaction.begin();

        try {
            final List<LabelRule> alte = dao.ladeAlleRegeln(em);
            final HashSet<Integer> neueIds = new HashSet<>();
            for (final LabelRule rule : list) {
                if (rule.getId() == null) {
                    em.persist(rule);
                } else {
                    em.merge(rule);
                    neueIds.add(rule.getId());
                }

            }

            for (final LabelRule alt : alte) {
                if (!neueIds.contains(alt.getId())) {
                    em.remove(alt);
                }
            }

            em.flush();
            transaction.commit();
        } finally {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            em.close();
        }
    }

    @Override
    public void run() {

        final long start = System.nanoTime();
        try {
            if (istSimulate) {
                rules.loadIdsForEqual(rulesFormRequest);
                Collections.sort(rulesFormRequest); // Sortiere
                final ReLabelerResult relabelPrepare = relabler.relabelPrepare(service, token, rulesFormRequest);
                final long ende = System.nanoTime();
                // Elapsed nanoseconds divided by one million give whole milliseconds, so
                // 2,500,000,000 ns reads as 2500 ms.
                final String message = "Relabel erledigt in " + (ende - start) / 1000000 + " ms.";
                log.info(message);
                service.setSimulated(relabelPrepare, message, token);
            } else {
                saveRules(rulesFormRequest);
                rules.reload();
                relabler.relabelDoit(service, token, result);
                final boolean hasUpdates = result.hasUpdates();
                if (hasUpdates) {
                    cache.load();
                }
                final long ende = System.nanoTime();
                final String message = "Save erledigt in " + (ende - start) / 1000000 + " ms.";
                log.info(message);
                service.setFinished(message, token);
            }
        } catch (final Throwable e) {
            // Catches Throwable rather than only Exception, so that errors too are reported to the
            // service for this token.
            log.error("Fehler beim Speichern", e);
            service.setError(e, token);
        }

    }
}
