/*
 * Consumes batches of label actions in two passes. The first pass uses one DAO and one
 * EntityManager: it finds the matching rule for each event, creates or fetches the label through
 * the DAO, stores label and rule id on the action, and collects a link row and a mail action for
 * each labeled event. After the EntityManager is closed, the links are saved in one call and the
 * live label cache is updated per labeled action. Historization is then started once for the
 * distinct label ids, and the mails are queued.
 */
package de.eldatro.queue.label;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import de.eldatro.bo.BezEventLabelLogEvent;
import de.eldatro.bo.EventLabel;
import de.eldatro.bo.LabelRule;
import de.eldatro.bo.LogEvent;
import de.eldatro.bo.idtext.IdTextCache;
import de.eldatro.config.ServerConfig;
import de.eldatro.dao.EventLabelDao;
import de.eldatro.dao.LogEventDao;
import de.eldatro.jobs.CleanupEventLabel;
import de.eldatro.labelrule.LabelCache;
import de.eldatro.labelrule.LabelRules;
import de.eldatro.queue.AbstractConsumerDrainQueue;
import de.eldatro.queue.mail.MailAction;
import de.eldatro.queue.mail.MailQueue;
import de.eldatro.thread.QueueConsumerThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Label the LogEvent
 */
@Singleton
public class LabelingQueue extends AbstractConsumerDrainQueue<LabelAction> {

    private final static Logger log = Logger.getLogger(LabelingQueue.class);

    private final LabelRules rules;
    private final LabelCache labelCache;
    private final Provider<EntityManager> provEm;
    private final Provider<CleanupEventLabel> provCleanup;
    private final ServerConfig config;
    private final MailQueue mailQueue;
    private final Provider<EventLabelDao> providerLabelDao;
    private final IdTextCache cache;

    @Inject
    public LabelingQueue(QueueConsumerThreadPool exec, MailQueue mailQueue, Provider<EventLabelDao> providerLabelDao, Provider<LogEventDao> providerLogEventDao,
        IdTextCache cache,
        LabelRules rules, LabelCache labelCache,
        Provider<EntityManager> provEm,
        Provider<CleanupEventLabel> provCleanup,
        ServerConfig config) {
        super(exec, log, 100000, 25);
        this.mailQueue = mailQueue;
        this.providerLabelDao = providerLabelDao;
        this.cache = cache;
        this.rules = rules;
        this.labelCache = labelCache;
        this.provEm = provEm;
        this.provCleanup = provCleanup;
        this.config = config;
    }

    @Override
    public void consume(final List<LabelAction> events) {

        // one shot - 1 DAO
        EventLabelDao dao = providerLabelDao.get();
        List<BezEventLabelLogEvent> toSave = new ArrayList<>();
        List<MailAction> toMail = new ArrayList<>();

        EntityManager em = provEm.get();

        // The finally closes the EntityManager even when a rule or DAO call throws; the exception
        // then skips saving, cache updates and mailing for the whole batch.
        try {
            for (LabelAction action : events) {
                LogEvent logEvent = action.getEvent();

                // No matching rule, an ignore rule, or a key without text (as in ReLabeler) leaves the
                // action without a label; the second loop skips such actions.
                LabelRule match = rules.matchingRule(action.getAnwendung(), action.getEvent(), cache, em);
                String labelKey = match == null || match.isIstIgnore() ? null : match.resolveLabelKey(action.getAnwendung(), action.getEvent(), cache);
                if (labelKey == null) {
                    // The log names the rule's key when the rule is an ignore rule or
                    // resolveLabelKey returned null, and says no-match when no rule matched.
                    log.info("Event " + logEvent.getId() + " -> Ignoriert: " + (match == null ? "no-match" : match.getLabelKey()));
                } else {
                    // hole /erzeuge das neue Label
                    String labelBeschreibung = match.resolveLabelBeschreibung(action.getAnwendung(), action.getEvent(), cache);

                    EventLabel eventLabel = dao.addLabel(logEvent, labelKey, labelBeschreibung, action.getAnwendung(), match);

                    // The second pass relies on this: only actions whose getLabel is non-null
                    // reach the live cache and historization.
                    action.setLabelAndRule(eventLabel, match.getId());
                
                    BezEventLabelLogEvent bez = new BezEventLabelLogEvent();
                    bez.setIdEventLabel(eventLabel.getId());
                    bez.setIdLogEvent(logEvent.getId());
                    bez.setIdRule(match.getId());
                    toSave.add(bez);

                    toMail.add(new MailAction(eventLabel, logEvent));
                }
            }
        } finally {
            em.close();
        }

        // Saved once for the whole batch, also when the list is empty.
        dao.addBezEventLabelLogEvent(toSave);

        // dedupliziere die LabelIds fuer die liveCaches
        HashSet<Long> labelsToCheck = new HashSet<>();

        // Example: three events labeled 7, 7 and 9 give three addLabel calls on the cache but only
        // the ids {7, 9} for historization.
        for (LabelAction action : events) {
            if (action.getLabel() != null) {
                // update live cache
                labelCache.addLabel(action.getLabel(), action.getEvent(), action.getUmgebung(), action.getRuleId());
                labelsToCheck.add(action.getLabel().getId());
            }
        }
        // No cleanup job is fetched when nothing in the batch was labeled.
        if (!labelsToCheck.isEmpty()) {
            // richte die historisierungs-Jobs ein
            CleanupEventLabel cleanupEventLabel = provCleanup.get();
            // The overflow value from the config is set before historizeLive runs.
            cleanupEventLabel.setCarenzWert(config.getEventLabelLiveOverflow());
            cleanupEventLabel.historizeLive(new ArrayList<>(labelsToCheck));
        }
        // Each labeled event yields one mail action; an empty list is passed on as well.
        mailQueue.enque(toMail);
    }

}
